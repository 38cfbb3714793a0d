/*
 * Starts the splash screen against the sample server for various stations and checks where it
 * ends: a dialog with a retry or close button, or the theme1 player Lecture_. SampleServer.start
 * picks the data directory and station that are served. The offline cases clear and restore the
 * shadow connectivity manager's active network. The dialog helper waits for the latest alert
 * dialog and checks that no screen was started while it showed. The last test runs the push
 * registration service from the intent the launch started and compares the stored "token" with
 * this install's token.
 */
package com.zenrano.perfectmoods;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrano.perfectmoods.notifications.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sampleserver.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen's other ways: disabled app, no network, unusable configuration; the push registration it starts. */
public class SplashTest extends AppTestCase {

    @Test
    public void disabledAppWaitsOnItsDialogAndGoesOnOnceEnabled() throws Exception {
        SampleServer.start(DATA.toFile(), "desactivee");
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        AlertDialog dialog = dialog("Application désactivée", "Réessayer");

        // Switching the served station through the system property lets the same splash find an
        // enabled app when Réessayer is pressed.
        System.setProperty(SampleServer.STATION, "theme1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Lecture_.class, startNextScreen().getClass());
    }

    @Test
    public void firstLaunchNeedsTheNetworkThenLaterLaunchesUseTheStoredConfiguration() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Keeps the online network info so it can be restored; setting null leaves no active
        // network.
        NetworkInfo online = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        SampleServer.start(DATA.toFile(), "theme1");
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        // With no network and no stored configuration, the splash waits on the first-launch
        // dialog.
        AlertDialog dialog = dialog("Premier lancement", "Réessayer");

        network.setActiveNetworkInfo(online);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Lecture_.class, startNextScreen().getClass());

        // Offline again and no status answer: the next start reads the stored configuration.
        network.setActiveNetworkInfo(null);
        // A data directory holding no data gives no status answer, so only the configuration
        // stored by the earlier online start can be used.
        SampleServer.start(new File("target/sans-donnees"), "theme1");
        try {
            forgetConfiguration();
            Robolectric.buildActivity(SplashScreenActivity_.class).setup();
            startNextScreen();
            assertEquals("Radio Horizon", AppConfig.getInstance(app()).properties.get("nomRadio"));
            assertNotNull(AppConfig.getInstance(app()).images.get("pochette1"));
        } finally {
            // Serves the station's real data again even if an assertion above failed.
            SampleServer.start(DATA.toFile(), "theme1");
        }
    }

    @Test
    public void configurationWithoutTabsEndsOnTheErrorDialog() throws Exception {
        SampleServer.start(DATA.toFile(), "sansonglets");
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        AlertDialog dialog = dialog("Erreur", "Fermer");
        // The error dialog's message is the app's missing_config string.
        assertEquals(app().getString(R.string.missing_config), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anUpdateWithoutTabsKeepsTheStoredConfiguration() throws Exception {
        launch("theme1");
        JsonObject config = JsonParser.parseString(config("theme1")).getAsJsonObject();
        config.remove("onglets");
        // The server serves the data copy, so the configuration it hands out now has no "onglets".
        Files.write(dataCopy().resolve("theme1/config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
        forgetConfiguration();
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        // The tab-less update does not stop the start: the player still opens.
        assertEquals(Lecture_.class, startNextScreen().getClass());

        // The next start reads the stored configuration: still the one with tabs.
        forgetConfiguration();
        // Reloaded after being forgotten, the configuration still has its tabs, so the update was
        // not stored.
        assertNotNull(AppConfig.getInstance(app()).properties.get("onglets"));
    }

    @Test
    public void withNoStatusAnswerTheFirstStartDownloadsTheConfiguration() throws Exception {
        SampleServer.start(DATA.toFile(), "theme1");
        // The status file is an empty JSON object; the first start still downloads the
        // configuration and reaches the player.
        Files.write(dataCopy().resolve("theme1/status.json"), "{}".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();
        assertEquals(Lecture_.class, startNextScreen().getClass());
    }

    @Test
    public void pushRegistrationKeepsThisInstallsToken() throws Exception {
        launch("theme1");
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // The intent must resolve to a service the package declares, not just name the class.
        assertNotNull(app().getPackageManager().resolveService(registration, 0));

        // Runs the service's work synchronously from the recorded intent.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The token is asked with the app's sender id and the "GCM" scope and must equal the one
        // stored under "token" in the default preferences.
        String token = InstanceID.getInstance(app()).getToken(app().getString(R.string.gcm_defaultSenderId), "GCM");
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app()).getString("token", null));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the splash's dialog; no screen was started meanwhile. */
    private static AlertDialog dialog(String title, String button) throws Exception {
        // Waits up to 30 seconds, since the splash shows its dialog only after its checks.
        waitFor(30, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A null next activity means the splash started no screen while the dialog was up.
        assertNull(shadowOf(app()).getNextStartedActivity());
        return dialog;
    }
}
