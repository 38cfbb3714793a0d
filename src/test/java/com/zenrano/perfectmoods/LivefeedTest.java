/*
 * Exercises the livefeed tab against the sample server: tests open the tab from the player's menu,
 * wait for the first load, then inspect the rows the list adapter builds. They open the photo,
 * video and content screens, vote in a poll and share items through the dialog choices. Several
 * tests rewrite the server's livefeed.json data copy between steps, so the server answers with
 * items or poll states that differ from what the app already shows. Helpers at the end find a row
 * by item id, open the poll form, pick a share choice and read vote counts straight from the
 * server's list API.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sampleserver.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The livefeed tab: its list, the photo, video and content screens, polls and sharing. */
public class LivefeedTest extends AppTestCase {

    @Test
    public void menuGridOpensTheFeedWithEveryKindOfItem() throws Exception {
        ListView liste = openFeed("theme1");
        assertEquals("En direct du studio", text(liste.getRootView(), R.id.titre_header));
        // Ten items, newest id first: 110 at position 0 and 101 at position 9.
        assertEquals(10, liste.getAdapter().getCount());
        assertEquals("110", item(liste, 0).getIdlivefeeds());
        assertEquals("101", item(liste, 9).getIdlivefeeds());

        View texte = row(liste, "101");
        assertEquals("Claire", text(texte, R.id.auteur));
        // Only checks that some date was rendered, not its format.
        assertFalse(text(texte, R.id.date).isEmpty());
        assertEquals("Bonjour à tous, l'émission commence !", text(texte, R.id.message));
        assertEquals(View.GONE, texte.findViewById(R.id.photo).getVisibility());
        // the photo takes the screen width less 93 dp, height in proportion: (720 - 186) * 120 / 160
        View photo = row(liste, "102").findViewById(R.id.photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(400, photo.getLayoutParams().height);
        assertEquals(View.VISIBLE, row(liste, "103").findViewById(R.id.photo).getVisibility());

        Button ouvert = row(liste, "104").findViewById(R.id.bouton_participer_sondage);
        assertEquals("Quel style écoutez-vous le matin ?", text(row(liste, "104"), R.id.question));
        assertTrue(ouvert.isEnabled());
        Button ferme = row(liste, "105").findViewById(R.id.bouton_participer_sondage);
        assertEquals("Sondage terminé", ferme.getText().toString());
        assertFalse(ferme.isEnabled());

        View resultat = row(liste, "106");
        assertEquals("Faut-il prolonger la matinale ?", text(resultat, R.id.question));
        // Each answer shows its share and its count: 12 and 8 votes out of 20 give 60 % and 40 %.
        assertEquals("Oui : 60 % (12 votes)\nNon : 40 % (8 votes)", text(resultat, R.id.resultats));
        assertEquals("Plus d'infos", text(row(liste, "107"), R.id.lien));
        assertEquals(View.VISIBLE, row(liste, "107").findViewById(R.id.photo).getVisibility());
        assertEquals("Plus d'infos", text(row(liste, "108"), R.id.lien));

        View podcast = row(liste, "109");
        assertEquals("La chronique culture", text(podcast, R.id.titre_contenu));
        // Compared after trim, so whitespace around the description does not count.
        assertEquals("Une heure de découvertes musicales.", text(podcast, R.id.description_contenu).trim());
        assertEquals("Écouter le podcast", text(podcast, R.id.bouton_contenu));
        assertEquals("Plus d'infos", text(row(liste, "110"), R.id.bouton_contenu));
    }

    @Test
    public void itemsOpenThePhotoVideoAndContentScreens() throws Exception {
        ListView liste = openFeed("theme3");

        row(liste, "102").findViewById(R.id.photo).performClick();
        // nextStarted hands back the intent the photo click started, and the photo screen is then
        // started from it by hand.
        Intent intent = AppStart.nextStarted();
        assertEquals("https://localhost/common/images/photo_1.png", intent.getStringExtra("imagelink"));
        Activity photo = AppStart.start(intent);
        ImageView image = photo.findViewById(R.id.image);
        // Waits until a bitmap 160 px wide is shown, meaning the image has actually loaded.
        waitFor(15, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160);
        photo.findViewById(R.id.bouton_close).performClick();
        assertTrue(photo.isFinishing());

        row(liste, "103").findViewById(R.id.photo).performClick();
        Activity video = startNextScreen();
        assertEquals("VideoActivity_", video.getClass().getSimpleName());
        WebView page = video.findViewById(R.id.mWebView);
        assertEquals("https://localhost/common/pages/video.html", shadowOf(page).getLastLoadedUrl());
        // Opening the video screen also shows a dialog at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        row(liste, "109").findViewById(R.id.bouton_contenu).performClick();
        Activity contenu = startNextScreen();
        assertEquals("ContenuActivity_", contenu.getClass().getSimpleName());
        assertEquals("https://localhost/common/pages/article.html?podcast=1",
                shadowOf((WebView) contenu.findViewById(R.id.webview)).getLastLoadedUrl());
        row(liste, "107").findViewById(R.id.lien).performClick();
        // A link row passes its URL in the link extra of the intent it starts.
        assertEquals("https://localhost/theme3/pages/contact.html", AppStart.nextStarted().getStringExtra("link"));
    }

    @Test
    public void refreshAsksOnlyForItemsAfterTheLastOne() throws Exception {
        ListView liste = openFeed("theme2");
        // dataCopy is the server's data; editing it changes what the next request returns while
        // the app keeps what it already loaded.
        Path feed = dataCopy().resolve("theme2/livefeed.json");
        String items = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // Replacing only the first "[" puts item 111 at the head of the feed's array.
        Files.write(feed, items.replaceFirst("\\[", "[{\"idlivefeeds\": \"111\", \"type\": \"perso\", \"date_publication\": "
                + "\"2026-05-30 08:00:00\", \"message\": \"Nouveau message\", \"auteur\": \"Claire\"},").getBytes(StandardCharsets.UTF_8));

        SwipeRefreshLayout swipe = liste.getRootView().findViewById(R.id.swipeContainer);
        pullToRefresh(swipe);
        // Waits for both the larger count and the end of the refresh spinner, so the list is final
        // when checked.
        waitFor(15, () -> liste.getAdapter().getCount() > 10 && !swipe.isRefreshing());
        assertEquals(11, liste.getAdapter().getCount());
        assertEquals("Nouveau message", text(liste.getAdapter().getView(0, null, liste), R.id.message));
        // The new item takes position 0 and the former first item, 110, moves to position 1.
        assertEquals("110", item(liste, 1).getIdlivefeeds());
    }

    @Test
    public void votesOnAnOpenPollAndAPollClosedOrUnknownMeanwhile() throws Exception {
        ListView liste = openFeed("theme2");
        // Server-side count for answer 2, which is the radio child at index 1 (Jazz), read before
        // voting.
        int jazz = votes("104", 2);
        Dialog form = openPoll(liste);
        RadioGroup reponses = form.findViewById(R.id.listReponses);
        assertEquals(3, reponses.getChildCount());
        assertEquals("Jazz", ((RadioButton) reponses.getChildAt(1)).getText().toString());
        reponses.getChildAt(1).performClick();
        form.findViewById(R.id.envoyerVote).performClick();
        // The vote is finished once the form has closed and the first toast has appeared.
        waitFor(15, () -> !form.isShowing() && ShadowToast.shownToastCount() == 1);
        assertEquals("Vote ajouté", toast(R.id.titreToast));
        assertEquals(jazz + 1, votes("104", 2));

        // closed on the server after the list came: the answer says so, the vote is not counted
        Path feed = dataCopy().resolve("theme2/livefeed.json");
        String items = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // Sets every open flag in the data copy to 0; the list is not refreshed, so it still shows
        // the poll as open.
        Files.write(feed, items.replace("\"sondageactif\": \"1\"", "\"sondageactif\": \"0\"").getBytes(StandardCharsets.UTF_8));
        // The form opens from the stale row, so the closed state is learnt only from the server's
        // answer to the vote.
        Dialog closed = openPoll(liste);
        ((RadioGroup) closed.findViewById(R.id.listReponses)).getChildAt(1).performClick();
        closed.findViewById(R.id.envoyerVote).performClick();
        waitFor(15, () -> !closed.isShowing() && ShadowToast.shownToastCount() == 2);
        assertEquals("Sondage terminé", toast(R.id.titreToast));
        assertEquals("Ce sondage est terminé, votre vote n'a pas été pris en compte.", toast(R.id.contenuToast));
        assertEquals(jazz + 1, votes("104", 2));

        // an error answer ("Erreur ...") closes the form and shows nothing
        Files.write(feed, items.replace("\"question\": \"Quel style", "\"titre\": \"Quel style").getBytes(StandardCharsets.UTF_8));
        Dialog unknown = openPoll(liste);
        ((RadioGroup) unknown.findViewById(R.id.listReponses)).getChildAt(0).performClick();
        unknown.findViewById(R.id.envoyerVote).performClick();
        waitFor(15, () -> !unknown.isShowing());
        // idle runs anything still queued, so a late toast would be counted.
        idle();
        // The count stays at 2: this vote shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void sharesOnFacebookTwitterAndByEmail() throws Exception {
        ListView liste = openFeed("theme1");
        share(liste, "108", 0);
        // Choices 0 and 2 start a chooser, so the sharing intent sits inside its EXTRA_INTENT.
        Intent facebook = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost/theme1/pages/index.html", facebook.getStringExtra(Intent.EXTRA_TEXT));

        share(liste, "108", 1);
        // Choice 1 shows this toast while no activity resolves a text/plain intent for Twitter.
        assertEquals("Aucune application Twitter n'est installée.", ShadowToast.getTextOfLatestToast());
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "Tweet";
        // Registering a resolver for text/plain makes the same choice start an intent aimed at
        // that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent().setType("text/plain"), twitter);
        share(liste, "108", 1);
        Intent tweet = AppStart.nextStarted();
        assertEquals("com.twitter.android", tweet.getPackage());
        // Tweet text: the item's message, a space, then the link.
        assertEquals("En direct du festival ce soir. https://localhost/theme1/pages/index.html", tweet.getStringExtra(Intent.EXTRA_TEXT));

        share(liste, "106", 2);
        Intent mail = AppStart.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Radio Horizon sur l'application Android ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body for the results item 106 joins message, question and results with " - ",
        // puts the results on one line separated by commas, then adds the feed link after a blank
        // line.
        assertEquals("Les résultats du sondage sont tombés. - Faut-il prolonger la matinale ? - Oui : 60 % (12 votes), "
                + "Non : 40 % (8 votes)\n\nhttps://localhost/livefeeds", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    @Test
    public void rowsWithoutPhotoSizesWithZeroWidthsAPollWithoutFlagAndANullAuthorShow() throws Exception {
        // The menu is taken before the data is edited, and the feed opens only after the edit, so
        // its first load already holds the added rows.
        ListView menu = launch("theme2").findViewById(R.id.menu_liste);
        Path feed = dataCopy().resolve("theme2/livefeed.json");
        String items = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        String photo = "\"date_publication\": \"2026-05-30 08:00:00\", \"message\": \"Nouveau\", "
                + "\"photo\": \"https://localhost/common/images/vignette_video.png?rangee=";
        // Six items go to the front of the array: 111 has a photo with no size and an author of
        // "null", 112 and 113 have a zero photo width, 114 is a results row, 115 carries a
        // question with no open flag, and 100 is a sized video.
        Files.write(feed, items.replaceFirst("\\[", "["
                + "{\"idlivefeeds\": \"111\", \"type\": \"perso\", \"type_perso\": \"photo\", " + photo + "111\", "
                + "\"auteur\": \"null\", \"auteur_nom\": \"Marie Durand\"},"
                + "{\"idlivefeeds\": \"112\", \"type\": \"perso\", \"type_perso\": \"photo\", " + photo + "112\", "
                + "\"photo_width\": \"0\", \"photo_height\": \"90\"},"
                + "{\"idlivefeeds\": \"113\", \"type\": \"tweet\", " + photo + "113\", \"photo_width\": \"0\", \"photo_height\": \"90\"},"
                + "{\"idlivefeeds\": \"114\", \"type\": \"resultat\", " + photo + "114\", \"sondage\": \"105\"},"
                + "{\"idlivefeeds\": \"115\", \"type\": \"perso\", \"date_publication\": \"2026-05-30 08:00:00\", "
                + "\"message\": \"Sondage\", \"question\": \"Un avis ?\", \"reponse1\": \"Oui\", \"reponse2\": \"Non\"},"
                + "{\"idlivefeeds\": \"100\", \"type\": \"perso\", \"type_perso\": \"video\", " + photo + "100\", "
                + "\"photo_width\": \"160\", \"photo_height\": \"90\", \"urlyoutube\": \"https://localhost/common/pages/video.html\"},")
                .getBytes(StandardCharsets.UTF_8));
        menu.getAdapter().getView(4, null, menu).performClick();
        ListView liste = startNextScreen().findViewById(R.id.liste);
        waitFor(15, () -> liste.getAdapter().getCount() > 0);
        // The 10 original items plus the 6 added make 16.
        assertEquals(16, liste.getAdapter().getCount());

        View sansTaille = row(liste, "111");
        assertEquals(View.GONE, sansTaille.findViewById(R.id.photo).getVisibility());
        // An author given as the string "null" gives way to auteur_nom.
        assertEquals("Marie Durand", text(sansTaille, R.id.auteur));
        // A photo width of 0 yields a height of 0, for perso, tweet and results rows alike.
        assertEquals(0, row(liste, "112").findViewById(R.id.photo).getLayoutParams().height);
        assertEquals(0, row(liste, "113").findViewById(R.id.photo).getLayoutParams().height);
        assertEquals(0, row(liste, "114").findViewById(R.id.photo).getLayoutParams().height);
        Button sondage = row(liste, "115").findViewById(R.id.bouton_participer_sondage);
        // A question with no sondageactif field is shown as a closed poll.
        assertEquals("Sondage terminé", sondage.getText().toString());
        assertFalse(sondage.isEnabled());

        // last row, not drawn yet: the play button goes on its image once it comes, not on the placeholder
        ImageView video = row(liste, "100").findViewById(R.id.photo);
        // The exact class check rejects any BitmapDrawable subclass, and the width of 160 confirms
        // the downloaded image is the one shown.
        waitFor(15, () -> video.getDrawable().getClass() == BitmapDrawable.class
                && ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void closingTheFeedStopsItsRefreshTimer() throws Exception {
        ListView menu = launch("theme2").findViewById(R.id.menu_liste);
        // Menu entry 4 is the livefeed tab.
        menu.getAdapter().getView(4, null, menu).performClick();
        // The helper must report 1 for the feed screen started from this intent.
        assertEquals(1, timersEndWithScreen(LivefeedActivity_.class, AppStart.nextStarted()));
    }

    @Test
    public void videoGoesFullscreenFromItsFirstPageAndComesBackAfterAStop() throws Exception {
        row(openFeed("theme2"), "103").findViewById(R.id.photo).performClick();
        // The video screen is built through a controller so its lifecycle can be stepped by hand.
        ActivityController<VideoActivity_> controller = Robolectric.buildActivity(VideoActivity_.class, AppStart.nextStarted()).setup();
        Activity video = controller.get();
        WebView page = video.findViewById(R.id.mWebView);
        View plein = new View(video);
        // Calls the WebChromeClient as a page entering fullscreen would, with a callback that does
        // nothing.
        shadowOf(page).getWebChromeClient().onShowCustomView(plein, () -> { });
        assertEquals(View.GONE, video.findViewById(R.id.mContentView).getVisibility());

        controller.pause().stop();
        // Stopping detaches the fullscreen view and shows the normal content again.
        assertNull(plein.getParent());
        assertEquals(View.VISIBLE, video.findViewById(R.id.mContentView).getVisibility());
        assertTrue(shadowOf(page).wasOnPauseCalled());
        controller.restart().resume();
        // restart then resume must resume the WebView as well.
        assertTrue(shadowOf(page).wasOnResumeCalled());
    }

    /** The livefeed tab (index 4) from the player's menu, once its first load is shown. */
    private static ListView openFeed(String station) throws Exception {
        Activity feed = openTab(station, 4);
        ListView liste = feed.findViewById(R.id.liste);
        SwipeRefreshLayout swipe = feed.findViewById(R.id.swipeContainer);
        // Waits for a non-empty list and a finished refresh so the first load is complete.
        waitFor(15, () -> liste.getAdapter().getCount() > 0 && !swipe.isRefreshing());
        return liste;
    }

    private static LivefeedItem item(ListView liste, int position) {
        // Every adapter item is expected to be a LivefeedItem; anything else fails the cast.
        return (LivefeedItem) liste.getAdapter().getItem(position);
    }

    private static View row(ListView liste, String id) {
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            if (item(liste, i).getIdlivefeeds().equals(id)) {
                // Builds a fresh view with no view to reuse, so rows that are off screen can be
                // inspected and clicked too.
                return liste.getAdapter().getView(i, null, liste);
            }
        }
        // An unknown id fails the test rather than returning null.
        throw new AssertionError("no item " + id);
    }

    private static Dialog openPoll(ListView liste) {
        // Always opens the form of poll 104 from its row button.
        row(liste, "104").findViewById(R.id.bouton_participer_sondage).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void share(ListView liste, String id, int choice) {
        row(liste, id).findViewById(R.id.btn_share).performClick();
        // Picks the share option by its index in the latest alert dialog, then idles so the
        // started intent or toast is in place.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    /** Votes counted by the server for an answer of a poll. */
    private static int votes(String id, int answer) throws Exception {
        // Reads the list straight from the server's API, bypassing the app.
        try (InputStream in = new URL("https://localhost/api/livefeed/list/apikey/YOUR_API_KEY").openStream()) {
            // The \A delimiter makes next() return the whole response body at once.
            JSONArray items = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("idlivefeeds").equals(id)) {
                    // Takes the first "(N vote" in the answer's result text, so "Oui : 60 % (12
                    // votes)" gives 12.
                    Matcher m = Pattern.compile("\\((\\d+) vote").matcher(items.getJSONObject(i).getString("resultat" + answer));
                    assertTrue(m.find());
                    return Integer.parseInt(m.group(1));
                }
            }
        }
        // Fails when no item has the requested poll id.
        throw new AssertionError("no poll " + id);
    }
}
