/*
 * Draws a background ring with a progress arc, or a filled pie when style is FILL, starting at 12
 * o'clock, plus a percent label in ring mode. Attributes supply the colours, ring width and range.
 * progress is clamped into 0..max when read and again in setProgress, which redraws through
 * postInvalidate. setProgress and onDraw both lock the view.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.yuewuyou.R;

/**
 * 圆环进度条（运动量页），可在子线程中调用setProgress
 */
public class RoundProgressBar extends View {

	private static final int STROKE = 0;
	private static final int FILL = 1;

	private int roundColor, roundProgressColor, textColor;
	private float roundWidth, textSize;
	private int max, progress, style;
	private boolean textIsDisplayable;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.rgb(8, 177, 176));
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * dp);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.rgb(8, 177, 176));
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15 * dp);
		// At least 1, so the sweep and percent divisions never divide by zero.
		max = Math.max(1, a.getInt(R.styleable.RoundProgressBar_max, 100));
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		progress = Math.max(0, Math.min(max, a.getInt(R.styleable.RoundProgressBar_progres, 0)));
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Inset by half the ring width so the stroke fits inside the smaller dimension.
		float radius = Math.min(cx, cy) - roundWidth / 2;
		// 底环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);
		// 进度
		paint.setColor(roundProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (progress != 0) {
				// The sweep is a share of 360 degrees from -90 (the top); 25 of 100 gives 90
				// degrees.
				canvas.drawArc(oval, -90, 360f * progress / max, true, paint);
			}
		} else {
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		}
		// 百分比文字
		if (textIsDisplayable && style == STROKE) {
			// Integer division truncates, so progress 1 of 3 shows 33%.
			String text = progress * 100 / max + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// Centred horizontally by measured width; a third of the text size below cy roughly
			// centres the digits vertically.
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
		}
	}
}
