/*
 * Drives the theme 2 player screen through the shared player harness, each test starting the
 * activity with a station name and, in some tests, replaced server files such as a playlist answer
 * built from a song or an edited config. The tests wait for the asynchronous poll to fill in
 * title, artist, cover and blurred background. They click the action buttons the screen builds and
 * check the intents those buttons start, and toggle playback while checking which image the play
 * button carries. Later tests cover switching streams with HD, an unreachable stream, tearing the
 * screen down and an alarm that is due.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme 2 player: blurred cover, the action buttons it builds, the contact dialog. */
public class LectureTheme2Test extends PlayerTestCase {

    /** A song whose cover (an ellipse) comes with it. */
    private static final String QUAIS = song("Léa Marchal", "Les Quais du Matin", "theme2/images/logo2", "https://localhost/common/pages/achat.html?morceau=quais");

    @Test
    public void pollGivesTitleCoverBlurredBackgroundAndBuyLinkAndThePlayButtonPlaysAndStops() throws Exception {
        Activity lecture = player("theme2", "playlists/4.json", QUAIS);
        Map<String, Drawable> images = AppConfig.getInstance(lecture).images;
        ViewGroup actions = lecture.findViewById(R.id.btn_actions);
        // Expected order of the built buttons: contact at index 0, buy at 1, share at 2; the other
        // tests click them by these indexes.
        int[] icons = {R.drawable.btn_envelope, R.drawable.btn_shopping_cart, R.drawable.btn_share};
        assertEquals(3, actions.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], shadowOf(((ImageButton) actions.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        TextView titre = lecture.findViewById(R.id.titre);
        // The buy button is enabled only after the poll has delivered a song with a buy link, so
        // the title and the enabled state are awaited together.
        waitFor(45, () -> titre.getText().toString().equals("Les Quais du Matin") && actions.getChildAt(1).isEnabled());
        assertEquals("Léa Marchal", text(lecture, R.id.artiste));
        int ellipse = middle("theme2/images/logo2");
        RoundedImageView pochette = lecture.findViewById(R.id.pochetteview);
        View fond = lecture.findViewById(R.id.background_image);
        // The middle pixel of both the cover and the background must match the song's own image
        // file, which shows both were made from that cover and not from a default one.
        waitFor(45, () -> middle(pochette.getDrawable()) == ellipse && middle(fond.getBackground()) == ellipse);
        Bitmap flou = ((BitmapDrawable) fond.getBackground()).getBitmap();
        // The blurred background is 720 by 1280, so column 360 and row 640 lie at its centre.
        assertEquals(720, flou.getWidth());
        assertEquals(1280, flou.getHeight());
        // blurred: from the top of the screen, off the ellipse, to its middle the alpha climbs by small steps
        int pas = 0;
        // Walks down column 360 from the top edge to the centre, keeping the largest alpha change
        // between neighbouring rows.
        for (int y = 1; y <= 640; y++) {
            pas = Math.max(pas, Math.abs(Color.alpha(flou.getPixel(360, y)) - Color.alpha(flou.getPixel(360, y - 1))));
        }
        // Example: a rise of more than 128 in alpha spread over 640 rows with no single step of 8
        // or more can only come from a smooth blur, while a sharp ellipse edge would jump at once.
        assertTrue(pas < 8 && Color.alpha(flou.getPixel(360, 640)) - Color.alpha(flou.getPixel(360, 0)) > 128);
        click(actions.getChildAt(1));
        // The buy button opens the song's buy link with two query parameters appended after its
        // own.
        assertEquals("https://localhost/common/pages/achat.html?morceau=quais&app=itunes&at=exemple", started().getDataString());

        View play = lecture.findViewById(R.id.btn_play);
        click(play);
        playing("https://localhost/theme2/media/douce.wav");
        // assertSame requires the very Drawable held in the config's image map, not another
        // drawable decoded from the same file.
        assertSame(images.get("stop2_theme2"), play.getBackground());
        click(play);
        assertEquals(PlayerState.EN_ARRET, Player.player.state());
        assertSame(images.get("play2_theme2"), play.getBackground());
    }

    @Test
    public void contactDialogOffersTheAllowedWaysAndShareAndInformationStart() throws Exception {
        Activity lecture = player("theme2", "playlists/4.json", QUAIS);
        ViewGroup actions = lecture.findViewById(R.id.btn_actions);
        // smsOption is NO in this station
        click(actions.getChildAt(0));
        assertArrayEquals(new String[]{"Téléphone", "Email"}, choose(0));
        assertEquals("tel:0102030405", started().getDataString());
        click(actions.getChildAt(0));
        choose(1);
        assertArrayEquals(new String[]{"contact@localhost"}, started().getStringArrayExtra(Intent.EXTRA_EMAIL));

        TextView titre = lecture.findViewById(R.id.titre);
        waitFor(45, () -> titre.getText().toString().equals("Les Quais du Matin"));
        click(actions.getChildAt(2));
        choose(0);
        assertEquals("Ondes Douces\nJ'écoute Léa Marchal - Les Quais du Matin sur Ondes Douces\nhttps://localhost",
                started().getStringExtra(Intent.EXTRA_TEXT));
        click(lecture.findViewById(R.id.btn_zenrano_infos));
        assertEquals(ZenranoInformationsActivity_.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void streamsAreListedByNameAndHdFollowsTheChosenStream() throws Exception {
        // the second stream's id is 1: it plays once chosen
        Activity lecture = player("theme2", "playlists/4.json", QUAIS, "playlists/1.json", song("Anouk", "Brume", null, null),
                "config.json", config("theme2").replace("\"id\": 5", "\"id\": 1"));
        ImageButton hd = lecture.findViewById(R.id.bouton_hd);
        TextView nom = lecture.findViewById(R.id.nomflux);
        assertEquals("Ondes Douces", nom.getText().toString());
        assertEquals(R.drawable.hd_off, shadowOf(hd.getDrawable()).getCreatedFromResId());
        click(hd);
        // Clicking HD moves playback to the stream's HD URL and flips the icon from hd_off to
        // hd_on.
        playing("https://localhost/theme2/media/douce-hd.wav");
        assertEquals(R.drawable.hd_on, shadowOf(hd.getDrawable()).getCreatedFromResId());

        click(lecture.findViewById(R.id.btn_flux));
        DrawerLayout drawer = lecture.findViewById(R.id.drawer_layout);
        // frames lets the drawer's opening animation run before isDrawerOpen is checked.
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(lecture.findViewById(R.id.right_view)));
        ListView flux = lecture.findViewById(R.id.flux_liste);
        assertEquals("Ondes Douces Soirée", text(flux.getChildAt(1), R.id.titreflux));
        clickStream(flux, 1);
        playing("https://localhost/theme2/media/soiree.wav");
        assertEquals("Ondes Douces Soirée", nom.getText().toString());
        // For the newly chosen stream the HD button is hidden by a zero width, not through its
        // visibility.
        assertEquals(0, hd.getLayoutParams().width);
        TextView titre = lecture.findViewById(R.id.titre);
        waitFor(45, () -> titre.getText().toString().equals("Brume"));
    }

    @Test
    public void aStreamThatCannotBeReachedStaysInErrorWithThePlayButtonBack() throws Exception {
        // autoPlay is turned off so that nothing is playing before failingPlay clicks the button.
        Activity lecture = player("theme2", "config.json", config("theme2").replace("\"autoPlay\": \"YES\"", "\"autoPlay\": \"NO\""));
        View play = lecture.findViewById(R.id.btn_play);
        failingPlay(play);
        // After the failure the button carries the play image again, the same instance as in the
        // image map.
        assertSame(AppConfig.getInstance(lecture).images.get("play2_theme2"), play.getBackground());
    }

    @Test
    public void aScreenDestroyedWithoutQuittingStopsItsTimersAndNoLongerWatchesThePlayer() throws Exception {
        destroyedScreenReleases(player("theme2"));
    }

    @Test
    public void anAlarmDueNowStartsPlayback() throws Exception {
        alarmsNow();
        // With autoPlay off, the playing URL can only come from the alarm.
        player("theme2", "config.json", config("theme2").replace("\"autoPlay\": \"YES\"", "\"autoPlay\": \"NO\""));
        playing("https://localhost/theme2/media/douce.wav");
    }
}
