/*
 * Builds the wide multi-day forecast page from the second data-product block of the text-weather
 * page. It inlines the detail-forecast script and drops the page's first short h2 heading. The
 * first data-product block only anchors the search: its end is where the search for the second
 * block begins, and its start bounds where the head must lie. The result runs from the second
 * block's start up to the legend div. The legend itself and everything after it, up to the closing
 * body tag, are left out.
 */
package ch.welritra.meteoschweiz.parser;

public class LargeWetter extends MultiDayWetter
{
	private static final String DATENPRODUKT_START_MARKER = "<!-- datenprodukt";
	/**
	 * Takes the first entry of TextWetter.URL_TEXT_WETTER, one language-indexed set of string
	 * ids.
	 */
	public static final int[] URL_LARGE_WETTER = TextWetter.URL_TEXT_WETTER[0];

	@Override
	public String getURL() {
		return getString(URL_LARGE_WETTER);
	}

	@Override
	public int getWidth() {
		return 770;
	}

	@Override
	public int getHeight() {
		return 453;
	}

	@Override
	protected String parseWetter(String html) throws Exception {
		String result = null;

	    int datenproduktStart1 = html.indexOf(DATENPRODUKT_START_MARKER);
	    if(datenproduktStart1 > 0) {
    		int datenproduktEnd1 = html.indexOf(DATENPRODUKT_END_MARKER, datenproduktStart1);
    		if(datenproduktEnd1 > datenproduktStart1) {
    			// The search starts after the first block's end, so a page with only one
    			// data-product block fails here and returns null.
    			int datenproduktStart2 = html.indexOf(DATENPRODUKT_START_MARKER, datenproduktEnd1);
    			if(datenproduktStart2 > 0) {
        			int legendStart = html.indexOf("<div id=\"legende_1symb");
	    			if(legendStart > 0) {
		    			int headStart = html.indexOf(HEAD_BEGIN_MARKER);
		    			if(headStart > 0 && headStart <= datenproduktStart1) {
		    				int headEnd = html.indexOf("</head>");
		    				if(headEnd > headStart && headEnd <= datenproduktStart1) {
		    					int bodyEnd = html.indexOf("</body>");
		    					// The closing body tag must not come before the legend; the copied
		    					// data ends at the legend, and the tail from the closing body tag
		    					// onward is appended after it.
		    					if(bodyEnd >= legendStart) {
				    				StringBuilder sb = new StringBuilder();
				    				sb.append(html.substring(0, headStart));
				    				sb.append("<head><base href=\""+getBaseURL()+"\"/>");
				    				sb.append(html.substring(headStart + HEAD_BEGIN_MARKER.length(), headEnd));
				    				sb.append("<body style=\"background: white; margin: 3px; \"><div id=\"content\">");
				    				// The tab and station script is inlined, so the page's external
				    				// detailprognose.js reference is removed below.
				    				sb.append("<script type=\"text/javascript\">")
				    				.append(DETAILPROGNOSE_JS)
		    				.append("</script>");

			    			String data = html.substring(datenproduktStart2, legendStart).replace("<script type=\"text/javascript\" src=\"/js/detailprognose.js\"></script>", "");
			    			
			    			data = stripWetterUndTemperaturH2(data);
			    			
			    			sb.append(data);
			    			
				    		sb.append(getSourceLink());
				    		sb.append("</div></div>");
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

	/**
	 * Removes the first h2 element only when it opens within the first 1000 characters (at an
	 * index above 0) and its closing tag starts fewer than 200 characters after the opening. For
	 * example, an opening at 50 and a closing tag at 120 remove characters 50 to 124. If no h2
	 * exists, the start is -1, the check fails and data comes back unchanged.
	 */
	private String stripWetterUndTemperaturH2(String data) {
		int wetterUndTemperaturStart = data.indexOf("<h2");
		int wetterUndTemperaturEnd = data.indexOf("</h2>", wetterUndTemperaturStart);
		if(wetterUndTemperaturStart > 0 && wetterUndTemperaturStart < 1000 && wetterUndTemperaturEnd > wetterUndTemperaturStart &&
				wetterUndTemperaturEnd < wetterUndTemperaturStart + 200)
			data = data.substring(0, wetterUndTemperaturStart) + 
					data.substring(wetterUndTemperaturEnd + "</h2>".length());
		return data;
	}
}
