/*
 * Cuts one region's text forecast out of a downloaded page and wraps it in a small document with a
 * style sheet, a base tag and a source line. The region picks the language-specific URL, the title
 * and the cache key, and equality and hashing follow the region alone. parseWetter finds the
 * region block by comment markers, then runs three string passes in order: dropping a tab list,
 * keeping only this region's tab section, and dropping the first h3 heading.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.SchweizRegion;

public class TextWetter extends Wetter {

    /**
     * Rows follow the SchweizRegion ordinal, and columns follow the DE, FR, IT, EN order read by
     * getString.
     */
    protected static final int[][] URL_TEXT_WETTER = new int[][] {
        { // Wetter Deutschschweiz
             R.string.url_text_wetter_deutschschweiz_de,
             R.string.url_text_wetter_deutschschweiz_fr,
             R.string.url_text_wetter_deutschschweiz_it,
             R.string.url_text_wetter_deutschschweiz_en
        },
        { // Wetter Westschweiz
             R.string.url_text_wetter_westschweiz_de,
             R.string.url_text_wetter_westschweiz_fr,
             R.string.url_text_wetter_westschweiz_it,
             R.string.url_text_wetter_westschweiz_en
        },
        { // Wetter Alpensuedseite
             R.string.url_text_wetter_alpensuedseite_de,
             R.string.url_text_wetter_alpensuedseite_fr,
             R.string.url_text_wetter_alpensuedseite_it,
             R.string.url_text_wetter_alpensuedseite_en
        }
    };
    private static final int[] TITLE = {
        R.string.text_wetter_title_deutschschweiz,
        R.string.text_wetter_title_westschweiz,
        R.string.text_wetter_title_alpensuedseite
    };
    private static final String DATENPRODUKT_START_MARKER = "<!-- begin: weather region -->";
    private static final String DATENPRODUKT_END_MARKER = "<!-- end: weather region -->";
    private static final String TAB_SECTION_CLASS = "tab section";
    private static final String STYLE_SHEET = "<style>h2, div#content { margin: 0 !important; }</style>";

    private final SchweizRegion region;

    public TextWetter(SchweizRegion region) {
        this.region = region;
    }

    @Override
    public String getURL() {
        return getString(URL_TEXT_WETTER[region.ordinal()]);
    }

    @Override
    public int getWidth() {
        return 350;
    }

    @Override
    public int getHeight() {
        return 350;
    }

    @Override
    protected String parseWetter(String html) throws Exception {
        int datenproduktStart = html.indexOf(DATENPRODUKT_START_MARKER);
        // The block must start at index 1 or later, with the head inside the part before it and
        // body end at or after its end; otherwise the result is null.
        if (datenproduktStart > 0) {
            int datenproduktEnd = html.indexOf(DATENPRODUKT_END_MARKER, datenproduktStart);
            if (datenproduktEnd > datenproduktStart) {
                int headBeginIndex = html.indexOf(HEAD_BEGIN_MARKER);
                if (headBeginIndex > 0 && headBeginIndex <= datenproduktStart) {
                    final String HEAD_END_MARKER = "</head>";
                    int headEndIndex = html.indexOf(HEAD_END_MARKER);
                    if (headEndIndex > headBeginIndex && headEndIndex <= datenproduktStart) {
                        final String BODY_END_MARKER = "</body>";
                        int bodyEndIndex = html.indexOf(BODY_END_MARKER);
                        if (bodyEndIndex >= datenproduktEnd) {
                            StringBuilder result = new StringBuilder();
                            result.append(html.substring(0, headBeginIndex)).append(HEAD_BEGIN_MARKER)
                                .append(STYLE_SHEET);
                            result.append("<base href=\"").append(getBaseURL()).append("\"/>");
                            // Copies the original head contents without the closing tag. That tag
                            // and everything up to the region block, including the original body
                            // tag, are replaced by the new body.
                            result.append(html.substring(headBeginIndex + HEAD_BEGIN_MARKER.length(), headEndIndex));
                            result.append("<body style=\"background: white; margin: 3px; \"><div id=\"content\">");
                            String content = html.substring(datenproduktStart, datenproduktEnd);
                            content = stripTabs(content);
                            content = stripOtherTabsContent(content);
                            content = stripH3(content);
                            result.append(content);
                            result.append("<br/>").append(getSourceLink());
                            result.append(html.substring(bodyEndIndex));
                            return result.toString();
                        }
                    }
                }
            }
        }
        return null;
    }

    private String stripH3(String content) {
        // Without DOTALL the dot excludes line breaks, so only a first heading whose tag and 1 to
        // 100 following characters sit on one line is removed.
        return content.replaceFirst("<h3.{1,100}</h3>", "");
    }

    private int getTabSectionPosition(String content, int ordinal) {
        int position = -1;
        // The loop runs ordinal+1 times, so ordinal 0 finds the first "tab section" and ordinal 1
        // the second; fewer matches give -1.
        while (ordinal-- >= 0) {
            position = content.indexOf(TAB_SECTION_CLASS, position+1);
            if (position < 0) {
                return -1;
            }
        }
        if (position > 0) {
            // Moves back to the div tag that opens the section; if no div precedes it, lastIndexOf
            // gives -1 and so does the result.
            position = Math.min(position, content.lastIndexOf("<div", position));
        }
        return position;
    }

    private String stripOtherTabsContent(String content) {
        int ordinal = region.ordinal();
        // For ordinals 0 and 1 the content is first cut before the next region's section; ordinal
        // 2 has none after it. This cut must come first, since removing the front would shift the
        // section counts.
        if (ordinal < 2) {
            int start = getTabSectionPosition(content, ordinal+1);
            if (start > 0) {
                content = content.substring(0, start);
            }
        }
        // Example for ordinal 1: the end is cut at the third section's div, then the text from the
        // second section's div on is kept.
        int start = getTabSectionPosition(content, ordinal);
        if (start >= 0) {
            content = content.substring(start);
        }
        return content;
    }

    private String stripTabs(String content) {
        // Removes the first ul whose opening tag, at least three closing li tags and closing tag
        // lie on one line; the greedy dots stretch the match to the last closing ul on that line.
        return content.replaceFirst("<ul>(.*</li>){3}.*</ul>", "");
    }


    @Override
    protected String getSourceLink() {
        // The URL must contain "&region"; otherwise substring throws, and inside parseWetter that
        // makes the fetch give null.
        String url = getURL();
        // skip everything after the region parameter
        return getSourceLink(url.substring(0, url.indexOf("&region")));
    }

    @Override
    public String getKey() {
        // Appends the region ordinal, for example the class name followed by 2, so each region
        // caches under its own key.
        return super.getKey() + region.ordinal();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextWetter that = (TextWetter) o;

        return region == that.region;
    }

    @Override
    public int hashCode() {
        return region.hashCode();
    }

    @Override
    protected int getTitleId() {
        return TITLE[region.ordinal()];
    }
}
