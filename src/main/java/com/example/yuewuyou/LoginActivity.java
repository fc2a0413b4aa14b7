/*
 * Runs a phone-and-password login screen that signs in over HTTP in two background steps and then
 * opens the next screen. The login button checks input, shows a spinner and starts Login on a new
 * thread. Its result reaches the main-thread handler as a what code: 0 then starts Messag to fetch
 * profile data, 3 opens MainActivity, 4 opens AddGuardianActivity, and 1 or 2 show an error
 * dialog. Worker threads share the message and Dialog fields with the handler. Login must finish
 * before Messag because Messag sends the loginKey that Login stored.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private ImageView diss;
	private Button login;
	private EditText phone, password;
	private String message;
	private TextView remmber;
	private CheckBox check;
	private SharedPreferences sharedPreferences;
	/**
	 * Created on each valid login click and dismissed by the handler or the null-response
	 * branches, so those paths assume a click has already set it.
	 */
	private ProgressDialog Dialog;
	private String URL = "http://api.example:81/PHMP/appCheckLogin.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Private "Open" store holding the remembered phone and password, kept apart from the
		// SharedPreferencesUtils store that holds the check flag, loginKey and profile fields.
		sharedPreferences = getSharedPreferences("Open", MODE_PRIVATE);
		// Views must be bound before setData and intData touch check, phone and password.
		intView();
		setData();
		intData();

	}

	private void setData() {
		// The check flag is stored as the string "true" or "false", so a missing value (default
		// "") counts as unchecked and leaves both fields empty.
		if (SharedPreferencesUtils.getParam(LoginActivity.this, "check", "")
				.equals("true")) {
			String name = sharedPreferences.getString("phone", "");
			String word = sharedPreferences.getString("password", "");
			check.setChecked(true);
			phone.setText(name);
			password.setText(word);
		} else {
			check.setChecked(false);
		}
	}

	private void intData() {

		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
		// Only records the remember choice; the saved credentials are written later by the handler
		// after a successful login, and unchecking does not erase ones already saved.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean value) {
				if (value == true) {
					SharedPreferencesUtils.setParam(LoginActivity.this, "check",
							"true");
				} else {
					SharedPreferencesUtils.setParam(LoginActivity.this, "check",
							"false");
				}
			}
		});
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network state is checked before any input validation, so with no connection an
				// empty form still gets the network dialog rather than a field toast.
				if (NetUtils.checkNetWorkStatus(LoginActivity.this)) {
					if (checkEdit()) {
						Dialog = new ProgressDialog(LoginActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在登录...");
						Dialog.show();
						Thread regThread = new Thread(new Login());
						regThread.start();
					}
				} else {
					new CustomDialog(LoginActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络，重新登录。")
							.setPositiveButton("确   认",
									new OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									}).show();
				}
			}
		});
		remmber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, RemmberActivity.class);
				startActivity(i);
			}
		});
	}

	private void intView() {
		diss = (ImageView) findViewById(R.id.diss);
		login = (Button) findViewById(R.id.login_btn);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		remmber = (TextView) findViewById(R.id.remmber);
		remmber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		remmber.getPaint().setAntiAlias(true);// 抗锯齿
		check = (CheckBox) findViewById(R.id.get_pass);

	}

	/**
	 * Checks run in order and stop at the first failure, so only one toast shows: empty phone,
	 * then empty password, then a trimmed phone length other than 11 (for example "1380013800" has
	 * 10 characters and fails).
	 */
	private boolean checkEdit() {
		boolean b = false;
		if (phone.getText().toString().trim().equals("")) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		} else if (password.getText().toString().trim().equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (phone.getText().toString().trim().length() != 11) {
			Toast.makeText(this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
		} else {
			b = true;
		}
		return b;
	}
	/**
	 * Second step after a login with status "0": posts the stored loginKey, caches the raw
	 * response under "Contacts" and copies profile fields into preferences before sending what 3.
	 */
	class Messag implements Runnable {
		public void run() {
			String megurl = "http://api.example:81/PHMP/appFindContactsMessage.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey", SharedPreferencesUtils.getParam(
					LoginActivity.this, "loginKey", ""));
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(megurl, params);
				SharedPreferencesUtils.setParam(LoginActivity.this, "Contacts",
						data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					if (status.equals("0")) {
						JSONArray sq = obj.getJSONArray("relations");
						// Each relations entry becomes its own preference, with the key taken from
						// the entry's "key" field and the value from its "value" field.
						for (int j = 0; j < sq.length(); j++) {
							JSONObject jb = (JSONObject) sq.get(j);
							SharedPreferencesUtils.setParam(LoginActivity.this,
									jb.getString("key"), jb.getString("value"));
						}
						JSONObject mdata = obj.getJSONObject("data");
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"id", mdata.getString("id"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"name", mdata.getString("name"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"gender", mdata.getString("gender"));
						// The server's "phone" field is saved under the "account" key.
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"account", mdata.getString("phone"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"headimgpath", mdata.getString("headimgpath"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"site", mdata.getString("site"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"relation", mdata.getString("relation"));
						msg.what = 3; // 成功判断
						handler.sendMessage(msg);
					} else {
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					// A null response skips the handler and dismisses the spinner directly on the
					// UI thread, because Dialog belongs to the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog.dismiss();
							Toast.makeText(LoginActivity.this, "网络错误，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 2;// 数据解析错
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 2;// 网络错
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * First step: reads the trimmed phone and password from the views on this worker thread and
	 * posts them as userName and passWord.
	 */
	class Login implements Runnable {
		public void run() {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("userName", phone.getText().toString().trim());
			param.put("passWord", password.getText().toString().trim());
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(URL, param);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					// Status "0" and "2" both store the returned password as "pass" and the
					// loginKey, then pass account and password to the handler in a Bundle; they
					// differ only in the what code, 0 or 4.
					if (status.equals("0")) {
						JSONObject mdata = obj.getJSONObject("user");
						String account = mdata.getString("account");
						String wordpass = mdata.getString("password");
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"pass", mdata.getString("password"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"loginKey", obj.getString("loginKey"));
						Bundle bundle = new Bundle();
						bundle.putString("account", account);
						bundle.putString("password", wordpass);
						msg.setData(bundle);
						msg.what = 0;
						handler.sendMessage(msg);
					} else if (status.equals("1")) {
						// message is a field written here and read by handler case 1 on the main
						// thread, so the text travels outside the Message itself.
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (status.equals("2")) {

						JSONObject mdata = obj.getJSONObject("user");
						String account = mdata.getString("account");
						String wordpass = mdata.getString("password");
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"pass", mdata.getString("password"));
						SharedPreferencesUtils.setParam(LoginActivity.this,
								"loginKey", obj.getString("loginKey"));
						Bundle bundle = new Bundle();
						bundle.putString("account", account);
						bundle.putString("password", wordpass);
						msg.setData(bundle);
						msg.what = 4;
						handler.sendMessage(msg);
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog.dismiss();
							Toast.makeText(LoginActivity.this, "网络错误，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 2;// 数据解析错
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 2;// 网络错
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and can touch views and dialogs posted from the worker threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Saved credentials come from the server's account and password fields, not from
				// what was typed, and are kept only if the remember box was ticked.
				if (SharedPreferencesUtils.getParam(LoginActivity.this,
						"check", "").equals("true")) {
					System.out.println(msg.getData().getString("account"));
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("phone", msg.getData().getString("account"));
					edit.putString("password",
							msg.getData().getString("password"));
					edit.commit();
				}
				// Network is checked again before the second request; if it is gone, the spinner
				// is closed here because Messag never runs.
				if (NetUtils.checkNetWorkStatus(LoginActivity.this)) {
					Thread regThread = new Thread(new Messag());
					regThread.start();
				} else {
					Dialog.dismiss();
					new CustomDialog(LoginActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络，重新登录。")
							.setPositiveButton("确   认",
									new OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									}).show();
				}
				break;
			case 1:
				Dialog.dismiss();
				// Shows the server's own msg text captured by Login or Messag.
				new CustomDialog(LoginActivity.this)
						.builder()
						.setTitle("很抱歉，登录失败")
						.setMsg(message)
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show();
				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(LoginActivity.this)
						.builder()
						.setTitle("很抱歉，操作失败")
						.setMsg("网络请求异常，请重新登录。")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show();
				break;
			case 3:
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				// Result is set before finish so the activity that started this screen receives
				// RESULT_OK.
				setResult(RESULT_OK);
				startActivity(i);
				finish();
				Dialog.dismiss();
				break;
			// Status "2" from Login comes here directly, without the Messag step, so no profile
			// fields are fetched; the "add" extra is passed to AddGuardianActivity.
			case 4:
				if (SharedPreferencesUtils.getParam(LoginActivity.this,
						"check", "").equals("true")) {
					System.out.println(msg.getData().getString("account"));
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("phone", msg.getData().getString("account"));
					edit.putString("password",
							msg.getData().getString("password"));
					edit.commit();
				}
				Intent intent = new Intent(LoginActivity.this,
						AddGuardianActivity.class);
				intent.putExtra("data", "add");
				setResult(RESULT_OK);
				startActivity(intent);
				finish();
				Dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same exit animation as the diss image, so both ways out
		// look alike.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		// Returns false for every key, including back, after handling it above.
		return false;

	}
}
