package com.example.yuewuyou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.example.yuewuyou.R;

/**
 * 圆形水波：两层正弦波按进度（0~100）填充
 */
public class WaveView extends View {

	private int aboveColor, blowColor, progress;
	private Drawable circleBg;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.waveViewStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveView, R.attr.waveViewStyle, 0);
		aboveColor = a.getColor(R.styleable.WaveView_above_wave_color, Color.argb(200, 255, 255, 255));
		blowColor = a.getColor(R.styleable.WaveView_blow_wave_color, Color.argb(100, 255, 255, 255));
		progress = Math.max(0, Math.min(100, a.getInt(R.styleable.WaveView_progress, 50)));
		circleBg = a.getDrawable(R.styleable.WaveView_circle_bg);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		if (circleBg != null) {
			circleBg.setBounds(0, 0, w, h);
			circleBg.draw(canvas);
		}
		canvas.save();
		path.reset();
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.clipPath(path);
		float level = h * (100 - progress) / 100f; // 水位线
		float amp = h / 30f;
		drawWave(canvas, blowColor, level, amp, (float) Math.PI / 2);
		drawWave(canvas, aboveColor, level, amp, 0);
		canvas.restore();
	}

	private void drawWave(Canvas canvas, int color, float level, float amp, float phase) {
		int w = getWidth(), h = getHeight();
		path.reset();
		path.moveTo(0, h);
		for (int x = 0; x <= w; x += 4) {
			path.lineTo(x, level + amp * (float) Math.sin(2 * Math.PI * x / w + phase));
		}
		path.lineTo(w, h);
		path.close();
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
