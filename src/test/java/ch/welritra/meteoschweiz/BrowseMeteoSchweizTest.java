/*
 * Drives BrowseMeteoSchweiz under Robolectric against the Site rule, which serves sample pages
 * over the JVM proxy and runs page loads on the calling thread. The static helpers start the
 * activity and then idle the main looper so that posted results reach the views before assertions.
 * They read each page's view through the ViewPager's WetterPagerAdapter, and the HTML its WebView
 * was last given. SearchTest reuses these helpers. The tests cover page order and titles, load
 * errors, neighbour loading, refresh, menu intents, both caches across restarts, restoring the
 * shown page and tracking.
 */
package ch.welritra.meteoschweiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ch.welritra.meteoschweiz.parser.LokalWetter;
import ch.welritra.meteoschweiz.parser.SixdaysWetter;
import ch.welritra.meteoschweiz.ui.WetterPage;
import ch.welritra.meteoschweiz.ui.WetterPagerAdapter;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseMeteoSchweizTest {

    static final String LOAD_ERROR = "Das Wetter konnte nicht geladen werden";

    /**
     * The rule gives each test a fresh copy of the site and an empty in-memory page cache, so
     * downloads from one test are not seen by the next.
     */
    @Rule
    public Site site = new Site();

    static ViewPager viewPager(BrowseMeteoSchweiz activity) {
        return (ViewPager) activity.findViewById(R.id.view_pager);
    }

    static List<WetterPage> pages(BrowseMeteoSchweiz activity) {
        return ((WetterPagerAdapter) viewPager(activity).getAdapter()).getPages();
    }

    /**
     * Null when the page's WebView has not been given HTML yet, as for a page that is not yet
     * prepared.
     */
    static String shown(BrowseMeteoSchweiz activity, int page) {
        return Site.shown(pages(activity).get(page).getPage());
    }

    static String label(BrowseMeteoSchweiz activity) {
        return ((TextView) pages(activity).get(0).getPage().findViewById(R.id.labelOrt)).getText().toString();
    }

    static ActivityController<BrowseMeteoSchweiz> start() {
        return start(null);
    }

    /**
     * The looper is idled after setup because loaded pages reach their views through work posted
     * to the main thread.
     */
    static ActivityController<BrowseMeteoSchweiz> start(Bundle savedInstanceState) {
        ActivityController<BrowseMeteoSchweiz> controller = Robolectric.buildActivity(BrowseMeteoSchweiz.class);
        controller = savedInstanceState == null ? controller.setup() : controller.setup(savedInstanceState);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Shows the page as a swipe does. */
    static void swipeTo(BrowseMeteoSchweiz activity, int page) {
        // Idling runs the work that the page change posted, so the new page and its neighbours are
        // loaded before the caller asserts.
        viewPager(activity).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheLokalForecastOfZurichFollowedByTheTitledForecastPages() throws Exception {
        // The forecast is served under 8001 and published as 800100. The day arguments come in
        // fours: day, low, high and symbol. Saturday's low is the text null, so only "° | 2°" is
        // checked for that day.
        site.putForecast(8001, "Zürich", "-4", "27", "Fr", "-6", "1", "5", "Sa", "null", "2", "17");
        BrowseMeteoSchweiz activity = start().get();

        ViewPager viewPager = viewPager(activity);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            titles.append(viewPager.getAdapter().getPageTitle(i)).append(';');
        }
        // Five pages in this order, with the Lokal page first and shown.
        assertEquals("Lokal;6 Tage;Deutschschweiz;Westschweiz;Alpensüdseite;", titles.toString());
        assertEquals(0, viewPager.getCurrentItem());
        // The default place is 8000, whose forecast the site publishes as 800100, which is the
        // file the putForecast call above wrote.
        assertEquals("8000 Zürich", label(activity));
        String lokal = shown(activity, 0);
        assertTrue(lokal, lokal.contains("__temp\">-4</span>"));
        assertTrue(lokal, lokal.contains(">Nebel</p>"));
        assertTrue(lokal, lokal.contains("<strong>Fr</strong>") && lokal.contains("-6° | 1°"));
        assertTrue(lokal, lokal.contains("<strong>Sa</strong>") && lokal.contains("° | 2°"));
        // the neighbour is prepared
        assertTrue(shown(activity, 1).contains("<nobr>4°C</nobr>"));
    }

    @Test
    public void aSiteWithoutTheForecastLeavesTheLoadErrorOnTheLokalPage() throws Exception {
        // Deleting the file that 8000's forecast is fetched from makes the Lokal download fail.
        site.delete(String.format(Site.LOKAL_JSON, 800100));
        BrowseMeteoSchweiz activity = start().get();

        assertTrue(shown(activity, 0).startsWith(LOAD_ERROR));
    }

    @Test
    public void aSwipeShowsThePageAndPreparesItsNeighbours() {
        BrowseMeteoSchweiz activity = start().get();
        // Page 3 is not next to the start page 0, so it has no HTML yet.
        assertEquals(null, shown(activity, 3));

        swipeTo(activity, 3);

        assertTrue(shown(activity, 3).contains("Western Switzerland"));
        // Page 3 shows only its own region, not its neighbour's.
        assertFalse(shown(activity, 3).contains("German-speaking Switzerland"));
        assertTrue(shown(activity, 2).contains("German-speaking Switzerland"));
        assertTrue(shown(activity, 4).contains("Southern side of the Alps"));
    }

    @Test
    public void refreshDownloadsTheShownPagePastBothCaches() throws Exception {
        BrowseMeteoSchweiz activity = start().get();
        // The first start cached the sample's temperature 3. Seeing 11 after refresh shows that
        // both the in-memory cache and the stored cache were passed by.
        site.putForecast(8001, "Zürich", "11", "1");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(activity, 0).contains("__temp\">11</span>"));
    }

    @Test
    public void rateTheAppOpensTheMarketElseTheWebStore() {
        BrowseMeteoSchweiz activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.rate_the_app);
        assertEquals(Uri.parse("market://details?id=ch.welritra.meteoschweiz"),
                shadowOf(activity).getNextStartedActivity().getData());

        // without a market app, only a browser can take the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the web link is registered, so the market intent no longer resolves and the
        // activity has to fall back to this one.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=ch.welritra.meteoschweiz"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        shadowOf(activity).clickMenuItem(R.id.rate_the_app);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void sendFeedbackOffersAMailWithTheAppsNameAsSubject() {
        BrowseMeteoSchweiz activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.send_feedback);

        // Feedback goes through a chooser that wraps a SENDTO mail intent whose subject is the
        // URL-encoded app name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Feedback senden mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example?subject=Wetter%20Schweiz%20nach%20Postleitzahl",
                mail.getData().toString());
    }

    @Test
    public void aRestartWithinTheCacheTimeShowsTheStoredPagesElseDownloadsThem() throws Exception {
        // The first run stores the sample pages. The site is then changed and the in-memory cache
        // dropped, so only the stored copies can still show 3 and 4°C.
        start().pause().stop().destroy();
        site.putForecast(8001, "Zürich", "12", "1");
        site.put("en/wetter/sechs-tage.html", "<html><head></head><body>x<!-- begin: weather forecast -->"
                + "<span>21°C</span><!-- end: weather forecast --></body></html>");
        site.newProcess();

        BrowseMeteoSchweiz activity = start().get();
        assertTrue(shown(activity, 0).contains("__temp\">3</span>"));
        assertTrue(shown(activity, 1).contains("<nobr>4°C</nobr>"));

        // A timeout setting of 1, followed by a 5 ms sleep, lets the stored pages expire, so the
        // next start must download the changed site and show 12 and 21°C.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_cache_timeout", "1").commit();
        Thread.sleep(5);
        site.newProcess();
        activity = start().get();
        assertTrue(shown(activity, 0).contains("__temp\">12</span>"));
        assertTrue(shown(activity, 1).contains("<nobr>21°C</nobr>"));
    }

    @Test
    public void theShownPageComesBackAfterARestart() {
        ActivityController<BrowseMeteoSchweiz> controller = start();
        swipeTo(controller.get(), 3);
        // The shown page must survive a full destroy, not only saved instance state.
        controller.pause().stop().destroy();

        assertEquals(3, viewPager(start().get()).getCurrentItem());
    }

    @Test
    public void theShownPageComesBackFromTheSavedStateAfterARotation() {
        ActivityController<BrowseMeteoSchweiz> controller = start();
        swipeTo(controller.get(), 4);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // Switching to landscape before rebuilding from the bundle checks that the saved item
        // survives a configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(4, viewPager(start(state).get()).getCurrentItem());
    }

    @Test
    public void pageViewsReachTheTrackerOnlyInBuildsThatAreNotDebuggable() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // With the debuggable flag cleared, the start records one plz event for 8000 on the Lokal
        // screen, and the swipe records a screen view for the six-day page.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        BrowseMeteoSchweiz activity = start().get();
        swipeTo(activity, 1);

        List<Map<String, String>> hits = activity.getTracker().getHits();
        assertEquals(2, hits.size());
        assertEquals(LokalWetter.class.getName(), hits.get(0).get("screenName"));
        assertEquals("plz", hits.get(0).get("category"));
        assertEquals("8000", hits.get(0).get("action"));
        assertEquals(SixdaysWetter.class.getName(), hits.get(1).get("screenName"));
        assertEquals("screenview", hits.get(1).get("hitType"));

        // With the flag set again, a new activity must record no hit at all.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity = start().get();
        swipeTo(activity, 1);
        assertTrue(activity.getTracker().getHits().isEmpty());
    }
}
