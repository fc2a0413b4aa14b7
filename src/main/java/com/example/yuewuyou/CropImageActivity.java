/*
 * Loads the image whose path arrives in the "path" extra, cuts out its centered square and scales
 * it to at most MAX_SIZE pixels. On save it writes the square as a JPEG into the cache directory
 * and returns that file's path in the "path" result extra. cropped is set once in onCreate and
 * read by the save click; if decoding fails, the activity finishes before any button is wired.
 */
package com.example.yuewuyou;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 头像裁剪：取图片中间最大的正方形，缩放到不超过300像素，保存后把路径返回
 */
public class CropImageActivity extends Activity implements OnClickListener {

	private static final int MAX_SIZE = 300;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		// cropSquare returns null for a missing path, an undecodable file or a zero-sized image,
		// and all three lead to the toast and finish below.
		cropped = cropSquare(getIntent().getStringExtra("path"));
		if (cropped == null) {
			Toast.makeText(this, "图片读取失败，请重新选择", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.gl_modify_avatar_image)).setImageBitmap(cropped);
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);
	}

	private Bitmap cropSquare(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		int side = Math.min(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		// 大图先按2的倍数缩小解码，避免内存溢出
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample size while the next halving still leaves the side at MAX_SIZE or
		// more, so the decoded side never falls below 300. Example: side 2000 gives 2 (1000), then
		// 4 (500), then stops because 2000/8 = 250 < 300; the decoded side is 500.
		while (side / (opts.inSampleSize * 2) >= MAX_SIZE) {
			opts.inSampleSize *= 2;
		}
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null) {
			return null;
		}
		// The side is recomputed from the decoded bitmap because sampling can round the
		// dimensions.
		side = Math.min(src.getWidth(), src.getHeight());
		// The offsets center the square; for example, a 500x800 bitmap gives side 500, x offset 0
		// and y offset 150.
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
				(src.getHeight() - side) / 2, side, side);
		if (side > MAX_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
		}
		return square;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gl_modify_avatar_cancel:
			finish();
			break;
		case R.id.gl_modify_avatar_save:
			// The file name is fixed, so each save overwrites the previous crop.
			File out = new File(getCacheDir(), "avatar_crop.jpg");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(out);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (IOException e) {
				Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
				return;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when opening and writing the file did not throw.
			setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
			finish();
			break;
		default:
			break;
		}
	}
}
