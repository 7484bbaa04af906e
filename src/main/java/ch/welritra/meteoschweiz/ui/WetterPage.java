/*
 * Pairs a pager page view with its weather data; getWetter returns that data cast, unchecked, to
 * whichever Wetter subtype the caller expects.
 */
package ch.welritra.meteoschweiz.ui;

import android.view.View;

import ch.welritra.meteoschweiz.parser.Wetter;

public class WetterPage {

	private final View page;
	private final Wetter wetter;

	public WetterPage(View page, Wetter wetter) {
		this.page = page;
		this.wetter = wetter;
	}

	public View getPage() {
		return page;
	}

	@SuppressWarnings("unchecked")
	public <W extends Wetter> W getWetter() {
		return (W) wetter;
	}

}
