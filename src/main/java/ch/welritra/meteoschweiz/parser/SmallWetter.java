/*
 * Builds a trimmed local forecast page tied to the postal code held by a LokalPortWetter. A
 * refetch first refreshes the LokalPortWetter when caches are off or it holds no data, then runs
 * the inherited cache-or-network fetch. The cache keeps the page and its postal code under a
 * second key. A page is loaded from cache, or counted as fetched, only while that code still
 * equals the current one.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.cache.ExpirableCache;

public class SmallWetter extends Wetter {

    /**
     * Resource ids in DE, FR, IT, EN order, the order getString indexes by the language ordinal.
     */
    private static final int[] URL_SMALL_WETTER = new int[] {
            R.string.url_small_wetter_de,
            R.string.url_small_wetter_fr,
            R.string.url_small_wetter_it,
            R.string.url_small_wetter_en
    };

    private final LokalPortWetter lokalPortWetter;
    /**
     * Postal code the held page was built for, set by a cache read or a successful parse;
     * isFetched needs it to be positive.
     */
    private int wetterLoadedForPLZ;

    public SmallWetter(LokalPortWetter lokalPortWetter) {
        this.lokalPortWetter = lokalPortWetter;
    }

    @Override
    public String getURL() {
        return getString(URL_SMALL_WETTER);
    }

    @Override
    public int getWidth() {
        return 365;
    }

    @Override
    public int getHeight() {
        return 540;
    }

    @Override
    public synchronized void reFetchWetter(boolean useCaches, ExpirableCache cache) {
        // Refreshing the LokalPortWetter first makes getPlz current before the inherited fetch
        // compares or records it.
        if (!useCaches || !lokalPortWetter.isFetched()) {
            lokalPortWetter.reFetchWetter(useCaches, cache);
        }
        super.reFetchWetter(useCaches, cache);
    }

    @Override
    public boolean isFetched() {
        return wetterLoadedForPLZ > 0 && wetterLoadedForPLZ == lokalPortWetter.getPlz() && super.isFetched();
    }

    @Override
    protected void fetchWetterFromCache(ExpirableCache storage) {
        // With no stored code the default 0 is read, and the page is loaded only when the stored
        // code equals the current one.
        wetterLoadedForPLZ = storage.getPreferenceInt(getPlzKey(), 0);
        if (wetterLoadedForPLZ == lokalPortWetter.getPlz()) {
            super.fetchWetterFromCache(storage);
        }
    }

    @Override
    protected void storeWetterToCache(ExpirableCache storage) {
        super.storeWetterToCache(storage);
        storage.setPreferenceInt(getPlzKey(), wetterLoadedForPLZ);
    }

    private String getPlzKey() {
        return getKey() + "_plz";
    }

    @Override
    protected String parseWetter(String html) throws Exception {
        final String SWIPEABLE_BEGIN_MARKER = "<div class=\"clear swipeable";
        int swipeableIndex = html.indexOf(SWIPEABLE_BEGIN_MARKER);
        // The markers must lie in order: head begin at index 1 or later and before the swipeable
        // block, head end between them, the swipeable end after its start, and body end at or
        // after that; any other layout gives null.
        if (swipeableIndex > 0) {
            final String SWIPEABLE_END_MARKER = "<div id=\"weatherDetails";
            int swipeableEndIndex = html.indexOf(SWIPEABLE_END_MARKER);
            if (swipeableEndIndex > swipeableIndex) {
                int headBeginIndex = html.indexOf(HEAD_BEGIN_MARKER);
                if (headBeginIndex > 0 && headBeginIndex <= swipeableIndex) {
                    final String HEAD_END_MARKER = "</head>";
                    int headEndIndex = html.indexOf(HEAD_END_MARKER);
                    if (headEndIndex > headBeginIndex && headEndIndex <= swipeableIndex) {
                        final String BODY_END_MARKER = "</body>";
                        int bodyEndIndex = html.indexOf(BODY_END_MARKER);
                        if (bodyEndIndex >= swipeableEndIndex) {
                            StringBuilder result = new StringBuilder();
                            // A base tag right after head makes relative links in the copied
                            // fragment resolve against the page's directory.
                            result.append(html.substring(0, headBeginIndex)).append(HEAD_BEGIN_MARKER + "<base href=\"")
                                    .append(getBaseURL()).append("\"/>");
                            result.append(html.substring(headBeginIndex + HEAD_BEGIN_MARKER.length(), headEndIndex));
                            result.append("<body style=\"background: white; margin: 3px;\"><div class=\"par_data\" style=\"height: 256px;\">");
                            result.append(html.substring(swipeableIndex, swipeableEndIndex)).append("</div>");
                            result.append(getSourceLink()).append("<p/>");
                            // Set only on a successful parse, so a failed page leaves the previous
                            // code in place.
                            wetterLoadedForPLZ = lokalPortWetter.getPlz();
                            result.append(html.substring(bodyEndIndex));
                            return result.toString();
                        }
                    }
                }
            }
        }
        return null;
    }
}
