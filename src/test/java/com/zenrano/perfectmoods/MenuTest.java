/*
 * Drives each station's menu and checks that every tab it lists opens the right screen with that
 * tab's settings. The theme1 test collects the buttons of the menu screen's container in layout
 * order and pairs the i-th button with the i-th entry of the configuration's "onglets" array. The
 * drawer tests do the same with the rows of the player's left drawer list. Both paths end in
 * opens, which looks up the expected screen by the tab's type in SCREENS and falls back to the
 * theme's player class for any other type, then starts the intent and checks the header title.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sampleserver.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menus open each tab type's screen with the tab's settings: theme 1's grid, themes 2 and 3's drawer. */
public class MenuTest extends AppTestCase {

    /**
     * Maps a tab's "type" value to the generated screen class the menu must start; a type not
     * listed here is expected to open the station's player, which opens passes as the default.
     */
    private static final Map<String, Class<?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put("rss", ActusActivity_.class);
        SCREENS.put("site", ContenuActivity_.class);
        SCREENS.put("html", HTMLActivity_.class);
        SCREENS.put("livefeed", LivefeedActivity_.class);
        SCREENS.put("reveil", RadioReveilActivity_.class);
        SCREENS.put("dedicaces", DedicacesActivity_.class);
    }

    @Test
    public void theme1GridOpensEachTab() throws Exception {
        // Under Robolectric the click only records the started intent, so the menu screen is built
        // by startNextScreen.
        launch("theme1").findViewById(R.id.btn_menu).performClick();
        Activity menu = startNextScreen();
        assertEquals(MenuActivity_.class, menu.getClass());
        List<View> buttons = new ArrayList<>();
        collectButtons(menu.findViewById(R.id.menu_container), buttons);
        JsonArray tabs = tabs("theme1");
        // Equal counts make the index pairing meaningful: a missing or extra button fails here
        // rather than as a click matched against the wrong tab.
        assertEquals(tabs.size(), buttons.size());
        for (int i = 0; i < tabs.size(); i++) {
            buttons.get(i).performClick();
            opens(AppStart.nextStarted(), tabs.get(i).getAsJsonObject(), Lecture_.class);
        }
    }

    @Test
    public void theme2DrawerOpensEachTab() throws Exception {
        // theme2's drawer is opened by btn_menu, while theme3 uses its header's menuButton; both
        // fall back to their own player class.
        drawer("theme2", R.id.btn_menu, LectureTheme2_.class);
    }

    @Test
    public void theme3HeaderMenuButtonOpensTheDrawer() throws Exception {
        drawer("theme3", R.id.menuButton, LectureTheme3_.class);
    }

    /** Opens the drawer from the player's menu button and clicks each row; the tab's index goes as an int. */
    private void drawer(String station, int menuButton, Class<?> player) throws Exception {
        BaseActivity screen = (BaseActivity) launch(station);
        screen.findViewById(menuButton).performClick();
        // The click only starts the drawer's animation, so it must be run to its end before
        // isDrawerOpen can be true.
        slide(screen);
        assertTrue(screen.drawer_layout.isDrawerOpen(screen.left_view));
        JsonArray tabs = tabs(station);
        ListView rows = screen.menu_liste;
        assertEquals(tabs.size(), rows.getAdapter().getCount());
        for (int i = 0; i < tabs.size(); i++) {
            // getView with a null convertView inflates a fresh row from the adapter, so every row
            // is reachable even if it was never laid out on screen.
            rows.getAdapter().getView(i, null, rows).performClick();
            Intent intent = AppStart.nextStarted();
            // A default of -1 cannot match any index from 0 up, so a missing extra fails.
            assertEquals(i, intent.getIntExtra("idonglet", -1));
            opens(intent, tabs.get(i).getAsJsonObject(), player);
        }
        // The rows' clicks leave the drawer to close; sliding again lets that finish so the final
        // check sees it shut.
        slide(screen);
        assertFalse(screen.drawer_layout.isDrawerOpen(screen.left_view));
    }

    /** Robolectric draws no frames: the drawer slides on the computeScroll() that each frame calls. */
    private static void slide(BaseActivity screen) {
        // Ten steps of 100 ms give the drawer one second of simulated time to settle.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.drawer_layout.computeScroll();
        }
    }

    /** The intent names the tab type's screen with every setting of the tab but its streams; that screen starts with the tab's title. */
    private static void opens(Intent intent, JsonObject tab, Class<?> player) throws Exception {
        String type = tab.get("type").getAsString();
        // The tab's type is the assertion message, so a failure names the tab type that went to
        // the wrong screen.
        assertEquals(type, SCREENS.getOrDefault(type, player).getName(), intent.getComponent().getClassName());
        assertTabSettings(tab, intent);
        BaseActivity screen = (BaseActivity) AppStart.start(intent);
        // Only BaseOtherActivity screens have titre_header, so the players skip the title check.
        if (screen instanceof BaseOtherActivity) {
            assertEquals(tab.get("titre").getAsString(), ((BaseOtherActivity) screen).titre_header.getText().toString());
        }
    }

    private static JsonArray tabs(String station) throws Exception {
        // The order of "onglets" in the station's configuration is the order both menus are
        // checked in.
        return JsonParser.parseString(config(station)).getAsJsonObject().getAsJsonArray("onglets");
    }

    /**
     * Recurses into ViewGroups depth-first in child order and keeps Buttons only; other leaf views
     * are ignored and a Button is not searched further.
     */
    private static void collectButtons(View view, List<View> buttons) {
        if (view instanceof Button) {
            buttons.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
