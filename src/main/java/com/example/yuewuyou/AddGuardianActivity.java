/*
 * A form screen collects a ward's details and posts them to a server, reached either as a forced
 * first step (extra "data" equal to "add") or as an optional one. onCreate records today's date,
 * finds the views, builds the sex and relation option lists, then attaches the submit and picker
 * listeners. The birthday, sex and relation pickers share one popup window and the fields view,
 * diss and confirm: each tap inflates a fresh layout, setPopupWindowDialog rebinds the two buttons
 * from it, and only then does timeBtn, sexBtn or resBtn attach their actions. Submitting validates
 * the form, shows a spinner and runs Add on a worker thread, which reports back to handler with a
 * code from 0 to 3.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.roller.ArrayRollerAdapter;
import com.example.yuewuyou.roller.RollerView;
import com.example.yuewuyou.timeview.ScreenInfo;
import com.example.yuewuyou.timeview.WheelTime;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state across the picker and submit callbacks. All of those callbacks run on the
 * main thread except Add.run.
 */
public class AddGuardianActivity extends Activity {
	/**
	 * Endpoint that Add posts the form parameters to.
	 */
	private String URL = "http://api.service.example:81/PHMP/appAddClient.action";
	private ImageView back,check;
	private EditText name, phone, equipment, height,weight,people,stride;
	/**
	 * The "data" intent extra. The value "add" hides the back arrow and sends a successful submit
	 * on to MainActivity instead of closing this screen.
	 */
	private String add;
	private TextView sex,age,relation;
	private View view;
	/**
	 * gender and relations hold the "id" of the chosen option, not its label. message carries the
	 * server's "msg" from Add to handler case 3.
	 */
	private String gender,relations,message;
	private WheelTime wheelTime;
	private RollerView wheelsex;
	private PopupWindow mPopupWindowDialog;
	private ProgressDialog Dialog;
	private ImageView diss, confirm;
	/**
	 * Today's date, used to open the birthday picker; month is zero-based as Calendar returns it,
	 * so March gives 2.
	 */
	private int year, month, day;
	/**
	 * Each entry maps "id" to the code sent to the server and "value" to the label shown. A roller
	 * position indexes these lists directly.
	 */
	private ArrayList<Map<String, Object>> sexlist, relationlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_guardian);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// intView compares this value with "add", so it must be read before intView runs.
		add = getIntent().getStringExtra("data");
		// intView must come first because loadData and setView attach listeners to the views it
		// finds; intData must run before any picker opens, since the pickers read sexlist and
		// relationlist.
		intView();
		intData();
		loadData();
		setView();
	}

	private void intData() {
		intsex();
		intres();
	}

	/**
	 * Female is added first with id "0" and male second with id "1", so roller position 0 maps to
	 * gender "0".
	 */
	private void intsex() {
		HashMap<String, Object> maps = new HashMap<String, Object>();
		HashMap<String, Object> mapx = new HashMap<String, Object>();
		sexlist = new ArrayList<Map<String, Object>>();
		mapx.put("id", "0");
		mapx.put("value", "女");
		maps.put("id", "1");
		maps.put("value", "男");
		sexlist.add(mapx);
		sexlist.add(maps);
	}
	/**
	 * Reads the cached "Contacts" JSON and expects status "0" plus a "relations" array of objects
	 * whose "key" becomes the id. An empty cache, a non-"0" status or a parse failure before the
	 * list is created leaves relationlist null, which selects the defaults. A failure partway
	 * through the array keeps the entries already added.
	 */
	private void intres() {
		String data = SharedPreferencesUtils.getParam(this, "Contacts", "");
		if(!data.equals("")){
			try {
				JSONObject obj = new JSONObject(data);
				if(obj.getString("status").equals("0")){
					relationlist = new ArrayList<Map<String, Object>>();
					JSONArray sq = obj.getJSONArray("relations");
					for(int j=0;j<sq.length();j++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						JSONObject jb = (JSONObject) sq.get(j);
						map.put("id", jb.getString("key"));
						map.put("value", jb.getString("value"));
						relationlist.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(relationlist == null){//没有存的关系或读不出来时用默认的关系
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			HashMap<String, Object> map4 = new HashMap<String, Object>();
			relationlist = new ArrayList<Map<String, Object>>();
			map1.put("id", "1");
			map1.put("value", "子女");
			map2.put("id", "2");
			map2.put("value", "朋友");
			map3.put("id", "3");
			map3.put("value", "兄弟姐妹");
			map4.put("id", "4");
			map4.put("value", "其他");
			relationlist.add(map1);
			relationlist.add(map2);
			relationlist.add(map3);
			relationlist.add(map4);
		}
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		// In the "add" case the user cannot leave without adding a ward, so the back arrow is
		// hidden and a hint is shown.
		if(add.equals("add")){
			Toast.makeText(getApplicationContext(), "当前用户无被监护人，请先添加", Toast.LENGTH_LONG).show();
			back.setVisibility(View.GONE);
		}else{
			back.setVisibility(View.VISIBLE);
		}
		check = (ImageView) findViewById(R.id.check);
		name = (EditText) findViewById(R.id.addpil_name);
		age = (TextView) findViewById(R.id.addpil_age);
		height = (EditText) findViewById(R.id.addpil_height);
		weight = (EditText) findViewById(R.id.addpil_weight);
		stride = (EditText) findViewById(R.id.addpil_stride);
		phone = (EditText) findViewById(R.id.addpil_phoneOne);
		people = (EditText) findViewById(R.id.addpil_peopleNum);
		equipment = (EditText) findViewById(R.id.addpil_equipment);
		sex = (TextView) findViewById(R.id.addpil_gender);
		relation = (TextView) findViewById(R.id.addpil_relation);
		// The on-screen back arrow closes the screen with the keep1/uptodown transition.
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AddGuardianActivity.this.finish();
				AddGuardianActivity.this.overridePendingTransition(
						R.anim.keep1, R.anim.uptodown);
			}
		});

	}

	private void setView() {
		age.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// peekDecorView returns null if the window's decor has not been created yet, so
				// the keyboard is hidden only when there is a window token to pass.
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							views.getWindowToken(), 0);
				}
				view = LayoutInflater.from(AddGuardianActivity.this).inflate(
						R.layout.birthday, null);
				TextView tv = (TextView) view
						.findViewById(R.id.time_dialog_title);
				tv.setText("请设置出生日期");
				// This must follow the inflate, because it looks up diss and confirm inside the
				// newly inflated view.
				setPopupWindowDialog();
				ScreenInfo screenInfo = new ScreenInfo(
						AddGuardianActivity.this);
				wheelTime = new WheelTime(view, 0);
				// The screen height is set on the picker before initDateTimePicker runs.
				wheelTime.screenheight = screenInfo.getHeight();
				wheelTime.initDateTimePicker(year,month,day);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(
							findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				}
				// The button actions are attached only after setPopupWindowDialog has rebound diss
				// and confirm to this popup's layout.
				timeBtn();
			}
		});
		sex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							views.getWindowToken(), 0);
				}
				view = LayoutInflater.from(AddGuardianActivity.this).inflate(
						R.layout.sex, null);
				TextView tv = (TextView) view.findViewById(R.id.sex_tv);
				// The sex and relation pickers both reuse the sex layout and the shared wheelsex
				// field. Which list the adapter gets decides what the confirm handler reads.
				wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
				tv.setText("性别");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter(sexlist));
				// Three rows of the roller are visible at once.
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(
							findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				}
				sexBtn();
			}
		});
		relation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							views.getWindowToken(), 0);
				}
				view = LayoutInflater.from(AddGuardianActivity.this).inflate(
						R.layout.sex, null);
				TextView tv = (TextView) view.findViewById(R.id.sex_tv);
				wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
				tv.setText("关系");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter(relationlist));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(
							findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				}
				resBtn();
			}
		});
	}

	/**
	 * On confirm, the picked date text goes into age, and Add later sends that text as "birthday".
	 * Cancel only closes the popup.
	 */
	protected void timeBtn() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String birthday = wheelTime.getDate();
				age.setText(birthday);
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}

	protected void resBtn() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The roller index picks from relationlist; with the default list, position 2
				// gives id "3" and label 兄弟姐妹.
				int pCurrent = wheelsex.getCurrentItem();
				relations = relationlist.get(pCurrent).get("id").toString();
				relation.setText(relationlist.get(pCurrent).get("value").toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}

	protected void sexBtn() {
		diss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Position 1 gives gender "1" and shows 男.
				int pCurrent = wheelsex.getCurrentItem();
				gender = sexlist.get(pCurrent).get("id").toString();
				sex.setText(sexlist.get(pCurrent).get("value").toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}

	/**
	 * A new PopupWindow replaces the previous one on every call. Making it focusable, giving it a
	 * background drawable and setting it outside-touchable lets a tap outside the popup dismiss
	 * it.
	 */
	protected void setPopupWindowDialog() {
		diss = (ImageView) view.findViewById(R.id.sex_dialog_cancel);
		confirm = (ImageView) view.findViewById(R.id.sex_dialog_album);
		mPopupWindowDialog = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		mPopupWindowDialog.setFocusable(true); // 设置PopupWindow可获得焦点
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(
				getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);
	}

	/**
	 * Submit flow: check the network, then validate, then hide the keyboard, show the spinner and
	 * start the upload.
	 */
	private void loadData() {
		check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (NetUtils.checkNetWorkStatus(AddGuardianActivity.this)) {
					if (checkEdit()) {
						View views = getWindow().peekDecorView();
						if (views != null) {
							InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputmanger.hideSoftInputFromWindow(
									views.getWindowToken(), 0);
						}
						// The spinner is kept in a field so that every handler branch can dismiss
						// it.
						Dialog = new ProgressDialog(AddGuardianActivity.this);
						Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						Dialog.setMessage("正在添加...");
						Dialog.show();
						// The upload runs off the main thread because Android rejects network
						// access on the UI thread.
						Thread regThread = new Thread(new Add());
						regThread.start();
					}
				} else {
					// When offline nothing is sent; the dialog's button does nothing beyond
					// closing it.
					new CustomDialog(AddGuardianActivity.this)
							.builder()
							.setTitle("很抱歉，操作失败")
							.setMsg("由于网络异常，请您核对网络，重新登录。")
							.setPositiveButton("确   认",
									new OnClickListener() {
										@Override
										public void onClick(View arg0) {

										}
									}).show();
				}
			}
		});

	}

	/**
	 * Fields are checked in a fixed order and a toast names only the first blank one. sex, age and
	 * relation are filled only by the pickers, so a blank label means nothing was picked. Returns
	 * true only when every field has non-blank text after trimming.
	 */
	private boolean checkEdit() {
		if (phone.getText().toString().trim().equals("")) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		} else if (name.getText().toString().trim().equals("")) {
			Toast.makeText(this, "被监护人不能为空", Toast.LENGTH_SHORT).show();
		} else if (sex.getText().toString().trim().equals("")) {
			Toast.makeText(this, "性别不能为空", Toast.LENGTH_SHORT).show();
		} else if (age.getText().toString().trim().equals("")) {
			Toast.makeText(this, "年龄不能为空", Toast.LENGTH_SHORT).show();
		} else if (relation.getText().toString().trim().equals("")) {
			Toast.makeText(this, "关系不能为空", Toast.LENGTH_SHORT).show();
		} else if (stride.getText().toString().trim().equals("")) {
			Toast.makeText(this, "步幅不能为空", Toast.LENGTH_SHORT).show();
		} else if (height.getText().toString().trim().equals("")) {
			Toast.makeText(this, "身高不能为空", Toast.LENGTH_SHORT).show();
		} else if (weight.getText().toString().trim().equals("")) {
			Toast.makeText(this, "体重不能为空", Toast.LENGTH_SHORT).show();
		} else if (people.getText().toString().trim().equals("")) {
			Toast.makeText(this, "身份证不能为空", Toast.LENGTH_SHORT).show();
		} else if (equipment.getText().toString().trim().equals("")) {
			Toast.makeText(this, "设备号不能为空", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Created on the main thread, so the codes posted by Add are handled on the UI thread: 0 is
	 * success, 1 is a login elsewhere, 2 is a network or parse failure and 3 is another server
	 * error. Every branch first dismisses the spinner.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Dialog.dismiss();
				Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_LONG).show();
				// On a forced first add, success opens MainActivity. Otherwise the "guard"
				// preference is set to "true" and the screen closes.
				if(add.equals("add")){
					Intent i = new Intent(AddGuardianActivity.this,MainActivity.class);
					startActivity(i);
					AddGuardianActivity.this.finish();
				}else{
					SharedPreferencesUtils.setParam(getApplicationContext(), "guard", "true");
					AddGuardianActivity.this.finish();
					AddGuardianActivity.this.overridePendingTransition(R.anim.keep1, R.anim.uptodown);
				}
				break;
			case 1:
				Dialog.dismiss();
				new CustomDialog(AddGuardianActivity.this).builder()
						.setTitle("很抱歉，登录失败").setMsg("已在其他地方登陆")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Confirming opens the login screen without finishing this one.
								Intent i = new Intent(AddGuardianActivity.this,LoginActivity.class);
								startActivity(i);
							}
						}).show();
				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(AddGuardianActivity.this)
						.builder()
						.setTitle("很抱歉，操作失败")
						.setMsg("网络异常，请重新提交")
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {

							}
						}).show();
				break;
			case 3:
				Dialog.dismiss();
				new CustomDialog(AddGuardianActivity.this)
						.builder()
						.setTitle("很抱歉，操作失败")
						.setMsg(message)
						.setPositiveButton("确   认", new OnClickListener() {
							@Override
							public void onClick(View arg0) {

							}
						}).show();
				break;
			}
		}
	};

	/**
	 * Gathers the form fields plus the stored "loginKey", posts them and turns the reply's
	 * "status" and "msg" into a handler code.
	 */
	class Add implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("name", name.getText().toString().trim());
			param.put("gender", gender);
			param.put("relation", relations);
			param.put("birthday", age.getText().toString().trim());
			param.put("stride", stride.getText().toString().trim());
			param.put("height", height.getText().toString().trim());
			param.put("weight", weight.getText().toString().trim());
			param.put("phoneOne", phone.getText().toString().trim());//参数
			param.put("peopleNumber", people.getText().toString().trim());
			param.put("deviceid", equipment.getText().toString().trim());
			param.put("loginKey",
					SharedPreferencesUtils.getParam(getApplicationContext(),
							"loginKey", ""));
			// One Message is obtained up front, and each path below sends it exactly once.
			Message msg = handler.obtainMessage();
			String data;
			try {
				// A null reply falls through to code 2.
				data = UrlPost.urlpost(URL, param);
				System.out.println(data);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					if(status.equals("0")){
						msg.what = 0;
						handler.sendMessage(msg);
					}else{
						// A non-"0" status is split by exact text: the logged-in-elsewhere message
						// gives code 1 and any other text gives code 3.
						message = obj.getString("msg");
						if(message.equals("已在其他地方登陆")){
							msg.what = 1;
							handler.sendMessage(msg);
						}else{
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}
				} else {
					// 后台线程不能直接弹 Toast，交给主线程关掉加载圈并提示网络异常
					msg.what = 2;
					handler.sendMessage(msg);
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
	 * The hardware back key closes the screen with the keep1/timeout transition instead of the
	 * arrow's animation. The method returns false for every key and never calls the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			this.overridePendingTransition(R.anim.keep1, R.anim.timeout);
			break;
		}
		return false;
	}
}
