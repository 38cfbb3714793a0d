/*
 * Runs a radio player screen on top of the shared Player singleton. init reads the intent extras
 * and app config to build the screen: colours, optional blurred cover background, and contact,
 * purchase and share buttons. It then picks the first stream and its quality, registers as the
 * player's observer and starts three repeating jobs: title polling every 12 s, alarm checks every
 * 30 s and a 2 s watchdog. The polling timer thread, the @Background makeCover worker and the UI
 * thread all read and write titre_courant, pochetteCourante, bgCourant and flux_map. update()
 * redraws the play controls, notification and Wi-Fi lock for each PlayerState the player reports.
 */
package com.zenrano.perfectmoods;

import android.annotation.SuppressLint;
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture_theme2)
public class LectureTheme2 extends BaseActivity implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {

	@ViewById protected RelativeLayout background_image;
	@ViewById protected LinearLayout background_color;
	@ViewById protected TextView artiste;
	@ViewById protected TextView titre;
	@ViewById	protected static TextView nomflux;
	@ViewById
	ImageView btn_flux;
	@ViewById protected SeekBar volume;
	@ViewById protected RelativeLayout pochette_layout;
	@ViewById protected View chargement_cover;
	@ViewById protected RoundedImageView pochetteview;
	@ViewById protected RelativeLayout layout_titrage;
	@ViewById	protected LinearLayout flux_t2_logo;
	@ViewById	protected LinearLayout flux_t2_nologo;
	@ViewById protected LinearLayout layout_titre_en_cours;
	@ViewById	static ImageView logo;
	@ViewById protected LinearLayout btn_actions;
	@ViewById protected ImageButton btn_play;
	@ViewById protected ImageButton btn_zenrano_infos;
	@ViewById protected ImageButton bouton_hd;
	@ViewById protected ProgressBar loader;
	@ViewById protected View separator1;

	protected @Extra int idonglet;
	@Extra protected String theme;
	@Extra protected String boutonPlay;
	@Extra protected String boutonPlayTheme2;
	@Extra protected String achatOption;
	@Extra protected String autoPlay;
	@Extra protected String partage;
	@Extra protected String backgroundiphone5appfield;
	@Extra protected String backgroundappfield;
	@Extra protected String artistLabelColor;
	@Extra protected String titleLabelColor;
	@Extra protected String sliderColor;
	@Extra	protected String nomRadio;
	@Extra protected String emailAddress;
	@Extra protected String phoneNumber;
	@Extra protected String smsNumber;
	@Extra protected String marqueBlancheOption;
	@Extra protected String fondTitrage;
	@Extra protected String pochette;
	@Extra protected String itunesId;
	@Extra protected String callOption;
	@Extra protected String emailOption;
	@Extra protected String smsOption;
	@Extra protected String backgroundColor;
	@Extra protected String bottomColor;
	@Extra protected String showBlurredCover;
	@Extra protected String pochettedefaut;
	@Extra protected String nomColor;

	@SystemService protected NotificationManager notificationManager;
	@SystemService protected TelephonyManager telephonyManager;
	@SystemService protected AudioManager audioManager;

	protected ImageButton btn_partager;
	protected ImageButton btn_contact;
	protected ImageButton btn_achat;

	/**
	 * Background decodes use this as BitmapFactory.inSampleSize, so 2 halves each side: a
	 * 1200×1200 cover gives a 600×600 background bitmap.
	 */
	protected int sampleSize = 2;

	ShareDialog shareDialog;

	/**
	 * Every notify and cancel in this screen uses this one id, so a new title replaces the earlier
	 * notification instead of adding another.
	 */
	private final int NOTI_ID = 1;
	/**
	 * Set only when a ringing or off-hook call stopped playback, so returning to idle resumes play
	 * only after an interruption this screen caused.
	 */
	private boolean pauseInCall;
	/**
	 * Created only when the first stream has a titrage type other than "aucun", so it may stay
	 * null; quitter and onDestroy check for that.
	 */
	private Timer timer;
	private Timer timer_reveil;
	private Handler handler;
	private PhoneStateListener phoneListener;
	private Map<String, Object> configGenerale;
	private Notification notification;
	/**
	 * Config map of the selected stream, with keys id, urlFlux, urlFluxHD, nomFlux and
	 * logoappfield. It starts as the first stream and is replaced when a row in the stream list is
	 * clicked.
	 */
	private  Map<String, Object> flux_map;
	private Song titre_courant;
	/**
	 * Address of the downloaded cover, handed to the share dialog as its image; setPochetteDefaut
	 * clears it so the default cover is never shared.
	 */
	private  Uri currentCover;
	/**
	 * Foreground cover for makeCover, decoded for a 300 px request; bgCourant holds the same image
	 * decoded at sampleSize for the blurred background.
	 */
	private  Drawable pochetteCourante;
	private  Drawable bgCourant;
	private API apiRK;
	private GoogleApiClient client;
	private String urlFlux;
	private WifiManager.WifiLock wifiLock;
	private SharedPreferences preferences;
	static final String MY_PREFS_REVEILS = "reveils";
	/**
	 * Layout width of the HD button as inflated. setFluxQuality sets the width to 0 to hide the
	 * button and restores this value when a stream offers HD.
	 */
	protected int initialHDWidth;
	private ViewGroup.LayoutParams params;
	/**
	 * True until the HD button is pressed. While true, quality follows the Wi-Fi state; after that
	 * it follows isHD.
	 */
	private boolean modeAuto;
	private boolean isHD;

	@Override
	protected void init() {
		pauseInCall = false;
		pochetteCourante = null;
		bgCourant = null;
		titre_courant = new Song();
		// The params are read before setFluxQuality can zero the width, so initialHDWidth keeps
		// the real width to restore later.
		params = bouton_hd.getLayoutParams();
		initialHDWidth = params.width;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		currentItem = idonglet;
		configGenerale = AppConfig.getInstance(this).properties;

		// Both config entries are compared with equals, so both must be present; analytics starts
		// only when stats are on and the provider is flurry.
		if (configGenerale.get("statsOption").equals("YES") && configGenerale.get("statsProvider").equals("flurry")) {
			new FlurryAgent.Builder().withLogEnabled(false).build(this,(String) configGenerale.get("flurryApiKey"));
		}

		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
		// anything else, so every colour extra must have that form.
		artiste.setTextColor(Color.parseColor(artistLabelColor));
		titre.setTextColor(Color.parseColor(titleLabelColor));

		Typeface font = Typeface.createFromAsset(getAssets(), "Lato-Lig.ttf");
		titre.setTypeface(font);

		// The drawable key is built from the extra: boutonPlayTheme2 "3" gives "play3_theme2".
		// update() switches between this key and the matching "stop3_theme2".
		btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images
				.get("play" + boutonPlayTheme2 + "_theme2"));

		if(fondTitrage.equals("NO")){
			layout_titrage.setBackgroundDrawable(null);
		}

		// pochettedefaut names an image loaded into AppConfig; without it the bundled
		// default_cover is used. The cast below requires a BitmapDrawable.
		pochetteCourante = pochettedefaut != null ? AppConfig.getInstance(this).images.get(pochettedefaut):getResources().getDrawable(R.drawable.default_cover);

		Bitmap bitmap = ((BitmapDrawable) pochetteCourante).getBitmap();

		// 1 cas : Pas de flouttage
		if(showBlurredCover.equals("NO")) {
			background_color.setBackgroundColor(Color.parseColor(backgroundColor));
			// Without blur, the background is a fixed image: backgroundiphone5appfield when it is
			// non-empty, otherwise the theme image.
			if(backgroundiphone5appfield!= null && backgroundiphone5appfield.length()>0) {
				background_image.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundiphone5appfield));

			}
			else {
				background_image.setBackgroundDrawable(AppConfig.getInstance(this).images.get(theme));
			}
			setCover(bitmap,null);

		}
				// 2 cas : flouttage
		else{
			Map<String, Integer> dimensions = Utils.getScreenSize(this);
			int width = dimensions.get("width");
			int height = dimensions.get("height");

			try {

				// Scales the cover to a square with side equal to the screen height, then crops a
				// centred window of screen size. For 1080×1920 the square is 1920×1920, the x
				// offset is 960−540=420, and the crop spans columns 420 to 1499. A screen wider
				// than it is tall gives a negative offset, which createBitmap rejects; the empty
				// catch swallows that.
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, height, height, false);
				Bitmap resizedBitmap = Bitmap.createBitmap(resized, ( height / 2) - (width / 2), 0, width, height);
				// The square bitmap is only an intermediate; the cropped copy is a separate
				// bitmap, so the square can be recycled at once.
				resized.recycle();

				BitmapDrawable bd = new BitmapDrawable(resizedBitmap);
				setCover(bitmap, bd);
			} catch(Exception e){

			}
			// Rebuilds bgCourant from the default cover and starts makeCover on a worker thread
			// with the lighter blur.
			setPochetteDefaut(false);
		}

		// This reads the option from the general config, not from the marqueBlancheOption extra.
		if (configGenerale.get("marqueBlancheOption").equals("YES")) {
			btn_zenrano_infos.setVisibility(View.INVISIBLE);
		}

		// The contact button exists only when at least one channel is "YES". Its dialog is built
		// from the same three flags on each click.
		if (callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
			btn_contact = (ImageButton) LayoutInflater.from(this)
					.inflate(R.layout.bouton_theme2, btn_actions, false);
			btn_contact.setImageResource(R.drawable.btn_envelope);
			btn_contact.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// List order is phone, SMS, Email with disabled channels left out, so the
					// clicked index is mapped back by comparing labels, not by position.
					final List<CharSequence> items = new ArrayList<CharSequence>();
					if (callOption.equals("YES")) {
						items.add(getString(R.string.phone));
					}
					if (smsOption.equals("YES")) {
						items.add("SMS");
					}
					if (emailOption.equals("YES")) {
						items.add("Email");
					}
					final CharSequence[] liste =
							items.toArray(new String[items.size()]);

					AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme2.this);
					builder.setTitle(getString(R.string.contact_by));
					builder.setItems(liste, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							CharSequence action = liste[item];
							if (action.equals(getString(R.string.phone))) {
								appeler();
							} else if (action.equals("SMS")) {
								envoyer_sms();
							} else if (action.equals("Email")) {
								envoyer_email();
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			btn_actions.addView(btn_contact);
		}

		if (achatOption.equals("YES")) {
			btn_achat = (ImageButton) LayoutInflater.from(this)
					.inflate(R.layout.bouton_theme2, btn_actions, false);
			btn_achat.setImageResource(R.drawable.btn_shopping_cart);

			btn_achat.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// lien_achat is set only by title polling. The button stays disabled until
					// enableBtnAchat, so a click normally finds a link, to which the affiliate id
					// is appended.
					if(titre_courant.lien_achat != null) {
						String url = titre_courant.lien_achat + "&app=itunes&at=" + itunesId;
						Uri uriUrl = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(i);
					}

				}
			});
			// Purchase starts disabled and dimmed (alpha 120 of 255) until a poll finds a link for
			// the current title.
			btn_achat.setEnabled(false);
			btn_achat.getDrawable().setAlpha(120);
			btn_achat.refreshDrawableState();
			btn_actions.addView(btn_achat);
		}

		if (partage.equals("YES")) {
			btn_partager = (ImageButton) LayoutInflater.from(this)
					.inflate(R.layout.bouton_theme2, btn_actions, false);
			btn_partager.setImageResource(R.drawable.btn_share);

			btn_partager.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Index order must match the switch below: 0 Facebook, 1 Twitter, 2 Email.
					CharSequence[] items = { "Facebook", "Twitter", "Email" };

					AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme2.this);
					builder.setTitle(getString(R.string.share_with));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									shareOnFacebook();
									break;
								case 1:
									shareOnTwitter();
									break;
								case 2:
									shareOnMail();
									break;
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			btn_actions.addView(btn_partager);
		}
		// The separator is hidden only when all five action options are "NO", that is, when no
		// button was added to btn_actions.
		if (partage.equals("NO") && achatOption.equals("NO") && callOption.equals("NO") && smsOption.equals("NO") && emailOption.equals("NO")) {
			separator1.setVisibility(View.INVISIBLE);
		}


		if (fondTitrage.equals("YES")) {

			// The bar keeps the colour but halves its alpha: "#202020" parses with alpha 255, so
			// the bar gets alpha round(127.5)=128.
			int bottomCol = Color.parseColor(bottomColor);
			layout_titre_en_cours.setBackgroundColor(Color.argb(Math.round(Color.alpha(bottomCol) * 0.50f), Color.red(bottomCol),
					Color.green(bottomCol), Color.blue(bottomCol)));

		} else {
			layout_titre_en_cours.setBackgroundColor(Color.TRANSPARENT);
		}


		// Assumes the seek bar's progress drawable is a LayerDrawable whose R.id.progress layer is
		// a ClipDrawable; LIGHTEN tints that layer with sliderColor.
		LayerDrawable ld = (LayerDrawable) volume.getProgressDrawable();
		ClipDrawable d1 = (ClipDrawable) ld
				.findDrawableByLayerId(R.id.progress);
		d1.setColorFilter(Color.parseColor(sliderColor),
				PorterDuff.Mode.LIGHTEN);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Seek bar range is 0 to the music stream's maximum, starting at the current level.
		// setProgress fires the change handler, which writes nothing because the values already
		// match.
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume.setProgress(currentVolume);
		// API client for titles, covers and purchase links, keyed by "com.zenrano." plus the
		// bundle id and the application id.
		apiRK = new API("com.zenrano."+configGenerale.get("bundleId"),String.valueOf(configGenerale.get("idapplications")));
		flux_map = fluxs.get(0);

		// Uses the HD URL only when one exists and Wi-Fi is connected; initPlayer then chooses the
		// quality again through setFluxQuality.
		urlFlux =  fluxs.get(0).get("urlFluxHD") !=null && isOnWifiNetwork() ? fluxs.get(0).get("urlFluxHD").toString() : fluxs.get(0).get("urlFlux").toString();
		modeAuto = true;

		// Must run after flux_map is set, because setFluxQuality and the title timer both read it.
		initPlayer();
		initTelephonyManager();
		// Auto-play waits one second and checks the state again, so a play that began in the
		// meantime is not sent a second play().
		if (autoPlay.equals("YES") && Player.player.state()!=PlayerState.EN_LECTURE) {
			Handler handlerLecture = new Handler();
			handlerLecture.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(Player.player.state()!=PlayerState.EN_LECTURE) {
						Player.player.play();
					}
				}
			}, 1000);
		}
		if(logoappfield != null){
			logo.setImageDrawable(AppConfig.getInstance(this).images.get(logoappfield));
			logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		// With fewer than two streams there is nothing to switch to, so the drawer toggle is
		// hidden here and the drawer is removed below.
		if (fluxs.size() < 2){
			btn_flux.setVisibility(View.INVISIBLE);
		}
		// The listener is registered before id_flux is written, so this commit reaches
		// onSharedPreferenceChanged, which ignores that key. Stream ids come as Double (3.0) and
		// are stored as int (3).
		preferences =	getSharedPreferences("flux_info", MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = preferences

				.edit();
		editor.putInt("id_flux", ((Double) flux_map.get("id")).intValue());
		editor.commit();

		// A first stream with no logo switches the header to the text name and sets fluxlogo
		// false, which the stream list also reads to show names instead of logos.
		if(flux_map.get("logoappfield")== null) {
			fluxlogo = false;
			nomflux.setVisibility(View.VISIBLE);
			nomflux.setText(fluxs.get(0).get("nomFlux").toString());
		}
		else
		{
			logo.setImageDrawable(AppConfig.getInstance(this).images.get(fluxs.get(0).get("logoappfield")));
			logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		if(!fluxlogo){
			flux_t2_nologo.setVisibility(View.VISIBLE);
			flux_t2_logo.setVisibility(View.GONE);
		}

		// Daemon timer, so it does not keep the process alive; the first alarm check runs at once,
		// then every 30 s.
		timer_reveil = new Timer(true);
		timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 1000 * 30);

		if (fluxs.size() < 2) {
			drawer_layout.removeView(right_view);
		} else {
			flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item, fluxs));
		}

		// Every 2 seconds, flag the player as in error if it claims to be playing but is not
		handler = new Handler();
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				// This is a watchdog that repeats every 2 s for as long as the screen lives. It
				// moves the player to the error state when it reports EN_LECTURE but is not
				// actually playing.
				if (!Player.player.playing() && Player.player.state()==PlayerState.EN_LECTURE) {
					Player.player.enErreur();
				}
				handler.postDelayed(this, 2000);
			}
		};
		handler.removeCallbacks(task);
		handler.post(task);
		// The SDK is initialised before the ShareDialog is created, and shareOnFacebook relies on
		// that dialog.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
	}

	/**
	 * Registers for state changes, chooses the stream URL, and gives it to the player. The partial
	 * wake lock keeps the CPU running with the screen off. Polling starts only if the first stream
	 * declares a titrage type other than "aucun", at once and then every 12 s.
	 */
	private void initPlayer() {
		Player.player.addObserver(this);
		setFluxQuality();
		Player.player.setFlux(flux_courant);
		Player.player.getPlayer().setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		if(fluxs.get(0).get("typeTitrage")!= null && !fluxs.get(0).get("typeTitrage").equals("aucun")) {
			timer = new Timer(true);
			timer.scheduleAtFixedRate(timerTaskTitrage, 0, 1000 * 12);
		}

	}

	/**
	 * The system volume is written only when the bar differs from it, so syncing the bar from
	 * onKeyUp does not loop back. Flag 0 shows no system volume panel.
	 */
	@SeekBarProgressChange(R.id.volume)
	protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress,
											 boolean fromUser) {
		if(progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Player.player.state()==PlayerState.EN_LECTURE) {
			int currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					volume.setProgress(currentVolume);
					break;

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					volume.setProgress(currentVolume);
					break;

				default:
					break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The listener is kept in phoneListener so onDestroy can unregister it. Ringing then off-hook
	 * stops playback once: the off-hook event sees a stopped player and changes nothing. Idle
	 * resumes only if pauseInCall was set, and rebuilds the notification when a title is known.
	 */
	private void initTelephonyManager() {
		telephonyManager.listen(phoneListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						if (pauseInCall) {
							Player.player.play();
							pauseInCall = false;
							if (!titre_courant.toString().equals("")) {
								CharSequence contentTitle = getString(R.string.NomApplication);
								CharSequence contentText = titre_courant.toString();
								Intent notificationIntent = new Intent(getBaseContext(),
										LectureTheme2_.class);
								PendingIntent contentIntent = PendingIntent.getActivity(
										getBaseContext(), 0, notificationIntent, 0);

								notification = new Notification.Builder(LectureTheme2.this)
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
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if (Player.player.state()==PlayerState.EN_LECTURE) {
							Player.player.stop();
							notificationManager.cancel(NOTI_ID);
							pauseInCall = true;
						}
						break;
					default:
						break;
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private final TimerTask timerTaskTitrage = new TimerTask() {
		// The timer's thread and the threads started by play and the stream list run it one at a time.
		@Override
		public synchronized void run() {
			Map<String, String> mapflux = new HashMap<String, String>();
			mapflux.put("flux_id",String.valueOf(flux_map.get("id")));
			// Polling is skipped offline and while the player is in error, so a failed stream
			// keeps its last title.
			if (isNetworkAvailable() && Player.player.state()!=PlayerState.EN_ERREUR) {
				Song new_titrage = apiRK.getTitrage(mapflux);
				// A null title resets the screen: empty song, default cover with the stronger
				// blur, and share and purchase disabled.
				if (new_titrage == null) {
					titre_courant = new Song("","","");
					changeTitreCourant();
					setPochetteDefaut(true);
					disableBtnPartage();
					disableBtnAchat();
				}
				else if(!titre_courant.equals(new_titrage)) {
					titre_courant = new_titrage;
					changeTitreCourant();
					if (titre_courant != null) {
						String image;
						// Uses the cover address sent with the title and only otherwise asks the
						// API for one, passing the stream id.
						if (titre_courant.pochette != null) {
							image = titre_courant.pochette;
						} else {
							image = apiRK.getPochette(titre_courant,String.valueOf(flux_map.get("id")));
						}

						if (image != null) {
							try {
								URL url_img = new URL(image);
								currentCover = Uri.parse(image);
								URLConnection urlConnection_img = url_img.openConnection();
								InputStream is_img = urlConnection_img.getInputStream();
								pochetteCourante = null;
								byte[] bytetab;
								// The stream is read fully into memory, then closed even if
								// reading fails, so both decodes below can reuse the same bytes.
								try {
									bytetab = Utils.getBytes(is_img);
								} finally {
									is_img.close();
								}
								// First pass reads only the dimensions, which
								// calculateInSampleSize turns into a sample size for a 300×300
								// request; the second pass decodes the foreground cover at that
								// size.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(bytetab, 0,
										bytetab.length, options);
								int requestSize = 300;
								options.inSampleSize = Utils.calculateInSampleSize(options, requestSize,requestSize);
								options.inJustDecodeBounds = false;
								Bitmap bit = BitmapFactory.decodeByteArray(
										bytetab, 0, bytetab.length, options);

								// The same options are reused with the fixed sampleSize to decode
								// a separate bitmap for the background.
								options.inSampleSize = sampleSize;
								Bitmap bitbg = BitmapFactory.decodeByteArray(
										bytetab, 0, bytetab.length, options);

								pochetteCourante = new BitmapDrawable(getResources(), bit);
								bgCourant = new BitmapDrawable(getResources(), bitbg);
								makeCover(true);

							} catch (Exception e) {
								setPochetteDefaut(true);
							}
						} else {
							setPochetteDefaut(true);
						}
					}

					// The purchase link is stored in titre_courant.lien_achat, so the API is asked
					// at most once per title, and the button follows whether a link exists.
					if (achatOption.equals("YES") && titre_courant!=null) {
						String lien_itunes;
						if (titre_courant.lien_achat != null) {
							lien_itunes = titre_courant.lien_achat;
						} else {
							lien_itunes = apiRK.getItunesLink(titre_courant,String.valueOf(flux_map.get("id")));
							titre_courant.lien_achat = lien_itunes;
						}

						if (lien_itunes != null) {
							enableBtnAchat();
						} else {
							disableBtnAchat();
						}
					}
				}
			}
		}
	};

	@UiThread
	protected void disableBtnAchat() {
		if (btn_achat != null) {
			btn_achat.setEnabled(false);
			btn_achat.getDrawable().setAlpha(120);
		}
	}

	@UiThread
	protected void enableBtnAchat() {
		if (btn_achat != null) {
			btn_achat.setEnabled(true);
			btn_achat.getDrawable().setAlpha(255);
		}
	}

	@UiThread
	protected void disableBtnPartage() {
		if (btn_partager != null) {
			btn_partager.setEnabled(false);
			btn_partager.getDrawable().setAlpha(120);
		}
	}


	@UiThread
	protected void enableBtnPartage() {
		if (btn_partager != null) {
			btn_partager.setEnabled(true);
			btn_partager.getDrawable().setAlpha(255);
		}
	}

	/**
	 * Alarms are JSON strings stored as reveil0, reveil1, and so on. Key "0" is the active flag,
	 * "9" is the time as HH:mm, and keys "1" to "7" are the days in Calendar.DAY_OF_WEEK
	 * numbering, Sunday being 1. An alarm starts play when the current time is within 15 s either
	 * side of it.
	 */
	private final TimerTask timerTaskReveil = new TimerTask() {
		@Override
		public void run() {
			SharedPreferences prefs = getSharedPreferences(MY_PREFS_REVEILS, MODE_PRIVATE);
			int count = prefs.getInt("count",0);
			if (count>0) {
				String reveil = prefs.getString("reveil0", "");
				int i = 1;
				Calendar c = Calendar.getInstance();
				int seconds = c.get(Calendar.SECOND);
				int mins = c.get(Calendar.MINUTE);
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int dayofweek = c.get(Calendar.DAY_OF_WEEK);
				// Both strings are parsed with the same HH:mm:ss format onto the same default day,
				// so their difference is just the gap in time of day. For an alarm "07:30" and a
				// tick at 7:29:50, the difference is −10 s, which is inside the window.
				String currenthour = String.valueOf(hours) + ":" + String.valueOf(mins) + ":" + String.valueOf(seconds);
				while (reveil != "") {
					String jsondate = "";
					String jsonactif = "";
					String jsontoday = "";

					try {
						JSONObject json = new JSONObject(reveil);
						jsondate = json.getString("9") + ":00";
						jsonactif = json.getString("0");
						jsontoday = json.getString(String.valueOf(dayofweek));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonactif.equals("1") && jsontoday.equals("1")) {
						SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
						try {
							Date current_date = dateformat.parse(currenthour);
							Date reveil_date = dateformat.parse(jsondate);
							long diffseconde = (current_date.getTime() - reveil_date.getTime())/1000;
							if (diffseconde <= 15 && diffseconde >= -15 && Player.player.state() != PlayerState.EN_LECTURE) {
								// btn_play is @UiThread, so this call from the timer thread is
								// posted to the UI thread.
								btn_play();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					reveil = prefs.getString("reveil" + String.valueOf(i), "");
					i++;

				}
			}
		}

	};

	@Override
	public void update(Observable obs, Object obj) {
		switch ((PlayerState) obj) {
			case EN_LECTURE:
				loader.setVisibility(View.INVISIBLE);
				chargement_cover.setVisibility(View.INVISIBLE);
				btn_play.setVisibility(View.VISIBLE);
				btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images
						.get("stop" + boutonPlayTheme2 + "_theme2"));
				if (titre_courant != null && !titre_courant.toString().equals("")) {
					CharSequence contentTitle = getString(R.string.NomApplication);
					CharSequence contentText = titre_courant.toString();
					Intent notificationIntent = new Intent(this, LectureTheme2_.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
							notificationIntent, 0);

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
				// A full Wi-Fi lock is acquired each time playback starts. It is released on stop,
				// on error and in onDestroy.
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "playRadioLock");
				wifiLock.acquire();
				break;
			case EN_ARRET:
				loader.setVisibility(View.INVISIBLE);
				chargement_cover.setVisibility(View.INVISIBLE);
				btn_play.setVisibility(View.VISIBLE);
				btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images
						.get("play" + boutonPlayTheme2 + "_theme2"));
				notificationManager.cancel(NOTI_ID);
				if(wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				break;
			case EN_ERREUR:
				Toast.makeText(this, getString(R.string.unable_play), Toast.LENGTH_SHORT).show();
				notificationManager.cancel(NOTI_ID);
				// After an HD playback error the player switches to the standard-quality URL and
				// restarts at once. The HD button shows "off". A standard stream that fails stays
				// in error, with the play button back.
				if (flux_courant.getUrl() == flux_map.get("urlFluxHD")) {
					isHD = false;
					changeQualityManual();
				} else {
					loader.setVisibility(View.INVISIBLE);
					chargement_cover.setVisibility(View.INVISIBLE);
					btn_play.setBackgroundDrawable(AppConfig.getInstance(this).images
							.get("play" + boutonPlayTheme2 + "_theme2"));
				}
				if(wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				break;
			case CHARGEMENT:
				loader.setVisibility(View.VISIBLE);
				chargement_cover.setVisibility(View.VISIBLE);
				// While loading, the play button has no image, and the loader is shown over the
				// cover.
				btn_play.setBackgroundDrawable(null);
		}
	}

	@SuppressLint("NewApi")
	@Background
	protected void makeCover(boolean moreBlured) {
		if(pochetteCourante!=null){

			Bitmap bitmap = ((BitmapDrawable) pochetteCourante).getBitmap();

			Bitmap bitmapbg = ((BitmapDrawable) bgCourant).getBitmap();

			// 1 cas : Flouttage
			if(showBlurredCover.equals("YES")) {
				Map<String, Integer> dimensions = Utils.getScreenSize(this);
				int width = dimensions.get("width");
				int height = dimensions.get("height");
				try {
					Bitmap resized = Bitmap.createScaledBitmap(bitmapbg, height, height, false);
					Bitmap resizedBitmap = Bitmap.createBitmap(resized, (height / 2) - (width / 2), 0, width, height);
					resized.recycle();

					Bitmap outBitmap = null;
					Double alloc = new Double(Runtime.getRuntime().totalMemory() / 1048576);
					Double avail = new Double(Runtime.getRuntime().maxMemory() / 1048576);
					double usage = (alloc / avail) * 100;
					float density = getResources().getDisplayMetrics().density;

					if (usage < 90) {
						outBitmap = Blur.fastblur(this, resizedBitmap, 25);
						outBitmap = Blur.fastblur(this, outBitmap, 25);

						if (moreBlured) {
							if (density <= 3.0 && usage < 85) {
								outBitmap = Blur.fastblur(this, outBitmap, 25);
								if (usage < 80) {
									outBitmap = Blur.fastblur(this, outBitmap, 25);
									if (usage < 75) {
										outBitmap = Blur.fastblur(this, outBitmap, 25);
										if (usage < 70) {
											outBitmap = Blur.fastblur(this, outBitmap, 25);
										}
									}
								}
							}
						}
					}

					BitmapDrawable bd = new BitmapDrawable(outBitmap);
					setCover(bitmap, bd);
				} catch (Exception e){
					setPochetteDefaut(true);
				}
			}
			// 2 cas : pas de flouttage
			else {
				setCover(bitmap,null);
			}

		}
	}

	@UiThread
	protected void changeTitreCourant() {
		if (titre_courant != null) {
			enableBtnPartage();
			if (titre_courant.artiste != null && !titre_courant.artiste.equals("null")) {
				artiste.setText(titre_courant.artiste);
			}
			if (titre_courant.titre != null) {
				titre.setText(titre_courant.titre);
			}
		}
		else {
			disableBtnPartage();
		}
		if (Player.player.state()==PlayerState.EN_LECTURE && titre_courant.artiste != null  && !titre_courant.artiste.equals("null") && titre_courant.titre != null) {
			CharSequence contentTitle = getString(R.string.NomApplication);
			CharSequence contentText = titre_courant.toString();
			Intent notificationIntent = new Intent(this, LectureTheme2_.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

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
	}

	@Click
	@UiThread
	protected void btn_play() {
		// A press while loading cancels the load, and a press while playing stops playback. Any
		// other state starts playback and polls the title at once, off the UI thread, rather than
		// waiting up to 12 s.
		if (Player.player.state()==PlayerState.EN_LECTURE) {
			Player.player.stop();
			notificationManager.cancel(NOTI_ID);
		} else if (Player.player.state()==PlayerState.CHARGEMENT) {
			Player.player.stop();
		} else {
			Player.player.play();
			new Thread(timerTaskTitrage).start();
		}
	}

	@Click

	protected void bouton_hd() {
		modeAuto = false;
		isHD = flux_courant.getUrl() != flux_map.get("urlFluxHD");
		changeQualityManual();
	}

	/**
	 * Sets flux_courant and the button icon from isHD, then restarts playback on the new URL. The
	 * error handler also calls it, after clearing isHD.
	 */
	protected void changeQualityManual(){
		if(!isHD){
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
	 * A stream without an HD URL always plays standard, and the HD button is hidden with width 0.
	 * Otherwise the width is restored and the URL follows Wi-Fi in auto mode, or isHD after a
	 * manual choice. The icon reflects the URL chosen.
	 */
	protected void setFluxQuality(){
		if (flux_map.get("urlFluxHD")== null) {
			flux_courant = new Flux(flux_map.get("urlFlux").toString());
			params.width = 0;
		}
		else {
			params.width = initialHDWidth;
			if(modeAuto) {
				if(isOnWifiNetwork()){
					flux_courant = new Flux(flux_map.get("urlFluxHD").toString());
				}
				else {
					flux_courant = new Flux(flux_map.get("urlFlux").toString());
				}
			}
			else {
				flux_courant = isHD ? new Flux(flux_map.get("urlFluxHD").toString()) : new Flux(flux_map.get("urlFlux").toString());
			}
		}
		bouton_hd.setLayoutParams(params);
		if (flux_courant.getUrl()==flux_map.get("urlFluxHD")){
			bouton_hd.setImageResource(R.drawable.hd_on);
		}
		else{
			bouton_hd.setImageResource(R.drawable.hd_off);
		}
	}

	@Click
	protected void btn_zenrano_infos() {
		startActivity(new Intent(LectureTheme2.this,
				ZenranoInformationsActivity_.class));
	}

	@UiThread
	protected void setCover(Bitmap bitmapCover,BitmapDrawable bluredCover) {
		pochetteview.setImageBitmap(bitmapCover);
		if(showBlurredCover.equals("YES")){
			background_image.setBackgroundDrawable(bluredCover);
		}
	}

	/**
	 * Resets to the default cover and clears currentCover so shares carry no image. bgCourant must
	 * be rebuilt before makeCover, which reads both drawables.
	 */
	protected void setPochetteDefaut(boolean moreBlured) {
		pochetteCourante = pochettedefaut != null ? AppConfig.getInstance(this).images.get(pochettedefaut):getResources().getDrawable(R.drawable.default_cover);
		currentCover = null;

		setBGDefault();
		makeCover(moreBlured);
	}

	/**
	 * Encodes the default cover as JPEG at quality 100 and decodes it again with inSampleSize 2,
	 * halving each side: 600×600 becomes 300×300.
	 */
	protected void setBGDefault() {
		Bitmap bitmapBG = ((BitmapDrawable) pochetteCourante).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmapBG.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bytetab = stream.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytetab, 0,
				bytetab.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitbg = BitmapFactory.decodeByteArray(
				bytetab, 0, bytetab.length, options);
		bgCourant = new BitmapDrawable(getResources(),bitbg);
	}

	/**
	 * Stops only an active playback, then loads the current flux_courant and plays, so it serves
	 * both quality changes and stream switches.
	 */
	protected void restartPlayer() {
		if (Player.player.state() == PlayerState.EN_LECTURE){
			Player.player.stop();
		}
		Player.player.setFlux(flux_courant);
		Player.player.play();
	}

	/**
	 * The outer loop walks the package prefixes in array order, so the first listed client that is
	 * installed wins whatever order the system returns. Returns null when none matches, and
	 * shareOnTwitter then shows a toast.
	 */
	public Intent findTwitterClient() {
		final String[] twitterApps = {
				"com.twitter.android", // official
				"com.twidroid", // twidroyd
				"com.handmark.tweetcaster", // Tweecaster
				"com.thedeck.android" }; // TweetDeck


		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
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

	// Facebook Share
	@Override
	protected void shareOnFacebook() {
		// A post needs a site address. When the configured one is missing or matches either listed
		// address, the first site tab's host is used, and without one nothing is shown.
		if (titre_courant != null) {
			// publish the post
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				String urlSiteRadio = configGenerale.get("urlSiteRadio").toString();
				String nomRadio = (String) configGenerale.get("nomRadio");
				if (urlSiteRadio == null || urlSiteRadio.equals("http://demo.webplayer-a.example")
						|| urlSiteRadio.equals("http://demo.webplayer-b.example")) {
					urlSiteRadio = findSiteUrl();
				}
				if (urlSiteRadio != null) {
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
							.setContentTitle(nomRadio)
							.setContentUrl(Uri.parse(urlSiteRadio))
							.setContentDescription(String.format(getString(R.string.listening),
									titre_courant.toString(), nomRadio));
					if (currentCover != null) {
						builder.setImageUrl(currentCover);
					}
					ShareLinkContent linkContent = builder.build();
					shareDialog.show(linkContent);
				}
			}
		}
	}

	private String findSiteUrl() {
		List<Map<String, Object>> ongletsConf = (List<Map<String, Object>>) configGenerale.get("onglets");
		String siteUrl = null;
		for (Map<String, Object> onglet : ongletsConf) {
			if (!onglet.get("type").toString().equals("site")) {
				continue;
			}
			try {
				siteUrl = onglet.get("urlSite").toString();
				if (siteUrl.contains("facebook.com")) {
					continue;
				}
				URL urlSite = new URL(siteUrl);
				siteUrl = urlSite.getHost();
			} catch (MalformedURLException e) {
				siteUrl = null;
			}
			break;
		}
		return siteUrl;
	}

	/**
	 * The subject uses on_android_app with the radio name and title. The HTML body wraps a
	 * greeting and the listening sentence followed by the store URL.
	 */
	private void shareOnMail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		String nomRadio = (String) configGenerale.get("nomRadio");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				String.format(getString(R.string.on_android_app), nomRadio,
						titre_courant.toString()));
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						Html.fromHtml("<p>" + getString(R.string.hello)
								+ ",</p><p>"
								+ String.format(
								getString(R.string.listening) + " "
										+ configGenerale.get("urlGooglePlay").toString(),
								titre_courant.toString(), nomRadio) + "</p>"));
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_mail)));
	}

	private void shareOnTwitter() {
		Intent sharingIntent = findTwitterClient();
		if (sharingIntent != null) {
			sharingIntent.setType("text/plain");
			String nomRadio = (String) configGenerale.get("nomRadio");
			String shareBody = String.format(
					getString(R.string.listening) + " "
							+ configGenerale.get("urlGooglePlay").toString(),
					titre_courant.toString(), nomRadio);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(sharingIntent);
		} else {
			Toast.makeText(this, getString(R.string.no_twitter),
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void envoyer_sms() {
		// SENDTO with an smsto address opens a messaging app with the number filled in, without
		// sending.
		Uri smsUri = Uri.parse("smsto://" + smsNumber);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		startActivity(intent);
	}

	protected void envoyer_email() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_mail)));
	}

	protected void appeler() {
		Uri callUri = Uri.parse("tel:" + phoneNumber);
		// ACTION_DIAL only opens the dialer with the number and places no call.
		Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
		startActivity(intent);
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
		// Not cancelable, so the dialog closes only through Leave or Cancel; Cancel keeps the
		// screen as it was.
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.leave_app))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.leave),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								quitter();
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();

	}

	private void quitter() {
		// Releases the shared player as well, unlike onDestroy. Timer.purge only drops cancelled
		// tasks from the queue, and System.exit then ends the whole process, timer threads
		// included.
		notificationManager.cancel(NOTI_ID);
		Player.player.release();
		try {
			if (timer != null) {
				timer.purge();
			}
			if (timer_reveil != null) {
				timer_reveil.purge();
			}
		} catch (Exception e) {

		}
		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		this.finish();
		System.exit(0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											String key) {
		// This looks up the int value of whichever key changed in "flux_info". A value of exactly
		// 1 stops playback; a stream chosen in the list (id_flux) is already started by the list.
		if (!"id_flux".equals(key) && preferences.getInt(key, 0)==1) {
			Player.player.stop();
		}

	}

	/**
	 * Polling uses this to skip requests while no network is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Cached in each row's tag: the row's views, plus its position and stream id for the click
	 * handler.
	 */
	static class ViewHolderFlux {
        int position;
        TextView titreflux;
        ImageView logoflux;
        View flux_separator;
		LinearLayout content_flux_cell;
        String idFlux;
    }

    /**
     * Every row uses the adapter itself as its click listener and finds its stream through the
     * holder's position.
     */
    private class FluxItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {

        private final int textViewLayoutId;
        private final List<Map<String, Object>> listFlux;

        public FluxItemAdapter(Context context, int resource,
                                 List<Map<String, Object>> objets) {
            super(context, resource, objets);
            textViewLayoutId = resource;
            listFlux = objets;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View ligne;
            ViewHolderFlux holder;
            // The selected stream is read from preferences, defaulting to flux_map's id, and its
            // row gets a light dark overlay (alpha 30).
            currentFlux = preferences.getInt("id_flux", ((Double) flux_map.get("id")).intValue());
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ligne = inflater.inflate(textViewLayoutId, null);
                holder = new ViewHolderFlux();
                holder.titreflux = (TextView) ligne.findViewById(R.id.titreflux);
				holder.logoflux = (ImageView) ligne.findViewById(R.id.logoflux);
                holder.flux_separator = ligne.findViewById(R.id.flux_separator);
				holder.content_flux_cell = (LinearLayout) ligne.findViewById(R.id.content_flux_cell);
                ligne.setTag(holder);
            } else {
                ligne = convertView;
                holder = (ViewHolderFlux) ligne.getTag();
            }

            ligne.setOnClickListener(this);

            Map<String, Object> flux = listFlux.get(position);
            String titre = (String) flux.get("nomFlux");
            // Stored as the Double's text, for example "3.0"; onClick parses it back to an int.
            holder.idFlux = ((Double) flux.get("id")).toString();
			holder.titreflux.setTextColor(Color.parseColor(menuColor));
			int separatorcol = Color.parseColor(menuColor);
			// Separator colour is menuColor at 30% of its alpha: 255 gives round(76.5)=77.
			holder.flux_separator.setBackgroundColor(Color.argb(Math.round(Color.alpha(separatorcol) * 0.30f), Color.red(separatorcol),
					Color.green(separatorcol), Color.blue(separatorcol)));
            holder.position = position;

            // In logo mode, every stream needs a logoappfield, since its toString is called here.
            if(fluxlogo){
                holder.logoflux.setImageDrawable(AppConfig.getInstance(LectureTheme2.this).images.get(flux.get("logoappfield").toString()));
            }
            else{
                holder.titreflux.setText(titre);
            }
            if(currentFlux== ((Double) flux.get("id")).intValue()){

				holder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            }
			else{
				holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
			}


            return ligne;
        }

        public void onClick(View v) {
            ViewHolderFlux holder = (ViewHolderFlux) v.getTag();
            int position = holder.position;
            // flux_map must change before setFluxQuality, which reads it, and restartPlayer then
            // plays the new URL. The id_flux commit reaches the preference listener, which ignores
            // that key.
            flux_map = listFlux.get(position);
            setFluxQuality();
            restartPlayer();
            drawer_layout.closeDrawer(right_view);
            if (fluxlogo) {
                logo.setImageDrawable(AppConfig.getInstance(LectureTheme2.this).images.get(fluxs.get(position).get("logoappfield").toString()));
            } else {
                nomflux.setText(((ViewHolderFlux) v.getTag()).titreflux.getText());
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("id_flux", (int) Double.parseDouble(((ViewHolderFlux) v.getTag()).idFlux));
            editor.commit();
            // This polls the title for the new stream at once, off the UI thread, and redraws the
            // list so the highlight moves.
            new Thread(timerTaskTitrage).start();
			notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return listFlux.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return listFlux.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

	private boolean isOnWifiNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the Wi-Fi network's connected flag matters; a connected mobile network returns
		// false, so auto mode then stays on the standard URL.
		return wifi.isConnected() ? true : false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what this screen started; the shared player plays on for the other screens.
		Player.player.deleteObserver(this);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// Passing null removes every pending post, which ends the 2 s watchdog loop.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		if (timer_reveil != null) {
			timer_reveil.cancel();
		}
		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
