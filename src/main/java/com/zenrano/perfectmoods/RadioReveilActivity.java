/*
 * Shows a digital clock screen. The header comes from the base class, the background is either a
 * colour or a configured image, and digits and day labels use asset fonts. A bell icon appears if
 * a stored alarm in the "reveils" preferences is active, and the current weekday is enlarged. A
 * background thread refreshes hours, minutes and seconds each second until onDestroy interrupts
 * it. The list button opens ListeReveilsActivity_ with this screen's extras and header settings.
 */
package com.zenrano.perfectmoods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_radio_reveil)
public class RadioReveilActivity extends BaseOtherActivity {
	
	@Extra
	protected int idonglet;
	
	@Extra
	protected String headerColor;
	
	@Extra
	protected String headerTextColor;
	
	@Extra
	protected String titre;
	
	@Extra
    protected String backgroundColor;

    @Extra
    protected String backgroundreveilappfield;

    @Extra
    protected String backgroundreveiliphone5appfield;
	
	@SystemService
    protected LayoutInflater layoutInflaterService;
	
	@ViewById
    TextView heure1, heure2, min1, min2, sec1, sec2;
	
	@ViewById
    TextView point1, point11, point2, point22;
	
	@ViewById
    TextView j_lun, j_mar, j_mer, j_jeu, j_ven, j_sam, j_dim;
	
	@ViewById
	LinearLayout bgreveil;
	
	private Drawable dr_bgreveil;

	/**
	 * Kept in a field so onDestroy can interrupt the ticker.
	 */
	private Thread t;
	
	@Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        addListeReveilButton();
        ImageButton listeBtn=(ImageButton)findViewById(R.id.btn_liste);
        listeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RadioReveilActivity.this, ListeReveilsActivity_.class);
				// Copies every extra of this activity first; the three explicit puts then replace
				// any same-named keys.
				intent.putExtras(getIntent());
				intent.putExtra("headerColor", headerColor);
				intent.putExtra("headerTextColor", headerTextColor);
				intent.putExtra("titre", titre);
				startActivity(intent);				
			}
		});
        
        // Only this field decides: null selects backgroundColor, which must parse as a colour,
        // otherwise the AppConfig image with that name is used.
        if (backgroundreveiliphone5appfield == null)   //Si image null on met couleur
	   	{
        	bgreveil.setBackgroundColor(Color.parseColor(backgroundColor));
		}
	    else
	    {
	    	bgreveil.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundreveiliphone5appfield));
		}
        
        // The first font draws the clock digits; the second draws the weekday labels and separator
        // dots.
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Segment7Standard.otf");
        Typeface tf_jours = Typeface.createFromAsset(getAssets(),"fonts/DS-DIGII.TTF");
        
        ImageView img_alarme = (ImageView)findViewById(R.id.alarme_actif);
       
        j_lun.setTypeface(tf_jours);
        j_mar.setTypeface(tf_jours);
        j_mer.setTypeface(tf_jours);
        j_jeu.setTypeface(tf_jours);
        j_ven.setTypeface(tf_jours);
        j_sam.setTypeface(tf_jours);
        j_dim.setTypeface(tf_jours);
        
        heure1.setTypeface(tf);
        heure2.setTypeface(tf);
        min1.setTypeface(tf);
        min2.setTypeface(tf);
        sec1.setTypeface(tf);
        sec2.setTypeface(tf);
        
        point1.setTypeface(tf_jours);
        point11.setTypeface(tf_jours);
        point2.setTypeface(tf_jours);
        point22.setTypeface(tf_jours);
        
        // Alarms are stored as "reveil0", "reveil1" and so on, each a JSON string whose key "0"
        // equals 1 when that alarm is active; "count" only decides whether to look at all.
        SharedPreferences prefs = getSharedPreferences("reveils",Context.MODE_PRIVATE);
		int nb=prefs.getInt("count",0);
		String reveil_existe="";
		int i=1;
		if(nb>0)
		{		
			reveil_existe=prefs.getString("reveil0", "");
			
			boolean actif = false;
			
			// Scans upward until a key is missing or an active alarm is found. With reveil0
			// inactive and reveil1 active, the bell is set and the loop exits after reading
			// reveil2. A JSON error only prints a trace and moves on to the next key.
			while (reveil_existe!="" && actif==false)
			{
				JSONObject json;
				try {
					json = new JSONObject(reveil_existe);
					if (json.getInt("0")==1)
					{
						actif=true;
						img_alarme.setImageResource(R.drawable.ios7_bell);
						
					}		
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reveil_existe=prefs.getString("reveil"+String.valueOf(i),"");
				i++;
				
			}
		}
		
		// Fills the display once now, so it is not blank during the first second before the thread
		// ticks.
		Calendar c = Calendar.getInstance();
		
		int seconds = c.get(Calendar.SECOND);
		int mins = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		
		int jour = c.get(Calendar.DAY_OF_WEEK);
		
		// Zero-pads below 10, so 7 shows as "07" while 42 stays "42".
		sec1.setText(String.valueOf(seconds));
        if (seconds<10)
        	sec1.setText("0"+String.valueOf(seconds));
        
        min1.setText(String.valueOf(mins));
        if (mins<10)
        	min1.setText("0"+String.valueOf(mins));
        
        heure1.setText(String.valueOf(hours));
        if (hours<10)
        	heure1.setText("0"+String.valueOf(hours));
        
        // DAY_OF_WEEK runs from SUNDAY to SATURDAY, and each of the seven values enlarges exactly
        // one label to size 25.
        switch (jour)
       	{
	       	case Calendar.SUNDAY :
	       		j_dim.setTextSize(Float.parseFloat("25"));
	       		break;  
	       	case Calendar.MONDAY :
	       		j_lun.setTextSize(Float.parseFloat("25"));
	       		break;
	       	case Calendar.TUESDAY :
	       		j_mar.setTextSize(Float.parseFloat("25"));
	       		break;
	       	case Calendar.WEDNESDAY :
	       		j_mer.setTextSize(Float.parseFloat("25"));
	       		break;
	       	case Calendar.THURSDAY :
	       		j_jeu.setTextSize(Float.parseFloat("25"));
	       		break;
	       	case Calendar.FRIDAY :
	       		j_ven.setTextSize(Float.parseFloat("25"));
	       		break;
	       	case Calendar.SATURDAY :
	       		j_sam.setTextSize(Float.parseFloat("25"));
	       		break;
       	}
        
        // Ticks once per second and pushes the view updates to the UI thread, until onDestroy
        // interrupts it.
        t = new Thread() {
    		  public void run() {
    		    try {
    		      while (!isInterrupted()) {
    		        // Sleeps before each update because init has already drawn the time; an
    		        // interrupt during the sleep throws InterruptedException, which exits the loop
    		        // and ends the thread.
    		        Thread.sleep(1000);
    		        // TextViews may only be changed on the UI thread, so each update is posted
    		        // there.
    		        runOnUiThread(new Runnable() {
    		          @Override
    		          public void run() {
    		            // Reads the clock on every tick instead of counting ticks, so sleep drift
    		            // never builds up in the display.
    		            Calendar c = Calendar.getInstance();
    		            		
    		        		int seconds = c.get(Calendar.SECOND);
    		        		int mins = c.get(Calendar.MINUTE);
    		        		int hours = c.get(Calendar.HOUR_OF_DAY);
    		        		
    		        		sec1.setText(String.valueOf(seconds));
    		                if (seconds<10)
    		                	sec1.setText("0"+String.valueOf(seconds));
    		                
    		                min1.setText(String.valueOf(mins));
    		                if (mins<10)
    		                	min1.setText("0"+String.valueOf(mins));
    		                
    		                heure1.setText(String.valueOf(hours));
    		                if (hours<10)
    		                	heure1.setText("0"+String.valueOf(hours));
    		                
    		                // Toggles both dots on each tick, so they blink with a two-second
    		                // cycle.
    		                if (point1.isShown())
    		                {
    		                	point1.setVisibility(View.INVISIBLE);
    		                	point11.setVisibility(View.INVISIBLE);
    		                }
    		                else
    		                {
    		                	point1.setVisibility(View.VISIBLE);
    		                	point11.setVisibility(View.VISIBLE);
    		                }
    		          }
    		        });
    		      }
    		    } catch (InterruptedException e) {
    		    }
    		  }
    		};
    		t.start();
        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this interrupt the thread would keep posting updates for this activity after it
		// is destroyed.
		t.interrupt();
	}

	@Override
	protected void shareOnFacebook(){
		
	}
}
