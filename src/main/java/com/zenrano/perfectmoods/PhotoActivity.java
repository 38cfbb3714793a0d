/*
 * Shows one image loaded from the URL given in the imagelink extra through UrlImageViewHelper,
 * with pochette_defaut displayed until it loads or if it fails; the close button ends the
 * activity.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo)
public class PhotoActivity extends Activity {
    @Extra
    protected String imagelink;
	
	@ViewById
	protected ImageView image;
	
	@AfterViews
	protected void init() {
		// chargement de l'image
		UrlImageViewHelper.setUrlDrawable(image, imagelink, R.drawable.pochette_defaut);
	}
	
	@Click
    protected void bouton_close() {
        finish();
    }
}
