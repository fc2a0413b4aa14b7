/*
 * Saves the x of each touch-down and uses it in canScroll. A MapView child keeps horizontal drags
 * unless the touch began in the outer eighth of the width on either side, so swipes from the edge
 * still change pages. canScrollHorizontally answers from the adapter's page count.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.MapView;

/**
 * 首页ViewPager：地图页上的横向拖动交给地图，从屏幕边缘滑动仍可翻页
 */
public class MyViewPager extends ViewPager {

	private float downX;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof MapView) {
			// Width 800 gives edge 100, so downs strictly between x 100 and 700 go to the map.
			int edge = getWidth() / 8;
			return downX > edge && downX < getWidth() - edge;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	// 供外层（DragLayout）判断能否继续翻页
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getAdapter() == null) {
			return false;
		}
		// A negative direction is possible after the first page, and a positive one before the
		// last.
		return direction < 0 ? getCurrentItem() > 0 : getCurrentItem() < getAdapter().getCount() - 1;
	}
}
