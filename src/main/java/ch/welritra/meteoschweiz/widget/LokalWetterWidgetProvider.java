/*
 * Turns a widget update broadcast into one start of UpdateLokalWetterService per widget id, with
 * the id as the standard app-widget extra.
 */
package ch.welritra.meteoschweiz.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import ch.welritra.meteoschweiz.service.UpdateLokalWetterService;

/**
 * Updates each widget through {@link UpdateLokalWetterService}.
 */
public class LokalWetterWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetId);
		}
	}

	/**
	 * Static, so it can be called for a single widget without a provider instance.
	 */
	public static void updateWidget(Context context, int appWidgetId) {
		Intent intent = new Intent(context, UpdateLokalWetterService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
}
