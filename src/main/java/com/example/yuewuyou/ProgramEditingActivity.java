/*
 * Lets the user create a schedule entry from a title, content, a start and end time picked on a
 * wheel in a bottom popup, and one of two category buttons, then posts it to a server. Clicking
 * the start or end row inflates a fresh picker, builds the popup around it and rebinds its cancel
 * and confirm icons, so that confirm fills the matching TextView only if start stays before end.
 * The check icon validates the fields and, when the network is up, shows a spinner and runs Add on
 * a new thread. Add reports its outcome as a message code to handler, which updates the UI on the
 * main thread.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.timeview.ScreenInfo;
import com.example.yuewuyou.timeview.WheelMain;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramEditingActivity extends Activity {
	private ImageView back;
	private Button btn_impl, btn_noml;
	private RelativeLayout start, end;
	private EditText title, context;
	private TextView startTime, endTime;
	/**
	 * The wheel's output, the ordering check and the posted start and end values all rely on this
	 * one pattern.
	 */
	private SimpleDateFormat df;// 设置日期格式
	/**
	 * Scratch calendars for the ordering check; both confirm listeners put the end candidate in c1
	 * and the start in c2.
	 */
	private Calendar c1, c2;
	/**
	 * Empty until a category button is pressed; checkEdit refuses to submit while it is empty.
	 */
	private String category;
	/**
	 * Created once with the activity, so every picker opening starts its wheel at that same
	 * moment, not at the chosen value.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * The most recently inflated picker layout; setPopupWindowDialog reads the icons from it, so
	 * it must be assigned first.
	 */
	private View view;
	int year; // 年
	int month; // 月
	int day; // 日
	int hour; // 时
	int min;
	/**
	 * diss and confirm belong to the current picker layout and are replaced on every opening; sure
	 * is the submit icon of the screen.
	 */
	private ImageView diss, confirm, sure;
	private PopupWindow mPopupWindowDialog;
	/**
	 * Created only when a submission starts; handler cases 2 to 4 dismiss it, so those codes must
	 * come only from Add.
	 */
	private ProgressDialog Dialog;
	private WheelMain wheelMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programedit);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
    	c1 = Calendar.getInstance();
    	c2 = Calendar.getInstance();
		category = "";
		// initView must run first, because initEvent attaches listeners to the views it looks up.
		initView();
		initEvent();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.iv_back);
		sure = (ImageView) findViewById(R.id.pro_y);
		title = (EditText) findViewById(R.id.et_title);
		context = (EditText) findViewById(R.id.et_context);
		startTime = (TextView) findViewById(R.id.tv_startime);
		endTime = (TextView) findViewById(R.id.tv_endtime);
		btn_impl = (Button) findViewById(R.id.btn_impl);
		btn_noml = (Button) findViewById(R.id.btn_nol);
		start = (RelativeLayout) findViewById(R.id.rl_start);
		end = (RelativeLayout) findViewById(R.id.rl_end);
	}

	private void initEvent() {
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
		btn_impl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This value is what gets posted; the styling call only shows which button is
				// chosen.
				category = "4";
				implBtnClick();
			}
		});
		btn_noml.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				category = "3";
				nomalBtnClick();
			}
		});
		start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the keyboard so it does not cover the popup shown at the bottom.
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(views.getWindowToken(),
							0);
				}
				// A new layout and popup are built on every click, so no picker state carries over
				// from an earlier opening.
				view = LayoutInflater.from(ProgramEditingActivity.this)
						.inflate(R.layout.time_dialog, null);
				setPopupWindowDialog();

				ScreenInfo screenInfo = new ScreenInfo(
						ProgramEditingActivity.this);
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				min = calendar.get(Calendar.MINUTE);

				// The confirm listener later reads the chosen value from this WheelMain through
				// getDateTime.
				wheelMain = new WheelMain(view, 0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day, hour, min);

				if (mPopupWindowDialog != null)
					mPopupWindowDialog.showAtLocation(start,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				// Must run after setPopupWindowDialog, because it binds listeners to the diss and
				// confirm just read from the new layout.
				startBtn();
			}
		});

		end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(views.getWindowToken(),
							0);
				}
				view = LayoutInflater.from(ProgramEditingActivity.this)
						.inflate(R.layout.time_dialog, null);
				setPopupWindowDialog();

				ScreenInfo screenInfo = new ScreenInfo(
						ProgramEditingActivity.this);
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				min = calendar.get(Calendar.MINUTE);

				wheelMain = new WheelMain(view, 0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day, hour, min);

				if (mPopupWindowDialog != null)
					mPopupWindowDialog.showAtLocation(start,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				// Same popup as for the start row, but confirm is bound to fill the end time.
				endBtn();

			}
		});
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// checkEdit shows its own toast when it fails, so nothing else happens here.
				if (checkEdit()) {
					View views = getWindow().peekDecorView();
					if (views != null) {
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(
								views.getWindowToken(), 0);
					}
					// With no connection no thread starts; the dialog's OK button only closes it.
					if (NetUtils.checkNetWorkStatus(ProgramEditingActivity.this)) {
						Dialog = new ProgressDialog(ProgramEditingActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在添加...");
						Dialog.show();
						// The request runs off the main thread, and Add reports back only through
						// handler.
						Thread regThread = new Thread(new Add());
						regThread.start();
					} else {
						new CustomDialog(ProgramEditingActivity.this).builder()
								.setTitle("很抱歉，操作失败")
								.setMsg("由于网络异常，请您核对网络，重新修改。")
								.setPositiveButton("确   认", new OnClickListener() {
									@Override
									public void onClick(View arg0) {
									}
								}).show();
					}

				}
			}
		});
	}

	/**
	 * Binds the picker icons for choosing the end time. Confirm accepts the wheel value at once
	 * when no start is set; otherwise it compares the two and, for an earlier end, sends code 0
	 * and leaves the popup open. Example: start 10:00, wheel at 09:00 the same day gives a
	 * negative result and is refused, while 10:00 gives zero and is accepted.
	 */
	protected void endBtn() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null
						&& mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!startTime.getText().toString().equals("")) {
					try {
						// c1 holds the candidate end and c2 the current start, both parsed with
						// df.
						c1.setTime(df.parse(wheelMain.getDateTime()));
						c2.setTime(df.parse(startTime.getText()
								.toString()));
					} catch (ParseException e) {
						System.err.println("格式不正确");
					}
					// Negative only when the end is strictly earlier than the start, so equal
					// times pass.
					int result = c1.compareTo(c2);
					if (result < 0) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						endTime.setText(wheelMain.getDateTime());
						if (mPopupWindowDialog != null
								&& mPopupWindowDialog.isShowing()) {
							mPopupWindowDialog.dismiss();
						}
					}
				} else {
					endTime.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Mirror of endBtn for the start time: c1 takes the current end text and c2 the wheel value,
	 * so a start later than the end gives a negative result and code 0.
	 */
	protected void startBtn() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null
						&& mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!endTime.getText().toString().equals("")) {
					try {
						c1.setTime(df.parse(endTime.getText()
								.toString()));
						c2.setTime(df.parse(wheelMain.getDateTime()));
					} catch (ParseException e) {
						System.err.println("格式不正确");
					}
					int result = c1.compareTo(c2);
					if (result < 0) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						startTime.setText(wheelMain.getDateTime());
						if (mPopupWindowDialog != null
								&& mPopupWindowDialog.isShowing()) {
							mPopupWindowDialog.dismiss();
						}
					}
				} else {
					startTime.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * 创建时间选择弹窗
	 * */
	protected void setPopupWindowDialog() {
		// Looks the icons up in view, which the caller must have just inflated.
		diss = (ImageView) view.findViewById(R.id.diss);
		confirm = (ImageView) view.findViewById(R.id.confirm);
		// Full width and only as tall as its content, matching the bottom placement used by the
		// callers.
		mPopupWindowDialog = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// Focusable with a background drawable and outside touch enabled, so a tap outside or the
		// back key closes the popup.
		mPopupWindowDialog
				.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);
	}

	/** 选中普通事件按钮 */
	private void nomalBtnClick() {
		// Swaps the pressed and normal backgrounds and text colours so only the chosen button
		// looks selected.
		btn_impl.setBackgroundResource(R.drawable.btn_n);
		btn_noml.setBackgroundResource(R.drawable.btn_p);
		btn_impl.setTextColor(Color.parseColor("#666666"));
		btn_noml.setTextColor(Color.parseColor("#ffffff"));
	}

	/** 选中 btn_impl 按钮 */
	private void implBtnClick() {
		btn_impl.setBackgroundResource(R.drawable.btn_p);
		btn_noml.setBackgroundResource(R.drawable.btn_n);
		btn_impl.setTextColor(Color.parseColor("#ffffff"));
		btn_noml.setTextColor(Color.parseColor("#666666"));
	}

	/** 检查编辑 */
	private boolean checkEdit() {
		// Checks fields in order and stops at the first empty one, so at most one toast shows;
		// trimming makes whitespace-only input count as empty.
		boolean isTrue = false;
		if (title.getText().toString().trim().equals("")) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();

		} else if (context.getText().toString().trim().equals("")) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (startTime.getText().toString().trim().equals("")) {
			Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
		} else if (endTime.getText().toString().trim().equals("")) {
			Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
		} else if (category.equals("")) {
			Toast.makeText(this, "请选择事件状态", Toast.LENGTH_SHORT).show();
		} else {
			isTrue = true;
		}
		return isTrue;
	}

	/** 按键调用方法 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same animation as the back icon.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 点击返回键时
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			break;
		}
		// False is returned for every key, back included.
		return false;
	}

	/**
	 * Runs on the main thread. Code 0 comes from a refused picker confirm, codes 2 to 4 from Add.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new CustomDialog(ProgramEditingActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("结束时间不得小于开始时间。")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						}).show();
				break;
			case 2:
				// Code 2: the session is in use elsewhere; confirm opens LoginActivity without
				// finishing this screen.
				Dialog.dismiss();
				new CustomDialog(ProgramEditingActivity.this).builder()
						.setTitle("很抱歉，登录失败").setMsg("已在其他地方登录，请重新登录。")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// 开始登录
								Intent i = new Intent(ProgramEditingActivity.this,
										LoginActivity.class);
								startActivity(i);
							}
						}).show();
				break;
				// 网络请求异常
			case 3:
				// Code 3 covers every failed submission: error status, null response or exception.
				Dialog.dismiss();
				new CustomDialog(ProgramEditingActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("网络请求异常")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						}).show();

				break;
			// 添加日程成功
			case 4:
				Dialog.dismiss();
				Toast.makeText(ProgramEditingActivity.this, "添加成功！",
						Toast.LENGTH_SHORT).show();
				// Stores the "addtype" flag as "true" in shared preferences before the screen
				// closes.
				SharedPreferencesUtils.setParam(ProgramEditingActivity.this,
						"addtype", "true");
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
				break;
			}
		}
	};

	// 提交添加的日程数据
	class Add implements Runnable {
		/**
		 * Filled on each run, so each submission uses a new Add.
		 */
		HashMap<String, String> params = new HashMap<String, String>();

		@Override
		public void run() {
			String addUrl = "http://www.api-host.example:81/PHMP/appAddCalendar.action";
			// The stored login key is sent with the entry, or an empty string if none is stored.
			params.put(
					"loginKey",
					SharedPreferencesUtils.getParam(
							ProgramEditingActivity.this, "loginKey", ""));
			params.put("title", title.getText().toString().trim());
			params.put("content", context.getText().toString().trim());
			// Start and end go out as the displayed text, already in the df pattern.
			params.put("start", startTime.getText().toString().trim());
			params.put("end", endTime.getText().toString().trim());
			params.put("category", category);
			// One message is obtained, and exactly one send happens on each path below.
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(addUrl, params);
				System.out.println("添加：" + data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					// A status of "0" sends code 4. Otherwise a msg equal to the other-login text
					// sends 2, and anything else sends 3. A missing key makes getString throw
					// JSONException, which also ends as code 3.
					if (obj.getString("status").equals("0")) {
						msg.what = 4;
						handler.sendMessage(msg);
					} else if (obj.getString("msg").equals("已在其他地方登陆")) {
						msg.what = 2;
						handler.sendMessage(msg);
					} else {
						msg.what = 3;
						handler.sendMessage(msg);
					}
				} else {
					msg.what = 3;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 3;
				handler.sendMessage(msg);
			}

		}

	}
}
