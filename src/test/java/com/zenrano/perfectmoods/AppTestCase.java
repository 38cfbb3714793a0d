package com.zenrano.perfectmoods;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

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

    /** Stops the timers of this test's screens: they would go on posting to the next test's main looper. */
    @After
    public void stopTimers() throws Exception {
        for (Stage stage : Stage.values()) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        field.setAccessible(true);
                        Object timer = field.get(screen);
                        if (timer instanceof Timer) {
                            ((Timer) timer).cancel();
                        } else if (timer instanceof TimerTask) {
                            ((TimerTask) timer).cancel();
                        }
                    }
                }
            }
        }
    }

    /** The first tab's screen of a station, reached from the splash screen. */
    protected static Activity launch(String station) throws Exception {
        return AppStart.launch(station);
    }
}
