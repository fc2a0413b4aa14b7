/*
 * Shows the SOS phone numbers stored for one client. On creation it reads the client id and name
 * from the launching intent, then posts the saved login key and that id to the server on a worker
 * thread and parses the JSON reply. The worker fills the shared list field and sends an outcome
 * code through the handler. The handler runs on the UI thread and either binds the list, shows the
 * empty add-button state, or opens an error dialog. The edit and add buttons open AddSOSActivity
 * with the id and name, plus the current list when editing.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.yuewuyou.adapter.SOSDetailsAdapter;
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

public class SOSDetailsActivity extends Activity {
	
	private ImageView back;
	private ListView sosdeta_lv;
	private LinearLayout sos_btn,add_btn;
	
	private SOSDetailsAdapter myAdapter;
	/**
	 * Written by the worker thread and read on the UI thread only after code 3 is handled. It
	 * stays null until a successful reply with a non-empty data array arrives.
	 */
	private ArrayList<Map<String, Object>> list;
	
	private HashMap<String, Object> map;
	private String URL = "http://server.example:81/PHMP/appFindClientSOS.action";
	
	private ImageView editor;
	private String message;
	private String id;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sosdetails);
		intView();
		intData();
		setView();
	}

	private void intData() {
		Intent i = getIntent();
		id = i.getStringExtra("id");
		name = i.getStringExtra("name");
		setData(id);
	}

	/**
	 * Starts the request only for a non-empty id. With no network a dialog is shown and nothing
	 * else happens, so the screen keeps its layout defaults.
	 */
	private void setData(String clientId) {
		if(!clientId.equals("")&&clientId.length()!=0){
			if(NetUtils.checkNetWorkStatus(this)){
				Thread regThread = new Thread(new Data());
				regThread.start();
			}else{
				new CustomDialog(SOSDetailsActivity.this).builder()
				.setTitle("很抱歉，操作失败").setMsg("由于网络异常，请您核对网络。")
				.setPositiveButton("确   认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
			}
		}
		
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		sosdeta_lv = (ListView) findViewById(R.id.sosdeta_lv);
		sos_btn = (LinearLayout) findViewById(R.id.sosdeta_btn);
		add_btn = (LinearLayout) findViewById(R.id.add_sos);
		editor = (ImageView) findViewById(R.id.sos_editor);
	}
	
	/**
	 * SOS数据处理
	 */
	class Data implements Runnable{
		/**
		 * Outcome codes sent to the handler are: 0 for an empty data array, 3 for at least one
		 * number, 4 for only blank numbers, 5 for logged in elsewhere, 1 for any other server
		 * failure with its msg, and 2 for any exception, including a missing data field.
		 */
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey",
					SharedPreferencesUtils.getParam(SOSDetailsActivity.this,
							"loginKey", ""));
			params.put("clientId", id);
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(URL, params);
				System.out.println("SOS："+data);
				// A null reply sends no message and only shows a toast on the UI thread, so the
				// views keep their current state.
				if(null!=data){
				JSONObject obj = new JSONObject(data);
				// Any status other than "0" carries a msg text, which is kept in the message field
				// for the case 1 dialog.
				if(obj.getString("status").equals("0")){
					list = new ArrayList<Map<String,Object>>();
					// 返回的SOS号码数据 data
					JSONArray sq = obj.getJSONArray("data");
					if(sq==null || sq.length()==0){
						msg.what = 0;
						handler.sendMessage(msg);
					}else{
						for (int i = 0; i < sq.length(); i++) {
							// 对应的选项对象
							JSONObject jb = (JSONObject) sq.get(i);
							// A fresh map is made per entry so each list row holds its own number,
							// and entries with an empty sosNumber are skipped. For example,
							// numbers "110", "" and "120" give a two-row list and code 3.
							map = new HashMap<String, Object>();
							if(!jb.getString("sosNumber").equals("")){
								map.put("sosNumber", jb.getString("sosNumber"));
								list.add(map);
							}
						}
						// 空号码不会加入列表，列表为空表示没有任何SOS号码
						if(list.isEmpty()){
							msg.what = 4;
							handler.sendMessage(msg);
						}else{
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}
				}else{
					message = obj.getString("msg");
					if(message.equals("已在其他地方登陆")){
						msg.what = 5;
						handler.sendMessage(msg);
					}else{
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SOSDetailsActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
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
	 * Runs on the UI thread for code 3. It hides the empty-state button, shows the list and edit
	 * icon, and builds a new adapter over the current list each time.
	 */
	protected void setData() {
		sos_btn.setVisibility(View.GONE);
		sosdeta_lv.setVisibility(View.VISIBLE);
		editor.setVisibility(View.VISIBLE);
		myAdapter = new SOSDetailsAdapter(this,list);
		sosdeta_lv.setAdapter(myAdapter);
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "当前用户无数据", Toast.LENGTH_LONG).show();
				break;
			case 1:
				new CustomDialog(SOSDetailsActivity.this).builder()
				.setTitle("很抱歉，修改失败").setMsg(message)
				.setPositiveButton("确   认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
				break;
			case 2:
				new CustomDialog(SOSDetailsActivity.this).builder()
				.setTitle("很抱歉，操作失败").setMsg("网络请求异常，请核对网络。")
				.setPositiveButton("确   认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
				break;
			case 3:
				setData();
				break;
			// Empty state: the SOS button becomes visible while the list and edit icon are hidden.
			case 4:
				sos_btn.setVisibility(View.VISIBLE);
				sosdeta_lv.setVisibility(View.GONE);
				editor.setVisibility(View.GONE);
				break;
			case 5:

				new CustomDialog(SOSDetailsActivity.this).builder()
				.setTitle("很抱歉，登录失败").setMsg("已在其他地方登陆")
				.setPositiveButton("确   认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(SOSDetailsActivity.this,LoginActivity.class);
						startActivity(i);
					}
				}).show();
				break;
			default:
				break;
			}
		}
	};
	
	private void setView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.keep1, 
						R.anim.uptodown);
			}
		});
		editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SOSDetailsActivity.this,AddSOSActivity.class);
				i.putExtra("type", "editor");
				i.putExtra("id", id);
				i.putExtra("name", name);
				// The list goes as a serializable extra, so the edit screen receives the numbers
				// currently shown.
				i.putExtra("list", list);
				startActivity(i);
			}
		});
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SOSDetailsActivity.this,AddSOSActivity.class);
				// Add mode sends no list, only the client id and name.
				i.putExtra("type", "add");
				i.putExtra("id", id);
				i.putExtra("name", name);
				startActivity(i);
			}
		});
	}
	
	
	//点击返回键关闭页面
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// 监控/拦截/屏蔽返回键
			if(keyCode==KeyEvent.KEYCODE_BACK){
				// 返回键
				finish();
				// The back key closes the page with the same transition as the back icon.
				overridePendingTransition(R.anim.keep1, 
						R.anim.uptodown);
			}
			return false;
		}
}
