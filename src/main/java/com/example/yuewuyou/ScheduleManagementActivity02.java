/*
 * Shows the schedule entries of one day, whose date arrives as the "date" intent extra in
 * yyyy-MM-dd form. onCreate starts a Data thread for page 1 and then binds the views. Every
 * background thread reports back through mHandler, which runs on the main thread and switches
 * between the no-data panel and the sliding list. Pull-down refresh and pull-up load-more go
 * through loadData, which replaces or extends the adapter's rows and keeps the shared page counter
 * in step with the pages the server has returned. The reply's status and count fields decide
 * between showing rows, an empty day, a server message or a re-login prompt.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.adapter.MyListAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.delete.XSlideListView;
import com.example.yuewuyou.view.delete.XSlideListView.IXListViewListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 某天日程详情Activity
 */
public class ScheduleManagementActivity02 extends Activity {

	private static final String TAG = "ScheduleManagementActivity02";
	private RelativeLayout rl_nodata;
	private TextView tv_month, tv_day;
	/**
	 * Rows parsed by Data for the first page; initListView wraps them in a new adapter, and later
	 * refreshes and load-mores change mAdapter.List instead of this field.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Scratch map shared by all loaders and reassigned for every parsed entry, so each row in a
	 * list keeps its own map and earlier rows are not overwritten.
	 */
	private HashMap<String, Object> map;
	private ImageView iv_back,iv_add;
	private TextView tv_title;
	private XSlideListView listView;
	
    private MyListAdapter mAdapter;
    /**
     * These codes sit apart from the 0 to 5 status codes handled by mHandler, so the two kinds of
     * message cannot clash.
     */
    private static final int LOAD_DATA_FINISH = 10; // 加载更多数据完成
    private static final int REFRESH_DATA_FINISH = 11; // 刷新数据完成
    private LayoutInflater mInflater;
	
	private String dateString;
	/**
	 * Last page merged into the list: Data and refresh reset it to 1, and load-more raises it only
	 * when the requested page brought entries, so the next request always asks for page + 1.
	 */
	private int page = 1;
	/**
	 * Every request posts the day, the page number and the stored loginKey to this address.
	 */
	String megurl = "http://www.calendar-service.example:81/PHMP/appFindCalendarsByDay.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedetails);
		ExitApplication.getInstance().addActivity(this);
		// Starting the request before initView works because mHandler handles messages on the main
		// thread, which only reaches them after onCreate has returned and the views are bound.
		intData();
		initView();
		initEvent();
	}

	/**
	 * Runs for message 1 once Data has filled list: it hides the no-data panel and binds a fresh
	 * adapter, which later refresh and load-more messages then edit in place.
	 */
	protected void initListView() {
		rl_nodata.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		mAdapter = new MyListAdapter(this, list);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Reads the day again and runs Data on a new thread when NetUtils reports a network; otherwise
	 * it only shows an alert whose button just closes it.
	 */
	private void intData() {
		dateString = getIntent().getStringExtra("date");
		if (NetUtils.checkNetWorkStatus(this)) {
			Thread regThread = new Thread(new Data());
			regThread.start();
		} else {
			new CustomDialog(this).builder().setTitle("很抱歉，操作失败").setMsg("由于网络异常，请您核对网络。")
					.setPositiveButton("确   认", new OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
		}
	}

	private void initEvent() {
		// Tapping the no-data panel retries the whole first-page load.
		rl_nodata.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intData();
			}
		});
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
		iv_add.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScheduleManagementActivity02.this,ProgramEditingActivity.class);
				// Opens the editor with an empty title extra; onResume reloads this day if the
				// addtype preference reads true when the screen comes back.
				i.putExtra("title", "");
				startActivity(i);
			}
			
		});
		listView.setPullLoadEnable(true); // 启用“上拉加载更多”功能
		listView.setXListViewListener(new IXListViewListener() {
            
            		@Override
            		public void onRefresh() {
                			// Type 0 reloads page 1 and replaces the rows; type 1 fetches the next
                			// page and appends it.
                			loadData(0);
            		}
            		@Override
            		public void onLoadMore() {
                			loadData(1);
            		}
        		});
	}
	private void initView() {
		mInflater = getLayoutInflater();
		tv_month = (TextView) findViewById(R.id.tv_month);
		tv_day = (TextView) findViewById(R.id.tv_day);
		listView = (XSlideListView) findViewById(R.id.SDListView);
		iv_back = (ImageView) findViewById(R.id.left_btn);
		iv_add = (ImageView) findViewById(R.id.right_btn);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_nodata = (RelativeLayout) findViewById(R.id.rl_nodata);
		tv_title.setText("日程管理");
	
		// format is a field initializer, so it already exists here; a date that does not match
		// yyyy-MM-dd lands in the catch and leaves both labels unset.
		try {
			Date date = format.parse(dateString);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar months count from 0, so a day in March gives MONTH 2, which is shown as
			// 03月.
			tv_month.setText(pad(calendar.get(Calendar.MONTH) + 1) + "月");
			tv_day.setText(pad(calendar.get(Calendar.DATE)) + "日");
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e(dateString, "时间格式化错误!");
		}
	}
	/**
	 * Left-pads to two digits: 7 becomes "07", while 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Created on the main thread, so messages sent from the loader threads are handled there and
	 * may safely touch the views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Both indicators stop for every message, so an error reply also ends a pending pull.
			listView.stopRefresh();
			listView.stopLoadMore();
			switch (msg.what) {
				// The server reported no entries for the day, so the list is hidden behind the
				// no-data panel.
				case 0:
					rl_nodata.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					break;
				case 1:
					initListView();
					break;
				case 2:
					// Shows the server's own message or the fallback network text placed in
					// msg.obj.
					Toast.makeText(getApplicationContext(), msg.obj + "", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Log.i("滑动删除", "成功");
					break;
				// Any exception during the request or JSON parsing ends up here.
				case 4:
					new CustomDialog(ScheduleManagementActivity02.this).builder().setTitle("很抱歉，操作失败").setMsg("网络异常，请检查网络设置！")
					.setPositiveButton("确   认", new OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
					break;
				// The server says the account is logged in elsewhere; confirming the dialog opens
				// LoginActivity.
				case 5:
					new CustomDialog(ScheduleManagementActivity02.this).builder().setTitle("很抱歉，操作失败").setMsg("已在其他地方登陆")
					.setPositiveButton("确   认", new OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent i =new Intent(ScheduleManagementActivity02.this,LoginActivity.class);
							startActivity(i);
						}
					}).show();
					break;
				
				case LOAD_DATA_FINISH://在获取更多数据
					// A null adapter means no first page was ever bound, so extra rows are
					// dropped; an empty list still stops the footer below.
					if (mAdapter != null) {
						List<Map<String, Object>> _List = (List<Map<String, Object>>) msg.obj;
						mAdapter.List.addAll(_List);
						mAdapter.notifyDataSetChanged();
					}
					listView.stopLoadMore();
					break;
				case REFRESH_DATA_FINISH://刷新
					if (mAdapter != null) {
						List<Map<String, Object>> _List = (List<Map<String, Object>>) msg.obj;
						// Replaces the whole list instead of appending, so refreshed rows do not
						// repeat the old ones.
						mAdapter.List = _List;
						mAdapter.notifyDataSetChanged();
					}
					listView.stopRefresh();
					break;
			}
		};
	};
	/**
	 * 下拉刷新，或者是读取下一页数据
	 * @param type 0 刷新，1 读取下一页
	 */
	 protected void loadData(final int type) {
		new Thread() {
	            // This initializer runs when the thread object is built, on the caller's thread;
	            // msg serves only the empty and error paths, since successful loads obtain their
	            // own message.
	            Message msg = mHandler.obtainMessage();
	            @Override
	            public void run() {
	                 switch (type) {
					case 0:
						List<Map<String, Object>> _List = new ArrayList<Map<String, Object>>();
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("day", dateString);
						params.put("page","1");
						params.put("loginKey",SharedPreferencesUtils.getParam(ScheduleManagementActivity02.this, "loginKey", ""));
						try {
							String data = UrlPost.urlpost(megurl, params);
							System.out.println(data);
							if (data != null) {
								JSONObject obj = new JSONObject(data);
								// Status "0" means success, and count "0" within it means the day
								// has no entries.
								if (obj.getString("status").equals("0")) {
									if (obj.getString("count").equals("0")) {
										// An empty refresh switches to the no-data panel instead
										// of clearing the adapter.
										msg.what = 0;
										mHandler.sendMessage(msg);
									} else {
										JSONArray jsonArray = obj.getJSONArray("data");
										for (int i = 0; i < jsonArray.length(); i++) {
											map = new HashMap<String, Object>();
											JSONObject object = jsonArray.getJSONObject(i);
											map.put("id", object.getInt("id"));
											map.put("category",object.getString("category"));
											map.put("content",object.getString("content"));
											map.put("start",object.getString("start"));
											map.put("end",object.getString("end"));
											map.put("title",object.getString("title"));
											map.put("userId",object.getInt("userId"));
											_List.add(map);
										}
										// Back at page 1, so the next load-more asks for page 2.
										page = 1;
										Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
										mHandler.sendMessage(_Msg);
									}
								}else{
									String msgstr = obj.getString("msg");
									// Only this exact server text leads to the re-login dialog;
									// any other text is shown as a toast.
									if(msgstr .equals("已在其他地方登陆")){
											msg.what = 5;
											mHandler.sendMessage(msg);
									}else{
											msg.what = 2;
											msg.obj = msgstr;
											mHandler.sendMessage(msg);
									}
								}
							} else {
								msg.what = 2;
								msg.obj = "网络错误，请稍后重试";
								mHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure, including a missing JSON key in one entry, discards the
							// whole page and shows the network dialog.
							msg.what = 4;
							mHandler.sendMessage(msg);
						}
						break;
					case 1:
						List<Map<String, Object>> _List1 = new ArrayList<Map<String, Object>>();
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("day", dateString);
						// For example, after two loaded pages page is 2, so this requests page 3.
						param.put("page", String.valueOf(page + 1));
						param.put("loginKey", SharedPreferencesUtils.getParam(ScheduleManagementActivity02.this, "loginKey", ""));
						try {
							String data = UrlPost.urlpost(megurl, param);
							System.out.println(data);
							if (data != null) {
								JSONObject obj = new JSONObject(data);
								if (obj.getString("status").equals("0")) {
									if (obj.getString("count").equals("0")) {
										// An empty next page is still sent as an empty list so the
										// handler stops the footer, and page stays unchanged.
										mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_FINISH, _List1));
									} else {
										JSONArray jsonArray = obj.getJSONArray("data");
										for (int i = 0; i < jsonArray.length(); i++) {
											map = new HashMap<String, Object>();
											JSONObject object = jsonArray.getJSONObject(i);
											map.put("id", object.getInt("id"));
											map.put("category",object.getString("category"));
											map.put("content",object.getString("content"));
											map.put("start",object.getString("start"));
											map.put("end",object.getString("end"));
											map.put("title",object.getString("title"));
											map.put("userId",object.getInt("userId"));
											_List1.add(map);
										}
										// Counted only after the page has been parsed in full, so
										// a failed load-more can be retried for the same page.
										page = page + 1;
										Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List1);
										mHandler.sendMessage(_Msg);
									}
								}else{
									String msgstr = obj.getString("msg");
									if(msgstr .equals("已在其他地方登陆")){
											msg.what = 5;
											mHandler.sendMessage(msg);
									}else{
											msg.what = 2;
											msg.obj = msgstr;
											mHandler.sendMessage(msg);
									}
								}
							} else {
								msg.what = 2;
								msg.obj = "网络错误，请稍后重试";
								mHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.what = 4;
							mHandler.sendMessage(msg);
						}
						break;
					}
	                 try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	        }.start();
	}
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 // Reloads only when the addtype preference is "true", and resets it first so that one
		 // change causes a single reload.
		 if(SharedPreferencesUtils.getParam(this, "addtype", "").equals("true")){
			 SharedPreferencesUtils.setParam(this, "addtype", "false");
			 if (NetUtils.checkNetWorkStatus(this)) {
				 System.out.println(dateString);
				Thread regThread = new Thread(new Data());
				regThread.start();
				} else {
					new CustomDialog(this).builder().setTitle("很抱歉，操作失败").setMsg("由于网络异常，请您核对网络。")
							.setPositiveButton("确   认", new OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							}).show();
				}
			
			// altertype is set to true after each such reload, whether or not a network was
			// available.
			SharedPreferencesUtils.setParam(this, "altertype", "true");
		 }
	}
	
	/**
	 * 请求数据
	 */
	class Data implements Runnable {

		private String message;

		@Override
		public void run() {
			// Requests page 1 and rebuilds the shared list from scratch; message 1 tells the
			// handler to bind it, and message 0 shows the no-data panel.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("day", dateString);
			params.put("page","1");
			params.put("loginKey",SharedPreferencesUtils.getParam(ScheduleManagementActivity02.this, "loginKey", ""));
			Message msg = mHandler.obtainMessage();
			try {
				String data = UrlPost.urlpost(megurl, params);
				System.out.println(data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					if (obj.getString("status").equals("0")) {
						// A new list is created only on a success status, so an error reply leaves
						// the rows already on screen untouched.
						list = new ArrayList<Map<String, Object>>();
						if (obj.getString("count").equals("0")) {
							msg.what = 0;
							mHandler.sendMessage(msg);
						} else {
							JSONArray jsonArray = obj.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								map = new HashMap<String, Object>();
								JSONObject object = jsonArray.getJSONObject(i);
								map.put("id", object.getInt("id"));
								map.put("category",object.getString("category"));
								map.put("content",object.getString("content"));
								map.put("start",object.getString("start"));
								map.put("end",object.getString("end"));
								map.put("title",object.getString("title"));
								map.put("userId",object.getInt("userId"));
								list.add(map);
							}
							// Resets paging so that a later load-more continues from page 2.
							page = 1;
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} else {
						message = obj.getString("msg");
						if(message .equals("已在其他地方登陆")){
							msg.what = 5;
							mHandler.sendMessage(msg);
						}else{
							msg.what = 2;
							msg.obj = message;
							mHandler.sendMessage(msg);
						}
					}
				} else {
					Toast.makeText(ScheduleManagementActivity02.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Used by initView; as a field initializer it exists before onCreate runs.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {//捕获返回键
		 // Back finishes with the same slide-down animation as the back arrow; the method returns
		 // false for every key.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {  
            finish();
            overridePendingTransition(R.anim.keep1, R.anim.uptodown); 
		 }  
		 return false;  
	 }  
}
