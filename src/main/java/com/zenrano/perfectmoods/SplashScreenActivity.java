/*
 * Runs the startup sequence before the player screen opens. It asks for storage and location
 * permissions, reads the app identifier from a bundled plist, and asks a web service for the app's
 * status and last update time. When the server's copy is newer it downloads and stores a fresh
 * configuration, may show an interstitial ad, and finally opens the playback activity for the
 * first tab. Methods marked @Background run off the main thread and @UiThread ones are posted back
 * to it, so control crosses threads between checkStatus, telechargerApplication, the dialogs and
 * launchApplication, which share infos, the retry counter and the ad flag.
 */
package com.zenrano.perfectmoods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenrano.perfectmoods.notifications.RegistrationIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import xmlwise.Plist;

@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends Activity {
	private static final int STOPSPLASH = 0;
	private static final String PREFS_NAME = "radiokingpreferences";
	private static final String TAG = "SPLASHSCREEN";

	protected String idapplications;

	/**
	 * Last status answer from checkStatus; telechargerApplication reads its update date only when
	 * it is non-null.
	 */
	private Map<String,String> infos;

	private InterstitialAd interstitial;
	/**
	 * Set to true once the ad is closed or fails to load, so the next launchApplication goes
	 * straight to launchActivity and a second ad callback does nothing.
	 */
	private boolean alreadyLoad;

	/**
	 * Counts configuration downloads started from launchApplication: at 0, 1 and 2 another
	 * download runs, and at 3 the error dialog shows instead.
	 */
	private int test_telechargerApplication = 0;


	@AfterViews protected void init() {
		infos = null;
		alreadyLoad = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// From API level M on, permissions are granted at run time. startApp runs directly
			// only when write storage and fine location are both already granted; otherwise it
			// waits for onRequestPermissionsResult with request code 1.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						1);

			}else{
				startApp();
			}
		}else{
			startApp();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE,
					// the first permission in the request, so location may still be denied at this
					// point.
					startApp();

				} else {

					// Write storage is always part of this request, so a denial closes the
					// activity. A cancelled request has empty arrays, which leaves the screen up
					// with nothing started.
					for (String permission : permissions) {
						if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							finish();
						}
					}

				}

				break;
			}

		}
	}

	private void startApp(){

		// Start IntentService to register this application.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);

		SharedPreferences prefs = getSharedPreferences("com.zenrano.perfectmoodsappv5", Context.MODE_PRIVATE);
		// The firstrunv5 flag lives in its own preferences file and is set to false before the
		// wipe. SharedPreferences are not stored in getFilesDir, so the wipe does not remove the
		// flag.
		if(prefs.getBoolean("firstrunv5", true)) {


			prefs.edit().putBoolean("firstrunv5", false).apply();

			// First run: wipe stored files and preferences
			File folder = this.getFilesDir();
			File[] listOfFiles = folder.listFiles();

			for (File f : listOfFiles) {
				f.delete();
				// The clearing sits inside the loop, so it runs once per deleted file and only
				// when the folder holds at least one file.
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				settings.edit().clear().apply();
			}

		}


		AssetManager assetManager = getAssets();
		InputStream inputStream;

		try {
			inputStream = assetManager.open("application.plist");
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

			String ligne;
			String content="";
			// Lines are joined without separators, so the plist is parsed as one string.
			while ((ligne = in.readLine()) != null) {
				content += ligne;
			}
			inputStream.close();
			Map<String, Object> configApplication = Plist.fromXml(content);

			idapplications = (String) configApplication.get("idapplications");
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// A stored update date means a configuration was downloaded before. Without one and
			// without a network the app has nothing to start from, so the user is asked to retry.
			String dateDerniereMajStored = settings.getString("date_derniere_maj_phone", null);


			int id_flux=0;

			SharedPreferences.Editor editor = getSharedPreferences("flux_info", MODE_PRIVATE).edit();
			// Resets the selected stream index to 0 on every start.
			editor.putInt("id_flux", id_flux);
			editor.apply();


			if (dateDerniereMajStored == null && !isNetworkOnline()) {

				alertePremierLancement();

			} else {

				checkStatus();

			}
		} catch (Exception e) {
			// Any failure while reading or parsing the plist is only printed, and none of the
			// later steps run.
			e.printStackTrace();
		}
	}



	@UiThread
	protected void launchApplication() {


		// Runs on the UI thread after each download, after the status check, and after the ad
		// closes or fails. It decides whether to download again, show an ad or move on.
		AppConfig appConfig = AppConfig.getInstance(this);



		// A configuration missing idapplications or onglets counts as incomplete. The stored
		// update date is then removed and another download starts.
		if (appConfig.properties == null
				|| appConfig.properties.get("idapplications") == null
				|| appConfig.properties.get("onglets") == null
		) {

			// Because first is true here, a rejected plist makes telechargerApplication show
			// errorDownload at once. This counter bounds the loop in which storing succeeds but
			// the keys are still missing.
			if(test_telechargerApplication>2){

				errorDownload();

			}else {

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("date_derniere_maj_phone");
				editor.apply();
				telechargerApplication(true); // il manque des infos, on télécharge l'application.
				// The counter is raised on the UI thread while the download itself runs in the
				// background.
				test_telechargerApplication++;

			}
		} else {

			// An ad is shown only when pubOption is YES and pubProvider is admob; any other values
			// go straight to launchActivity.
			if (appConfig.properties.get("pubOption").equals("YES") && appConfig.properties.get("pubProvider").equals("admob")) { // Lancement pub admob

				if (alreadyLoad == false) {

					if (appConfig.properties.get("admobId") != null) {

						interstitial = new InterstitialAd(this);
						interstitial.setAdUnitId((String) appConfig.properties.get("admobId"));

						// Closing the ad and failing to load it both re-enter launchApplication
						// with alreadyLoad set, which then reaches launchActivity. The guard keeps
						// a second callback from launching twice.
						interstitial.setAdListener(new AdListener() {

							@Override
							public void onAdClosed() {

								if (!alreadyLoad) {

									alreadyLoad = true;
									launchApplication();
								}

							}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								if (!alreadyLoad) {

									alreadyLoad = true;
									launchApplication();
								}

							}

							@Override
							public void onAdLeftApplication() {

							}

							@Override
							public void onAdOpened() {

							}

							@Override
							public void onAdLoaded() {

								// The ad is shown as soon as it has loaded, and the activity opens
								// only after the ad is closed.
								if (interstitial.isLoaded()) {
									interstitial.show();
								}

							}

						});

						// We load Ad
						AdRequest adRequest = new AdRequest.Builder().build();
						interstitial.loadAd(adRequest);

					} else {
						launchActivity();
					}

				} else {
					launchActivity();
				}
			} else {
				launchActivity();
			}
		}

	}

	@UiThread
	protected void errorDownload() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.missing_config))
				.setTitle(getString(R.string.error));

		builder.setPositiveButton(getString(R.string.close),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Closing this dialog ends the whole process.
				System.exit(0);

			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positive.setFocusable(true);
				positive.requestFocus();

			}

		});
		dialog.show();
	}

	@UiThread
	protected void launchActivity() {

		AppConfig appConfig = AppConfig.getInstance(this);

		// The first tab decides which activity opens and supplies its extras.
		MenuItem onglet = appConfig.getFirstOnglet();
		String themeGeneral = (appConfig.properties.get("themeGeneral")).toString();
		String lang = (appConfig.properties.get("lang")).toString();
		// The configured language becomes both the resources locale and the default Locale, so
		// later screens use it.
		Locale locale = new Locale(lang);
		Configuration config = new Configuration();
		config.setLocale(locale);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		Locale.setDefault(locale);

        Intent intent = new Intent(this, Lecture_.class);
        // Only radio tabs use the themed players: themeGeneral 2 picks LectureTheme2_ and 3 picks
        // LectureTheme3_. Any other theme or tab type keeps Lecture_.
        if(onglet.getType().equals("radio")) {
            if (themeGeneral.equals("2")){
                intent = new Intent(this, LectureTheme2_.class);
            } else if (themeGeneral.equals("3")) {
                intent = new Intent(this, LectureTheme3_.class);
            }
        }

		Set<Map.Entry<String, String>> parametres = onglet.getConfig().entrySet();
		// Every key of the tab's config is copied into the intent as a string extra.
		for (Map.Entry<String, String> entry : parametres){
			String cle = entry.getKey();
			String valeur;
			// A value that is the string "null" is passed as a real null extra.
			if (entry.equals(null) || "null".equals(entry.getValue()))
				valeur = null;
			else valeur = entry.getValue();
			intent.putExtra(cle, valeur);
		}

		startActivity(intent);
		finish();
	}

	@Background
	protected void telechargerApplication(boolean first) {

		// Runs on a background thread. Webservices fetches the plist text, and AppConfig stores it
		// and reports whether it was accepted.
		String config = Webservices.getPlist(idapplications, getApplicationContext());

		AppConfig appConfig = AppConfig.getInstance(this);

		boolean plistOk = appConfig.storePlist(config);


		String dateDerniereMaj;
		// A rejected plist on a first download stops with the error dialog. On a later update it
		// falls through, and launchApplication re-checks the stored configuration.
		if (!plistOk && first) {
			errorDownload();
		}else{

			// infos comes from checkStatus; with no status answer (the download then starts from
			// launchApplication) there is no date to store.
			if(plistOk && infos != null){
				dateDerniereMaj = infos.get("dateDerniereMaj");
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Once the server's update date is saved, the next checkStatus downloads again
				// only if the server reports a newer one.
				editor.putString("date_derniere_maj_phone",
						dateDerniereMaj);
				editor.apply();
			}

			launchApplication();
		}

	}

	@UiThread
	protected void alerteAppDesactivee() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.str_app_disabled))
				.setTitle(getString(R.string.app_disabled));

		builder.setPositiveButton(getString(R.string.retry),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Retry repeats the status request, which shows this dialog again for as long as
				// the server reports desactivee.
				checkStatus();

			}
		});
		builder.show();
	}

	@UiThread
	protected void alertePremierLancement() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.need_connected))
				.setTitle(getString(R.string.first_launch));

		builder.setPositiveButton(getString(R.string.retry),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Retry restarts from init, so permissions and connectivity are checked again.
				init();

			}
		});
		builder.show();
	}

	@Background
	protected void checkStatus() {

		// Runs on a background thread. A null answer is treated as no update, and the app starts
		// from what is stored.
		infos = Webservices.getStatus(idapplications, getApplicationContext());

		String dateDerniereMaj;
		if (infos != null
				&& infos.get("status").equals("desactivee")) {

			alerteAppDesactivee();
			return;

		}else if(infos != null) {

			dateDerniereMaj = infos.get("dateDerniereMaj");
			// The offset is matched as literal text, so both dates are read in the same default
			// zone and only their order matters. A server date that fails to parse leaves dateMaj
			// null, and no download happens.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");
			Date dateMaj = null;
			try {
				dateMaj = format.parse(dateDerniereMaj);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			SharedPreferences settings = getSharedPreferences(
					PREFS_NAME, MODE_PRIVATE);

			Date dateStored = null;
			String date_derniere_maj_phone = settings.getString(
					"date_derniere_maj_phone", "2001-01-01T15:45:29+00:00");

			try {
				dateStored = format.parse(date_derniere_maj_phone);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (dateMaj != null
					&& (dateStored == null || dateMaj.after(dateStored))) {

				// first is true only when the stored date could not be parsed. With the default
				// date it is false, so a rejected plist does not stop the app here.
				telechargerApplication(dateStored == null);

			} else {

				launchApplication();
			}
		}else {

			launchApplication();
		}

	}

	public boolean isNetworkOnline() {
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// The device counts as online only when an active network exists in state CONNECTED;
			// any exception counts as offline.
			if (netInfo != null && netInfo.getState()== NetworkInfo.State.CONNECTED) {
				status= true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return status;

	}

}
