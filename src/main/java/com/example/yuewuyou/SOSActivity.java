/*
 * Lists the user's emergency contacts. On create, the network is checked and a Data thread posts
 * the stored loginKey. Data fills list with maps of name and id from the response's data array.
 * The Handler then acts on codes: 3 binds the list through setData, 0 reports no data, 1 shows the
 * server's message, and 2 covers exceptions. A null response only shows a toast. Tapping a row
 * opens AddSOSActivity with that contact's name and id as extras.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.yuewuyou.adapter.SOSAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOSActivity extends Activity {
	private ListView sos_lv;// 联系人列表
	private ImageView back;//返回按钮

	private SOSAdapter myAdapter;// 数据适配器
	/**
	 * Reused by Data as the current row, replaced by a new map for each contact, and added to
	 * list.
	 */
	private HashMap<String, Object> map;// 哈希表
	/**
	 * Replaced wholesale by each successful fetch on the worker thread; setData reads it only
	 * after code 3.
	 */
	private ArrayList<Map<String, Object>> list;// 列表

	private String message;// 提示信息

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos);
		intView();
		intData();
		// setView only wires the back arrow; the request started by intData may already be
		// running.
		setView();
	}

	/*
	 * 获取数据
	 */
	private void intData() {
		if (NetUtils.checkNetWorkStatus(SOSActivity.this)) {
			Thread regThread = new Thread(new Data());
			regThread.start();
		} else {
			new CustomDialog(SOSActivity.this).builder().setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络。")
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
		}
	}

	/*
	 * 初始化控件
	 */
	private void intView() {
		back = (ImageView) findViewById(R.id.back);//返回
		sos_lv = (ListView) findViewById(R.id.sos_lv);
	}

	/*
	 * 设置数据
	 */
	protected void setData() {
		// Called only from case 3, which Data sends only after at least one contact was added, so
		// list is filled here.
		myAdapter = new SOSAdapter(SOSActivity.this, list);
		sos_lv.setAdapter(myAdapter);

		sos_lv.setOnItemClickListener(new OnItemClickListener() {// 响应Item

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ListView lv = (ListView) parent;
						// The cast relies on the rows being the HashMaps Data built, whose values
						// are all Strings, including id.
						@SuppressWarnings("unchecked")
						HashMap<String, String> lv_map = (HashMap<String, String>) lv
								.getItemAtPosition(position);
						Intent i = new Intent();
						i.putExtra("name", lv_map.get("name"));
						i.putExtra("id", lv_map.get("id"));
						i.setClass(SOSActivity.this, AddSOSActivity.class);
						startActivity(i);
					}
				});
	}
	
	private void setView(){
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
	}

	/*
	 * 获取紧急联系人接口
	 */
	class Data implements Runnable {
		public void run() {
			String url = "http://api.example:81/PHMP/appFindClientsByContact.action";
			HashMap<String, String> params = new HashMap<String, String>();
			// Uses the loginKey saved in SharedPreferences, or "" if none was ever stored.
			params.put("loginKey", SharedPreferencesUtils.getParam(
					SOSActivity.this, "loginKey", ""));// 密钥
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(url, params);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					if (obj.getString("status").equals("0")) {
						// A new list is built for each success. An empty array sends code 0 and
						// leaves the list view unbound. A missing "data" key throws JSONException
						// and ends as code 2.
						list = new ArrayList<Map<String, Object>>();
						JSONArray sq = obj.getJSONArray("data");
						if (sq != null && sq.length() != 0) {
							for (int i = 0; i < sq.length(); i++) {
								JSONObject jb = (JSONObject) sq.get(i);
								map = new HashMap<String, Object>();
								map.put("name", jb.getString("name"));// 联系人名称
								int id = jb.getInt("id");// 联系人id
								// The numeric id is stored as text, e.g. 17 becomes "17", so it
								// can be passed on as a String extra.
								map.put("id", String.valueOf(id));
								list.add(map);
							}
							msg.what = 3;
							handler.sendMessage(msg);
						} else {
							msg.what = 0;
							handler.sendMessage(msg);
						}
					} else {
						// Set before code 1 is sent, so case 1 can show the server's explanation.
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					runOnUiThread(new Runnable() {// 后台线程不能直接弹 Toast
						public void run() {
							Toast.makeText(SOSActivity.this, "网络错误，请稍后重试",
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

	/**
	 * Created on the main thread during construction, so setData and the dialogs run where views
	 * may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Toast.makeText(getApplicationContext(), "当前用户无数据",
						Toast.LENGTH_LONG).show();
				break;
			}
			case 1: {
				new CustomDialog(SOSActivity.this).builder()
						.setTitle("很抱歉，修改失败").setMsg(message)
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			}
			case 2: {
				new CustomDialog(SOSActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("网络请求异常，请核对网络。")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			}
			case 3: {// 绑定列表数据
				setData();
				break;
			}
			}
		}
	};

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes with the same animation as the back arrow; false is returned for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		return false;
	}
}
