/*
 * Cuts the six-day forecast out of a downloaded page and rebuilds a small standalone page around
 * it. The original head is kept with an added style rule, base URL and viewport tag. The body is
 * replaced by the forecast section, trimmed to its overview block, with a source link after it.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.R;

public class SixdaysWetter extends Wetter {

    private static final String SIXDAYS_OVERVIEW_CLASS = "content_sechstage_uebersicht";
    private static final String DATENPRODUKT_START_MARKER = "<!-- begin: weather forecast -->";
    private static final String DATENPRODUKT_END_MARKER = "<!-- end: weather forecast -->";
    private static final String STYLE_SHEET = "<style>h2 { margin: 0px 0px 0px 0px !important; }</style>";

    /**
     * Per-language URL resource ids, in the order de, fr, it, en.
     */
    public static final int[] URL_SIXDAYS_WETTER = {
            R.string.url_sixdays_wetter_de,
            R.string.url_sixdays_wetter_fr,
            R.string.url_sixdays_wetter_it,
            R.string.url_sixdays_wetter_en
    };

    @Override
    public String getURL() {
        return getString(URL_SIXDAYS_WETTER);
    }

    @Override
    public int getWidth() {
        return 504;
    }

    @Override
    public int getHeight() {
        return 528;
    }

    /**
     * Returns null unless the markers appear in order: head begin after offset 0 and at or before
     * the forecast start, "</head>" between them, the forecast end after the start, and "</body>"
     * at or after the end. Text from "</head>" to the forecast start, and from the forecast end to
     * "</body>", is left out.
     */
    @Override
    protected String parseWetter(String page) throws Exception {
        String parsed = null;

        int datenproduktStart = page.indexOf(DATENPRODUKT_START_MARKER);
        if (datenproduktStart>0) {
            int datenproduktEnd = page.indexOf(DATENPRODUKT_END_MARKER, datenproduktStart);
            if (datenproduktEnd>datenproduktStart) {
                int headBegin = page.indexOf(HEAD_BEGIN_MARKER);
                if (headBegin>0 && headBegin<=datenproduktStart) {
                    int headEnd = page.indexOf("</head>");
                    if (headEnd>headBegin && headEnd<=datenproduktStart) {
                        int bodyEnd = page.indexOf("</body>");
                        if (bodyEnd>=datenproduktEnd) {
                            StringBuilder result = new StringBuilder();

                            result.append(page.substring(0, headBegin)).
                                    append(HEAD_BEGIN_MARKER).
                                    append(STYLE_SHEET);

                            result.append("<base href=\"").append(getBaseURL()).append("\"/>");

                            result.append("<meta name=\"viewport\" content=\"width=device-width\">\n");

                            result.append(page.substring(HEAD_BEGIN_MARKER.length()+headBegin, headEnd));

                            result.append("<body style=\"background: white; margin: 3px; \"><div id=\"content\">");

                            String content = page.substring(datenproduktStart, datenproduktEnd);
                            content = extractOverview(content);
                            content = replaceSpanWithNobr(content);

                            result.append(content);
                            result.append("<br/>").append(getSourceLink());
                            result.append(page.substring(bodyEnd));

                            parsed = result.toString();
                        }
                    }
                }
            }
        }

        return parsed;
    }

    // Keeps short temperature spans from wrapping.
    private String replaceSpanWithNobr(String content) {
        // E.g. "<span>12°C</span>" becomes "<nobr>12°C</nobr>". Spans that contain "<", or that
        // have no C among their 2nd to 21st characters, are left as they are.
        return content.replaceAll("<span>([^<]{1,20}C[^<]{0,10})</span>", "<nobr>$1</nobr>");
    }

    private String extractOverview(String content) {
        int classBegin = content.indexOf(SIXDAYS_OVERVIEW_CLASS);
        if (classBegin>=0) {
            // lastIndexOf searches backward from classBegin - 50, so only a "<div" starting at
            // least 50 characters before the class name is used; e.g. classBegin 120 searches from
            // 70.
            int divBegin = content.lastIndexOf("<div", Math.max(0,classBegin-50));
            if (divBegin>=0) {
                content = "<div>" + content.substring(divBegin);
            }
        }
        return content;
    }

    @Override
    protected int getTitleId() {
        return R.string.sixdays_wetter_title;
    }
}
