package com.zenrano.perfectmoods.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.zenrano.perfectmoods.R;

import java.io.IOException;

/**
 * Demande au service de notifications le jeton de cette installation et le garde sous "token"
 * dans les préférences par défaut de l'application.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network. IntentService runs this on its worker thread, off
            // the main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
        } catch (IOException e) {
            // On failure nothing is stored, so any earlier "token" stays.
            e.printStackTrace();
        }
    }
}
