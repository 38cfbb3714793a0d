/*
 * Shared base for the app's screens. After view injection it reads the app configuration, styles
 * and fills a left drawer listing the tabs and a right drawer listing the radio streams, then
 * hands over to the subclass through init(). The tab list comes from the "onglets" property and
 * the stream list from the first tab of type radio. Both adapters read menuColor and the theme
 * fields set here, so initActivity must run before any row is drawn. Picking a tab starts the
 * matching activity with the tab's settings as extras. Picking a stream restarts the shared player
 * on it and saves its id in preferences so the highlight survives.
 */
package com.zenrano.perfectmoods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseActivity extends Activity {

    private final int NOTI_ID = 1;

    /**
     * Views are bound by id and may be null when a layout lacks them, which is why initActivity
     * checks left_view, right_view, background_image_flux and mainLayout before using them.
     */
    @ViewById
    protected DrawerLayout drawer_layout;
    @ViewById
    protected FrameLayout left_view;
    @ViewById
    protected FrameLayout right_view;
    @ViewById
    protected FrameLayout content_frame;
    @ViewById
    protected ListView menu_liste;
    @ViewById
    protected ListView flux_liste;
    @ViewById
    protected ImageView logo_menu;
    @ViewById
    protected RelativeLayout background_image_menu;
    @ViewById
    protected RelativeLayout background_image_flux;
    @ViewById
    protected ImageView logo;
    @ViewById
    protected TextView nomflux;
    @ViewById
    protected ConstraintLayout mainLayout;


    @SystemService
    protected NotificationManager notificationManager;

    /**
     * Id of the selected stream, reloaded from the "flux_info" preferences on each stream row draw
     * and compared with each row's id to shade it.
     */
    protected int currentFlux;
    /**
     * Position of the tab row drawn shaded in the left menu.
     */
    protected int currentItem;

    /**
     * Cleared when the first stream has no "logoappfield". While true, every stream row and the
     * player header show a logo image instead of the stream name, so each stream then needs that
     * key.
     */
    protected boolean fluxlogo = true;
    protected float lastTranslate = 0.0f;


    protected String menuColor;
    protected String themeGeneral;

    /**
     * Stream settings of the first radio tab; it starts empty and is replaced in initActivity.
     */
    protected List<Map<String, Object>> fluxs;

    protected abstract void init();


    /**
     * Une fois les vues injectées, configure les menus latéraux et le flux courant.
     */
    @AfterViews
    protected void initActivity() {
        final AppConfig config = AppConfig.getInstance(this);
        final List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>) config.properties.get("onglets");
        final MenuItem ongletLecture = config.getFirstOnglet();


        // Themes "2" and "3" use a sliding left menu. Any other value drops the left drawer, and
        // showMenu then opens MenuActivity instead.
        themeGeneral = (String) config.properties.get("themeGeneral");
        menuColor = (String) config.properties.get("menuColor");
        String backgroundColor = (String) config.properties.get("menuBackgroundColor");


        if (right_view != null) {
            right_view.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        String backgroundmenuappfield = (String) config.properties.get("backgroundmenuappfield");
        String theme = (String) config.properties.get("themeMenu");


        if (themeGeneral.equals("2") || themeGeneral.equals("3")) {
            // Turns off the window's transition animations for these two themes.
            getWindow().setWindowAnimations(0);
            // Logo key taken from the first tab's config. The literal text "null" is treated as
            // absent below, since the config can hold it as a string.
            logoappfield = ongletLecture.getConfig().get("logoappfield");

            if (left_view != null) {
                left_view.setBackgroundColor(Color.parseColor(backgroundColor));

                // The "backgroundmenuappfield" image key wins when it is non-empty; otherwise the
                // image named by "themeMenu" is used. The stream drawer follows the same rule.
                if (backgroundmenuappfield != null && backgroundmenuappfield.length() > 0) {
                    background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundmenuappfield));
                } else {
                    background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(theme));
                }

                if (logoappfield != null && !logoappfield.equals("null")) {
                    logo_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(logoappfield));
                } else {
                    // Without a logo, the logo view is shrunk to 10 pixels high instead of being
                    // hidden.
                    logo_menu.getLayoutParams().height = 10;
                    logo_menu.requestLayout();
                }
                menu_liste.setAdapter(new MenuItemAdapter(this, R.layout.menu_item, ongletsConf));
            }
        } else if (left_view != null) {
            // Without a left drawer, only the right stream drawer can slide in these themes.
            drawer_layout.removeView(left_view);
        }


        // The toggle is used only as a drawer listener, to slide the content along with whichever
        // drawer is moving.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawer_layout,
                R.drawable.btn_retour,
                R.string.menuopen,
                R.string.menuclose) {

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float moveFactor;

                // The right drawer pushes the content left: with width 300 px and offset 0.5, the
                // content moves by -150. The left drawer uses a positive sign, so the content
                // moves right. Theme 3 moves mainLayout instead when it exists.
                if (drawerView.getId() == R.id.right_view) {
                    moveFactor = right_view.getWidth() * -slideOffset;
                    if (themeGeneral.equals("3") && mainLayout != null) {
                        mainLayout.setTranslationX(moveFactor);
                    } else {
                        content_frame.setTranslationX(moveFactor);
                    }
                } else {
                    moveFactor = left_view.getWidth() * slideOffset;
                    if (themeGeneral.equals("3") && mainLayout != null) {
                        mainLayout.setTranslationX(moveFactor);
                    } else {
                        content_frame.setTranslationX(moveFactor);
                    }
                }
            }

        };

        if (drawer_layout != null) {
            drawer_layout.setDrawerListener(mDrawerToggle);
        }

        // Requires at least one tab of type radio, and stops at the first one. If that tab has no
        // "flux" entry, fluxs stays empty.
        fluxs = new ArrayList<Map<String, Object>>();
        boolean fluxtrouve = false;
        int i = 0;
        while (!fluxtrouve) {
            Map<String, Object> parametres = ongletsConf.get(i);
            if (parametres.get("type").equals("radio")) {
                Set<Map.Entry<String, Object>> ongletsSet = parametres.entrySet();
                for (Map.Entry<String, Object> entry : ongletsSet) {
                    String cle = entry.getKey();
                    if (cle.equals("flux")) {
                        fluxs = ((List<Map<String, Object>>) entry.getValue());
                    }
                }
                fluxtrouve = true;
            }
            i++;
        }

        // The stream picker is kept only with two or more streams. The else branch fills the list
        // only when the flux background view exists in this layout.
        if (fluxs.size() < 2 && right_view != null) {
            drawer_layout.removeView(right_view);
        } else {
            if (background_image_flux != null) {
                flux_liste.setAdapter((new FluxItemAdapter(this, R.layout.flux_item, fluxs)));

                if (backgroundmenuappfield != null && backgroundmenuappfield.length() > 0) {
                    background_image_flux.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundmenuappfield));
                } else {
                    background_image_flux.setBackgroundDrawable(AppConfig.getInstance(this).images.get(theme));
                }

            }
        }


        // Requires fluxs to hold at least one entry, since both this line and the Flux creation
        // below index 0.
        if (fluxs.get(0).get("logoappfield") == null) {
            fluxlogo = false;

        }


        // The current stream starts as the first stream's URL.
        flux_courant = new Flux(fluxs.get(0).get("urlFlux").toString());


        // Called last, so the subclass sees themeGeneral, menuColor, fluxs and flux_courant
        // already set.
        init();

    }

    /**
     * Stream chosen last; it is replaced when a stream row is clicked.
     */
    protected Flux flux_courant;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    protected String logoappfield;


    protected abstract void shareOnFacebook();


    /**
     * Row views cached on each recycled menu row via setTag, plus the row's position, which
     * onClick reads back to find the tab.
     */
    static class ViewHolder {
        TextView titre;
        ImageView photo;
        View menu_separator;
        int position;
        LinearLayout content_menu_cell;
    }

    /**
     * Left-menu adapter over the tab configs; the adapter itself is the click listener of every
     * row.
     */
    private class MenuItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {

        private final List<Map<String, Object>> onglets;
        private final int textViewLayoutId;

        public MenuItemAdapter(Context context, int textViewResourceId,
                               List<Map<String, Object>> objects) {
            super(context, textViewResourceId, objects);
            onglets = objects;
            textViewLayoutId = textViewResourceId;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            AppConfig config = AppConfig.getInstance(BaseActivity.this);

            View rowView = convertView;
            ViewHolder holder;
            // Inflates only when no recycled view is offered; otherwise it reuses the holder
            // stored on it.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewLayoutId, null);

                // configure view holder
                holder = new ViewHolder();
                holder.titre = (TextView) rowView.findViewById(R.id.titre);
                holder.photo = (ImageView) rowView.findViewById(R.id.photo);
                holder.menu_separator = rowView.findViewById(R.id.menu_separator);
                holder.content_menu_cell = (LinearLayout) rowView.findViewById(R.id.content_menu_cell);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // The listener is set on every draw, and holder.position is rewritten below, so a
            // recycled row reports the tab it now shows.
            rowView.setOnClickListener(this);

            Map<String,Object> item = onglets.get(position);

            String titre = (String) item.get("titre");
            // The image key is the tab's "icon" value plus "_theme2", e.g. "home" becomes
            // "home_theme2", for both themes 2 and 3. The image must exist, because ld is used
            // without a check.
            String icon = item.get("icon") + "_theme2";

            holder.titre.setTextColor(Color.parseColor(menuColor));

            int separatorcol = Color.parseColor(menuColor);
            // The separator takes the menu colour at 30% of its alpha: "#FFFFFF" has alpha 255,
            // which gives round(76.5) = 77.
            holder.menu_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(separatorcol) * 0.3f), Color.red(separatorcol), Color.green(separatorcol), Color.blue(separatorcol)));


            holder.titre.setText(titre);
            holder.position = position;
            if (currentItem == position) {
                // The current tab is shaded with black at alpha 30.
                holder.content_menu_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            } else {
                holder.content_menu_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            Drawable ld = config.images.get(icon);

            // SRC_IN keeps the icon's shape and paints it entirely in menuColor.
            ld.setColorFilter(Color.parseColor(menuColor), PorterDuff.Mode.SRC_IN);
            holder.photo.setImageDrawable(ld);

            return rowView;

        }

        @Override
        public int getCount() {
            return onglets.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return onglets.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(View view) {
            Integer position = ((ViewHolder) view.getTag()).position;
            if (position != null) {
                AppConfig config = AppConfig.getInstance(BaseActivity.this);
                // Re-reads the tab config by position from the same "onglets" list the adapter was
                // built from.
                final List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>) config.properties.get("onglets");
                final Map<String,Object> parametres = ongletsConf.get(position);

                Intent intent;
                // Dispatches on the tab type. Any other type, including "radio", opens the player
                // screen of the current theme.
                if (parametres.get("type").equals("rss")) {
                    intent = new Intent(BaseActivity.this, ActusActivity_.class);
                } else if (parametres.get("type").equals("site")) {
                    intent = new Intent(BaseActivity.this, ContenuActivity_.class);
                } else if (parametres.get("type").equals("html")) {
                    intent = new Intent(BaseActivity.this, HTMLActivity_.class);
                } else if (parametres.get("type").equals("dedicaces")) {
                    intent = new Intent(BaseActivity.this, DedicacesActivity_.class);
                } else if (parametres.get("type").equals("livefeed")) {
                    intent = new Intent(BaseActivity.this, LivefeedActivity_.class);
                } else if (parametres.get("type").equals("reveil")) {
                    intent = new Intent(BaseActivity.this, RadioReveilActivity_.class);
                } else {
                    if (themeGeneral.equals("2")) {
                        intent = new Intent(BaseActivity.this, LectureTheme2_.class);
                    } else if (themeGeneral.equals("3")) {
                        intent = new Intent(BaseActivity.this, LectureTheme3_.class);
                    } else{
                        intent = new Intent(BaseActivity.this, Lecture_.class);
                    }
                }

                // Copies every setting except the "flux" list as a string extra. String.valueOf
                // turns null into "null" and a number such as 2.0 into "2.0", and "null" is turned
                // back into a null extra.
                for (Map.Entry<String, Object> entry : parametres.entrySet()) {
                    String cle = entry.getKey();
                    if(!cle.equals("flux")){
                        String valeur = String.valueOf(entry.getValue());
                        if(valeur.equals("null"))valeur = null;
                        intent.putExtra(cle, valeur);
                    }
                }
                // The tab's position goes along as "idonglet".
                intent.putExtra("idonglet", position);
                startActivity(intent);
                // Closes the left drawer after starting the next screen.
                drawer_layout.closeDrawer(left_view);
            }
        }
    }


    /**
     * Holds the row's URL and id as text so onClick can switch streams from the clicked view
     * alone.
     */
    static class ViewHolderFlux {
        TextView titreflux;
        ImageView logoflux;
        int position;
        String urlFlux;
        String idFlux;
        LinearLayout content_flux_cell;
        View flux_separator;
    }


    /**
     * Themes 2 and 3 toggle the left drawer. Other themes start a new MenuActivity on each call.
     */
    protected void showMenu() {
        if (themeGeneral.equals("2") || themeGeneral.equals("3")) {
            if (drawer_layout.isDrawerOpen(left_view)) {
                drawer_layout.closeDrawer(left_view);
            } else {
                drawer_layout.openDrawer(left_view);
            }
        } else {
            startActivity(new Intent(this, MenuActivity_.class));

        }
    }

    /**
     * Toggles the right stream drawer.
     */
    protected void showFlux() {
        if (drawer_layout.isDrawerOpen(right_view)) {
            drawer_layout.closeDrawer(right_view);
        } else {
            drawer_layout.openDrawer(right_view);
        }
    }


    /***********************************************************************
     * Evenements utilisateurs
     ***********************************************************************/

    //-----------------------------------------
    // MENU
    //-----------------------------------------


    @Click({R.id.btn_menu, R.id.btn_menu2, R.id.menuButton})
    public void btn_menu() {
        showMenu();
    }

    @Click({R.id.btn_flux, R.id.btn_flux2, R.id.btn_metaesction_flux, R.id.streamButton, R.id.btn_flux_mini})
    public void btn_flux() {
        showFlux();
    }

    //-----------------------------
    // GESTION DU MENU QUAND L'UTILISATEUR APPUIE SUR MENU
    //-----------------------------

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The menu key toggles the menu, and the event is still passed to super so default
        // handling continues.
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                break;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * Right-drawer adapter over the streams; it is also the click listener of every row.
     */
    private class FluxItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {

        private final int textViewLayoutId;
        private final List<Map<String, Object>> listFlux;

        public FluxItemAdapter(Context context, int resource, List<Map<String, Object>> objects) {
            super(context, resource, objects);
            textViewLayoutId = resource;
            listFlux = objects;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            ViewHolderFlux holder;

            SharedPreferences flux_settings = getSharedPreferences("flux_info", MODE_PRIVATE);

            // Re-read on every row draw. The default is the first stream's id; ids are held as
            // Double and truncated, e.g. 4.0 becomes 4.
            currentFlux = flux_settings.getInt("id_flux", ((Double) fluxs.get(0).get("id")).intValue());

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewLayoutId, null);


                holder = new ViewHolderFlux();
                holder.titreflux = (TextView) rowView.findViewById(R.id.titreflux);
                holder.logoflux = (ImageView) rowView.findViewById(R.id.logoflux);
                holder.flux_separator = rowView.findViewById(R.id.flux_separator);
                holder.content_flux_cell = (LinearLayout) rowView.findViewById(R.id.content_flux_cell);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderFlux) rowView.getTag();
            }
            rowView.setOnClickListener(this);

            Map<String, Object> item = listFlux.get(position);

            String titre = (String) item.get("nomFlux");

            holder.urlFlux = (String) item.get("urlFlux");
            // Double.toString gives text such as "4.0", which onClick parses back to 4 before
            // saving.
            holder.idFlux = ((Double) item.get("id")).toString();

            holder.titreflux.setTextColor(Color.parseColor(menuColor));

            int separatorcol = Color.parseColor(menuColor);
            holder.flux_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(separatorcol) * 0.3f), Color.red(separatorcol), Color.green(separatorcol), Color.blue(separatorcol)));

            holder.position = position;
            // Shows either the stream's logo or its name, never both, depending on fluxlogo.
            if (fluxlogo) {
                holder.logoflux.setImageDrawable(AppConfig.getInstance(BaseActivity.this).images
                        .get(fluxs.get(position).get("logoappfield").toString()));
            } else {
                holder.titreflux.setText(titre);
            }

            // The selected stream is shaded with black at alpha 20.
            if (currentFlux == ((Double) item.get("id")).intValue()) {
                holder.content_flux_cell.setBackgroundColor(Color.argb(20, 0, 0, 0));
            } else {
                holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }
            return rowView;
        }

        @Override
        public void onClick(View view) {
            int position = ((ViewHolderFlux) view.getTag()).position;
            String url = ((ViewHolderFlux) view.getTag()).urlFlux;
            flux_courant = new Flux(url);
            Flux newflux = new Flux(url);

            // Stops playback only when playing, then points the shared player at the new stream
            // and starts it.
            if (Player.player.state() == PlayerState.EN_LECTURE) {
                Player.player.stop();
            }
            Player.player.setFlux(newflux);

            Player.player.play();

            drawer_layout.closeDrawer(right_view);


            // Theme "2" updates LectureTheme2's static views. Any other theme writes to
            // LectureTheme3's static views.
            if (themeGeneral.equals("2")) {
                if (fluxlogo) {
                    LectureTheme2.logo.setImageDrawable(AppConfig.getInstance(BaseActivity.this).images.get(fluxs.get(position).get("logoappfield").toString()));
                } else {
                    LectureTheme2.nomflux.setText(((ViewHolderFlux) view.getTag()).titreflux.getText());
                }
            } else {
                if (fluxlogo) {
                    LectureTheme3.streamLogo.setImageDrawable(AppConfig.getInstance(BaseActivity.this).images.get(fluxs.get(position).get("logoappfield").toString()));
                } else {
                    LectureTheme3.streamName.setText(((ViewHolderFlux) view.getTag()).titreflux.getText());
                }
            }
            SharedPreferences flux_settings = getSharedPreferences("flux_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = flux_settings.edit();
            // Saves the stream id so later row draws and later sessions highlight it.
            editor.putInt("id_flux", (int) Double.parseDouble(((ViewHolderFlux) view.getTag()).idFlux));//ID flux
            // commit writes the preference synchronously before the rows are redrawn.
            editor.commit();

            // Redraws the rows so getView re-reads the saved id and moves the shading.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listFlux.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return listFlux.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }


}
