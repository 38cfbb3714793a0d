/*
 * Drives the theme 3 player screen, whose layout follows the station config: a gradient or a
 * two-part background, a header colour or none, and a round cover with the play button on it or a
 * square cover with the button below. Each test starts the activity through the shared harness, in
 * some cases with a config edited by string replacement. It then checks pixel colours,
 * visibilities and sizes and waits for the poll to fill in title and cover. The remaining tests
 * click the contact, share, HD and stream buttons and check the intents started or the stream that
 * plays, then cover an unreachable stream, teardown and a due alarm.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme 3 player and its Theme3Configurator: gradient or bicolor background, round or square cover. */
public class LectureTheme3Test extends PlayerTestCase {

    /**
     * The song carries neither cover nor buy link, yet the tests expect the cover from
     * common/images/pochette_sable and a buy link for Dunes once the poll has run.
     */
    private static final String DUNES = song("Trio Sablier", "Dunes", null, null);

    @Test
    public void roundCoverOnAGradientShowsThePollAndTheButtonOnTheCoverPlaysAndStops() throws Exception {
        Activity lecture = player("theme3", "playlists/6.json", DUNES);
        View fond = lecture.findViewById(R.id.background);
        // With the default gradient config, points at 5 % and 95 % of the height show the two end
        // colours.
        assertEquals(Color.parseColor("#004D40"), pixel(fond, 0.5f, 0.05f));
        assertEquals(Color.parseColor("#80CBC4"), pixel(fond, 0.5f, 0.95f));
        // theme3_header is YES in the default config, so the header gets a colour of its own; the
        // bicolor test sets it to NO and expects a transparent header.
        assertEquals(Color.parseColor("#00251F"), ((ColorDrawable) lecture.findViewById(R.id.headerLayout).getBackground()).getColor());
        ImageView rond = lecture.findViewById(R.id.roundCover);
        // The round layout shows roundCover and playButtonTop and hides the square cover and the
        // bottom button; the square layout does the reverse.
        assertEquals(View.VISIBLE, rond.getVisibility());
        assertEquals(View.GONE, lecture.findViewById(R.id.cover).getVisibility());
        assertEquals(View.GONE, lecture.findViewById(R.id.playButtonBottom).getVisibility());
        // the round cover's block takes 82 % of the width, the title 24 px below it
        assertEquals(590, lecture.findViewById(R.id.coverLayout).getWidth());
        assertEquals(24, ((ViewGroup.MarginLayoutParams) lecture.findViewById(R.id.trackLayout).getLayoutParams()).topMargin);

        TextView titre = lecture.findViewById(R.id.currentTitle);
        View achat = lecture.findViewById(R.id.buyButton);
        waitFor(45, () -> titre.getText().toString().equals("Dunes") && achat.isEnabled());
        assertEquals("Trio Sablier", text(lecture, R.id.currentArtist));
        int sable = middle("common/images/pochette_sable");
        waitFor(45, () -> middle(rond.getDrawable()) == sable);
        click(achat);
        assertEquals("https://localhost/common/pages/achat.html?morceau=dunes&app=itunes&at=exemple", started().getDataString());

        Button play = lecture.findViewById(R.id.playButtonTop);
        click(play);
        playing("https://localhost/theme3/media/nuit.wav");
        // The play button shows a text glyph rather than an image: the pause bars while playing,
        // the triangle once stopped.
        assertEquals("❚❚", play.getText().toString());
        click(play);
        assertEquals(PlayerState.EN_ARRET, Player.player.state());
        assertEquals("▶", play.getText().toString());
    }

    @Test
    public void squareCoverOnABicolorBackgroundPlaysWithTheButtonBelow() throws Exception {
        // Four replacements on the default config give a bicolor background, a square cover, no
        // header colour and marqueBlancheOption off.
        Activity lecture = player("theme3", "playlists/6.json", DUNES, "config.json", config("theme3")
                .replace("\"gradient\"", "\"bicolor\"").replace("\"round\"", "\"square\"")
                .replace("\"theme3_header\": \"YES\"", "\"theme3_header\": \"NO\"").replace("\"marqueBlancheOption\": \"YES\"", "\"marqueBlancheOption\": \"NO\""));
        ConstraintLayout fond = lecture.findViewById(R.id.background);
        // The bicolor background is made of two child views; both sample points sit at 5 % of the
        // width, one near the top and one near the bottom.
        assertEquals(2, fond.getChildCount());
        assertEquals(Color.parseColor("#004D40"), pixel(fond, 0.05f, 0.05f));
        assertEquals(Color.parseColor("#80CBC4"), pixel(fond, 0.05f, 0.95f));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) lecture.findViewById(R.id.headerLayout).getBackground()).getColor());
        ImageView carre = lecture.findViewById(R.id.cover);
        assertEquals(View.GONE, lecture.findViewById(R.id.roundCover).getVisibility());
        assertEquals(View.GONE, lecture.findViewById(R.id.playButtonTop).getVisibility());
        int sable = middle("common/images/pochette_sable");
        waitFor(45, () -> middle(carre.getDrawable()) == sable);

        click(lecture.findViewById(R.id.playButtonBottom));
        playing("https://localhost/theme3/media/nuit.wav");
        // With marqueBlancheOption at NO the info button is shown and opens the information
        // screen.
        click(lecture.findViewById(R.id.zenraNoInfos));
        assertEquals(ZenranoInformationsActivity_.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void contactDialogAndShareStartWhatTheyShould() throws Exception {
        Activity lecture = player("theme3", "playlists/6.json", DUNES);
        // With marqueBlancheOption at YES, as in the default config, the info button is INVISIBLE.
        assertEquals(View.INVISIBLE, lecture.findViewById(R.id.zenraNoInfos).getVisibility());
        click(lecture.findViewById(R.id.contactButton));
        // This station allows SMS, so three ways are offered and index 1 is SMS, which starts
        // ACTION_VIEW on an sms: URI.
        assertArrayEquals(new String[]{"Téléphone", "SMS", "Email"}, choose(1));
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:0607080910", sms.getDataString());

        TextView titre = lecture.findViewById(R.id.currentTitle);
        waitFor(45, () -> titre.getText().toString().equals("Dunes"));
        click(lecture.findViewById(R.id.shareButton));
        choose(0);
        // Share text: the station name, then a line naming artist and title on that station, then
        // the station's own share link.
        assertEquals("Nuit Blanche FM\nJ'écoute Trio Sablier - Dunes sur Nuit Blanche FM\nhttps://localhost/theme3/pages/application.html",
                started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamsFromTheHeaderButtonWithHdAndWithoutTitles() throws Exception {
        Activity lecture = player("theme3", "playlists/6.json", DUNES);
        Button hd = lecture.findViewById(R.id.HDButton);
        // HD off shows as 0.7 alpha and on as full alpha; the delta of 0 asks for an exact match.
        assertEquals(0.7f, hd.getAlpha(), 0);
        click(hd);
        playing("https://localhost/theme3/media/nuit-hd.wav");
        assertEquals(1f, hd.getAlpha(), 0);

        click(lecture.findViewById(R.id.streamButton));
        DrawerLayout drawer = lecture.findViewById(R.id.drawer_layout);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(lecture.findViewById(R.id.right_view)));
        TextView titre = lecture.findViewById(R.id.currentTitle);
        ImageView rond = lecture.findViewById(R.id.roundCover);
        int sable = middle("common/images/pochette_sable");
        // Title and cover are awaited before switching, so the later check sees them cleared
        // rather than never filled.
        waitFor(45, () -> titre.getText().toString().equals("Dunes") && middle(rond.getDrawable()) == sable);
        // Index 2 in the stream list is the Classique stream.
        clickStream(lecture.findViewById(R.id.flux_liste), 2);
        // Classique: no HD stream and no titles, so neither title nor cover
        playing("https://localhost/theme3/media/classique.wav");
        // A stream without an HD version hides the HD button entirely.
        assertEquals(View.GONE, hd.getVisibility());
        // The stream logo must be the very Drawable stored in the image map under logo_classique.
        assertSame(AppConfig.getInstance(lecture).images.get("logo_classique"), ((ImageView) lecture.findViewById(R.id.streamLogo)).getDrawable());
        int defaut = middle("theme3/images/pochette3");
        // Without titles the title becomes empty and the round cover falls back to
        // theme3/images/pochette3.
        waitFor(45, () -> titre.getText().toString().isEmpty() && middle(rond.getDrawable()) == defaut);
    }

    @Test
    public void aStreamThatCannotBeReachedStaysInErrorWithThePlayButtonBack() throws Exception {
        Activity lecture = player("theme3");
        Button play = lecture.findViewById(R.id.playButtonTop);
        failingPlay(play);
        assertEquals("▶", play.getText().toString());
        // After a failed play the button is back at full alpha with the play glyph.
        assertEquals(1f, play.getAlpha(), 0);
    }

    @Test
    public void aScreenDestroyedWithoutQuittingStopsItsTimersAndNoLongerWatchesThePlayer() throws Exception {
        destroyedScreenReleases(player("theme3"));
    }

    @Test
    public void anAlarmDueNowStartsPlayback() throws Exception {
        alarmsNow();
        // The config is used as it stands here, with no autoPlay change.
        player("theme3");
        playing("https://localhost/theme3/media/nuit.wav");
    }
}
