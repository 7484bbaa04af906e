/*
 * Finds the newest published local-weather JSON for a postal code and parses it into
 * `LokalWetterData`. `getURL` fills a string-resource template with an hourly date stamp and a
 * mapped code, probing earlier hours with HEAD requests. `load` fetches the chosen address through
 * `CachedUrlFetcher` and parses the result.
 */
package ch.welritra.meteoschweiz.service;

import android.content.Context;
import android.content.res.Resources;

import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.cache.CachedUrlFetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LokalWetterLoader {
	/**
	 * Minutes are fixed to "00", so 14:37 gives the date followed by "_1400": one stamp per hour.
	 */
	private static final SimpleDateFormat URL_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HH00");
		
	private final Resources resources;
	private final int plz;
	
	public LokalWetterLoader(Resources resources, int plz) {
		this.resources = resources;
		this.plz = plz;
	}
	
	public LokalWetterLoader(Context context, int plz) {
		this.resources = context.getResources();
		this.plz = plz;
	}

	/**
	 * Returns null when fetching or parsing fails, so callers must handle a missing result.
	 */
	public LokalWetterData load() {
		LokalWetterData data = null;
		try {
			CachedUrlFetcher fetcher = new CachedUrlFetcher();
			String raw = fetcher.fetchURL(getURL(), false);
			data = LokalWetterData.parse(plz, new JSONObject(raw));
		} catch (IOException | JSONException e) {}
		return data;
	}
	
	public String getURL() {
		String urlTemplate = resources.getString(R.string.url_lokal_wetter);
		int urlZip = plzToUrlZip(plz);
		
		// step back hour by hour until a published data set is found; the last try is used unchecked
		Calendar calendar = Calendar.getInstance(Locale.GERMANY);
		// At most 24 addresses are built, covering the current hour and the 23 before it.
		for(int i = 24; i > 0; i--) {
			// The template receives the date stamp first and the mapped postal code second.
			String url = String.format(urlTemplate, URL_DATE_FORMAT.format(calendar.getTime()), urlZip);
			if(isAvailable(url) || i <= 1){
				return url;
			}else{
				calendar.add(Calendar.HOUR, -1);
			}
		}
		
		return null;
	}

	/**
	 * Only a 200 answer counts. Redirects are not followed, so a 3xx answer, a connect timeout
	 * after 4 seconds or any I/O error all give false.
	 */
	private boolean isAvailable(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:15.0) Gecko/20120716 Firefox/15.0a2");
		        connection.setConnectTimeout(4000);
		        connection.setRequestMethod("HEAD");
		        connection.setInstanceFollowRedirects(false);
		        connection.connect();
		        return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
			    return false;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}
	
	// maps some postal codes to the ones under which the data is published
	private int plzToUrlZip(int plz) {
		switch (plz) {
		case 1000: return 1003;
		case 1200: return 1201;
		case 2500: return 2502;
		
		case 4000: return 4001;
		case 3000: return 3004;
		case 8000: return 8001;
		case 6000: return 6003;
		case 1440: return 1442;
		
		case 6836: return 6834;
		case 8423: return 8424;
		case 8106: return 8105;
		
		// Codes not listed, including -1, pass through unchanged. For example, 8000 maps to 8001,
		// while 8002 stays 8002.
		default: return plz;
		}
	}
}
