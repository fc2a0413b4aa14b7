/*
 * Reads the default display's height in pixels once, at construction, for later use.
 */
package com.example.yuewuyou.timeview;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸信息，滚轮按屏幕高度决定字号
 */
public class ScreenInfo {
	private int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Captured once, so getHeight does not reflect a later change in display size.
		height = metric.heightPixels;
	}

	// 屏幕高度(像素)
	public int getHeight() {
		return height;
	}
}
