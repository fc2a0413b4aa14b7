/*
 * Implements Pullable for an ExpandableListView: pulling down is allowed only at the very top and
 * pulling up only at the very bottom, and both are allowed when the list is empty.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.example.yuewuyou.view.pullableview.Pullable;

/**
 * 可下拉刷新、上拉加载的ExpandableListView
 */
public class PullableExpandableListView extends ExpandableListView implements Pullable {

	public PullableExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		// The first item must be at position 0 and lie fully below the top padding; part way
		// through a scroll this is false.
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		View last = getChildAt(getChildCount() - 1);
		// Mirrors canPullDown: the last item must be visible with its bottom inside the bottom
		// padding.
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getHeight() - getPaddingBottom();
	}
}
