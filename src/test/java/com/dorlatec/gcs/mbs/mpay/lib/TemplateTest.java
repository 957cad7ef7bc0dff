/*
 * Covers MiriUtil.bifurcatePages, which splits a table's XML template into a map of named pages
 * plus a list of panel pages, and the primary screen that shows a filled page. The first two tests
 * call bifurcatePages on a bare MiriTable. The last runs the app's own path: launch MainActivity,
 * store an account, generate the primary card, let PrimaryPageCallBack start PrimaryPageActivity,
 * and replay that intent to inspect the WebView's HTML.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.activity.MainActivity;
import com.dorlatec.gcs.mbs.mpay.activity.PrimaryPageActivity;
import com.dorlatec.gcs.mbs.mpay.callback.PrimaryPageCallBack;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTemplatePage;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import issuer.IssuerServer;

/**
 * The template split into pages, and a page filled with the card's number, security code and
 * expiry as the primary screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /**
     * The six pages bifurcatePages must create whether or not a template is set; without one they
     * exist with empty HTML.
     */
    private static final String[] NAMED =
            {"Welcome", "Password", "Primary", "QRCode", "SelectPayment", "Support"};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void templateSplitsIntoNamedAndPanelPages() {
        MiriTable table = new MiriTable();
        table.setXmlTemplate(IssuerServer.template("Anna Berg", "Northwind Credit Union", 1));
        // Image1 holds Base64 text. The Primary page picks it up below, while Password falls back
        // to DefaultImage with no data.
        table.setImage1("aW1hZ2Ux");

        MiriUtil.bifurcatePages(table, 0);

        Map<String, MiriTemplatePage> pages = table.getMiriTemplatePages();
        for (String name : NAMED) {
            assertTrue(name, pages.get(name).getInnerHtml().startsWith("<"));
        }
        assertTrue(pages.get("Welcome").getInnerHtml().contains("Welcome, Anna Berg"));
        // Before filling, the Primary page keeps mirivar placeholders such as the MiriNumber
        // field. The last test checks them filled with card values.
        assertTrue(pages.get("Primary").getInnerHtml().contains("<mirivar datafield=\"MiriNumber\">"));
        assertEquals("Image1", pages.get("Primary").getImageAttributeName());
        assertEquals("aW1hZ2Ux", pages.get("Primary").getBase64Image());
        assertEquals("DefaultImage", pages.get("Password").getImageAttributeName());
        assertNull(pages.get("Password").getBase64Image());
        // Pages beyond the six named ones are listed as panels, and getAdditionalPagesCount counts
        // them: here 2.
        assertEquals(Arrays.asList("Panel1", "Panel2"), table.getPanelList());
        assertEquals(Integer.valueOf(2), table.getAdditionalPagesCount());
    }

    @Test
    public void noTemplateGivesEmptyNamedPages() {
        MiriTable table = new MiriTable();

        MiriUtil.bifurcatePages(table, 0);
        // A null table must be tolerated without throwing.
        MiriUtil.bifurcatePages(null, 0);

        for (String name : NAMED) {
            assertEquals(name, "", table.getMiriTemplatePages().get(name).getInnerHtml());
        }
        // With no template there are no panel pages, so the count is 0 rather than null.
        assertEquals(Integer.valueOf(0), table.getAdditionalPagesCount());
    }

    @Test
    public void primaryPageShowsTheCardFields() {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        TestSupport.storeAccount(launcher);
        MiriTable card = MiriGen.generate(launcher, MiriUtil.generateSHA256(TestSupport.PASSWORD),
                MiriUtil.miriObject.getPrimaryMiriProduct(), null);
        // Clearing the name means the final check on MIRI_TABLE proves the path to the screen
        // fills it back in rather than passing this value through.
        card.setUserFullName(null);
        new PrimaryPageCallBack(launcher, PrimaryPageActivity.class, "CARD_S", null)
                .onExecutionCompleted(card);
        // Robolectric records startActivity without launching anything, so the intent is taken
        // from the shadow and replayed to build the screen.
        Intent intent = shadowOf(launcher).getNextStartedActivity();

        PrimaryPageActivity screen =
                Robolectric.buildActivity(PrimaryPageActivity.class, intent).setup().get();

        // The HTML the screen last passed to loadData.
        String html = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadData().data;
        // Dashes in the generated number become spaces on screen; e.g. 1111-2222-3333-4444 shows
        // as 1111 2222 3333 4444, which must be the whole text of a mirivar element.
        String grouped = card.getMiriDynamicNumber().replace('-', ' ');
        assertTrue(grouped, grouped.matches("[0-9]{4}( [0-9]{4}){3}"));
        assertTrue(html, html.contains(">" + grouped + "</mirivar>"));
        assertTrue(html, html.contains(">" + card.getCvv() + "</mirivar>"));
        assertTrue(html, html.contains(">" + card.getDisplayExpiry() + "</mirivar>"));
        // The screen's own intent carries the table under the MIRI_TABLE extra.
        MiriTable shown = (MiriTable) screen.getIntent().getExtras().get("MIRI_TABLE");
        assertEquals("Anna Berg", shown.getUserFullName());
    }
}
