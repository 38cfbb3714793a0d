/*
 * Adds a coloured header bar to the base screen. Subclasses call initHeader from init() to set the
 * colours and title, then add action buttons inflated into the header container. In themes 2 and 3
 * the back button gives way to a button that toggles the left menu, unless the caller forces the
 * back button.
 */
package com.zenrano.perfectmoods;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseOtherActivity extends BaseActivity {

    @ViewById
    protected LinearLayout header_bg;
    @ViewById
    protected TextView titre_header;
    @ViewById
    protected FrameLayout header_container;
    @ViewById
    protected ImageButton btn_slidingmenu;
    @ViewById
    protected ImageButton btn_retour;

    /**
     * Colours are parsed with Color.parseColor, such as "#RRGGBB". Passing true for forceBtnRetour
     * keeps the back button even in themes 2 and 3.
     */
    protected void initHeader(String headerColor, String headerTextColor, String titre, boolean forceBtnRetour) {
        header_bg.setBackgroundColor(Color.parseColor(headerColor));
        titre_header.setTextColor(Color.parseColor(headerTextColor));
        titre_header.setText(titre);

        if ((themeGeneral.equals("2") || themeGeneral.equals("3")) && !forceBtnRetour) {
            addMenuButton();
        }
    }

    /**
     * Inflates with the container as parent but not attached, so header_container's layout params
     * apply, and then adds the view. Each call adds one more button.
     */
    protected void addRefreshButton() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.button_refresh, header_container, false);
        header_container.addView(v);

    }

    protected void addMenuButton() {
        // INVISIBLE, unlike GONE, keeps the back button's space, so the header layout does not
        // shift.
        btn_retour.setVisibility(View.INVISIBLE);
        btn_slidingmenu.setVisibility(View.VISIBLE);
        btn_slidingmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The super. call reaches BaseActivity.showMenu directly, skipping any override in
                // a subclass.
                BaseOtherActivity.super.showMenu();
            }
        });
    }


    protected void addShareButton() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.button_share, header_container, false);
        header_container.addView(v);

    }

    protected void addComposeButton() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.button_compose, header_container, false);
        header_container.addView(v);

    }

    protected void addListeReveilButton() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.button_liste, header_container, false);
        header_container.addView(v);

    }

    protected void addAjoutReveilButton() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.button_plus, header_container, false);
        header_container.addView(v);

    }


    /**
     * Closes only this screen, returning to the one beneath it.
     */
    @Click
    protected void btn_retour() {
        finish();
    }
}
