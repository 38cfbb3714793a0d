/*
 * Runs a radio stream through the shared Player singleton and shows its state on screen, as the
 * player's Observer. init reads the launch extras and the app config, styles the views, picks the
 * starting stream, and starts three loops: a 12 s now-playing poll on a Timer, a 30 s local alarm
 * check on a second Timer, and a 5 s network check on a Handler. The now-playing task writes
 * titre_courant, pochetteCourante and currentCover off the main thread and shows them through the
 * @UiThread methods. Calls pause and resume playback, the drawer list switches streams, and the
 * bottom bar shares, buys or contacts.
 */
package com.zenrano.perfectmoods;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture)
public class Lecture extends BaseActivity implements Observer, SharedPreferences.OnSharedPreferenceChangeListener  {

	/**
	 * One id for every notify and cancel, so each new title replaces the previous notification
	 * instead of adding another.
	 */
	private final int NOTI_ID = 1;
	/**
	 * Cover drawable shown in pochetteview; changePochetteCourante shows it only when it is not
	 * null, otherwise the view keeps its current image.
	 */
	private Drawable pochetteCourante;

	private Map<String, Object> configGenerale;
	/**
	 * Set only when a call stopped playback that was running, so a call that arrives while the
	 * player is stopped does not start it when the call ends.
	 */
	private boolean pauseInCall;
	
	/**
	 * Created only when the first stream has a titrage type; it stays null otherwise, hence the
	 * null checks in quitter and onDestroy.
	 */
	private Timer timer;
	private API apiRK;
	/**
	 * Config map of the selected stream (id, urlFlux, urlFluxHD, nomFlux, logoappfield). It starts
	 * as the first stream, the drawer click replaces it, and both setFluxQuality and the
	 * now-playing task read it.
	 */
	private Map<String, Object> flux_map;
	/**
	 * The Flux handed to the player, built from flux_map's urlFlux or urlFluxHD by setFluxQuality
	 * or changeQualityManual.
	 */
	private Flux flux_courant;
	/**
	 * Web address of the last cover downloaded, attached to the Facebook share; setPochetteDefaut
	 * sets it back to null.
	 */
	private Uri currentCover;
	
	private String urlFlux;
	
	/**
	 * Song currently known, replaced from the timer thread; its toString feeds the notification
	 * and the share texts, and an empty Song means nothing is known.
	 */
	private Song titre_courant;
	
	/**
	 * True until the HD button is pressed; while true, setFluxQuality chooses HD only on Wi-Fi.
	 */
	private boolean modeAuto;
	/**
	 * Manual quality choice, read by setFluxQuality and changeQualityManual once modeAuto is
	 * false.
	 */
	private boolean isHD;

	private SharedPreferences preferences;
	
	/**
	 * A new lock is acquired on each switch to EN_LECTURE; stop, error, quit and destroy release
	 * it if it is held.
	 */
	private WifiLock wifiLock;
	
	private Notification notification;
	
	/**
	 * These services are injected by AndroidAnnotations before init runs.
	 */
	@SystemService protected NotificationManager notificationManager;
	@SystemService protected AudioManager audioManager;
	@SystemService protected TelephonyManager telephonyManager;

	ShareDialog shareDialog;

	/**
	 * Daemon timer for timerTaskReveil; cancelled in onDestroy.
	 */
	private Timer timer_reveil;
	/**
	 * Main-thread handler driving the 5 s network check; onDestroy clears it.
	 */
	private Handler handler;
	private PhoneStateListener phoneListener;

	/* Description des éléments de l'UI */

	// Le fond basique de la page
	@ViewById protected LinearLayout background_color;
	@ViewById protected LinearLayout background_image;

	// la ligne du bas
	@ViewById protected FrameLayout bottom_color;

	// La barre de titrage (avec fond + couleur)
	@ViewById protected RelativeLayout layout_titrage;

	// l'image de la pochette défaut / de la pochette du titre en cours
	@ViewById protected ImageView pochetteview;
	@ViewById protected LinearLayout pochettecontainer;

	// Les textes et surtexte associé (artiste / titre)
	@ViewById protected TextView artiste;
	@ViewById protected TextView titre;
	@ViewById protected TextView nomflux;

	// les boutons: play / stop / volume / hd
	@ViewById protected ImageButton btn_play;
	@ViewById protected ImageButton btn_vide;
	@ViewById protected SeekBar volume;
	@ViewById protected ImageButton bouton_hd;

	// La barre basse (partager, achat...)
	@ViewById protected ImageButton btn_partager;
	@ViewById protected ImageButton btn_achat;
	@ViewById protected ImageButton btn_zenrano_infos;

	// les éléments de la barre de boutons du bas
	@ViewById protected LinearLayout layout_contact_noflux;
	@ViewById protected LinearLayout layout_contact_flux;

	@ViewById protected ImageButton btn_appeler;
	@ViewById protected ImageButton btn_envoyer_sms;
	@ViewById protected ImageButton btn_envoyer_email;
	@ViewById protected ImageButton btn_appeler_mini;
	@ViewById protected ImageButton btn_envoyer_sms_mini;
	@ViewById protected ImageButton btn_envoyer_email_mini;
	@ViewById protected ImageButton btn_flux_mini;

	@ViewById protected ProgressBar loader;

	@ViewById protected ImageView logo;

	@ViewById protected FrameLayout logo_layout;

	/**
	 * Copied into the base activity's currentItem in init.
	 */
	@Extra protected int idonglet;

	@Extra protected String phoneNumber;
	@Extra protected String smsNumber;
	@Extra protected String emailAddress;

	@Extra protected String callOption;
	@Extra protected String smsOption;
	@Extra protected String emailOption;
	@Extra protected String partage;
	@Extra protected String marqueBlancheOption;
	@Extra protected String achatOption;

	/**
	 * These color extras go through Color.parseColor, so each must be a valid color string such as
	 * #RRGGBB or init throws.
	 */
	@Extra protected String backgroundColor;
	@Extra protected String bottomColor;
	@Extra protected String artistLabelColor;
	@Extra protected String titleLabelColor;

	/**
	 * Suffix appended to "play", "stop" and "vide" to pick image keys in AppConfig, for example
	 * "2" selects "play2" and "stop2".
	 */
	@Extra protected String boutonPlay;
	@Extra protected String theme;
	@Extra protected String pochette;
	@Extra protected String sliderColor;
	@Extra protected String fondTitrage;
	@Extra protected String pochettedefaut;
	@Extra protected String itunesId;

	@Extra protected String logoappfield;
	@Extra protected String backgroundappfield;
	@Extra protected String backgroundiphone5appfield;

	@Extra protected String nomColor;

	/**
	 * "YES" starts playback one second after init.
	 */
	@Extra protected String autoPlay;

	/**
	 * Width of the HD button from the layout, saved so setFluxQuality can restore it after hiding
	 * the button with a zero width.
	 */
	protected int initialHDWidth;
	
	@Override

	protected void init() {

		currentItem = idonglet;

		pauseInCall = false;
		pochetteCourante = null;
		// Saved before initPlayer, because setFluxQuality may set this width to 0.
		initialHDWidth = bouton_hd.getLayoutParams().width;

		titre_courant = new Song();

		// Suivre l'utilisation de l'application avec Flurry
		configGenerale = AppConfig.getInstance(this).properties;

		// The config must contain statsOption and statsProvider, because equals is called on their
		// values.
		if (configGenerale.get("statsOption").equals("YES") && configGenerale.get("statsProvider").equals("flurry")) {
			new FlurryAgent.Builder().withLogEnabled(false).build(this, (String) configGenerale.get("flurryApiKey"));
		}

		// init background and texts
		background_color.setBackgroundColor(Color.parseColor(backgroundColor));

		bottom_color.setBackgroundColor(Color.parseColor(bottomColor));

		artiste.setTextColor(Color.parseColor(artistLabelColor));
		titre.setTextColor(Color.parseColor(titleLabelColor));

		// init icons
		btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images.get("play"+ this.boutonPlay));

		btn_vide.setBackgroundDrawable(AppConfig.getInstance(this).images.get("vide"+ this.boutonPlay));

		// Only "NO" removes the title bar background; any other value keeps the one from the
		// layout.
		if (fondTitrage.equals("NO")) {
			layout_titrage.setBackgroundDrawable(null);
		}

		// INVISIBLE hides the cover but keeps its space in the layout.
		if (pochette.equals("NO")) {
			pochettecontainer.setVisibility(View.INVISIBLE);
		}
		else {
			// An image key from AppConfig when pochettedefaut is given, otherwise the bundled
			// default_cover.
			pochetteCourante = (pochettedefaut!=null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
			changePochetteCourante();
		}

		// iPhone 5
		if (backgroundiphone5appfield != null && backgroundiphone5appfield.length() > 0) {
			background_image.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundiphone5appfield));
		}

		// if we still don't have a background image...
		if (background_image.getBackground() == null) {
			background_image.setBackgroundDrawable(AppConfig.getInstance(this).images.get(theme));
		}

		// remove block fixedblocks
		if (callOption.equals("NO")) {
			btn_appeler.setVisibility(View.INVISIBLE);
			btn_appeler_mini.setVisibility(View.INVISIBLE);
		}

		if (smsOption.equals("NO")) {
			btn_envoyer_sms.setVisibility(View.INVISIBLE);
			btn_envoyer_sms_mini.setVisibility(View.INVISIBLE);
		}

		if (emailOption.equals("NO")) {
			btn_envoyer_email.setVisibility(View.INVISIBLE);
			btn_envoyer_email_mini.setVisibility(View.INVISIBLE);
		}

		if (partage.equals("NO")) {
			btn_partager.setVisibility(View.INVISIBLE);
		}

		// Read from the general config, not from the marqueBlancheOption extra.
		if (configGenerale.get("marqueBlancheOption").equals("YES")) {
			btn_zenrano_infos.setVisibility(View.INVISIBLE);
		}

		// When purchase is enabled, the button starts disabled and dimmed (alpha 120 of 255) until
		// the now-playing task finds a link.
		if (achatOption.equals("NO")) {
			btn_achat.setVisibility(View.INVISIBLE);
		}
		else {
			btn_achat.setEnabled(false);
			btn_achat.getDrawable().setAlpha(120);
			btn_achat.refreshDrawableState();
		}

		// Customize the seek bar
		ClipDrawable d1 = (ClipDrawable) ((LayerDrawable) volume.getProgressDrawable()).findDrawableByLayerId(R.id.progress); 

		d1.setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.LIGHTEN);

		// Looks up the same audio service that was already injected and assigns it again.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The slider range equals the music stream's volume steps, so progress maps one to one
		// onto a step, for example max 15 and current 7 puts the thumb at 7 of 15.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume.setProgress(currentVolume);

		pochetteview.setBackgroundColor(getResources().getColor(R.color.noir));

		apiRK = new API("com.zenrano."+configGenerale.get("bundleId"), String.valueOf(configGenerale.get("idapplications")));

		// The first stream is the default one; fluxs must hold at least one entry.
		flux_map = fluxs.get(0);

		urlFlux = fluxs.get(0).get("urlFlux").toString();

		// Set before initPlayer so setFluxQuality takes the automatic, Wi-Fi based branch.
		modeAuto = true;

		initPlayer();
		initTelephonyManager();

		// autoplay
		if (autoPlay.equals("YES") && Player.player.state() != PlayerState.EN_LECTURE) {
			Handler handlerLecture = new Handler();
			handlerLecture.postDelayed(new Runnable(){
				public void run(){
					if (Player.player.state() != PlayerState.EN_LECTURE) {
						Player.player.play();
					}
				}
			}, 1000);
		}

		// Logos des Flux
		preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
		// Every key change in flux_info now reaches onSharedPreferenceChanged, including the
		// id_flux write just below, which that method ignores.
		preferences.registerOnSharedPreferenceChangeListener(this);

		SharedPreferences.Editor editor = preferences.edit();
		// Stream ids come from the config as Double and are stored as int, for example 12.0
		// becomes 12.
		editor.putInt("id_flux", ((Double) flux_map.get("id")).intValue());
		editor.commit();

		if (logoappfield != null)
		{
			logo.setImageDrawable(AppConfig.getInstance(this).images.get(logoappfield));
			logo.setScaleType(ScaleType.CENTER_INSIDE);
		}
		
		// changer le logo ou le titre du flux
		if (fluxs.size() > 1) {
			// altérer l'affichage des infos
			layout_contact_noflux.setVisibility(View.INVISIBLE);
			layout_contact_flux.setVisibility(View.VISIBLE);
		}

		// When the first stream has no logo, fluxlogo is set to false and names are shown, here
		// and in the drawer rows. When the app has no logo either, the logo area is removed and
		// the name gets padding.
		if (fluxs.get(0).get("logoappfield") == null) {

			fluxlogo = false;

			nomflux.setVisibility(View.VISIBLE);
			nomflux.setText(fluxs.get(0).get("nomFlux").toString());
			nomflux.setTextColor(Color.parseColor(nomColor));

			if (logoappfield == null) {
				logo.setVisibility(View.GONE);
				logo_layout.setVisibility(View.GONE);
				nomflux.setPadding(15, 15, 15, 15);
			}
		}
		else {
			logo.setImageDrawable(AppConfig.getInstance(this).images.get(fluxs.get(0).get("logoappfield")));
			logo.setScaleType(ScaleType.CENTER_INSIDE);
			logo.setPadding(0, 10, 0, 0);
		}

		// A single stream removes the drawer's right panel; otherwise the adapter fills the stream
		// list.
		if (fluxs.size() < 2) {
			drawer_layout.removeView(right_view);
		}
		else {
			flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item, fluxs));
		}

		timer_reveil = new Timer(true);
		// Runs immediately and then every 30 s on a daemon thread.
		timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 30000);

		// défini un timer toutes les 5 secondes vérifiant la connexion internet
		// si la connexion internet est perdue alors que l'appli joue une musique, l'arrêter
		handler = new Handler();
		// Runs on the main thread and posts itself again every 5 s. Losing the network while
		// playing puts the player in error and shows the stop image. A later pass that finds
		// EN_ERREUR calls btn_play, which calls play because the state is not EN_LECTURE.
		final Runnable task = new Runnable() {                        
			@Override
			public void run() {
				if (!isNetworkAvailable() && Player.player.state() == PlayerState.EN_LECTURE) {                                
					Player.player.enErreur();
					btn_play.setBackgroundDrawable(AppConfig.getInstance(Lecture.this).images.get("stop"+ boutonPlay));
					
				}
				else if (Player.player.state() == PlayerState.EN_ERREUR) {
					btn_play();
				}
				handler.postDelayed(this, 5000);                        
			}                            
		};
		handler.removeCallbacks(task);
		handler.post(task);
		
		// The SDK is initialised before the ShareDialog that depends on it is created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
		
	}
	
	/**
	 * Registers for player states first, so update receives the states that follow. setFluxQuality
	 * fills flux_courant before setFlux uses it. The partial wake lock keeps the CPU running
	 * during playback. The title timer depends on the first stream's typeTitrage, even after
	 * switching streams.
	 */
	private void initPlayer() {
		Player.player.addObserver(this);

		setFluxQuality();

		Player.player.setFlux(flux_courant);

		Player.player.getPlayer().setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		if (fluxs.get(0).get("typeTitrage") != null && !fluxs.get(0).get("typeTitrage").equals("aucun")) {
			timer = new Timer(true); //lancement de la récupération du titre en cours
			timer.scheduleAtFixedRate(timerTaskTitrage, 0, 12000); //toutes les 12s
		}
	}

	@SeekBarProgressChange(R.id.volume)
	protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress) {
		// Writes only when the value differs, so onKeyUp moving the slider to the current volume
		// does not write it back; flag 0 shows no system volume UI.
		if (progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Syncs the slider after the hardware volume keys, but only while playing; every key still
		// goes on to the base class.
		if (Player.player.state() == PlayerState.EN_LECTURE) {
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			switch (keyCode) {
	            case KeyEvent.KEYCODE_VOLUME_UP: 
	                volume.setProgress(currentVolume);
	                break;
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	                volume.setProgress(currentVolume);
	                break;
	        }
	    }
	    return super.onKeyUp(keyCode, event);
	}

	private void initTelephonyManager() {
		
		// Interception des appels téléphoniques reçus
		telephonyManager.listen(phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state) {
					// Ringing and an active call both stop playback; only the return to idle
					// resumes it.
					case TelephonyManager.CALL_STATE_RINGING: 	// Si appel entrant
					case TelephonyManager.CALL_STATE_OFFHOOK:	// OU appel en cours

						// Si on lit la musique
						if (Player.player.state() == PlayerState.EN_LECTURE) {
							Player.player.stop();			// On la stoppe
							notificationManager.cancel(NOTI_ID);
							pauseInCall = true;					// et on lève le flag
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE: 		// A la fin de l'appel

						// On vérifie le flag
						if (pauseInCall) {
							Player.player.play();			// Si il est activé, on reprend la lecture
							pauseInCall = false;

							// The notification is rebuilt on resume only when a title is known,
							// using the same content as in update.
							if (!titre_courant.toString().equals("")) {
								
					    		CharSequence contentTitle = getString(R.string.NomApplication);
					    		CharSequence contentText = titre_courant.toString();
					    		
					    		Intent notificationIntent = new Intent(Lecture.this, Lecture_.class);
					    		// A tap on the notification reopens the generated Lecture_ screen.
					    		PendingIntent contentIntent = PendingIntent.getActivity(Lecture.this, 0, notificationIntent, 0);

					    		notification = new Notification.Builder(Lecture.this)
				    			.setContentTitle(contentTitle)
				    			.setContentIntent(contentIntent)
				    			.setContentText(contentText)
				    			.setTicker(contentText)
				    			.setSmallIcon(R.drawable.icon_notification)
				    			.setStyle(new Notification.BigTextStyle().bigText(contentText))
				    			.build();

					    		notificationManager.notify(NOTI_ID, notification);
							}
						}
						break;
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/*
	 * Fonction appelée à chaque mise à jour du lecteur
	 */
	@Override
	public void update(Observable obs, Object obj) {

		switch ((PlayerState) obj) {
			case EN_LECTURE:
				loader.setVisibility(View.INVISIBLE);
				btn_vide.setVisibility(View.INVISIBLE);
				btn_play.setVisibility(View.VISIBLE);

				btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images.get("stop"+ boutonPlay));

				if (titre_courant != null && !titre_courant.toString().equals("")) {

					CharSequence contentTitle = getString(R.string.NomApplication);
					CharSequence contentText = titre_courant.toString();
					
					Intent notificationIntent = new Intent(this, Lecture_.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

					notification = new Notification.Builder(this)
			    	.setContentTitle(contentTitle)
			    	.setContentIntent(contentIntent)
			    	.setContentText(contentText)
			    	.setTicker(contentText)
			    	.setSmallIcon(R.drawable.icon_notification)
			    	.setStyle(new Notification.BigTextStyle().bigText(contentText))
			    	.build();
					
					notificationManager.notify(NOTI_ID, notification);
				}

				WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// WIFI_MODE_FULL keeps Wi-Fi active while the screen is off during the stream.
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "playRadioLock");    
				wifiLock.acquire();
				break;
				
			// Stop and error both remove the notification and release the lock; error also shows a
			// toast.
			case EN_ARRET:
				loader.setVisibility(View.INVISIBLE);
				btn_vide.setVisibility(View.INVISIBLE);
				btn_play.setVisibility(View.VISIBLE);
				btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images.get("play"+ boutonPlay));

				notificationManager.cancel(NOTI_ID);

				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				break;
			case EN_ERREUR :
				loader.setVisibility(View.INVISIBLE);
				btn_vide.setVisibility(View.INVISIBLE);
				btn_play.setVisibility(View.VISIBLE);
				Toast.makeText(this, getString(R.string.unable_play), Toast.LENGTH_SHORT).show();

				notificationManager.cancel(NOTI_ID);

				btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images.get("play"+ boutonPlay));

				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				break;
				
			case CHARGEMENT:
				btn_play.setVisibility(View.INVISIBLE);
				btn_vide.setVisibility(View.VISIBLE);
				loader.setVisibility(View.VISIBLE);
				break;
		}
	}

	// redémarre le player
	protected void restartPlayer() {
		if (Player.player.state() == PlayerState.EN_LECTURE) {
			Player.player.stop();
		}
		Player.player.setFlux(flux_courant);
		Player.player.play();
	}

	@UiThread
	protected void disableBtnAchat() {
		btn_achat.setEnabled(false);
		btn_achat.getDrawable().setAlpha(120);
	}

	@UiThread
	protected void enableBtnAchat() {
		btn_achat.setEnabled(true);
		btn_achat.getDrawable().setAlpha(255);
	}

	@UiThread
	protected void disableBtnPartage() {
		btn_partager.setEnabled(false);
		btn_partager.getDrawable().setAlpha(120);
	}

	@UiThread
	protected void enableBtnPartage() {
		btn_partager.setEnabled(true);
		btn_partager.getDrawable().setAlpha(255);
	}

	@UiThread
	protected void changePochetteCourante() {
		if (pochetteCourante != null) {
			pochetteview.setImageDrawable(pochetteCourante);
		}
	}
	
	/**
	 * currentCover is cleared so later shares no longer carry the previous image.
	 */
	@UiThread
	protected void setPochetteDefaut() {
		currentCover = null;
		pochetteCourante = (pochettedefaut != null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
		changePochetteCourante();
	}

	/**
	 * Labels are updated only for fields that are not the literal "null", so those fields keep
	 * their previous text. The notification is refreshed only while playing and when a title is
	 * known.
	 */
	@UiThread
	protected void changeTitreCourant() {

		// s'il y a effectivement un titre
		if (titre_courant != null) {
			enableBtnPartage();

			// mettre à jour l'interface avec le titre (trouvé par le timer)
			if (titre_courant.artiste != null && !"null".equals(titre_courant.artiste))
				artiste.setText(titre_courant.artiste);

			if (titre_courant.titre != null && !"null".equals(titre_courant.titre))
				titre.setText(titre_courant.titre);
		}
		else {
			disableBtnPartage();
		}

		if (Player.player.state() == PlayerState.EN_LECTURE && titre_courant != null
				&& titre_courant.titre != null && !"null".equals(titre_courant.titre) && !"null".equals(titre_courant.artiste)) {

			CharSequence contentTitle = getString(R.string.NomApplication);
    		CharSequence contentText = titre_courant.toString();
    		
    		Intent notificationIntent = new Intent(Lecture.this, Lecture_.class);
    		PendingIntent contentIntent = PendingIntent.getActivity(Lecture.this, 0, notificationIntent, 0);

    		notification = new Notification.Builder(Lecture.this)
			.setContentTitle(contentTitle)
			.setContentIntent(contentIntent)
			.setContentText(contentText)
			.setTicker(contentText)
			.setSmallIcon(R.drawable.icon_notification)
			.setStyle(new Notification.BigTextStyle().bigText(contentText))
			.build();			

			notificationManager.notify(NOTI_ID, notification);
		}
	}

	@Click
	@UiThread
	protected void btn_play() {
		
		if (Player.player.state() == PlayerState.EN_LECTURE) {
			Player.player.stop();
			notificationManager.cancel(NOTI_ID);
		}
		else {
			Player.player.play();
		}
	}

	@Click
	@UiThread
	protected void btn_vide() {
		// Lets the user cancel a stream that is still loading.
		if (Player.player.state() == PlayerState.CHARGEMENT) {
			Player.player.stop();
		}
    }
	
	/**
	 * After this manual choice, setFluxQuality also follows isHD and no longer the Wi-Fi check,
	 * for example when another stream is picked in the drawer.
	 */
	@Click
	protected void bouton_hd() {
		
		// Clic sur le bouton HD: désactiver le mode auto et changer le flux par HD/non HD
		modeAuto = false;
		isHD = (flux_courant.getUrl() != flux_map.get("urlFluxHD")) ? true : false;

		changeQualityManual();
		
	}
	
	/**
	 * Updates the button image to match the chosen quality, then restarts, so the switch takes
	 * effect at once.
	 */
	protected void changeQualityManual() {
		if (!isHD) {
			flux_courant = new Flux(flux_map.get("urlFlux").toString());
			bouton_hd.setImageResource(R.drawable.hd_off);
		}
		else {
			flux_courant = new Flux(flux_map.get("urlFluxHD").toString());
			bouton_hd.setImageResource(R.drawable.hd_on);
		}
		
		restartPlayer();
	}
	
	/**
	 * Without urlFluxHD, the standard stream is used and the button is hidden. With HD, automatic
	 * mode picks HD on Wi-Fi and standard otherwise, for example Wi-Fi connected gives urlFluxHD,
	 * and manual mode follows isHD. isHD is left unchanged when a stream has no HD.
	 */
	protected void setFluxQuality() {
		//Si il n'y a pas de flux HD d'origine, masquer le bouton d'ajustement de la qualité
		ViewGroup.LayoutParams params = bouton_hd.getLayoutParams();
		if (flux_map.get("urlFluxHD") == null) {
			flux_courant = new Flux(flux_map.get("urlFlux").toString());

			// The button is hidden with a zero width; init() saved its width, which a stream that
			// does have HD restores.
			params.width = 0;
		}
		else {
			params.width = initialHDWidth;

			// Déterminer le type de connexion
			// Si connexion wifi, forcer le basculement au flux HD
			if (modeAuto) {

				if (isOnWifiNetwork()) {
					flux_courant = new Flux(flux_map.get("urlFluxHD").toString());
				} else {
					flux_courant = new Flux(flux_map.get("urlFlux").toString());
				}
			}
			else {
				flux_courant = (isHD) ? new Flux(flux_map.get("urlFluxHD").toString()) : new Flux(flux_map.get("urlFlux").toString());
			}
		}

		bouton_hd.setLayoutParams(params);
    }

	@Click
	protected void btn_zenrano_infos() {
		startActivity(new Intent(this, ZenranoInformationsActivity_.class));
	}
	
	/**
	 * Searches the installed activities for a known client. The outer loop follows the order of
	 * twitterApps, so an earlier package prefix wins even when a later one comes first in the
	 * results. Returns null when none matches.
	 */
	public Intent findTwitterClient() {
	    final String[] twitterApps = {
	            "com.twitter.android",
	            "com.twidroid",
	            "com.handmark.tweetcaster",
	            "com.thedeck.android" };
	    
	    Intent tweetIntent = new Intent();
	    tweetIntent.setType("text/plain");
	    final PackageManager packageManager = getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    
	    for (int i = 0; i < twitterApps.length; i++) {
	        for (ResolveInfo resolveInfo : list) {
	            String p = resolveInfo.activityInfo.packageName;
	            if (p != null && p.startsWith(twitterApps[i])) {
	                tweetIntent.setPackage(p);
	                return tweetIntent;
	            }
	        }
	    }
	    return null;
	}
	
	@Click
	protected void btn_partager() {

		CharSequence[] items = { "Facebook", "Twitter", "Email" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.share_with));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	// The indexes follow the items array: 0 Facebook, 1 Twitter, 2 Email.
	        	switch (item) {
	        		case 0 :
	        			shareOnFacebook();
	        			
	        			break;
	        		case 1 :
	        			shareOnTwitter();

	        			break;
	        		case 2 :
	        			shareOnMail();
	        			break;
	        	}
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
		
	}

	@Override
	protected void shareOnFacebook() {

		// Shares only when a title object exists and the installed SDK can show link content.
		if (titre_courant != null && ShareDialog.canShow(ShareLinkContent.class))
        {

            // The config must contain urlSiteRadio. Either of the two fixed sample addresses is
            // replaced by the address found in the tabs.
            String urlSiteRadio = configGenerale.get("urlSiteRadio").toString();
            String nomRadio = (String) configGenerale.get("nomRadio");

        	if (urlSiteRadio == null || urlSiteRadio.equals("http://demo.sample-one.example") || urlSiteRadio.equals("http://demo.sample-two.example")) {

                urlSiteRadio = findSiteUrl();
            }

            if (urlSiteRadio != null) {

                ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                        .setContentTitle(nomRadio)
                        .setContentUrl(Uri.parse(urlSiteRadio))
                        .setContentDescription(String.format(getString(R.string.listening), titre_courant.toString(), nomRadio));

                if (currentCover != null) {
                    builder.setImageUrl(currentCover);
                }

                ShareLinkContent linkContent = builder.build();

                shareDialog.show(linkContent);
            }
        }
	}

	/**
	 * Returns the first tab of type "site". A facebook.com address is skipped and the search goes
	 * on, so when every site tab holds one, the last address is returned unchanged. Otherwise only
	 * the host is kept, without scheme or path, and a malformed address gives null. Returns null
	 * when there is no site tab.
	 */
	private String findSiteUrl() {
    	
    	// Fetch all onglets
    	List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>)configGenerale.get("onglets");

    	String siteUrl = null;
    	// Chercher le premier onglet de type "site" (= info / contacts)
    	for (Map<String, Object> onglet : ongletsConf) {
    		if (onglet.get("type").toString().equals("site")) {
    			try {
					siteUrl = onglet.get("urlSite").toString();
    				if (siteUrl.contains("facebook.com")) continue;
					URL urlSite = new URL(siteUrl);

					siteUrl = urlSite.getHost();
				} catch (MalformedURLException e) {
					siteUrl = null;
				}
				break;
    		}
    	}
    	return siteUrl;
	}


private void shareOnMail() {

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

    emailIntent.setType("text/html");

    // Unlike the Facebook share, this reads titre_courant without a null check.
    String nomRadio = (String) configGenerale.get("nomRadio");

    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, titre_courant.toString()));
    // The Play Store link is appended to the listening format before formatting, so the title and
    // radio name still fill its two arguments.
    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + getString(R.string.hello) + ",</p>" + "<p>" + String.format(getString(R.string.listening)+ " " + configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio) + "</p>"));

    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
	}

	private void shareOnTwitter() {

		final Intent sharingIntent = findTwitterClient();

        if (sharingIntent != null) {
			sharingIntent.setType("text/plain");

			String nomRadio = (String) configGenerale.get("nomRadio");
			// Same text as the email body, without the HTML and greeting.
			String shareBody = String.format(getString(R.string.listening)+ " " + configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio);

			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

			startActivity(sharingIntent);
		}
		else {
			Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Click({R.id.btn_envoyer_sms, R.id.btn_envoyer_sms_mini})
	protected void sendSMS() {
		
    	// smsto opens a new message to smsNumber without sending it.
    	Uri smsUri = Uri.parse("smsto:"+smsNumber);
    	Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
    	startActivity(intent);
	}
	
	@Click({R.id.btn_envoyer_email, R.id.btn_envoyer_email_mini})
	protected void sendMail() {
		
    	Intent emailIntent;
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
		// The subject is left empty; only the recipient is filled in.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
	}

	@Click({R.id.btn_appeler, R.id.btn_appeler_mini})
	protected void sendCall() {
		// ACTION_DIAL opens the dialer with the number filled in, and the user places the call.
		Uri callUri = Uri.parse("tel:"+phoneNumber);
    	Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
    	startActivity(intent);
	}
	
	@Click
	protected void btn_achat() {
		// The link is set by the now-playing task. The suffix starts with & and is appended as is,
		// with the affiliate id from itunesId.
		if (titre_courant.lien_achat != null) {
			String url = titre_courant.lien_achat + "&app=itunes&at="+itunesId;
			Uri uriUrl = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(i);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override 
	public void onBackPressed() {

		// arrêter le player avant de quitter l'appli
		new AlertDialog.Builder(this)
		    .setMessage(getString(R.string.leave_app))
		    .setCancelable(false)
		    .setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		quitter();
		        }
		    })
		    .setNegativeButton(getString(R.string.cancel), null)
		    .show();
	}
	
	// effectue des actions de nettoyage
	private void quitter() {
		notificationManager.cancel(NOTI_ID);

		Player.player.release();
		
		try {
			if(timer != null) { timer.purge();  }
			if (timer_reveil != null) { timer_reveil.purge(); }
		}
		catch (Exception e) {}
		
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		
		finish();
		System.exit(0);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The value is read under whatever key changed; a value of 1 stops playback. A stream chosen
		// in the list (id_flux) is already stopped and started by the list's click.
		int valeur = preferences.getInt(key, 0);

		if (!"id_flux".equals(key) && valeur == 1) {
			Player.player.stop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what this screen started; the shared player plays on for the other screens.
		Player.player.deleteObserver(this);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// A null token removes every pending callback, which stops the 5 s network loop.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) { timer.cancel(); }
		if (timer_reveil != null) { timer_reveil.cancel(); }
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// recherche du titre en cours
	private final TimerTask timerTaskTitrage= new TimerTask() {

		// The timer's thread and the stream list's thread run it one at a time.
		@Override
		public synchronized void run() {
			
			Map<String, String> mapflux = new HashMap<String, String>();
			// String.valueOf of the Double id sends, for example, "12.0".
			mapflux.put("flux_id", String.valueOf(flux_map.get("id")));

			Song new_titrage = apiRK.getTitrage(mapflux);

			// With no answer, the title is cleared, the default cover comes back and both buttons
			// are disabled. The @UiThread posts run in order, so disabling sharing after
			// changeTitreCourant enables it leaves sharing disabled.
			if (new_titrage == null) {
				titre_courant = new Song("", "", "");
				changeTitreCourant();

				setPochetteDefaut();

				disableBtnPartage();
				disableBtnAchat();
			}
			else {
			// s'il y a un nouveau titre, le mémoriser, et mettre à jour l'UI
				if (!titre_courant.equals(new_titrage)) {

					titre_courant = new_titrage;
					changeTitreCourant();

					// Si la pochette est activée, aller chercher la pochette
					if (pochette.equals("YES") && titre_courant != null) {

						String image = null;
						if (titre_courant.pochette != null) {
							image = titre_courant.pochette;
						}
						else {
							// Asks the API for a cover when the title carries none.
							image = apiRK.getPochette(titre_courant, String.valueOf(flux_map.get("id")));
						}

						if (image != null) {

							try {

								URL url_img = new URL(image);

								// Set before downloading; the catch falls back to the default,
								// which clears it again.
								currentCover = Uri.parse(image);

								URLConnection urlConnection_img = url_img.openConnection();

								InputStream is_img = urlConnection_img.getInputStream();

								pochetteCourante = null;

								//obtenir le contenu de is en byte[]
								byte[] bytetab;
								try {
									bytetab = Utils.getBytes(is_img);
								}
								finally {
									// The stream is closed even when reading fails.
									is_img.close();
								}

								//ne créer que le bitmap nécessaire à l'optimisation des appels mémoire

								final BitmapFactory.Options options = new BitmapFactory.Options();
								// First pass reads only the dimensions.
								// Utils.calculateInSampleSize then derives the sampling factor
								// from them and the 200 pixel request, and the second pass decodes
								// the reduced bitmap.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(bytetab, 0, bytetab.length, options);

								int requestSize = 200;
								options.inSampleSize = Utils.calculateInSampleSize(options, requestSize, requestSize);
								options.inJustDecodeBounds = false;

								Bitmap bit = BitmapFactory.decodeByteArray(bytetab, 0, bytetab.length, options);

								pochetteCourante = new BitmapDrawable(getResources(), bit);

								changePochetteCourante();

							}
							catch (Exception e) {
								// Any failure in the address, the download or the decode shows the
								// default cover.
								setPochetteDefaut();
							}
						} 
						else {
							setPochetteDefaut();
						}
					}

					// si on souhaite activer le bouton achat, aller chercher le lien
					if (achatOption.equals("YES") && titre_courant != null) {
						String lien_itunes = null;

						if (titre_courant.lien_achat != null) {
							lien_itunes = titre_courant.lien_achat;
						}
						else {
							// The link found is stored in the song, where btn_achat reads it.
							lien_itunes = apiRK.getItunesLink(titre_courant, String.valueOf(flux_map.get("id")));
							//mémoriser le lien itunes déjà découvert localement
							titre_courant.lien_achat = lien_itunes;
						}

						if (lien_itunes != null) {
							enableBtnAchat();
						}
						else {
							disableBtnAchat();
						}
					}
				}
			}
		}
	};
	
	// check réveil locaux toutes les 30 secondes
	private final TimerTask timerTaskReveil = new TimerTask() {
		
		@Override
		public void run() {
			
			SharedPreferences alarmSP = getSharedPreferences("reveils", MODE_PRIVATE);
			
			int count = alarmSP.getInt("count", 0);

			if (count > 0) {

				String reveil = alarmSP.getString("reveil0", "");

				int i =1;

				//recup de l'heure courante
				Calendar c = Calendar.getInstance();
				int seconds = c.get(Calendar.SECOND);
				int mins = c.get(Calendar.MINUTE);
				int hours = c.get(Calendar.HOUR_OF_DAY);//24H
				int dayofweek = c.get(Calendar.DAY_OF_WEEK); //dimanche = 1;

				// Built without zero padding, for example 7:5:3; the HH:mm:ss parse reads one or
				// two digits per field.
				String currenthour = hours+":"+mins+":"+seconds;
				String jsondate, jsonactif, jsontoday = "";

				//parcourir les réveils sauvegardés en SharedPreferences
				while (reveil != "") {

					jsondate = "";
					jsonactif = "";
					jsontoday = "";

					try {
						JSONObject json = new JSONObject(reveil);

						// Seconds are added so both times parse with the same pattern.
						jsondate = json.getString("9")+":00";
						jsonactif = json.getString("0");

						jsontoday = json.getString(String.valueOf(dayofweek));

					} catch (JSONException e1) {
						e1.printStackTrace();
					}  

					//si le réveil est actif pour la journée en cours
					if (jsonactif.equals("1") && jsontoday.equals("1")) {

						DateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
						try {
							Date current_date = dateformat.parse(currenthour);
							Date reveil_date = dateformat.parse(jsondate);

							//calcul la différence entre l'heure courante et l'heure du réveil
							long diffseconde = (current_date.getTime() - reveil_date.getTime()) / (1000);

							// The alarm fires when the current time is within 15 seconds either
							// side of the stored time, for example 07:30:10 against 07:30:00 gives
							// a difference of 10 and triggers. The window is 31 seconds wide and
							// the timer ticks every 30 seconds, so one tick always falls in it; a
							// second tick in it finds the player already playing.
							if (diffseconde <= 15 && diffseconde >= -15) { //-15/+15s
								if (Player.player.state() != PlayerState.EN_LECTURE) {
									btn_play();
								}
							}

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// Reads the next key; the scan stops at the first missing key, whatever count
					// says.
					reveil = alarmSP.getString("reveil"+String.valueOf(i), "");
					i++;
				}
			}
		}
	};
	
	// mettre à jour la liste des flux dans le drawer layout
	private class FluxItemAdapter extends ArrayAdapter<Map<String, Object>> implements OnClickListener
	{

		private final List<Map<String, Object>> listFLux;
		private final int textViewLayoutId;

		public FluxItemAdapter(Context context, int textViewLayoutId, List<Map<String, Object>>objects)
		{
			super(context, textViewLayoutId, objects);
			this.textViewLayoutId = textViewLayoutId;
			listFLux = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {

			// Configuration
			AppConfig conf = AppConfig.getInstance(Lecture.this);

			// On récupère l'indice de l'élément sélectionné
			currentFlux = preferences.getInt("id_flux", ((Double)fluxs.get(0).get("id")).intValue());
			ViewHolderFlux holder;
			// Reuses the holder kept in the tag of recycled rows instead of searching the views
			// again.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(textViewLayoutId, null);
				holder = new ViewHolderFlux();


				holder.titreflux = (TextView) convertView.findViewById(R.id.titreflux);
				holder.logoflux = (ImageView) convertView.findViewById(R.id.logoflux);
				holder.flux_separator = convertView.findViewById(R.id.flux_separator);
				holder.content_flux_cell = (LinearLayout) convertView.findViewById(R.id.content_flux_cell);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderFlux) convertView.getTag();
			}

			convertView.setOnClickListener(this);

			final Map<String, Object> fluxItem = listFLux.get(position);
			String titre = (String)fluxItem.get("nomFlux");
			holder.urlFlux = (String)fluxItem.get("urlFlux");
			holder.idFlux = ((Double)fluxItem.get("id")).toString();

			// Couleur du texte
			holder.titreflux.setTextColor(Color.parseColor(menuColor));

			// Couleur du séparateur
			int separatorcol = Color.parseColor(menuColor);
			// The separator uses the menu color at 30 % of its alpha, for example opaque 255
			// becomes round(76.5) = 77.
			holder.flux_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(separatorcol) * 0.3f), Color.red(separatorcol), Color.green(separatorcol), Color.blue(separatorcol)));
			holder.position = position;

			if (fluxlogo) {
				// fluxlogo was decided from the first stream, so when it is true every stream
				// needs logoappfield, or toString throws.
				holder.logoflux.setImageDrawable(conf.images.get(fluxs.get(position).get("logoappfield").toString()));
			}
			else {
				holder.titreflux.setText(titre);
			}

			// mettre en surligné l'élément sélectionné
			if (((Double) fluxItem.get("id")).intValue() == currentFlux)
				holder.content_flux_cell.setBackgroundColor(Color.argb(20, 0, 0, 0));
			else
				holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);

			return convertView;
		}


        /**
         * Switches stream in this order: new flux_map, quality, restart, close the drawer, update
         * the header, store the id, fetch the title now, then redraw the rows so the highlight
         * moves.
         */
        @Override
		public void onClick(View v) {
			int position = ((ViewHolderFlux) v.getTag()).position;

			flux_map = listFLux.get(position);

			//determiner la qualité du nouveau flux
			setFluxQuality();

			restartPlayer();
			
			drawer_layout.closeDrawer(right_view);

            if (fluxlogo) {
                logo.setImageDrawable(AppConfig.getInstance(Lecture.this).images.get(fluxs.get(position).get("logoappfield").toString()));
            }
            else {
                nomflux.setText( ((ViewHolderFlux) v.getTag()).titreflux.getText());
            }

			SharedPreferences.Editor editor = preferences.edit();
			// idFlux holds a Double's text, for example "12.0", so it is parsed as a double before
			// the cast.
			editor.putInt("id_flux", (int) Double.parseDouble(((ViewHolderFlux) v.getTag()).idFlux));
			editor.commit();

			//appeler le titrage imédiatement, hors du thread de l'interface
			new Thread(timerTaskTitrage).start();

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listFLux.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return listFLux.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	// Vérifie l'état de la connexion internet
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and is connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private boolean isOnWifiNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the Wi-Fi network specifically, not whichever network is active.
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi.isConnected()) {
			return true;
		}
		
		return false;
	}
	
	// Drawer layout
	static class ViewHolderFlux {

		TextView titreflux;
		ImageView logoflux;
		int position;
		String urlFlux;
		String idFlux;
		LinearLayout content_flux_cell;
		View flux_separator;

	}
}
