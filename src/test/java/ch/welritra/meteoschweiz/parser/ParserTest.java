/*
 * Checks each page parser against pages and forecast JSON stored through the Site rule. A test
 * stores a page, fetches it through a Wetter subclass and asserts which parts of the HTML are
 * kept, rewritten or dropped. Several tests then break the page, call site.newProcess() and expect
 * the load error text in place of HTML. Further tests cover tab stepping, the loader's URL choice,
 * postcode marking and the fallbacks for unknown symbol and weekday codes. The default time zone
 * is set to UTC before each test and restored after it.
 */
package ch.welritra.meteoschweiz.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.SchweizRegion;
import ch.welritra.meteoschweiz.Site;
import ch.welritra.meteoschweiz.service.LokalWetterData;
import ch.welritra.meteoschweiz.service.LokalWetterLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * The tests expect the kept pages to end with "Quelle: " plus this host and the page's path,
     * and the forecast page to use it as its base href.
     */
    static final String HOST = "http://www.meteoschweiz.admin.ch/";
    static final String LOAD_ERROR = "Das Wetter konnte nicht geladen werden. Bitte später nochmals versuchen.";

    @Rule
    public Site site = new Site();

    /**
     * Read when the test instance is built, before initialize changes it, so restoreTimeZone can
     * put it back; TimeZone.setDefault is JVM-wide and would otherwise carry into later tests.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void initialize() {
        Wetter.initialize(false, RuntimeEnvironment.getApplication().getResources());
        // UTC makes the time and the version stamps computed below independent of the machine's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    static String fetch(Wetter wetter) {
        wetter.reFetchWetter(true, null);
        // On a failed fetch this getter gives the error text, which the tests compare with
        // LOAD_ERROR; Site.decode is applied to the result in either case.
        return Site.decode(wetter.getWetterHTMLErrorMessageInsteadOfNull());
    }

    static String page(String body) {
        // The "nav" and "footer" words sit outside every block a parser keeps, so tests can assert
        // that the surrounding text is dropped.
        return "<html><head><title>T</title></head><body>nav " + body + " footer</body></html>";
    }

    @Test
    public void sixdaysKeepsTheOverviewWithTemperaturesThatDoNotWrap() throws Exception {
        site.put("en/wetter/sechs-tage.html", page("<!-- begin: weather forecast --><div class=\"intro\">intro</div>"
                + "<div id=\"overview\" title=\"the forecast for the next six days\" class=\"content_sechstage_uebersicht\">"
                + "<span>12°C</span><span>Sunday</span></div><!-- end: weather forecast -->"));

        String html = fetch(new SixdaysWetter());

        // The overview block must come back wrapped in a content div, with its temperature span
        // turned into nobr so it can't wrap, while the head is kept.
        assertTrue(html, html.contains("<div id=\"content\"><div><div id=\"overview\""));
        assertTrue(html, html.contains("<nobr>12°C</nobr><span>Sunday</span>"));
        assertTrue(html, html.contains("<title>T</title>") && html.endsWith("</body></html>"));
        assertFalse(html, html.contains("intro") || html.contains("nav") || html.contains("footer"));
        assertTrue(html, html.contains("Quelle: " + HOST + "en/wetter/sechs-tage.html"));

        site.put("en/wetter/sechs-tage.html", page("<span>12°C</span>"));
        // A page with no forecast comment markers must give the load error rather than partial
        // HTML.
        site.newProcess();
        assertEquals(LOAD_ERROR, fetch(new SixdaysWetter()));
    }

    @Test
    public void eachTextRegionKeepsOnlyItsOwnTab() {
        for (SchweizRegion region : SchweizRegion.values()) {
            String html = fetch(new TextWetter(region));
            int shown = 0;
            for (String tab : new String[]{"German-speaking", "Western", "Southern side"}) {
                shown += html.contains("<h4>" + tab) ? 1 : 0;
            }
            // This array is indexed by ordinal, so the order of SchweizRegion's values must match
            // it: the first region keeps the German-speaking tab, and so on.
            String own = new String[]{"<h4>German-speaking", "<h4>Western", "<h4>Southern side"}[region.ordinal()];
            assertEquals(html, 1, shown);
            assertTrue(html, html.contains(own));
            assertFalse(html, html.contains("<ul>") || html.contains("<h3>") || html.contains("navigation"));
            assertTrue(html, html.contains("Quelle: " + HOST + "en/wetter/text.html?lang=en</body>"));
        }
    }

    @Test
    public void aktuellesKeepsTheTextAndTheDataBlock() throws Exception {
        site.put("en/wetter/aktuell.html", page("<!-- text start -->Mild and dry.<!-- /text/ -->between"
                + "<!-- datenprodukt -->Measured: 8°C<!-- /datenprodukt/ -->"));

        String html = fetch(new AktuellesWetter());

        // The text block and the data block are joined directly, which drops "between", and the
        // source line is placed inside the closing divs.
        assertTrue(html, html.contains("<!-- text start -->Mild and dry.<!-- datenprodukt -->Measured: 8°C"
                + "Quelle: " + HOST + "en/wetter/aktuell.html</div></div></body></html>"));
        assertFalse(html, html.contains("between") || html.contains("nav"));

        // With the data block first and the text opened by a different comment, the fetch must
        // fail.
        site.put("en/wetter/aktuell.html", page("<!-- datenprodukt -->x<!-- /datenprodukt/ --><!-- text -->y<!-- /text/ -->"));
        site.newProcess();
        assertEquals(LOAD_ERROR, fetch(new AktuellesWetter()));
    }

    @Test
    public void largeKeepsTheSecondDataBlockWithTheTabScriptInlined() throws Exception {
        site.put("en/wetter/text.html", page("<!-- datenprodukt -->first<!-- /datenprodukt/ -->"
                + "<!-- datenprodukt --><div><h2>Weather and temperature</h2>"
                + "<script type=\"text/javascript\" src=\"/js/detailprognose.js\"></script>tabs</div>"
                + "<div id=\"legende_1symb\">Legend</div>"));

        LargeWetter large = new LargeWetter();
        String html = fetch(large);

        assertTrue(html, html.contains("function nextDetailprognoseTab(callback)"));
        // The script tag pointing at detailprognose.js is replaced by the inline tab functions,
        // and the h2 heading is stripped from the kept block.
        assertTrue(html, html.contains("</script><!-- datenprodukt --><div>tabs</div>Quelle: "));
        assertFalse(html, html.contains("first") || html.contains("<h2>") || html.contains("Legend")
                || html.contains("detailprognose.js"));
        // Freshly fetched, the connector is at the first tab: it can step forward but not back.
        assertFalse(large.getWetterJSConnector().isBackwardEnabled());
        assertTrue(large.getWetterJSConnector().isForwardEnabled());
    }

    @Test
    public void multiDayStepsOneTabEitherWayAndNoOther() {
        LargeWetter large = new LargeWetter();
        assertEquals("javascript:previousDetailprognoseTab();", large.getUrl(MultiDayWetter.YESTERDAY));
        assertEquals("javascript:nextDetailprognoseTab();", large.getUrl(MultiDayWetter.TOMORROW));
        // Any direction other than the two constants, tried here with 0 and 2, must be rejected.
        for (int direction : new int[]{0, 2}) {
            try {
                large.getUrl(direction);
                throw new AssertionError("accepted " + direction);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void smallFetchesItsLokalPageFirstAndCountsOnlyForItsPlz() throws Exception {
        site.put("en/wetter/lokal.html", page("<div class=\"clear swipeable\">today</div>"
                + "<div id=\"weatherDetails\">details</div>"));
        LokalPortWetter lokal = new LokalPortWetter();
        lokal.setPlz(8000);
        SmallWetter small = new SmallWetter(lokal);

        String html = fetch(small);

        // Fetching the small page fetches its LokalPortWetter too, and only the swipeable block is
        // kept.
        assertTrue(lokal.isFetched());
        assertTrue(html, html.contains("<div class=\"clear swipeable\">today</div></div>Quelle: "));
        assertFalse(html, html.contains("details"));
        assertTrue(small.isFetched());
        lokal.setPlz(3000);
        // Changing the place number makes the small page unfetched again, so it counts as fetched
        // only for the number it was fetched for.
        assertFalse(small.isFetched());
    }

    @Test
    public void lokalTurnsTheForecastJsonIntoTheForecastPage() throws Exception {
        // Two forecast days follow the current values; the first day's minimum is "null", so its
        // line must read "° | 4°" with nothing before the degree sign.
        site.putForecast(8001, "Zürich", "-2", "106", "So", "null", "4", "5", "Mo", "1", "6", "17");
        LokalPortWetter lokal = new LokalPortWetter();
        lokal.setPlz(8000);

        String html = fetch(lokal);

        // 1419696000 is Saturday 27 December 2014, 16:00 UTC, shown an hour earlier
        assertTrue(html, html.contains(">Samstag, 15:00 Uhr</p>"));
        assertTrue(html, html.contains("__temp\">-2</span>"));
        assertTrue(html, html.contains(">Aufhellungen und Regenschauer (Nacht)</p>"));
        assertTrue(html, html.contains("weather-symbols/106.svg\" height=\"80\""));
        assertTrue(html, html.contains("<strong>So</strong>") && html.contains(">° | 4°</span>"));
        assertTrue(html, html.contains("<strong>Mo</strong>") && html.contains(">1° | 6°</span>"));
        assertTrue(html, html.contains("<base href=\"" + HOST + "\"/>"));

        // Truncated JSON at the path of 800100, the one used for 8000, must give the load error.
        site.put(String.format(Site.LOKAL_JSON, 800100), "{\"data\": {\"city_name\": \"Zürich\"");
        site.newProcess();
        assertEquals(LOAD_ERROR, fetch(lokal));
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenGetsTheLargerSymbols() {
        LokalLandWetter lokal = new LokalLandWetter();
        lokal.setPlz(8000);

        String html = fetch(lokal);

        // On a large screen the current symbol is 120 high and the day symbols 90, where the
        // default screen gives the current symbol 80.
        assertTrue(html, html.contains("weather-symbols/3.svg\" height=\"120\" width=\"120\""));
        assertTrue(html, html.contains("weather-symbols/5.svg\" class=\"svg-iconized\" height=\"90\""));
    }

    @Test
    public void theLoaderStepsBackToTheNewestPublishedHourAndMapsThePlz() throws Exception {
        // With no file at the plain forecast path, only the stamp an hour back is published, and
        // the loader must return that URL; 8000 appears in it as 800100.
        site.delete(String.format(Site.LOKAL_JSON, 800100));
        Calendar hourBefore = Calendar.getInstance(Locale.GERMANY);
        hourBefore.add(Calendar.HOUR, -1);
        // The stamp is the hour rounded down, for example 20141227_1500, taken in UTC because of
        // initialize.
        String path = "product/output/weather-widget/forecast/version__"
                + new SimpleDateFormat("yyyyMMdd_HH00").format(hourBefore.getTime()) + "/de/800100.json";
        site.put(path, "{}");

        assertEquals(HOST + path, new LokalWetterLoader(RuntimeEnvironment.getApplication(), 8000).getURL());
    }

    @Test
    public void liechtensteinsPlzAreMarkedFl() {
        // Four places, one on each side of both edges of the range that is marked FL.
        String[] expected = {"CH-9484", "FL-9485", "FL-9498", "CH-9499"};
        for (String plzString : expected) {
            int plz = Integer.parseInt(plzString.substring(3));
            assertEquals(plzString, new LokalWetterData(plz, "", 0, "", "", null).getPlzString());
        }
    }

    @Test
    public void unknownCodesFallBackToTheFirstEntry() {
        // Code 135 has its own description, while the unknown code 36 falls back to entry 1.
        assertEquals(R.string.m_l_weather_symbol_description_135, MeteoLang.getWeatherSymbolDescriptionId("135"));
        assertEquals(R.string.m_l_weather_symbol_description_1, MeteoLang.getWeatherSymbolDescriptionId("36"));
        assertEquals(R.string.m_l_weekdays_6, MeteoLang.getDayOfWeekId(6));
        // Weekday 6 is known, while 7 falls back to entry 0.
        assertEquals(R.string.m_l_weekdays_0, MeteoLang.getDayOfWeekId(7));
    }
}
