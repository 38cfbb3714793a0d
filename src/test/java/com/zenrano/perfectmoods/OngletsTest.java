/*
 * Runs the site, HTML and dedication tabs end to end. The site and HTML tabs are reached from
 * theme1's menu grid and checked through their WebView: the loaded URL for one, the loaded data
 * for the other. The dedication tab is reached from theme3's drawer. Its compose dialog is checked
 * first for the toast refusing an empty message, then for a message of spaces, then for a real
 * message whose answer closes the form. send and assertToast read the app's custom toast through
 * its title and content fields.
 */
package com.zenrano.perfectmoods;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The site, HTML and dedication tabs. */
public class OngletsTest extends AppTestCase {

    @Test
    public void siteAndHtmlTabsShowTheirPageFromTheMenuGrid() throws Exception {
        launch("theme1").findViewById(R.id.btn_menu).performClick();
        Activity menu = startNextScreen();
        // The grid's buttons are found by the plain numeric ids 2 and 3, not by resource ids.
        menu.findViewById(2).performClick();
        Activity site = startNextScreen();
        assertEquals("Contact", text(site, R.id.titre_header));
        assertEquals("https://localhost/theme1/pages/contact.html",
                shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());

        menu.findViewById(3).performClick();
        Activity html = startNextScreen();
        assertEquals("À propos", text(html, R.id.titre_header));
        // The HTML tab loads its text as data with a base URL, so the data is compared rather than
        // a URL.
        assertEquals("<h2>Radio Horizon</h2><p>La radio qui vous accompagne jour et nuit.</p><p>Écrivez-nous à "
                        + "<a href=\"mailto:contact@localhost\">contact@localhost</a>.</p>",
                shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void dedicationIsSentAndAnEmptyOneRefusedBeforeSending() throws Exception {
        Activity player = launch("theme3");
        player.findViewById(R.id.menuButton).performClick();
        // Lets the drawer's list lay out its rows; getChildAt only returns children that have been
        // laid out.
        idle();
        ((ListView) player.findViewById(R.id.menu_liste)).getChildAt(6).performClick();
        Activity dedicaces = startNextScreen();
        dedicaces.findViewById(R.id.btn_compose).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText message = form.findViewById(R.id.message);

        // The empty message is refused with exactly one toast right after the click, so no wait is
        // needed here.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.envoyerDedi).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertToast("Dédicace non envoyée", "Veuillez écrire un message.");

        // A message of spaces alone is refused as well, with its own text, and the form stays open
        // for another try.
        message.setText("   ");
        assertEquals("Votre message est vide", send(form));
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.nom)).setText("Léa & Max");
        // The name and message hold an ampersand, accents, "!" and "%", which must survive
        // sending; on success the form closes.
        message.setText("Joyeux anniversaire à toute l'équipe ! 100% radio");
        assertEquals("Merci, votre dédicace a bien été envoyée.", send(form));
        assertToast("Dédicace envoyée", "Merci, votre dédicace a bien été envoyée.");
        assertFalse(form.isShowing());
    }

    /** Sends the form and waits for the answer's toast; returns its text. */
    private static String send(Dialog form) throws Exception {
        // Counting before the click makes the wait end on the new toast and not on one already
        // shown; 15 seconds are allowed for the answer.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.envoyerDedi).performClick();
        waitFor(15, () -> ShadowToast.shownToastCount() != toasts);
        return toast(R.id.contenuToast);
    }

    private static void assertToast(String titre, String contenu) {
        assertEquals(titre, toast(R.id.titreToast));
        assertEquals(contenu, toast(R.id.contenuToast));
    }
}
