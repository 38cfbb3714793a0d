package com.zenrano.perfectmoods;

import android.webkit.WebView;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Onglet "html" : le contenu HTML de l'onglet dans une WebView, sous l'en-tête.
 */
@EActivity(R.layout.activity_html)
public class HTMLActivity extends BaseOtherActivity {

    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected String contenu;

    @Extra
    protected int idonglet;

    @ViewById
    protected WebView webview;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        // The HTML is passed as it stands. With a null base URL, relative links and images in
        // contenu have no site to resolve against.
        webview.loadDataWithBaseURL(null, contenu, "text/html", "UTF-8", null);
    }

    /**
     * Cet écran ne propose pas de partage.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
