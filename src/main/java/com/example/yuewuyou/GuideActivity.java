/*
 * Guide screen. Three inflated intro pages go into a ViewPager through MainVPAdapter, and a row of
 * dot images below tracks the current page by disabling its dot. Login opens LoginActivity for a
 * result, and the guide finishes itself when that result is RESULT_OK; registration opens
 * RegActivity without waiting for a result. The activity registers with ExitApplication so that
 * exit() closes it too.
 */
package com.example.yuewuyou;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.adapter.MainVPAdapter;

/**
 * 引导页：三张介绍页，底部登录、注册入口
 */
public class GuideActivity extends Activity implements OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognize the login screen's answer.
	 */
	private static final int LOGIN = 1;
	private ViewPager vp;
	private ImageView[] dots;
	/**
	 * Index of the dot that is currently disabled; the page listener reads it to re-enable the old
	 * dot before disabling the new one.
	 */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		ExitApplication.getInstance().addActivity(this);
		vp = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		LayoutInflater inflater = LayoutInflater.from(this);
		ArrayList<View> views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.what_new_one, null));
		views.add(inflater.inflate(R.layout.what_new_two, null));
		views.add(inflater.inflate(R.layout.what_new_three, null));
		vp.setAdapter(new MainVPAdapter(views, this));

		// 圆点：当前页为不可用状态（深色）
		dots = new ImageView[views.size()];
		for (int i = 0; i < dots.length; i++) {
			// Expects the ll layout to hold at least as many ImageView children as there are
			// pages, in page order.
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true);
		}
		currentIndex = 0;
		dots[currentIndex].setEnabled(false);
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The previous dot is re-enabled first; if position equals currentIndex, the next
				// line disables it again, so exactly one dot stays marked.
				dots[currentIndex].setEnabled(true);
				dots[position].setEnabled(false);
				currentIndex = position;
			}
		});

		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.reg).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN);
			overridePendingTransition(R.anim.downtoup, R.anim.keep1);
			break;
		case R.id.reg:
			startActivity(new Intent(this, RegActivity.class));
			overridePendingTransition(R.anim.downtoup, R.anim.keep1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 登录成功后引导页不再保留
		if (requestCode == LOGIN && resultCode == RESULT_OK) {
			// Any other result, such as backing out of login, leaves the guide open.
			finish();
		}
	}
}
