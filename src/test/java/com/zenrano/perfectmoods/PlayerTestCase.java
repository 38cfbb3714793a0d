package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import sampleserver.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the players' tests: the app runs on a copy of the server's data in which a test sets the
 * playlists (one song each, so the title does not follow the clock) or the configuration. The
 * player singleton outlives a test: each test starts it stopped with no screen watching it. The
 * tests wait 45 s for what the screen shows: its timers answer every 30 s at most.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlayerTestCase extends AppTestCase {

    @Before
    public void stoppedPlayer() {
        // The singleton keeps observers and state from an earlier test; both are cleared before
        // the test starts.
        Player.player.deleteObservers();
        Player.player.stop();
    }

    @After
    public void quiet() {
        // This test's screens stop watching the singleton, so the next test starts with none.
        Player.player.deleteObservers();
    }

    /** Starts the app on the station, each pair (file of the station, text) replacing that file; returns the player. */
    protected static Activity player(String station, String... files) throws Exception {
        // The server is started on the station first; then the files are changed in the copy,
        // before the splash fetches them.
        SampleServer.start(DATA.toFile(), station);
        Path copy = dataCopy();
        // files holds (name, text) pairs: an odd count throws ArrayIndexOutOfBoundsException on
        // files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.write(copy.resolve(station).resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        return startNextScreen();
    }

    /** A playlist of one song that lasts all day; its image (a file of the data, no extension) and buy link may be null. */
    protected static String song(String artist, String title, String image, String url) {
        // The values go into the JSON as they are, so they must hold no quote or backslash; 86400
        // s is 24 h.
        return "[{\"artist\":\"" + artist + "\",\"title\":\"" + title + "\",\"duration\":86400"
                + (image == null ? "" : ",\"image\":\"https://localhost/" + image + ".png\"")
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}]";
    }

    /** Alarms set as the alarm list stores them, one a minute from the last minute to the next two, each for its own day. */
    protected static void alarmsNow() throws Exception {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("reveils", 0).edit();
        Calendar time = Calendar.getInstance();
        // Starting one minute back, the four alarms fall at t-1, t, t+1 and t+2 minutes.
        time.add(Calendar.MINUTE, -1);
        for (int i = 0; i < 4; i++, time.add(Calendar.MINUTE, 1)) {
            // The keys the alarm list stores: "0" on, "8" name, "9" HH:mm, "1" to "7" the days,
            // Sunday being 1 as in Calendar.DAY_OF_WEEK.
            JSONObject json = new JSONObject().put("0", "1").put("8", "Réveil").put("9", new SimpleDateFormat("HH:mm").format(time.getTime()));
            for (int day = 1; day <= 7; day++) {
                // Each alarm ticks the day of its own time, so one past midnight is set for the
                // next day.
                json.put(String.valueOf(day), day == time.get(Calendar.DAY_OF_WEEK) ? "1" : "0");
            }
            editor.putString("reveil" + i, json.toString());
        }
        // count tells the list how many reveilN keys to read: reveil0 to reveil3 here.
        editor.putInt("count", 4).commit();
    }

    /** A tap on play whose stream the decoder never gets ready, then reports in error. */
    protected static void failingPlay(View play) {
        // The stream lasts 600000 ms (10 min), and a negative preparation delay means the decoder
        // never becomes prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, -1));
        click(play);
        assertEquals(PlayerState.CHARGEMENT, Player.player.state());
        // Since preparing never ends, the error is raised by hand to move the player out of
        // CHARGEMENT.
        shadowOf(Player.player.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals(PlayerState.EN_ERREUR, Player.player.state());
    }

    /** A second screen like this one, destroyed without quitting: its title and alarm timers end and it leaves the player. */
    protected static void destroyedScreenReleases(Activity lecture) throws Exception {
        int observers = Player.player.countObservers();
        // Two timers end with the screen: the title one and the alarm one.
        assertEquals(2, timersEndWithScreen(lecture.getClass(), lecture.getIntent()));
        assertEquals(observers, Player.player.countObservers());
    }

    protected static void playing(String url) throws Exception {
        waitFor(45, () -> Player.player.state() == PlayerState.EN_LECTURE);
        assertEquals(DataSource.toDataSource(url), shadowOf(Player.player.getMediaPlayer()).getDataSource());
    }

    protected static void click(View view) {
        idle();
        // performClick returns true only when a click listener handled the click.
        assertTrue(view.performClick());
        idle();
    }

    /** Clicks the row of the stream list (right drawer) at that position. */
    protected static void clickStream(ListView list, int position) {
        // getChildAt counts only the rows laid out, so the position must be on screen.
        click(list.getChildAt(position));
    }

    /** Lets a view's animations (the drawers) run their course: a second of frames drawn. */
    protected static void frames(View view) {
        View root = view.getRootView();
        // The root must be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms each give one second.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** Picks an item of the dialog the screen shows; returns the dialog's items. */
    protected static CharSequence[] choose(int item) {
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        dialog.clickOnItem(item);
        return items;
    }

    /** The activity the app started last; a chooser gives the intent it offers. */
    protected static Intent started() {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A chooser wraps the intent it offers in EXTRA_INTENT; that inner intent is what the test
        // checks.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** The colour in the middle of a picture shown. */
    protected static int middle(Drawable drawable) {
        // A RoundedDrawable keeps its source bitmap; any other drawable must be a BitmapDrawable
        // or the cast fails.
        Bitmap bitmap = drawable instanceof RoundedDrawable ? ((RoundedDrawable) drawable).getSourceBitmap() : ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The colour a view draws at a point given in fractions of its width and height. */
    protected static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // x and y must be below 1: 0.5 on a 200-pixel width gives column 100, but 1.0 gives 200
        // and getPixel throws.
        return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    }

    /** The colour in the middle of an image of the server's data. */
    protected static int middle(String image) throws Exception {
        byte[] png = Files.readAllBytes(DATA.resolve(image + ".png"));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
