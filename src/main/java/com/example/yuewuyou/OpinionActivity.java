/*
 * Collects free-text feedback and posts it, together with the stored login key, to a server
 * endpoint on a background thread. The affirm button checks connectivity and non-empty input,
 * shows a spinner in the shared Dialog field, then starts an Opinion runnable. The runnable parses
 * the JSON reply and sends a result code to the handler, which runs on the UI thread, dismisses
 * the spinner and shows a toast or dialog. The message field carries the server's error text from
 * the worker thread to the handler. The back button, the back key and a successful submit all
 * finish with the same exit animation.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionActivity extends Activity {
	// Views
	private ImageView back;
	private ImageView affirm;
	private EditText opinion;

	/**
	 * Endpoint the Opinion runnable posts the feedback to.
	 */
	private String URL = "http://www.service.example:81/PHMP/appAddContactFeedback.action";
	/**
	 * Created anew on each submit; the handler and the null-reply branch both dismiss it, so they
	 * rely on the affirm click having created and shown it first.
	 */
	private ProgressDialog Dialog;
	/**
	 * Written by the worker thread just before it sends code 1, and read by the handler to show
	 * the server's text.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		intView();
		setView();
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		opinion = (EditText) findViewById(R.id.opinion);
		affirm = (ImageView) findViewById(R.id.opn_affirm);
	}

	private void setView() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OpinionActivity.this.finish();
				OpinionActivity.this.overridePendingTransition(R.anim.keep1,
						R.anim.uptodown);
			}
		});
		affirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Connectivity is checked before the input, so when offline the error dialog
				// appears even if the text box is empty.
				if (NetUtils.checkNetWorkStatus(OpinionActivity.this)) {
					if (checkEdit()) {
						Dialog = new ProgressDialog(OpinionActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在提交...");
						Dialog.show();
						Thread regThread = new Thread(new Opinion());
						regThread.start();
					}
				} else {
					new CustomDialog(OpinionActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络，重新登录。")
							.setPositiveButton("确   认",
									new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
										}
									}).show();
				}
			}
		});
	}

	private boolean checkEdit() {
		// Because of trim, whitespace-only input counts as empty and is not sent.
		if (opinion.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入内容再提交", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	// Posts the feedback text and reports the result to the handler
	class Opinion implements Runnable {

		@Override
		public void run() {
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("content", opinion.getText().toString().trim());
			params.put("loginKey", SharedPreferencesUtils.getParam(
					OpinionActivity.this, "loginKey", ""));
			
			// The message is bound to the handler. Codes: 0 means accepted, 1 means refused with
			// the server's "msg" text, 2 means the request or the JSON parsing threw.
			final Message msg = handler.obtainMessage();
			try {
				final String data = UrlPost.urlpost(URL, params);
				System.out.println(data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					// A missing "status" or "msg" key makes getString throw JSONException, which
					// lands in code 2.
					if (obj.getString("status").equals("0")) {
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);

					}
				} else {
					// A null reply bypasses the handler, so the dialog dismissal and toast are
					// posted to the UI thread directly.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog.dismiss();
							Toast.makeText(OpinionActivity.this, "网络错误，请稍后重试",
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

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Dialog.dismiss();
				Toast.makeText(OpinionActivity.this, "感谢您的宝贵意见！", Toast.LENGTH_LONG).show();
				OpinionActivity.this.finish();
				OpinionActivity.this.overridePendingTransition(R.anim.keep1,
						R.anim.uptodown);
				break;
			case 1:
				Dialog.dismiss();
				new CustomDialog(OpinionActivity.this).builder().setTitle("意见反馈")
						.setMsg(message)
						.setPositiveButton("确   认", new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						}).show();

				break;
			case 2:
				Dialog.dismiss();

				new CustomDialog(OpinionActivity.this)
						.builder()
						.setTitle("很抱歉，操作失败")
						.setMsg("网络请求异常，请检查网络。")
						.setPositiveButton("确   认", new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						}).show();

				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key finishes the screen; the method returns false for every key, including
		// back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			this.finish();
			OpinionActivity.this
					.overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		return false;
	}
}
