/*
 * Drives theme 2's news tab through the sample server under Robolectric. It covers opening the tab
 * from the player's drawer, paging on scroll and on pull-to-refresh, a feed that fails, an
 * article's text, link and share intents, the podcast player, and a video article. Each test
 * reaches its screens through startNextScreen and waits with waitFor, which runs the main looper
 * until background work has answered. The helpers at the end open the list and articles, share
 * through the header's dialog, load images by drawing the screen, and tap the seek bar with raw
 * touch events.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import sampleserver.AppStart;
import sampleserver.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news tab (theme 2's feed: 14 items, 10 a page) and its articles. */
public class ActusTest extends AppTestCase {

    /**
     * Rows count down from item 14, so row 0 opens n=14 and row 3 opens n=11.
     */
    private static final String ARTICLE = "https://localhost/common/pages/article.html?station=theme2&n=";

    @Test
    public void newsLoadPageTwoOnScrollAndStartOverOnPullToRefresh() throws Exception {
        ListView liste = openNews();
        SwipeRefreshLayout swipe = liste.getRootView().findViewById(R.id.swipeContainer);
        assertEquals(10, liste.getCount());
        assertEquals("Le festival d'été dévoile sa programmation (14)", title(liste, 0));
        assertFalse(text(liste.getChildAt(1), R.id.date).isEmpty());
        waitForImage(liste.getChildAt(0).findViewById(R.id.photo));

        // Selecting the last loaded row asks for page two. The wait needs both the 14 items and a
        // stopped spinner, so the assertions below see a finished load.
        liste.setSelection(9);
        waitFor(15, () -> liste.getCount() == 14 && !swipe.isRefreshing());
        assertEquals("Météo : un week-end ensoleillé (1)", title(liste, 13));
        // the feed has grown to 28 items meanwhile
        Path feed = dataCopy().resolve("theme2/rss/actus.xml");
        String items = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // The greedy match runs from the first <item> to the last </item> and is repeated once, so
        // the copied feed lists 28 items.
        Files.write(feed, items.replaceFirst("(?s)(<item>.*</item>)", "$1$1").getBytes(StandardCharsets.UTF_8));
        try {
            liste.setSelection(0);
            // Scrolling back to the top and then down to row 13 gives the list a chance to ask for
            // a third page. The count must stay at 14.
            liste.setSelection(13);
            waitFor(15, () -> !swipe.isRefreshing());
            assertEquals("the 14 items it was told of are in: no page 3", 14, liste.getCount());
        } finally {
            // Points the server back at its own data before the refresh, so the reload below reads
            // the 14-item feed.
            originalData();
        }

        liste.setSelection(0);
        idle();
        pullToRefresh(swipe);
        // A refresh starts over from page one: the list drops back to 10 items before paging up to
        // 14 again.
        waitFor(15, () -> liste.getCount() == 10 && !swipe.isRefreshing());
        liste.setSelection(9);
        waitFor(15, () -> liste.getCount() == 14 && !swipe.isRefreshing());
        assertEquals("Météo : un week-end ensoleillé (1)", title(liste, 13));
    }

    @Test
    public void aFeedTheServerFailsToGiveLeavesTheListEmptyAndStopsTheSpinner() throws Exception {
        Activity player = launch("theme2");
        // The data directory is switched to an empty temporary one after the player has started
        // but before the news tab asks for its feed, so the feed request finds nothing.
        System.setProperty(SampleServer.DATA, Files.createTempDirectory("aucune-station").toString());
        ListView liste = newsFrom(player);
        SwipeRefreshLayout swipe = liste.getRootView().findViewById(R.id.swipeContainer);
        waitFor(15, () -> !swipe.isRefreshing());
        assertEquals(0, liste.getCount());
    }

    @Test
    public void articleShowsItsTextImageLinkAndShares() throws Exception {
        Activity article = openArticle(openNews(), 0);
        assertEquals("Le festival d'été dévoile sa programmation (14)", text(article, R.id.titleArticle));
        assertTrue(text(article, R.id.date_auteur).matches(".+ - Claire Dumas"));
        // The article body is handed to the WebView as data, not as a URL, and the shadow keeps
        // the last such call.
        String page = shadowOf((WebView) article.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<p>Retrouvez tous les détails sur l'antenne de Ondes Douces.</p>"));
        waitForImage(article.findViewById(R.id.photo));

        article.findViewById(R.id.show_article).performClick();
        Intent browser = AppStart.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ARTICLE + "14", browser.getDataString());

        // Entry 2 builds an email whose subject joins the station name and the article title.
        Intent mail = share(article, 2);
        assertEquals("Ondes Douces sur l'application Android Le festival d'été dévoile sa programmation (14)",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(ARTICLE + "14"));
        Intent facebook = share(article, 0);
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).endsWith(ARTICLE + "14"));
        article.findViewById(R.id.btn_share).performClick();
        // When no matching app is installed, entry 1 starts no chooser and shows a toast instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Aucune application Twitter n'est installée.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void podcastPlaysPausesAndSeeksOnItsOwnPlayer() throws Exception {
        Activity article = openArticle(openNews(), 1);
        View play = article.findViewById(R.id.play);
        View pause = article.findViewById(R.id.pause);
        SeekBar seekbar = article.findViewById(R.id.media_seekbar);
        assertEquals(View.VISIBLE, article.findViewById(R.id.player_podcast).getVisibility());
        // Waits until play has a listener and the seek bar has a laid-out width, since the tap
        // below is computed from that width.
        waitFor(15, () -> play.hasOnClickListeners() && seekbar.getWidth() > 0);
        assertEquals("10:00", text(article, R.id.total_time));

        // A tap a third of the way along sets the progress to about a third of the 10-minute
        // track, roughly 200000 ms.
        tap(seekbar, seekbar.getWidth() / 3);
        int position = seekbar.getProgress();
        assertTrue(position > 0);
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The elapsed-time label shows milliseconds as mm:ss, so 200000 ms shows as 03:20.
        String shown = String.format("%02d:%02d", position / 60000, position % 60000 / 1000);
        waitFor(15, () -> text(article, R.id.run_time).equals(shown));
        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        article.findViewById(R.id.btn_retour).performClick();
        assertTrue(article.isFinishing());
    }

    @Test
    public void aPodcastPlayedToTheEndStopsItsProgressThread() throws Exception {
        Activity article = openArticle(openNews(), 1);
        View play = article.findViewById(R.id.play);
        SeekBar seekbar = article.findViewById(R.id.media_seekbar);
        waitFor(15, () -> play.hasOnClickListeners() && seekbar.getWidth() > 0);
        // Tapping the last pixel seeks to the end, so the minute of fake time run below plays the
        // track out.
        tap(seekbar, seekbar.getWidth() - 1);
        play.performClick();
        // progressThread is private, so reflection reads the thread started by this first play.
        Field field = ActusDetailsActivity.class.getDeclaredField("progressThread");
        field.setAccessible(true);
        Thread first = (Thread) field.get(article);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // After the second play, the thread from the first play must end within 5 s rather than
        // keep running.
        first.join(5000);
        assertFalse(first.isAlive());
    }

    @Test
    public void aPodcastThatCannotBeOpenedLeavesItsPlayButtonIdle() throws Exception {
        ListView liste = openNews();
        // The player shadow is told to fail on this row's audio URL, so opening the podcast throws
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(((java.util.Map<?, ?>) liste.getItemAtPosition(1)).get("audio").toString()),
                new IOException("injoignable"));
        View play = openArticle(liste, 1).findViewById(R.id.play);
        // the article's download runs on AsyncTask's serial executor: a task queued after it answers after it
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                done[0] = true;
            }
        }.execute();
        waitFor(15, () -> done[0]);
        // Once the queued task has posted, the failed opening has been handled. A click then must
        // leave the play button visible.
        play.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void videoArticlePlaysAndAnArticleWithoutTextOpensItsPage() throws Exception {
        ListView liste = openNews();
        Activity article = openArticle(liste, 2);
        JCVideoPlayerStandard video = article.findViewById(R.id.video);
        assertEquals(View.VISIBLE, video.getVisibility());
        waitForImage(video.thumbImageView);
        video.startButton.performClick();
        waitFor(15, () -> video.thumbImageView.getVisibility() == View.INVISIBLE);

        // Row 3 has no text: its screen loads the article page URL itself and gives the image area
        // zero height.
        article = openArticle(liste, 3);
        assertEquals(ARTICLE + "11", shadowOf((WebView) article.findViewById(R.id.content)).getLastLoadedUrl());
        assertEquals(0, article.findViewById(R.id.image_layout).getLayoutParams().height);
    }

    /** Theme 2's news tab; returns the list once page one is in. */
    private static ListView openNews() throws Exception {
        ListView liste = newsFrom(launch("theme2"));
        SwipeRefreshLayout swipe = liste.getRootView().findViewById(R.id.swipeContainer);
        // getChildCount counts laid-out rows, so the wait ends once the list shows rows and page
        // one's load has finished.
        waitFor(15, () -> liste.getChildCount() > 0 && !swipe.isRefreshing());
        return liste;
    }

    /** The player's drawer menu, its news row: the news screen's list. */
    private static ListView newsFrom(Activity player) throws Exception {
        player.findViewById(R.id.btn_menu).performClick();
        // Runs the menu click's posted work before row 1, the news entry, is clicked.
        idle();
        ((ListView) player.findViewById(R.id.menu_liste)).getChildAt(1).performClick();
        return startNextScreen().findViewById(R.id.liste);
    }

    private static Activity openArticle(ListView liste, int row) throws Exception {
        liste.getChildAt(row).performClick();
        return startNextScreen();
    }

    /** Shares through the header's button and the chosen entry (0 Facebook, 1 Twitter, 2 Email); returns the shared intent. */
    private static Intent share(Activity article, int entry) throws Exception {
        article.findViewById(R.id.btn_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Intent chooser = AppStart.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    /** Ion fetches an image when its drawable is first drawn: the test draws the screen as a device would. */
    private static void waitForImage(ImageView view) throws Exception {
        idle();
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // The drawable's getBitmapInfo is reached by reflection. The wait ends once it returns
        // info that holds a bitmap.
        Method info = view.getDrawable().getClass().getMethod("getBitmapInfo");
        info.setAccessible(true);
        waitFor(15, () -> info.invoke(view.getDrawable()) != null && ((BitmapInfo) info.invoke(view.getDrawable())).bitmap != null);
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same instant and at mid-height, which the seek bar takes as
        // a tap at x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    private static String title(ListView liste, int position) {
        // Each row's item is a map, and its "title" entry is the title shown.
        return ((java.util.Map<?, ?>) liste.getItemAtPosition(position)).get("title").toString();
    }
}
