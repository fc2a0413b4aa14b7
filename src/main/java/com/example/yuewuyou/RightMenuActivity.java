/*
 * Shows a period picker as a full-width window that slides in with the rightdown animation. Today,
 * week and month write the choice into SharedPreferences under keys built from the current "pages"
 * value, "click"+pages and "title"+pages, then close at once. The custom entry opens
 * CustomActivity instead. Every dismiss path (diss, min, bom and the back key) plays the rightup
 * animation first. After 500 ms a Timer starts a thread running runnable, which sends message 1 to
 * mHandler, and mHandler finishes the activity on the main thread.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RightMenuActivity extends Activity {

	private LinearLayout menu;//菜单布局
	private ImageView diss;//关闭
	private LinearLayout diy;//自定义
	private LinearLayout day;//今天
	private LinearLayout week;//本周
	private LinearLayout month;//本月
	private RelativeLayout min;//最小关闭
	private RelativeLayout bom;//最小关闭
	
	private Animation down;//上入
	private Animation up;//消失

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.right_menu);
		// Called after setContentView so the window spans the screen width but is only as tall as
		// the menu content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		down = AnimationUtils.loadAnimation(RightMenuActivity.this,
				R.anim.rightdown);
		up = AnimationUtils.loadAnimation(RightMenuActivity.this,
				R.anim.rightup);
		intView();
	}
	
	/*
	 * 初始化空间
	 */
	private void intView() {
		menu = (LinearLayout) findViewById(R.id.rmenu);
		// Started as soon as the view is found, so the menu slides in when the activity opens.
		menu.startAnimation(down);
		
		diss = (ImageView) findViewById(R.id.right_diss);
		
		diy = (LinearLayout) findViewById(R.id.diy);
		day = (LinearLayout) findViewById(R.id.day);
		week = (LinearLayout) findViewById(R.id.week);
		month = (LinearLayout) findViewById(R.id.month);
		
		bom = (RelativeLayout) findViewById(R.id.right_bottom);
		min = (RelativeLayout) findViewById(R.id.right_min);
		
		diss.setOnClickListener(new OnClickListener() {//关闭按钮
			
			@Override
			public void onClick(View arg0) {
				
				// The exit animation plays first, and finishing is delayed so the animation has
				// time to run.
				menu.startAnimation(up);
				final Timer timer = new Timer();  
				TimerTask task = new TimerTask() {  
					private Thread mThread;
					
					public void run() {
						// The Timer cancels itself inside its only task, so its background thread
						// ends after this single run.
						timer.cancel();
						 mThread = new Thread(runnable);  
			               mThread.start();  
					}
				};   
				// After 500 ms the close goes through runnable and mHandler, because the TimerTask
				// runs on the Timer's thread and mHandler delivers to the main thread where it was
				// created.
				timer.schedule(task, 500);
			}
		});
		
		day.setOnClickListener(new OnClickListener() {//今天
			
			@Override
			public void onClick(View arg0) {
				// When pages is "1", today only closes and writes nothing. For any other value,
				// e.g. "2", it stores click2=day and title2=今天.
				if (SharedPreferencesUtils.getParam(RightMenuActivity.this,
						"pages", "").equals("1")) {
					finish();
					overridePendingTransition(0, 0);
				} else {
					// The key suffix is read from "pages" on each write; if pages was never
					// stored, the default "" gives the plain keys "click" and "title".
					SharedPreferencesUtils.setParam(RightMenuActivity.this,
							"click"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
									"pages", ""), "day");
					SharedPreferencesUtils.setParam(RightMenuActivity.this,
							"title"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
									"pages", ""), "今天");
					finish();
					overridePendingTransition(0, 0);
				}
			}
		});
		
		week.setOnClickListener(new OnClickListener() {//本周
			
			@Override
			public void onClick(View arg0) {
				// Unlike day, week writes its choice for every pages value, including "1".
				SharedPreferencesUtils.setParam(RightMenuActivity.this,
						"click"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
								"pages", ""), "week");
				SharedPreferencesUtils.setParam(RightMenuActivity.this,
						"title"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
								"pages", ""), "本周");
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		month.setOnClickListener(new OnClickListener() {//本月
			
			@Override
			public void onClick(View arg0) {
				SharedPreferencesUtils.setParam(RightMenuActivity.this,
						"click"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
								"pages", ""), "month");
				SharedPreferencesUtils.setParam(RightMenuActivity.this,
						"title"+SharedPreferencesUtils.getParam(RightMenuActivity.this,
								"pages", ""), "本月");
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		diy.setOnClickListener(new OnClickListener() {//自定义
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				// Opens CustomActivity and finishes this menu at once, without the slide-out
				// animation.
				i.setClass(RightMenuActivity.this, CustomActivity.class);
				startActivity(i);
				RightMenuActivity.this.finish();
				overridePendingTransition(0, 0);
			}
		});
		
		// Same delayed close as diss, so a tap on this area dismisses the menu.
		min.setOnClickListener(new OnClickListener() {//最大关闭
			
			@Override
			public void onClick(View v) {
				menu.startAnimation(up);
				final Timer timer = new Timer();  
				TimerTask task = new TimerTask() {  
					private Thread mThread;
					
					public void run() {
						timer.cancel();
						 mThread = new Thread(runnable);  
			               mThread.start();  
					}
				};   
				timer.schedule(task, 500);
			}
		});
		
		// Same delayed close as diss and min.
		bom.setOnClickListener(new OnClickListener() {//最大关闭
			
			@Override
			public void onClick(View v) {
				menu.startAnimation(up);
				final Timer timer = new Timer();  
				TimerTask task = new TimerTask() {  
					private Thread mThread;
					
					public void run() {
						timer.cancel();
						 mThread = new Thread(runnable);  
			               mThread.start();  
					}
				};   
				timer.schedule(task, 500);
			}
		});
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			// The back key runs the same animated, delayed close instead of finishing at once;
			// false is returned for every key.
			menu.startAnimation(up);
			final Timer timer = new Timer();  
			TimerTask task = new TimerTask() {  
				private Thread mThread;
				
				public void run() {
					timer.cancel();
					 mThread = new Thread(runnable);  
		               mThread.start();  
				}
			};   
			timer.schedule(task, 500);
		}
		return false;
		}
	
	/**   
     * 动画结束后通知关闭菜单   
     */    
     Runnable runnable = new Runnable() {    
           public void run() {    
               // The obj "1" is carried along, but handleMessage looks only at what.
               mHandler.obtainMessage(1, "1").sendToTarget();    
           }    
     };   
     
     /*
      * 消失
      */
     private Handler mHandler = new Handler(){
			// Only code 1 is handled; it finishes without a transition so that the rightup
			// animation is the visible exit.
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					RightMenuActivity.this.finish();
					overridePendingTransition(0, 0);
					break;
				}
			}
		};
}
