package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sampleserver.AppStart;
import sampleserver.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Parameters(name = "{0}")
    public static List<Object[]> themes() {
        return Arrays.asList(new Object[][]{{"theme1", "Lecture_"}, {"theme2", "LectureTheme2_"}, {"theme3", "LectureTheme3_"}});
    }

    private final String station;
    private final String player;

    public StartTest(String station, String player) {
        this.station = station;
        this.player = player;
    }

    /** Splash → status → configuration and its images → the first tab's screen with the tab's settings (theme 2 first waits for an ad that is not served). */
    @Test
    public void splashFetchesTheConfigurationAndOpensTheThemesPlayer() throws Exception {
        SampleServer.start(DATA.toFile(), station);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
        Intent first = AppStart.nextStarted();
        assertTrue(splash.isFinishing());

        JsonObject config = JsonParser.parseString(config(station)).getAsJsonObject();
        assertTabSettings(config.getAsJsonArray("onglets").get(0).getAsJsonObject(), first);

        Activity screen = AppStart.start(first);
        assertEquals(player, screen.getClass().getSimpleName());
        Set<String> noms = new HashSet<>();
        for (JsonElement image : config.getAsJsonArray("images")) {
            noms.add(image.getAsJsonObject().get("nom").getAsString());
        }
        assertEquals(noms, AppConfig.getInstance(screen).images.keySet());

        idle();
        assertNull("un seul écran", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
