/*
 * A bare View subclass with only the XML constructor; it adds no drawing or state of its own.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形水波（MainActivity只声明了这个类型的字段，没有布局或代码创建它）
 */
public class WaveView extends View {

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
