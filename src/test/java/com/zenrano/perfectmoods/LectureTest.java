/*
 * Tests the theme 1 player screen against the sample server. The tests cover the title, cover and
 * buy link the poll brings, play and stop, picking streams from the drawer, the HD toggle, the
 * share, contact and information buttons, release on destroy, and an alarm start. Each test opens
 * the screen through the inherited player helper, passing the theme and data file paths, each
 * followed by the content to use. It then checks the views, the theme's images and the shared
 * Player's state and data source.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import sampleserver.AppStart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic player (theme 1). */
public class LectureTest extends PlayerTestCase {

    /**
     * Playlist song for stream 1 in several tests; its title is the text the waits look for.
     */
    private static final String NOVEMBRE = song("Les Frères Vidal", "Soleil de Novembre", null, null);

    @Test
    public void titleCoverAndBuyLinkComeFromThePollAndThePlayButtonPlaysAndStops() throws Exception {
        Activity lecture = player("theme1", "playlists/1.json", NOVEMBRE);
        // The theme's images, compared by identity to tell the default cover and button images
        // from new ones.
        Map<String, Drawable> images = AppConfig.getInstance(lecture).images;
        TextView titre = lecture.findViewById(R.id.titre);
        ImageView pochette = lecture.findViewById(R.id.pochetteview);
        View achat = lecture.findViewById(R.id.btn_achat);
        // the song has neither cover nor link: both are asked of the catalogue
        waitFor(45, () -> achat.isEnabled() && titre.getText().toString().equals("Soleil de Novembre"));
        assertEquals("Les Frères Vidal", text(lecture, R.id.artiste));
        // Waits until the cover is no longer the default one, then compares its middle with that
        // of the catalogue cover.
        waitFor(45, () -> pochette.getDrawable() != images.get("pochette1"));
        assertEquals(middle("common/images/pochette_novembre"), middle(pochette.getDrawable()));
        click(achat);
        Intent achatIntent = started();
        assertEquals(Intent.ACTION_VIEW, achatIntent.getAction());
        // The buy link carries the song title as a slug.
        assertEquals("https://localhost/common/pages/achat.html?morceau=soleil-de-novembre&app=itunes&at=exemple", achatIntent.getDataString());

        View play = lecture.findViewById(R.id.btn_play);
        // The stream is stopped before the first click, so that click means play.
        assertEquals(PlayerState.EN_ARRET, Player.player.state());
        click(play);
        playing("https://localhost/theme1/media/direct.wav");
        // The background switches to the theme's stop image while playing and back to play after
        // the second click.
        assertSame(images.get("stop1"), play.getBackground());
        click(play);
        assertEquals(PlayerState.EN_ARRET, Player.player.state());
        assertSame(images.get("play1"), play.getBackground());
    }

    @Test
    public void anotherStreamFromTheDrawerPlaysWithItsLogoTitleCoverAndHdToggle() throws Exception {
        // Stream 2's playlist holds a jingle with an empty artist, used later to check the
        // fallback cover.
        Activity lecture = player("theme1", "playlists/1.json", NOVEMBRE, "playlists/2.json", song("", "Flash info", null, null));
        Map<String, Drawable> images = AppConfig.getInstance(lecture).images;
        ImageView pochette = lecture.findViewById(R.id.pochetteview);
        View achat = lecture.findViewById(R.id.btn_achat);
        waitFor(45, () -> achat.isEnabled() && pochette.getDrawable() != images.get("pochette1"));
        ImageView hd = lecture.findViewById(R.id.bouton_hd);
        ListView flux = lecture.findViewById(R.id.flux_liste);
        DrawerLayout drawer = lecture.findViewById(R.id.drawer_layout);
        // Zero width hides the HD button, since stream 1 has no HD address in this config.
        assertEquals(0, hd.getLayoutParams().width);
        click(lecture.findViewById(R.id.btn_flux_mini));
        View streams = lecture.findViewById(R.id.right_view);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(streams));
        // One row for each of the three streams in the config.
        assertEquals(3, flux.getAdapter().getCount());

        clickStream(flux, 1);
        playing("https://localhost/theme1/media/jazz.wav");
        frames(drawer);
        assertFalse(drawer.isDrawerVisible(streams));
        assertSame(images.get("logo_jazz"), ((ImageView) lecture.findViewById(R.id.logo)).getDrawable());
        // Picking row 1 stores stream id 2, so rows count from zero and stream ids from one.
        assertEquals(2, lecture.getSharedPreferences("flux_info", 0).getInt("id_flux", 0));
        View row = flux.getChildAt(1).findViewById(R.id.content_flux_cell);
        // The picked row gets its own background colour, checked by exact value.
        assertEquals(0x14000000, ((ColorDrawable) row.getBackground()).getColor());
        TextView titre = lecture.findViewById(R.id.titre);
        // a jingle without cover nor link: the default cover comes back, the buy button goes off
        waitFor(45, () -> titre.getText().toString().equals("Flash info") && !achat.isEnabled());
        waitFor(45, () -> pochette.getDrawable() == images.get("pochette1"));

        // Stream 2 has an HD address, so its button now takes space.
        assertTrue(hd.getLayoutParams().width > 0);
        click(hd);
        playing("https://localhost/theme1/media/jazz-hd.wav");
        // The resource id the drawable was made from tells which HD image is shown.
        assertEquals(R.drawable.hd_on, shadowOf(hd.getDrawable()).getCreatedFromResId());
        click(hd);
        playing("https://localhost/theme1/media/jazz.wav");
        assertEquals(R.drawable.hd_off, shadowOf(hd.getDrawable()).getCreatedFromResId());

        // the stream whose id is 1 plays once chosen, and its HD button hides again
        clickStream(flux, 0);
        playing("https://localhost/theme1/media/direct.wav");
        assertEquals(0, hd.getLayoutParams().width);
    }

    @Test
    public void theHdButtonShowsWhenTheFirstStreamHasHd() throws Exception {
        // Adds an HD address to the first stream only, inserted after its direct address in the
        // config text.
        Activity lecture = player("theme1", "config.json", config("theme1").replace("direct.wav\",",
                "direct.wav\", \"urlFluxHD\": \"https://localhost/theme1/media/jazz-hd.wav\","));
        assertTrue(lecture.findViewById(R.id.bouton_hd).getLayoutParams().width > 0);
    }

    @Test
    public void shareCallSmsMailAndInformationStartWhatTheyShould() throws Exception {
        Activity lecture = player("theme1", "playlists/1.json", NOVEMBRE);
        TextView titre = lecture.findViewById(R.id.titre);
        waitFor(45, () -> titre.getText().toString().equals("Soleil de Novembre"));
        // The sentence every share option must carry.
        String ecoute = "J'écoute Les Frères Vidal - Soleil de Novembre sur Radio Horizon";

        click(lecture.findViewById(R.id.btn_partager));
        // choose returns the labels of the dialog it answers, so the options and their order are
        // checked too.
        assertArrayEquals(new String[]{"Facebook", "Twitter", "Email"}, choose(0));
        Intent facebook = started();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("Radio Horizon\n" + ecoute + "\nhttps://localhost", facebook.getStringExtra(Intent.EXTRA_TEXT));
        click(lecture.findViewById(R.id.btn_partager));
        choose(1);
        // Twitter is not installed here, so the option shows a toast instead of starting anything.
        assertEquals("Aucune application Twitter n'est installée.", ShadowToast.getTextOfLatestToast());
        click(lecture.findViewById(R.id.btn_partager));
        choose(2);
        Intent mail = started();
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(ecoute + " https://localhost/theme1/pages/application.html"));

        click(lecture.findViewById(R.id.btn_appeler_mini));
        // Intent has no value equality, so the two are compared through their URI form.
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0102030405")).toUri(0), started().toUri(0));
        click(lecture.findViewById(R.id.btn_envoyer_sms_mini));
        assertEquals(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0607080910")).toUri(0), started().toUri(0));
        click(lecture.findViewById(R.id.btn_envoyer_email_mini));
        assertArrayEquals(new String[]{"contact@localhost"}, started().getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(lecture.findViewById(R.id.btn_zenrano_infos));
        // AppStart launches the started intent to check the information screen it opens.
        Activity infos = AppStart.start(started());
        assertEquals("ZenranoInformationsActivity_", infos.getClass().getSimpleName());
        assertTrue(AppStart.visibleTexts(infos.getWindow().getDecorView()).contains("Perfect Moods"));
        click(infos.findViewById(R.id.bouton_close));
        assertTrue(infos.isFinishing());
    }

    @Test
    public void aScreenDestroyedWithoutQuittingStopsItsTimersAndNoLongerWatchesThePlayer() throws Exception {
        destroyedScreenReleases(player("theme1"));
    }

    @Test
    public void anAlarmDueNowStartsPlayback() throws Exception {
        // Auto play is turned off, so any playback can only come from the alarm that is due now.
        alarmsNow();
        player("theme1", "config.json", config("theme1").replace("\"autoPlay\": \"YES\"", "\"autoPlay\": \"NO\""));
        playing("https://localhost/theme1/media/direct.wav");
    }
}
