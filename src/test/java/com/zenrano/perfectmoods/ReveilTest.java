/*
 * Tests the alarm clock tab: its clock screen and its list of alarms. The clock test checks the
 * shown time, today's larger day label, the tab's background colour, the blinking dots, and that a
 * destroyed screen's ticker thread ends. The list test adds, edits, switches off and deletes
 * alarms. After each step it compares the rows and toasts with what is stored in the "reveils"
 * preferences. There, alarm n is the JSON string "reveil"+n, with "0" for on or off, "1" to "7"
 * for the days from Sunday, "8" for the name and "9" for "HH:mm", and "count" holds how many there
 * are.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm clock tab: the clock screen and the list of alarms kept in the "reveils" preferences. */
public class ReveilTest extends AppTestCase {

    /** Day buttons of the dialog and day labels of a row, Sunday first as Calendar counts them. */
    private static final int[] BOUTONS = {R.id.setdimanche, R.id.setlundi, R.id.setmardi, R.id.setmercredi,
            R.id.setjeudi, R.id.setvendredi, R.id.setsamedi};
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, and the stored day key is that index plus one:
     * Monday has DAY_OF_WEEK 2, index 1 and key "2".
     */
    private static final int[] JOURS = {R.id.dim_actif, R.id.lun_actif, R.id.mar_actif, R.id.mer_actif,
            R.id.jeu_actif, R.id.ven_actif, R.id.sam_actif};
    /**
     * The clock screen's day labels, in the same Sunday-first order.
     */
    private static final int[] HORLOGE = {R.id.j_dim, R.id.j_lun, R.id.j_mar, R.id.j_mer, R.id.j_jeu, R.id.j_ven, R.id.j_sam};

    @Test
    public void clockShowsTheTimeAndTodayOverTheTabsColour() throws Exception {
        // before and after bracket the opening, so the shown time must match one of the two
        // minutes; a minute boundary crossed while opening still passes.
        Calendar before = Calendar.getInstance();
        Activity clock = openTab("theme2", 5);
        Calendar after = Calendar.getInstance();
        assertEquals("Radio réveil", text(clock, R.id.titre_header));
        String heure = text(clock, R.id.heure1) + ":" + text(clock, R.id.min1);
        assertTrue(heure, heure.equals(String.format("%02d:%02d", before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE)))
                || heure.equals(String.format("%02d:%02d", after.get(Calendar.HOUR_OF_DAY), after.get(Calendar.MINUTE))));
        // today runs 0 to 6, so a Wednesday (DAY_OF_WEEK 4) selects j_mer; (today + 1) % 7 wraps
        // Saturday over to Sunday.
        int today = after.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(50f, ((TextView) clock.findViewById(HORLOGE[today])).getTextSize(), 0.1f);
        assertTrue(((TextView) clock.findViewById(HORLOGE[(today + 1) % 7])).getTextSize() < 50f);
        // The tab's colour fills the background, and with no alarm stored the alarm indicator has
        // no image.
        assertEquals(Color.parseColor("#F3E5F5"), ((ColorDrawable) clock.findViewById(R.id.bgreveil).getBackground()).getColor());
        assertNull(((ImageView) clock.findViewById(R.id.alarme_actif)).getDrawable());

        // the clock ticks every second: the dots blink
        View point = clock.findViewById(R.id.point1);
        // The ticker runs every second, so five seconds are enough for one blink; the dot must
        // turn INVISIBLE, not GONE.
        waitFor(5, () -> point.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, point.getVisibility());

        // a clock screen destroyed stops its ticking
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // A second screen is built from the same intent, so any thread that appears now and is
        // declared inside RadioReveilActivity is its ticker.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(clock.getClass(), clock.getIntent()).setup();
        Set<Thread> tickers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Removes every thread that existed before and every thread not nested in
        // RadioReveilActivity, so exactly one ticker must remain.
        tickers.removeIf(thread -> threads.contains(thread) || thread.getClass().getEnclosingClass() != RadioReveilActivity.class);
        assertEquals(1, tickers.size());
        second.destroy();
        Thread ticker = tickers.iterator().next();
        // Waits up to three seconds for the ticker to end after destroy; a live thread afterwards
        // means destroy did not stop it.
        ticker.join(3000);
        assertFalse(ticker.isAlive());
    }

    @Test
    public void alarmsAreAddedEditedSwitchedOffAndDeleted() throws Exception {
        Activity clock = openTab("theme1", 5);
        ListView liste = openList(clock);
        assertEquals(View.VISIBLE, liste.getRootView().findViewById(R.id.txtNoReveil).getVisibility());
        // Same Sunday-first index as the arrays; tomorrow wraps 6 (Saturday) to 0 (Sunday).
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int tomorrow = (today + 1) % 7;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reveils", Context.MODE_PRIVATE);

        // add: today is chosen already, tomorrow is ticked
        Dialog dialog = openAdd(liste);
        // The save button reads "Ajouter" for a new alarm and "Modifier" when editing one.
        assertEquals("Ajouter", text(dialog, R.id.btn_enregistrereveil));
        ((EditText) dialog.findViewById(R.id.nomAlarme)).setText("Matin");
        setTime(dialog, 7, 5);
        // A new dialog already has today selected, so one click adds tomorrow; a second click on
        // an alarm being edited removes it.
        dialog.findViewById(BOUTONS[tomorrow]).performClick();
        dialog.findViewById(R.id.btn_enregistrereveil).performClick();
        assertEquals("Nouveau réveil", toast(R.id.titreToast));
        assertEquals(View.GONE, liste.getRootView().findViewById(R.id.txtNoReveil).getVisibility());
        // The first alarm is stored under "reveil0", switched on with "1", and its time is
        // zero-padded: hour 7 and minute 5 give "07:05".
        JSONObject reveil = new JSONObject(prefs.getString("reveil0", ""));
        assertEquals("1", reveil.getString("0"));
        assertEquals("Matin", reveil.getString("8"));
        assertEquals("07:05", reveil.getString("9"));
        View row = row(liste, 0);
        assertEquals("07:05", text(row, R.id.heure));
        assertEquals("Matin", text(row, R.id.nom));
        // Active days are drawn blue; the day after tomorrow, not chosen, is not.
        assertEquals(Color.BLUE, ((TextView) row.findViewById(JOURS[today])).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) row.findViewById(JOURS[tomorrow])).getCurrentTextColor());
        assertTrue(Color.BLUE != ((TextView) row.findViewById(JOURS[(today + 2) % 7])).getCurrentTextColor());
        assertEquals(R.drawable.alarm_check, shadowOf(((ImageView) row.findViewById(R.id.img_alarme)).getDrawable()).getCreatedFromResId());

        // a second one without a name gets the default name
        dialog = openAdd(liste);
        // No name is typed, so the stored and shown name defaults to "Réveil".
        setTime(dialog, 22, 30);
        dialog.findViewById(R.id.btn_enregistrereveil).performClick();
        assertEquals(2, prefs.getInt("count", 0));
        assertEquals("Réveil", text(row(liste, 1), R.id.nom));

        // edit: the dialog shows the stored name, time and days; tomorrow is unticked
        row(liste, 0).performClick();
        // A click on a row opens the same dialog in edit mode, picked up as the latest dialog.
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Modifier", text(dialog, R.id.btn_enregistrereveil));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_deletereveil).getVisibility());
        TimePicker picker = dialog.findViewById(R.id.heure_reveil);
        assertEquals(7, (int) picker.getCurrentHour());
        assertEquals(5, (int) picker.getCurrentMinute());
        assertEquals("Matin", text(dialog, R.id.nomAlarme));
        setTime(dialog, 7, 15);
        dialog.findViewById(BOUTONS[tomorrow]).performClick();
        dialog.findViewById(R.id.btn_enregistrereveil).performClick();
        assertEquals("Réveil modifié", toast(R.id.titreToast));
        assertEquals(2, prefs.getInt("count", 0));
        reveil = new JSONObject(prefs.getString("reveil0", ""));
        // One string holds four checks: the kept name, the new time 07:15, today still on ("1")
        // and tomorrow now off ("0"); count stays 2, so the edit replaced the alarm in place.
        assertEquals("Matin 07:15 1 0", reveil.getString("8") + " " + reveil.getString("9") + " "
                + reveil.getString(String.valueOf(today + 1)) + " " + reveil.getString(String.valueOf(tomorrow + 1)));

        // switch the first off: back on the clock (its tab's image), the bell is on for the second
        ImageView alarme = row(liste, 0).findViewById(R.id.img_alarme);
        // Tapping the row's image switches the alarm off in storage and swaps the image at once.
        alarme.performClick();
        assertEquals(0, new JSONObject(prefs.getString("reveil0", "")).getInt("0"));
        assertEquals(R.drawable.alarm_nocheck, shadowOf(alarme.getDrawable()).getCreatedFromResId());
        // redrawn, the row keeps it
        assertEquals(R.drawable.alarm_nocheck, shadowOf(((ImageView) row(liste, 0).findViewById(R.id.img_alarme)).getDrawable()).getCreatedFromResId());
        View retour = liste.getRootView().findViewById(R.id.btn_retour);
        assertEquals(View.VISIBLE, retour.getVisibility());
        retour.performClick();
        // The back button starts a new clock screen, fetched like any started screen.
        clock = startNextScreen();
        // assertSame demands the very drawable kept in AppConfig's images under
        // "reveil_fond1_grand", not an equal copy.
        assertSame(AppConfig.getInstance(clock).images.get("reveil_fond1_grand"), clock.findViewById(R.id.bgreveil).getBackground());
        // The second alarm is still on, so the clock shows the bell.
        assertEquals(R.drawable.ios7_bell, shadowOf(((ImageView) clock.findViewById(R.id.alarme_actif)).getDrawable()).getCreatedFromResId());

        // delete the first: the second moves to its key; then the last
        liste = openList(clock);
        assertEquals(2, liste.getAdapter().getCount());
        // Deleting goes through the edit dialog, whose delete button removes the alarm.
        delete(liste, 0);
        assertEquals("Réveil supprimé", toast(R.id.titreToast));
        assertEquals(1, prefs.getInt("count", 0));
        // The remaining alarm moves down to "reveil0", and "reveil1" no longer holds it (it reads
        // as the "" default).
        assertEquals("22:30", new JSONObject(prefs.getString("reveil0", "")).getString("9"));
        assertEquals("", prefs.getString("reveil1", ""));
        assertEquals("22:30", text(row(liste, 0), R.id.heure));
        delete(liste, 0);
        // With the last alarm gone, count is 0, the adapter is empty and the empty-list label
        // shows again.
        assertEquals(0, prefs.getInt("count", 0));
        assertEquals(0, liste.getAdapter().getCount());
        assertEquals(View.VISIBLE, liste.getRootView().findViewById(R.id.txtNoReveil).getVisibility());
    }

    private static ListView openList(Activity clock) throws Exception {
        clock.findViewById(R.id.btn_liste).performClick();
        return startNextScreen().findViewById(R.id.liste);
    }

    private static Dialog openAdd(ListView liste) {
        liste.getRootView().findViewById(R.id.btn_ajoutreveil).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void delete(ListView liste, int position) {
        row(liste, position).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_deletereveil).performClick();
    }

    /**
     * The picker takes 24-hour values, so hour 22 and minute 30 are stored as "22:30".
     */
    private static void setTime(Dialog dialog, int hour, int minute) {
        TimePicker picker = dialog.findViewById(R.id.heure_reveil);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    /**
     * Inflates a fresh row from the adapter's current data rather than reading a laid-out child,
     * so it reflects the latest stored state.
     */
    private static View row(ListView liste, int position) {
        return liste.getAdapter().getView(position, null, liste);
    }
}
