package com.zenrano.perfectmoods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import sampleserver.AppStart;
import sampleserver.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each starts with no configuration stored and a fresh one in memory (the
 * AppConfig singleton outlives a test in its sandbox) and reaches the app through the sample
 * server, as AppStart does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    /** The sample server's data. */
    protected static final Path DATA = Paths.get("stubs/server/data").toAbsolutePath();

    @Before
    public void forgetConfiguration() throws Exception {
        // Clears the AppConfig singleton by reflection, so that getInstance builds a new one.
        Field config = AppConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        // Made anew for this test's app, as the app's first call makes it: an earlier test's late
        // work then finds this one and cannot bring back that test's configuration.
        AppConfig.getInstance(RuntimeEnvironment.getApplication());
        AppStart.device();
    }

    /** Stops the timers of this test's screens: they would go on posting to the next test's main looper. */
    @After
    public void stopTimers() throws Exception {
        for (Stage stage : Stage.values()) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                // getDeclaredFields gives only one class's fields, so each superclass up to
                // Activity is walked too.
                for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        field.setAccessible(true);
                        // Every field is read, but only Timer and TimerTask values are acted on.
                        Object timer = field.get(screen);
                        // Cancelling stops later runs but does not wait for one already under way.
                        if (timer instanceof Timer) {
                            ((Timer) timer).cancel();
                        } else if (timer instanceof TimerTask) {
                            ((TimerTask) timer).cancel();
                            // Waits for a title poll under way (its run is synchronized): what it
                            // posts then goes with this test's looper.
                            synchronized (timer) {
                            }
                        }
                    }
                }
            }
        }
    }

    /** The server reads its own data again (a test may have pointed it at a copy). */
    @After
    public void originalData() {
        System.setProperty(SampleServer.DATA, DATA.toString());
    }

    /** The first tab's screen of a station, reached from the splash screen. */
    protected static Activity launch(String station) throws Exception {
        return AppStart.launch(station);
    }

    /** A tab's screen from the player's menu: theme 1's menu grid, else the left drawer. */
    protected static Activity openTab(String station, int tab) throws Exception {
        Activity player = launch(station);
        // Theme 1 opens a grid where tab is a view id; elsewhere tab is a row position in the
        // drawer.
        if (station.equals("theme1")) {
            player.findViewById(R.id.btn_menu).performClick();
            startNextScreen().findViewById(tab).performClick();
        } else {
            ListView menu = player.findViewById(R.id.menu_liste);
            // getView builds a fresh row for that position, so the row need not be on screen.
            menu.getAdapter().getView(tab, null, menu).performClick();
        }
        return startNextScreen();
    }

    /**
     * Builds a screen, then destroys it without quitting: each timer thread that it started has
     * ended. Gives how many it started.
     */
    protected static int timersEndWithScreen(Class<? extends Activity> screenClass, Intent intent) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, intent).setup();
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads started during setup and named "Timer-", the default name of a
        // java.util.Timer thread.
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer-"));
        screen.destroy();
        for (Thread timer : timers) {
            // Each timer thread gets up to 5 s to end after destroy.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
        return timers.size();
    }

    /** Waits for the screen the app starts next, and starts it. */
    protected static Activity startNextScreen() throws Exception {
        return AppStart.start(AppStart.nextStarted());
    }

    /** The intent carries every setting of the tab but its streams. */
    protected static void assertTabSettings(JsonObject tab, Intent intent) {
        for (String key : tab.keySet()) {
            // "flux" is not compared; the intent must not carry it at all.
            if (!key.equals("flux")) {
                // Values are compared as strings, and the key is the failure message.
                assertEquals(key, tab.get(key).getAsString(), intent.getStringExtra(key));
            }
        }
        assertFalse(intent.hasExtra("flux"));
    }

    /** What a pull on the list does: Robolectric does not drag, the layout calls its listener. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, where background work answers, until the check holds; fails after that many seconds. */
    protected static void waitFor(int seconds, Check check) throws Exception {
        // 20 tries a second, 50 ms apart, so 15 seconds gives 300 tries.
        for (int i = 0; i < seconds * 20; i++) {
            idle();
            if (check.holds()) {
                return;
            }
            // Sleeping gives background threads real time, and the next idle runs what they
            // posted.
            Thread.sleep(50);
        }
        throw new AssertionError("not done in " + seconds + " s");
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** A text of the latest toast that has a view of its own (a title and a content). */
    protected static String toast(int id) {
        return text(ShadowToast.getLatestToast().getView(), id);
    }

    /** A station's configuration as the server gives it. */
    protected static String config(String station) throws Exception {
        // Always reads the original data, even while the server reads a copy.
        return new String(Files.readAllBytes(DATA.resolve(station + "/config.json")), StandardCharsets.UTF_8);
    }

    /** A copy of the server's data that the server reads from now on (until the test ends). */
    protected static Path dataCopy() throws Exception {
        Path copy = Files.createTempDirectory("donnees");
        try (Stream<Path> files = Files.walk(DATA)) {
            // Files.walk lists a directory before its contents, so each directory is copied,
            // empty, before its files.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(DATA.relativize(file).toString());
                // Skips the root: DATA relativizes to an empty path, which resolves to copy,
                // already made.
                if (!Files.exists(to)) {
                    Files.copy(file, to);
                }
            }
        }
        // Restored by originalData after the test.
        System.setProperty(SampleServer.DATA, copy.toString());
        return copy;
    }
}
