/*
 * Drives three WheelView wheels, found in the given view by the ids year, month and day, to pick a
 * date. initDateTimePicker must run before getDate, because it looks up the wheels and installs
 * their adapters. One shared listener on the year and month wheels rebuilds the day adapter, so
 * the number of days follows the chosen month. getDate reads the three current indexes back, using
 * startYear as the year offset, and joins them into a date string.
 */
package com.example.yuewuyou.timeview;

import java.util.Calendar;

import android.view.View;

import com.example.yuewuyou.R;

/**
 * 年月日选择(出生日期)，滚轮为布局里的year、month、day
 */
public class WheelTime {
	/**
	 * Must be set before initDateTimePicker, because the text size is 3% of it. While it is 0,
	 * setTextSize ignores the value and the wheels keep their default size.
	 */
	public int screenheight;
	private View view;
	private int flag;
	// 年份范围，日期时间选择器(WheelMain)会改成自己的范围
	int startYear = 1900;
	int endYear = Calendar.getInstance().get(Calendar.YEAR);
	private WheelView wv_year, wv_month, wv_day;

	public WheelTime(View view, int flag) {
		this.view = view;
		this.flag = flag;
	}

	// month从0开始(同Calendar.MONTH)
	public void initDateTimePicker(int year, int month, int day) {
		// Widens the range so the given year always has an index; for example, year 1890 makes
		// startYear 1890 and its index 0.
		startYear = Math.min(startYear, year);
		endYear = Math.max(endYear, year);
		int size = screenheight * 3 / 100;
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(startYear, endYear, false));
		wv_year.setLabel("年");
		// The year index is an offset from startYear, so 2000 with startYear 1900 is index 100.
		wv_year.setCurrentItem(year - startYear);
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12, true));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		wv_month.setCurrentItem(month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setAdapter(new NumericWheelAdapter(1, maxDay(year, month), true));
		wv_day.setCyclic(true);
		wv_day.setLabel("日");
		wv_day.setCurrentItem(day - 1);
		wv_year.setTextSize(size);
		wv_month.setTextSize(size);
		wv_day.setTextSize(size);
		// 年或月变了，日的天数跟着变
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The year is startYear plus the wheel index, and the month index equals the
				// 0-based Calendar month. If the new month is shorter, setAdapter clamps the day
				// index, so day 31 becomes 30 in a 30-day month.
				wv_day.setAdapter(new NumericWheelAdapter(1, maxDay(startYear + wv_year.getCurrentItem(),
						wv_month.getCurrentItem()), true));
			}
		};
		wv_year.addChangingListener(listener);
		wv_month.addChangingListener(listener);
	}

	private static int maxDay(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear drops the time fields so only the year, month and day 1 count; getActualMaximum
		// then gives 28 or 29 for February depending on leap year.
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	// 选中的日期 yyyy-MM-dd
	public String getDate() {
		// Adds 1 to both 0-based indexes; with startYear 1900, indexes 100, 0 and 4 give year
		// 2000, month 1, day 5.
		return (startYear + wv_year.getCurrentItem()) + "-" + NumericWheelAdapter.two(wv_month.getCurrentItem() + 1)
				+ "-" + NumericWheelAdapter.two(wv_day.getCurrentItem() + 1);
	}
}
