package com.example.yuewuyou.roller;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;

import com.example.yuewuyou.timeview.OnWheelChangedListener;
import com.example.yuewuyou.timeview.OnWheelScrollListener;
import com.example.yuewuyou.timeview.WheelAdapter;
import com.example.yuewuyou.timeview.WheelView;

/**
 * 单列滚轮(性别、关系、间隔等)，滚动和绘制都用WheelView的，只把数据和事件换成Roller的接口
 */
public class RollerView extends WheelView {
	private List<OnRollerChangedListener> changedListeners = new LinkedList<OnRollerChangedListener>();
	private List<OnRollerScrollListener> scrollListeners = new LinkedList<OnRollerScrollListener>();

	public RollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				for (OnRollerChangedListener listener : changedListeners) {
					listener.onChanged(RollerView.this, oldValue, newValue);
				}
			}
		});
		addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				for (OnRollerScrollListener listener : scrollListeners) {
					listener.onScrollingStarted(RollerView.this);
				}
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				for (OnRollerScrollListener listener : scrollListeners) {
					listener.onScrollingFinished(RollerView.this);
				}
			}
		});
	}

	public void setAdapter(final RollerAdapter adapter) {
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

	public void addChangingListener(OnRollerChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeChangingListener(OnRollerChangedListener listener) {
		changedListeners.remove(listener);
	}

	public void addScrollingListener(OnRollerScrollListener listener) {
		scrollListeners.add(listener);
	}

	public void removeScrollingListener(OnRollerScrollListener listener) {
		scrollListeners.remove(listener);
	}
}
