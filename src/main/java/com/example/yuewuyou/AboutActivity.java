/*
 * Shows the about screen. It reads the installed version name, writes the app name, that version
 * and a description into the scroll view's first child, and closes with a slide animation when the
 * back view is tapped.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 关于我们
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Fallback text that stays in place if the package lookup throws, so the header still
		// shows a version.
		String version = "1.0";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// The scroll view's first child must be a TextView, because getChildAt(0) is cast to one.
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
		((TextView) scrollView.getChildAt(0)).setText(getString(R.string.app_name) + "  版本 " + version
				+ "\n\n为佩戴健康手表的家人提供脉搏、睡眠、运动量和位置的守护服务。");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish() so that closing uses these transitions instead of
				// the default ones.
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
	}
}
