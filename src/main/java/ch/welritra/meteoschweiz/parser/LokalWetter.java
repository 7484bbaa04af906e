/*
 * Builds the local-forecast page for one PLZ held in a Postleitzahl object. getURL asks
 * LokalWetterLoader for the address. parseWetter reads the downloaded text as JSON, turns it into
 * LokalWetterData and wraps the markup from generateHtml in a fixed head carrying a base URL,
 * stylesheet and script. wetterLoadedForPLZ records which PLZ the current HTML was built for. It
 * is saved next to the cached page and compared when loading, so a page cached for another PLZ is
 * never shown.
 */
package ch.welritra.meteoschweiz.parser;

import android.content.res.Configuration;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.cache.ExpirableCache;
import ch.welritra.meteoschweiz.orts.Ort;
import ch.welritra.meteoschweiz.orts.Postleitzahl;
import ch.welritra.meteoschweiz.service.LokalWetterData;
import ch.welritra.meteoschweiz.service.LokalWetterLoader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LokalWetter extends Wetter {
	private final Postleitzahl postleitzahl = new Postleitzahl();
	/**
	 * Stays 0 until a page is parsed or read from the cache; 0 is also the default used when the
	 * cache holds no stored PLZ.
	 */
	private int wetterLoadedForPLZ;

	@Override
	protected void fetchWetterFromCache(ExpirableCache storage) {
		wetterLoadedForPLZ = storage.getPreferenceInt(getPlzKey(), 0);
		// On a mismatch the cached HTML is skipped, leaving whatever HTML is already held.
		if(wetterLoadedForPLZ == postleitzahl.getPlz()) {
			super.fetchWetterFromCache(storage);
		}
	}

	@Override
	public float getTabletScaleFactor() {
		return 1.4f;
	}

	@Override
	protected void storeWetterToCache(ExpirableCache storage) {
		super.storeWetterToCache(storage);
		storage.setPreferenceInt(getPlzKey(), wetterLoadedForPLZ);
	}

	public int getPlz() {
		return postleitzahl.getPlz();
	}
	
	public void setPlz(int plz) {
		// The HTML is cleared only on a real change, so setting the same PLZ again keeps the
		// current page; setRecentPLZ below sets the PLZ without clearing anything.
		if(plz != postleitzahl.getPlz())
		{
			postleitzahl.setPlz(plz);
			setWetterHTML(null);
		}
	}

	public Ort getOrt() {
		return postleitzahl.getOrt();
	}
	
	@Override
	public String getURL() {
		return  new LokalWetterLoader(resources, postleitzahl.getPlz()).getURL();
	}
	
	public void setRecentPLZ(int plz) {
		postleitzahl.setPlz(plz);
	}

	@Override
	protected String getBaseURL() {
		String url = resources.getString(R.string.url_lokal_wetter);
		int start = url.indexOf('/', 9);
		return url.substring(0, start + 1);
	}
	
	@Override
	protected String parseWetter(String htmlString) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>").append("<head>");
		sb.append("<meta charset=\"UTF-8\">\n");
		sb.append("<meta name=\"viewport\" content=\"width=device-width\">\n");
		sb.append("<base href=\""+getBaseURL()+"\"/>");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" ");
		sb.append(" href=\"/etc/designs/meteoswiss/clientlibs/site/css.min.e7084d340abb33532657556e1b6f22bb.css\">");
		sb.append("<script src=\"/etc/designs/meteoswiss/assets/scripts/lib/modernizr-2.6.2.js\"></script>\n");
		sb.append("</head><body style=\"margin: -20px 0 0 3px; \">"); 
		sb.append(generateHtml(LokalWetterData.parse(postleitzahl.getPlz(), new JSONObject(htmlString))));
		sb.append("</body></html>");
		// This is set only after JSON parsing and HTML generation succeed, so an exception leaves
		// the previous PLZ in place.
		wetterLoadedForPLZ = postleitzahl.getPlz();
		return sb.toString();
	}
	
	private String getDateString(long timestampWithTimeZone) throws JSONException {
        long timestamp = timestampWithTimeZone - 60 * 60 * 1000; // shift back by one hour
        Date date = new Date(timestamp);
        String time = new SimpleDateFormat("HH:mm").format(date);
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        cal.setTimeInMillis(date.getTime());
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); subtracting 1 gives 0 to 6, with Sunday as
        // 0.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return getUIString(MeteoLang.getDayOfWeekId(dayOfWeek))+", "+time+" "+getUIString(R.string.m_l_time);
    }

	protected boolean isTablet()
	{
		// Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private String generateHtml(LokalWetterData data) throws JSONException {
		boolean isTablet = isTablet();
		// Tablets get symbols 1.5 times larger: 120 instead of 80 for the current weather, and 90
		// instead of 60 for each forecast day.
		int mainSymbolSize = isTablet?120:80;
		int symbolSize = isTablet?90:60;
    	
    	StringBuilder sb = new StringBuilder();
		
		sb.append("<section id=\"weather-widget\" class=\"weather-widget\">\n");
		sb.append("<p class=\"weather-widget__date\">").append(getDateString(data.getTimestamp())).append("</p>\n");
		sb.append("<div class=\"weather-widget__actual-weather\">\n");
			sb.append("<span class=\"weather-widget__actual-weather__temp\">").append(data.getTemperature()).append("</span>")
			  .append("<span class=\"weather-widget__actual-weather__scale\">").append("\u00b0C").append("</span>\n");
			
			 sb.append("<img src=\"").append(data.getSymbolUrl()).append("\" height=\"").append(mainSymbolSize).append("\" width=\"").append(mainSymbolSize).append("\" ")
			   .append("class=\"weather-widget__actual-weather__img\">");
		    sb.append("<p class=\"weather-widget__actual-weather__desc\">");

		    int weatherSymbolDescriptionId = MeteoLang.getWeatherSymbolDescriptionId(data.getSymbolId());
			sb.append(getUIString(weatherSymbolDescriptionId)).append("</p>\n");

		sb.append("</div>\n");
		
		sb.append("<h3 class=\"weather-widget__forecast__title\">").append(getUIString(R.string.m_l_forecasts)).append("</h3>\n");
	    sb.append("<div id=\"weather-widget__widget\">");
	    sb.append("<ul class=\"weather-widget__forecast__list clearfix\">\n");

	    // Each forecast becomes one list item holding its day label, symbol and temperature text,
	    // in the order that LokalWetterData supplies them.
	    for(LokalWetterData.Forecast forecast : data.getForecasts()) {

	    	sb.append("<li class=\"weather-widget__forecast__list-item\">\n");
	    	sb.append("<strong>").append(forecast.getDay()).append("</strong>\n");
	    	
	    	sb.append("<img src=\"").append(forecast.getSymbolUrl()).append("\" class=\"svg-iconized\" height=\"").append(symbolSize).append("\" width=\"").append(symbolSize).append("\">");
	    	sb.append("<span class=\"weather-widget__forcate__list-item__temp\">").append(forecast.getTemperatures()).append("</span>\n");
	    	sb.append("</li>\n");
	    }
	    
	    sb.append("</ul>");
	    sb.append("</div>");
	    sb.append("</section>\n");
		return sb.toString();
	}

	protected String getUIString(int stringId) {
		return resources.getString(stringId);
	}

	@Override
	public void trackPageView(Tracker tracker) {
		if(trackAnalytics) {
			tracker.setScreenName(getAnalyticsKey());
			tracker.send(new HitBuilders.EventBuilder().setCategory("plz").setAction(String.valueOf(postleitzahl.getPlz())).build());
			// The screen name is reset after the event, so later hits sent through the same
			// tracker do not carry it.
			tracker.setScreenName(null);
		}
	}

	@Override
	public String getAnalyticsKey() {
		return  LokalWetter.class.getName();
	}

	private String getPlzKey() {
		// Gives the preference key for the stored PLZ, derived from the page key so it stays
		// paired with that page's cache entry.
		return getKey()+"_plz";
	}


	@Override
	protected int getTitleId() {
		return R.string.lokal_wetter_title;
	}
}
