/*
 * Draws a progress arc that is open at the bottom, with the value and an optional suffix in the
 * middle and optional text in the gap. The constructor reads styled attributes, falling back to dp
 * and sp defaults, and clamps progress into 0..max. setProgress clamps again and requests a redraw
 * with postInvalidate, so it can run off the UI thread. setProgress and onDraw both lock the view,
 * so a draw sees one consistent progress value.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.example.yuewuyou.R;

/**
 * 圆弧进度条（脉搏页），可在子线程中调用setProgress
 */
public class ArcProgress extends View {

	private int progress;
	private int max;
	private float angle; // 圆弧总角度
	private float strokeWidth;
	private int unfinishedColor, finishedColor, textColor;
	private float textSize, suffixTextSize, suffixPadding, bottomTextSize;
	private String suffixText, bottomText;
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		float sp = getResources().getDisplayMetrics().scaledDensity;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgress);
		// max is at least 1, so angle * progress / max never divides by zero.
		max = Math.max(1, a.getInt(R.styleable.ArcProgress_arc_max, 100));
		progress = a.getInt(R.styleable.ArcProgress_arc_progress, 0);
		angle = a.getFloat(R.styleable.ArcProgress_arc_angle, 288);
		strokeWidth = a.getDimension(R.styleable.ArcProgress_arc_stroke_width, 4 * dp);
		unfinishedColor = a.getColor(R.styleable.ArcProgress_arc_unfinished_color, Color.rgb(72, 106, 176));
		finishedColor = a.getColor(R.styleable.ArcProgress_arc_finished_color, Color.WHITE);
		textSize = a.getDimension(R.styleable.ArcProgress_arc_text_size, 40 * sp);
		textColor = a.getColor(R.styleable.ArcProgress_arc_text_color, Color.WHITE);
		suffixText = a.getString(R.styleable.ArcProgress_arc_suffix_text);
		suffixTextSize = a.getDimension(R.styleable.ArcProgress_arc_suffix_text_size, 15 * sp);
		suffixPadding = a.getDimension(R.styleable.ArcProgress_arc_suffix_text_padding, 4 * dp);
		bottomText = a.getString(R.styleable.ArcProgress_arc_bottom_text);
		bottomTextSize = a.getDimension(R.styleable.ArcProgress_arc_bottom_text_size, 10 * sp);
		a.recycle();
		progress = Math.max(0, Math.min(max, progress));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(strokeWidth);
		// The text colour is set once; only the text size changes while drawing.
		textPaint.setColor(textColor);
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		// Inset by half the stroke so the thick arc stays inside the centred square.
		rect.set(left + strokeWidth / 2, top + strokeWidth / 2, left + size - strokeWidth / 2,
				top + size - strokeWidth / 2);
		// Canvas angles run clockwise from 3 o'clock, so 270 is straight up and centring the sweep
		// there leaves the gap at the bottom. The default 288 starts at 126 and leaves a 72-degree
		// gap.
		float start = 270 - angle / 2;
		arcPaint.setColor(unfinishedColor);
		canvas.drawArc(rect, start, angle, false, arcPaint);
		arcPaint.setColor(finishedColor);
		// The finished part is a share of the sweep; progress 50 of 100 on 288 degrees draws 144
		// degrees.
		canvas.drawArc(rect, start, angle * progress / max, false, arcPaint);

		// 中间的进度数字和后缀
		String text = String.valueOf(progress);
		textPaint.setTextSize(textSize);
		float textWidth = textPaint.measureText(text);
		float suffixWidth = 0;
		if (!TextUtils.isEmpty(suffixText)) {
			textPaint.setTextSize(suffixTextSize);
			suffixWidth = suffixPadding + textPaint.measureText(suffixText);
		}
		// The number and its suffix are centred together as one block, and the suffix width
		// includes its padding.
		float x = getWidth() / 2f - (textWidth + suffixWidth) / 2;
		float baseline = getHeight() / 2f + textSize / 3;
		// Restores the number's size, because measuring the suffix changed it.
		textPaint.setTextSize(textSize);
		canvas.drawText(text, x, baseline, textPaint);
		if (suffixWidth > 0) {
			textPaint.setTextSize(suffixTextSize);
			canvas.drawText(suffixText, x + textWidth + suffixPadding, baseline, textPaint);
		}
		// 底部文字，位于圆弧开口处
		if (!TextUtils.isEmpty(bottomText)) {
			textPaint.setTextSize(bottomTextSize);
			// The bottom text is centred horizontally, with its baseline half its size above the
			// bottom of the square, inside the arc gap.
			canvas.drawText(bottomText, (getWidth() - textPaint.measureText(bottomText)) / 2,
					top + size - bottomTextSize / 2, textPaint);
		}
	}
}
