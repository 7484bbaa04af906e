/*
 * Adapts a list of WetterPage objects to a ViewPager. Each position adds that page's own view to
 * the container and returns the same view as the item key, so isViewFromObject is an identity
 * check and destroyItem can cast the key back to a View to remove it. Titles come from each page's
 * Wetter.
 */
package ch.welritra.meteoschweiz.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows one view per weather page, titled with its Wetter's title.
 */
public class WetterPagerAdapter extends PagerAdapter {

	private final List<WetterPage> pages;

	public WetterPagerAdapter(List<WetterPage> pages) {
		this.pages = pages;
	}

	public List<WetterPage> getPages() {
		return pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position).getPage();
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).getWetter().getTitle();
	}
}
