// Stand-in for the unserved library com.baoyz.swipemenulistview, written from GuardianActivity's calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 菜单项：背景、宽度(px)、标题、标题字号(sp)、标题颜色
 */
public class SwipeMenuItem {
	private Context mContext;
	/**
	 * Unlike the library's SwipeMenuItem, this stub holds no icon and has no setIcon.
	 */
	private Drawable mBackground;
	private int mWidth;
	private String mTitle;
	private int mTitleSize = 16;
	private int mTitleColor = Color.WHITE;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	public void setTitleSize(int titleSize) {
		mTitleSize = titleSize;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}
}
