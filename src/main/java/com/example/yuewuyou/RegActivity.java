/*
 * Registers a new account by checking the phone and two password fields on the UI thread, then
 * posting phone and password to the registration endpoint on a worker thread. The reg click
 * listener shows a spinner dialog and starts Reg. Reg reports its outcome to the Handler as a
 * code: 0 for success (open LoginActivity), 1 for a server refusal whose text is left in the
 * message field, and 2 for any exception. A null response has no code and is handled directly
 * through runOnUiThread. Every outcome path dismisses the dialog, so the dialog must exist before
 * Reg starts.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity {
	private ImageView diss;// 返回控件
	private Button reg;// 注册按钮

	private EditText phone;// 手机号码输入框
	private EditText password;// 密码
	private EditText password_two;// 确认密码

	/**
	 * Created anew for each registration attempt, just before Reg starts; handleMessage cases 0–2
	 * and the null-response branch all call dismiss on it.
	 */
	private ProgressDialog Dialog;// 加载对话框

	/**
	 * Written by Reg on the worker thread just before it sends code 1, so handleMessage case 1
	 * shows the server's own text.
	 */
	private String message;// 提示信息

	private String URL = "http://api.example:81/PHMP/regUser.action";// 注册

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);

		intView();//初始化控件
		intData();
	}

	/*
	 * 初始化控件
	 */
	private void intView() {
		diss = (ImageView) findViewById(R.id.diss);
		reg = (Button) findViewById(R.id.reg_btn);

		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		password_two = (EditText) findViewById(R.id.passwordtwo);
	}

	/*
	 *设置控件
	 */
	private void intData() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});

		reg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The network check comes first; with no connection the form is not validated and
				// only the info dialog appears.
				if (NetUtils.checkNetWorkStatus(RegActivity.this)) {
					if (checkEdit()) {
						Dialog = new ProgressDialog(RegActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在注册...");
						Dialog.show();
						Thread regThread = new Thread(new Reg());
						regThread.start();
					}
				} else {
					new CustomDialog(RegActivity.this).builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络，重新登录。")
							.setPositiveButton("确   认", new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
				}
			}
		});
	}

	/*
	 * 检查手机号密码输入框是否为空
	 */
	private boolean checkEdit() {
		// Rules run in order and only the first failing one shows its toast. For example, a
		// 10-digit phone with matching passwords passes the empty and match checks but fails the
		// length check.
		boolean flag = false;
		if (phone.getText().toString().trim().equals("")) {
			Toast.makeText(RegActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (password.getText().toString().trim().equals("")) {
			Toast.makeText(RegActivity.this, "密码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (password_two.getText().toString().trim().equals("")) {
			Toast.makeText(RegActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (!password.getText().toString().trim()
				.equals(password_two.getText().toString().trim())) {
			Toast.makeText(RegActivity.this, "两次密码不一致", Toast.LENGTH_SHORT)
					.show();
		} else if (phone.getText().toString().trim().length() != 11) {
			Toast.makeText(RegActivity.this, "手机号码输入有误", Toast.LENGTH_SHORT)
					.show();
		} else {
			flag = true;
		}
		return flag;
	}

	/*
	 * 注册接口调用
	 */
	class Reg implements Runnable {
		public void run() {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("userName", phone.getText().toString().trim());
			param.put("passWord", password.getText().toString().trim());
			// The message is obtained before the request so that whichever branch finishes can
			// fill in what and send it.
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(URL, param);
				System.out.println(data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					// Status "0" means success; any other value carries its reason in "msg". A
					// missing "status" key throws JSONException, which ends as code 2.
					if (obj.getString("status").equals("0")) {
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					// A null response has no handler code, so the dialog is dismissed and the
					// toast shown by posting to the UI thread here.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog.dismiss();
							Toast.makeText(RegActivity.this, "网络错误，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					});

				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}

	/*
	 * 注册结果回调
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// On success it opens the login screen, finishes this one, and toasts through the
				// application context so the toast does not depend on this finishing activity.
				Intent i = new Intent(RegActivity.this, LoginActivity.class);
				startActivity(i);
				RegActivity.this.finish();
				Toast.makeText(getApplicationContext(), "注册成功",
						Toast.LENGTH_LONG).show();
				Dialog.dismiss();
				break;
			}

			case 1: {
				Dialog.dismiss();
				new CustomDialog(RegActivity.this).builder()
						.setTitle("很抱歉，登录失败").setMsg(message)
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			}

			case 2: {
				Dialog.dismiss();
				new CustomDialog(RegActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("网络请求异常，请重新登录。")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			}
			}
		}
	};

	/*
	 * 按键监听(非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes with the same animation as the diss arrow; false is returned for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		return false;
	}
}
