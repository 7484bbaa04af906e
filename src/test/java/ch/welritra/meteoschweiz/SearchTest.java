/*
 * Exercises place search in two ways: through the activity, by delivering ACTION_SEARCH intents
 * with newIntent and idling the looper, and directly through Search and the suggestion provider.
 * The activity tests check the Lokal label, the page HTML and the postal code stored in the app
 * preferences, which the next start reads back. The search helper builds the intent the framework
 * sends, with the typed text as QUERY and a chosen suggestion's code as EXTRA_DATA_KEY.
 */
package ch.welritra.meteoschweiz;

import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.label;
import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.pages;
import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.shown;
import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.start;
import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.swipeTo;
import static ch.welritra.meteoschweiz.BrowseMeteoSchweizTest.viewPager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import ch.welritra.meteoschweiz.orts.Ort;
import ch.welritra.meteoschweiz.orts.Search;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public Site site = new Site();

    static Intent search(String query, String suggestedPlz) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.EXTRA_DATA_KEY, suggestedPlz);
    }

    /**
     * The default of -1 tells a missing value apart from any stored code.
     */
    static int storedPlz() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                BrowseMeteoSchweiz.APP_PREFERENCES, Context.MODE_PRIVATE).getInt(BrowseMeteoSchweiz.RECENT_PLZ_KEY, -1);
    }

    static BrowseMeteoSchweiz searchFor(ActivityController<BrowseMeteoSchweiz> controller, Intent search) {
        controller.newIntent(search);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void aTypedNameChangesTheLokalPageAndIsRememberedForTheNextStart() throws Exception {
        // Served under 1201, published as 120100 for the place 1200.
        site.putForecast(1201, "Genève", "7", "2");
        ActivityController<BrowseMeteoSchweiz> controller = start();

        // Genf is not the entry's first name, Genève, so it matches through one of the entry's
        // further names.
        BrowseMeteoSchweiz activity = searchFor(controller, search("Genf", null));

        assertEquals("1200 Genève", label(activity));
        assertTrue(shown(activity, 0).contains("__temp\">7</span>"));
        assertEquals(1200, storedPlz());
        controller.pause().stop().destroy();
        // Changing the served forecast before the restart shows whether the stored page or a fresh
        // download is used.
        site.putForecast(1201, "Genève", "8", "2");
        site.newProcess();
        controller = start();
        assertEquals("1200 Genève", label(controller.get()));
        // the stored page is Geneva's, so it is shown for 1200 and not for 8000
        assertTrue(shown(controller.get(), 0).contains("__temp\">7</span>"));
        assertTrue(shown(searchFor(controller, search("8000", null)), 0).contains("__temp\">3</span>"));
    }

    @Test
    public void aChosenSuggestionsPlzWinsOverTheTypedText() {
        // Both typed text and a suggestion's code are given, and the code decides.
        BrowseMeteoSchweiz activity = searchFor(start(), search("Genf", "3000"));

        assertEquals("3000 Bern", label(activity));
        assertEquals(3000, storedPlz());
    }

    @Test
    public void aTextThatMatchesNoPlaceLeavesThePageAndTheStoredPlz() {
        ActivityController<BrowseMeteoSchweiz> controller = start();
        String before = shown(controller.get(), 0);

        BrowseMeteoSchweiz activity = searchFor(controller, search("Atlantis", null));

        assertEquals("8000 Zürich", label(activity));
        // A failed match neither reloads nor replaces the shown page.
        assertEquals(before, shown(activity, 0));
        assertEquals(8000, storedPlz());
    }

    @Test
    public void theSuggestionProviderAnswersTheMatchingPlacesWithTheirPlz() {
        // The typed text is the last path segment after the suggestion query path. Zuer finds 8000
        // through a name other than Zürich, which does not start with Zuer.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://ch.welritra.meteoschweiz.orts.OrtSuggestionProvider/"
                        + SearchManager.SUGGEST_URI_PATH_QUERY + "/Zuer"), null, null, null, null);

        assertTrue(cursor.moveToFirst());
        // TEXT_1 holds the label form, and the extra data holds the bare code that the search
        // intent later carries.
        assertEquals("8000 Zürich", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("8000", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
    }

    @Test
    public void theSearchKeyAndThePlaceLabelStartTheSearchOnTheLokalPage() {
        BrowseMeteoSchweiz activity = start().get();
        swipeTo(activity, 3);
        assertTrue(activity.onSearchRequested());
        assertEquals(0, viewPager(activity).getCurrentItem());

        swipeTo(activity, 4);
        pages(activity).get(0).getPage().findViewById(R.id.labelOrt).performClick();
        assertEquals(0, viewPager(activity).getCurrentItem());
    }

    @Test
    public void placesAreFoundByPlz() {
        assertEquals("8000 Zürich", Search.byPlz(8000).toString());
        // Only codes with an entry are places. 8001 has none, and codes outside 1000 to 9999 are
        // rejected before the lookup.
        assertNull(Search.byPlz(8001));
        assertNull(Search.byPlz(999));
        assertNull(Search.byPlz(10000));
    }

    @Test
    public void typedTextIsAPlzOrAnyNameOrTheFirstNameStartingWithIt() {
        assertNull(Search.byText(null));
        assertNull(Search.byText("  "));
        assertEquals(8800, Search.byText("8800").getPlz());
        assertEquals(1200, Search.byText("genf").getPlz());
        // an equal name wins over a lower PLZ whose name starts with the text (1233 Bernex)
        assertEquals(3000, Search.byText("Bern").getPlz());
        // Without an equal name, the lowest code whose name starts with the text wins, because
        // matches come in code order.
        assertEquals("1038 Bercher", Search.byText("Ber").toString());
        assertNull(Search.byText("Atlantis"));
    }

    @Test
    public void digitsMatchThePlzStartingWithThem() {
        List<Ort> matches = Search.startingWith("880");
        assertTrue(matches.size() > 1);
        // Matching is on the decimal code text, so 880 finds only 8800 to 8809, with 8800 first.
        assertEquals("8800 Thalwil", matches.get(0).toString());
        for (Ort ort : matches) {
            assertTrue(String.valueOf(ort.getPlz()).startsWith("880"));
        }
    }
}
