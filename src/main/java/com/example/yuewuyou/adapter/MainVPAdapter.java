/*
 * Pager adapter over a fixed list of prebuilt views. Each page's key object is the view itself,
 * added to the pager when instantiated and removed when destroyed.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 首页ViewPager的适配器，每页一个View
 */
public class MainVPAdapter extends PagerAdapter {
	private ArrayList<View> pages;
	private Context context;

	public MainVPAdapter(ArrayList<View> pages, Context context) {
		this.pages = pages;
		this.context = context;
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This comparison works because instantiateItem returns the page view as the key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A view can have only one parent, so it is detached from any other parent before being
		// added; a view already in this container is not added again.
		if (page.getParent() != container) {
			if (page.getParent() != null) {
				((ViewGroup) page.getParent()).removeView(page);
			}
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
