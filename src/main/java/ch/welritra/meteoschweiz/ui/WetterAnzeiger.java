/*
 * Fetches weather data for a list of pages off the UI thread, then renders each page's HTML into
 * that page's WebView with an initial zoom that fits the screen. showWetter loads the selected
 * page with a progress dialog when it has no data yet, and prepares its neighbours silently.
 * showWetterIgnoreCache refetches pages with the cache flag false. The Boolean given to execute is
 * the cache flag, and the silent field decides whether a dialog is shown and later dismissed.
 */
package ch.welritra.meteoschweiz.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import ch.welritra.meteoschweiz.BrowseMeteoSchweiz;
import ch.welritra.meteoschweiz.R;
import ch.welritra.meteoschweiz.parser.LokalWetter;
import ch.welritra.meteoschweiz.parser.Wetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WetterAnzeiger extends AsyncTask<Boolean, Void, List<WetterPage>> {

	/**
	 * Show received Wetters in view.
	 * 
	 * @param activity
	 *            the activity
	 * @param wetterPage
	 *            the page to show
	 * @param preparePages
	 *            pages which should be loaded after {@code wetterPage}
	 */
	public static void showWetter(BrowseMeteoSchweiz activity, WetterPage wetterPage, List<WetterPage> preparePages) {
		wetterPage.getWetter().trackPageView(activity.getTracker());
		// An unfetched page gets its own task with a dialog, while the neighbour pages always go
		// through a separate silent task.
		if (!wetterPage.getWetter().isFetched()) {
			new WetterAnzeiger(activity, Arrays.asList(wetterPage), false).execute(true);
		}
		// Neighbours that are already fetched are not fetched again, because doInBackground skips
		// them when the cache is allowed.
		new WetterAnzeiger(activity, preparePages, true).execute(true);
	}

	public static void showWetterIgnoreCache(BrowseMeteoSchweiz activity, List<WetterPage> wetterPages) {
		new WetterAnzeiger(activity, wetterPages, false).execute(false);
	}

	private BrowseMeteoSchweiz activity;
	private List<WetterPage> wetterPages;
	private ProgressDialog progressDialog;
	private boolean silent;

	private WetterAnzeiger(BrowseMeteoSchweiz activity, List<WetterPage> wetterPages, boolean silent) {
		this.activity = activity;
		this.wetterPages = wetterPages;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		// Only non-silent tasks create the dialog, so progressDialog stays null for silent ones.
		if (!silent) {
			progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true, true);
		}
	}

	@Override
	protected List<WetterPage> doInBackground(Boolean... useCache) {
		List<WetterPage> pagesToRender = new ArrayList<WetterPage>(wetterPages.size());
		for (WetterPage wetterPage : wetterPages) {
			// When the cache is allowed, fetched pages are not fetched again, and of those only
			// LokalWetter pages are queued for rendering again.
			if (useCache[0] && wetterPage.getWetter().isFetched()) {
				if (wetterPage.getWetter() instanceof LokalWetter)
					pagesToRender.add(wetterPage);
			} else { // fetch if the cache is ignored or nothing was fetched yet
				wetterPage.getWetter().reFetchWetter(useCache[0], activity);
				pagesToRender.add(wetterPage);
			}
		}
		return pagesToRender;
	}

	@Override
	protected void onPostExecute(List<WetterPage> pagesToRender) {
		try {
			for (WetterPage wetterPage : pagesToRender) {
				// prepare webview for rendering
				renderWetter(wetterPage.getWetter(), (WebView) wetterPage.getPage().findViewById(R.id.webview));
			}
			if (!silent) {
				// The dialog exists only for non-silent tasks. An exception thrown earlier ends
				// the loop, is swallowed, and skips this dismissal.
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	private boolean renderWetter(Wetter wetter, WebView webView) {
		boolean rendered = false;
		try {
			String html = wetter.getWetterHTMLErrorMessageInsteadOfNull();
			// With the encoding "base64", WebView decodes the string, so the HTML text must
			// already be base64-encoded.
			webView.loadData(html, "text/html; charset=UTF-8", "base64");
			// adjust scale
			int scale = wetter.getDefaultScale();
			// a negative scale means it has to be calculated from the content size
			if (scale < 0) {
				scale = calcScale(wetter.getWidth(), wetter.getHeight(), wetter.getTabletScaleFactor());
			}
			webView.setInitialScale(scale);
			rendered = true;
		} catch (Exception e) {
			// ignore
		}
		return rendered;
	}

	private int calcScale(int contentWidth, int contentHeight, float tabletScaleFactor) {
		// Screens smaller than the large size class ignore the tablet factor by resetting it to 1.
		if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			tabletScaleFactor = 1;
		}
		int reservedSpaceWidth = 99;
		int reservedSpaceHeight = 92;
		// scale in percent so that the content fits the display
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The first two divisions are integer divisions and only the division by the float factor
		// is not. For example, width 1080 px, content 600 and factor 1 give 99*1080/600 = 178.
		int scaleX = Math.round(reservedSpaceWidth * dm.widthPixels / contentWidth / tabletScaleFactor);
		int scaleY = Math.round(reservedSpaceHeight * dm.heightPixels / contentHeight / tabletScaleFactor);
		// The smaller axis scale wins and is clamped to 50..400 percent. For example, scaleX 178
		// and scaleY 220 give 178.
		return Math.max(Math.min(Math.min(scaleX, scaleY), 400), 50);
	}

}
