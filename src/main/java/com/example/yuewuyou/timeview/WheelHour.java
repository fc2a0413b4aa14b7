/*
 * Sets up two cyclic numeric wheels, hour 0–23 and minute 0–59, inside the given view and formats
 * their positions as HH:mm. screenheight must be assigned before initDateTimePicker, since the
 * text size is derived from it.
 */
package com.example.yuewuyou.timeview;

import android.view.View;

import com.example.yuewuyou.R;

/**
 * 时分选择，滚轮为布局里的hour、min
 */
public class WheelHour {
	public int screenheight;
	private View view;
	private int flag;
	private WheelView wv_hour, wv_min;

	public WheelHour(View view, int flag) {
		this.view = view;
		this.flag = flag;
	}

	// hour为24小时制
	public void initDateTimePicker(int hour, int minute) {
		// The text size is 3% of screenheight in integer arithmetic: 1920 gives 1920*3/100 = 57.
		int size = screenheight * 3 / 100;
		wv_hour = (WheelView) view.findViewById(R.id.hour);
		wv_hour.setAdapter(new NumericWheelAdapter(0, 23, true));
		wv_hour.setCyclic(true);
		wv_hour.setLabel("时");
		// The item index equals the value because both adapters start at 0.
		wv_hour.setCurrentItem(hour);
		wv_hour.setTextSize(size);
		wv_min = (WheelView) view.findViewById(R.id.min);
		wv_min.setAdapter(new NumericWheelAdapter(0, 59, true));
		wv_min.setCyclic(true);
		wv_min.setLabel("分");
		wv_min.setCurrentItem(minute);
		wv_min.setTextSize(size);
	}

	// 选中的时间 HH:mm
	public String getTime() {
		// Wheel indexes are used directly as values; indexes 9 and 5 give "09:05".
		return NumericWheelAdapter.two(wv_hour.getCurrentItem()) + ":" + NumericWheelAdapter.two(wv_min.getCurrentItem());
	}
}
