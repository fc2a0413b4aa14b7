/*
 * A full-width popup menu whose inner panel plays a slide-in animation when shown. showPopupWindow
 * toggles it: it either shows the popup below the status bar and plays the leftin animation, or
 * dismisses it if it is already showing. Four menu images each start an activity from the host
 * activity and close the popup at once. Tapping the close image or either of two side areas plays
 * the leftout animation instead. A one-shot 500 ms Timer then starts a thread that posts message 1
 * to mHandler, and the handler calls dismiss on the thread that built the menu, so the popup
 * closes after the animation.
 */
package com.example.yuewuyou.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.example.yuewuyou.HeartRateActivity;
import com.example.yuewuyou.InstallActivity;
import com.example.yuewuyou.MainActivity;
import com.example.yuewuyou.R;
import com.example.yuewuyou.SchedulesActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LeftMenu extends PopupWindow implements OnClickListener{
	private View contentView;
	private Activity context;
	private ImageView img_main,img_install,iv_feedback,iv_schedule,diss;
	private LinearLayout menu;
	private RelativeLayout rl1,rl2;
	private Animation up,down;

	public LeftMenu(Activity context){
		this.context=context;
		down= AnimationUtils.loadAnimation(context, R.anim.leftin);
		up=AnimationUtils.loadAnimation(context, R.anim.leftout);
		// This top offset is subtracted from the display height below, so the popup covers the
		// screen under the content area's top. If the window has not been laid out yet, this reads
		// 0 and the popup takes the full display height.
		int contentTop = context.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.activity_left_menu, null);
		int h = context.getWindowManager().getDefaultDisplay().getHeight();
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		this.setContentView(contentView);
		this.setWidth(w);
		this.setHeight(h-contentTop);
		// Focusable and outside-touchable, together with the non-null background set below, let a
		// touch outside the popup or the back key dismiss it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);

		// findView must run before initListener, because the listeners are attached to the views
		// it looks up.
		findView(contentView);
		initListener();

	}
	private void initListener(){
		iv_schedule.setOnClickListener(this);
		img_install.setOnClickListener(this);
		img_main.setOnClickListener(this);
		iv_feedback.setOnClickListener(this);
	}
	private void findView(View v){
		diss=(ImageView) v.findViewById(R.id.left_diss);
		menu=(LinearLayout) v.findViewById(R.id.menu);
		iv_schedule=(ImageView) v.findViewById(R.id.iv_Schedule); 
		img_install=(ImageView) v.findViewById(R.id.img_install);		
		iv_feedback=(ImageView) v.findViewById(R.id.iv_feedback);
		img_main=(ImageView) v.findViewById(R.id.img_main);
		rl1=(RelativeLayout) v.findViewById(R.id.left_rl1);
		rl2=(RelativeLayout) v.findViewById(R.id.left_rl2);
		// The close image starts the slide-out animation, then waits 500 ms before dismissing so
		// the animation can play. The timer cancels itself on its single run and hands off to
		// runnable.
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.startAnimation(up);
				final Timer timer=new Timer();
				TimerTask task=new TimerTask() {
					private Thread mThread;
					@Override
					public void run() {
						timer.cancel();
						mThread=new Thread(runnable);
						mThread.start();
					}
				};
				timer.schedule(task, 500);
			}
		});
		// rl1 and rl2 close the menu in exactly the same way as diss.
		rl1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.startAnimation(up);
				final Timer timer=new Timer();
				TimerTask task=new TimerTask() {
					private Thread mThread;
					@Override
					public void run() {
						timer.cancel();
						mThread=new Thread(runnable);
						mThread.start();
					}
				};
				timer.schedule(task, 500);
			}
		});
		rl2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.startAnimation(up);
				final Timer timer=new Timer();
				TimerTask task=new TimerTask() {
					private Thread mThread;
					@Override
					public void run() {
						timer.cancel();
						mThread=new Thread(runnable);
						mThread.start();
					}
				};
				timer.schedule(task, 500);
			}
		});
	}
	/**
	 * This runs on a plain background thread, so it does not dismiss directly. It posts message 1,
	 * with obj "1", for mHandler to handle.
	 */
	Runnable runnable=new Runnable() {

		@Override
		public void run() {
			mHandler.obtainMessage(1, "1").sendToTarget();
		}
	};
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs this
	 * LeftMenu. Only what == 1 is handled, and obj is ignored.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				dismiss();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.img_main:
				context.startActivity(new Intent(context,MainActivity.class));
				dismiss();
				break;
			case R.id.iv_feedback:
				context.startActivity(new Intent(context,HeartRateActivity.class));
				dismiss();
				break;
			case R.id.iv_Schedule:
				context.startActivity(new Intent(context,SchedulesActivity.class));
				dismiss();
				break;
		case R.id.img_install:
			context.startActivity(new Intent(context,InstallActivity.class));
			dismiss();
			break;

		}
	}
	public void showPopupWindow(View parent) {  
		if (!this.isShowing()) {  
			// With NO_GRAVITY the popup is placed at x 0 and y equal to the status bar height, so
			// it sits just below the status bar.
			this.showAtLocation(parent, Gravity.NO_GRAVITY, 0,getStatusBarHeight());

			menu.startAnimation(down);
		} else {  
			this.dismiss();  
		}  
	}  
	/**
	 * Looks up the platform's status_bar_height dimension by name. It returns 0 when the lookup
	 * gives no valid id.
	 */
	public int getStatusBarHeight() { 
		int result = 0; 
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android"); 
		if (resourceId > 0) { 
			result = context.getResources().getDimensionPixelSize(resourceId); 
		} 
		return result; 
	}
}
