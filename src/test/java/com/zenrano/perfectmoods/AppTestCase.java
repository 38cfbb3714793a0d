package com.zenrano.perfectmoods;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import sampleserver.AppStart;

/**
 * Base of the tests: each starts with no configuration in memory (the AppConfig singleton
 * outlives a test in its sandbox) and reaches the app through the sample server, as AppStart does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    @Before
    public void forgetConfiguration() throws Exception {
        Field config = AppConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        AppStart.device();
    }

    /** The first tab's screen of a station, reached from the splash screen. */
    protected static Activity launch(String station) throws Exception {
        return AppStart.launch(station);
    }
}
