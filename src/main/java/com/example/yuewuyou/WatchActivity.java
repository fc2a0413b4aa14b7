/*
 * Shows and edits a watch service's data-collection settings: for heart rate, temperature,
 * location and steps an interval plus a start and end time, and for sleep a start and end time
 * plus an on/off switch. On start, a background Login runnable posts the stored clientId and
 * loginKey, and the JSON reply is written into the text views on the UI thread. Pressing check
 * starts a Post runnable that reads every text view back into a form post. Tapping a value opens a
 * bottom PopupWindow, either an interval roller or an hour/minute picker, and the shared field id
 * records which view opened it so that confirm writes the chosen value back there. Failures from
 * both runnables reach the main thread through handler as message codes 1, 2 or 3.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.roller.ArrayRollerAdapter;
import com.example.yuewuyou.roller.RollerView;
import com.example.yuewuyou.timeview.ScreenInfo;
import com.example.yuewuyou.timeview.WheelHour;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.SwitchView;
import com.example.yuewuyou.view.SwitchView.OnCheckedChangeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between UI-thread listeners and the two worker runnables. The popup fields
 * (view, hour_view, diss, confirm, wheelsex, wheelHour, mPopupWindowDialog) are reassigned on
 * every tap, so they always refer to the most recently opened popup.
 */
public class WatchActivity extends Activity{
	/**
	 * Container that receives the SwitchView created in intView; the switch is built in code
	 * rather than found by id.
	 */
	private RelativeLayout create_circle_isopen;
	/**
	 * The displayed text doubles as the form data: Post sends the trimmed text of each view, so
	 * whatever the popups or the server reply last wrote there is what gets saved.
	 */
	private TextView heart_min,heart_time1,heart_time2,temperature_min,temperature_time1,temperature_time2,
	location_min,location_time1,location_time2,steps_min,steps_time1,steps_time2,sleep_time1,sleep_time2;
	/**
	 * diss and confirm are the cancel and confirm buttons of the last popup built.
	 * setPopupWindowDialog or setHourDialog looks them up again before heartBtn or timeBtn
	 * attaches listeners to them.
	 */
	private ImageView back,check,diss,confirm;
	/**
	 * view holds the inflated interval-roller layout and hour_view the time-picker layout; each
	 * tap inflates a fresh one.
	 */
	private View view,hour_view;
	private PopupWindow mPopupWindowDialog;
	/**
	 * Error text from a server reply, set by a worker thread just before it sends code 1 or 3, so
	 * handler can read it on the main thread.
	 */
	private String message;
	private RollerView wheelsex;
	/**
	 * Choices for the interval roller, built once in intData: six maps whose "value" entries run
	 * from "10" to "60".
	 */
	private ArrayList<Map<String, Object>> list;
	private SwitchView sv;
	/**
	 * "1" while the sleep switch is on and "0" while it is off; it is sent as the sleepStatus post
	 * parameter.
	 */
	private String sleepStatus;
	private WheelHour wheelHour;
	/**
	 * hour and min hold the clock time when intData ran and seed every time picker. serviceId
	 * comes from the settings reply and is sent back by Post. id is the resource id of the view
	 * whose popup is open.
	 */
	private int hour,min,serviceId,id;
	/**
	 * Login posts to URL to fetch the current settings; Post posts to POSTURL to save them.
	 */
	private String URL = "http://www.watch-service.example:81/PHMP/appServiceSettingMessage.action";
	private String POSTURL = "http://www.watch-service.example:81/PHMP/appSettingService.action";
	/**
	 * Spinner shown while a request runs. A new instance is created each time a request starts, so
	 * later dismiss calls act on the newest one.
	 */
	private ProgressDialog Dialog;
	/**
	 * Runs on the main thread and turns worker message codes into dialogs: 1 means the account is
	 * logged in elsewhere, 2 means the request or the parsing threw, and 3 means the server
	 * refused, with the reason in message. Each case dismisses the spinner first.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Dialog.dismiss();
				// Confirming opens LoginActivity so the user can sign in again; this activity is
				// not finished here.
				new CustomDialog(WatchActivity.this).builder().setTitle("很抱歉，修改失败")
				.setMsg("已在其他地方登录！")
				.setPositiveButton("确   认", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(WatchActivity.this,LoginActivity.class);
						startActivity(i);
					}
				}).show();
				break;
			// Sent from every catch block, so it covers both network failures and replies that
			// lack an expected JSON key.
			case 2:
				Dialog.dismiss();
				new CustomDialog(WatchActivity.this).builder().setTitle("很抱歉，操作失败")
				.setMsg("网络请求异常，请重新编辑修改。")
				.setPositiveButton("确   认", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				}).show();
				break;
			// message must already hold the text before this code is sent; when Post gets no reply
			// at all, it holds the fixed network-error text.
			case 3:
				Dialog.dismiss();
				new CustomDialog(WatchActivity.this).builder().setTitle("很抱歉，操作失败")
				.setMsg(message)
				.setPositiveButton("确   认", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				}).show();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch);
		// Order matters: intView creates the text views and the switch; the Login reply handler
		// later fills those views, and setView attaches listeners to them. Running setView first
		// would dereference null fields.
		intView();
		intData();
		setView();//设置监听
	}

	private void intData() {
		// The fetch starts only when NetUtils reports a connection; otherwise an error dialog is
		// shown and the views keep their layout defaults.
		if(NetUtils.checkNetWorkStatus(WatchActivity.this)){
			Dialog = new ProgressDialog(WatchActivity.this);//转圈
			Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Dialog.setMessage("获取服务设置信息...");
			Dialog.show();
			// Login does the network call off the main thread, which Android requires. The spinner
			// stays up until the reply is handled.
			Thread regThread = new Thread(new Login());
			regThread.start();
		}else{
			new CustomDialog(WatchActivity.this).builder().setTitle("很抱歉，操作失败")
			.setMsg("由于网络异常，请您核对网络")
			.setPositiveButton("确   认", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			}).show();
		}
		// The roller list is built whatever the network state, so the interval popups still work
		// when the fetch was skipped. The loop takes i = 10, 20, 30, 40, 50, 60 and stops at 70,
		// giving six entries.
		list = new ArrayList<Map<String, Object>>();
		for(int i=10;i<70;i+=10){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("value", String.valueOf(i));
			list.add(map);
		}
		 // Captured once, so every time picker opens at this moment's time rather than at the
		 // value its view currently shows.
		 Calendar calendar = Calendar.getInstance();
		    hour = calendar.get(Calendar.HOUR_OF_DAY);
		    min = calendar.get(Calendar.MINUTE);
	}

	private void intView() {
		create_circle_isopen = (RelativeLayout) findViewById(R.id.create_circle_isopen);
		sv = new SwitchView(getApplicationContext());
		// sleepStatus is set here alongside setChecked(true) so that the two agree before setView
		// registers the change listener.
		sv.setChecked(true);
		sleepStatus = "1";
		create_circle_isopen.addView(sv);//添加滑块
		heart_min = (TextView) findViewById(R.id.heart_min);
		heart_time1 = (TextView) findViewById(R.id.heart_time1);
		heart_time2 = (TextView) findViewById(R.id.heart_time2);
		temperature_min = (TextView) findViewById(R.id.temperature_min);
		temperature_time1 = (TextView) findViewById(R.id.temperature_time1);
		temperature_time2 = (TextView) findViewById(R.id.temperature_time2);
		location_min = (TextView) findViewById(R.id.location_min);
		location_time1 = (TextView) findViewById(R.id.location_time1);
		location_time2 = (TextView) findViewById(R.id.location_time2);
		steps_min = (TextView) findViewById(R.id.steps_min);
		steps_time1 = (TextView) findViewById(R.id.steps_time1);
		steps_time2 = (TextView) findViewById(R.id.steps_time2);
		sleep_time1 = (TextView) findViewById(R.id.sleep_time1);
		sleep_time2 = (TextView) findViewById(R.id.sleep_time2);
		back = (ImageView) findViewById(R.id.back);
		check = (ImageView) findViewById(R.id.check);
	}
	
	private void setView() {
		
		// Saves all settings. With a connection, a spinner appears and Post runs on a new thread
		// that reads the current text of every view; without one, only an error dialog is shown.
		check.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				if(NetUtils.checkNetWorkStatus(WatchActivity.this)){
					Dialog = new ProgressDialog(WatchActivity.this);
					Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					Dialog.setMessage("更改服务设置信息中...");
					Dialog.show();
					Thread regThread = new Thread(new Post());
					regThread.start();
				}else{
					new CustomDialog(WatchActivity.this).builder().setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络")
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View arg0) {
						}
					}).show();
				}
			}
		});
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Same close-with-animation as the back key in onKeyDown.
				finish();//关闭Activity
				overridePendingTransition(R.anim.keep1, R.anim.timeout);
			}
		});
		// Keeps sleepStatus in step with the switch, so Post sends "1" for on and "0" for off.
		sv.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(boolean isChecked) {
				if(isChecked){
					sleepStatus = "1";
				}else{
					sleepStatus = "0";
				}
			}
		});
		
		// Each interval popup follows one pattern: inflate, set the title, build the popup with
		// setPopupWindowDialog, give the roller the shared list, show it at the bottom of
		// scrollView1, record id, then attach button listeners in heartBtn. setPopupWindowDialog
		// must come before setAdapter and heartBtn, because wheelsex, diss and confirm are only
		// assigned there.
		heart_min.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.sex, null);
				((TextView)view.findViewById(R.id.sex_tv)).setText("心率数据采集间隔");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(list));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// id is read later, when confirm is pressed, to choose which interval view
				// receives the roller value.
				id = R.id.heart_min;
				heartBtn();
			}
		});
		// Same flow as heart_min; only the title text and the recorded id differ.
		temperature_min.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.sex, null);
				((TextView)view.findViewById(R.id.sex_tv)).setText("温度数据采集间隔");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(list));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.temperature_min;
				heartBtn();
			}
		});
		location_min.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.sex, null);
				((TextView)view.findViewById(R.id.sex_tv)).setText("定位数据采集间隔");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(list));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.location_min;
				heartBtn();
			}
		});
		steps_min.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.sex, null);
				((TextView)view.findViewById(R.id.sex_tv)).setText("记步数据采集间隔");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(list));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.steps_min;
				heartBtn();
			}
		});
		// Each time popup follows one pattern: inflate the hour layout, build the popup and find
		// diss and confirm in setHourDialog, create a WheelHour over hour_view, pass it the screen
		// height from ScreenInfo, start it at hour and min, show it, record id, then attach
		// listeners in timeBtn. The ten time handlers differ only in the id stored.
		heart_time1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				// timeBtn's confirm listener compares id against each time view, so this value
				// must be one of the ids checked there.
				id = R.id.heart_time1;
				timeBtn();
			}
		});
		heart_time2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				id = R.id.heart_time2;
				timeBtn();
			}
		});
		location_time1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.location_time1;
				timeBtn();
			}
		});
		location_time2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.location_time2;
				timeBtn();
			}
		});
		steps_time1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.steps_time1;
				timeBtn();
			}
		});
		steps_time2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.steps_time2;
				timeBtn();
			}
		});
		temperature_time1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.temperature_time1;
				timeBtn();
			}
		});
		temperature_time2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				id = R.id.temperature_time2;
				timeBtn();
			}
		});
		sleep_time1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				id = R.id.sleep_time1;
				timeBtn();
				
			}
		});
		sleep_time2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hour_view = LayoutInflater.from(WatchActivity.this).inflate(R.layout.hour, null);
				((TextView)hour_view.findViewById(R.id.time_dialog_title)).setText("请设置时间段");
				setHourDialog();
				ScreenInfo screenInfo = new ScreenInfo(WatchActivity.this);
				wheelHour = new WheelHour(hour_view,0);
				wheelHour.screenheight = screenInfo.getHeight();
				wheelHour.initDateTimePicker(hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				id = R.id.sleep_time2;
				timeBtn();
				
			}
		});
	}
	
	/**
	 * Attaches listeners for the time popup. Cancel only closes it; confirm copies
	 * wheelHour.getTime() into the view named by id and then closes it. It must run after
	 * setHourDialog, because it binds to that popup's diss and confirm.
	 */
	protected void timeBtn() {
		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// An id that matches none of these branches writes nothing, but the popup still
				// closes below.
				if(id == R.id.heart_time1){
					heart_time1.setText(wheelHour.getTime());
				}else if(id == R.id.heart_time2){
					heart_time2.setText(wheelHour.getTime());
				}else if(id == R.id.location_time1){
					location_time1.setText(wheelHour.getTime());
				}else if(id == R.id.location_time2){
					location_time2.setText(wheelHour.getTime());
				}else if(id == R.id.steps_time1){
					steps_time1.setText(wheelHour.getTime());
				}else if(id == R.id.steps_time2){
					steps_time2.setText(wheelHour.getTime());
				}else if(id == R.id.temperature_time1){
					temperature_time1.setText(wheelHour.getTime());
				}else if(id == R.id.temperature_time2){
					temperature_time2.setText(wheelHour.getTime());
				}else if(id == R.id.sleep_time1){
					sleep_time1.setText(wheelHour.getTime());
				}else if(id == R.id.sleep_time2){
					sleep_time2.setText(wheelHour.getTime());
				}
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}
	/**
	 * Builds the time popup at full width and content height over hour_view. Being focusable and
	 * outside-touchable lets a tap outside it or the back key close it.
	 */
	protected void setHourDialog() {
		diss = (ImageView) hour_view.findViewById(R.id.sex_dialog_cancel);
		confirm = (ImageView) hour_view.findViewById(R.id.sex_dialog_album);
		mPopupWindowDialog = new PopupWindow(hour_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// A background drawable is set, even one wrapping no bitmap, because PopupWindow on older
		// Android versions only reacts to outside touches when it has a background.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);
	}
	/**
	 * Interval counterpart of timeBtn. Confirm reads the roller's current index and writes the
	 * "value" of list at that index into the view chosen by id. For example, index 2 writes "30"
	 * into heart_min when id is R.id.heart_min.
	 */
	protected void heartBtn() {
		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Used as an index into list; the roller's positions line up with list because its
				// adapter was built from list.
				int pCurrent = wheelsex.getCurrentItem();
				if(id == R.id.heart_min){
					heart_min.setText(list.get(pCurrent).get("value").toString());
				}else if(id == R.id.temperature_min){
					temperature_min.setText(list.get(pCurrent).get("value").toString());
				}else if(id == R.id.location_min){
					location_min.setText(list.get(pCurrent).get("value").toString());
				}else if(id == R.id.steps_min){
					steps_min.setText(list.get(pCurrent).get("value").toString());
				}
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}
	/**
	 * Same setup as setHourDialog, but for the interval layout; it also finds the roller wheelsex
	 * that the click handler then fills.
	 */
	protected void setPopupWindowDialog() {
		diss = (ImageView) view.findViewById(R.id.sex_dialog_cancel);
		confirm = (ImageView) view.findViewById(R.id.sex_dialog_album);
		wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
		mPopupWindowDialog = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);
		
	}
	/**
	 * Fetches the current settings. It posts clientId and loginKey from SharedPreferences (an
	 * empty string if either is absent), then hands the reply to the UI thread, because only the
	 * main thread may change views.
	 */
	class Login implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("clientId", SharedPreferencesUtils.getParam(WatchActivity.this, "clientId", ""));
			param.put("loginKey", SharedPreferencesUtils.getParam(WatchActivity.this, "loginKey", ""));
			// A single Message is obtained up front and sent at most once, on whichever path
			// reports a failure.
			final Message msg = handler.obtainMessage();
			try {
				// 对地址发送POST请求,返回json数据
				final String	data = UrlPost.urlpost(URL, param);
				// 控件只能在主线程里改：应答交给主线程解析并填入
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Dialog.dismiss();//应答已到，关闭加载圈
							// A null reply shows a short toast instead of a dialog and leaves the
							// views unchanged.
							if(data!=null){
								JSONObject obj;
								obj = new JSONObject(data);
								String status = obj.getString("status");
								// status "0" means success, and device decides which fields are
								// present: "1" fills only the heart row and serviceId, while "2"
								// fills every row plus the sleep switch. Any other device value
								// with status "0" changes nothing.
								if (status.equals("0")) {
									if(obj.getString("device").equals("1")){
										// getString and getInt throw JSONException when a key is
										// missing, so a single absent field sends code 2 and
										// leaves the remaining views unfilled.
										JSONObject sq = obj.getJSONObject("data");
										heart_min.setText(sq.getString("intervalTime"));
										heart_time1.setText(sq.getString("noSendTimeStart"));
										heart_time2.setText(sq.getString("noSendTimeEnd"));
										serviceId = sq.getInt("id");
										Dialog.dismiss();
									}else if(obj.getString("device").equals("2")){
										JSONObject sq = obj.getJSONObject("data");
										serviceId = sq.getInt("id");
										heart_min.setText(sq.getString("ghyIntervalTime"));
										heart_time1.setText(sq.getString("ghySendTimeStart"));
										heart_time2.setText(sq.getString("ghySendTimeEnd"));
										temperature_min.setText(sq.getString("temperature"));
										temperature_time1.setText(sq.getString("sendTempTimeStart"));
										temperature_time2.setText(sq.getString("sendTempTimeEnd"));
										location_min.setText(sq.getString("gpsTime"));
										location_time1.setText(sq.getString("sendGpsTimeStart"));
										location_time2.setText(sq.getString("sendGpsTimeEnd"));
										steps_min.setText(sq.getString("totalsteps"));
										steps_time1.setText(sq.getString("sendStepTimeStart"));
										steps_time2.setText(sq.getString("sendStepTimeEnd"));
										sleep_time1.setText(sq.getString("sendSleepTimeStart"));
										sleep_time2.setText(sq.getString("sendSleepTimeEnd"));
										// A sleepStatus other than "0" or "1" leaves the switch as
										// it was.
										if(sq.getString("sleepStatus").equals("0")){
											sv.setChecked(false);
										}else if(sq.getString("sleepStatus").equals("1")){
											sv.setChecked(true);
										}
										Dialog.dismiss();
									}
						
								} else {
									// For a non-zero status, the server's msg goes into message.
									// The logged-in-elsewhere text selects code 1 (return to
									// login); any other text selects code 3 (show the text).
									message = obj.getString("msg");
									if(message.equals("已在其他地方登陆")){
										msg.what = 1;
										handler.sendMessage(msg);
									}else{
										msg.what = 3;
										handler.sendMessage(msg);
									}
								}
							}else{
								Toast.makeText(WatchActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// Catches parsing failures that occur inside the UI-thread runnable.
							// The catches below see only exceptions thrown on the worker thread,
							// such as from UrlPost.
							e.printStackTrace();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Saves the settings. It collects clientId and loginKey, the trimmed text of every setting
	 * view, sleepStatus and serviceId, and posts them to POSTURL. For example, if heart_min shows
	 * "30", intervalTime=30 is sent.
	 */
	class Post implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("clientId", SharedPreferencesUtils.getParam(WatchActivity.this, "clientId", ""));
			params.put("loginKey", SharedPreferencesUtils.getParam(WatchActivity.this, "loginKey", ""));
			// The heart row is sent as intervalTime, sendTimeStart and sendTimeEnd, and steps_min
			// as totalsteps; the save endpoint receives these names, some of which differ from the
			// keys Login reads.
			params.put("intervalTime", heart_min.getText().toString().trim());
			params.put("sendTimeStart", heart_time1.getText().toString().trim());
			params.put("sendTimeEnd", heart_time2.getText().toString().trim());
			params.put("temperatureTime", temperature_min.getText().toString().trim());
			params.put("sendTempTimeStart", temperature_time1.getText().toString().trim());
			params.put("sendTempTimeEnd", temperature_time2.getText().toString().trim());
			params.put("gpsTime", location_min.getText().toString().trim());
			params.put("sendGpsTimeStart", location_time1.getText().toString().trim());
			params.put("sendGpsTimeEnd", location_time2.getText().toString().trim());
			params.put("totalsteps", steps_min.getText().toString().trim());
			params.put("sendStepTimeStart", steps_time1.getText().toString().trim());
			params.put("sendStepTimeEnd", steps_time2.getText().toString().trim());
			params.put("sleepStatus", sleepStatus);
			params.put("sendSleepTimeStart", sleep_time1.getText().toString().trim());
			params.put("sendSleepTimeEnd", sleep_time2.getText().toString().trim());
			// serviceId keeps its int default of 0 if no Login reply was applied, so "0" is sent
			// in that case.
			params.put("serviceId", String.valueOf(serviceId));
			// Prints each row of values being sent to standard output, grouped as in the form.
			System.out.println("参数1："
					+ SharedPreferencesUtils.getParam(WatchActivity.this, "clientId", ""));
			System.out.println("参数2："
					+ heart_min.getText().toString().trim()+";" + heart_time1.getText().toString().trim()+";" + heart_time2.getText().toString().trim());
			System.out.println("参数3："
					+ temperature_min.getText().toString().trim()+";" + temperature_time1.getText().toString().trim()+";" + temperature_time2.getText().toString().trim());
			System.out.println("参数4："
					+ location_min.getText().toString().trim()+";" + location_time1.getText().toString().trim()+";" + location_time2.getText().toString().trim());
			System.out.println("参数5："
					+ steps_min.getText().toString().trim()+";" + steps_time1.getText().toString().trim()+";" + steps_time2.getText().toString().trim());
			System.out.println("参数6："
					+ sleepStatus+";" + sleep_time1.getText().toString().trim()+";" + sleep_time2.getText().toString().trim());
			final Message msg = handler.obtainMessage();
			try {
				// 对地址发送POST请求
				String data = UrlPost.urlpost(POSTURL, params);
				System.out.println("设置返回："
						+ data);
				Dialog.dismiss();
				// A null reply becomes a null obj, so "no reply" and "status not 0" share one
				// error path below.
				JSONObject obj = data == null ? null : new JSONObject(data);
				if (obj == null || !obj.getString("status").equals("0")) {//没有应答或设置失败：提示原因
					message = obj == null ? "网络错误，请稍后重试" : obj.getString("msg");
					// With the reply {"status":"1","msg":"已在其他地方登陆"}, code 1 is sent and the
					// re-login dialog appears. With {"status":"1","msg":"x"}, code 3 shows "x".
					// With no reply, code 3 shows the network-error text.
					msg.what = message.equals("已在其他地方登陆") ? 1 : 3;
					handler.sendMessage(msg);
					return;
				}
			
				
				// The success toast is posted to the UI thread because Post runs on a worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WatchActivity.this, "设置成功！", Toast.LENGTH_LONG).show();
					}
				});
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity with the same animation as the back button. The method
		// returns false for every key and never calls super, so other keys get no default handling
		// here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 监听返回键
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.timeout);
			break;
		}
		return false;
	}
	 
}
