/*
 * Shows a list of ready-made views as the pages of a ViewPager. Each view is itself the page key:
 * instantiateItem attaches it, destroyItem detaches it, and isViewFromObject compares by identity.
 * changeData swaps the list, and getItemPosition makes the pager rebuild every page.
 */
package com.zalvevo.golf.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter that shows the given views, one per page.
 */
public class MyPagerAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public MyPagerAdapter(ArrayList<View> views) {
		setData(views);
	}

	public void changeData(ArrayList<View> views) {
		setData(views);
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference (a screen refills the list it passed in); null becomes an
	 * empty list.
	 */
	private void setData(ArrayList<View> views) {
		if (views != null) {
			this.views = views;
		} else {
			this.views = new ArrayList<View>();
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so identity is the right comparison.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent, so a listed view must not already be attached somewhere
		// else when its page is created.
		container.addView(view);
		return view;
	}

	/**
	 * Removes the page's own view: after changeData the list may no longer hold it.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Every page is rebuilt after changeData, since the views themselves may have been replaced.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
