/*
 * Refreshes one home-screen widget per intent: it reads the postal code saved for the widget id,
 * loads the weather, draws it into a bitmap sized to the widget and pushes that bitmap with a
 * click action that opens `BrowseMeteoSchweiz`. `savePlz` must have stored a code for the id
 * beforehand; otherwise -1 is used as the postal code. The weather data and every SVG icon are
 * fetched over the network on the `IntentService` worker thread during `buildUpdate`. Any
 * exception drops the whole update and leaves the widget as it was.
 */
package ch.welritra.meteoschweiz.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import ch.welritra.meteoschweiz.BrowseMeteoSchweiz;
import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.widget.LokalWetterWidgetProvider;

import com.caverock.androidsvg.SVG;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateLokalWetterService extends IntentService {
	/**
	 * Font sizes are multiplied by the scaled display density in `getTextPaint`.
	 */
	public static final int 
		LARGE_FONT_SIZE = 18,
		SMALL_FONT_SIZE = 12;
	
	public UpdateLokalWetterService() {
		super("UpdateLokalWetterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra yields `INVALID_APPWIDGET_ID`, which is not checked before use.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		try {
			Context context = getApplicationContext();
			RemoteViews updateViews = buildUpdate(context, appWidgetId);
	
			// Create a pending intent that causes the weather data Activity to be displayed
			Intent startAppIntent = new Intent(context, BrowseMeteoSchweiz.class);

			PendingIntent startAppPendingIntent = PendingIntent.getActivity(context, 0, startAppIntent, 0);

			updateViews.setOnClickPendingIntent(R.id.lokal_wetter_widget_id, startAppPendingIntent);
	
			// Push update to AppWidget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

			// Tracking runs only after `updateAppWidget`, so an analytics failure cannot undo the
			// widget update; it is only swallowed by the catch.
			if (!isDebuggable()) {
				trackAnalytics(appWidgetId, context);
			}
		} catch (Exception e) {
			/* We do not show an error message widget, we only show the update the next time. */
		}
	}
	
	private boolean isDebuggable() {
	    return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	private void trackAnalytics(int appWidgetId, Context context) {
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
	 	tracker.setScreenName(LokalWetterWidgetProvider.class.getName());
	 	tracker.send(new HitBuilders.EventBuilder()
			.setCategory("widget_plz")
			.setAction(String.valueOf(getPlz(context, appWidgetId)))
			.build());
	}
	
	/**
	 * One preference key per widget id lets several widgets show different postal codes, and
	 * `savePlz` and `getPlz` must use the same key.
	 */
	private static String getKey(int appWidgetId) {
		return "recentPLZKey_widget_" + appWidgetId;
	}
	
	private int getPlz(Context context, int appWidgetId) {
		// Returns -1 when no code was saved for this widget.
		return context.getSharedPreferences(BrowseMeteoSchweiz.APP_PREFERENCES, MODE_PRIVATE).getInt(getKey(appWidgetId), -1);
	}
	
	public static void savePlz(Context context, int appWidgetId, int plz) {
		context.getSharedPreferences(BrowseMeteoSchweiz.APP_PREFERENCES, MODE_PRIVATE).edit().putInt(getKey(appWidgetId), plz).apply();
	}
	
	private RemoteViews buildUpdate(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int width, height;
        // Before Jelly Bean only the provider's minimum size is read; later versions use the
        // maximum size in this widget's options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        	width = info.minWidth;
        	height = info.minHeight;
        } else {
        	Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        	width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        	height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
		
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Sizes are in dp and become pixels here: 110 dp at density 2.0 gives 220 px.
        width = Math.round(width * metrics.density);
        height = Math.round(height * metrics.density);
        
		int plz = getPlz(context, appWidgetId);
		
		// `load` can return null; `render` then throws on the first field access, and
		// `onHandleIntent`'s catch drops the update.
		LokalWetterData lokalWetterData = new LokalWetterLoader(context, plz).load();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lokal_wetter_widget);

		Bitmap bitmap = render(lokalWetterData, width, height, metrics);

		views.setImageViewBitmap(R.id.widget_image, bitmap);
		return views;
	}
	
	/**
	 * Renders the weather widget in the specified pixel dimensions.
	 */
	private Bitmap render(LokalWetterData data, int intWidth, int intHeight, DisplayMetrics metrics) {
		// A width or height of 0 makes `createBitmap` throw, which also ends the update.
		Bitmap bitmap = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		// The top band for the city name is 1.1 times the height of its first letter at the small
		// font. An empty city name makes `substring` throw.
		float
			territoryHeight = getTextHeight(metrics, data.getCityName().substring(0, 1), SMALL_FONT_SIZE) * 1.1f,
			// leave a small margin at the bottom to avoid anti-aliasing problems
			antiAliasingMargin = territoryHeight / 11f,
			width = intWidth, height = intHeight - antiAliasingMargin,
			yStart = territoryHeight;
		
		final float temperatureWidth = getTextWidth(metrics, data.getTemperatureWithDegrees(), LARGE_FONT_SIZE),
			temperatureHeight = getTextHeight(metrics, data.getTemperatureWithDegrees(), LARGE_FONT_SIZE);
		
		float xStart = temperatureWidth;
		
		// Two layouts compete for the square current-weather icon: beside the temperature, or full
		// width with the temperature below, and the larger square wins. With width 300, height
		// 100, band 20, and a temperature 50 wide and 30 high, this gives min(250, 80) = 80
		// against min(300, 50) = 50. So the icon stays beside the temperature and, since 300 >=
		// 200, grows to the full height of 100 at yStart 0.
		float activeForecastSize = Math.min(width - temperatureWidth, height - yStart);
		float alternativeActiveSize = Math.min(width, height - yStart - temperatureHeight);
		if (alternativeActiveSize > activeForecastSize) {
			// use full width with temperature below
			activeForecastSize = alternativeActiveSize;
			
			xStart = 0;
		} else if (width >= 2 * height) {
			// full height vertically aligned on very wide screens
			activeForecastSize = height;
			
			yStart = 0;
		}
		// Icons of 5 px or less are not drawn.
		if (activeForecastSize > 5) {
			renderSVG(bitmap, xStart, yStart, activeForecastSize, data.getSymbolUrl());
		}
		
		float temperatureXStart = 0f;

		TextPaint temperaturePaint = getTextPaint(metrics, LARGE_FONT_SIZE);
		// The current block takes the wider of icon and temperature. When the temperature sits
		// below the icon it is centred in that block; otherwise it is drawn left-aligned from x 0.
		// Both cases use the bottom baseline.
		float activeTemperatureWidth = Math.max(activeForecastSize, temperatureWidth);
		if (xStart == 0) {
			temperaturePaint.setTextAlign(Paint.Align.CENTER);
			temperatureXStart = activeTemperatureWidth / 2f;
		}
		canvas.drawText(data.getTemperatureWithDegrees(), temperatureXStart, height, temperaturePaint);
		
		// `xStart` now marks the right edge of the current block, where forecasts begin.
		xStart += activeTemperatureWidth;

		String cityNameToDraw = data.getCityName();
		// The name falls back to the postal-code string when it is wider than the current block
		// plus half the band height.
		if (getTextWidth(metrics, cityNameToDraw, SMALL_FONT_SIZE) > xStart + territoryHeight / 2f) {
			cityNameToDraw = data.getPlzString();
		}
		canvas.drawText(cityNameToDraw, 0, territoryHeight - antiAliasingMargin, getTextPaint(metrics, SMALL_FONT_SIZE));
		LokalWetterData.Forecast[] forecasts = data.getForecasts();
		if (forecasts.length <= 0) return bitmap;
		// The first forecast's range text sets the label height for all forecasts, and each
		// forecast icon is a square of the remaining height.
		float dayHeight = getTextHeight(metrics, forecasts[0].getTemperatureRange(), SMALL_FONT_SIZE);
		float forecastSize = height - dayHeight;
		for (LokalWetterData.Forecast forecast : forecasts) {
			if (xStart + forecastSize > width) {
				// stop when the next icon no longer fits
				return bitmap;
			}
					
			renderSVG(bitmap, xStart, 0, forecastSize, forecast.getSymbolUrl());
					
			TextPaint forecastPaint = getTextPaint(metrics, SMALL_FONT_SIZE);
			// The day label is drawn over the top of the icon, inset by `dayHeight`; the range is
			// centred below it on the bottom baseline.
			canvas.drawText(forecast.getDay(), xStart + dayHeight, dayHeight, forecastPaint);
			forecastPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(forecast.getTemperatureRange(), xStart + forecastSize / 2f, height, forecastPaint);
					
			xStart += forecastSize;
		}

		return bitmap;
	}

	private void renderSVG(Bitmap bitmap, float xStart, float yStart, float size, String url) {
		// A fresh `Canvas` per icon keeps `translate` from accumulating across calls.
		Canvas canvas = new Canvas(bitmap);
		SVG svg = getSVGFromUrl(url);
		// A symbol that could not be loaded is left out, and the rest is still drawn.
		if (svg == null) return;
		// Setting both document sizes draws the symbol into a size-by-size square.
		svg.setDocumentWidth(size);
		svg.setDocumentHeight(size);
		canvas.translate(xStart, yStart);
		svg.renderToCanvas(canvas);
	}
	
	private float getTextWidth(DisplayMetrics metrics, String text, int fontSizePt) {
		return getTextPaint(metrics, fontSizePt).measureText(text);
	}
	
	/**
	 * Measures the tight bounds of the given glyphs, so the result depends on the text and not
	 * only on the font.
	 */
	private float getTextHeight(DisplayMetrics metrics, String text, int fontSizePt) {
		Rect bounds = new Rect();
		getTextPaint(metrics, fontSizePt).getTextBounds(text, 0, text.length(), bounds);
		return bounds.height();
	}
	
	private TextPaint getTextPaint(DisplayMetrics metrics, int fontSizePt) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Text is white at alpha 0xbf, about 75 % opaque.
		textPaint.setARGB(0xbf, 0xff, 0xff, 0xff);
		// A size of 12 at `scaledDensity` 1.5 gives 18 px.
		float fontSizePx = fontSizePt * metrics.scaledDensity;
		textPaint.setTextSize(fontSizePx);
		return textPaint;
	}

	/**
	 * Any failure, from a malformed address to SVG parsing, returns null, which `renderSVG` treats
	 * as a missing icon.
	 */
	private SVG getSVGFromUrl(final String src) {
		try {
			URL url = new URL(src);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    try {
		        connection.connect();
		        return SVG.getFromInputStream(connection.getInputStream());
		    } finally {
		        connection.disconnect();
		    }
		} catch (Exception e) {
			return null;
		}
	}
}
