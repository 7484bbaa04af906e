/*
 * Reacts to page selection in a ViewPager by showing the selected weather page and preparing its
 * direct neighbours through WetterAnzeiger. Pages are looked up by position in the adapter's list,
 * and scroll events are ignored.
 */
package ch.welritra.meteoschweiz.ui;

import android.support.v4.view.ViewPager;

import ch.welritra.meteoschweiz.BrowseMeteoSchweiz;

import java.util.ArrayList;
import java.util.List;

public class WetterPageListener implements ViewPager.OnPageChangeListener {

	private BrowseMeteoSchweiz activity;
	private WetterPagerAdapter pagerAdapter;

	public WetterPageListener(BrowseMeteoSchweiz activity, WetterPagerAdapter pagerAdapter) {
		this.activity = activity;
		this.pagerAdapter = pagerAdapter;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		WetterPage wetterPage = pagerAdapter.getPages().get(position);
		// Holds at most two neighbours, the next page before the previous one, each skipped at the
		// list's ends. For example, position 0 prepares only page 1.
		List<WetterPage> preparePages = new ArrayList<WetterPage>(2);
		if (position + 1 < pagerAdapter.getPages().size()) {
			preparePages.add(pagerAdapter.getPages().get(position + 1));
		}
		if (position - 1 >= 0) {
			preparePages.add(pagerAdapter.getPages().get(position - 1));
		}
		WetterAnzeiger.showWetter(activity, wetterPage, preparePages);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
