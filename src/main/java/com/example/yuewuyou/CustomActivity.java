/*
 * A dialog-style screen where the user picks a custom start and end time with a wheel date-time
 * picker in a bottom popup. Tapping either row inflates a fresh popup layout. setPopupWindowDialog
 * then binds diss and confirm to that layout, so it must run before startBtn or endBtn attaches
 * their listeners. Each confirm checks the pick against the other chosen time; an end earlier than
 * the start goes through handler to an error dialog. Picks are saved to SharedPreferences under
 * keys ending with the stored "pages" value. affirm copies them to "title"/"endtitle" keys and
 * then closes the screen.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.timeview.ScreenInfo;
import com.example.yuewuyou.timeview.WheelMain;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CustomActivity extends Activity {
	private TextView start, end, title;
	private WheelMain wheelMain;
	private View view;
	private LinearLayout time;
	private Button cancel, affirm;
	private RelativeLayout stime, etime;
	private ImageView diss, confirm;
	private LayoutInflater inflater;
	private PopupWindow mPopupWindowDialog;
	/**
	 * Current date and time, used as the picker's starting position every time it opens; month
	 * comes from Calendar.MONTH, so January is 0.
	 */
	int year, month, day, hour, min;
	/**
	 * Both the start/end text and wheelMain.getTime() are parsed with this pattern, so the picker
	 * text must match it.
	 */
	private SimpleDateFormat df;
	/**
	 * Reused for every comparison: the later of the two times goes in c1 and the earlier in c2, so
	 * compareTo < 0 means the end precedes the start.
	 */
	private Calendar c1, c2;
	/**
	 * times holds the date part from wheelMain.getDate() and becomes the saved title; starttime
	 * holds the full value saved as "startTime" plus the page.
	 */
	private String times, starttime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		// Stretches the window to full width while keeping its height to the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		intView();
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
		df = new SimpleDateFormat("yyyy年MM月dd日 HH点mm分");
		c1 = Calendar.getInstance();
		c2 = Calendar.getInstance();
		setListener();
	}

	private void setListener() {
		affirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Saving needs both times; the stored values were written by the popup confirms.
				if (start.getText().toString().equals("")
						|| end.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "开始或结束时间不可为空！",
							Toast.LENGTH_LONG).show();
				} else {
					// With "pages" equal to "2", this writes "click2"="diy", then "click"="else",
					// "title2"=times, and copies "endTime2" into "endtitle2".
					SharedPreferencesUtils
							.setParam(CustomActivity.this,
									"click"
											+ SharedPreferencesUtils.getParam(
													CustomActivity.this,
													"pages", ""), "diy");
					SharedPreferencesUtils.setParam(CustomActivity.this,
							"click", "else");
					SharedPreferencesUtils.setParam(CustomActivity.this,
							"title"
									+ SharedPreferencesUtils.getParam(
											CustomActivity.this, "pages", ""),
							times);
					SharedPreferencesUtils.setParam(CustomActivity.this,
							"endtitle"
									+ SharedPreferencesUtils.getParam(
											CustomActivity.this, "pages", ""),
							SharedPreferencesUtils.getParam(CustomActivity.this,
									"endTime" + SharedPreferencesUtils.getParam(
											CustomActivity.this, "pages", ""), ""));
					finish();
					// The same exit animation is used by cancel and the back key.
					overridePendingTransition(R.anim.keep1, R.anim.timeout);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.timeout);
			}
		});
		stime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Inflates a new layout on each tap, so title, diss, confirm and wheelMain all
				// refer to the popup being opened.
				view = inflater.inflate(R.layout.time_dialog, null);
				title = (TextView) view.findViewById(R.id.time_dialog_title);
				title.setText("请设置开始时间");
				// 弹出日期时间选择器
				setPopupWindowDialog();
				ScreenInfo screenInfo = new ScreenInfo(CustomActivity.this);
				wheelMain = new WheelMain(view, 0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day, hour, min);
				// The popup is anchored to the custom_time layout and appears at the bottom,
				// centred horizontally.
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(time,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// 按钮监听
				startBtn();
			}
		});
		// Same as the start row, except the title text and endBtn wiring the buttons for an end
		// pick.
		etime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				view = inflater.inflate(R.layout.time_dialog, null);
				title = (TextView) view.findViewById(R.id.time_dialog_title);
				title.setText("请设置结束时间");
				// 弹出日期时间选择器
				setPopupWindowDialog();
				ScreenInfo screenInfo = new ScreenInfo(CustomActivity.this);
				wheelMain = new WheelMain(view, 0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day, hour, min);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(time,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// 关闭按钮监听
				endBtn();
			}
		});
	}

	// 关闭和确认按钮
	protected void endBtn() {
		// Close button for the end-time popup: dismisses it without saving.
		diss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// When a start exists, the picked end (c1) is compared with the start (c2). Equal
				// times pass; an earlier end sends code 0 and leaves the popup open.
				if (!start.getText().toString().equals("")) {
					try {
						c1.setTime(df.parse(wheelMain.getTime()));
						c2.setTime(df.parse(start.getText().toString()));
					} catch (ParseException e) {
						System.err.println("格式不正确");
					}
					int result = c1.compareTo(c2);
					if (result < 0) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						end.setText(wheelMain.getTime());
						// The full date-time is stored per page as "endTime" plus the "pages"
						// value, which affirm later copies.
						String endtime = wheelMain.getDateTime();
						SharedPreferencesUtils
								.setParam(CustomActivity.this,
										"endTime"
												+ SharedPreferencesUtils
														.getParam(
																CustomActivity.this,
																"pages", ""),
										endtime);
						if (mPopupWindowDialog != null
								&& mPopupWindowDialog.isShowing()) {
							mPopupWindowDialog.dismiss();
						}
					}
				} else {
					// With no start chosen yet, the end is accepted without a check.
					end.setText(wheelMain.getTime());
					String endtime = wheelMain.getDateTime();
					SharedPreferencesUtils
							.setParam(CustomActivity.this, "endTime"
									+ SharedPreferencesUtils.getParam(
											CustomActivity.this, "pages", ""),
									endtime);
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
			}
		});
	}

	// 按钮监听
	protected void startBtn() {
		// Close button for the start-time popup: dismisses it without saving.
		diss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Mirror of the end check: here c1 is the existing end and c2 the picked start, so
				// a negative result means the start would fall after the end.
				if (!end.getText().toString().equals("")) {
					try {
						c1.setTime(df.parse(end.getText().toString()));
						c2.setTime(df.parse(wheelMain.getTime()));
					} catch (ParseException e) {
						System.err.println("格式不正确");
					}
					int result = c1.compareTo(c2);

					if (result < 0) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						start.setText(wheelMain.getTime());
						// Only the start pick updates times, so the saved title always comes from
						// the start date.
						times = wheelMain.getDate();
						starttime = wheelMain.getDateTime();
						SharedPreferencesUtils
								.setParam(CustomActivity.this, "startTime"
										+ SharedPreferencesUtils.getParam(
												CustomActivity.this, "pages",
												""), starttime);
						if (mPopupWindowDialog != null
								&& mPopupWindowDialog.isShowing()) {
							mPopupWindowDialog.dismiss();
						}
					}
				} else {
					// With no end chosen yet, the start is accepted unchecked.
					start.setText(wheelMain.getTime());
					times = wheelMain.getDate();
					starttime = wheelMain.getDateTime();
					SharedPreferencesUtils
							.setParam(CustomActivity.this, "startTime"
									+ SharedPreferencesUtils.getParam(
											CustomActivity.this, "pages", ""),
									starttime);
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
			}
		});
	}
	// 弹出日期时间选择器
	
	  protected void setPopupWindowDialog() { diss = (ImageView)
	   view.findViewById(R.id.diss); confirm = (ImageView)
	   view.findViewById(R.id.confirm);
	  
	   // Wraps the current view in a full-width popup. It is focusable, and with a background
	   // drawable set, outside touches enabled below dismiss it.
	   mPopupWindowDialog = new PopupWindow(view,
	   LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
	   mPopupWindowDialog.setFocusable(true);
	   mPopupWindowDialog.update();
	   mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
	   // 点击外面消失
	   mPopupWindowDialog.setOutsideTouchable(true);
	  }

	private void intView() {
		start = (TextView) findViewById(R.id.start_time);
		end = (TextView) findViewById(R.id.end_time);
		stime = (RelativeLayout) findViewById(R.id.stime);
		etime = (RelativeLayout) findViewById(R.id.etime);
		time = (LinearLayout) findViewById(R.id.custom_time);
		cancel = (Button) findViewById(R.id.cancel);
		affirm = (Button) findViewById(R.id.affirm);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// 按返回键时结束该activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same animation as cancel; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.timeout);
		}
		return false;
	}
	
	// 时间校验失败的handler消息处理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 0 is sent, by either confirm when the end would precede the start.
			switch (msg.what) {
			case 0:
				new CustomDialog(CustomActivity.this).builder().setTitle("很抱歉，操作失败")
						.setMsg("结束时间不得小于开始时间。")
						.setPositiveButton("确   认", new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
				break;

			default:
				break;
			}
		}
	};
}
