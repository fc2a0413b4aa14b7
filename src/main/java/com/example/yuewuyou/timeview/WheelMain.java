/*
 * Combines a WheelTime for the date and a WheelHour for the time on one view. It copies
 * screenheight into both before initializing them, then joins their selections into strings for
 * display or for the server.
 */
package com.example.yuewuyou.timeview;

import android.view.View;

/**
 * 日期加时间选择(布局time_dialog)：年月日部分同WheelTime，时分部分同WheelHour
 */
public class WheelMain {
	public int screenheight;
	private int flag;
	private WheelTime date;
	private WheelHour time;

	public WheelMain(View view, int flag) {
		this.flag = flag;
		date = new WheelTime(view, flag);
		date.startYear = 1970;
		date.endYear = 2100;
		time = new WheelHour(view, flag);
	}

	// month从0开始(同Calendar.MONTH)，hour为24小时制
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		// screenheight must be set on WheelMain first; it is copied to both parts before their
		// init, which sizes the text from it.
		date.screenheight = screenheight;
		time.screenheight = screenheight;
		date.initDateTimePicker(year, month, day);
		time.initDateTimePicker(hour, minute);
	}

	// 显示用：yyyy年MM月dd日 HH点mm分
	public String getTime() {
		// Splits the dash-separated date and the colon-separated time and rejoins the parts with
		// the unit characters; three date parts and two time parts are expected.
		String[] d = date.getDate().split("-");
		String[] t = time.getTime().split(":");
		return d[0] + "年" + d[1] + "月" + d[2] + "日 " + t[0] + "点" + t[1] + "分";
	}

	// 选中的日期 yyyy-MM-dd
	public String getDate() {
		return date.getDate();
	}

	// 提交给服务器：yyyy-MM-dd HH:mm:ss(秒为00)
	public String getDateTime() {
		// Seconds are always fixed at ":00".
		return date.getDate() + " " + time.getTime() + ":00";
	}
}
