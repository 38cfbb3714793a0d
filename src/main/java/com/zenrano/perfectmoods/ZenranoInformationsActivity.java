package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Nom et version de l'application, ouvert par le bouton d'information des lecteurs.
 */
@EActivity(R.layout.activity_zenrano_informations)
public class ZenranoInformationsActivity extends Activity {

    @ViewById
    protected TextView nom_application;

    @ViewById
    protected TextView version;

    @AfterViews
    protected void init() {
        // The name comes from resources, so it shows even if the version lookup below fails.
        nom_application.setText(getString(R.string.NomApplication));
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // version_application is a format string that takes the version name as its argument.
            version.setText(getString(R.string.version_application, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Sans version connue, le champ garde le texte de la mise en page.
        }
    }

    @Click
    protected void bouton_close() {
        finish();
    }
}
