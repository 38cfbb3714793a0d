/*
 * Builds the menu screen from the "onglets" list in the AppConfig properties. Each entry becomes a
 * MenuItem, stored in a SparseArray under its list index. That same index is set as its button's
 * id, which is how the touch and click listeners find the item again. Buttons are laid out three
 * per row, each with its title beneath it. A click chooses a target activity from the item's type,
 * or for other types from its "type" setting, and passes every setting except "flux" as string
 * extras.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_menu)
public class MenuActivity extends Activity {
	@ViewById
	protected LinearLayout menu_container;
	private SparseArray<MenuItem> onglets;
	
    @AfterViews
    protected void init() {
    	// The singleton config is captured as final so the listeners created below can read its
    	// images map later.
    	final AppConfig config = AppConfig.getInstance(this);
    	TextView titreHeader = (TextView)findViewById(R.id.titre_header);
    	titreHeader.setText("Menu");
    	// Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException for an
    	// unknown color string, so both header colour properties must hold valid colours.
    	String headerTextColor = (String)config.properties.get("headerTextColorOngletAutre");
        titreHeader.setTextColor(Color.parseColor(headerTextColor));
        // Created before the loop because each listener looks up its item here by view id.
        onglets = new SparseArray<MenuItem>();
    	String headerColor = (String)config.properties.get("headerColorOngletAutre");
    	LinearLayout headerBG = (LinearLayout)findViewById(R.id.header_bg);
    	headerBG.setBackgroundColor(Color.parseColor(headerColor));
    	
    	List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>)config.properties.get("onglets");
    	
    	LinearLayout layout_principal = null;
    	for(int i = 0; i < ongletsConf.size(); i++) {
    		Map<String, Object> onglet = ongletsConf.get(i);
    		Map<String, String> configuration = new HashMap<String, String>();
    		final String titre = (String)onglet.get("titre");
    		final String icon = (String)onglet.get("icon");
    		final String type = (String)onglet.get("type");
    		// Copies every key except "flux" as text; String.valueOf turns a number such as 3 into
    		// "3" and a null value into "null".
    		for (Map.Entry<String, Object> entry : onglet.entrySet()) {
    			String cle = entry.getKey();
    			if(!cle.equals("flux")) {
    				String valeur = String.valueOf(entry.getValue());
    				configuration.put(cle, valeur);
    			}
    		}
    		// The index i is both the SparseArray key and, at the setId call below, the button id,
    		// so the two must stay equal.
    		final MenuItem item = new MenuItem(i, titre, icon, type, configuration);
    		onglets.put(i, item);
    		
    		// A new row starts at i = 0, 3, 6 and so on; with 7 entries the rows hold 3, 3 and 1
    		// buttons.
    		if(i % 3 == 0 || layout_principal == null) {
	    		layout_principal = (LinearLayout)LayoutInflater
	    				.from(this)
	    				.inflate(R.layout.layout_menu, menu_container, false);
	    		// Inflated without attaching so the row gets layout params for menu_container,
	    		// then added explicitly.
	    		menu_container.addView(layout_principal);
    		}
    		
    		LinearLayout layout = new LinearLayout(this);
    		layout.setOrientation(LinearLayout.VERTICAL);
    		
    		// Weight 1 on every cell, so cells in the same row share its space equally.
    		LinearLayout.LayoutParams paramsWrapContent =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    		layout.setLayoutParams(paramsWrapContent);
    		
    		Button bouton = (Button)LayoutInflater
    				.from(this)
    				.inflate(R.layout.button_menu, layout, false);
    		
    		// The idle drawable is keyed by the icon name and the pressed one by that name plus
    		// "_on"; an icon "news" would use "news_on" while held.
    		bouton.setBackgroundDrawable(config.images.get(icon));
    		bouton.setId(i);
    		bouton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Reads the item through the view id instead of the loop variable, the same
					// lookup the click listener uses.
					final MenuItem item = onglets.get(v.getId());
		    		// UP and CANCEL restore the normal drawable, any other action shows the "_on"
		    		// one; returning false lets the click still fire.
		    		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
		    			v.setBackgroundDrawable(config.images.get(item.getIcon()));
		    		} else {
		    			v.setBackgroundDrawable(config.images.get(item.getIcon() + "_on"));
		    		}
					return false;
				}
    		});
    		
    		bouton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MenuItem item = onglets.get(v.getId());
					Map<String, String> parametres = item.getConfig();
					Intent intent = null;
					// rss, site and html map directly to an activity; any other item type is
					// routed by its "type" setting below.
					if(item.getType().equals("rss")) {
						intent = new Intent(MenuActivity.this, ActusActivity_.class);
					} else if(item.getType().equals("site")) {
						intent = new Intent(MenuActivity.this, ContenuActivity_.class);
					} else if(item.getType().equals("html")) {
						intent = new Intent(MenuActivity.this, HTMLActivity_.class);
					} else {
						// parametres.get("type") is the text copy of the entry's "type";
						// "dedicaces", "livefeed" and "reveil" each pick a screen, and any other
						// value opens Lecture_.
						if(parametres.get("type").equals("dedicaces")) {
							intent = new Intent(MenuActivity.this, DedicacesActivity_.class);
						} else if (parametres.get("type").equals("livefeed")) {
                            intent = new Intent(MenuActivity.this, LivefeedActivity_.class);
						} else if(parametres.get("type").equals("reveil")) {
                            intent = new Intent(MenuActivity.this, RadioReveilActivity_.class);
						} else {
							intent = new Intent(MenuActivity.this, Lecture_.class);
						}
					}
					// ajout des extra (parametres)
					for (Map.Entry<String, String> entry : parametres.entrySet()) {
		    			String cle = entry.getKey();
		    			String valeur = entry.getValue();
		    			intent.putExtra(cle, valeur);
		    		}
					// MenuActivity is not finished here, so it remains beneath the opened screen.
					MenuActivity.this.startActivity(intent);
				}
    		});
    		
    		TextView title = (TextView)LayoutInflater
    							.from(this)
    							.inflate(R.layout.textview_menu, layout, false);
    		title.setText((String)onglet.get("titre"));
    		
    		// Button first, then title, so in the vertical cell the label sits under its icon.
    		layout.addView(bouton);
    		layout.addView(title);
    		layout_principal.addView(layout);
    	}
    }
    
    @Click
	protected void btn_retour() {
		finish();
	}
}
