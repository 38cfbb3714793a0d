/*
 * Checks what a car sees and can do with the media browser service, by making the same binder
 * calls a car head unit makes. Each test builds one or more Car objects. Each Car wraps the
 * platform session manager in reflective proxies, so the session the service creates records what
 * it publishes and passes controller commands straight to the session callback. The services list
 * is shared: each Car adds the service it created, tests reach into it by index, and stopServices
 * tears them all down after every test. The await helper polls a supplier through the inherited
 * waitFor until the published value matches.
 */
package com.zenrano.perfectmoods;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import sampleserver.SampleServer;

import static android.media.MediaMetadata.METADATA_KEY_ARTIST;
import static android.media.MediaMetadata.METADATA_KEY_MEDIA_ID;
import static android.media.MediaMetadata.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android Auto service, driven as a car drives it: it binds the service, browses its root with
 * a MediaBrowser and sends its commands through a MediaController on the session token.
 */
public class AutoServiceTest extends AppTestCase {

    /**
     * Robolectric's application, used by every Car, by the broadcast tests and by the shadow
     * checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service a Car created in this test, in creation order, so index 0 is the first Car's
     * service.
     */
    private final List<ServiceController<RadiokingAutoService_>> services = new ArrayList<>();

    /** Stops this test's services, and their title polls that would go on into the next test. */
    @After
    public void stopServices() throws Exception {
        // The timer is private, so it is read by reflection; getDeclaredField only finds fields
        // declared on RadiokingAutoService itself, not on the generated subclass.
        Field timer = RadiokingAutoService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        for (ServiceController<RadiokingAutoService_> service : services) {
            // The static Player outlives the test, so each service is removed from its observers
            // before it is destroyed.
            Player.player.deleteObserver(service.get());
            // The timer may be null, so it is checked before being cancelled; cancelling keeps its
            // thread from running into the next test.
            if (timer.get(service.get()) != null) {
                ((Timer) timer.get(service.get())).cancel();
            }
            service.destroy();
        }
        // Empties the running-services list each Car set, so the next test starts with no service
        // listed.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(new ArrayList<>());
    }

    /**
     * Covers the browse list, the reserved action slots, the skip actions and the launch intent
     * the session publishes, then each transport command and the metadata it brings.
     */
    @Test
    public void carBrowsesPlaysSkipsAndPausesTheStreamsWithTheirTitles() throws Exception {
        launch("theme1");
        Car car = new Car();
        // Each item reads as media id then title; ids such as 2.0 are what playFromMediaId and
        // shown use below.
        assertEquals(Arrays.asList("1.0 Horizon Direct", "2.0 Horizon Jazz", "3.0 Horizon Parole"), car.browse());
        // published returns the argument of the latest call of that name, so this is the latest
        // extras bundle.
        Bundle slots = car.published("setExtras");
        for (String action : new String[]{"QUEUE", "SKIP_TO_NEXT", "SKIP_TO_PREVIOUS"}) {
            assertTrue(action, slots.getBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_" + action));
        }
        // The published actions are masked down to the two skip bits, so other enabled actions do
        // not affect the check.
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS,
                car.<PlaybackState>published("setPlaybackState").getActions()
                        & (PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS));
        // shadowOf exposes the intent the PendingIntent wraps, so the check is on the class name
        // of the activity it opens.
        assertEquals(LectureTheme2_.class.getName(), shadowOf(car.<PendingIntent>published("setLaunchPendingIntent"))
                .getSavedIntent().getComponent().getClassName());
        // Before any command, the first stream with titles shows its current song.
        car.awaitSong("theme1", 1);

        car.controls.playFromMediaId("2.0", null);
        car.shown("2.0", METADATA_KEY_ARTIST, "Horizon Jazz");
        // The shared player's data source shows that the stream itself changed, not only its
        // metadata.
        assertEquals(DataSource.toDataSource("https://localhost/theme1/media/jazz.wav"),
                shadowOf(Player.player.getMediaPlayer()).getDataSource());
        car.awaitState(PlaybackState.STATE_PLAYING);
        // Stream 2's playlist file decides which titles count as its current song.
        car.awaitSong("theme1", 2);

        // next counts from the stream picked
        car.controls.skipToNext();
        car.shown("3.0", METADATA_KEY_ARTIST, "Horizon Parole");
        // This stream has no titles: its name stands as the title.
        car.shown("3.0", METADATA_KEY_TITLE, "Horizon Parole");
        car.controls.pause();
        car.awaitState(PlaybackState.STATE_PAUSED);
        car.controls.play();
        car.awaitState(PlaybackState.STATE_PLAYING);
        assertEquals(DataSource.toDataSource("https://localhost/theme1/media/parole.wav"),
                shadowOf(Player.player.getMediaPlayer()).getDataSource());

        // Next from the last stream wraps round to the first, and previous from the first wraps
        // back to the last.
        car.controls.skipToNext();
        car.shown("1.0", METADATA_KEY_ARTIST, "Horizon Direct");
        car.controls.skipToPrevious();
        car.shown("3.0", METADATA_KEY_ARTIST, "Horizon Parole");
        // Queue item 1 brings stream 2.0, the second stream, so queue positions count from zero.
        car.controls.skipToQueueItem(1);
        car.shown("2.0", METADATA_KEY_ARTIST, "Horizon Jazz");
    }

    @Test
    public void voiceSearchPlaysTheNearestStreamNameUnlessItAimsAtSomethingElseOrIsTooFar() throws Exception {
        launch("theme1");
        Car car = new Car();
        car.controls.playFromSearch("horizon jazz", null);
        car.shown("2.0", METADATA_KEY_ARTIST, "Horizon Jazz");
        car.awaitState(PlaybackState.STATE_PLAYING);

        // A phrase close to no stream name must publish the search error state rather than play
        // anything.
        car.controls.playFromSearch("les informations régionales de la matinée", null);
        car.awaitError();

        car.controls.playFromSearch("horizon direct", null);
        car.awaitState(PlaybackState.STATE_PLAYING);
        // An artist focus aims the query at something other than a stream, so even an exact stream
        // name fails.
        Bundle artist = new Bundle();
        artist.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        car.controls.playFromSearch("horizon jazz", artist);
        car.awaitError();

        // The generic play word plays the current stream again.
        car.controls.playFromSearch("lecture", null);
        car.awaitState(PlaybackState.STATE_PLAYING);
        // The failed artist search left the stream unchanged, so the generic word plays the direct
        // stream again.
        assertEquals(DataSource.toDataSource("https://localhost/theme1/media/direct.wav"),
                shadowOf(Player.player.getMediaPlayer()).getDataSource());
    }

    @Test
    public void playWithNoStreamTitlesPlaysTheFirstStream() throws Exception {
        // The config is rewritten so no stream has titles before the app is started by hand below
        // and loads it.
        SampleServer.start(DATA.toFile(), "theme1");
        Path config = dataCopy().resolve("theme1/config.json");
        Files.write(config, config("theme1").replace("\"typeTitrage\": \"api\"", "\"typeTitrage\": \"aucun\"")
                .getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        startNextScreen();
        Car car = new Car();
        // A plain play with no stream picked yet must fall back to the first stream.
        car.controls.play();
        car.awaitState(PlaybackState.STATE_PLAYING);
        assertEquals(DataSource.toDataSource("https://localhost/theme1/media/direct.wav"),
                shadowOf(Player.player.getMediaPlayer()).getDataSource());
    }

    @Test
    public void unpluggedHeadphonesPauseTheCarsStream() throws Exception {
        launch("theme1");
        Car car = new Car();
        car.controls.playFromMediaId("2.0", null);
        car.awaitState(PlaybackState.STATE_PLAYING);
        // Earlier starts are cleared, so the next started service is the one the noisy broadcast
        // caused.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // What the system does with the receiver's command: it hands it to the service it names.
        Intent pause = shadowOf(app).getNextStartedService();
        assertNotNull("no pause command", pause);
        assertNotNull(app.getPackageManager().resolveService(pause, 0));
        // Hands the intent to the service already created, with start id 1, since Robolectric does
        // not deliver it by itself.
        services.get(0).withIntent(pause).startCommand(0, 1);
        car.awaitState(PlaybackState.STATE_PAUSED);
    }

    @Test
    public void destroyedServiceReleasesItsPollObserverReceiverAndWifiLock() throws Exception {
        launch("theme1");
        int observers = Player.player.countObservers();
        Car car = new Car();
        car.controls.playFromMediaId("2.0", null);
        car.awaitState(PlaybackState.STATE_PLAYING);
        RadiokingAutoService service = services.get(0).get();
        // The service is destroyed while the stream plays, so the poll, the observer and the Wi-Fi
        // lock are all live when it releases them.
        services.get(0).destroy();

        // The count taken before the Car was built must come back, which shows the service removed
        // itself from the player.
        assertEquals(observers, Player.player.countObservers());
        Field wifiLock = RadiokingAutoService.class.getDeclaredField("wifiLock");
        wifiLock.setAccessible(true);
        // The lock field is private, so it is read by reflection from the instance kept before
        // destroy.
        assertFalse(((WifiManager.WifiLock) wifiLock.get(service)).isHeld());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // With the receiver unregistered, the noisy broadcast must start no service.
        assertNull(shadowOf(app).getNextStartedService());
        Field timer = RadiokingAutoService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so a normal
        // return means the poll is still running.
        try {
            ((Timer) timer.get(service)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the title poll goes on");
        } catch (IllegalStateException cancelled) {
            // the timer was cancelled
        }
    }

    @Test
    public void withNoStoredConfigurationTheServiceFetchesOneOrShowsTheError() throws Exception {
        // The server starts on a station with no configuration, so the first Car's service cannot
        // fetch one.
        SampleServer.start(DATA.toFile(), "aucune");
        Car unknown = new Car();
        // The error metadata has no media id, hence the null id; its artist line carries the
        // config error text.
        unknown.shown(null, METADATA_KEY_ARTIST, app.getString(R.string.unable_app_config));
        assertEquals(app.getString(R.string.error), unknown.<MediaMetadata>published("setMetadata").getString(METADATA_KEY_TITLE));
        // With no configuration the root still answers, with an empty list.
        assertEquals(Collections.emptyList(), unknown.browse());

        // Setting the station property makes the server answer the second Car's service with the
        // theme2 configuration.
        System.setProperty(SampleServer.STATION, "theme2");
        Car car = new Car();
        car.awaitSong("theme2", 4);
        assertEquals(Arrays.asList("4.0 Ondes Douces", "5.0 Ondes Douces Soirée"), car.browse());
    }

    /** Runs the main looper until value gives something shown, for 30 s at most; returns it. */
    private static <T> T await(Supplier<T> value, Predicate<T> shown) throws Exception {
        // Keeps the last supplied value so a timeout can report it; a lambda cannot assign a local
        // variable, hence the AtomicReference.
        AtomicReference<T> last = new AtomicReference<>();
        try {
            waitFor(30, () -> {
                last.set(value.get());
                // null counts as not shown yet, so suppliers return null to keep waiting, and
                // shown is never tested on null.
                return last.get() != null && shown.test(last.get());
            });
        } catch (AssertionError notShown) {
            // The timeout is wrapped again so its message gives the last value seen.
            throw new AssertionError("not shown, last: " + last.get(), notShown);
        }
        return last.get();
    }

    /**
     * A car bound to a newly created service. Robolectric has no session service, so this stands
     * in for its part between the car and the session: it keeps what the session publishes and
     * hands the controller's commands to the session's callback.
     */
    private class Car {
        /**
         * Argument of the latest recorded session call, by method name; synchronized so session
         * calls and test reads do not clash.
         */
        final Map<String, Object> published = Collections.synchronizedMap(new HashMap<>());
        /** Every metadata published, in order, and how many of them the test has gone past. */
        final List<MediaMetadata> metadata = Collections.synchronizedList(new ArrayList<>());
        /**
         * Index in metadata of the first entry not yet matched; only shown moves it forward.
         */
        int seen;
        /**
         * The callback the service passed to createSession; controller commands are invoked on it
         * directly.
         */
        ISessionCallback session;
        final MediaBrowser browser;
        final MediaController.TransportControls controls;

        /**
         * The manager is wrapped before the service is created, so any session the service creates
         * goes through the proxy.
         */
        Car() throws Exception {
            MediaSessionManager manager = app.getSystemService(MediaSessionManager.class);
            // mService is the manager's private binder; replacing it on this manager instance
            // affects every session created through it afterwards.
            Field service = MediaSessionManager.class.getDeclaredField("mService");
            service.setAccessible(true);
            ISessionManager system = (ISessionManager) service.get(manager);
            service.set(manager, proxy(ISessionManager.class, (p, method, args) -> {
                // Each call reaches the real manager first, so the session is still created as
                // usual.
                Object answer = method.invoke(system, args);
                if (method.getName().equals("createSession")) {
                    // The callback is the second argument of createSession.
                    session = (ISessionCallback) args[1];
                    return recorded((ISession) answer);
                }
                return answer;
            }));

            // create only runs onCreate; the binding is wired by hand below.
            ServiceController<RadiokingAutoService_> created = Robolectric.buildService(RadiokingAutoService_.class).create();
            services.add(created);
            ComponentName component = new ComponentName(app, RadiokingAutoService_.class);
            // Running as on a device, where the activity manager lists it (Ion loads covers only for running services).
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = component;
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
            // Maps the component to the binder onBind returns for the browser interface, so
            // connect reaches this service instance.
            shadowOf(app).setComponentNameAndServiceForBindService(component,
                    created.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
            browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
            browser.connect();
            // The session token can only be read once the browser is connected, so the controller
            // is built after this wait.
            await(() -> browser.isConnected() ? browser : null, connected -> true);
            controls = new MediaController(app, browser.getSessionToken()).getTransportControls();
        }

        /**
         * Records what the session publishes and swaps its controller for a commanding proxy;
         * every call is still forwarded to the real session.
         */
        private ISession recorded(ISession system) {
            return proxy(ISession.class, (p, method, args) -> {
                if (method.getName().equals("getController")) {
                    return commanding((ISessionController) method.invoke(system, args));
                }
                // Only these four calls are recorded, and each keeps just its latest argument.
                if (Arrays.asList("setMetadata", "setPlaybackState", "setExtras", "setLaunchPendingIntent").contains(method.getName())) {
                    published.put(method.getName(), args[0]);
                }
                if (method.getName().equals("setMetadata")) {
                    metadata.add((MediaMetadata) args[0]);
                }
                return method.invoke(system, args);
            });
        }

        /** A command such as next(package) reaches the session as onNext(package, pid, uid). */
        private ISessionController commanding(ISessionController system) {
            return proxy(ISessionController.class, (p, method, args) -> {
                // skipToQueueItem's callback is onSkipToTrack, so it is renamed; other names only
                // gain the on prefix and are matched ignoring case, e.g. play becomes onplay,
                // which matches onPlay.
                String command = "on" + (method.getName().equals("skipToQueueItem") ? "SkipToTrack" : method.getName());
                for (Method on : ISessionCallback.class.getMethods()) {
                    // The callback with two more parameters than the command takes is chosen;
                    // calls with null args or with no match go to the real controller.
                    if (args != null && on.getName().equalsIgnoreCase(command) && on.getParameterCount() == args.length + 2) {
                        List<Object> call = new ArrayList<>(Arrays.asList(args));
                        // pid and uid go in after the first argument, the package, as in the
                        // callback's signature.
                        call.addAll(1, Arrays.asList(Process.myPid(), Process.myUid()));
                        return on.invoke(session, call.toArray());
                    }
                }
                return method.invoke(system, args);
            });
        }

        @SuppressWarnings("unchecked")
        <T> T published(String call) {
            // Unchecked cast: a caller asking for the wrong type gets a ClassCastException where
            // the value is used.
            return (T) published.get(call);
        }

        /**
         * Waits until the session publishes, after the last metadata already gone past, the stream's
         * metadata that shows; then goes past it. Covers loaded late may still publish an older song.
         */
        void shown(String mediaId, Predicate<MediaMetadata> shows) throws Exception {
            // Only entries after seen are scanned, so a match used by an earlier step cannot
            // satisfy a later one; null keeps await waiting.
            await(() -> {
                for (int i = seen; i < metadata.size(); i++) {
                    if (Objects.equals(mediaId, metadata.get(i).getString(METADATA_KEY_MEDIA_ID)) && shows.test(metadata.get(i))) {
                        // The next shown call starts after this match, e.g. a match at index 4
                        // sets seen to 5.
                        seen = i + 1;
                        return true;
                    }
                }
                return null;
            }, found -> true);
        }

        void shown(String mediaId, String key, String text) throws Exception {
            // A missing key gives null, which never equals the text, so that entry does not match.
            shown(mediaId, shown -> text.equals(shown.getString(key)));
        }

        /** Waits until the stream's current song (one of its playlist, by the server's clock) is shown. */
        void awaitSong(String station, int flux) throws Exception {
            List<Map<String, Object>> playlist;
            // The playlist is read from the test data, which holds every song this stream may be
            // showing.
            try (FileReader json = new FileReader(DATA.resolve(station + "/playlists/" + flux + ".json").toFile())) {
                // Gson turns the JSON array into a list of maps, so title and artist are compared
                // as strings.
                playlist = new Gson().fromJson(json, List.class);
            }
            // Title and artist must both match the same song; the media id is the stream number
            // followed by .0.
            shown(flux + ".0", shown -> playlist.stream().anyMatch(song -> song.get("title").equals(shown.getString(METADATA_KEY_TITLE))
                    && song.get("artist").equals(shown.getString(METADATA_KEY_ARTIST))));
        }

        void awaitState(int state) throws Exception {
            // Only the latest published state is checked, not a history as shown keeps for
            // metadata.
            await(() -> this.<PlaybackState>published("setPlaybackState"), shown -> shown.getState() == state);
        }

        void awaitError() throws Exception {
            // The typed lambda parameter makes T a PlaybackState for the generic published call.
            PlaybackState error = await(() -> published("setPlaybackState"),
                    (PlaybackState shown) -> shown.getState() == PlaybackState.STATE_ERROR);
            // The error must carry the search error text, and the player must not be left playing.
            assertEquals(app.getString(R.string.error_search), error.getErrorMessage().toString());
            assertNotEquals(PlayerState.EN_LECTURE, Player.player.state());
        }

        List<String> browse() throws Exception {
            AtomicReference<List<String>> items = new AtomicReference<>();
            // Subscribes to the root; the callback fills items once, and await returns as soon as
            // it is non-null.
            browser.subscribe(browser.getRoot(), new MediaBrowser.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                    List<String> loaded = new ArrayList<>();
                    for (MediaBrowser.MediaItem item : children) {
                        // Every child must be playable.
                        assertTrue(item.isPlayable());
                        loaded.add(item.getMediaId() + " " + item.getDescription().getTitle());
                    }
                    items.set(loaded);
                }
            });
            return await(items::get, loaded -> true);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A proxy for one interface, loaded by that interface's class loader; every call goes to
        // handler.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
