/*
 * Shows a video page in a WebView, with a progress dialog until the first page loads or fails. The
 * WebChromeClient moves the page's full-screen video view into mCustomViewContainer and hides the
 * normal content, then reverses that on exit. onStop runs the same teardown and pauses the
 * WebView, and onRestart resumes it. The back key and the close button both end the activity.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_video)
public class VideoActivity extends Activity {

	/**
	 * Loaded as a URL by init.
	 */
	@Extra
	protected String idyoutube;

	@ViewById
	protected WebView mWebView;

	@ViewById
	protected LinearLayout mContentView;

	@ViewById
	protected FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Layout for the full-screen view: wrap content, centred in its container.
	 */
	FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);

	private WebChromeClient mWebChromeClient;

	protected ProgressDialog dialog;

	@AfterViews protected void init() {

		// The user can cancel the dialog; HelloWebViewClient closes it when a page finishes or
		// fails.
		dialog = ProgressDialog.show(this, "", "Chargement de la vidéo...", true);
		dialog.setCancelable(true);
		dialog.show();

		mWebChromeClient = new WebChromeClient() {

			// Handle Video
			@Override
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				// Only one custom view is shown at a time: a second request is refused at once by
				// telling its callback it was hidden.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}


				mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER );

				mCustomView = view;
				mCustomViewCallback = callback;
				mContentView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.bringToFront();

			}
			@Override
			public void onHideCustomView() {

				if (mCustomView == null)
					return;

				try {
					// Pauses the WebView through reflection before the teardown; any exception is
					// ignored.
					Class.forName("android.webkit.WebView")
							.getMethod("onPause", (Class[]) null)
							.invoke(mWebView, (Object[]) null);
				} catch (Exception e) {
				}

				// The view is detached and the callback told it was hidden before the normal
				// content comes back; exceptions here are ignored.
				try {
					mCustomView.setVisibility(View.GONE);
					mCustomViewContainer.removeView(mCustomView);
					mCustomView = null;
					mCustomViewContainer.setVisibility(View.GONE);
					mCustomViewCallback.onCustomViewHidden();
					mContentView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}

			}

		};


		WebSettings webSettings = mWebView.getSettings();

		// JavaScript and plugins are enabled for the loaded page, and wide viewport with overview
		// mode fits the page to the screen width.
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);



		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.loadUrl(idyoutube);



	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mWebView.onResume();
	}

	@Override
	protected void onStop() {

		super.onStop();


		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}

		// A video that is still full screen when the activity stops is closed and the normal
		// layout restored, so a restart shows the page view.
		if (mCustomView != null) {
			if (mCustomViewCallback != null)
				mCustomViewCallback.onCustomViewHidden();

			mCustomViewContainer.removeView(mCustomView);
			mCustomViewContainer.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mCustomView = null;
		}


	}


	/**
	 * ------------------------------------- EVENTS
	 * -------------------------------------
	 */

	/**
	 * Gestion des évènements systèmes 
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes the activity instead of stepping back through the WebView's
		// history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  

			this.finish();
			return true;  
		}  

		return super.onKeyDown(keyCode, event);  

	}



	@Click protected void 

	bouton_close(){

		finish();

	}



	/**
	 *
	 * Intéragir avec une webview 
	 * 
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview,
				String url) {
			// Every link loads in this same WebView with the same chrome client; returning true
			// tells the WebView the load was handled here.
			webview.setWebChromeClient(mWebChromeClient);
			webview.loadUrl(url);


			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			dialog.cancel();

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			dialog.cancel();
		}
	}



}
