/*
 * Configures a LokalWetter home-screen widget. It opens the system search dialog prefilled with
 * the most recently used place name. When a search arrives through onNewIntent, it resolves the
 * search to a PLZ, stores that PLZ for the widget id, updates the widget and finishes with
 * RESULT_OK. The place index loads on a low-priority background thread while the dialog opens, and
 * cancelling the search finishes with the RESULT_CANCELED set in onCreate.
 */
package ch.welritra.meteoschweiz.widget;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import ch.welritra.meteoschweiz.BrowseMeteoSchweiz;
import ch.welritra.meteoschweiz.orts.Ort;
import ch.welritra.meteoschweiz.orts.Search;
import ch.welritra.meteoschweiz.service.UpdateLokalWetterService;

public class LokalWetterWidgetConfigure extends ActionBarActivity implements SearchManager.OnCancelListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// start loading Orts database
		initializeOrtsSearchIndex();

		// Stays the result unless a search completes, so backing out reports a cancel to the
		// widget host.
		setResult(RESULT_CANCELED);

		// set up search functionality
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnCancelListener(this);
		// Passing true selects the prefilled text so typing replaces it, and false keeps the
		// search local to this app's searchable component.
		searchManager.startSearch(getInitialQuery(), true, getComponentName(), null, false);
	}

	private String getInitialQuery() {
		String query = "";
		SharedPreferences sharedPreferences = getSharedPreferences(BrowseMeteoSchweiz.APP_PREFERENCES, Context.MODE_PRIVATE);
		// 0 means no recent PLZ, which leaves the query empty. The query also stays empty when the
		// stored PLZ has no matching Ort.
		int recentPLZ = sharedPreferences.getInt(BrowseMeteoSchweiz.RECENT_PLZ_KEY, 0);
		if (recentPLZ > 0) {
			Ort ort = Search.byPlz(recentPLZ);
			if (ort != null)
				query = ort.getName();
		}
		return query;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {

			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

				// query button has been pressed, expect query data to be present
				int intentDataPlz = BrowseMeteoSchweiz.toInt(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY), 0);
				String query = intent.getStringExtra(SearchManager.QUERY);

				int plz = intentDataPlz;
				Ort ort = null;
				// A positive PLZ in the extra data is looked up directly; otherwise the typed
				// query text is searched.
				if (intentDataPlz > 0) {
					ort = Search.byPlz(intentDataPlz);
				} else {
					ort = Search.byText(query);
				}
				// Without a matching Ort the PLZ from the extra data is kept, which is 0 when none
				// was supplied.
				if (ort != null) {
					plz = ort.getPlz();
				}

				// remember selected item
				int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Stores the PLZ for this widget id before the widget is updated and the OK result
				// is returned.
				UpdateLokalWetterService.savePlz(getApplicationContext(), appWidgetId, plz);
				LokalWetterWidgetProvider.updateWidget(getApplicationContext(), appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();

			}

		}

	}

	/**
	 * Loads the Orts search index in a background thread, so that it is ready roughly when the
	 * search starts.
	 */
	private void initializeOrtsSearchIndex() {
		Thread initializeSearch = new Thread(new Runnable() {
			@Override
			public void run() {
				Search.initialize();
			}
		});
		// Runs at minimum priority so the index load competes less with the UI thread.
		initializeSearch.setPriority(Thread.MIN_PRIORITY);
		initializeSearch.start();
	}

	@Override
	public void onCancel() {
		// Closing the search dialog ends the activity, keeping the RESULT_CANCELED result.
		finish();
	}

}
