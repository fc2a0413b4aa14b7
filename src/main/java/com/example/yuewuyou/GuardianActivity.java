/*
 * Shows the guardian list for the logged-in account and lets the user unbind an entry by swiping
 * it. The Data and Delete Runnables run on worker threads. Each posts a form request with the
 * stored loginKey, parses the JSON reply, writes its results into shared fields (list, message,
 * meg) and then sends a numbered Message to handler, which does all UI work on the main thread. A
 * successful fetch (code 3) rebuilds the adapter from list, and a successful unbind (code 4) calls
 * setData again so the list is fetched anew. The id field must be set before Delete starts, and
 * the ProgressDialog must exist before codes 4–8 arrive, because those cases dismiss it.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.example.yuewuyou.adapter.GuardianAdapter;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.dialog.DeleteDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监护人界面
 * */
public class GuardianActivity extends Activity {
	private SwipeMenuListView guard_lv;//监护人listview
	private ImageView back,add;//返回、添加监护人按钮
	private ProgressDialog Dialog;
	/**
	 * Data replaces this list on a worker thread, and the main thread reads it only after message
	 * 3; adapter positions index straight into it, so the unbind confirm reads ids from the same
	 * list the rows show.
	 */
	private ArrayList<Map<String,Object>> list;//返回的集合list
	private HashMap<String, Object> map;//JSON解析的Map
	/**
	 * message and meg are set before sendMessage, so the handler reads the text from the request
	 * that sent the code.
	 */
	private String message,id,meg; //message:model层的错误信息,id:要解除绑定的对象编号,meg:model层的返回信息
	private GuardianAdapter Myadapter;//监护人Adapter
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);
		// Views must be looked up before setData starts the fetch, because its reply reaches
		// intData, which uses guard_lv.
		intView();
		setData();
		setView();
	}
	/** 
	 * 响应服务器返回的handler
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg){
	         	switch (msg.what) {
				case 1://model层的返回的错误信息
					new CustomDialog(GuardianActivity.this)
					.builder()
					.setTitle("很抱歉，修改失败")
					.setMsg(message)
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
			        break;	
				case 2://请求或解析抛出的异常
					new CustomDialog(GuardianActivity.this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("网络请求异常，请核对网络。")
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				case 3://获取数据成功
					intData();
					break;
				case 4://删除成功
					Dialog.dismiss();
					// The list is fetched again instead of dropping the row locally, so row
					// positions and ids stay in step with the server.
					setData();
					break;	
				case 5://model层的错误信息 “已在其他地方登陆”
					Dialog.dismiss();
					new CustomDialog(GuardianActivity.this)
					.builder()
					.setTitle("很抱歉，修改失败")
					.setMsg("已在其他地方登陆")
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Finishing here leaves only the login screen open, so the user cannot
							// go back to this list under the old session.
							Intent i=new Intent(GuardianActivity.this,LoginActivity.class);
							startActivity(i);
							finish();
						}
					}).show();
					break;
				case 6://model层其他错误信息
					Dialog.dismiss();
					new CustomDialog(GuardianActivity.this)
					.builder()
					.setTitle("很抱歉，修改失败")
					.setMsg(meg)
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				case 7://请求或解析抛出的异常
					Dialog.dismiss();
					new CustomDialog(GuardianActivity.this)
					.builder()
					.setTitle("很抱歉，操作失败")
					.setMsg("网络请求异常，请核对网络。")
					.setPositiveButton("确   认", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				// Reply status "2" opens the add screen with "add" and finishes this one, while
				// the add button passes "guar" and keeps this screen open.
				case 8://状态2，跳转到添加监护人界面
					Dialog.dismiss();
		               Intent i=new Intent(GuardianActivity.this,AddGuardianActivity.class);
		               i.putExtra("data", "add");
		               startActivity(i);
		               finish();
					break;
	         	}
		}
	};

	 /**
	  * 从服务器获取监护人信息
	  * */
	class Data implements Runnable {
		public void run() {
		String url = "http://api.example:81/PHMP/appFindClientsByContact.action";
		HashMap<String, String> params = new HashMap<String, String>();
		// If no loginKey is stored, the empty-string default is sent.
		params.put("loginKey", SharedPreferencesUtils.getParam(GuardianActivity.this, "loginKey", ""));
		Message msg = handler.obtainMessage();//获取handler对象
		try {
			String data = UrlPost.urlpost(url, params);
			System.out.println(data);
			Log.i("GUAR", String.valueOf(data));
			//存在反馈信息时
			if (data != null) {
				JSONObject obj = new JSONObject(data);
				// Only status "0" counts as success; any other value shows the reply's msg text
				// through code 1.
				String status = obj.getString("status");
				if (status.equals("0")) {//反馈正常
					// A new list is built on every fetch so old rows don't pile up, and it is
					// created before the loop so an empty data array still gives an empty list.
					list = new ArrayList();
					JSONArray sq = obj.getJSONArray("data");//解析反馈信息的data部分
					//data不为空
					if (sq != null&&sq.length()!=0) {
						for (int i = 0; i < sq.length(); i++) {
							JSONObject jb = (JSONObject) sq.get(i);
							map = new HashMap<String, Object>();
							//将信息添加至list集合
							map.put("name", jb.getString("name"));
							map.put("gender", jb.getString("gender"));
							map.put("age", jb.getString("age"));
							map.put("tBirthday", jb.getString("tBirthday"));
							map.put("relation", jb.getString("relation"));
							map.put("phoneOne", jb.getString("phoneOne"));
							map.put("peopleNumber", jb.getString("peopleNumber"));
							map.put("deviceid",jb.getString("deviceid"));
							map.put("id", jb.getString("id"));
							// Height and stride are read as int and weight as double, then all
							// three are stored as strings; a weight of 60 becomes "60.0". A
							// missing key throws JSONException and ends in code 2.
							int height=jb.getInt("height");
							int stride=jb.getInt("stride");
							double weight=jb.getDouble("weight");
							map.put("height", String.valueOf(height));
							map.put("stride", String.valueOf(stride));
							map.put("weight", Double.toString(weight));
							list.add(map);
						}
					}
					msg.what = 3;//列表为空也要刷新，清掉旧的行
					handler.sendMessage(msg);
				} else {
					message = obj.getString("msg");
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}else{
				runOnUiThread(new Runnable() {//后台线程不能直接弹 Toast
					public void run() {
						Toast.makeText(GuardianActivity.this,"网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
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
	 * 设置数据
	 * */
	private void setData(){
		// When there is no network, no thread is started and the current list is left as it is.
		if(NetUtils.checkNetWorkStatus(GuardianActivity.this)){//有网的情况下
			//开启线程请求服务器数据
			Thread regThread = new Thread(new Data());
			regThread.start();
		}else{//没有网络
				new CustomDialog(GuardianActivity.this)
				.builder()
				.setTitle("很抱歉，操作失败")
				.setMsg("由于网络异常，请您核对网络。")
				.setPositiveButton("确   认", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
		}
	}
	
	/**
	 * 初始化控件
	 * */
	private void intView(){
		back = (ImageView) findViewById(R.id.back);
		guard_lv = (SwipeMenuListView) findViewById(R.id.guard_lv);//监护人listview
		add = (ImageView) findViewById(R.id.add);//添加监护人
	}
	
	/**
	 * 初始化数据
	 * */
	public void intData() {
		//为listview设置adapter
		Myadapter = new GuardianAdapter(this, list);
		guard_lv.setAdapter(Myadapter);
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				//创建一个SwipeMenuItem
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				//设置背景颜色
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// 设置宽度
				deleteItem.setWidth(dp2px(90));
				// 设置标题
				deleteItem.setTitle("解除绑定");
				// 设置标题尺寸
				deleteItem.setTitleSize(16);
				// 设置标题颜色
				deleteItem.setTitleColor(Color.WHITE);
				// 给当前项添加一个菜单
				menu.addMenuItem(deleteItem);
			}
		};
		//设置菜单创建器
		guard_lv.setMenuCreator(creator);
		guard_lv.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu,
					int index) {
				// Delete按钮关联的事件
				new DeleteDialog(GuardianActivity.this)
						.builder()
						.setTitle("确定解除绑定？")
						.setMsg("")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(NetUtils.checkNetWorkStatus(GuardianActivity.this)){
									// The id is read when the user confirms, taking the tapped
									// position from the current list.
									id=(String) list.get(position).get("id");
									// A new spinner is made for each unbind; handler cases 4–8
									// dismiss it once Delete replies.
									Dialog=new ProgressDialog(GuardianActivity.this);
									Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									Dialog.setMessage("正在解除...");
									Dialog.show();
									Thread regThread = new Thread(new Delete());//开启线程删除监护人
									regThread.start();
								}else{
									new CustomDialog(GuardianActivity.this)
									.builder()
									.setTitle("很抱歉，操作失败")
									.setMsg("由于网络异常，请您核对网络。")
									.setPositiveButton("确   认", new OnClickListener() {
										@Override
										public void onClick(View v) {
											
										}
									}).show();
								}
							}
						}).setNegativeButton("取消", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		});
		//为listview设置itemonClick监听器
		guard_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				ListView lv=(ListView)parent;
				@SuppressWarnings("unchecked")
				//找到点击项并转换为HashMap
				HashMap<String, String> lv_map=(HashMap<String, String>) lv.getItemAtPosition(position);
				Intent i=new Intent();
				//将监护人的数据存入Intent
				i.putExtra("name",lv_map.get("name"));
				i.putExtra("gender",lv_map.get("gender"));
				i.putExtra("tBirthday",lv_map.get("tBirthday"));
				i.putExtra("relation",lv_map.get("relation"));
				i.putExtra("phoneOne",lv_map.get("phoneOne"));
				i.putExtra("peopleNumber",lv_map.get("peopleNumber"));
				i.putExtra("height", lv_map.get("height"));
				i.putExtra("stride", lv_map.get("stride").toString());
				i.putExtra("weight", lv_map.get("weight").toString());
				i.putExtra("deviceid",lv_map.get("deviceid").toString());
				i.putExtra("id", lv_map.get("id").toString());
				i.setClass(GuardianActivity.this, PupilActivity.class);
				//进入PupilActivity 查看详细信息
				startActivity(i);
			}
		});
	}
	
	/**
	 * 删除监护人数据,发送服务器请求
	 * */
	class Delete implements Runnable {
		public void run() {
			String url = "http://api.example:81/PHMP/appDeleteClient.action";
			HashMap<String, String> params = new HashMap<String, String>();
			// clientId comes from the id field, which the confirm handler sets before this thread
			// starts.
			params.put("clientId", id);
			params.put("loginKey", SharedPreferencesUtils.getParam(GuardianActivity.this, "loginKey", ""));
			Message msg = handler.obtainMessage();//获取handler对象
			try {
				String data = UrlPost.urlpost(url, params);//发送服务器请求
				System.out.println(data);
				//存在反馈信息时
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					// Status "1" means failure; meg is compared with the exact text to choose code
					// 5 (go to login) or code 6 (show the message).
					if (status.equals("0")) {//删除成功
						msg.what = 4;
						handler.sendMessage(msg);
					} else if(status.equals("1")){//删除失败
						//获取失败原因
						meg=obj.getString("msg");
						if(meg.equals("已在其他地方登陆")){
							msg.what = 5;
							handler.sendMessage(msg);
						}else{
							msg.what = 6;
							handler.sendMessage(msg);
						}
						
					} else
						if(status.equals("2")){
							msg.what = 8;
							handler.sendMessage(msg);
						}
				}else{
					// 后台线程不能直接弹 Toast，交给主线程关掉加载圈并提示网络异常
					msg.what = 7;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 7;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 7;
				handler.sendMessage(msg);
			}
		}
	}
	//为返回以及添加按钮设置监听器
	private void setView(){
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GuardianActivity.this.finish();
				// The transition is applied right after finish so closing uses the keep1/uptodown
				// animation pair.
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
			}
		});
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(GuardianActivity.this,AddGuardianActivity.class);
				// Unlike code 8, this passes "guar" and keeps this screen open underneath.
				i.putExtra("data", "guar");
				startActivity(i);
			}
		});
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The "guard" flag is checked on every resume. It is reset to "false" once a fetch starts,
		// so only the first resume after it is set fetches again.
		if(SharedPreferencesUtils.getParam(getApplicationContext(),"guard", "").equals("true")){//判断是否需要刷新监护人列表
			setData();
			SharedPreferencesUtils.setParam(getApplicationContext(), "guard","false");
		}
	}
	
	/**
	 * 将dp转换为px
	 * */
	private int dp2px(int dp) {
		// applyDimension multiplies the dp value by the display density and the cast truncates;
		// for example, 90 dp at density 1.5 gives 135 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			// The back key finishes with the same exit animation as the back button.
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		// Every key, back included, returns false, so the event is not reported as consumed.
		return false;
	}
}
