/*
 * Turns the JSON weather response into a value object with final fields. `parse` reads the current
 * conditions and a list of daily forecasts, and the getters format those values for display. The
 * current symbol and each `Forecast` symbol share one static helper that builds an SVG icon
 * address from a symbol id.
 */
package ch.welritra.meteoschweiz.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LokalWetterData {
	private static final String HOST = "http://www.meteoschweiz.admin.ch";
	
	private final int plz;
	private final String cityName;
	private final long timestamp;
	private final String temperature;
	private final String symbolId;
	private final Forecast[] forecasts;
	
	/**
	 * Expects a top-level "data" object holding "city_name", "timestamp", a "current" object and a
	 * "forecasts" array. Any missing key or wrong type throws `JSONException`, so a partial object
	 * is never returned. The feed timestamp is stored multiplied by 1000, so 1700 becomes 1700000,
	 * and `getTimestamp` returns that scaled value.
	 */
	public static LokalWetterData parse(int plz, JSONObject json) throws JSONException {
		JSONObject data = json.getJSONObject("data");
		JSONObject current = data.getJSONObject("current");
		JSONArray forecastsJson = data.getJSONArray("forecasts");
		Forecast[] forecasts = new Forecast[forecastsJson.length()];
		// Forecasts keep the order of the JSON array, and an empty array gives an empty, non-null
		// array.
		for (int i = 0; i < forecasts.length; i++) {
			forecasts[i] = Forecast.parse(forecastsJson.getJSONObject(i));
		}
		return new LokalWetterData(
				plz,
				data.getString("city_name"), 
				data.getLong("timestamp") * 1000,
				current.getString("temperature"), 
				current.getString("weather_symbol_id"),
				forecasts);
	}
	
	public String getPlzString() {
		// Codes 9485 to 9498 get the prefix "FL-" and all others get "CH-". So 9490 gives
		// "FL-9490" and 8001 gives "CH-8001".
		return (9485 <= plz && plz < 9499 ? "FL-" : "CH-") + plz;
	}

	public LokalWetterData(int plz, String cityName, long timestamp, String temperature, String symbolId, Forecast[] forecasts) {
		this.plz = plz;
		this.cityName = cityName;
		this.timestamp = timestamp;
		this.temperature = temperature;
		this.symbolId = symbolId;
		this.forecasts = forecasts;
	}
	
	public int getPlz() {
		return plz;
	}

	public String getCityName() {
		return cityName;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getTemperature() {
		return temperature;
	}
	
	public String getTemperatureWithDegrees() {
		return getTemperature() + "\u00B0C";
	}

	public String getSymbolId() {
		return symbolId;
	}
	
	public Forecast[] getForecasts() {
		return forecasts;
	}

	public String getSymbolUrl() {
		return getSymbolUrl(getSymbolId());
	}
	
	private static String getSymbolUrl(String symbolId) {
		return HOST + "/etc/designs/meteoswiss/assets/images/icons/meteo/weather-symbols/" + symbolId + ".svg";
	}
	
	public static class Forecast {
		/**
		 * Values stay as the raw feed strings; only the temperature getters change them.
		 */
		private final String day, tempLow, tempHigh, symbolId;

		static Forecast parse(JSONObject json) throws JSONException {
			return new Forecast(json.getString("day"), json.getString("temp_low"), json.getString("temp_high"), json.getString("weather_symbol_id"));
		}
		
		private Forecast(String day, String tempLow, String tempHigh, String symbolId) {
			this.day = day;
			this.tempLow = tempLow;
			this.tempHigh = tempHigh;
			this.symbolId = symbolId;
		}
		
		public String getDay() {
			return day;
		}
		
		public String getTempLow() {
			// The literal text "null" becomes an empty string, so a range with no low value reads
			// "...9°".
			return "null".equals(tempLow) ? "" : tempLow;
		}
		
		public String getTempHigh() {
			return "null".equals(tempHigh) ? "" : tempHigh;
		}
		
		public String getSymbolId() {
			return symbolId;
		}
		
		public String getSymbolUrl() {
			return LokalWetterData.getSymbolUrl(symbolId);
		}

		public String getTemperatureRange() {
			// With low "3" and high "9" this gives "3...9°", while `getTemperatures` gives "3° |
			// 9°".
			return getTempLow() + "..." + getTempHigh() + "\u00B0";
		}
		
		public String getTemperatures() {
			return getTempLow() + "\u00B0" + " | " + getTempHigh() + "\u00B0";
		}
	}
}
