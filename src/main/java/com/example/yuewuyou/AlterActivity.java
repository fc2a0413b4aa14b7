/*
 * Lets the signed-in user change the password: the three fields are checked locally against each
 * other and against the password stored under "pass", then the Alter runnable posts the new
 * password on a worker thread. The runnable reports through the handler with code 0 for success, 1
 * for a server rejection and 2 for any failure. On success the handler stores the new password
 * both in the "Open" preferences and under "pass", then closes the screen.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class AlterActivity extends Activity {
	private ImageView back, alter;
	private EditText old, newly1, newly2;
	private ProgressDialog Dialog;
	/**
	 * Set in onCreate; the success branch of the handler opens its own instance of the same file
	 * rather than using this one.
	 */
	private SharedPreferences sharedPreferences;
	private String URL="http://www.service.example:81/PHMP/appUpdateClientPwd.action";
	/**
	 * Server rejection text set by Alter before code 1 and shown in the failure dialog.
	 */
	private String message;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter);
		sharedPreferences = getSharedPreferences("Open", Activity.MODE_PRIVATE);
		intView();
		setView();
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		alter = (ImageView) findViewById(R.id.alter);
		old = (EditText) findViewById(R.id.alter_password);
		newly1 = (EditText) findViewById(R.id.alter_pass);
		newly2 = (EditText) findViewById(R.id.alter_word);
	}

	private void setView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
		// Local checks run before the network check, so a bad entry shows a toast even when
		// offline; only after both pass is the spinner shown and Alter started.
		alter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkEdit()) {
					if(NetUtils.checkNetWorkStatus(getApplicationContext())){
						Dialog = new ProgressDialog(AlterActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在修改...");
						Dialog.show();
						Thread alterThread = new Thread(new Alter());
						alterThread.start();
					}else{
						new CustomDialog(AlterActivity.this).builder()
						
						.setTitle("很抱歉，操作失败")
						.setMsg("由于网络异常，请您核对网络，重新修改。")
						.setPositiveButton("确   认",
								new View.OnClickListener() {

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
	 * Checks in order and stops at the first failure with its toast: old empty, new empty, repeat
	 * empty, old differs from the saved pass, new entries differ. For example, a correct old
	 * password with new "abc" and repeat "abd" fails only the last check.
	 */
	private boolean checkEdit() {
		boolean flag = false;
		if (old.getText().toString().trim().equals("")) {
			Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (newly1.getText().toString().trim().equals("")) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (newly2.getText().toString().trim().equals("")) {
			Toast.makeText(this, "再次输入新密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!(old.getText().toString().trim().equals(SharedPreferencesUtils.getParam(this, "pass", "")))) {
			Toast.makeText(this, "旧密码输入错误", Toast.LENGTH_SHORT).show();
		} else if (!newly1.getText().toString().trim().equals(newly2.getText().toString().trim())) {
			Toast.makeText(this, "两次新密码输入不符", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		// Returns false for every key, after finishing on back.
		return false;
	}

	
	/**
	 * Sends the stored user id, the trimmed repeat entry (equal to the first one after checkEdit)
	 * and the loginKey.
	 */
	class Alter implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", SharedPreferencesUtils.getParam(AlterActivity.this, "id", ""));
			params.put("passWord", newly2.getText().toString().trim());
			params.put("loginKey", SharedPreferencesUtils.getParam(AlterActivity.this, "loginKey", ""));
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(URL, params);
				System.out.println(data);
				// A reply that is not JSON or lacks a status key throws here and becomes code 2.
				JSONObject obj = new JSONObject(data);
				String status = obj.getString("status");
				if (status.equals("0")) {
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					message=obj.getString("msg");
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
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

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Runs on the main thread; codes 0 to 2 dismiss the spinner shown by the alter button.
			switch (msg.what) {
			case 0:
				Dialog.dismiss();
				SharedPreferences sharedPreferences = getSharedPreferences("Open",Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Replaces the remembered password in the "Open" file and then under "pass", so
				// the next checkEdit compares against the new value.
				editor.remove("password");  
				editor.putString("password",newly2.getText().toString().trim());
				editor.commit();
				SharedPreferencesUtils.setParam(AlterActivity.this, "pass", newly2.getText().toString().trim());
				// The screen closes only on success; on failure the entries stay so the user can
				// retry.
				finish();
				Toast.makeText(AlterActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Dialog.dismiss();
				new CustomDialog(AlterActivity.this).builder()
				
				.setTitle("很抱歉，修改失败")
				.setMsg(message)
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(AlterActivity.this).builder()
				
				.setTitle("很抱歉，操作失败")
				.setMsg("网络请求异常，请重新编辑修改。")
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
				break;
			case 3:
				new CustomDialog(AlterActivity.this).builder()
				
				.setTitle("很抱歉，操作失败")
				.setMsg("网络请求异常，请重新编辑修改。")
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
				break;
			}
		}
	};
}
