/*
 * Exposes a list of configured radio streams to media browser clients through a MediaSession, and
 * drives playback through the shared Player.player object. On creation the service either uses the
 * stored AppConfig or, in checkConfig, reads the bundled plist, fetches a configuration over
 * Webservices and stores it; either path ends in initApplication, which takes the streams of the
 * first "radio" tab, builds the browse items and queue, and starts the player. Session callbacks
 * pick activeStream and funnel into handlePlayRequest, which takes audio focus, starts playback
 * and restarts a timer that polls apiRK for the current song every 30 seconds. Player state
 * changes come back through update() as PlaybackState values, and song or station metadata is
 * pushed to the session with a cover loaded by Ion or a default cover.
 */
package com.zenrano.perfectmoods;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;

import xmlwise.Plist;

@EService
public class RadiokingAutoService extends MediaBrowserService implements Observer,
                                                                         AudioManager.OnAudioFocusChangeListener {

    /**
     * Acquired in update() when the player reports EN_LECTURE, and released on EN_ARRET, EN_ERREUR
     * or onDestroy.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Map of the selected stream, read by handlePlayRequest, the polling task and both metadata
     * builders through its "id", "nomFlux" and "urlFlux" keys.
     */
    protected Map<String, Object> activeStream;

    private static final String TAG = "RKAUTOSERVICE";

    private MediaSession mSession;
    private Bundle mSessionExtras;
    private MediaSessionCallback mMediaSessionCallback;


    /**
     * Action and extras of the intent the noisy receiver sends back to this service, so the pause
     * runs through onStartCommand.
     */
    public final static String ACTION_CMD = "com.zenrano.perfectmoods.ACTION_CMD";
    public final static String CMD_NAME = "CMD_NAME";
    public final static String CMD_PAUSE = "CMD_PAUSE";


    /**
     * streamList, streams and mPlayingQueue hold the same streams in the same order; queue ids are
     * indexes into streams, which onSkipToQueueItem relies on.
     */
    protected List<MediaBrowser.MediaItem> streamList;
    protected List<Map<String, Object>> streams;
    private List<MediaSession.QueueItem> mPlayingQueue;
    private AppConfig config;
    private API apiRK;
    private Song currentSong;
    public String packageName ;
    /**
     * Polling timer for song metadata; handlePlayRequest cancels it and creates a new one on every
     * play request.
     */
    private Timer timer;
    /**
     * Key into AppConfig's images map for the "pochettedefaut" cover; null means the bundled
     * default_cover drawable is used.
     */
    private String defaultCover = null;

    /**
     * Milliseconds the station name stays shown before setRadioTitleMetadatas swaps in the song
     * metadata.
     */
    public static final int DISPLAY_TIME_RADIO_NAME = 4000;
    /**
     * Milliseconds between two song polls by TimerTaskTitrage.
     */
    public static final int DELAY_TITRAGE = 30000;
    /**
     * Bound to the main looper; handlePlayRequest clears its pending callbacks before pushing new
     * metadata.
     */
    private final Handler handlerTrack = new Handler(Looper.getMainLooper());

    /**
     * Index into streams of the playing stream, used by skip next and previous.
     */
    private int mCurrentIndexOnQueue = 0;

    private AudioManager mAudioManager;
    /**
     * Playback state as this service last set it; onAudioFocusChange reads it to decide whether to
     * stop and whether to resume later.
     */
    private int mState;
    /**
     * Set when playback should start again once focus comes back; cleared after the first resume
     * attempt.
     */
    private boolean mPlayOnFocusGain;
    /**
     * One of the three focus constants below; starts without focus.
     */
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;


    // Type of audio focus we have:
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED  = 2;

    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both lists must exist before initStreamList adds to them.
        streamList = new ArrayList<>();
        mPlayingQueue = new ArrayList<>();

        mMediaSessionCallback = new MediaSessionCallback();
        // The session token handed to the browser service is what clients connect to; the callback
        // receives their transport controls.
        mSession = new MediaSession(this, "RadiokingAutoService");
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(mMediaSessionCallback);
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Tapping the session in a client opens LectureTheme2_.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, LectureTheme2_.class);
        PendingIntent pi =
                PendingIntent.getActivity(context, 99 /*request code*/,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);

        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        mSession.setExtras(mSessionExtras);

        // With a stored configuration the service initialises at once; otherwise checkConfig loads
        // one in the background and calls initApplication itself on success.
        config = AppConfig.getInstance(this);
        if (config == null || config.properties == null) {
            // On a pas de config, on essaye de lire le fichier plist on interroge le ws
            checkConfig();
        } else {
            // On a une config on initialise
            initApplication();
        }

    }

    public void initApplication() {
        // Read again because checkConfig may just have stored a new configuration.
        config = AppConfig.getInstance(this);
        List<Map<String,Object>> ongletsConf = (List<Map<String, Object>>) config.properties.get("onglets");


        // Récupération de la liste de flux //
        apiRK = new API("com.zenrano." + config.properties.get("bundleId"), String.valueOf(config.properties.get("idapplications")));
        // Starts empty and is replaced by the "flux" list of the first radio tab; a radio tab
        // without "flux" leaves it empty.
        streams = new ArrayList<Map<String, Object>>();
        int position = 0;
        boolean fluxtrouve = false;
        // Tabs are scanned in order and the first one of type "radio" wins; for tabs [web, radio,
        // radio] position 1 is used. Every tab examined needs a "type", and the list must contain
        // a radio tab.
        while (!fluxtrouve) {
            Map<String, Object> parametres = ongletsConf.get(position);

            if (parametres.get("type").equals("radio")) {
                for (Map.Entry<String, Object> entry : parametres.entrySet()) {
                    if (entry.getKey().equals("flux")) {
                        streams = (List<Map<String, Object>>) entry.getValue();
                    }
                    if (entry.getKey().equals("pochettedefaut")) {
                        if (entry.getValue() != null) defaultCover = entry.getValue().toString();
                    }
                }
                fluxtrouve = true;
            }
            position++;

        }

        // Must run after streams is set, since it builds the items from it.
        initStreamList();

        // Needed by tryToGetAudioFocus and giveUpAudioFocus.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        packageName = getPackageName();

        long playbackActions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackState.ACTION_PLAY;
        // Skip actions are offered only with two or more streams.
        if (streams.size() > 1) {
            playbackActions |= PlaybackState.ACTION_SKIP_TO_NEXT  | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(playbackActions);

        mSession.setPlaybackState(stateBuilder.build());
        mSession.setQueue(mPlayingQueue);

        // Runs last because it reads streams and registers the service as the player's observer.
        initPlayer();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The noisy receiver's pause command.
        if (startIntent != null && ACTION_CMD.equals(startIntent.getAction())
                && CMD_PAUSE.equals(startIntent.getStringExtra(CMD_NAME))) {
            // Pause and stop share the same path in the callback.
            mMediaSessionCallback.onPause();
        }

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Releases what onCreate and playback started; the service is not restarted after this.
        if (timer != null) {
            timer.cancel();
        }
        // Stops the shared player from calling update on this destroyed service.
        Player.player.deleteObserver(this);
        unregisterAudioNoisyReceiver();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        mSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id with no extras.
        return new BrowserRoot("root", null);
    }



    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowser.MediaItem>> result) {
        // The list is flat: the same stream items are sent for any parent id.
        result.sendResult(streamList);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // First the focus value is updated, then the block below acts on it. Example: a transient
        // loss while playing sets NO_DUCK and mPlayOnFocusGain, so the player stops; a later GAIN
        // sets FOCUSED, restores volume and calls play once because the media player is not
        // playing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we were playing and cannot duck, resume playback once focus comes back.
            if (mState == PlaybackState.STATE_PLAYING && !canDuck) {
                mPlayOnFocusGain = true;
            }
        }

        // Without focus and without ducking, playback stops only if the state is playing.
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (mState == PlaybackState.STATE_PLAYING) {
                Player.player.stop();
            }
        } else {
            // A duckable loss lowers the volume to 0.2 instead of stopping.
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (Player.player.getMediaPlayer() != null) {
                    Player.player.getMediaPlayer().setVolume(VOLUME_DUCK, VOLUME_DUCK);
                }
            } else if (Player.player.getMediaPlayer() != null) {
                Player.player.getMediaPlayer().setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }

            // The resume runs once, then the flag is cleared.
            if (mPlayOnFocusGain) {
                if (Player.player.getMediaPlayer() != null && !Player.player.getMediaPlayer().isPlaying()) {
                    Player.player.play();
                }
                mPlayOnFocusGain = false;
            }
        }


    }

    @Override
    public void update(Observable o, Object arg) {

        // Search play is advertised only here, so clients see it once the player first reports a
        // state.
        long playbackActions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackState.ACTION_PLAY_FROM_SEARCH|
                PlaybackState.ACTION_PLAY;
        if (streams.size() > 1) {
            playbackActions |= PlaybackState.ACTION_SKIP_TO_NEXT  | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        // arg must be a PlayerState; a null arg throws when switched on.
        switch ((PlayerState) arg) {
            case INITIALISE :
                stateBuilder.setState(PlaybackState.STATE_STOPPED,0,1);
                break;
            case CHARGEMENT :
                stateBuilder.setState(PlaybackState.STATE_BUFFERING,0,1);
                break;
            case EN_LECTURE :
                // Position is 0 in every case; for the playing state the speed is 0 as well.
                stateBuilder.setState(PlaybackState.STATE_PLAYING,0,0);
                playbackActions |= PlaybackState.ACTION_PAUSE;
                // A full Wi-Fi lock keeps the radio connection up while the stream plays.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "playRadioLock");
                wifiLock.acquire();
                break;
            case EN_ARRET :
                stateBuilder.setState(PlaybackState.STATE_PAUSED,0,1);
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                break;
            case EN_ERREUR:
                stateBuilder.setState(PlaybackState.STATE_ERROR,0,1);
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                break;
            // Other states publish the actions with no state set.
            default:
                break;
        }

        stateBuilder.setActions(playbackActions);
        mSession.setPlaybackState(stateBuilder.build());
    }

    // Initialise les data du player
    private void initPlayer() {
        // Registered before the flux is set so update sees the player's states from here on.
        Player.player.addObserver(this);

        // Only streams with a titling type other than "aucun" qualify; if none do, no flux is
        // loaded and no timer starts, and a plain play starts the first stream.
        activeStream = getFirstAvailableStream();
        // An empty Song gives the polling task's equals check a non-null value to compare against.
        currentSong = new Song();
        if (activeStream != null) {
            // Chargement du flux
            Player.player.setFlux(new Flux(activeStream.get("urlFlux").toString()));

            // Démarrage du timer
            timer = new Timer(true);
            // The timer thread is a daemon; the first poll runs at once, then every 30 seconds.
            timer.scheduleAtFixedRate(new TimerTaskTitrage(),
                    0, DELAY_TITRAGE);
        } else if (streams.size() > 0) {
            // Without a polled stream the first stream is selected but nothing is loaded and no
            // timer starts.
            activeStream = streams.get(0);
        }
    }


    // Construit la liste des streams sous la forme de mediaItems et de la file de lecture
    private void initStreamList() {
        // Queue ids run 0, 1, 2… in stream order, so a queue id equals the stream's index.
        int counter = 0;
        for (Map<String, Object> stream : streams) {
            // Every stream needs non-null "nomFlux" and "id"; the media id is the id as a string,
            // which retrieveStream matches on.
            MediaBrowser.MediaItem item =
                    new MediaBrowser.MediaItem(new MediaDescription.Builder()
                            .setTitle(stream.get("nomFlux").toString())
                            .setMediaId(stream.get("id").toString())
                            .build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);

            MediaMetadata itemMM = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, stream.get("id").toString())
                    .putString(MediaMetadata.METADATA_KEY_TITLE, stream.get("nomFlux").toString())
                    .build();
            MediaSession.QueueItem queueItem = new MediaSession.QueueItem(itemMM.getDescription(), counter++);
            mPlayingQueue.add(queueItem);

            streamList.add(item);
        }
    }

    private final class MediaSessionCallback extends MediaSession.Callback {

        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // Works because queue ids are stream indexes; an id at or past the end updates the
            // index but plays nothing.
            mCurrentIndexOnQueue = (int) queueId;
            if (streams.size() > queueId) {
                activeStream = streams.get(mCurrentIndexOnQueue);
                handlePlayRequest();
            }
        }

        /**
         * Seeking is ignored.
         */
        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id is matched against each stream's "id" string.
            activeStream = retrieveStream(mediaId);
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            // Pause reports STOPPED and does the same as onStop.
            mState = PlaybackState.STATE_STOPPED;
            Player.player.stop();
            giveUpAudioFocus();
            unregisterAudioNoisyReceiver();
        }

        @Override
        public void onStop() {
            mState = PlaybackState.STATE_STOPPED;
            Player.player.stop();
            giveUpAudioFocus();
            unregisterAudioNoisyReceiver();
        }

        @Override
        public void onSkipToNext() {
            // Wraps at the end: with 3 streams, index 2 goes to 3 and resets to 0.
            mCurrentIndexOnQueue++;

            if (mCurrentIndexOnQueue == streams.size()) {
                mCurrentIndexOnQueue = 0;
            }
            activeStream = streams.get(mCurrentIndexOnQueue);

            handlePlayRequest();
        }

        @Override
        public void onSkipToPrevious() {
            // Wraps at the start: index 0 goes to -1 and becomes size - 1.
            mCurrentIndexOnQueue--;
            if (mCurrentIndexOnQueue < 0) {
                mCurrentIndexOnQueue = streams.size()-1;
            }
            activeStream = streams.get(mCurrentIndexOnQueue);

            handlePlayRequest();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
           
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Reported as connecting while a stream is looked up.
            mState = PlaybackState.STATE_CONNECTING;
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Map<String, Object> closetStream = null;
            int minDistance = Integer.MAX_VALUE;

            // Searches focused on album, artist, song or genre find no stream and end in the error
            // state.
            if ((!params.isAlbumFocus) && (!params.isArtistFocus) && (!params.isSongFocus) && (!params.isGenreFocus)) {
                // The generic play word plays the current stream.
                if ("lecture".equals(query)) {
                    closetStream = activeStream;
                } else {
                    for (Map<String, Object> item : streams) {
                        // Picks the stream name with the smallest case-sensitive edit distance
                        // under 15; ties keep the earlier stream. Example: "rock fm" is 3 from
                        // "Rock FM" (three case changes) and 7 from "Jazz", so "Rock FM" plays.
                        int levensheinDistance = levenshteinDistance(query, item.get("nomFlux").toString());
                        if ((levensheinDistance < 15) && (levensheinDistance < minDistance)) {
                            closetStream = item;
                            minDistance = levenshteinDistance(query, item.get("nomFlux").toString());
                        }
                    }
                }
            }

            if (closetStream != null) {
                activeStream = closetStream;
                handlePlayRequest();
            } else {
                // No match stops the player and reports the search error message.
                setErrorState(getString(R.string.error_search));
            }
        }

    }

    // Gere la Lecture/Pause du player
    private void handlePlayRequest() {
        // The session is activated so clients show it as the current player.
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        // Set before requesting focus, so playback resumes if focus is lost and regained.
        mPlayOnFocusGain = true;

        // Playback starts even if the focus request is not granted; mAudioFocus then keeps its old
        // value.
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        Player.player.setFlux(new Flux(activeStream.get("urlFlux").toString()));
        Player.player.play();
        // Next and previous count from the stream that plays, however it was chosen.
        mCurrentIndexOnQueue = streams.indexOf(activeStream);
        mState = PlaybackState.STATE_PLAYING;

        // The old poll is cancelled so only one timer polls; purge drops its cancelled task.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        handlerTrack.removeCallbacksAndMessages(null);

        // Shows the station name with the default cover and resets currentSong, so the next poll
        // republishes the song even if it is unchanged.
        setRadioTitleMetadatas(null);

        // Démarrage du timer
        timer = new Timer(true);
        // The first poll waits 2000 ms, then repeats every 30 seconds.
        timer.scheduleAtFixedRate(new TimerTaskTitrage(),
                2000, DELAY_TITRAGE);
    }

    /**
     * Runs on the timer's thread and reads activeStream at each run, so a stream change affects
     * the next poll.
     */
    private class TimerTaskTitrage extends TimerTask {

        @Override
        public void run() {
            Map<String,String> mapflux = new HashMap<String,String>();
            mapflux.put("flux_id",String.valueOf(activeStream.get("id")));

            // No poll while the player is in error.
            if (Player.player.state() != PlayerState.EN_ERREUR) {
                Song new_titrage = apiRK.getTitrage(mapflux);
                // Without an answer the metadata falls back to the station name and default cover.
                if (new_titrage == null) {
                    updateMetadatas(null);
                } else if (!currentSong.equals(new_titrage)) {
                    currentSong = new_titrage;
                    if (currentSong != null) {
                        String image;
                        // The song's own cover is used; otherwise apiRK.getPochette is asked with
                        // the song and stream id.
                        if (currentSong.pochette != null) { image = currentSong.pochette;} else { image = apiRK.getPochette(currentSong, String.valueOf(activeStream.get("id"))); }
                        if (image != null){
                            try {
                                currentSong.pochette = image;
                            } catch (Exception e) {
                                currentSong.pochette = null;
                            }
                        } else {
                            currentSong.pochette = null;
                        }
                    }
                    updateMetadatas(currentSong);
                }
            }
        }
    }

    // Retrouve le stream correspondent à l'id
    private Map<String, Object> retrieveStream(String mediaId) {
        // The loop does not stop at a match, so with duplicate ids the last one wins; no match
        // returns null.
        Map<String, Object> stream = null;

        for (Map<String, Object> item : streams) {
            if (Objects.equals(item.get("id").toString(), mediaId)) stream = item;
        }

        return stream;
    }

    // Renvoie le premier titrage trouvé dans la liste des streams
    private Map<String, Object> getFirstAvailableStream() {
        // Returns the first stream whose "typeTitrage" is set and not "aucun"; for types [aucun,
        // null, x] the third stream is returned, and null if none qualify.
        Map<String, Object> stream = null;

        for (Map<String, Object> item : streams) {
            if ((item.get("typeTitrage") != null) && (!item.get("typeTitrage").equals("aucun"))) {
                stream = item;
                break;
            }
        }

        return stream;
    }

    private void updateMetadatas(final Song song) {
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        // The title falls back to the station name and the artist to an empty string.
        final MediaMetadata.Builder track = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, activeStream.get("id").toString())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, (song != null && song.artiste != null) ? song.artiste : "")
                .putString(MediaMetadata.METADATA_KEY_TITLE, (song != null && song.titre != null) ? song.titre : activeStream.get("nomFlux").toString());

        if (song != null) {
            // The cover loads asynchronously; on success a mutable copy of the bitmap is stored,
            // on failure the default cover, and the metadata is published from the callback.
            Ion.with(this)
                    .load(song.pochette)
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null) {
                                track.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, result.copy(result.getConfig(), true));
                            } else {

                                track.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, defaultCoverBitmap());
                            }
                            mSession.setMetadata(track.build());
                        }
                    });
        }

        // With no song or no cover URL the metadata is published at once with the default cover;
        // for a song, the Ion callback may publish again later.
        if (song == null || song.pochette == null) {
            track.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, defaultCoverBitmap());
            mSession.setMetadata(track.build());
        }
    }

    private void setRadioTitleMetadatas(final Song activeSong) {
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        // The station name goes in the artist slot, with the default cover.
        final MediaMetadata.Builder track = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, activeStream.get("id").toString())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, activeStream.get("nomFlux").toString())
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, defaultCoverBitmap());

        if (activeSong != null) {
            // With a song, its title and cover URL are shown, and after 4000 ms updateMetadatas
            // replaces this with the full song metadata.
            track.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI,activeSong.pochette);
            track.putString(MediaMetadata.METADATA_KEY_TITLE, activeSong.titre);
            // A Handler created here runs its callback on the calling thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMetadatas(activeSong);
                }
            }, DISPLAY_TIME_RADIO_NAME);
        } else {
            track.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, defaultCoverBitmap());
        }
        mSession.setMetadata(track.build());
        // Resetting currentSong makes the next poll treat its answer as a new song.
        currentSong = new Song();
    }

    private Bitmap defaultCoverBitmap() {
        // The configured cover must be stored in AppConfig's images as a BitmapDrawable; without
        // one the bundled default_cover is decoded.
        if (defaultCover != null) {

            return ((BitmapDrawable) AppConfig.getInstance(this).images.get(defaultCover)).getBitmap();
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
    }


    /**
     * Reads application.plist from the assets, fetches status and configuration over Webservices
     * with its idapplications, stores it and calls initApplication. Lines are joined without
     * newlines before parsing; any read or parse failure shows the configuration error and stops.
     */
    @Background
    protected void checkConfig() {
        AssetManager assetManager =getAssets();
        String idapplications;
        try {
            InputStream is = assetManager.open("application.plist");

            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String content = "";
            String line;
            while ((line = r.readLine()) != null) {
                content += line;
            }
            is.close();

            Map<String, Object> configApplication =  Plist.fromXml(content);
            idapplications = (String) configApplication.get("idapplications");
        } catch (Exception e) {
            confError();
            return;
        }

        Map<String,String> infos = Webservices.getStatus(idapplications, getApplicationContext());
        String plist = Webservices.getPlist(idapplications, getApplicationContext());
        AppConfig config = AppConfig.getInstance(this);
        // initApplication runs only if the fetched plist was stored.
        boolean write = config.storePlist(plist);
        if (!write) {
            confError();
        } else {
            // With no status answer there is no date to store.
            if (infos != null) {
                String dateDerniereMaj = infos.get("dateDerniereMaj");
                // The date from the status answer is saved under "date_derniere_maj_phone"; commit
                // writes synchronously, which suits this background thread.
                SharedPreferences settings = getSharedPreferences("radiokingpreferences",MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("date_derniere_maj_phone", dateDerniereMaj);
                editor.commit();
            }
            initApplication();
        }

    }

    private void setErrorState(String errorMsg) {
        // The player is stopped before the error state is published.
        Player.player.stop();

        long playbackActions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackState.ACTION_PLAY;
        if (streams.size() > 1) {
            playbackActions |= PlaybackState.ACTION_SKIP_TO_NEXT  | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(playbackActions);

        stateBuilder.setErrorMessage(errorMsg);

        mState = PlaybackState.STATE_ERROR;
        // The error state carries the message and the elapsed-realtime timestamp, with the same
        // actions as at start-up.
        stateBuilder.setState(mState, 0, 1.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(stateBuilder.build());
    }


    /**
     * Edit distance using two rows sized by lhs, one row per character of rhs. Example: "kitten"
     * and "sitting" give 3. An empty rhs returns lhs's length and an empty lhs returns rhs's
     * length.
     */
    public int levenshteinDistance(CharSequence lhs, CharSequence rhs) {
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in String s0
        for (int i = 0; i < len0; i++) cost[i] = i;

        // dynamicaly computing the array of distances

        // transformation cost for each letter in s1
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in String s1
            newcost[0] = j;

            // transformation cost for each letter in s0
            for(int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                // cost holds the previous row and newcost the row being filled.
                int cost_insert  = cost[i] + 1;
                int cost_delete  = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost; cost = newcost; newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }

    private void confError() {
        // Only the metadata shows the error; the playback state is left as it was.
        MediaMetadata.Builder track = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.unable_app_config))
                .putString(MediaMetadata.METADATA_KEY_TITLE, getString(R.string.error));
        mSession.setMetadata(track.build());
    }

    private void tryToGetAudioFocus() {
        // Full focus on the music stream is requested only when not already held; a refused
        // request leaves the state unchanged.
        if (mAudioFocus != AUDIO_FOCUSED) {
            int result =
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void giveUpAudioFocus() {
        // Focus is marked lost only if it was held and the system grants the abandon.
        if (mAudioFocus == AUDIO_FOCUSED && mAudioManager.abandonAudioFocus(this)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Becoming noisy is sent when audio is about to move to the device speaker; a pause is routed
     * through onStartCommand only while the player is playing.
     */
    private BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (Player.player.playing()) {
                    Intent i = new Intent(context, RadiokingAutoService.this.getClass());
                    i.setAction(RadiokingAutoService.ACTION_CMD);
                    i.putExtra(RadiokingAutoService.CMD_NAME, RadiokingAutoService.CMD_PAUSE);
                    startService(i);
                }
            }
        }
    };

     IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Guards both methods so repeated calls register once and unregister only what was registered,
     * since unregistering an unknown receiver throws.
     */
    private volatile boolean receiverRegistered;

    private void registerAudioNoisyReceiver() {
        if (!receiverRegistered) {
            registerReceiver(mAudioNoisyReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(mAudioNoisyReceiver);
            receiverRegistered = false;
        }
    }

}
