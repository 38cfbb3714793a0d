/*
 * Wraps a radio web API that answers in JSON: it fetches the current title of a stream and looks
 * up a cover image and an iTunes buy link for a song. All three public calls go through
 * sendRequest, which builds a query URL with the app id, platform, key and a per-hour MD5 hash,
 * reads the whole HTTPS response and parses it as a JSONObject. Each caller then checks that the
 * "code" field equals "success" before reading "results". Any network, parsing or missing-field
 * failure ends as a null return rather than an exception.
 */
package com.zenrano.perfectmoods;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private final String ROOT_URL = "https://api.radioking.fr/radio/accounts/";
    private String bundleId;
    private String idapplication;
    private final String API_KEY = "YOUR_API_KEY";
    private final String APP = "android";

    public API(String bundle, String idapp){
        super();
        bundleId = bundle;
        idapplication = idapp;
    }

    /**
     * Builds the request URL, reads the entire body into one string and parses it; any exception
     * (bad URL, HTTP error, malformed JSON) is swallowed and the method returns null, so callers
     * must null-check.
     */
    private JSONObject sendRequest(String method, Map<String, String> params){
        JSONObject response = null;

        try {
            // The hash is recomputed on every request, so it follows the clock hour of the call
            // and the server must derive the same value for the same hour.
            String finalURL = ROOT_URL + method + "?appid=" + idapplication + "&app=" + APP + "&apikey=" + API_KEY + "&hash=" + getHashKey();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String cle = entry.getKey();
                    String valeur = entry.getValue();
                    // Only values are URL-encoded, not keys, and HashMap order decides the
                    // parameter order; a null value makes encode throw, which the outer catch
                    // turns into a null response.
                    finalURL += "&" + cle + "=" + URLEncoder.encode(valeur);
                }
            }
            URL url = new URL(finalURL);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            InputStream is = urlConnection.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            String result = "";

            try {
                // Lines are concatenated without separators, which is fine for JSON but drops
                // newlines inside the body.
                while ((line = bufferedReader.readLine()) != null) {
                    result = result + line;
                }
            } catch (Exception e){
                result = "";
            }

            is.close();

            response = new JSONObject(result);

        }catch (Exception e){
        }
        return response;
    }

    /**
     * Returns null when the request fails, when "code" is not "success", or when any of the title,
     * artist, image or url fields is missing (the JSONException leaves song null).
     */
    public Song getTitrage(Map<String, String> params){
        JSONObject response = sendRequest("getcurrenttitle", params);
        if(response != null){
            Song song = null;
            try {
                if(response.getString("code").equals("success")){
                    JSONObject jsonData = response.getJSONObject("results");

                    String image = jsonData.getString("image");
                    // The server may send the literal text "null" for an absent image; it is
                    // mapped to a real null so Song never carries that placeholder text.
                    if("null".equals(image)){
                        image = null;
                    }
                    String urlItunes = jsonData.getString("url");
                    if(urlItunes.equals("null") || urlItunes.equals("")){
                        urlItunes = null;
                    }
                    song = new Song(jsonData.getString("title"), jsonData.getString("artist"), image, urlItunes);
                }
            } catch (JSONException e){
            }
            return song;
        }
        return null;
    }

    /**
     * song must be non-null, since its artiste and titre fields are read directly; returns the
     * "results" string on success, else null.
     */
    public String getPochette(Song song, String flux_id){
        String response = null;

        Map<String, String> params = new HashMap<>();
        params.put("artist", song.artiste);
        params.put("title", song.titre);
        params.put("flux_id", flux_id);

        JSONObject jsonResponse = sendRequest("getcover", params);
        if(jsonResponse != null) {
            try {
                if (jsonResponse.getString("code").equals("success")) {
                    response = jsonResponse.getString("results");
                }
            } catch (JSONException e) {
            }
        }
        return response;
    }

    /**
     * Same request and response pattern as getPochette, only against the buy-link method.
     */
    public String getItunesLink(Song song, String flux_id){
        String response = null;

        Map<String, String> params = new HashMap<>();
        params.put("artist", song.artiste);
        params.put("title", song.titre);
        params.put("flux_id", flux_id);

        JSONObject jsonResponse = sendRequest("getbuylinkitunes", params);
        if(jsonResponse != null) {
            try {
                if (jsonResponse.getString("code").equals("success")) {
                    response = jsonResponse.getString("results");
                }
            } catch (JSONException e) {
            }
        }
        return response;
    }

    /**
     * Pattern "yyyy-MM-d-k" gives the day without a leading zero and the hour as 1–24 (midnight is
     * 24, not 0), in the default time zone; the hash thus changes once per hour.
     */
    private String getHashKey(){
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-d-k");
        return md5(bundleId + dateFormat.format(date));
    }

    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0–255 before hex conversion: byte -1
                // becomes "ff", byte 10 becomes "a" and is padded to "0a", so the 16 digest bytes
                // always yield 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
