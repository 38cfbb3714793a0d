/*
 * Plays one of several radio streams on a screen styled from intent extras, and keeps the screen
 * in step with a shared player. init applies the colours and options, selects the first stream,
 * picks the HD or standard URL by Wi‑Fi, registers as an observer of Player.player and starts the
 * timers. Player state changes arrive in update(), which switches the loader and play button,
 * posts the notification, holds a Wi‑Fi lock and, on an HD error, falls back to the standard URL.
 * A titling task polls the API for the current track, its cover and its purchase link, and an
 * alarm task reads stored alarms every 30 s to start playback. A phone listener stops playback
 * during calls and resumes it afterwards, and onDestroy undoes the registrations and the timers.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.InputStream;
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

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture_theme3)
public class LectureTheme3 extends BaseActivity implements Observer, SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String TAG = "LectureT3";
    /**
     * Single notification slot shared by update, changeTitreCourant, the call listener and
     * quitter. Each notify replaces the shown notification and each cancel removes it.
     */
    private static final int NOTI_ID = 1;
    /**
     * Track last returned by the titling task. It starts as an empty Song in init, is replaced on
     * a background thread and is read by UI-thread methods and by sharing.
     */
    private Song currentTrack;
    @ViewById
    protected static ImageView streamLogo;
    @ViewById
    protected ImageView cover;
    @ViewById
    protected CircularImageView roundCover;

    /**
     * Drawable shown as the cover. makeCover casts it to BitmapDrawable, so any value stored here
     * must be a bitmap drawable.
     */
    private Drawable currentCover;
    /**
     * Remote address of the shown cover, given as the image of a Facebook link share.
     * setDefaultCover sets it back to null.
     */
    private Uri currentCoverURL;
    /**
     * Settings map of the selected stream. Keys read include id, urlFlux, urlFluxHD, nomFlux and
     * logoappfield. It starts as the first entry of fluxs and is replaced when a stream is picked
     * in the drawer list.
     */
    private Map<String, Object> currentStream;
    /**
     * The "flux_info" store. Its id_flux entry marks which stream the drawer list highlights.
     */
    private SharedPreferences preferences;
    ShareDialog shareDialog;
    @ViewById protected TextView currentArtist;
    @ViewById protected TextView currentTitle;
    @ViewById protected SeekBar volumeBar;
    @ViewById protected ImageView imgVolumeMin;
    @ViewById protected ImageButton streamButton;
    /**
     * Points to loaderTop or loaderBottom depending on the cover type; update() drives whichever
     * one is chosen.
     */
    protected ProgressBar loader;
    @ViewById protected ProgressBar loaderTop;
    @ViewById protected ProgressBar loaderBottom;
    @ViewById protected ImageButton contactButton;
    @ViewById protected ImageButton buyButton;
    @ViewById protected ImageButton shareButton;
    @ViewById protected ImageButton menuButton;
    @ViewById protected Button playButtonTop;
    @ViewById protected Button playButtonBottom;
    @ViewById protected Button HDButton;
    @ViewById protected Button zenraNoInfos;
    /**
     * Manual quality choice. setFluxQuality reads it only when modeAuto is false.
     */
    private boolean isHD;
    /**
     * Points to playButtonTop or playButtonBottom, the same way loader is chosen.
     */
    protected Button playButton;
    /**
     * Option extras are compared with "YES" by calling equals on them, so each one must be present
     * in the starting intent.
     */
    @Extra protected String emailOption;
    @Extra protected String emailAddress;
    @Extra protected String callOption;
    @Extra protected String phoneNumber;
    @Extra protected String smsOption;
    @Extra protected String smsNumber;
    @Extra protected String achatOption;
    @Extra protected String partage;
    @SystemService protected AudioManager audioManager;
    @SystemService protected TelephonyManager telephonyManager;
    @SystemService protected NotificationManager notificationManager;
    /**
     * Set only when a call stopped playback, so that the idle state resumes only playback this
     * listener stopped.
     */
    private boolean pauseInCall;
    private Notification notification;
    @Extra protected String autoPlay;
    @ViewById protected ConstraintLayout background;
    @ViewById protected ConstraintLayout headerLayout;
    @ViewById protected static TextView streamName;
    @ViewById protected ConstraintLayout coverLayout;
    @ViewById protected ConstraintLayout trackLayout;

    /**
     * Colour extras are parsed with Color.parseColor in init, so each must be a colour string that
     * method accepts. theme3_header and theme3_coverType are compared as plain strings.
     */
    @Extra protected String theme3_backgroundType;
    @Extra protected String theme3_backgroundColorTop;
    @Extra protected String theme3_backgroundColorBottom;
    @Extra protected String theme3_headerBackgroundColor;
    @Extra protected String theme3_headerForegroundColor;
    @Extra protected String theme3_bottomIconColor;
    @Extra protected String theme3_sliderColor;
    @Extra protected String theme3_playerButtonColor;
    @Extra protected String theme3_header;
    @Extra protected String theme3_coverType;
    @Extra protected String theme3_titleLabelColor;
    @Extra protected String theme3_artistLabelColor;

    /**
     * Index of the tab this screen is opened for; it is copied to currentItem.
     */
    @Extra protected int idonglet;

    private String streamURL;
    /**
     * True until the HD button is first pressed. While it is true, setFluxQuality picks HD on
     * Wi‑Fi and the standard URL otherwise.
     */
    private boolean modeAuto;

    /**
     * Created and acquired on every EN_LECTURE update. It is released on stop, error, quit and
     * destroy.
     */
    private WifiManager.WifiLock wifiLock;

    @Extra protected String itunesId;
    @Extra protected String pochettedefaut;
    @Extra protected String pochette;
    @Extra protected String marqueBlancheOption;

    /**
     * Runs timerTaskTitrage every 12 s. It is created only when the first stream declares a
     * titling type.
     */
    private Timer timer;
    /**
     * Runs timerTaskReveil every 30 s, from creation until onDestroy.
     */
    private Timer timer_reveil;
    /**
     * Main-thread handler that runs the 2 s playback watchdog.
     */
    private Handler handler;
    private PhoneStateListener phoneListener;
    private Map<String, Object> configGenerale;
    private API apiRK;

    @Override
    protected void init() {
        pauseInCall = false;
        currentCover = null;
        currentTrack = new Song();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        //Définition du flux à lire par défaut
        currentItem = idonglet;

        //Récupération de la config en dur
        configGenerale = AppConfig.getInstance(this).properties;

        //statistiques de flurry
        if(configGenerale.get("statsOption").equals("YES") && configGenerale.get("statsProvider").equals("flurry")){
            new FlurryAgent.Builder().withLogEnabled(false).build(this, (String)configGenerale.get("flurryApiKey"));
        }

        //Gestion visuelle
        Theme3Configurator configurator = new Theme3Configurator(this);
        // Every theme colour extra is parsed in this block. A malformed string makes
        // Color.parseColor throw IllegalArgumentException and stops init.
        configurator.configureBackground(background, Color.parseColor(theme3_backgroundColorTop), Color.parseColor(theme3_backgroundColorBottom), theme3_backgroundType);
        // The header background stays transparent unless theme3_header is "YES".
        configurator.configureHeader(headerLayout, menuButton, streamButton, streamName, Color.parseColor(theme3_headerForegroundColor), theme3_header.equals("YES") ? Color.parseColor(theme3_headerBackgroundColor) : Color.TRANSPARENT);
        configurator.configureBottom(contactButton, shareButton, buyButton, imgVolumeMin, volumeBar, Color.parseColor(theme3_bottomIconColor), Color.parseColor(theme3_sliderColor), HDButton, zenraNoInfos);
        // Defaults suit the round cover, with the play button and loader on top. A square cover
        // switches both to the bottom pair.
        playButton = playButtonTop;
        loader = loaderTop;
        if(theme3_coverType.equals("square")){
            playButton = playButtonBottom;
            loader = loaderBottom;
            roundCover.setVisibility(View.GONE);
        }else{
            // Round cover: the square image is hidden and the cover frame loses its background.
            // The track block is moved down by the topCoverT3 margin, and the cover takes 82% of
            // the width.
            cover.setVisibility(View.GONE);

            coverLayout.setBackground(null);

            ConstraintLayout.MarginLayoutParams params = (ConstraintLayout.MarginLayoutParams) trackLayout.getLayoutParams();
            params.topMargin = getResources().getInteger(R.integer.topCoverT3);

            ConstraintLayout.LayoutParams paramsCover = (ConstraintLayout.LayoutParams)coverLayout.getLayoutParams();
            paramsCover.matchConstraintPercentWidth = 0.82f;
        }
        configurator.configurePlayer(playButton, theme3_coverType, Color.parseColor(theme3_playerButtonColor), currentTitle, currentArtist, Color.parseColor(theme3_titleLabelColor), Color.parseColor(theme3_artistLabelColor));
        // Default cover: the configured image named by pochettedefaut when that extra is given,
        // else the packaged default_cover.
        currentCover = (pochettedefaut != null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
        if(theme3_coverType.equals("square")){
            cover.setImageDrawable(currentCover);
        }else{
            roundCover.setImageDrawable(currentCover);
        }

        //Marque blanche
        if(configGenerale.get("marqueBlancheOption").equals("YES")){
            // INVISIBLE hides the info button but keeps its space, so the bottom layout does not
            // shift.
            zenraNoInfos.setVisibility(View.INVISIBLE);
        }

        //Boutton contact
        if(callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
            // The contact button appears when at least one of the three channels is enabled.
            contactButton.setVisibility(View.VISIBLE);
        }

        //Bouton achat
        if(achatOption.equals("YES")){
            buyButton.setVisibility(View.VISIBLE);
        }

        //Bouton partage
        if(partage.equals("YES")){
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog items map by index: 0 Facebook, 1 Twitter, 2 Email.
                    final CharSequence[] items = {"Facebook", "Twitter", "Email"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme3.this);
                    builder.setTitle(getString(R.string.share_with));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch(item){
                                case 0:
                                    shareOnFacebook();
                                    break;
                                case 1: shareOnTwitter();
                                    break;
                                case 2: shareOnMail();
                                    break;
                                default: break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // With fewer than two streams the right drawer is removed; otherwise it lists all streams
        // through FluxItemAdapter.
        if(fluxs.size() < 2){
            //Suppression du menu droit si un seul flux
            drawer_layout.removeView(right_view);
        }else{
            //Liste des flux
            flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item, fluxs));
        }

        // The first stream is the default one, so fluxs must hold at least one entry.
        currentStream = fluxs.get(0);

        preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Stream ids are held as Double in the map and stored as int; 12.0 is stored as 12.
        editor.putInt("id_flux", ((Double)currentStream.get("id")).intValue());
        editor.commit();

        // Without a logo, fluxlogo is cleared and the name text is shown. This also makes the
        // drawer list show names instead of logos.
        if(currentStream.get("logoappfield") == null){
            fluxlogo = false;
            streamName.setVisibility(View.VISIBLE);
            streamName.setText(fluxs.get(0).get("nomFlux").toString());
        }else{
            streamLogo.setImageDrawable(AppConfig.getInstance(this).images.get(fluxs.get(0).get("logoappfield")));
        }

        //Gestion du son
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range equals the music stream's volume steps, so progress maps one to one to
        // the volume index.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(currentVolume);

        streamURL = ((fluxs.get(0).get("urlFluxHD") != null) && isOnWifiNetwork()) ? fluxs.get(0).get("urlFluxHD").toString() : fluxs.get(0).get("urlFlux").toString();

        // API client built from the bundleId and idapplications config entries. The titling task
        // uses it for the track, the cover and the purchase link.
        apiRK = new API("com.zenrano."+(String)configGenerale.get("bundleId"), String.valueOf(configGenerale.get("idapplications")));

        streamURL = ((fluxs.get(0).get("urlFluxHD") != null) && isOnWifiNetwork()) ? fluxs.get(0).get("urlFluxHD").toString() : fluxs.get(0).get("urlFlux").toString();
        // initPlayer runs after this assignment because setFluxQuality reads modeAuto to choose
        // the URL.
        modeAuto = true;

        initPlayer();

        initTelephonyManager();

        if(autoPlay.equals("YES")){
            // Autoplay waits 1 s and checks the state again, so a playback that started in the
            // meantime is not started twice.
            if(Player.player.state() != PlayerState.EN_LECTURE) {
                Handler handlerLecture = new Handler();
                handlerLecture.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    if(Player.player.state() != PlayerState.EN_LECTURE){
                        Player.player.play();
                    }
                    }
                }, 1000);
            }
        }

        //gestion du réveil
        timer_reveil = new Timer(true);
        // The alarm check runs at once and then every 30 s on a daemon thread. Because the task's
        // window spans ±15 s, at least one run falls inside it.
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0 ,30*1000);

        //passage en erreur si le lecteur ne joue plus alors qu'il est en lecture
        handler = new Handler();
        // Watchdog every 2 s: if the state still says reading but the underlying player is not
        // playing, the state is forced to error. The error branch of update() then falls back from
        // HD to the standard stream.
        Runnable task = new Runnable() {
            public void run() {
                if((!Player.player.playing()) && (Player.player.state() == PlayerState.EN_LECTURE)) {
                    Player.player.enErreur();
                }
                handler.postDelayed(this, 2000);
            }
        };
        // Posting once starts the loop, and each run re-posts itself 2 s later.
        handler.removeCallbacks(task);
        handler.post(task);

        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);
    }

    /* INITIALISATION DU LECTEUR */
    private void initPlayer() {

        // Registered before playback starts, so the later state changes reach update().
        Player.player.addObserver(this);
        // setFluxQuality fills flux_courant, which setFlux loads on the next line.
        setFluxQuality();
        Player.player.setFlux(flux_courant);
        // Asks the underlying player to hold a partial wake lock, which keeps the CPU running for
        // the stream while the screen is off.
        Player.player.getPlayer().setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Titling runs only when the first stream has a typeTitrage other than "aucun". The task
        // then runs immediately and every 12 s after that.
        if((fluxs.get(0).get("typeTitrage") != null) && (!fluxs.get(0).get("typeTitrage").equals("aucun"))) {
            //début du titrage
            timer = new Timer(true);
            timer.scheduleAtFixedRate(timerTaskTitrage, 0 ,12*1000);
        }
    }

    /* GESTION DU VOLUME */
    @SeekBarProgressChange(R.id.volumeBar)
    protected void onProgressChangeOnSeekBar(final SeekBar seekBar, int progress, boolean fromUser){

        //for seek bar
        if(progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The volume keys have already changed the system volume. The bar is synced to the new
        // value only while playing.
        if(Player.player.state() == PlayerState.EN_LECTURE) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            switch(keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volumeBar.setProgress(currentVolume);
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    volumeBar.setProgress(currentVolume);
                    break;

                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void shareOnFacebook(){
        // Shares the store link with a description filled from the listening string, the track and
        // the radio name. The cover image is added only when a remote cover is known.
        if((currentTrack != null) && ShareDialog.canShow(ShareLinkContent.class)) {
            String nomRadio = (String)configGenerale.get("nomRadio");
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(nomRadio)
                    .setContentUrl(Uri.parse(configGenerale.get("urlGooglePlay").toString()))
                    .setContentDescription(String.format(getString(R.string.listening), currentTrack.toString(), nomRadio));
            if(currentCoverURL != null){
                builder.setImageUrl(currentCoverURL);
            }
            ShareLinkContent linkContent = builder.build();

            shareDialog.show(linkContent);
        }
    }

    private void shareOnMail(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        String nomRadio = (String)configGenerale.get("nomRadio");

        // The subject format takes the radio name first, then the track.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, this.currentTrack.toString()));
        // The body wraps a greeting and the listening sentence in HTML paragraphs. The store link
        // is appended to the pattern before the track and the radio name are filled in.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>"+getString(R.string.hello)+",</p><p>"+String.format(getString(R.string.listening)+" "+configGenerale.get("urlGooglePlay").toString(), this.currentTrack.toString(), nomRadio)+"</p>"));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
    }

    private void shareOnTwitter(){
        // The intent already targets an installed client. When none is found, a toast is shown and
        // nothing is sent.
        Intent sharingIntent = findTwitterClient();
        if(sharingIntent != null)
        {
            sharingIntent.setType("text/plain");

            String nomRadio = (String)configGenerale.get("nomRadio");

            // The listening pattern takes the track, then the radio name. The store link is
            // appended to the pattern itself before formatting.
            String shareBody = String.format(getString(R.string.listening)+" "+configGenerale.get("urlGooglePlay").toString(), this.currentTrack.toString(), nomRadio);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(sharingIntent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    public Intent findTwitterClient() {
        // Known client package prefixes. Because the outer loop walks this array in order, the
        // earliest listed client that is installed wins.
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android" };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        // Lists the installed activities that resolve a text/plain intent. They are then matched
        // by package-name prefix.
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

    protected void restartPlayer(){
        // Stops only when playing, then loads flux_courant and plays. Callers set flux_courant
        // before calling this method.
        if(Player.player.state() ==  PlayerState.EN_LECTURE){
            Player.player.stop();
        }
        Player.player.setFlux(flux_courant);
        Player.player.play();
    }

    @Click
    protected void buyButton(){
        // The link exists only after titling found one. The app parameter and itunesId are joined
        // with "&", so the link is expected to already carry a query string.
        if(currentTrack.lien_achat != null){
            String url = currentTrack.lien_achat+"&app=itunes&at="+itunesId;
            Uri uriUrl = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
        }
    }

    @Click
    protected void contactButton(){
        // isShown skips clicks while the button is hidden by its option.
        if(contactButton.isShown()){
            //afficher la liste des possibilités de contact
            List<CharSequence> items = new ArrayList<CharSequence>();

            // Items are added in the fixed order phone, SMS, Email for the enabled options only.
            // Positions shift when an option is off, so the click handler matches the label rather
            // than the index.
            if(callOption.equals("YES")) items.add(getString(R.string.phone));
            if(smsOption.equals("YES")) items.add("SMS");
            if(emailOption.equals("YES")) items.add("Email");

            final CharSequence[] liste = items.toArray(new String[items.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.contact_by));
            builder.setItems(liste, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    CharSequence action = liste[item];

                    if(action.equals(getString(R.string.phone))) LectureTheme3.this.sendCall();
                    else if(action.equals("SMS")) sendSMS();
                    else if(action.equals("Email")) sendEmail();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();


        }
    }

    @Click
    protected void shareButton(){
        // Same three-item share dialog as the listener set in init, mapped by index.
        if(shareButton.isShown()){
            final CharSequence[] items = {"Facebook", "Twitter", "Email"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.share_with));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch(item){
                        case 0:
                            shareOnFacebook();
                            break;
                        case 1: shareOnTwitter();
                            break;
                        case 2: shareOnMail();
                            break;
                        default: break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Click
    protected void zenraNoInfos(){
        // Opens the generated information activity.
        Intent i = new Intent(this, ZenranoInformationsActivity_.class);
        startActivity(i);
    }

    @Click
    protected void HDButton(){
        // The first press leaves auto mode for good. isHD becomes the opposite of the current
        // quality, so each press toggles between HD and standard.
        modeAuto = false;
        isHD = (flux_courant.getUrl() != currentStream.get("urlFluxHD"));
        changeQualityManual();
    }

    protected void changeQualityManual(){

        // Alpha 1 marks HD and 0.7 marks standard. The player is then restarted on the new URL.
        if(!isHD){
            flux_courant = new Flux(currentStream.get("urlFlux").toString());
            HDButton.setAlpha(0.7f);
        }else{
            flux_courant = new Flux(currentStream.get("urlFluxHD").toString());
            HDButton.setAlpha(1);
        }

        restartPlayer();
    }

    protected void setFluxQuality(){

        // A stream without an HD URL uses the standard one and hides the HD button.
        if(currentStream.get("urlFluxHD") == null){
            flux_courant = new Flux(currentStream.get("urlFlux").toString());
            HDButton.setVisibility(View.GONE);
        }else{

            HDButton.setVisibility(View.VISIBLE);

            // Auto mode picks HD only on Wi‑Fi. For example, a stream with both URLs on mobile
            // data gets urlFlux.
            if(modeAuto){
                if(isOnWifiNetwork()){
                    flux_courant = new Flux(currentStream.get("urlFluxHD").toString());
                }else{
                    flux_courant = new Flux(currentStream.get("urlFlux").toString());
                }
            }else{
                // Manual mode follows isHD, the value set by the last button press or by the error
                // fallback.
                flux_courant = isHD ? new Flux(currentStream.get("urlFluxHD").toString()) : new Flux(currentStream.get("urlFlux").toString());
            }
        }

        // The button's alpha mirrors the quality actually chosen: full for HD, dimmed otherwise.
        if(flux_courant.getUrl() == currentStream.get("urlFluxHD")){
            HDButton.setAlpha(1);
        }else{
            HDButton.setAlpha(0.7f);
        }
    }


    @UiThread
    protected void changeTitreCourant(){

        // Runs on the UI thread through @UiThread, because the titling task calls it from a
        // background thread. An artist that is null or the literal "null" leaves the previous text
        // in place.
        if(currentTrack != null){
            enableBtnPartage();
            if((currentTrack.artiste != null) && (!"null".equals(currentTrack.artiste))) {
                currentArtist.setText(currentTrack.artiste);
            }
            if(currentTrack.titre != null) {
                currentTitle.setText(currentTrack.titre);
            }
        }else{
            disableBtnPartage();
        }
        // The notification is posted only while playing, and only when both the artist and the
        // title are present.
        if(Player.player.state() ==  PlayerState.EN_LECTURE){
            //NOTIFICATION
            if(currentTrack.artiste != null && !"null".equals(currentTrack.artiste) && currentTrack.titre != null){
                CharSequence contentTitle = getString(R.string.NomApplication);
                CharSequence contentText = currentTrack.toString();
                Intent notificationIntent = new Intent(this, LectureTheme3_.class);
                // Tapping the notification reopens the generated screen class.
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
            //END NOTIFICATION
        }
    }

    @UiThread
    protected void makeCover(){

        // No change when no cover is set; the drawable is drawn as a bitmap into whichever cover
        // view is visible.
        if(currentCover != null){
            Bitmap bitmap = ((BitmapDrawable) currentCover).getBitmap();

            if(theme3_coverType.equals("square")){
                cover.setImageBitmap(bitmap);
            }else{
                roundCover.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Fetches the current track of currentStream and updates the labels, cover and purchase
     * button. It runs from the timer and from new threads started by play and by stream selection.
     */
    private final TimerTask timerTaskTitrage = new TimerTask() {
        // The timer's thread and the threads started by play and the stream list run it one at a time.
        @Override
        public synchronized void run() {

            Map<String, String> mapflux = new HashMap<String, String>();
            // The stream id is the API parameter. String.valueOf on the Double id gives text such
            // as "12.0".
            mapflux.put("flux_id", String.valueOf(currentStream.get("id")));

            // Skipped when offline or while the player is in error.
            if(isNetworkAvailable() && (Player.player.state() != PlayerState.EN_ERREUR)){

                Song newTrack = apiRK.getTitrage(mapflux);

                // No track: an empty Song replaces the old one, the labels are refreshed, the
                // default cover is shown, and share and buy are greyed out.
                if(newTrack == null){
                    currentTrack = new Song("","","");
                    changeTitreCourant();
                    setDefaultCover();
                    disableBtnPartage();
                    disableBtnAchat();
                }else if(!currentTrack.equals(newTrack)){

                    currentTrack = newTrack;
                    changeTitreCourant();

                    String image = null;

                    //gestion de la pochette
                    if(currentTrack != null){
                        // The cover address comes from the track, else from the API for this track
                        // and stream.
                        if(currentTrack.pochette != null){
                            image = currentTrack.pochette;
                        }else{
                            image = apiRK.getPochette(currentTrack, String.valueOf(currentStream.get("id")));
                        }

                        // Downloads only when the display_covers resource is true and an address
                        // was found; otherwise the default cover is shown.
                        if(getResources().getBoolean(R.bool.display_covers) && (image != null)){
                            try{
                                URL url_img = new URL(image);
                                currentCoverURL = Uri.parse(image);
                                URLConnection urlConnection_img = url_img.openConnection();
                                InputStream is_img = urlConnection_img.getInputStream();

                                currentCover = null;
                                byte[] bytetab;
                                try{
                                    bytetab = Utils.getBytes(is_img);
                                }finally{
                                    is_img.close();
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first decode only reads the image dimensions into options
                                // and creates no bitmap.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytetab, 0, bytetab.length, options);

                                //Calculate the sample size of the image
                                int requestSize = 300;
                                // The sample size is computed from those bounds for a 300×300
                                // target, so a large cover is decoded at a reduced size.
                                options.inSampleSize = Utils.calculateInSampleSize(options, requestSize, requestSize);

                                //Decode bitmap with sample size set
                                options.inJustDecodeBounds = false;
                                Bitmap bit = BitmapFactory.decodeByteArray(bytetab, 0, bytetab.length, options);

                                currentCover = new BitmapDrawable(getResources(), bit);
                                // Posts the new bitmap to the visible cover view on the UI thread.
                                makeCover();

                            }catch(Exception e){
                                //si pas d'image trouvée ou erreur, on place l'image par défaut
                                setDefaultCover();
                            }
                        }else{
                            setDefaultCover();
                        }
                    }

                    // The purchase link is looked up only when the buy option is on. A link from
                    // the API is stored in the track, so buyButton can use it later.
                    if(achatOption.equals("YES")){
                        if(currentTrack != null){
                            String lien_itunes = null;
                            if(currentTrack.lien_achat != null){
                                lien_itunes = currentTrack.lien_achat;
                            }else{
                                lien_itunes = apiRK.getItunesLink(currentTrack, String.valueOf(currentStream.get("id")));
                                currentTrack.lien_achat = lien_itunes;
                            }

                            if(lien_itunes != null) {
                                enableBtnAchat();
                            }else{
                                disableBtnAchat();
                            }
                        }
                    }
                }
            }
        }
    };

    private final TimerTask timerTaskReveil = new TimerTask() {
        @Override
        public void run() {

            // Alarms are stored in "reveils" as a count and JSON strings reveil0, reveil1 and so
            // on. The count only gates the loop, which reads keys until one is missing.
            SharedPreferences prefs = getSharedPreferences("reveils", MODE_PRIVATE);
            int count = prefs.getInt("count", 0);
            if (count > 0){

                String reveil = prefs.getString("reveil0", "");

                int ii = 1;

                //récupération de l'heure actuelle
                Calendar calendar = Calendar.getInstance();
                int seconds = calendar.get(Calendar.SECOND);
                int mins = calendar.get(Calendar.MINUTE);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

                // The time is built without zero padding, for example 7:5:3; the HH:mm:ss parser
                // below reads it back as 07:05:03.
                String currenthour = String.valueOf(hours)+":"+String.valueOf(mins)+":"+String.valueOf(seconds);

                while (reveil != ""){

                    String jsondate = "";
                    String jsonactif = "";
                    String jsontoday = "";

                    try {
                        JSONObject json = new JSONObject(reveil);
                        // Key "9" gives hours and minutes, completed with ":00" seconds. Key "0"
                        // is the active flag. The day key uses Calendar numbering, so Sunday is
                        // "1".
                        jsondate = json.getString("9")+":00";
                        jsonactif = json.getString("0");
                        jsontoday = json.getString(String.valueOf(dayofweek));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only active alarms set for today are compared with the clock.
                    if(jsonactif.equals("1") && jsontoday.equals("1")){

                        SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
                        Date current_date = null;
                        Date reveil_date = null;

                        try{
                            // Both times parse onto the same day, so the difference is a
                            // time-of-day offset. For example, 07:00:10 against an alarm at 07:00
                            // gives 10 s, inside the ±15 s window.
                            current_date = dateformat.parse(currenthour);
                            reveil_date = dateformat.parse(jsondate);
                            long diffseconde = (current_date.getTime() - reveil_date.getTime())/1000;

                            if( diffseconde<=15 && diffseconde>=-15 ) {

                                // Starts playback only when not already playing. playButton itself
                                // runs on the UI thread through @UiThread.
                                if(Player.player.state() != PlayerState.EN_LECTURE) {
                                    // réveil !
                                    playButton();

                                }
                            }
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    reveil = prefs.getString("reveil"+String.valueOf(ii), "");
                    ii++;
                }

            }
        }
    };

    protected void setDefaultCover(){
        // Restores the same default as init and clears the remote address, so shares carry no
        // image.
        currentCover = (pochettedefaut != null) ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
        currentCoverURL = null;
        makeCover();
    }

    @Click({R.id.playButtonTop, R.id.playButtonBottom})
    @UiThread
    protected void playButton(){
        // Toggles playback: while playing it stops and removes the notification, and while loading
        // it stops.
        if(Player.player.state() == PlayerState.EN_LECTURE) {
            Player.player.stop();
            notificationManager.cancel(NOTI_ID);
        }
        else if(Player.player.state() == PlayerState.CHARGEMENT){
            Player.player.stop();
        }else{
            // From stop or error it plays and fetches titling right away on a new thread rather
            // than waiting for the next timer run.
            Player.player.play();
            //activation titrage, hors du thread de l'interface
            new Thread(timerTaskTitrage).start();
        }
    }

    @UiThread
    protected void disableBtnAchat(){
        // Alpha 120 of 255 greys the icon. Nothing happens while the view is not bound.
        if(buyButton != null){
            buyButton.setEnabled(false);
            buyButton.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnAchat(){
        // Restores the icon to full opacity and makes it clickable again.
        if(buyButton != null){
            buyButton.setEnabled(true);
            buyButton.getDrawable().setAlpha(255);
        }
    }

    @UiThread
    protected void disableBtnPartage(){
        // Greys the share icon the same way the buy icon is greyed.
        if(shareButton != null){
            shareButton.setEnabled(false);
            shareButton.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnPartage(){
        // Restores the share icon to full opacity.
        if(shareButton != null){
            shareButton.setEnabled(true);
            shareButton.getDrawable().setAlpha(255);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }


    /* GESTION DES APPELS TELEPHONIQUES */
    private void initTelephonyManager() {

        // The listener is kept in phoneListener so that onDestroy can unregister it.
        telephonyManager.listen(phoneListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Idle after a call: playback resumes only if this listener stopped it.
                        // The notification is rebuilt when a track is known.
                        if (pauseInCall) {
                            Player.player.play();
                            pauseInCall = false;
                            if(!currentTrack.toString().equals("")) {
                                CharSequence contentTitle = getString(R.string.NomApplication);
                                CharSequence contentText = currentTrack.toString();
                                Intent notificationIntent = new Intent(getBaseContext(), LectureTheme3_.class);
                                PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

                                notification = new Notification.Builder(LectureTheme3.this)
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
                    // Ringing and off-hook both stop playback; pauseInCall is set only when
                    // something was actually playing.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if(Player.player.state() ==  PlayerState.EN_LECTURE) {
                            Player.player.stop();
                            notificationManager.cancel(NOTI_ID);
                            pauseInCall = true;
                        }
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /* GESTION DE L'ITERATION AVEC L'OBSERVABLE */
    @Override
    public void update(Observable observable, Object arg) {
        // arg is cast to PlayerState, so the observable must pass a state with every notification.
        switch ((PlayerState)arg) {
            case EN_LECTURE:
                // Playing: the spinner is hidden and the button shows the pause glyph.
                loader.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(1);
                playButton.setText(getString(R.string.fa_pause));

                if(currentTrack != null && !currentTrack.toString().equals("")){
                    //NOTIFICATION
                    CharSequence contentTitle = getString(R.string.NomApplication);
                    CharSequence contentText = currentTrack.toString();
                    Intent notificationIntent = new Intent(this, LectureTheme3_.class);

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
                    //END NOTIFICATION
                }
                //Lock wifi
                wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "playRadioLock");
                wifiLock.acquire();
                break;
            case EN_ARRET:
                // Stopped: the button shows the play glyph again and the notification is removed.
                loader.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(1);
                playButton.setText(getString(R.string.fa_play));
                notificationManager.cancel(NOTI_ID);
                //Unlock wifi
                if(wifiLock != null && wifiLock.isHeld()){
                    wifiLock.release();
                }
                break;
            case EN_ERREUR:
                // Every error shows a toast and removes the notification before the fallback
                // below.
                Toast.makeText(this, getString(R.string.unable_play), Toast.LENGTH_SHORT).show();
                notificationManager.cancel(NOTI_ID);
                // On an HD playback error the player drops to the standard stream and restarts. The
                // user's HD choice is cleared. A standard stream that fails stays in error, with
                // the play button back.
                if(flux_courant.getUrl() == currentStream.get("urlFluxHD")){
                    isHD = false;
                    changeQualityManual();
                }else{
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setAlpha(1);
                    playButton.setText(getString(R.string.fa_play));
                }
                //Unlock wifi
                if(wifiLock != null && wifiLock.isHeld()){
                    wifiLock.release();
                }
                break;
            case CHARGEMENT:
                // While loading, the spinner shows and the button keeps its place but is fully
                // transparent.
                loader.setVisibility(View.VISIBLE);
                playButton.setAlpha(0);
                break;
            default: break;
        }
    }

    protected void sendSMS(){
        // Opens a messaging app with the number filled in; nothing is sent without the user.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+smsNumber));
        startActivity(intent);
    }

    protected void sendEmail(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The recipient comes from the emailAddress extra, and the subject is left empty.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
    }

    protected void sendCall(){
        Uri callUri = Uri.parse("tel:"+phoneNumber);
        // ACTION_DIAL only fills in the dialer, so the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
        startActivity(intent);
    }

    /* CHECK INTERNET CONNECTION */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isOnWifiNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi‑Fi network's connection state is checked; this decides HD in auto mode.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    /* GESTION DE LA NAVIGATION */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation. The positive button quits the whole app, and cancel just
        // closes the dialog.
        new AlertDialog.Builder(LectureTheme3.this)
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

    private void quitter(){
        // Removes the notification and releases the shared player before the screen finishes.
        notificationManager.cancel(NOTI_ID);
        Player.player.release();

        try{
            if(timer != null) timer.purge();
            if(timer_reveil != null) timer_reveil.purge();
        }catch (Exception e){}

        //Unlock wifi
        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }

        finish();
        // Ends the whole process, so playback and timers stop together with the screen.
        System.exit(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared player is released only when the screen finishes, not when it is recreated
        // (a rotation): the new screen, the other screens and the car service play on with it.
        if(isFinishing()) Player.player.release();
        // Releases what this screen started.
        Player.player.deleteObserver(this);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // Passing null removes every pending watchdog run from the handler.
        handler.removeCallbacksAndMessages(null);
        if(timer != null) timer.cancel();
        if(timer_reveil != null) timer_reveil.cancel();
        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }
    }

    /**
     * Lists every stream in the right drawer. Each row uses the adapter as its click listener and
     * highlights the stream whose id is stored in preferences.
     */
    private class FluxItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener{

        private final int textViewLayoutId;
        private final List<Map<String, Object>> listFlux;

        public FluxItemAdapter(final Context context, int textViewResourceId, List<Map<String, Object>> objects) {
            super(context, textViewResourceId, objects);
            textViewLayoutId = textViewResourceId;
            listFlux = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // The selected id is read from preferences for each row, falling back to the current
            // stream's id.
            currentFlux = preferences.getInt("id_flux",((Double)currentStream.get("id")).intValue());

            ViewHolderFlux holder;
            // Holder pattern: a row's views are found once when it is inflated and reused when the
            // row is recycled.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(textViewLayoutId, null);

                holder = new ViewHolderFlux();
                holder.titreflux = (TextView)convertView.findViewById(R.id.titreflux);
                holder.logoflux = (ImageView)convertView.findViewById(R.id.logoflux);
                holder.flux_separator = convertView.findViewById(R.id.flux_separator);
                holder.content_flux_cell = (LinearLayout)convertView.findViewById(R.id.content_flux_cell);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolderFlux)convertView.getTag();
            }

            convertView.setOnClickListener(this);

            Map<String,Object> fluxItem = listFlux.get(position);
            String titre = (String)fluxItem.get("nomFlux");

            // The id is kept as the Double's text, such as "12.0", and parsed back with
            // parseDouble in onClick.
            holder.idFlux = ((Double)fluxItem.get("id")).toString();

            holder.titreflux.setTextColor(Color.parseColor(menuColor));
            int separatorcol = Color.parseColor(menuColor);
            // The separator uses menuColor at 30% of its alpha; for example, an opaque 255 becomes
            // 77.
            holder.flux_separator.setBackgroundColor(Color.argb(Math.round( Color.alpha(separatorcol) * 0.3f ), Color.red(separatorcol), Color.green(separatorcol), Color.blue(separatorcol)));

            holder.position = position;

            // Rows show logos when fluxlogo is set and names otherwise, matching the header choice
            // made in init.
            if(fluxlogo) {
                holder.logoflux.setImageDrawable(AppConfig.getInstance(LectureTheme3.this).images.get(fluxItem.get("logoappfield").toString()));
            }else{
                holder.titreflux.setText(titre);
            }

            // The selected row gets a faint dark overlay with alpha 30. Other rows are reset to
            // transparent because recycled rows keep old colours.
            if(currentFlux == ((Double)fluxItem.get("id")).intValue()) {
                holder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            }
            else{
                holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {

            drawer_layout.closeDrawer(right_view);

            // The position comes from the holder tag set in getView.
            int position = ((ViewHolderFlux)view.getTag()).position;

            // Switching streams chooses the quality for the new stream, restarts the player and
            // updates the header.
            currentStream = listFlux.get(position);
            setFluxQuality();
            restartPlayer();

            if(fluxlogo) {
                streamLogo.setImageDrawable(AppConfig.getInstance(LectureTheme3.this).images.get(fluxs.get(position).get("logoappfield").toString()));
            }else{
                streamName.setText(((ViewHolderFlux)view.getTag()).titreflux.getText());
            }

            SharedPreferences.Editor editor = preferences.edit();
            // The stored id moves the highlight; Double text such as "12.0" becomes 12.
            editor.putInt("id_flux", (int)Double.parseDouble(((ViewHolderFlux)view.getTag()).idFlux));
            editor.commit();

            //déclencher le titrage, hors du thread de l'interface
            new Thread(timerTaskTitrage).start();

            //forcer le refresh
            notifyDataSetChanged();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return listFlux.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return listFlux.size();
        }

    }

    /**
     * Per-row cache of the views, plus the stream id and the position that onClick reads back.
     */
    static class ViewHolderFlux{
        ImageView logoflux;
        TextView titreflux;
        String idFlux;
        int position;
        LinearLayout content_flux_cell;
        View flux_separator;
    }

}
