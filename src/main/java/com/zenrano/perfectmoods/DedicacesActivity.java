/*
 * Runs the dedication tab. The header's compose button opens a dialog, and a non-empty message is
 * sent on a background thread as a GET request to the station site. The parsed JSON reply goes
 * back to the UI thread, which closes the dialog only on success and always shows a two-line
 * toast. The dialog object is passed through envoyerDedicace to afficherReponse so the reply can
 * close it.
 */
package com.zenrano.perfectmoods;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.json.JSONObject;

/**
 * Onglet "dedicaces" : le bouton de l'en-tête ouvre le formulaire, la dédicace est envoyée au
 * site de la radio et la réponse s'affiche dans un toast.
 */
@EActivity(R.layout.activity_dedicaces)
public class DedicacesActivity extends BaseOtherActivity {

    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected int idonglet;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        super.addComposeButton();
        findViewById(R.id.btn_compose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDedicace();
            }
        });
    }

    private void showDialogDedicace() {
        // A new dialog is built on each tap. nom and message are final so the click listeners
        // below can read them.
        final Dialog dialogDedi = new Dialog(this);
        dialogDedi.setContentView(R.layout.dialog_dedicace);
        final EditText nom = (EditText) dialogDedi.findViewById(R.id.nom);
        final EditText message = (EditText) dialogDedi.findViewById(R.id.message);

        dialogDedi.findViewById(R.id.envoyerDedi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Un message vide est refusé avant tout envoi.
                if (message.getText().length() == 0) {
                    showToast(getString(R.string.dedicace_non_envoyee), getString(R.string.dedicace_message_vide));
                } else {
                    // The name may be empty; only the message is checked.
                    envoyerDedicace(dialogDedi, nom.getText().toString(), message.getText().toString());
                }
            }
        });
        dialogDedi.findViewById(R.id.cancelDedi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDedi.dismiss();
            }
        });
        dialogDedi.show();
    }

    /**
     * La réponse est {"code":"success"} ou un code d'erreur avec son "message".
     */
    @Background
    protected void envoyerDedicace(Dialog dialogDedi, String nom, String message) {
        // The defaults describe a failure. If any step throws, these values reach the toast
        // unchanged, so a network or parse error shows the not-sent title with the try-later text.
        boolean envoyee = false;
        String titreToast = getString(R.string.dedicace_non_envoyee);
        String contenuToast = getString(R.string.try_later);
        try {
            String urlSiteRadio = (String) AppConfig.getInstance(this).properties.get("urlSiteRadio");
            // Both fields are URL-encoded as UTF-8, so spaces and accents in a dedication stay
            // inside their parameter. The site base comes from the urlSiteRadio property.
            URL url = new URL(urlSiteRadio + "/api/dedicaces/add/apikey/YOUR_API_KEY?nom="
                    + URLEncoder.encode(nom, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream is = urlConnection.getInputStream();
            // The whole body is read before parsing. A body that is not a JSON object, or has no
            // "code", throws and falls to the catch.
            JSONObject reponse = new JSONObject(new String(Utils.getBytes(is), "UTF-8"));
            is.close();
            if (reponse.getString("code").equals("success")) {
                envoyee = true;
                titreToast = getString(R.string.dedicace_envoyee);
                contenuToast = getString(R.string.dedicace_confirmee);
            } else {
                // On any code other than success, the server's own message replaces the try-later
                // text, while the title stays not-sent.
                contenuToast = reponse.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This call sits outside the try so the UI gets an answer whatever happened.
        afficherReponse(dialogDedi, envoyee, titreToast, contenuToast);
    }

    @UiThread
    protected void afficherReponse(Dialog dialogDedi, boolean envoyee, String titreToast, String contenuToast) {
        // En cas d'échec le formulaire reste ouvert pour réessayer.
        if (envoyee) {
            dialogDedi.dismiss();
        }
        showToast(titreToast, contenuToast);
    }

    private void showToast(String titreToast, String contenuToast) {
        View layout = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        Toast toast = new Toast(getApplicationContext());
        // FILL_HORIZONTAL with BOTTOM stretches the custom toast across the screen width at the
        // bottom edge.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        ((TextView) layout.findViewById(R.id.titreToast)).setText(titreToast);
        ((TextView) layout.findViewById(R.id.contenuToast)).setText(contenuToast);
        toast.show();
    }

    /**
     * Cet écran ne propose pas de partage.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
