/*
 * Shows the current client's latest abnormal heart-rate or temperature reading on a seek bar, and
 * a segment button switches between the two modes. Each network request runs on its own thread,
 * parses the JSON reply and passes the result to mHandler as a message code, so every view change
 * happens on the main thread. checkMoreDataFlag holds the active mode, and both the handler and
 * the more-data button read it. A sliding left panel lists the clients tied to the stored login
 * key. Picking a client asks the server to switch to it and, on success, fetches data again for
 * the active mode.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.adapter.MainAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.LeftMenu;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.DragLayout;
import com.example.yuewuyou.view.SeekbarWhitText;
import com.example.yuewuyou.view.SegmentButton;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

//心率与温度数据显示活动
public class HeartRateActivity extends Activity implements View.OnClickListener {
	private SeekbarWhitText seekBar;
	private SegmentButton segmentButton;
	protected static final String TAG = "HeartRateActivity";
	private DragLayout mDragLayout;
	private GridView gv;
	private ImageView iv_left, iv_right, iv_middle, small_bg;
	private LinearLayout ll;
	private TextView tv_title, tv_heart_num, tv_heart_status;
	/**
	 * Mode key, either "心率" or "温度". Handler cases 1 and 3 drop replies whose mode no longer
	 * matches, so a late reply from the previous mode cannot overwrite the display.
	 */
	private String checkMoreDataFlag = "心率";
	private Button getMore;
	private String id;
	private MainAdapter mAdapter;
	private String GETDATAURL = "http://server.example:81/PHMP/"
			+ "appFindExceptionProcessing.action";
	private String GETTEAMURL = "http://server.example:81/PHMP/" + "appFindTemperature.action";
	/**
	 * Reassigned for each client parsed in getLeftResRunable, and each map is then added to
	 * gvList.
	 */
	private HashMap<String, Object> map;
	private List<Map<String, Object>> gvList;
	private Thread getHeartDataThread, getTeampDataThread, getLeftDataThread;
	/**
	 * Created without a Looper argument while the activity is constructed, so it runs on the main
	 * thread. Worker threads send it code 0 for no data, 1 for a heart value, 3 for a temperature
	 * value, 2 and 4 for toast text, and 6 when the client has been switched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
			switch (msg.what) {
			case 0:
				tv_heart_num.setText("00");
				tv_heart_status.setText("暂无数据");
				if (checkMoreDataFlag.equals("心率")) {
					// With a maximum of 7000, the empty marker is progress 500 in heart-rate mode
					// and 3500 in temperature mode.
					seekBar.setProgress(500);
				} else if (checkMoreDataFlag.equals("温度")) {
					seekBar.setProgress(3500);
				}
				break;
			case 1:
				if (!TextUtils.isEmpty(s) && checkMoreDataFlag.equals("心率")) {
					// Heart values map at 50 progress units per beat, so "100" gives 5000 of 7000.
					// parseInt expects a whole-number string here.
					Integer i = Integer.parseInt(s) * 50;
					seekBar.setProgress(i);
					tv_heart_num.setText(s);
					tv_heart_status.setText("数据异常");
				}
				break;
			case 2:
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
				break;

			case 3:
				if (!TextUtils.isEmpty(s) && checkMoreDataFlag.equals("温度")) {
					float f = Float.parseFloat(s);
					// Temperature maps as 3500 plus 70 per degree, truncated toward zero. For
					// example, "37.5" gives 3500 + 2625 = 6125, and negative values land below
					// 3500.
					int i = (int) (f * 70);
					seekBar.setProgress(3500 + i);
					tv_heart_num.setText(s);
					tv_heart_status.setText("数据异常");
				}
				break;
			case 4:
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
				break;
			case 6://切换用户成功
				if (checkMoreDataFlag.equals("心率")) {
					// Reloads for whichever mode is active, because the server now answers for the
					// newly chosen client.
					getHeartDataFromNet();
				} else if (checkMoreDataFlag.equals("温度")) {
					getTeampDataFromNet();
				}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartrate);
		ExitApplication.getInstance().addActivity(this);
		// initView must run first because initData and initEvent use the views it looks up.
		// setLeftGvData only starts a thread, so the menu fills in later.
		initView();
		initData();
		setLeftGvData();
		initEvent();
	}

	// 初始化控件
	private void initView() {
		mDragLayout = (DragLayout) findViewById(R.id.dl);
		gv = (GridView) findViewById(R.id.menu_gv);
		ll = (LinearLayout) findViewById(R.id.ll_heart);
		iv_left = (ImageView) findViewById(R.id.iv_lefticon);
		iv_right = (ImageView) findViewById(R.id.iv_righticon);
		iv_middle = (ImageView) findViewById(R.id.iv_secondrighticon);
		tv_title = (TextView) findViewById(R.id.tv_midddletitle);
		seekBar = (SeekbarWhitText) findViewById(R.id.seekbar);
		segmentButton = (SegmentButton) findViewById(R.id.btn_segment);
		small_bg=(ImageView) findViewById(R.id.iv_desbg);
		tv_heart_num=(TextView) findViewById(R.id.tv_heart_num);
		tv_heart_status=(TextView) findViewById(R.id.tv_heart_status);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) gv
				.getLayoutParams(); // 取控件gv当前的布局参数
		// The menu grid takes two thirds of the screen width, e.g. 720 px on a 1080 px display.
		linearParams.width = width * 2 / 3;

		gv.setLayoutParams(linearParams); // 使设置生效
		getMore = (Button) findViewById(R.id.ib_heart_more);
	}

	/**
	 * 界面的动画效果 percent 0---->1
	 */
	private void animate(float percent) {
		ViewGroup vg_left = mDragLayout.getVg_left();
		ViewGroup vg_main = mDragLayout.getVg_main();
		// At percent 0 the main panel is full size, and the menu is shifted left by width/2.2, at
		// half scale and transparent. At 1 the main panel is scaled to 0.7 and the menu sits at 0,
		// full size and opaque. At 0.5 the main scale is 0.85 and the menu scale is 0.75.
		float f1 = 1 - 0.3f * percent;
		ViewHelper.setScaleX(vg_main, f1);
		ViewHelper.setScaleY(vg_main, f1);
		ViewHelper.setTranslationX(vg_left,-vg_left.getWidth()/2.2f+vg_left.getWidth()/2.2f*percent);
		ViewHelper.setScaleX(vg_left, 0.5f + 0.5f * percent);
		ViewHelper.setScaleY(vg_left, 0.5f + 0.5f * percent);
		ViewHelper.setAlpha(vg_left, percent);
	}

	// 给控件添加相应的事件
	private void initEvent() {
		iv_left.setOnClickListener(this);
		iv_middle.setVisibility(View.GONE);
		iv_right.setBackgroundResource(R.drawable.mid_bg);
		iv_right.setOnClickListener(this);
		getMore.setOnClickListener(this);
		// DragLayout reports drag progress through onDrag, which drives animate. onOpen scrolls
		// the grid to a random position below 30.
		mDragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
				// 设置GridView具体滚动哪一行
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
		// The starting colours and backgrounds of both segments are set here by hand. The listener
		// below only restyles the text of the button it is given.
		segmentButton.getSegmentButton(0).setBackgroundResource(
				R.drawable.segment_left_nomral);
		segmentButton.getSegmentButton(0).setTextColor(Color.rgb(8, 177, 176));
		segmentButton.getSegmentButton(1).setBackgroundResource(
				R.drawable.segment_right_press);
		segmentButton.getSegmentButton(1).setTextColor(Color.WHITE);
		segmentButton.setOnCheckedChangeListener(new SegmentButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(int position, Button button) {
				// Both modes share the 0 to 7000 range. The flag is updated before the fetch
				// starts so the handler accepts the reply, and then the thumb, backgrounds and
				// scale labels are swapped.
				switch (position) {
				case 0:
					seekBar.setMax(7000);
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.h_error));
					checkMoreDataFlag = "心率";
					getHeartDataFromNet();
					button.setTextColor(Color.rgb(8, 177, 176));
					ll.setBackgroundResource(R.drawable.bg_heartrate);
					small_bg.setBackgroundResource(R.drawable.heart_bg);
					seekBar.setScaleText(new String[] { "", "40", "70", "100",
					"" });
					break;
				case 1:
					seekBar.setMax(7000);
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.t_error));
					checkMoreDataFlag = "温度";
					getTeampDataFromNet();
					button.setTextColor(Color.rgb(237, 128, 51));
					ll.setBackgroundResource(R.drawable.temperature_bg);
					small_bg.setBackgroundResource(R.drawable.bg_teamp);
					seekBar.setScaleText(new String[] { "", "-20", " 0", "20",
							"" });
					break;
				}
				tv_title.setText(checkMoreDataFlag);
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				// Highlights the chosen client. gvList and mAdapter exist at this point because
				// the grid has items only after setGvAdapter has run.
				mAdapter.setSelection(position);
				mAdapter.notifyDataSetChanged();
				// Stored in the field so the ChangeUserDataWithId thread started next reads this
				// id.
				id = gvList.get(position).get("id").toString();
				if (NetUtils.checkNetWorkStatus(HeartRateActivity.this)) {
					Thread regThread = new Thread(new ChangeUserDataWithId());
					regThread.start();
				} else {
					new CustomDialog(HeartRateActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络。")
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

	// 初始化数据并从网络请求数据
	private void initData() {
		// Starts in heart-rate mode to match the flag's initial value. The bar is disabled, so it
		// only displays values.
		tv_title.setText("心率");
		seekBar.setThumb(getResources().getDrawable(R.drawable.h_error));
		seekBar.setMax(7000);
		seekBar.setEnabled(false);
		getHeartDataFromNet();
	}

	// 从网络获取数据并统一赋值到温度Seekbar上
	private void getTeampDataFromNet() {
		Log.i("HeartRateActivity心率NEW数据", "getTeampDataFromNet()");
		final HashMap<String, String> params = new HashMap<String, String>();
		// loginKey defaults to an empty string when none is stored.
		params.put("loginKey", SharedPreferencesUtils.getParam(this, "loginKey",
				""));
		params.put("temperatureFlag", "new");
		getTeampDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("HeartRateActivity温度NEW数据", "run");
				try {
					String res = UrlPost.urlpost(GETTEAMURL, params);
					Log.i("HeartRateActivity温度NEW数据", res);
					JSONObject jsonObject = new JSONObject(res);
					// A new Message has what 0. So a status other than "0" or "1", or a negative
					// allCount, is delivered as code 0 and shows the empty state.
					Message msg = new Message();
					String status = jsonObject.getString("status");
					if (status.equals("0")) {
						if (jsonObject.getInt("allCount") > 0) {
							String data = jsonObject.getJSONObject("data")
									.getString("abouttemperature");
							msg.what = 3;
							msg.obj = data;
						} else if (jsonObject.getInt("allCount") == 0) {
							msg.what = 0;
						}
					} else if (status.equals("1")) {
						msg.what = 4;
						msg.obj = jsonObject.getString("msg");
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any failure, whether from the request or from a missing JSON key, resets the
					// display to empty before the error toast is shown.
					Log.i(TAG, "服务器异常，请稍后再试！");
					e.printStackTrace();
					mHandler.sendEmptyMessage(0); // 不留旧值或心率的数值
					mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
				}
			}
		});
		getTeampDataThread.start();
	}

	// 从网络获取数据并统一赋值到心率Seekbar上
	private void getHeartDataFromNet() {
		Log.i("HeartRateActivity心率NEW数据", "getDataFromNet()");
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("loginKey", SharedPreferencesUtils.getParam(this, "loginKey",
				""));
		// These flags are sent along with the login key, and the reply's data.exceptionData is
		// delivered as code 1.
		params.put("exceptionFlag", "new");
		params.put("exceptionType", "0");
		Log.i("HeartRateActivity心率NEW数据", "sss");
		getHeartDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("HeartRateActivity心率NEW数据", "run");
				try {
					String res = UrlPost.urlpost(GETDATAURL, params);
					Log.i("HeartRateActivity心率NEW数据", res);
					JSONObject jsonObject = new JSONObject(res);
					Message msg = new Message();
					String status = jsonObject.getString("status");
					if (status.equals("0")) {
						if (jsonObject.getInt("allCount") > 0) {
							String data = jsonObject.getJSONObject("data")
									.getString("exceptionData");
							msg.what = 1;
							msg.obj = data;
						} else if (jsonObject.getInt("allCount") == 0) {
							msg.what = 0;
						}
					} else if (status.equals("1")) {
						// Server error text goes out as code 2, where the temperature fetch uses
						// code 4. Both cases only show a toast.
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.i(TAG, "服务器异常，请稍后再试！");
					e.printStackTrace();
					mHandler.sendEmptyMessage(0); // 不留旧值或温度的数值
					mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
				}
			}
		});
		getHeartDataThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_heart_more:
			Intent intent = new Intent(this, MoreDataActivity.class);
			// MoreDataActivity receives the active mode string under MOREKEY.
			intent.putExtra("MOREKEY", checkMoreDataFlag);
			startActivity(intent);
			break;
		case R.id.iv_righticon:
			// The right icon opens the drag panel, while the left icon shows LeftMenu anchored on
			// mDragLayout.
			mDragLayout.open();
			break;
		case R.id.iv_lefticon:
			showMenu();
			break;
		default:
			break;

		}
	}

	// 设置左侧Gridview的数据
	private void setLeftGvData() {
		getLeftDataThread = new Thread(new getLeftResRunable());
		getLeftDataThread.start();
	}

	private void showMenu() {
		LeftMenu leftmenu = new LeftMenu(this);
		leftmenu.showPopupWindow(mDragLayout);
	}

	// 从网络获取LeftMenu菜单的数据
	class getLeftResRunable implements Runnable {
		/**
		 * Builds gvList off the main thread, one map per client holding name, relation and id as a
		 * string. It then posts setGvAdapter so the adapter is created on the main thread.
		 */
		public void run() {
			String url = "http://server.example:81/PHMP/" + "appFindClientsByContact.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey",
					SharedPreferencesUtils.getParam(HeartRateActivity.this,
							"loginKey", ""));
			try {
				String leftDataRes = UrlPost.urlpost(url, params);
				JSONObject obj = new JSONObject(leftDataRes);
				if (obj.getString("status").equals("0")) {
					gvList = new ArrayList<Map<String, Object>>();
					JSONArray sq = obj.getJSONArray("data");
					// This runs only once, from onCreate. An empty data array therefore posts
					// nothing and leaves the grid without an adapter.
					if ((sq != null) && (sq.length() != 0)) {
						for (int i = 0; i < sq.length(); i++) {
							JSONObject jb = (JSONObject) sq.get(i);
							map = new HashMap<String, Object>();
							map.put("name", jb.getString("name"));
							int id = jb.getInt("id");
							map.put("relation", jb.getString("relation"));
							map.put("id", String.valueOf(id));
							gvList.add(map);
						}
						mHandler.post(setGvAdapter);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
			}
		}
	}

	/**
	 * Runs on the main thread through mHandler.post, because views and adapters are set there.
	 */
	Runnable setGvAdapter = new Runnable() {
		@Override
		public void run() {
			mAdapter = new MainAdapter(HeartRateActivity.this, gvList);
			gv.setAdapter(mAdapter);
		}

	};

	// 切换用户
	class ChangeUserDataWithId implements Runnable {

		@Override
		public void run() {
			String url = "http://server.example:81/PHMP/" + "appChangeClient.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("loginKey",
					SharedPreferencesUtils.getParam(HeartRateActivity.this,
							"loginKey", ""));
			// id is the field that the grid click sets just before this thread starts.
			params.put("id", id);
			Message msg = new Message();
			try {
				String data = UrlPost.urlpost(url, params);
				System.out.println(data);
				// A null reply is reported through code 2, the same way as a network failure.
				// Status 0 sends code 6, which makes the handler fetch again for the active mode.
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
					// 工作线程不能直接弹出Toast，交给主线程显示
					msg.obj = "网络错误，请稍后重试";
					msg.what = 2;
					mHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(2, "网络错误，请稍后重试"));
			}
		}

	}
}
