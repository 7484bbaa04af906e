/*
 * Base for forecast pages: subclasses supply the URL and parse the downloaded HTML, while Wetter
 * fetches, caches and Base64-encodes the result. Static state set by initialize holds the
 * resources, a language chosen from the locale and an analytics flag, shared by all instances.
 * reFetchWetter clears the page, then fetchWetter tries the preference cache before the network
 * and stores only a non-null result.
 */
package ch.welritra.meteoschweiz.parser;

import android.content.res.Resources;
import android.util.Base64;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.cache.CachedUrlFetcher;
import ch.welritra.meteoschweiz.cache.ExpirableCache;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public abstract class Wetter {

    protected static Resources resources;
    private static Language language;
    protected static boolean trackAnalytics = false;
    protected static final String HEAD_BEGIN_MARKER = "<head>";
    protected static final String DATENPRODUKT_END_MARKER = "<!-- /datenprodukt/ -->";

    private String wetterHTML;

    private static CachedUrlFetcher cachedUrlFetcher = new CachedUrlFetcher();

    /**
     * Must run before any getString, getTitle or getSourceLink call, since those read the static
     * resources and language.
     */
    public static void initialize(boolean trackAnalytics, Resources resources) {
        Wetter.trackAnalytics = trackAnalytics;
        Wetter.resources = resources;
        language = calculateLanguage(Wetter.resources.getConfiguration().locale);
    }

    /**
     * Matches the locale's language code against the enum names, ignoring case, so fr gives FR;
     * any unlisted code falls back to DE.
     */
    private static Language calculateLanguage(Locale locale) {
        String language = locale.getLanguage();
        for (Language value : Language.values()) {
            if (value.name().equalsIgnoreCase(language)) {
                return value;
            }
        }
        return Language.DE;
    }

    protected String getString(int[] resource_ids) {
        // Arrays passed in must list ids in DE, FR, IT, EN order to match the ordinal.
        return resources.getString(resource_ids[language.ordinal()]);
    }

    protected String getSourceLink() {
        return getSourceLink(getURL());
    }

    protected String getSourceLink(String url) {
        return resources.getString(R.string.source) + ": " + url;
    }

    public abstract String getURL();

    public abstract int getWidth();

    public abstract int getHeight();

    public synchronized void reFetchWetter(boolean useUrlCache, ExpirableCache cache) {
        // Clearing first is needed, because fetchWetter does nothing while a page is held.
        setWetterHTML(null);
        fetchWetter(useUrlCache, cache);
    }

    public boolean isFetched() {
        return wetterHTML != null;
    }

    protected void fetchWetter(boolean useUrlCache, ExpirableCache cache) {
        // The cache is read only when URL caching is allowed and a cache is given. On a miss the
        // page is fetched and parsed, and stored back only if not null.
        if (wetterHTML == null && useUrlCache && cache != null) {
            fetchWetterFromCache(cache);
        }
        if (wetterHTML == null) {
            wetterHTML = tryFetchAndParseWetterNoException(useUrlCache);
            if (wetterHTML != null && cache != null) {
                storeWetterToCache(cache);
            }
        }
    }

    protected void fetchWetterFromCache(ExpirableCache storage) {
        wetterHTML = storage.getPreferenceString(getKey());
    }

    protected void storeWetterToCache(ExpirableCache storage) {
        storage.setPreferenceString(getKey(), wetterHTML);
    }

    /**
     * Exceptions are printed, not passed on, and give null. A null from parseWetter stays null
     * through toBase64.
     */
    private String tryFetchAndParseWetterNoException(boolean useUrlCache) {
        String html = null;
        try {
            html = cachedUrlFetcher.fetchURL(getURL(), useUrlCache);
            // The parsed HTML is encoded, so both the held page and the cached string are Base64.
            html = parseWetter(html);
            html = toBase64(html);
        } catch (Exception e) {
            e.printStackTrace();
            html = null;
        }
        return html;
    }

    protected abstract String parseWetter(String html) throws Exception;

    protected String toBase64(String html) {
        // getBytes uses the platform default charset.
        return html != null ? Base64.encodeToString(html.getBytes(), Base64.DEFAULT) : null;
    }

    public int getDefaultScale() {
        return -1;
    }

    public float getTabletScaleFactor() {
        return 1;
    }

    public final String getWetterHTML() {
        return wetterHTML;
    }

    public final String getWetterHTMLErrorMessageInsteadOfNull() {
        // The error text is encoded too, so callers decode either result the same way.
        return wetterHTML == null ? toBase64(resources.getString(R.string.load_error)) : wetterHTML;
    }

    public final void setWetterHTML(String wetterHTML) {
        this.wetterHTML = wetterHTML;
    }

    protected String getBaseURL() {
        String url = getURL();
        // Keeps everything through the last slash: a URL ending in /dir/page.html gives a base
        // ending in /dir/.
        return url.substring(0, url.lastIndexOf('/')+1);
    }

    public String getKey() {
        return getClass().getName();
    }

    public String getAnalyticsKey() {
        return getKey();
    }

    public Object getWetterJSConnector() {
        return new Object();
    }

    public void trackPageView(Tracker tracker) {
        if (trackAnalytics) {
            tracker.setScreenName(getAnalyticsKey());
            tracker.send(new HitBuilders.AppViewBuilder().build());
            // Clearing the screen name after sending keeps it off later hits on this tracker.
            tracker.setScreenName(null);
        }
    }

    public String getTitle() {
        return resources.getString(getTitleId());
    }

    protected int getTitleId() {
        // throw null raises a NullPointerException, so getTitle works only in subclasses that
        // override this.
        throw null;
    }

    private enum Language {
        DE,
        FR,
        IT,
        EN
    }
}
