/*
 * Shows either heart-rate or temperature records, grouped by date in a pull-to-refresh expandable
 * list, plus a drag-out side grid of contacts; the "MOREKEY" intent extra picks which query runs.
 * Worker threads post the server's results to mHandler as message codes: 0 for no data, 1 for a
 * list of date groups, 2 for error text, and 6 for a successful person switch, which reloads page
 * 1. All pages append into the shared groups list, so every page-1 reload clears it first. The
 * page counter k, the total pageCount and the time filter timeTag are shared by refresh,
 * load-more, person switching and onResume.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.adapter.ExpandableListAdapter;
import com.example.yuewuyou.adapter.MainAdapter;
import com.example.yuewuyou.model.ExpandLisetViewChildItemModel;
import com.example.yuewuyou.model.ExpandListViewGroupItemModel;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.DragLayout;
import com.example.yuewuyou.view.PullableExpandableListView;
import com.example.yuewuyou.view.pullableview.PullToRefreshLayout;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** 更多Activity */
public class MoreDataActivity extends Activity implements View.OnClickListener {
	/**
	 * Shown in place of the refresh layout when a query returns no records or fails (handler codes
	 * 0 and 2).
	 */
	private RelativeLayout iv_nodata;
	/**
	 * Refers to the same view as the local ptrl in initView, since both are looked up by
	 * R.id.refresh_view.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;
	/** 返回键 */
	private ImageView iv_back;
	/** 右上角键 */
	private ImageView iv_right;
	/** 标题 */
	private TextView tv_title;
	/** 请求的标题名称 */
	private String title_text;
	/** 分组的ListView */
	private PullableExpandableListView expandableListView;
	/**
	 * Stays null until setGvAdapter runs; grid item clicks can only happen after that, because the
	 * grid has no items before then.
	 */
	private MainAdapter mAdapter;
	/** 第二个图标，弹出菜单栏 */
	private ImageView iv_secondright;
	/** 拖动布局 */
	private DragLayout mDragLayout;
	/** gridview **/
	private GridView gv;
	/** gridview内容 **/
	private List<Map<String, Object>> gvList;
	/** 填充到gridview的hashmap格式数据 **/
	private HashMap<String, Object> map;
	/** 发起获取数据的请求 */
    private Thread getLeftDataThread;
    /** 心率默认请求的url */
    private String MoreHeartURL = "http://api.health.example:81/PHMP/appFindExceptionProcessing.action";
    /** 请求更多心率数据的线程 */
    private Thread moreThread;
    /** 请求更多温度数据的线程 */
    private Thread moreTeamThread;
    /** 温度默认请求的url */
    private String MoreTeampURL = "http://api.health.example:81/PHMP/appFindTemperature.action";
    /** 上一次请求的时间标记 */
    private String timeTag = "more";
    /** 点击的人的id */
    private String id;
    /** ****************查询包含日期的变量 **********************************/
    private String page, startTime, endTime;
    /** 上拉加载的下一页页数 */
    int k = 2;
    /** 总页数 */
    private String pageCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moredata);
		// initView must run first, because initData writes to tv_title and initEvent attaches
		// listeners to views that initView looks up.
		initView();
		initData();
		initEvent();
	}

	/**
	 * 动画
	 * 
	 * @param percent
	 */
	private void animate(float percent) {
		// Maps drag progress from 0 (closed) to 1 (open): the main panel shrinks from scale 1 to
		// 0.7, and the left panel slides in from minus width/2.2 to 0, scales from 0.5 to 1 and
		// fades in. For example, with width 440 at percent 0.5 the left panel sits at -200 + 100 =
		// -100, its scale is 0.75 and the main panel's scale is 0.85.
		ViewGroup vg_left = mDragLayout.getVg_left();
		ViewGroup vg_main = mDragLayout.getVg_main();
		ViewHelper.setScaleX(vg_main, 1 - percent * 0.3f);
		ViewHelper.setScaleY(vg_main, 1 - percent * 0.3f);
		ViewHelper.setTranslationX(vg_left, -vg_left.getWidth() / 2.2f + vg_left.getWidth() / 2.2f * percent);
		ViewHelper.setScaleX(vg_left, 0.5f + 0.5f * percent);
		ViewHelper.setScaleY(vg_left, 0.5f + 0.5f * percent);
		ViewHelper.setAlpha(vg_left, percent);
	}

	private void initEvent() {
		iv_back.setOnClickListener(this);
		iv_right.setOnClickListener(this);
		iv_secondright.setOnClickListener(this);
		// Returning true consumes the click, so groups that the handler expanded cannot be
		// collapsed by tapping them.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		mDragLayout.setDragListener(new DragLayout.DragListener() {

			@Override
			public void onOpen() {
				// Scrolls the contact grid to a random position from 0 to 29 each time the menu
				// opens.
				gv.smoothScrollToPosition(new Random().nextInt(30));
			}

			@Override
			public void onClose() {

			}

			@Override
			public void onDrag(float percent) {
				animate(percent);
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				// Clears the old person's groups first, because handler code 1 appends to groups
				// instead of replacing them.
				if (groups != null && mExpandableListAdapter != null) {
					groups.clear();
					mExpandableListAdapter.notifyDataSetChanged();
				}
				mAdapter.setSelection(position);
				mAdapter.notifyDataSetChanged();
				// Stored in a field that ChangeUserDataWithId reads on its worker thread; k goes
				// back to 2 because the follow-up reload after code 6 fetches page 1.
				id = gvList.get(position).get("id").toString();
				k = 2;
				if (NetUtils.checkNetWorkStatus(MoreDataActivity.this)) {
					Thread regThread = new Thread(new ChangeUserDataWithId());
					regThread.start();
				} else {
					Toast.makeText(getApplicationContext(), "网络异常，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initData() {
		title_text = getIntent().getStringExtra("MOREKEY");
		tv_title.setText(title_text);
		// When no time filter is saved, page 1 is loaded here with the default timeTag; otherwise
		// onResume, which runs right after onCreate, loads it with the saved filter, so only one
		// initial query is made.
		String tag = SharedPreferencesUtils.getParam(this, "click", "");// 已选择时间标记时由onResume查询
		if (tag.equals("") && title_text.equals("心率")) {
			getMoreHeartdata(MoreHeartURL, "1", timeTag);
		} else if (tag.equals("") && title_text.equals("温度")) {
			getMoreTeamputerature(MoreTeampURL, "1", timeTag);
		}
		// The contact grid is loaded whichever query branch ran.
		setLeftGvData();
	}

	private void initView() {
		mPullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		gv = (GridView) findViewById(R.id.menu_gv);
		WindowManager wm = getWindowManager();
		// Sets the side grid to two thirds of the screen width; for example, 1080 pixels gives
		// 720.
		int width = wm.getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) gv.getLayoutParams(); // 取控件gv当前的布局参数
		linearParams.width = width * 2 / 3;
		gv.setLayoutParams(linearParams);
		mDragLayout = (DragLayout) findViewById(R.id.draglayout);
		iv_right = (ImageView) findViewById(R.id.iv_righticon);
		iv_secondright = (ImageView) findViewById(R.id.iv_secondrighticon);
		iv_nodata = (RelativeLayout) findViewById(R.id.iv_nodata);
		PullToRefreshLayout ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		ptrl.setOnRefreshListener(new MyListener());
		expandableListView = (PullableExpandableListView) findViewById(R.id.el_content);
		iv_back = (ImageView) findViewById(R.id.iv_backicon);
		tv_title = (TextView) findViewById(R.id.tv_midddletitle);
	}

	/**
	 * 获取更多心率数据
	 * 
	 * @param tag
	 * @param path
	 */
	private void getMoreHeartdata(final String path, String... tag) {
		// The tag varargs are positional: tag[0] is the page number and tag[1] is the time flag.
		// tag[2] and tag[3] are sent as startTime and endTime only when exactly four values are
		// given and the flag is "else". Callers always pass at least two values.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("loginKey", SharedPreferencesUtils.getParam(this, "loginKey", ""));
		params.put("page", tag[0]);
		if (tag.length == 4) {
			if (tag[1].equals("else")) {
				params.put("startTime", tag[2]);
				params.put("endTime", tag[3]);
			}
		}
		params.put("exceptionFlag", tag[1]);
		params.put("exceptionType", "0");
		Log.i(path, params.toString());
		moreThread = new Thread(new Runnable() {
			ArrayList<ExpandLisetViewChildItemModel> childItemModels = new ArrayList<ExpandLisetViewChildItemModel>();
			ArrayList<ExpandListViewGroupItemModel> groupItemModels = new ArrayList<ExpandListViewGroupItemModel>();

			@Override
			public void run() {
				try {
					// Runs on the worker thread. pageCount is written from here and later read on
					// the main thread by onLoadMore.
					String res = UrlPost.urlpost(path, params);
					Log.i("getMoredata", res);
					JSONObject jsonObject = new JSONObject(res);
					Message msg = new Message();
					String status = jsonObject.getString("status");
					// If status is neither "0" nor "1", msg.what stays 0 and obj stays null, so
					// the handler shows the no-data view. The same happens when allCount is above
					// 0 but the data array is empty.
					if (status.equals("0")) {
						int allCount = jsonObject.getInt("allCount");
						if (allCount > 0) {
							pageCount = jsonObject.getString("pageCount");
							JSONArray array = jsonObject.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String date = object.getString("key");
								// A fresh child list for each date group, so groups never share
								// their children.
								childItemModels = new ArrayList<ExpandLisetViewChildItemModel>();// 每组自己的子项
								JSONArray jsonArray = object.getJSONArray("value");
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject jsonobj = jsonArray.getJSONObject(j);
									String time = jsonobj.getString("time");
									String value = jsonobj.getString("exceptionData");
									childItemModels.add(new ExpandLisetViewChildItemModel("心率", value, time, R.drawable.graph));
								}
								// msg.obj is set again on every pass, but it always refers to the
								// same growing list, so after the loop it holds every date group.
								msg.what = 1;
								groupItemModels.add(new ExpandListViewGroupItemModel(date, childItemModels));
								msg.obj = groupItemModels;
							}
						} else if (allCount == 0) {
							msg.what = 0;
						}
					} else if (status.equals("1")) {
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
				}
			}
		});
		moreThread.start();
	}

	/**
	 * 获取更多温度数据
	 * 
	 * @param tag
	 * @param path
	 */
	private void getMoreTeamputerature(final String path, String... tag) {
		// Builds the same kind of request as getMoreHeartdata, but the flag is sent under
		// "temperatureFlag", no exceptionType is sent, and each child's value comes from
		// "abouttemperature".
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("loginKey", SharedPreferencesUtils.getParam(this, "loginKey", ""));
		params.put("page", tag[0]);
		if (tag.length == 4) {
			if (tag[1].equals("else")) {
				params.put("startTime", tag[2]);
				params.put("endTime", tag[3]);
			}
		}
		params.put("temperatureFlag", tag[1]);
		Log.i(path, params.toString());
		moreTeamThread = new Thread(new Runnable() {
			ArrayList<ExpandListViewGroupItemModel> groupItemModels = new ArrayList<ExpandListViewGroupItemModel>();
			ArrayList<ExpandLisetViewChildItemModel> childItemModels = new ArrayList<ExpandLisetViewChildItemModel>();

			@Override
			public void run() {
				try {
					String res = UrlPost.urlpost(path, params);
					Log.i("getMoreTeamputeraturedata", res);
					JSONObject jsonObject = new JSONObject(res);
					Message msg = new Message();
					String status = jsonObject.getString("status");
					if (status.equals("0")) {
						int allCount = jsonObject.getInt("allCount");
						if (allCount > 0) {
							JSONArray array = jsonObject.getJSONArray("data");
							// Read before the loop, just like in the heart-rate parser, so
							// pageCount is set whenever allCount is positive.
							pageCount = jsonObject.getString("pageCount");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String date = object.getString("key");
								childItemModels = new ArrayList<ExpandLisetViewChildItemModel>();// 每组自己的子项
								JSONArray jsonArray = object.getJSONArray("value");
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject object2 = jsonArray.getJSONObject(j);
									String time = object2.getString("time");
									String value = object2.getString("abouttemperature");
									childItemModels.add(new ExpandLisetViewChildItemModel("温度", value, time, R.drawable.temp));
								}
								msg.what = 1;
								groupItemModels.add(new ExpandListViewGroupItemModel(date, childItemModels));
								msg.obj = groupItemModels;
							}
						} else if (allCount == 0) {
							msg.what = 0;
						}
					} else if (status.equals("1")) {
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
				}
			}
		});
		moreTeamThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_backicon:
			finish();
			break;
		case R.id.iv_righticon:
			startActivity(new Intent(this, RightMenuActivity.class));
			break;
		case R.id.iv_secondrighticon:
			// Opening the drag layout triggers the listener's onOpen, which scrolls the grid.
			mDragLayout.open();
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出式菜单的内容获取
	 */
	private void setLeftGvData() {
		// Runs on a background thread; the grid adapter is attached later on the main thread
		// through setGvAdapter.
		getLeftDataThread = new Thread(new getLeftResRunable());
		getLeftDataThread.start();
	}
    /**
     * 若已选择时间标记，按所选时间重新查询
     */
	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty "click" preference means a time filter was chosen. This also runs after
		// onCreate, and again every time the activity returns to the foreground.
		String tag = SharedPreferencesUtils.getParam(this, "click", "");
		if (!tag.equals("")) {
			if (groups != null && mExpandableListAdapter != null) {
				groups.clear();
				mExpandableListAdapter.notifyDataSetChanged();
			}
			// Adopting the saved flag here means that later refreshes, load-mores and person
			// switches query with the same filter.
			timeTag = tag;
			k = 2;
			if (timeTag.equals("else")) {
				// Start and end dates are read from preferences only for the "else" flag, the only
				// case in which the request methods send them.
				startTime = SharedPreferencesUtils.getParam(this, "startTime", "");
				endTime = SharedPreferencesUtils.getParam(this, "endTime", "");
				if (title_text.equals("心率")) {
					getMoreHeartdata(MoreHeartURL, "1", timeTag, startTime, endTime);
				} else if (title_text.equals("温度")) {
					getMoreTeamputerature(MoreTeampURL, "1", timeTag, startTime, endTime);
				}
			} else {
				if (title_text.equals("心率")) {
					getMoreHeartdata(MoreHeartURL, "1", timeTag);
				} else if (title_text.equals("温度")) {
					getMoreTeamputerature(MoreTeampURL, "1", timeTag);
				}
			}
		}
	}

	/**
	 * 每发送一次特定的查询的时候，发起一个查询的任务，查询成功，切换用户
	 */
	class ChangeUserDataWithId implements Runnable {

		@Override
		public void run() {
			// Asks the server to switch to the person whose id was stored by the grid click. On
			// success, code 6 makes the handler reload page 1 of the current data type.
			String url = "http://api.health.example:81/PHMP/appChangeClient.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey", SharedPreferencesUtils.getParam(MoreDataActivity.this, "loginKey", ""));
			params.put("id", id);
			Message msg = new Message();
			try {
				String data = UrlPost.urlpost(url, params);
				System.out.println(data);
				// A null response never reaches the handler. The toast is posted with
				// runOnUiThread because this code runs on a worker thread.
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					if (obj.getString("status").equals("0")) {
						msg.what = 6;
					} else {
						msg.obj = obj.getString("msg");
						msg.what = 2;
					}
					mHandler.sendMessage(msg);
				} else {
					// Toast只能在主线程中显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MoreDataActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
			}
		}
	}

	/** 获取左侧菜单的GridView的线程 */
	class getLeftResRunable implements Runnable {
		@Override
		public void run() {
			// Loads the contacts for the side grid. Each entry stores name, relation and the
			// numeric id as a string, which the grid click later reads back with toString.
			String url = "http://api.health.example:81/PHMP/appFindClientsByContact.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey", SharedPreferencesUtils.getParam(MoreDataActivity.this, "loginKey", ""));
			try {
				String leftDataRes = UrlPost.urlpost(url, params);
				JSONObject obj = new JSONObject(leftDataRes);
				if (obj.getString("status").equals("0")) {
					// A new list replaces the old one, and setGvAdapter reads it on the main
					// thread after the post below.
					gvList = new ArrayList<Map<String, Object>>();
					JSONArray sq = obj.getJSONArray("data");
					if (sq != null && sq.length() != 0) {
						for (int i = 0; i < sq.length(); i++) {
							JSONObject jb = (JSONObject) sq.get(i);
							map = new HashMap<String, Object>();
							map.put("name", jb.getString("name"));
							int id = jb.getInt("id");
							map.put("relation", jb.getString("relation"));
							map.put("id", String.valueOf(id));
							gvList.add(map);
						}
						// Posted only when the list is non-empty; with no contacts, or on any
						// failure, the grid keeps its previous adapter or none at all.
						mHandler.post(setGvAdapter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 设置Gv */
	Runnable setGvAdapter = new Runnable() {
		@Override
		public void run() {
			// Runs through mHandler.post, so it executes on the main thread where views may be
			// changed.
			mAdapter = new MainAdapter(MoreDataActivity.this, gvList);
			gv.setAdapter(mAdapter);
		}
	};

	/** 分组ListView的适配器 */
	ExpandableListAdapter mExpandableListAdapter;
	/** 分组数据 */
	ArrayList<ExpandListViewGroupItemModel> groups = new ArrayList<ExpandListViewGroupItemModel>();
	/** 子项数据 */
	ArrayList<ExpandLisetViewChildItemModel> child;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Resets to the list-visible state before every message, so an earlier no-data screen
			// clears. Codes 0 and 2 then hide the list again.
			iv_nodata.setVisibility(View.GONE);
			mPullToRefreshLayout.setVisibility(View.VISIBLE);
			switch (msg.what) {
			case 0:
				iv_nodata.setVisibility(View.VISIBLE);
				mPullToRefreshLayout.setVisibility(View.GONE);
				break;
			case 1:
				ArrayList<ExpandListViewGroupItemModel> temp = (ArrayList<ExpandListViewGroupItemModel>) msg.obj;
				// Appends, which is how load-more pages add up in the list. Page-1 reloads depend
				// on callers clearing groups before they start.
				groups.addAll(temp);
				Log.e("groups.size()", groups.size() + "");
				// The adapter is created once over the groups list itself, so later appends show
				// up through notifyDataSetChanged.
				if (mExpandableListAdapter == null) {
					mExpandableListAdapter = new ExpandableListAdapter(MoreDataActivity.this, groups);
				} else {
					mExpandableListAdapter.notifyDataSetChanged();
				}
				expandableListView.setAdapter(mExpandableListAdapter);
				// Expands every group after each update; together with the group click listener,
				// this keeps all dates open.
				for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
					expandableListView.expandGroup(i);
				}
				break;
			case 2:
				String str = (String) msg.obj;
				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				iv_nodata.setVisibility(View.VISIBLE);
				mPullToRefreshLayout.setVisibility(View.GONE);
				break;
			case 6:
				// Code 6 means the person switch succeeded; page 1 is reloaded with the current
				// timeTag.
				if (title_text.equals("心率")) {
					getMoreHeartdata(MoreHeartURL, "1", timeTag);
				} else if (title_text.equals("温度")) {
					getMoreTeamputerature(MoreTeampURL, "1", timeTag);
				}
				break;
			default:
				break;
			}
		}
	};

	class MyListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// A pull-down restarts from page 1, so the list is emptied first to keep the appended
			// result from mixing with old pages.
			if (groups != null && mExpandableListAdapter != null) {
				groups.clear();
				mExpandableListAdapter.notifyDataSetChanged();
			}
			if (timeTag.equals("else")) {
				startTime = SharedPreferencesUtils.getParam(MoreDataActivity.this, "startTime", "");
				endTime = SharedPreferencesUtils.getParam(MoreDataActivity.this, "endTime", "");
				if (title_text.equals("心率")) {
					getMoreHeartdata(MoreHeartURL, "1", timeTag, startTime, endTime);
				} else if (title_text.equals("温度")) {
					getMoreTeamputerature(MoreTeampURL, "1", timeTag, startTime, endTime);
				}
			} else {
				if (title_text.equals("心率")) {
					getMoreHeartdata(MoreHeartURL, "1", timeTag);
				} else if (title_text.equals("温度")) {
					getMoreTeamputerature(MoreTeampURL, "1", timeTag);
				}
			}
			// 下拉刷新操作
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(0);
					// After a fixed 2-second delay, whether or not the response has arrived, the
					// spinner is closed and load-more restarts at page 2.
					k = 2;
				}
			}.sendEmptyMessageDelayed(0, 2000);
		}

		/** 上拉加载更多 ***/
		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			// k为页数，pageCount为得到的总页数
			if (pageCount != null && k <= Integer.parseInt(pageCount)) {
				// Only reached when pageCount has arrived and k is within it. pageCount stays null
				// until a response with records has been parsed.
				if (timeTag.equals("else")) {
					startTime = SharedPreferencesUtils.getParam(MoreDataActivity.this, "startTime", "");
					endTime = SharedPreferencesUtils.getParam(MoreDataActivity.this, "endTime", "");
					if (title_text.equals("心率")) {
						getMoreHeartdata(MoreHeartURL, k + "", timeTag, startTime, endTime);
					} else if (title_text.equals("温度")) {
						getMoreTeamputerature(MoreTeampURL, k + "", timeTag, startTime, endTime);
					}
				} else {
					if (title_text.equals("心率")) {
						getMoreHeartdata(MoreHeartURL, k + "", timeTag);
					} else if (title_text.equals("温度")) {
						getMoreTeamputerature(MoreTeampURL, k + "", timeTag);
					}
				}
				// Advances only after a request has been sent. For example, with pageCount "3" the
				// first load-more fetches page 2 (k becomes 3), the second fetches page 3 (k
				// becomes 4), and the third sends nothing because 4 > 3.
				k++;
			}
			// Closes the load-more spinner after 2 seconds, even when no request was sent.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件加载完毕了哦！
					pullToRefreshLayout.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 2000);
		}
	}

}
