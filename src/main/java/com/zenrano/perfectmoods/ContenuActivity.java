/*
 * The page load starts from init(), which BaseActivity runs after its drawer and stream setup. The
 * pull-to-refresh spinner mirrors the WebView's loading state through WebViewClient callbacks.
 */
package com.zenrano.perfectmoods;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the page from the "link" extra (or a site tab's "urlSite") in a WebView, under the
 * header, with pull to refresh.
 */
@EActivity(R.layout.activity_contenu)
public class ContenuActivity extends BaseOtherActivity {

    /**
     * These extras come from a menu tab click, which passes every tab setting as a string extra.
     */
    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected String link;

    @Extra
    protected String urlSite;

    @ViewById
    protected WebView webview;

    @ViewById
    SwipeRefreshLayout swipeContainer;

    @Override
    protected void init() {
        // Passing false lets themes 2 and 3 replace the back button with the menu button.
        super.initHeader(headerColor, headerTextColor, titre, false);


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page; onPageFinished then stops the spinner.
                webview.reload();
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);


        // Setting a WebViewClient keeps followed links inside this WebView rather than handing
        // them to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeContainer.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeContainer.setRefreshing(false);
            }

            // A load error also stops the spinner, which would otherwise keep turning.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                swipeContainer.setRefreshing(false);
            }
        });
        // The "link" extra wins; urlSite is used only when link is null.
        webview.loadUrl(link != null ? link : urlSite);
    }

    @Override
    protected void shareOnFacebook() {


    }
}
