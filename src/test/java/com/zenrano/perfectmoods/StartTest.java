package com.zenrano.perfectmoods;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void splashFetchesTheConfigurationAndOpensTheThemesPlayer() throws Exception {
        Activity screen = launch(station);
        assertEquals(player, screen.getClass().getSimpleName());
        assertTrue(AppConfig.getInstance(screen).images.containsKey("pochette" + station.charAt(5)));
    }
}
