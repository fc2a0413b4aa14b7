/*
 * Runs a health dashboard with four swipeable pages (pulse, sleep, activity and location) and a
 * slide-out grid of clients, loading each page's figures and records from a web service. Each
 * loader is a Runnable started on its own thread. It builds POST parameters from
 * SharedPreferencesUtils values, parses the JSON reply into fields, then returns to the main
 * thread by posting a UI Runnable to handler, or by sending a code to Vhandler (errors, tab
 * switches, reloads) or to mHandler (extra pages). The page array holds the last page fetched for
 * each tab, and currentIndex names the visible tab that refresh, load-more and broadcasts act on.
 * onResume compares the saved time-range settings with the values last applied, and refetches when
 * they differ.
 */
package com.example.yuewuyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.adapter.MainAdapter;
import com.example.yuewuyou.adapter.MainVPAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.AMapUtil;
import com.example.yuewuyou.util.LeftMenu;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.ArcProgress;
import com.example.yuewuyou.view.DragLayout;
import com.example.yuewuyou.view.MyView;
import com.example.yuewuyou.view.MyView.OnLoadMoreListener;
import com.example.yuewuyou.view.MyView.OnRefreshListener;
import com.example.yuewuyou.view.MyViewPager;
import com.example.yuewuyou.view.RoundProgressBar;
import com.example.yuewuyou.view.WaveView;
import com.nineoldandroids.view.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends FragmentActivity {
	private AMap aMap;
	private UiSettings mUiSettings;
	private GeocodeSearch geocoderSearch;
	private DragLayout dragLayout;
	private GridView gv;
	private MyView home_lv;
	private MainAdapter mAdapter;
	private MainVPAdapter mVPAdapter;
	private ArrayList<View> fragments;
	private ImageView leftMenu, left, right;
	/**
	 * Clients shown in the side grid. The Data thread replaces this reference with a new list, and
	 * the grid click listener reads the field at click time, so it always indexes the newest list.
	 */
	private List<Map<String, Object>> list = new ArrayList<>();
	private HashMap<String, Object> map;
	private ImageView[] dots;
	private LinearLayout ll;
	private TextView title;
	private View pulse, sleep, sports, location;
	private MyViewPager vp;
	private SharedPreferences sharedPreferences;
	private Handler handler;
	private ArcProgress arcProgress;
	private TextView pulsenum, step, distance, sleepnum, calories;
	private RoundProgressBar SportProgressBar;
	private WaveView mSinkingView;
	/**
	 * Scratch maps that the loaders reuse for the record being parsed; each loop pass assigns a
	 * fresh HashMap before adding it, so list entries stay distinct. They share names with the
	 * inner classes: new Pulse() builds the Runnable, while a bare Pulse in an expression means
	 * this field.
	 */
	private HashMap<String, Object> Pulse, Sleep, Sports, Location;
	/**
	 * First-page records for each tab, rebuilt by Pulse, Sleep, Sports and Location and shown with
	 * adapter mode "1". Vhandler reuses them when a tab is revisited and refetches only when a
	 * list is null or empty.
	 */
	private List<Map<String, Object>> Pulselist, Sleeplist, Sportslist,
			Locationlist;
	/**
	 * Records of the most recent extra page for each tab, rebuilt by the New* loaders and handed
	 * to home_lv with mode "2" from mHandler.
	 */
	private List<Map<String, Object>> _PulseList, _Sleeplist, _Sportslist,
			_Locationlist;
	/**
	 * Pulse endpoint, shared by Pulse for the first page and NewPulse for later pages; the three
	 * URLs below follow the same split between first page and later pages.
	 */
	private String PulseURL = "http://api.health-service.example:81/PHMP/appFindPulseByDate.action";
	private String SleepURL = "http://api.health-service.example:81/PHMP/appFindSleepByDate.action";
	private String SportsURL = "http://api.health-service.example:81/PHMP/appFindActivityByDate.action";
	private String LocationURL = "http://api.health-service.example:81/PHMP/appFindLocation.action";
	/**
	 * meg holds the server's error text, which Vhandler cases 5 and 6 show. id is the client
	 * picked in the grid and is sent by Change. The totals and avgSleep are strings copied from
	 * the last successful reply and rendered by the UI runnables.
	 */
	private String meg, id, totalSteps, totalCalories, totalDistance, avgSleep;
	private int avgPulse;
	private float percent = 0.00f;
	private String myActionName = "MainActivity";
	private int[] page = { 1, 1, 1, 1 }; // 脉搏、睡眠、运动量、定位各自的页码

	/**
	 * Runs on the main thread through handler.post after the Data thread has replaced list; it
	 * rebuilds the grid adapter around the new list.
	 */
	Runnable Data = new Runnable() {

		@Override
		public void run() {

			mAdapter = new MainAdapter(MainActivity.this, list);
			gv.setAdapter(mAdapter);

		}
	};

	/**
	 * Posted when UrlPost returns null. It ends both the pull-to-refresh and the load-more
	 * indicators so the list does not stay in a loading state.
	 */
	Runnable NetError = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(MainActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
			home_lv.onRefreshComplete();
			home_lv.onLoadMoreComplete();
		}
	};

	Runnable Pulsedata = new Runnable() {

		@Override
		public void run() {
			// Shows the first pulse page, then the average as text, then starts the arc animation
			// toward that same average.
			home_lv.setAdapter(Pulselist, "pulse", "1");
			home_lv.onRefreshComplete();
			pulsenum.setText(avgPulse + "");
			// Animation thread that adds 3 every 100 ms and clamps with Math.min so the arc never
			// passes the target. For avgPulse 72 it shows 3, 6, … 72; one more pass computes 75,
			// clamps it to 72 and exits, about 25 steps in all. A zero average skips the loop and
			// sets 0 directly.
			new Thread(new Runnable() {
				int progress;

				@Override
				public void run() {
					if (avgPulse != 0) {
						while (progress <= avgPulse) {
							progress = progress + 3;
							arcProgress.setProgress(Math.min(progress, avgPulse));
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						arcProgress.setProgress(avgPulse);
					}
				}
			}).start();

		}
	};
	Runnable Sleepdata = new Runnable() {

		@Override
		public void run() {
			// avgSleep is shown exactly as the server sent it, with no unit or rounding.
			sleepnum.setText(avgSleep);
			home_lv.setAdapter(Sleeplist, "sleep", "1");
			home_lv.onRefreshComplete();
		}
	};
	private LatLonPoint latLonPoint;
	private RelativeLayout loc;
	private MapView mMapView;

	Runnable Locationdata = new Runnable() {
		@Override
		public void run() {
			// Starts an asynchronous reverse geocode of latLonPoint with radius 200. The listener
			// set in setUpMap later centres the map and marker on that point, while the list below
			// updates at once without waiting for the callback.
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
			home_lv.setAdapter(Locationlist, "location", "1");
			home_lv.onRefreshComplete();
		}
	};
	Runnable Sportsdata = new Runnable() {

		@Override
		public void run() {
			// Distance gets an "m" suffix and steps the 步 suffix. Calories are rounded half-up to
			// a whole number, so "12.5" shows as 13 and "12.4" as 12.
			distance.setText(totalDistance + "m");
			step.setText(totalSteps + "步");
			BigDecimal bg = new BigDecimal(totalCalories);
			BigDecimal bd = bg.setScale(0, BigDecimal.ROUND_HALF_UP); /* 四舍五入 */
			calories.setText(String.valueOf(bd));
			home_lv.setAdapter(Sportslist, "sports", "1");
			home_lv.onRefreshComplete();
			// Ring animation with a fixed target that does not depend on the data. The loop tests
			// before adding, so it shows 3, 6, … 51: 17 updates over about 1.7 s, ending at 51.
			new Thread(new Runnable() {
				private int progress;

				@Override
				public void run() {
					while (progress <= 50) {
						progress = progress + 3;
						SportProgressBar.setProgress(progress);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	};

	/**
	 * Receives the results of the load-more loaders. Codes 0, 1, 2 and 4 match the pulse, sleep,
	 * activity and location tabs and pass the extra page with mode "2"; code 3 sends a broadcast.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				home_lv.setAdapter(_PulseList, "pulse", "2");

				break;
			case 1:
				home_lv.setAdapter(_Sleeplist, "sleep", "2");
				break;
			case 2:
				home_lv.setAdapter(_Sportslist, "sports", "2");
				break;
			case 3:
				// Only a non-empty saved "Activity" value is used. It becomes the Intent action
				// and is also sent again as the "data" extra, so an empty value sends nothing.
				if (!SharedPreferencesUtils.getParam(MainActivity.this,
						"Activity", "").equals("")) {
					Intent i = new Intent(SharedPreferencesUtils.getParam(
							MainActivity.this, "Activity", ""));
					i.putExtra(
							"data",
							SharedPreferencesUtils.getParam(MainActivity.this,
									"Activity", ""));
					sendBroadcast(i);
				}
				break;
			case 4:
				home_lv.setAdapter(_Locationlist, "location", "2");
				break;
			default:
				break;
			}
		};

	};

	/**
	 * Main-thread dispatcher for the loaders and for tab changes. Codes 0, 1, 2 and 8 show a tab,
	 * 3 re-runs initData, 4 to 6 end the loading indicators and show a failure dialog, and 7
	 * reloads the visible tab.
	 */
	private Handler Vhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// A tab is fetched only when its cached first page is missing or empty; otherwise
				// the cached list is shown again without a request. The first-page loaders create
				// the list even for an empty reply, so a tab with no records is fetched again on
				// every visit.
				if (Pulselist == null || Pulselist.size() == 0) {
					setPulse();
				} else {
					home_lv.setAdapter(Pulselist, "pulse", "1");
				}

				break;
			case 1:
				if (Sleeplist == null || Sleeplist.size() == 0) {
					setSleep();
				} else {
					home_lv.setAdapter(Sleeplist, "sleep", "1");
				}
				break;
			case 2:
				if (Sportslist == null || Sportslist.size() == 0) {
					setSports();
				} else {
					home_lv.setAdapter(Sportslist, "sports", "1");
				}
				break;
			// Sent by the first-page loaders when the data array is empty. Running initData again
			// re-attaches the listeners and replaces the grid adapter with a new MainAdapter over
			// list, which drops the highlighted selection.
			case 3:
				initData();
				break;
			// Generic failure: sent for a JSON parse error or any other exception in a loader, in
			// Data or in Change.
			case 4:
				home_lv.onRefreshComplete();
				home_lv.onLoadMoreComplete();
				new CustomDialog(MainActivity.this)
						.builder()
						.setTitle("很抱歉，操作失败")
						.setMsg("网络请求异常，请检查网络。")
						.setPositiveButton("确   认",
								new OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								}).show();
				break;
			// Server-reported failure. It shows the meg text that the loader stored just before
			// sending the code.
			case 5:
				home_lv.onRefreshComplete();
				home_lv.onLoadMoreComplete();
				new CustomDialog(MainActivity.this).builder()
						.setTitle("很抱歉，操作失败")
						.setMsg(meg)
						.setPositiveButton("确   认",
								new OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								}).show();
				break;
			// Sent only when the server message equals the text 已在其他地方登陆. Confirming the dialog
			// opens LoginActivity; this activity is not finished.
			case 6:
				home_lv.onRefreshComplete();
				home_lv.onLoadMoreComplete();
				new CustomDialog(MainActivity.this).builder()
						.setTitle("很抱歉，操作失败")
						.setMsg(meg)
						.setPositiveButton("确   认",
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent i = new Intent(
												MainActivity.this,
												LoginActivity.class);
										MainActivity.this.startActivity(i);
									}
								}).show();
				break;
			// Sent by Change after the server accepts a new client. Only the visible tab is
			// reloaded, so the other tabs keep their cached lists until they are refreshed.
			case 7:
				if (currentIndex == 0) {
					setPulse();
				} else if (currentIndex == 1) {
					setSleep();
				} else if (currentIndex == 2) {
					setSports();
				} else if (currentIndex == 3) {
					setLocation();
				}
				break;
			// Location uses code 8 here because code 3 is already taken by initData; setCurrentDot
			// maps pager position 3 to this code.
			case 8:
				if (Locationlist == null || Locationlist.size() == 0) {
					setLocation();
				} else {
					home_lv.setAdapter(Locationlist, "location", "1");
				}
				break;
			default:
				break;
			}
		};

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		ExitApplication.getInstance().addActivity(this);
		// The "cartoon" preference is reset to "false" every time this activity is created.
		SharedPreferencesUtils.setParam(MainActivity.this, "cartoon", "false");
		registerBroadcastReceiver();
		sharedPreferences = getSharedPreferences("Open", Context.MODE_PRIVATE);
		// handler must be created here on the main thread, before setPulse starts a worker that
		// posts to it. The posted Pulsedata runs only after onCreate returns, and by then the
		// views below are assigned.
		handler = new Handler();
		setPulse();

		dragLayout = (DragLayout) findViewById(R.id.dl);
		home_lv = (MyView) findViewById(R.id.home_mv);
		leftMenu = (ImageView) findViewById(R.id.mid);
		left = (ImageView) findViewById(R.id.left);
		right = (ImageView) findViewById(R.id.right);
		gv = (GridView) findViewById(R.id.menu_gv);
		ll = (LinearLayout) findViewById(R.id.ll);
		title = (TextView) findViewById(R.id.title_tv);
		vp = (MyViewPager) findViewById(R.id.viewpager);

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();

		// The cast requires the grid's parent to be a RelativeLayout. The grid then takes two
		// thirds of the screen width, for example 720 px on a 1080 px wide display.
		LayoutParams linearParams = (LayoutParams) gv.getLayoutParams();

		linearParams.width = width * 2 / 3;

		gv.setLayoutParams(linearParams);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// The four pages are inflated without a parent. Their child views are looked up right
		// away, and addViews later hands the views to the pager in this order.
		pulse = LayoutInflater.from(this).inflate(R.layout.activity_pulse, null);
		sleep = LayoutInflater.from(this).inflate(R.layout.activity_sleep, null);
		sports = LayoutInflater.from(this).inflate(R.layout.activity_sports,
				null);
		location = LayoutInflater.from(this)
				.inflate(R.layout.location, null);
		
		arcProgress = (ArcProgress) pulse.findViewById(R.id.arc_progress);
		pulsenum = (TextView) pulse.findViewById(R.id.pulse_num);
		SportProgressBar = (RoundProgressBar) sports
				.findViewById(R.id.sportProgressBar);
		calories = (TextView) sports.findViewById(R.id.totalCalories);
		step = (TextView) sports.findViewById(R.id.totalSteps);
		distance = (TextView) sports.findViewById(R.id.totalDistance);
		sleepnum = (TextView) sleep.findViewById(R.id.sleepnum);

		// The MapView sits inside the location page, so it is found through that inflated view.
		// Its onCreate must run before setUpMap calls getMap.
		mMapView = (MapView) location.findViewById(R.id.bmapView);
		loc=(RelativeLayout) location.findViewById(R.id.loc_rel);
		// 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
		mMapView.onCreate(savedInstanceState);
		// initView must come before initData. addViews fills fragments, which initDots uses for
		// its size, and setUpMap creates the geocoderSearch that Locationdata needs. setData then
		// starts the client-list fetch.
		initView();
		setData();
		initData();

	}

	/**
	 * Registers for broadcasts whose action equals myActionName; the receiver is unregistered in
	 * onDestroy.
	 */
	private void registerBroadcastReceiver() {
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(myActionName);
		registerReceiver(receiveBroadCast, filter);
	}

	private ReceiveBroadCast receiveBroadCast;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
		unregisterReceiver(receiveBroadCast);
	}

	private void setData() {
		// Starts the client-list fetch only when the network check passes. Offline, the dialog's
		// button does nothing, so there is no automatic retry.
		if (NetUtils.checkNetWorkStatus(this)) {
			Thread regThread = new Thread(new Data());
			regThread.start();
		} else {
			new CustomDialog(this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络。")
					.setPositiveButton("确   认",
							new OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							}).show();
		}

	}

	/**
	 * Starts the first-page pulse fetch. Offline, the dialog's button calls setPulse again, so
	 * each confirm repeats the check and shows a new dialog until the network is back. The sleep,
	 * activity and location starters below follow the same pattern.
	 */
	private void setPulse() {
		if (NetUtils.checkNetWorkStatus(getApplicationContext())) {
			Thread PulseThread = new Thread(new Pulse());
			PulseThread.start();
		} else {
			new CustomDialog(this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络，重新连接。")
					.setPositiveButton("确   认",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									setPulse();
								}
							}).show();
		}
	}

	private void setSleep() {
		if (NetUtils.checkNetWorkStatus(getApplicationContext())) {
			Thread SleepThread = new Thread(new Sleep());
			SleepThread.start();
		} else {
			new CustomDialog(this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络，重新连接。")
					.setPositiveButton("确   认",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									setSleep();
								}
							}).show();
		}
	}

	private void setSports() {
		if (NetUtils.checkNetWorkStatus(getApplicationContext())) {
			Thread SportsThread = new Thread(new Sports());
			SportsThread.start();
		} else {
			new CustomDialog(this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络，重新连接。")
					.setPositiveButton("确   认",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									setSports();
								}
							}).show();
		}
	}

	/**
	 * Besides the list, the location loader sets latLonPoint, which Locationdata passes to the
	 * reverse geocoder.
	 */
	private void setLocation() {
		if (NetUtils.checkNetWorkStatus(getApplicationContext())) {
			Thread LocationThread = new Thread(new Location());
			LocationThread.start();
		} else {
			new CustomDialog(this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络，重新连接。")
					.setPositiveButton("确   认",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									setLocation();
								}
							}).show();
		}
	}

	/**
	 * Wires every listener. It is called from onCreate and again from Vhandler case 3, and the
	 * View click listeners set here replace any earlier ones rather than adding to them.
	 */
	private void initData() {
		loc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, LocationActivity.class);
				startActivity(intent);
			}
		});
		dragLayout.setDragListener(new DragLayout.DragListener() {
			public void onOpen() {
				// Opening the drawer scrolls the grid to a random position from 0 to 29.
				gv.smoothScrollToPosition(new Random().nextInt(30));
			}

			public void onClose() {

			}

			public void onDrag(float percent) {
				animate(percent);
			}
		});
		// This adapter wraps list as it stands now, which stays empty until the Data thread
		// finishes and the Data runnable installs a new adapter.
		mAdapter = new MainAdapter(this, list);
		gv.setAdapter(mAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the tapped client, then stores its id both in the field that Change
				// sends and under the "clientId" preference.
				mAdapter.setSelection(position);
				mAdapter.notifyDataSetChanged();
				// 当前点击的id
				MainActivity.this.id = list.get(position).get("id").toString();
				SharedPreferencesUtils.setParam(MainActivity.this, "clientId",
						list.get(position).get("id").toString());
				if (NetUtils.checkNetWorkStatus(MainActivity.this)) {
					Thread regThread = new Thread(new Change());
					regThread.start();
				} else {
					new CustomDialog(MainActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络。")
							.setPositiveButton("确   认",
									new OnClickListener() {

										@Override
										public void onClick(View v) {

										}
									}).show();
				}

			}
		});
		leftMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dragLayout.open();
			}
		});
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LeftMenu leftmenu = new LeftMenu(MainActivity.this);
				leftmenu.showPopupWindow(dragLayout);
			}
		});
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the visible tab index as "pages" so that onResume knows which tab's
				// settings to compare when RightMenuActivity returns.
				SharedPreferencesUtils.setParam(MainActivity.this, "pages", currentIndex+"");
				Intent i = new Intent(MainActivity.this,
						RightMenuActivity.class);
				MainActivity.this.startActivity(i);

			}
		});
		// Load-more for the pulse, sleep and activity tabs runs only when that tab's saved title
		// is longer than two characters; otherwise the indicator is closed at once. The location
		// tab needs only a network connection. Later pages always come from the New* loaders.
		home_lv.setOnLoadListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (currentIndex == 0) {
					if (SharedPreferencesUtils.getParam(
							MainActivity.this.getApplicationContext(),
							"pulsetitle", "").length() > 2) {
						if (NetUtils
								.checkNetWorkStatus(MainActivity.this
										.getApplicationContext())) {
							loadData(0);
						} else {
							home_lv.onLoadMoreComplete();
							new CustomDialog(MainActivity.this)
									.builder()
									.setTitle("很抱歉，操作失败")
									.setMsg("由于网络异常，请您核对网络。")
									.setPositiveButton("确   认",
											new OnClickListener() {

												@Override
												public void onClick(View v) {

												}
											}).show();
						}
					} else {
						home_lv.onLoadMoreComplete();
					}
				} else if (currentIndex == 1) {
					if (SharedPreferencesUtils.getParam(
							MainActivity.this.getApplicationContext(),
							"sleeptitle", "").length() > 2) {
						if (NetUtils
								.checkNetWorkStatus(MainActivity.this
										.getApplicationContext())) {
							loadData(1);
						} else {
							home_lv.onLoadMoreComplete();
							new CustomDialog(MainActivity.this)
									.builder()
									.setTitle("很抱歉，操作失败")
									.setMsg("由于网络异常，请您核对网络。")
									.setPositiveButton("确   认",
											new OnClickListener() {

												@Override
												public void onClick(View v) {

												}
											}).show();
						}
					} else {
						home_lv.onLoadMoreComplete();
					}
				} else if (currentIndex == 2) {
					if (SharedPreferencesUtils.getParam(
							MainActivity.this.getApplicationContext(),
							"sporttitle", "").length() > 2) {
						if (NetUtils
								.checkNetWorkStatus(MainActivity.this
										.getApplicationContext())) {
							loadData(2);
						} else {
							home_lv.onLoadMoreComplete();
							new CustomDialog(MainActivity.this)
									.builder()
									.setTitle("很抱歉，操作失败")
									.setMsg("由于网络异常，请您核对网络。")
									.setPositiveButton("确   认",
											new OnClickListener() {

												@Override
												public void onClick(View v) {

												}
											}).show();
						}
					} else {
						home_lv.onLoadMoreComplete();
					}
				} else if (currentIndex == 3) {
					if (NetUtils
							.checkNetWorkStatus(MainActivity.this
									.getApplicationContext())) {
						loadData(3);
					} else {
						home_lv.onLoadMoreComplete();
						new CustomDialog(MainActivity.this)
								.builder()
								.setTitle("很抱歉，操作失败")
								.setMsg("由于网络异常，请您核对网络。")
								.setPositiveButton("确   认",
										new OnClickListener() {

											@Override
											public void onClick(View v) {

											}
										}).show();
					}
				}
			}
		});

		// Pull-to-refresh zeroes the pulse arc or activity ring first, so their animations restart
		// from empty. The first-page loader it calls also resets that tab's page counter to 1.
		home_lv.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (currentIndex == 0) {
					arcProgress.setProgress(0);
					setPulse();

				} else if (currentIndex == 1) {

					setSleep();
				} else if (currentIndex == 2) {
					SportProgressBar.setProgress(0);
					setSports();
				} else if (currentIndex == 3) {
					setLocation();
				}
			}
		});

	}

	/**
	 * Maps drawer progress to transforms. The main panel scales from 1 to 0.7. The menu slides
	 * from -width/2.2 to 0 (for a 660 px menu, -300 to 0), grows from half size to full size and
	 * fades in from alpha 0 to 1.
	 */
	private void animate(float percent) {
		ViewGroup vg_left = dragLayout.getVg_left();
		ViewGroup vg_main = dragLayout.getVg_main();
		float scale = 1 - 0.3f * percent;
		ViewHelper.setScaleX(vg_main, scale);
		ViewHelper.setScaleY(vg_main, scale);
		ViewHelper.setTranslationX(vg_left, -vg_left.getWidth() / 2.2f
				+ vg_left.getWidth() / 2.2f * percent);
		ViewHelper.setScaleX(vg_left, 0.5f * percent + 0.5f);
		ViewHelper.setScaleY(vg_left, 0.5f * percent + 0.5f);
		ViewHelper.setAlpha(vg_left, percent);
	}

	private void initView() {
		addViews();
		initDots();
		setUpMap();
	}

	/**
	 * The aMap null check makes sure the marker is added only once. Later calls only reapply the
	 * zoom-control setting and create a new GeocodeSearch with its listener.
	 */
	private void setUpMap() {
		if (aMap == null) {
			aMap = mMapView.getMap();
			mUiSettings = aMap.getUiSettings();
			regeoMarker = aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.icon_marka)));
		}
		mUiSettings.setZoomControlsEnabled(false);
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// On code 0 with a formatted address, the camera moves to latLonPoint at zoom 15
				// and the marker follows it. The field is read when the callback runs, not taken
				// from the result. Code 27 shows the error_network string, code 32 shows nothing,
				// and any other code shows error_other followed by the number.
				if (rCode == 0) {
					if (result != null && result.getRegeocodeAddress() != null
							&& result.getRegeocodeAddress().getFormatAddress() != null) {

						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								AMapUtil.convertToLatLng(latLonPoint), 15));
						regeoMarker.setPosition(AMapUtil.convertToLatLng(latLonPoint));
					} else {
						Toast.makeText(MainActivity.this, R.string.no_result,
								Toast.LENGTH_LONG).show();
					}
				} else if (rCode == 27) {
					Toast.makeText(MainActivity.this, R.string.error_network,
							Toast.LENGTH_LONG).show();
				} else if (rCode != 32) {
					Toast.makeText(MainActivity.this,
							getString(R.string.error_other) + rCode,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {

			}
		});

	}

	/**
	 * The page order (pulse, sleep, activity, location) defines the index that currentIndex, the
	 * page[] slots and the Vhandler codes all follow. An offscreen limit of 4 keeps all four
	 * pages, including the map, alive while swiping.
	 */
	private void addViews() {
		fragments = new ArrayList<View>();
		fragments.add(pulse);
		fragments.add(sleep);
		fragments.add(sports);
		fragments.add(location);
		vp.setOffscreenPageLimit(4);
		mVPAdapter = new MainVPAdapter(fragments, this);
		vp.setAdapter(mVPAdapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setCurrentDot(position);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Takes the first children of ll as dots, so ll needs at least as many ImageView children as
	 * there are pages. The disabled dot marks the current page, which starts at 0.
	 */
	private void initDots() {
		dots = new ImageView[fragments.size()];
		for (int i = 0; i < fragments.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true);
		}
		currentIndex = 0;
		dots[currentIndex].setEnabled(false);
	}

	private int currentIndex;

	/**
	 * Positions outside the range and reselection of the current page are ignored. The dot swap
	 * runs before currentIndex is updated, because the old index is needed to re-enable the
	 * previous dot.
	 */
	private void setCurrentDot(int position) {
		Message msg;
		if (position < 0 || position > fragments.size() - 1
				|| currentIndex == position) {
			return;
		}
		msg = Vhandler.obtainMessage();
		if (position == 0) {
			title.setText("脉搏");
			msg.what = 0;
			Vhandler.sendMessage(msg);
		} else if (position == 1) {
			title.setText("睡眠");
			msg.what = 1;
			Vhandler.sendMessage(msg);
		} else if (position == 2) {
			title.setText("运动量");
			msg.what = 2;
			Vhandler.sendMessage(msg);
		} else if (position == 3) {
			title.setText("定位");
			msg.what = 8;
			Vhandler.sendMessage(msg);
		}
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	/**
	 * Types 0 to 3 start the next-page loader for pulse, sleep, activity or location; any other
	 * value does nothing.
	 */
	protected void loadData(int type) {
		switch (type) {
		case 0:
			Thread pThread = new Thread(new NewPulse());
			pThread.start();
			break;
		case 1:
			Thread sThread = new Thread(new NewSleep());
			sThread.start();
			break;
		case 2:
			Thread tThread = new Thread(new NewSports());
			tThread.start();
			break;
		case 3:
			Thread lThread = new Thread(new NewLocation());
			lThread.start();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// The map is resumed before super.onResume, and the same forwarding happens in onPause and
		// onSaveInstanceState.
		mMapView.onResume();
		super.onResume();
		// Only the tab saved in "pages" is checked. Because && binds tighter than ||, it refetches
		// when (the choice is "diy" and the applied start title differs) or the applied end title
		// differs. For example, a non-diy choice with an unchanged end title skips to the else-if
		// below.
		if (SharedPreferencesUtils.getParam(MainActivity.this, "pages", "")
				.equals("0")) {
			if (SharedPreferencesUtils.getParam(
					getApplicationContext(), "click0", "")
					.equals("diy")
					&& !SharedPreferencesUtils.getParam(MainActivity.this,
							"pulsetitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "title0", ""))
					|| !SharedPreferencesUtils.getParam(MainActivity.this,
							"pulseendtitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "endtitle0", ""))) {
				// Applies the pending choice: click0 goes into "pulse", which the Pulse loader
				// reads; both titles are recorded as applied; the cache and arc are cleared; then
				// a fresh first page is fetched.
				SharedPreferencesUtils.setParam(getApplicationContext(),
						"pulse",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click0", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"pulsetitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title0", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"pulseendtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "endtitle0", ""));
				if (Pulselist != null && Pulselist.size() != 0) {
					Pulselist.clear();
				}
				arcProgress.setProgress(0);
				home_lv.setAnimation();
				setPulse();
			} else if (!SharedPreferencesUtils.getParam(
					MainActivity.this, "pulse", "").equals(
					SharedPreferencesUtils.getParam(
							getApplicationContext(), "click0", ""))) {
				// The period choice changed with no title change. This branch records the start
				// title and the flag but leaves pulseendtitle as it was.
				SharedPreferencesUtils.setParam(MainActivity.this,
						"pulsetitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title0", ""));
				SharedPreferencesUtils.setParam(
						getApplicationContext(), "pulse",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click0", ""));
				if (Pulselist != null && Pulselist.size() != 0) {
					Pulselist.clear();
				}
				arcProgress.setProgress(0);
				home_lv.setAnimation();
				setPulse();
			}
		} else	if (SharedPreferencesUtils.getParam(MainActivity.this, "pages", "")
				.equals("1")) {
			// Same comparison for the sleep tab, using the keys ending in 1 and the "sleep" flag.
			if (SharedPreferencesUtils.getParam(
					getApplicationContext(), "click1", "")
					.equals("diy")
					&& !SharedPreferencesUtils.getParam(MainActivity.this,
							"sleeptitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "title1", ""))
					|| !SharedPreferencesUtils.getParam(MainActivity.this,
							"sleependtitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "endtitle1", ""))) {
				SharedPreferencesUtils.setParam(getApplicationContext(),
						"sleep",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click1", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sleeptitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title1", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sleependtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "endtitle1", ""));
				if (Sleeplist != null && Sleeplist.size() != 0) {
					Sleeplist.clear();
				}
				home_lv.setAnimation();
				setSleep();
			} else if (!SharedPreferencesUtils.getParam(
					MainActivity.this, "sleep", "").equals(
					SharedPreferencesUtils.getParam(
							getApplicationContext(), "click1", ""))) {
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sleeptitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title1", ""));
				SharedPreferencesUtils.setParam(
						getApplicationContext(), "sleep",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click1", ""));
				if (Sleeplist != null && Sleeplist.size() != 0) {
					Sleeplist.clear();
				}
				home_lv.setAnimation();
				setSleep();
			}
		} else if (SharedPreferencesUtils.getParam(MainActivity.this, "pages", "")
				.equals("2")) {
			// Same comparison for the activity tab. Its applied flag is stored under "sport", the
			// key that the Sports loader reads.
			if (SharedPreferencesUtils.getParam(
					getApplicationContext(), "click2", "")
					.equals("diy")
					&& !SharedPreferencesUtils.getParam(MainActivity.this,
							"sporttitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "title2", ""))
					|| !SharedPreferencesUtils.getParam(MainActivity.this,
							"sportendtitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "endtitle2", ""))) {
				SharedPreferencesUtils.setParam(getApplicationContext(),
						"sport",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click2", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sporttitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title2", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sportendtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "endtitle2", ""));
				if (Sportslist != null && Sportslist.size() != 0) {
					Sportslist.clear();
				}
				SportProgressBar.setProgress(0);
				home_lv.setAnimation();
				setSports();
			} else if (!SharedPreferencesUtils.getParam(
					MainActivity.this, "sport", "").equals(
					SharedPreferencesUtils.getParam(
							getApplicationContext(), "click2", ""))) {
				SharedPreferencesUtils.setParam(MainActivity.this,
						"sporttitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title2", ""));
				SharedPreferencesUtils.setParam(
						getApplicationContext(), "sport",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click2", ""));
				if (Sportslist != null && Sportslist.size() != 0) {
					Sportslist.clear();
				}
				SportProgressBar.setProgress(0);
				home_lv.setAnimation();
				setSports();
			}
		} else if (SharedPreferencesUtils.getParam(MainActivity.this, "pages", "")
				.equals("3")) {
			// Same comparison for the location tab. Its flag "location" is read by both Location
			// and NewLocation.
			if (SharedPreferencesUtils.getParam(
					getApplicationContext(), "click3", "")
					.equals("diy")
					&& !SharedPreferencesUtils.getParam(MainActivity.this,
							"locationtitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "title3", ""))
					|| !SharedPreferencesUtils.getParam(MainActivity.this,
							"locationendtitle", "").equals(
							SharedPreferencesUtils.getParam(
									MainActivity.this, "endtitle3", ""))) {
				SharedPreferencesUtils.setParam(getApplicationContext(),
						"location",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click3", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"locationtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title3", ""));
				SharedPreferencesUtils.setParam(MainActivity.this,
						"locationendtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "endtitle3", ""));
				if (Locationlist != null && Locationlist.size() != 0) {
					Locationlist.clear();
				}
				home_lv.setAnimation();
				setLocation();
			} else if (!SharedPreferencesUtils.getParam(
					MainActivity.this, "location", "").equals(
					SharedPreferencesUtils.getParam(
							getApplicationContext(), "click3", ""))) {
				SharedPreferencesUtils.setParam(MainActivity.this,
						"locationtitle", SharedPreferencesUtils.getParam(
								MainActivity.this, "title3", ""));
				SharedPreferencesUtils.setParam(
						getApplicationContext(), "location",
						SharedPreferencesUtils.getParam(
								getApplicationContext(), "click3", ""));
				if (Locationlist != null && Locationlist.size() != 0) {
					Locationlist.clear();
				}
				home_lv.setAnimation();
				setLocation();
			}
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Back asks ExitApplication to exit. Every key returns false, and super.onKeyDown is never
	 * called.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			ExitApplication.getInstance().exit();
		return false;

	}

	/**
	 * Fetches the clients for the stored loginKey. A status of "0" builds list entries with name,
	 * relation and id (the int is turned into a string) and saves the first id as "clientId". The
	 * Data runnable is posted only for a non-empty array; any other status sends nothing.
	 */
	class Data implements Runnable {

		@Override
		public void run() {
			String url = "http://api.health-service.example:81/PHMP/appFindClientsByContact.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey",
					SharedPreferencesUtils.getParam(MainActivity.this,
							"loginKey", ""));
			// The message is obtained from handler but sent through Vhandler; sendMessage makes
			// the sending Handler the target, so code 4 reaches Vhandler.
			Message msg = handler.obtainMessage();

			try {

				String data = UrlPost.urlpost(url, params);
				if (data != null) {

					JSONObject obj = new JSONObject(data);

					if (obj.getString("status").equals("0")) {

						list = new ArrayList<Map<String, Object>>();
						JSONArray sq = obj.getJSONArray("data");
						if (sq != null && sq.length() != 0) {
							for (int i = 0; i < sq.length(); i++) {

								JSONObject jb = (JSONObject) sq.get(i);
								map = new HashMap<String, Object>();
								map.put("name", jb.getString("name"));
								int id = jb.getInt("id");
								map.put("relation", jb.getString("relation"));
								map.put("id", String.valueOf(id));
								list.add(map);

							}
							if (list != null && list.size() != 0) {
								SharedPreferencesUtils.setParam(
										MainActivity.this, "clientId",
										list.get(0).get("id").toString());
							}
							handler.post(Data);
						}

					}
				} else {
					handler.post(NetError);
				}

			} catch (JSONException e) {

				e.printStackTrace();
				msg.what = 4;
				Vhandler.sendMessage(msg);
			} catch (Exception e) {

				e.printStackTrace();
				msg.what = 4;
				Vhandler.sendMessage(msg);
			}

		}

	}

	class Pulse implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			// If the flag is not "diy", the flag is sent as pulseFlag, defaulting to "day" when
			// unset. In "diy" mode it sends "else" with the startTime0 and endTime0 range and page
			// 1.
			if (!SharedPreferencesUtils.getParam(MainActivity.this, "pulse", "")
					.equals("diy")) {
				params.put("pulseFlag", SharedPreferencesUtils.getParam(
						MainActivity.this, "pulse", "day"));

				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));

			} else {
				params.put("pulseFlag", "else");
				params.put("startTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "startTime0", ""));
				params.put("endTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "endTime0", ""));
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("page", "1");
			}
			try {

				String data = UrlPost.urlpost(PulseURL, params);

				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {
							String avgse = ja.getString("avgPulse");
							// Integer.valueOf accepts only a whole number such as "72". Any other
							// text throws NumberFormatException, which the outer catch turns into
							// code 4.
							avgPulse = Integer.valueOf(avgse);
							Pulselist = new ArrayList<Map<String, Object>>();
							// A successful first page resets the pulse counter, so the next
							// load-more asks for page 2.
							page[0] = 1;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Pulse = new HashMap<String, Object>();
									// Missing minimum or maximum values are stored as "0", so the
									// adapter always finds both keys.
									if (jb.has("minPulse")) {
										Pulse.put("minPulse",
												jb.getString("minPulse"));
									} else {
										Pulse.put("minPulse", "0");
									}
									if (jb.has("maxPulse")) {
										Pulse.put("maxPulse",
												jb.getString("maxPulse"));
									} else {
										Pulse.put("maxPulse", "0");
									}
									Pulse.put("timeInfo",
											jb.getString("timeInfo"));
									Pulse.put("avgPulse",
											jb.getString("avgPulse"));
									Pulselist.add(Pulse);

								}
								handler.post(Pulsedata);
							} else {
								// An empty array still shows the average and an empty list, then
								// sends code 3 so that initData runs again.
								handler.post(Pulsedata);
								Message msg = Vhandler.obtainMessage();
								msg.what = 3;
								Vhandler.sendMessage(msg);
							}
						} else {

							// A non-"0" status carries a message: the already-logged-in-elsewhere
							// text sends code 6, and anything else sends code 5.
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	class Sleep implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			// Unlike pulse, both lookups of the sleep flag default to "week", so an unset flag is
			// sent as "week".
			if (!SharedPreferencesUtils.getParam(MainActivity.this, "sleep",
					"week").equals("diy")) {
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("sleepFlag", SharedPreferencesUtils.getParam(
						MainActivity.this, "sleep", "week"));
			} else {
				params.put("sleepFlag", "else");
				params.put("startTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "startTime1", ""));
				params.put("endTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "endTime1", ""));
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("page", "1");
			}
			try {

				String data = UrlPost.urlpost(SleepURL, params);

				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {

							avgSleep = ja.getString("avgSleep");
							Sleeplist = new ArrayList<Map<String, Object>>();
							page[1] = 1;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Sleep = new HashMap<String, Object>();
									Sleep.put("timeInfo",
											jb.getString("timeInfo"));
									Sleep.put("avgSleep",
											jb.getString("avgSleep"));

									Sleeplist.add(Sleep);
								}
								handler.post(Sleepdata);
							} else {
								handler.post(Sleepdata);
								Message msg = Vhandler.obtainMessage();
								msg.what = 3;
								Vhandler.sendMessage(msg);
							}

						} else {
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	class Sports implements Runnable {

		@Override
		public void run() {
			// This local map hides the sports page field inside run, so every use of sports here
			// refers to the parameters.
			HashMap<String, String> sports = new HashMap<String, String>();
			if (!SharedPreferencesUtils.getParam(MainActivity.this, "sport", "")
					.equals("diy")) {
				sports.put("activityFlag", SharedPreferencesUtils.getParam(
						MainActivity.this, "sport", "day"));
				sports.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
			} else {
				sports.put("activityFlag", "else");
				sports.put("startTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "startTime2", ""));
				sports.put("endTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "endTime2", ""));
				sports.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				sports.put("page", "1");
			}
			try {

				String data = UrlPost.urlpost(SportsURL, sports);
				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {

							// Totals are kept as raw strings; Sportsdata formats distance and
							// steps and rounds calories on the UI thread.
							totalDistance = ja.getString("totalDistance");

							totalCalories = ja.getString("totalCalories");

							totalSteps = ja.getString("totalSteps");

							Sportslist = new ArrayList<Map<String, Object>>();
							page[2] = 1;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Sports = new HashMap<String, Object>();
									Sports.put("timeInfo",
											jb.getString("timeInfo"));
									Sports.put("distance",
											jb.getString("distance"));
									Sports.put("calories",
											jb.getString("calories"));
									Sports.put("step", jb.getString("step"));
									Sportslist.add(Sports);
								}
								handler.post(Sportsdata);

							} else {
								handler.post(Sportsdata);
								Message msg = Vhandler.obtainMessage();
								msg.what = 3;
								Vhandler.sendMessage(msg);
							}

						} else {
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * Tells the server to switch to the client id selected in the grid. On success, code 7 reloads
	 * the visible tab; failures map to codes 4, 5 and 6 as in the loaders.
	 */
	class Change implements Runnable {

		@Override
		public void run() {
			String url = "http://api.health-service.example:81/PHMP/appChangeClient.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey",
					SharedPreferencesUtils.getParam(MainActivity.this,
							"loginKey", ""));
			params.put("id", id);
			Message msg = handler.obtainMessage();

			try {

				String data = UrlPost.urlpost(url, params);
				if (data != null) {

					JSONObject obj = new JSONObject(data);

					if (obj.getString("status").equals("0")) {

						msg.what = 7;
						Vhandler.sendMessage(msg);
					} else {
						meg = obj.getString("msg");
						if (meg.equals("已在其他地方登陆")) {
							msg.what = 6;
							Vhandler.sendMessage(msg);
						} else {
							msg.what = 5;
							Vhandler.sendMessage(msg);
						}

					}
				} else {
					handler.post(NetError);
				}

			} catch (JSONException e) {

				e.printStackTrace();
				msg.what = 4;
				Vhandler.sendMessage(msg);
			} catch (Exception e) {

				e.printStackTrace();
				msg.what = 4;
				Vhandler.sendMessage(msg);
			}

		}

	}

	/**
	 * Reacts to broadcasts for this activity by reloading the visible tab, but only when the
	 * Intent has extras. The location tab reloads without calling setAnimation.
	 */
	private class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String actionName = data.getAction();
			if (actionName.equals(actionName)) {

				Bundle extras = data.getExtras(); // 通过Bundle取出需要的数据

				if (extras != null) {
					if (currentIndex == 0) {
						home_lv.setAnimation();
						setPulse();
					} else if (currentIndex == 1) {
						home_lv.setAnimation();
					setSleep();
					} else if (currentIndex == 2) {
						home_lv.setAnimation();
					setSports();
					} else if (currentIndex == 3) {

						setLocation();
					}

				}
			}
		}
	}

	/**
	 * Fetches the next pulse page. It always uses the "else" range with the startTime0 and
	 * endTime0 keys, whatever the saved flag is.
	 */
	class NewPulse implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("pulseFlag", "else");
			params.put("startTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"startTime0", ""));
			params.put("endTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"endTime0", ""));
			params.put("loginKey", SharedPreferencesUtils.getParam(MainActivity.this,
					"loginKey", ""));
			// Asks for the page after the last one loaded, for example page 3 when page[0] is 2.
			// The counter moves only after a "0" status, so a failed request asks for the same
			// page again next time.
			params.put("page", String.valueOf(page[0] + 1));
			try {

				String data = UrlPost.urlpost(PulseURL, params);
				System.out.println(data);
				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {

							String avgse = ja.getString("avgPulse");
							// The average is overwritten here but not shown again; only the extra
							// rows reach the screen.
							avgPulse = Integer.valueOf(avgse);
							_PulseList = new ArrayList<Map<String, Object>>();
							page[0]++;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Pulse = new HashMap<String, Object>();
									if (jb.has("minPulse")) {
										Pulse.put("minPulse",
												jb.getString("minPulse"));
									} else {
										Pulse.put("minPulse", "0");
									}
									if (jb.has("maxPulse")) {
										Pulse.put("maxPulse",
												jb.getString("maxPulse"));
									} else {
										Pulse.put("maxPulse", "0");
									}
									Pulse.put("timeInfo",
											jb.getString("timeInfo"));
									Pulse.put("avgPulse",
											jb.getString("avgPulse"));
									_PulseList.add(Pulse);

								}

							}
							// Code 0 is sent even when the page has no rows, so the adapter then
							// receives an empty extra page.
							Message _Msg = mHandler.obtainMessage();
							_Msg.what = 0;
							mHandler.sendMessage(_Msg);
						} else {

							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * Next sleep page, using the startTime1 and endTime1 range and page[1] + 1, with the same
	 * counter and empty-page rules as NewPulse.
	 */
	class NewSleep implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sleepFlag", "else");
			params.put("startTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"startTime1", ""));
			params.put("endTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"endTime1", ""));
			params.put("loginKey", SharedPreferencesUtils.getParam(MainActivity.this,
					"loginKey", ""));
			params.put("page", String.valueOf(page[1] + 1));
			try {

				String data = UrlPost.urlpost(SleepURL, params);

				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {

							avgSleep = ja.getString("avgSleep");
							_Sleeplist = new ArrayList<Map<String, Object>>();
							page[1]++;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Sleep = new HashMap<String, Object>();
									Sleep.put("timeInfo",
											jb.getString("timeInfo"));
									Sleep.put("avgSleep",
											jb.getString("avgSleep"));

									_Sleeplist.add(Sleep);
								}

							}
							Message _Msg = mHandler.obtainMessage();
							_Msg.what = 1;
							mHandler.sendMessage(_Msg);
						} else {

							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * Next activity page, using the startTime2 and endTime2 range and page[2] + 1. The totals are
	 * overwritten but Sportsdata is not run again.
	 */
	class NewSports implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> sports = new HashMap<String, String>();
			sports.put("activityFlag", "else");
			sports.put("startTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"startTime2", ""));
			sports.put("endTime", SharedPreferencesUtils.getParam(MainActivity.this,
					"endTime2", ""));
			sports.put("loginKey", SharedPreferencesUtils.getParam(MainActivity.this,
					"loginKey", ""));
			sports.put("page", String.valueOf(page[2] + 1));
			try {

				String data = UrlPost.urlpost(SportsURL, sports);
				System.out.println("运动量：" + data);
				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {

							totalDistance = ja.getString("totalDistance");

							totalCalories = ja.getString("totalCalories");

							totalSteps = ja.getString("totalSteps");

							_Sportslist = new ArrayList<Map<String, Object>>();
							page[2]++;

							JSONArray sq = ja.getJSONArray("data");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Sports = new HashMap<String, Object>();
									Sports.put("timeInfo",
											jb.getString("timeInfo"));
									Sports.put("distance",
											jb.getString("distance"));
									Sports.put("calories",
											jb.getString("calories"));
									Sports.put("step", jb.getString("step"));
									_Sportslist.add(Sports);
								}

							}
							Message _Msg = mHandler.obtainMessage();
							_Msg.what = 2;
							mHandler.sendMessage(_Msg);
						} else {
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * First page of locations. The flag mode always sends page 1. "diy" mode sends only the first
	 * ten characters of each stored time, trimmed; a stored value shorter than ten characters
	 * makes substring throw, which becomes code 4.
	 */
	class Location implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			if (!SharedPreferencesUtils.getParam(MainActivity.this, "location",
					"").equals("diy")) {
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("locationFlag", SharedPreferencesUtils.getParam(
						MainActivity.this, "location", "day"));
				params.put("page", "1");
			} else {
				params.put("locationFlag", "else");
				params.put("startTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "startTime3", "").substring(0, 10)
						.trim());
				params.put("endTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "endTime3", "").substring(0, 10)
						.trim());
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("page", "1");
			}
			try {

				String data = UrlPost.urlpost(LocationURL, params);

				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {
							JSONObject lo = ja.getJSONObject("newLocation");
							// A missing newLocation throws JSONException (code 4). An empty one
							// sends no runnable or message, and latLonPoint and Locationlist keep
							// their earlier values.
							if (lo != null && lo.length() != 0) {
								latLonPoint = new LatLonPoint(lo
										.getDouble("latitude"), lo
										.getDouble("longitude"));
								Locationlist = new ArrayList<Map<String, Object>>();
								page[3] = 1;

								JSONArray sq = ja.getJSONArray("locationList");
								if (sq != null && sq.length() != 0) {
									for (int i = 0; i < sq.length(); i++) {

										JSONObject jb = (JSONObject) sq.get(i);
										Location = new HashMap<String, Object>();
										Location.put("fmtUpdatetime",
												jb.getString("fmtUpdatetime"));
										Location.put("address",
												jb.getString("address"));
										Location.put("latitude",
												jb.getDouble("latitude"));
										Location.put("longitude",
												jb.getDouble("longitude"));
										Locationlist.add(Location);

									}
									handler.post(Locationdata);

								} else {
									// An empty record list still posts Locationdata, which
									// geocodes the new point, then sends code 3 as the other
									// first-page loaders do.
									handler.post(Locationdata);
									Message msg = Vhandler.obtainMessage();
									msg.what = 3;
									Vhandler.sendMessage(msg);
								}
							}

						} else {
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * Next location page. Unlike Location, it keeps the saved period in flag mode and sends the
	 * stored times untrimmed in "diy" mode, both with page[3] + 1.
	 */
	class NewLocation implements Runnable {

		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			if (!SharedPreferencesUtils.getParam(MainActivity.this, "location",
					"").equals("diy")) {
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("locationFlag", SharedPreferencesUtils.getParam(
						MainActivity.this, "location", "day"));
				params.put("page", String.valueOf(page[3] + 1));
			} else {
				params.put("locationFlag", "else");
				params.put("startTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "startTime3", ""));
				params.put("endTime", SharedPreferencesUtils.getParam(
						MainActivity.this, "endTime3", ""));
				params.put("loginKey", SharedPreferencesUtils.getParam(
						MainActivity.this, "loginKey", ""));
				params.put("page", String.valueOf(page[3] + 1));
			}

			try {

				String data = UrlPost.urlpost(LocationURL, params);
				System.out.println("更多：" + data);
				if (data != null) {
					JSONTokener jt = new JSONTokener(data);
					try {
						JSONObject ja = (JSONObject) jt.nextValue();
						if (ja.getString("status").equals("0")) {
							JSONObject lo = ja.getJSONObject("newLocation");
							// latLonPoint is replaced here, but no reverse geocode runs, so the
							// map moves only on the next Locationdata or geocode result.
							latLonPoint = new LatLonPoint(lo
									.getDouble("latitude"), lo
									.getDouble("longitude"));

							_Locationlist = new ArrayList<Map<String, Object>>();
							page[3]++;

							JSONArray sq = ja.getJSONArray("locationList");
							if (sq != null && sq.length() != 0) {
								for (int i = 0; i < sq.length(); i++) {

									JSONObject jb = (JSONObject) sq.get(i);
									Location = new HashMap<String, Object>();
									Location.put("fmtUpdatetime",
											jb.getString("fmtUpdatetime"));
									Location.put("address",
											jb.getString("address"));
									Location.put("latitude",
											jb.getDouble("latitude"));
									Location.put("longitude",
											jb.getDouble("longitude"));
									_Locationlist.add(Location);

								}
							}

							Message _Msg = mHandler.obtainMessage();
							_Msg.what = 4;
							mHandler.sendMessage(_Msg);

						} else {
							meg = ja.getString("msg");
							if (meg.equals("已在其他地方登陆")) {
								Message msg = Vhandler.obtainMessage();
								msg.what = 6;
								Vhandler.sendMessage(msg);
							} else {

								Message msg = Vhandler.obtainMessage();
								msg.what = 5;
								Vhandler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Vhandler.obtainMessage();
						msg.what = 4;
						Vhandler.sendMessage(msg);
					}

				} else {
					handler.post(NetError);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				Vhandler.sendEmptyMessage(4);
			}

		}

	}

	/**
	 * Created once in setUpMap and moved to latLonPoint whenever a reverse geocode succeeds.
	 */
	private Marker regeoMarker;

}
