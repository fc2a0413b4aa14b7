/*
 * WheelView subclass that accepts a RollerAdapter and wraps it in an anonymous WheelAdapter
 * forwarding count, item text and maximum length, so scrolling and drawing stay WheelView's own.
 */
package com.example.yuewuyou.roller;

import android.content.Context;
import android.util.AttributeSet;

import com.example.yuewuyou.timeview.WheelAdapter;
import com.example.yuewuyou.timeview.WheelView;

/**
 * 单列滚轮(性别、关系、间隔等)，滚动和绘制都用WheelView的，只把数据换成Roller的接口
 */
public class RollerView extends WheelView {

	public RollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final RollerAdapter adapter) {
		// Null clears the adapter instead of being wrapped. The wrapper calls the given adapter on
		// every call, so later changes to its data show through.
		setAdapter(adapter == null ? null : new WheelAdapter() {
			@Override
			public int getItemsCount() {
				return adapter.getItemsCount();
			}

			@Override
			public String getItem(int index) {
				return adapter.getItem(index);
			}

			@Override
			public int getMaximumLength() {
				return adapter.getMaximumLength();
			}
		});
	}
}
