/*
 * Holds a static factory that builds Universal Image Loader display options.
 */
package com.example.yuewuyou.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * 图片加载选项
 */
public class Options {

	/** 头像的显示选项：内存与磁盘缓存，圆形显示 */
	public static DisplayImageOptions getUserOptions() {
		// RGB_565 stores two bytes per pixel and has no alpha, which is half the memory of
		// ARGB_8888. Each call builds a new options object.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircleBitmapDisplayer())
				.build();
	}
}
