/*
 * A SeekBar that draws five text labels and five short white tick bars above its track, at fixed
 * fractions of its width. Labels come from the seek styleable attributes when inflated, or later
 * from setScaleText. onDraw measures the text field (default "00") to place labels and ticks. The
 * one- and two-argument constructors chain to the three-argument one, which reads the attributes
 * and calls initText.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.example.yuewuyou.R;

public class SeekbarWhitText extends SeekBar {
	/**
	 * Only measured, never drawn; its bounds centre every label and set where each tick starts.
	 */
	String text = "";
	Paint mPaint;
	Rect mBound;
	Paint linePaint;
	/**
	 * Scale labels from left to right; empty unless an attribute or setScaleText supplies them.
	 */
	String text1 = "", text2 = "", text3 = "", text4 = "", text5 = "";

	public SeekbarWhitText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// read the five scale labels from the "seek" styleable
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.seek, defStyle, 0);
		int indexCount = a.getIndexCount();
		int attr;
		for (int i = 0; i < indexCount; i++) {
			attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.seek_text1:
				text1 = a.getString(attr);
				break;
			case R.styleable.seek_text2:
				text2 = a.getString(attr);
				break;
			case R.styleable.seek_text3:
				text3 = a.getString(attr);
				break;
			case R.styleable.seek_text4:
				text4 = a.getString(attr);
				break;
			case R.styleable.seek_text5:
				text5 = a.getString(attr);
				break;
			default:
				break;
			}
		}
		a.recycle();
		initText();
	}

	public SeekbarWhitText(Context context) {
		this(context, null);
		initText();
	}

	public SeekbarWhitText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initText();
	}

	// The synchronized keyword prevents more than one thread from
	// accessing the critical section at the same time.
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Every label is shifted by the centre of text's bounds, not by its own.
		mBound = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), mBound);
		// Labels sit at 1/14, 2/7, 1/2, 5/7 and 13/14 of the width, over the ticks. For a width of 700
		// that is 50, 200, 350, 500 and 650, minus centerX.
		int x = getWidth() / 14 - mBound.centerX();
		// centerY is negative for text sitting above its baseline, so subtracting it brings the
		// label's middle to about a third of the height.
		int y = getHeight() / 3 - mBound.centerY();
		canvas.drawText(text1, x, y, mPaint);
		canvas.drawText(text2, getWidth() * 2 / 7 - mBound.centerX(), y, mPaint);
		canvas.drawText(text3, getWidth() / 2 - mBound.centerX(), y, mPaint);
		canvas.drawText(text4, getWidth() * 5 / 7 - mBound.centerX(), y, mPaint);
		canvas.drawText(text5, getWidth() * 13 / 14 - mBound.centerX(), y, mPaint);
		drawRect(canvas);
		// The base SeekBar is drawn after the labels and ticks, on top of them.
		super.onDraw(canvas);
	}

	/**
	 * 绘制标尺
	 */
	private void drawRect(Canvas canvas) {
		canvas.drawRect(this.getWidth() / 14 - 3, this.getHeight() / 3 + mBound.height(), this.getWidth() / 14 + 3,
				this.getHeight() / 2, linePaint);
		canvas.drawRect(this.getWidth() * 2 / 7 - 3, this.getHeight() / 3 + mBound.height(),
				this.getWidth() * 2 / 7 + 3, this.getHeight() / 2, linePaint);
		canvas.drawRect(this.getWidth() / 2 - 3, this.getHeight() / 3 + mBound.height(), this.getWidth() / 2 + 3,
				this.getHeight() / 2, linePaint);// 中间
		canvas.drawRect(this.getWidth() * 5 / 7 - 3, this.getHeight() / 3 + mBound.height(),
				this.getWidth() * 5 / 7 + 3, this.getHeight() / 2, linePaint);
		canvas.drawRect(this.getWidth() * 13 / 14 - 3, this.getHeight() / 3 + mBound.height(),
				this.getWidth() * 13 / 14 + 3, this.getHeight() / 2, linePaint);
	}

	/**
	 * 设置文本属性
	 */
	private void initText() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);

		// Text size is in pixels, 28 at any screen density.
		mPaint.setTextSize(28);
		text = "00";

		// 绘制直线
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
	}

	/**
	 * 返回文本
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置文本
	 */
	public void setTextbyIndex(String text) {
		this.text = text;
	}
	
	/**
	 * str needs at least five entries; any beyond the fifth are ignored.
	 */
	public void setScaleText(String[] str){
		text1 = str[0];
		text2 = str[1];
		text3 = str[2];
		text4 = str[3];
		text5 = str[4];
		invalidateView();
	}

	// This method can be called from any thread Posts an invalidate() request
	// on the UI thread.
	private void invalidateView() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
}
