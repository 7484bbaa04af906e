/*
 * Cuts the current-weather page down to its text block and data-product block and rebuilds a
 * smaller page around them. The page keeps its original head, with a base URL inserted so relative
 * links still resolve. The markers locating each block must appear in a fixed order: head, text
 * block, data-product block, then the closing body tag. If any marker is missing or out of order,
 * parseWetter returns null.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.R;

public class AktuellesWetter extends Wetter {
	private static final String DATENPRODUKT_START_MARKER = "<!-- datenprodukt";
	private static final String TEXT_START_MARKER = "<!-- text ";
	private static final String TEXT_END_MARKER = "<!-- /text/ -->";
	public static final int[] URL_AKTUELLES_WETTER = new int[] { R.string.url_aktuelles_wetter_de, 
		R.string.url_aktuelles_wetter_fr, R.string.url_aktuelles_wetter_it, R.string.url_aktuelles_wetter_en };

	@Override
	public String getURL() {
		return getString(URL_AKTUELLES_WETTER);
	}

	@Override
	public int getWidth() {
		return 570;
	}

	@Override
	public int getHeight() {
		return 453;
	}

	@Override
	protected String parseWetter(String html) throws Exception {
		String result = null;

	    int textStart = html.indexOf(TEXT_START_MARKER);
	    // Requiring index > 0 also rejects a marker at index 0; every later check nests inside
	    // this one, so one failure leaves result null.
	    if(textStart > 0) {
		    int textEnd = html.indexOf(TEXT_END_MARKER, textStart);
		    if(textEnd > textStart) {
		    	int datenproduktStart = html.indexOf(DATENPRODUKT_START_MARKER);
		    	// The data-product block must start after the text block ends, so the two
		    	// substrings appended below never overlap.
		    	if(datenproduktStart > textEnd) {
		    		int datenproduktEnd = html.indexOf(DATENPRODUKT_END_MARKER, datenproduktStart);
		    		if(datenproduktEnd > datenproduktStart) {
		    			int headStart = html.indexOf(HEAD_BEGIN_MARKER);
		    			if(headStart > 0 && headStart <= datenproduktStart) {
		    				int headEnd = html.indexOf("</head>");
		    				if(headEnd > headStart && headEnd <= datenproduktStart) {
		    					int bodyEnd = html.indexOf("</body>");
		    					if(bodyEnd >= datenproduktEnd) {
		    						StringBuilder sb = new StringBuilder();
		    						// The original head tag is replaced by one carrying a base
		    						// href; the inherited head marker's own length is skipped so
		    						// its text is not copied twice.
		    						sb.append(html.substring(0, headStart));
		    						sb.append("<head><base href=\""+getBaseURL()+"\"/>");
		    						sb.append(html.substring(headStart + HEAD_BEGIN_MARKER.length(), headEnd));

		    						sb.append("<body style=\"background: white; margin: 3px; \"><div id=\"content\">");
			    					sb.append(html.substring(textStart, textEnd));

			    					sb.append(html.substring(datenproduktStart, datenproduktEnd));
		    						sb.append(getSourceLink());
		    						sb.append("</div></div>");
		    						// Everything from the closing body tag onward is copied
		    						// unchanged, which keeps the page's closing html tag.
		    						sb.append(html.substring(bodyEnd));
		    					    result = sb.toString();
		    					}
		    				}
		    			}
		    		}
		    	}
		    }
	    }
		return result;
	}
}
