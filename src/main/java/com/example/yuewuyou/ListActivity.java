/*
 * Shows today's calendar entries as a paged list, fetched by POST with the day, a page number and
 * the stored loginKey. Background threads do the network and JSON work and post results to two
 * Handlers on the main thread. handler switches between the tips text and the list and shows error
 * dialogs or toasts, while mHandler replaces or appends adapter rows after pull-to-refresh or
 * load-more. The first load in Data must succeed with code 1 before refresh or load-more can
 * change anything, because mHandler only updates an adapter that already exists.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.adapter.MyListAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.delete.XSlideListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 我的安排
public class ListActivity extends Activity {

	private XSlideListView mListView;

	/**
	 * Last page number loaded; load-more asks for page + 1 and raises it only after a non-empty
	 * page arrives, so after pages 1 and 2 the next request asks for page 3.
	 */
	private int page = 1;

	private TextView tv_tips;

	private LayoutInflater mInflater;

	private MyListAdapter mAdapter;

	/**
	 * Rows built by Data on a worker thread and handed to a new adapter in initListView on the
	 * main thread; each row holds id, category, content, start, end, title and userId.
	 */
	private List<Map<String, Object>> list;

	private HashMap<String, Object> map;

	/**
	 * Server msg text written by worker threads just before they send code 4 or 7; the code 7
	 * dialog reads it on the main thread.
	 */
	private String message;
	/**
	 * what codes for mHandler only, kept apart from the 0–7 codes that handler switches on.
	 */
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;
	String megurl = "http://www.calendar-service.example:81/PHMP/appFindCalendarsByDay.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before intData and initEvent, because both use the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initView();
		intData();
		initEvent();
	}

	private void initEvent() {
		// The tips text is visible only when there is no data, so tapping it retries the first
		// load.
		tv_tips.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intData();
			}
		});
		// Each pull callback checks the network first; when offline it stops its own spinner,
		// since no thread runs to send a stopping message.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new XSlideListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if (NetUtils.checkNetWorkStatus(ListActivity.this)) {
					// type 0 reloads page 1 and replaces the rows; type 1 below fetches the next
					// page and appends.
					loadData(0);
				} else {
					mListView.stopRefresh();
					new CustomDialog(ListActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络。")
							.setPositiveButton("确   认",
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).show();
				}
			}

			@Override
			public void onLoadMore() {
				if (NetUtils.checkNetWorkStatus(ListActivity.this)) {
					loadData(1);
				} else {
					mListView.stopLoadMore();
					new CustomDialog(ListActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络。")
							.setPositiveButton("确   认",
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).show();
				}
			}
		});
	}

	/**
	 * With a network, runs the first load on a new thread; without one it only shows a dialog and
	 * leaves the views unchanged.
	 */
	private void intData() {
		if (NetUtils.checkNetWorkStatus(ListActivity.this)) {
			Thread regThread = new Thread(new Data());
			regThread.start();
		} else {
			new CustomDialog(ListActivity.this).builder().setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络。")
					.setPositiveButton("确   认", new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					}).show();
		}

	}

	private void initView() {
		mListView = (XSlideListView) findViewById(R.id.xListView);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		mInflater = getLayoutInflater();
	}

	/**
	 * Builds a new adapter over list on every first load, so rows added earlier by refresh or
	 * load-more are dropped.
	 */
	protected void initListView() {
		tv_tips.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mAdapter = new MyListAdapter(ListActivity.this, list);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Runs on the main thread and stops both spinners before anything else, so a failed request
	 * never leaves one spinning. Codes: 0 empty day, 1 rows ready, 4 logged in elsewhere, 5 toast
	 * of msg.obj, 7 server message dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			switch (msg.what) {
			case 0:
				tv_tips.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case 1:
				initListView();
				break;
			case 2:
				tv_tips.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case 7:
				new CustomDialog(ListActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg(message)
						.setPositiveButton("确   认", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
							}
						}).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				new CustomDialog(ListActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("已在其他地方登录！")
						.setPositiveButton("确   认", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Confirming opens LoginActivity without finishing this activity.
								Intent i = new Intent(ListActivity.this,
										LoginActivity.class);
								startActivity(i);
							}
						}).show();
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Applies refresh and load-more results to the existing adapter; if no adapter exists yet, the
	 * results are dropped but the spinner is still stopped.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_DATA_FINISH:
				if (mAdapter != null) {
					// Appends the page's rows; an empty list from a count of "0" only stops the
					// spinner.
					mAdapter.List.addAll((List<Map<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
				}
				mListView.stopLoadMore();
				break;

			case REFRESH_DATA_FINISH:
				if (mAdapter != null) {
					// Refresh swaps in the new list reference instead of copying its rows.
					mAdapter.List = (List<Map<String, Object>>) msg.obj;
					mAdapter.notifyDataSetChanged();
				}
				mListView.stopRefresh();
				break;
			}
		};
	};

	// 重新加载数据
	protected void loadData(final int type) {
		new Thread() {
			// One handler message per thread, filled in and sent on whichever error or status path
			// the request takes.
			Message msg = handler.obtainMessage();

			@SuppressWarnings("unchecked")
			public void run() {
				switch (type) {
				case 0:
					List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
					HashMap<String, String> params = new HashMap<String, String>();
					// Today's date in the device's default time zone, formatted as year-month-day.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String date = sdf.format(new Date());
					params.put("day", date);
					params.put("page", "1");
					params.put("loginKey", SharedPreferencesUtils.getParam(ListActivity.this, "loginKey", ""));
					try {
						String data = UrlPost.urlpost(megurl, params);
						System.out.println(data);
						if (data != null) {
							JSONObject obj = new JSONObject(data);
							String status = obj.getString("status");
							// A status of "0" means success and any other status carries a msg;
							// count is compared as a string.
							if (status.equals("0")) {
								if (obj.getString("count").equals("0")) {
									// When a refresh finds no rows, handler hides the list and
									// shows the tips, instead of emptying the adapter.
									msg.what = 0;
									handler.sendMessage(msg);
								} else {
									JSONArray jsonArray = obj
											.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++) {
										map = new HashMap<String, Object>();
										JSONObject object = jsonArray
												.getJSONObject(i);
										map.put("id", object.getInt("id"));
										map.put("category",
												object.getString("category"));
										map.put("content",
												object.getString("content"));
										map.put("start",
												object.getString("start"));
										map.put("end", object.getString("end"));
										map.put("title",
												object.getString("title"));
										map.put("userId",
												object.getInt("userId"));

										dataList.add(map);
									}
									// Refresh resets page to 1, so the next load-more asks for
									// page 2.
									page = 1;
									Message msg1 = mHandler.obtainMessage(
											REFRESH_DATA_FINISH, dataList);
									mHandler.sendMessage(msg1);
								}
							} else {
								message = obj.getString("msg");
								// This exact server message leads to the re-login dialog (code 4);
								// any other message is shown by the code 7 dialog.
								if (message.equals("已在其他地方登陆")) {
									msg.what = 4;
									handler.sendMessage(msg);
								} else {
									msg.what = 7;
									handler.sendMessage(msg);
								}
							}
						} else {
							// Toast must be shown on the UI thread
							msg.what = 5;
							msg.obj = "网络错误，请稍后重试";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Any exception here, including a missing JSON key or a malformed reply,
						// ends in the same toast as a null response.
						e.printStackTrace();
						msg.what = 5;
						msg.obj = "网络错误，请稍后重试";
						handler.sendMessage(msg);
					}
					break;
				case 1:
					List<Map<String, Object>> dataList1 = new ArrayList<Map<String, Object>>();
					HashMap<String, String> param = new HashMap<String, String>();
					SimpleDateFormat sd = new SimpleDateFormat(
							"yyyy-MM-dd");
					String time = sd.format(new Date());
					param.put("day", time);
					// Asks for the page after the last one loaded, e.g. page 3 when page is 2.
					param.put("page", String.valueOf(page + 1));
					param.put("loginKey", SharedPreferencesUtils.getParam(ListActivity.this, "loginKey", ""));
					try {
						String data = UrlPost.urlpost(megurl, param);
						System.out.println(data);
						if (data != null) {
							JSONObject obj = new JSONObject(data);
							String status = obj.getString("status");
							if (status.equals("0")) {
								// No more rows: the empty list is still sent so mHandler stops the
								// spinner, and page stays unchanged, so the next attempt asks for
								// the same page.
								if (obj.getString("count").equals("0")) {
									mHandler.sendMessage(mHandler.obtainMessage(
											LOAD_DATA_FINISH, dataList1));
								} else {
									JSONArray jsonArray = obj
											.getJSONArray("data");
									for (int i = 0; i < jsonArray.length(); i++) {
										map = new HashMap<String, Object>();
										JSONObject object = jsonArray
												.getJSONObject(i);
										map.put("id", object.getInt("id"));
										map.put("category",
												object.getString("category"));
										map.put("content",
												object.getString("content"));
										map.put("start",
												object.getString("start"));
										map.put("end", object.getString("end"));
										map.put("title",
												object.getString("title"));
										map.put("userId",
												object.getInt("userId"));

										dataList1.add(map);
									}
									// Raised on the worker thread, and only once the page's rows
									// have been parsed.
									page += 1;
									Message msg2 = mHandler.obtainMessage(
											LOAD_DATA_FINISH, dataList1);
									mHandler.sendMessage(msg2);
								}
							} else {
								message = obj.getString("msg");
								if (message.equals("已在其他地方登陆")) {
									msg.what = 4;
									handler.sendMessage(msg);
								} else {
									msg.what = 7;
									handler.sendMessage(msg);
								}
							}
						} else {
							// Toast must be shown on the UI thread
							msg.what = 5;
							msg.obj = "网络错误，请稍后重试";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = 5;
						msg.obj = "网络错误，请稍后重试";
						handler.sendMessage(msg);
					}
					break;

				default:
					break;
				}
			}

		}.start();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The addtype flag is reset to "false" before reloading, so each "true" triggers exactly
		// one first load, done the same way as intData.
		if(SharedPreferencesUtils.getParam(this, "addtype", "").equals("true")){
			SharedPreferencesUtils.setParam(this, "addtype", "false");
			if (NetUtils.checkNetWorkStatus(ListActivity.this)) {
				Thread regThread = new Thread(new Data());
				regThread.start();
			} else {
				new CustomDialog(ListActivity.this).builder().setTitle("很抱歉，操作失败")
						.setMsg("由于网络异常，请您核对网络。")
						.setPositiveButton("确   认", new View.OnClickListener() {
							@Override
							public void onClick(View view) {

							}
						}).show();
			}
		}
		
	}

	/**
	 * First load of page 1: fills list and sends code 1 so handler builds the adapter, or sends 0
	 * when the day has no entries.
	 */
	class Data implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			params.put("day", date);
			params.put("page", "1");
			params.put("loginKey", SharedPreferencesUtils.getParam(ListActivity.this, "loginKey", ""));
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(megurl, params);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					if (status.equals("0")) {
						// A new list is made on every successful reply, before the count check, so
						// an empty day leaves list empty rather than holding stale rows.
						list = new ArrayList<Map<String, Object>>();
						if (obj.getString("count").equals("0")) {
							msg.what = 0;
							handler.sendMessage(msg);
						} else {
							JSONArray jsonArray = obj.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								map = new HashMap<String, Object>();
								JSONObject object = jsonArray.getJSONObject(i);
								map.put("id", object.getInt("id"));
								map.put("category", object.getString("category"));
								map.put("content", object.getString("content"));
								map.put("start", object.getString("start"));
								map.put("end", object.getString("end"));
								map.put("title", object.getString("title"));
								map.put("userId", object.getInt("userId"));

								list.add(map);
							}
							// Resets paging so load-more continues from page 2 after a first load.
							page = 1;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					} else {
						message = obj.getString("msg");
						if (message.equals("已在其他地方登陆")) {
							msg.what = 4;
							handler.sendMessage(msg);
						} else {
							msg.what = 7;
							handler.sendMessage(msg);
						}
					}
				} else {
					// Toast must be shown on the UI thread
					msg.what = 5;
					msg.obj = "网络错误，请稍后重试";
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 5;
				msg.obj = "网络错误，请稍后重试";
				handler.sendMessage(msg);
			}
		}
	}

}
