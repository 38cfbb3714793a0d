/*
 * Fetches app data over HTTPS. Both public methods go through get, which builds the URL from
 * string resources and the app id, reads the whole body as UTF-8 and disconnects in a finally
 * block. Each public method turns any exception into null.
 */
package com.zenrano.perfectmoods;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Appels à l'API de l'application : état et configuration. Chaque méthode rend null en cas
 * d'échec.
 */
public class Webservices {

    /**
     * Rend "status" et "dateDerniereMaj" de l'application.
     */
    public static Map<String, String> getStatus(String idapplications, Context context) {
        try {
            // A body that is not JSON, or that lacks either key, throws JSONException, so the
            // caller gets null rather than a partial map.
            JSONObject json = new JSONObject(get(idapplications, "status", context));
            Map<String, String> infos = new HashMap<>();
            infos.put("status", json.getString("status"));
            infos.put("dateDerniereMaj", json.getString("dateDerniereMaj"));
            return infos;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rend le texte JSON de la configuration.
     */
    public static String getPlist(String idapplications, Context context) {
        try {
            return get(idapplications, "plist", context);
        } catch (Exception e) {
            return null;
        }
    }

    private static String get(String idapplications, String action, Context context) throws IOException {
        // With id 42 and action status, the URL is the API_URL string, then /app/42/status?key=,
        // then the APIKEY_MOBILE string.
        URL url = new URL(String.format("%s/app/%s/%s?key=%s", context.getString(R.string.API_URL),
                idapplications, action, context.getString(R.string.APIKEY_MOBILE)));
        // The cast only holds for an https API_URL. Another scheme throws ClassCastException,
        // which the public methods also turn into null.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        try {
            InputStream is = urlConnection.getInputStream();
            String body = new String(Utils.getBytes(is), "UTF-8");
            is.close();
            return body;
        } finally {
            urlConnection.disconnect();
        }
    }
}
