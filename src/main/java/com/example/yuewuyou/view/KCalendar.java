/*
 * A 6-by-7 grid of TextViews built in code, showing the weeks around a month from Sunday, with
 * days of other months in grey. showCalendar fills dates with yyyy-MM-dd strings. These strings
 * are passed to click listeners and are the keys of the bgColors and marks maps. refreshCells
 * applies both maps to every cell, so each change to a map or to the month ends with it. lastMonth
 * and nextMonth carry the year across December and January.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.yuewuyou.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 月历：6行7列（周日开头）
 */
public class KCalendar extends LinearLayout {

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	private static final int ROWS = 6, COLS = 7;
	/**
	 * Mirrors cells by row and column; each entry is the date string passed to the click listener.
	 */
	private TextView[][] cells = new TextView[ROWS][COLS];
	private String[][] dates = new String[ROWS][COLS];
	private int year, month;// month 从1开始
	/**
	 * Entries are never cleared by a month change, so a date shows its background again whenever
	 * it is visible.
	 */
	private HashMap<String, Integer> bgColors = new HashMap<String, Integer>();
	private HashMap<String, Integer> marks = new HashMap<String, Integer>();
	private OnCalendarClickListener clickListener;
	private OnCalendarDateChangedListener changedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int h = (int) (44 * getResources().getDisplayMetrics().density);
		for (int r = 0; r < ROWS; r++) {
			LinearLayout line = new LinearLayout(context);
			line.setBaselineAligned(false);
			for (int c = 0; c < COLS; c++) {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(16);
				// The listener reads dates at click time, so after a month change a cell reports
				// its new date.
				final int row = r, col = c;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.onCalendarClick(row, col, dates[row][col]);
						}
					}
				});
				cells[r][c] = tv;
				line.addView(tv, new LayoutParams(0, h, 1));
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, h));
		}
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	public int getCalendarYear() {
		return year;
	}

	public int getCalendarMonth() {
		return month;
	}

	/** 显示某年某月（month 从1开始） */
	public void showCalendar(int year, int month) {
		this.year = year;
		this.month = month;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		// Steps back to the Sunday on or before the 1st; if the 1st is a Wednesday (DAY_OF_WEEK
		// 4), it moves back 3 days.
		cal.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				dates[r][c] = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
				cells[r][c].setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				cells[r][c].setTextColor(cal.get(Calendar.MONTH) + 1 == month ? Color.BLACK : Color.GRAY);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		refreshCells();
		if (changedListener != null) {
			changedListener.onCalendarDateChanged(year, month);
		}
	}

	private void refreshCells() {
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				Integer bg = bgColors.get(dates[r][c]);
				if (bg != null) {
					cells[r][c].setBackgroundResource(bg);
				} else {
					cells[r][c].setBackgroundDrawable(null);
				}
				Integer mark = marks.get(dates[r][c]);
				// The mark image goes below the day number, and 0 removes it.
				cells[r][c].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, mark == null ? 0 : mark);
			}
		}
	}

	/** 给某天（yyyy-MM-dd）设置背景 */
	public void setCalendarDayBgColor(String date, int drawableRes) {
		bgColors.put(date, drawableRes);
		refreshCells();
	}

	public void removeAllBgColor() {
		bgColors.clear();
		refreshCells();
	}

	public void lastMonth() {
		if (month == 1) {
			showCalendar(year - 1, 12);
		} else {
			showCalendar(year, month - 1);
		}
	}

	public void nextMonth() {
		if (month == 12) {
			showCalendar(year + 1, 1);
		} else {
			showCalendar(year, month + 1);
		}
	}

	/** 标记有日程的日期，id 为标记图片，0 用默认 */
	public void addMarks(List<String> list, int id) {
		for (String d : list) {
			// A repeated date replaces its earlier mark.
			marks.put(d, id == 0 ? R.drawable.mark : id);
		}
		refreshCells();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener l) {
		clickListener = l;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener l) {
		changedListener = l;
	}
}
