/*
 * Crops a bitmap to a square centred on its longer side, then masks it to a circle on a
 * transparent ARGB_8888 canvas.
 */
package com.example.yuewuyou.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 把图片裁成圆形（头像用）
 */
public class RoundBitmap {

	/**
	 * @param bitmap 原图，可为null
	 * @return 以短边为直径、居中裁出的圆形图片；原图为null时返回null
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// A zero-sized source returns null instead of asking createBitmap for a 0x0 bitmap.
		if (size <= 0) {
			return null;
		}
		// Centres the crop; a 200x100 source gives left 50 and top 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// 只保留圆内部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
