/*
 * Builds a swipeable set of weather pages, keeps the local forecast's place in step with search
 * results, and also serves as a time-limited key-value cache through ExpirableCache. onCreate
 * starts the place index on a background thread and reads the cache timeout. handleIntent then
 * builds the pages once and applies any search intent. The local page comes first, then the
 * six-day page, then one text page per region. Each display call goes through WetterAnzeiger along
 * with neighbouring or other local pages, so those are prepared too. The chosen place and selected
 * page are saved to preferences and read back on the next start.
 */
package ch.welritra.meteoschweiz;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.welritra.meteoschweiz.cache.ExpirableCache;
import ch.welritra.meteoschweiz.orts.Ort;
import ch.welritra.meteoschweiz.orts.Search;
import ch.welritra.meteoschweiz.parser.LokalLandWetter;
import ch.welritra.meteoschweiz.parser.LokalPortWetter;
import ch.welritra.meteoschweiz.parser.LokalWetter;
import ch.welritra.meteoschweiz.parser.SixdaysWetter;
import ch.welritra.meteoschweiz.parser.SmallWetter;
import ch.welritra.meteoschweiz.parser.TextWetter;
import ch.welritra.meteoschweiz.parser.Wetter;
import ch.welritra.meteoschweiz.ui.WetterAnzeiger;
import ch.welritra.meteoschweiz.ui.WetterPage;
import ch.welritra.meteoschweiz.ui.WetterPageListener;
import ch.welritra.meteoschweiz.ui.WetterPagerAdapter;
import ch.welritra.meteoschweiz.ui.WetterWebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the weather pages: the local forecast, the six-day forecast
 * and a text forecast for each Swiss region.
 */
public class BrowseMeteoSchweiz extends ActionBarActivity implements ExpirableCache {

    /**
     * Name of the app-wide preferences file holding the most recent postal code, shared across the
     * app, unlike getPreferences, which is private to this activity.
     */
    public static final String APP_PREFERENCES = "meteoschweiz.preferences";
    public static final String RECENT_PLZ_KEY = "recentPLZKey";
    private static final String SELECTED_WETTER_PAGE_KEY = "selectedWetterPageKey";
    /**
     * Postal code used when no recent one has been stored.
     */
    public static final int DEFAULT_PLZ = 8000;
    public static final String TRACKING_ID = "UA-XXXXXXXX-X";

    /**
     * The page holding the local forecast; it is also index 0 of wetterPages, so searches can
     * update it directly.
     */
    private WetterPage lokalWetterPage;
    private List<WetterPage> wetterPages;
    private Tracker tracker;
    private ViewPager viewPager;

    private static final String PREF_CACHE_TIMEOUT = "pref_cache_timeout";
    private static final int HOUR = 60 * 60 * 1000;
    /**
     * Cache lifetime in milliseconds: one hour (3,600,000) unless the pref_cache_timeout setting
     * parses to an int.
     */
    private int millisCacheTimeout = HOUR;

    /**
     * Parses a decimal int and returns defaultValue for null, empty or non-numeric text. For
     * example, "abc" with default 0 gives 0, which handleIntent treats as no postal code.
     */
    public static int toInt(String string, int defaultValue) {
        try {
            return  Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the cache timeout and Wetter setup happen before handleIntent builds and
        // shows the pages.
        initializeOrtsSearchIndex();
        initializePreferences();
        handleIntent(getIntent(), savedInstanceState);
    }

    private void initializePreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting is stored as a string; an empty or unparsable value keeps the one-hour
        // default.
        millisCacheTimeout = toInt(sharedPreferences.getString(PREF_CACHE_TIMEOUT, ""),
                millisCacheTimeout);
        // Wetter receives the inverse of the debuggable flag plus the resources before any page is
        // created.
        Wetter.initialize(!isDebuggable(), getResources());
    }

    /**
     * Builds the place search index on a low-priority background thread so onCreate does not wait
     * for it; lookups in handleIntent run on the UI thread right after it starts.
     */
    private void initializeOrtsSearchIndex() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Search.initialize();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the new search, then handles it
        // without saved state.
        setIntent(intent);
        handleIntent(intent, null);
    }

    /**
     * Runs for the launch intent and for every new intent. Pages are built only on the first call,
     * while viewPager is still null, so later searches reuse them.
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        if (this.viewPager == null) {
            initializeAndShowWetter(savedInstanceState);
        }

        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Ort ort = null;
            // A suggestion may carry a postal code as extra data; if it is missing or not a number
            // it becomes 0, and the free-text query is searched instead.
            int plz = toInt(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY), 0);
            String query = intent.getStringExtra(SearchManager.QUERY);

            if (plz > 0) {
                ort = Search.byPlz(plz);
            } else {
                ort = Search.byText(query);
            }
            // When no place matches, nothing changes.
            if (ort != null) {
                updateLokalWetter(ort);
            }
        }
    }

    /**
     * Points the local forecast at the place, relabels it, redraws the current page plus the other
     * local-type pages, and remembers the postal code.
     */
    private void updateLokalWetter(Ort ort) {
        ((LokalWetter) lokalWetterPage.getWetter()).setPlz(ort.getPlz());
        updateOrtLabel(lokalWetterPage.getPage(), ort);

        WetterAnzeiger.showWetter(this, getCurrentWetterPage(),
                getAllLokalWetterPagesExcludingCurrentPage());

        // The code is written to both the activity-private file and the app-wide file; commit
        // writes synchronously.
        getPreferences(MODE_PRIVATE).edit().putInt(RECENT_PLZ_KEY, ort.getPlz()).commit();
        getApplicationContext().getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE).edit()
                .putInt(RECENT_PLZ_KEY, ort.getPlz()).commit();
    }

    /**
     * Collects the local page and the first SmallWetter page, if any, leaving out whichever is
     * shown, so a place change refreshes them alongside the visible page.
     */
    private List<WetterPage> getAllLokalWetterPagesExcludingCurrentPage() {
        List<WetterPage> result = new LinkedList<WetterPage>();
        WetterPage currentPage = getCurrentWetterPage();
        if (lokalWetterPage != currentPage) {
            result.add(lokalWetterPage);
        }
        WetterPage smallWetterPage = getSmallWetterPage();
        if (smallWetterPage != currentPage && smallWetterPage != null) {
            result.add(smallWetterPage);
        }
        return result;
    }

    /**
     * Creates every page and the pager. Page order is fixed: local at index 0, six-day at 1, then
     * each SchweizRegion text page in enum order. Saved page keys are matched against this order.
     */
    private void initializeAndShowWetter(Bundle savedInstanceState) {
        this.wetterPages = new ArrayList<WetterPage>();
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // The local layout variant follows the orientation at creation time.
        LokalWetter lokalWetter = isPortrait() ? new LokalPortWetter() :
                new LokalLandWetter();
        addLokalWetter(this.wetterPages, layoutInflater, lokalWetter);

        newWetterPage(this.wetterPages, layoutInflater, new SixdaysWetter());

        for (SchweizRegion region : SchweizRegion.values()) {
            WebView webView = newWetterPage(this.wetterPages, layoutInflater, new TextWetter(region));
            // Built-in zoom controls are turned on only below Ice Cream Sandwich.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webView.getSettings().setBuiltInZoomControls(true);
            } else {
                webView.getSettings().setBuiltInZoomControls(false);
            }
        }
        tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        // In a debuggable build analytics runs in dry-run mode, so hits are not sent.
        if (isDebuggable()) {
            GoogleAnalytics.getInstance(this).setDryRun(true);
        }

        WetterPagerAdapter pagerAdapter = new WetterPagerAdapter(this.wetterPages);
        // setContentView must come before findViewById for the pager.
        setContentView(R.layout.home);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        int currentPage = getDefaultCurrentPage(wetterPages, savedInstanceState);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new WetterPageListener(this, pagerAdapter));

        // Shows the restored page and prepares its immediate neighbours.
        WetterAnzeiger.showWetter(this, wetterPages.get(currentPage),
                getNeighbourPages(currentPage));
    }

    /**
     * Inflates a generic page and appends it to the list. It enables JavaScript and exposes the
     * weather's JS connector to page scripts as wetterJSConnector. The WebView is returned so
     * callers can adjust its settings.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView newWetterPage(List<WetterPage> wetterPages, LayoutInflater layoutInflater,
                                  Wetter wetter) {
        View page = layoutInflater.inflate(R.layout.main, null);
        wetterPages.add(new WetterPage(page, wetter));
        WebView webView = (WebView) page.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(wetter.getWetterJSConnector(), "wetterJSConnector");
        webView.setWebViewClient(new WetterWebViewClient());
        return webView;
    }

    /**
     * Unlike the other pages, the local page runs with JavaScript off and no JS interface. When
     * its postal code is 0 (none set), any older activity-private value is first copied into the
     * app-wide file. The recent code is then read from there, falling back to 8000.
     */
    private void addLokalWetter(List<WetterPage> wetterPages, LayoutInflater layoutInflater,
                                LokalWetter wetter) {
        View page = layoutInflater.inflate(R.layout.lokal, null);
        this.lokalWetterPage = new WetterPage(page, wetter);
        wetterPages.add(this.lokalWetterPage);
        WebView webView = (WebView) page.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WetterWebViewClient());

        if (wetter.getPlz() == 0) {
            copyRecentPLZToSharedPreferences();
            wetter.setRecentPLZ(getApplicationContext().getSharedPreferences(APP_PREFERENCES,
                    MODE_PRIVATE).getInt(RECENT_PLZ_KEY, DEFAULT_PLZ));
        }
        updateOrtLabel(page, wetter.getOrt());
    }

    /**
     * Copies the activity-private recent code into the app-wide file only when the app-wide file
     * lacks it (getInt with default -1). For example, private 3000 with an empty app-wide file
     * copies 3000, while an app-wide 8800 is left unchanged.
     */
    private void copyRecentPLZToSharedPreferences() {
        int recentPLZ = getPreferences(MODE_PRIVATE).getInt(RECENT_PLZ_KEY, DEFAULT_PLZ);
        SharedPreferences sharedPreferences =
                getApplicationContext().getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        boolean copyPLZ = sharedPreferences.getInt(RECENT_PLZ_KEY, -1) < 0;
        if (copyPLZ) {
            sharedPreferences.edit().putInt(RECENT_PLZ_KEY, recentPLZ).apply();
        }
    }

    /**
     * Scrolls to the nearest local-forecast page before the search UI opens, so the result appears
     * on the page it updates.
     */
    @Override
    public boolean onSearchRequested() {
        this.viewPager.setCurrentItem(findNearestPageWithLokalWetter(viewPager.getCurrentItem()), true);
        return super.onSearchRequested();
    }

    /**
     * Ortschaft can be changed by tapping on its name.
     *
     * @param view search button
     */
    public void onChooseOrtClick(View view) {
        onSearchRequested();
    }

    /**
     * Returns the index of the LokalWetter page closest to currentItem. With the local page at 0
     * and currentItem 3, the start value is farther than 3, so 0 is chosen; on equal distance the
     * strict comparison keeps the earlier page.
     */
    private int findNearestPageWithLokalWetter(int currentItem) {
        // far below any page index, so the first matching page always wins without overflow
        int result = Integer.MIN_VALUE / 2;
        int i = 0;
        for (WetterPage wetterPage : this.wetterPages) {
            if (wetterPage.getWetter() instanceof LokalWetter) {
                result = Math.abs(result - currentItem) > Math.abs(i - currentItem) ? i : result;
            }
            i++;
        }
        return result;
    }

    private void updateOrtLabel(View page, Ort ort) {
        ((TextView) page.findViewById(R.id.labelOrt)).setText(ort.toString());
    }

    /**
     * True when the app was built with the debuggable flag.
     */
    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns whichever of the pages at i-1 and i+1 exist: for i 0 only index 1, for the last
     * index only the one before it.
     */
    private List<WetterPage> getNeighbourPages(int i) {
        List<WetterPage> preparePages = new ArrayList<WetterPage>();
        if (i > 0) {
            preparePages.add(this.wetterPages.get(i-1));
        }
        if (i + 1 < this.wetterPages.size()) {
            preparePages.add(this.wetterPages.get(i+1));
        }
        return preparePages;
    }

    /**
     * Picks the start page by analytics key. The instance state wins, then the key saved in
     * onDestroy; a missing or unmatched key gives page 0.
     */
    private int getDefaultCurrentPage(List<WetterPage> wetterPages, Bundle savedInstanceState) {
        String selectedWetterPage;
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_WETTER_PAGE_KEY)) {
            selectedWetterPage = savedInstanceState.getString(SELECTED_WETTER_PAGE_KEY);
        } else {
            selectedWetterPage = getPreferences(MODE_PRIVATE)
                    .getString(SELECTED_WETTER_PAGE_KEY, null);
        }
        if (selectedWetterPage != null) {
            for (int i = 0; i < wetterPages.size(); i++) {
                if (wetterPages.get(i).getWetter().getAnalyticsKey().equals(selectedWetterPage)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is stored by analytics key rather than index, and getDefaultCurrentPage matches
        // it by that key.
        outState.putString(SELECTED_WETTER_PAGE_KEY, getCurrentWetterPage().getWetter().getAnalyticsKey());
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reloads only the visible page, bypassing the cache, then sets the requested orientation back
     * to unspecified.
     */
    private void refresh() {
        WetterAnzeiger.showWetterIgnoreCache(this,
                Arrays.asList(getCurrentWetterPage()));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Tries the store app's market URI first; if no activity handles it, opens the web store page
     * instead.
     */
    private void rateIt() {
        try {
            view("market://details?id=" + getPackageName());
        } catch (ActivityNotFoundException e) {
            view("http://play.google.com/store/apps/details?id=" + getPackageName());
        }
    }

    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String subject;
        try {
            // URLEncoder turns spaces into "+", which a mailto subject does not read as a space,
            // so they are rewritten as %20: "A B" becomes "A%20B".
            subject = URLEncoder.encode(getString(R.string.app_name), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // The fallback escapes spaces by hand and replaces one accented character with a plain
            // e.
            subject = getString(R.string.app_name).replace(" ", "%20").replace("é", "e");
        }
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example" + "?subject=" + subject));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback)));
    }

    private void view(String uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                result = true;
                break;
            case R.id.rate_the_app:
                rateIt();
                result = true;
                break;
            case R.id.send_feedback:
                sendFeedback();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private WetterPage getCurrentWetterPage() {
        return this.wetterPages.get(this.viewPager.getCurrentItem());
    }

    /**
     * Stores the value with its write time under the key plus TimeMillis; the getters treat it as
     * valid only until millisCacheTimeout has passed.
     */
    @Override
    public void setPreferenceString(String key, String data) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().putString(key, data).putLong(key + TIME_MILLIS_SUFFIX,
                System.currentTimeMillis()).apply();
    }

    @Override
    public String getPreferenceString(String key) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A value counts only while its timestamp is younger than millisCacheTimeout.
        return (preferences.contains(key) && !isObsolete(preferences, key + TIME_MILLIS_SUFFIX)) ?
                preferences.getString(key, null) : null;
    }

    @Override
    public void setPreferenceInt(String key, int data) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().putInt(key, data).putLong(key + TIME_MILLIS_SUFFIX,
                System.currentTimeMillis()).apply();
    }

    /**
     * Returns defValue when the key is absent or its timestamp has expired.
     */
    @Override
    public int getPreferenceInt(String key, int defValue) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return (preferences.contains(key) && !isObsolete(preferences, key + TIME_MILLIS_SUFFIX)) ?
                preferences.getInt(key, defValue) : defValue;
    }

    /**
     * Removes only the value; its timestamp entry stays, but the getters check contains(key)
     * first, so they return null or the default.
     */
    @Override
    public void removePreference(String key) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    /**
     * A value is expired once now reaches the saved time plus the timeout. A missing timestamp
     * defaults to now minus the timeout, so it counts as expired at once. With a one-hour timeout,
     * a value written at t expires at t + 3,600,000 ms.
     */
    private boolean isObsolete(SharedPreferences preferences, String keyTimeMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long savedTime = preferences.getLong(keyTimeMillis, currentTimeMillis - millisCacheTimeout);
        return currentTimeMillis >= savedTime + millisCacheTimeout;
    }

    private static final String TIME_MILLIS_SUFFIX = "TimeMillis";

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Returns the first page whose Wetter is a SmallWetter, or null when there is none.
     */
    private WetterPage getSmallWetterPage() {
        WetterPage result = null;
        for (WetterPage wetterPage : this.wetterPages) {
            if (wetterPage.getWetter() instanceof SmallWetter) {
                result = wetterPage;
                break;
            }
        }
        return result;
    }

    /**
     * Saves the current page's key synchronously for the next start, then destroys every page's
     * WebView; any exception raised during this is caught and dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getPreferences(MODE_PRIVATE).edit().putString(
                    SELECTED_WETTER_PAGE_KEY, getCurrentWetterPage().getWetter().getAnalyticsKey()).commit();
            for (WetterPage wetterPage : wetterPages) {
                WebView webView = (WebView) wetterPage.getPage().findViewById(R.id.webview);
                webView.destroy();
            }
        } catch (Exception e) {

        }
    }
}
