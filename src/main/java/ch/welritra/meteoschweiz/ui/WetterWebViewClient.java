/*
 * Keeps WebViews from following links: returning true claims every URL, and nothing then loads it.
 */
package ch.welritra.meteoschweiz.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WetterWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return true;
	}

}
