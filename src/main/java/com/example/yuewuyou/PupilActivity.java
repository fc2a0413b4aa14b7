/*
 * Shows one ward's profile, taken from the launching Intent, and lets the user edit it behind a
 * checkbox and post the changes to the server. Setup runs in a fixed order: intData reads the
 * extras and the birthday, intView binds the widgets, and setView fills them, builds the option
 * lists and attaches listeners, so each step relies on fields set by the one before. Checking the
 * box unlocks the fields and installs pickers that each open a bottom PopupWindow. Unchecking it
 * validates, locks the fields and starts a Pupil thread, which reports its result through handler
 * codes 0–3 on the main thread. The fields view, diss, confirm, mPopupWindowDialog and wheelsex
 * are replaced each time a picker opens, so confirm always acts on the popup shown last.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
 * One screen for viewing and editing a single ward. The network call runs on a worker thread and
 * the UI is updated only through the handler field.
 */
public class PupilActivity extends Activity{
	
	private ImageView back;
	private CheckBox editor;
	private EditText name;
	private TextView age;
	private EditText height;
	private EditText phoneOne;
	private TextView relation;
	private EditText stride;
	private EditText weight;
	private EditText peopleNumber;
	private TextView equipment;
	private TextView gender;
	/**
	 * Relation id sent to the server. It starts as the Intent value and is replaced only by a
	 * confirmed relation pick, while the relation TextView shows the display name.
	 */
	private String relations;
	/**
	 * Gender code sent to the server, taken from sexlist ids ("0" or "1") once the user picks one.
	 */
	private String sex;
	/**
	 * Popup state is rebuilt on every picker open. diss and confirm always belong to the popup
	 * created last.
	 */
	private PopupWindow mPopupWindowDialog;
	private ImageView diss;
	private ImageView confirm;
	private View view;
	/**
	 * Shared by the gender and relation pickers. The confirm handler reads its current index
	 * against whichever list fed its adapter.
	 */
	private RollerView wheelsex;
	private ArrayList<Map<String, Object>> relationlist;
	private ArrayList<Map<String, Object>> sexlist;


	/**
	 * Raw Intent extras. They are used only to prefill the widgets, except pil_id, which is sent
	 * as clientId.
	 */
	private  String pil_id; 
	private  String pil_name;
	private  String pil_age; 
	private  String pil_gender; 
	private  String pil_height; 
	private  String pil_phoneOne; 
	private  String pil_relation; 
	private  String pil_stride; 
	private  String pil_weight; 
	private  String pil_peopleNumber; 
	private  String pil_deviceid;
	
	/**
	 * Created just before the worker thread starts. Every handler case dismisses it.
	 */
	private ProgressDialog Dialog;   //加载圈  
	private  String URL = "http://api.service.example:81/PHMP/appEditClient.action";
	/**
	 * Written by the worker thread before it posts code 3, and read by the handler to show the
	 * server's text.
	 */
	private String message;
	/**
	 * Initial picker date. month is zero-based, as in Calendar.
	 */
	private int year;
	private int month;
	private int day;
	private WheelTime wheelTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pupil);
		this.getWindow().setSoftInputMode(  
		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//隐藏键盘首次不弹出
		
		intData();
		intView();
		setView();
	}

	/**
	 * Copies the extras into the pil_ fields and turns the birthday into the picker's start date.
	 */
	private void intData() {
		Intent i=getIntent();
		pil_id=i.getStringExtra("id"); 
		pil_name=i.getStringExtra("name");
		pil_age=i.getStringExtra("tBirthday");
		pil_gender=i.getStringExtra("gender"); 
		pil_height=i.getStringExtra("height");
		pil_phoneOne=i.getStringExtra("phoneOne");
		pil_relation=i.getStringExtra("relation");
		pil_stride=i.getStringExtra("stride");
		pil_weight=i.getStringExtra("weight");
		pil_peopleNumber=i.getStringExtra("peopleNumber");
		pil_deviceid=i.getStringExtra("deviceid");
		
		if (!pil_age.equals("")) {//生日
			// Expects a year-month-day string. For example, "2010-05-20" gives year 2010, month 4
			// and day 20.
			String[] birthday=pil_age.split("-");
			year = Integer.parseInt(birthday[0]);
			// Subtracting 1 converts the calendar month to Calendar's zero-based month.
			month = Integer.parseInt(birthday[1])-1;
			day = Integer.parseInt(birthday[2]);
		}else{
			// An empty birthday makes the picker start at today's date.
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
	}
	
	

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		
		name = (EditText) findViewById(R.id.pil_name);
		age = (TextView) findViewById(R.id.pil_age);
		gender = (TextView) findViewById(R.id.pil_gender);
		height = (EditText) findViewById(R.id.pil_height);
		phoneOne = (EditText) findViewById(R.id.pil_phoneOne);
		relation = (TextView) findViewById(R.id.pil_relation);
		stride = (EditText) findViewById(R.id.pil_stride);
		weight = (EditText) findViewById(R.id.pil_weight);
		peopleNumber = (EditText) findViewById(R.id.pil_peopleNumber);
		equipment = (TextView) findViewById(R.id.pil_equipment);
		editor = (CheckBox) findViewById(R.id.editor);
	}

	/**
	 * Fills the widgets from the extras and wires up the back button and the edit checkbox.
	 */
	private void setView() {
		
		relations = pil_relation;
		name.setText(pil_name);
		// Only "0" shows 女. Any other value shows 男, and sex keeps the raw value until the user
		// picks again.
		if (pil_gender.equals("0")) {
			sex=pil_gender;
			gender.setText("女");
		}else {
			sex=pil_gender;
			gender.setText("男");
		}
		age.setText(pil_age);
		equipment.setText(pil_deviceid);
		height.setText(pil_height);
		phoneOne.setText(pil_phoneOne);
		// The display text is looked up in SharedPreferences under the relation id. If nothing is
		// stored there, the field is empty and checkEdit will stop the save.
		relation.setText(SharedPreferencesUtils.getParam(this, pil_relation, ""));
		stride.setText(pil_stride);
		weight.setText(pil_weight);
		peopleNumber.setText(pil_peopleNumber);
		
		back.setOnClickListener(new OnClickListener() {
		@Override
			public void onClick(View v) {
				PupilActivity.this.finish();
				overridePendingTransition(R.anim.keep1,R.anim.uptodown);
			}
		});
		// Both option lists must exist before any picker can open, because the picker adapters
		// read them.
		intsex();
		intres();
		editor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean value) {
				// Checking the box enters edit mode. Unchecking it tries to save.
				if (value == true ) {
					hintKbOne();//启动键盘
					name.setEnabled(true);
					height.setEnabled(true);
					age.setClickable(true);
					phoneOne.setEnabled(true);
					peopleNumber.setEnabled(true);
					stride.setEnabled(true);
					weight.setEnabled(true);
					equipment.setEnabled(true);//设备号是TextView本就不可编辑，禁用后点不出“设备号不可修改”
					gender.setClickable(true);
					relation.setClickable(true);
					equipment.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Toast.makeText(getApplicationContext(),"设备号不可修改", Toast.LENGTH_LONG).show();
						}
					});
					
					// Installs the birthday, gender and relation pickers. Each time the box is
					// checked, new listeners replace the old ones.
					setData();
				}else {
					// If validation fails, nothing is sent and the fields stay enabled, while the
					// box stays unchecked.
					if (checkEdit()) {
						View views = PupilActivity.this.getWindow().peekDecorView();//键盘工具类获取一个视图实例
				        if (views != null) {
				            InputMethodManager inputmanger = (InputMethodManager) PupilActivity.this.getSystemService(INPUT_METHOD_SERVICE);//键盘工具类
				            inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
				        }
						name.setEnabled(false);
						height.setEnabled(false);
						age.setClickable(false);
						phoneOne.setEnabled(false);
						peopleNumber.setEnabled(false);
						stride.setEnabled(false);
						weight.setEnabled(false);
						equipment.setEnabled(false);
						gender.setClickable(false);
						relation.setClickable(false);
						// Connectivity is checked first, so no progress dialog is shown when there
						// is no network.
						if (NetUtils.checkNetWorkStatus(PupilActivity.this)) {
							Dialog = new ProgressDialog(PupilActivity.this);  
							Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
							Dialog.setMessage("正在修改...");  
							Dialog.show(); 
							
							// The post runs off the main thread, and its result comes back through
							// handler.
							Thread regThread = new Thread(new Pupil());
							regThread.start();
							
						}else {
							new CustomDialog(PupilActivity.this).builder().setTitle("很抱歉，操作失败")
							   .setMsg("由于网络异常，请您核对网络，重新修改。").setPositiveButton("确   认", new OnClickListener() { 
								@Override
								public void onClick(View v) {
								}
							}).show();
						}
					}
					
				}
			}
		});
		
	}
	
	
	/**
	 * Attaches the three picker listeners. Each one hides the keyboard, then inflates and shows a
	 * fresh popup.
	 */
	protected void setData() {
		
		//生日
		age.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View views = PupilActivity.this.getWindow().peekDecorView();//键盘工具类获取一个视图实例
		        if (views != null) {
		            InputMethodManager inputmanger = (InputMethodManager) PupilActivity.this.getSystemService(INPUT_METHOD_SERVICE);//键盘工具类
		            inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
		        }
				
				// A new layout is inflated on every open. setPopupWindowDialog must run after
				// this, because it looks up diss and confirm inside view.
				view = LayoutInflater.from(PupilActivity.this).inflate(R.layout.birthday, null);
				TextView setsex = (TextView) view.findViewById(R.id.time_dialog_title);
				setsex.setText("请设置出生日期");
				setPopupWindowDialog();
				
				ScreenInfo screenInfo = new ScreenInfo(PupilActivity.this);
				wheelTime = new WheelTime(view,0);
				// The screen height is set before initDateTimePicker runs.
				wheelTime.screenheight = screenInfo.getHeight();
				// The start date always comes from year, month and day. Confirming a date changes
				// only the age text, so reopening starts from the original date.
				wheelTime.initDateTimePicker(year,month,day);
				
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				// Must follow setPopupWindowDialog so that diss and confirm refer to this popup's
				// buttons.
				timeBtn();
			}
		});

		//性别
		gender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View views = PupilActivity.this.getWindow().peekDecorView();//键盘工具类获取一个视图实例
		        if (views != null) {
		            InputMethodManager inputmanger = (InputMethodManager) PupilActivity.this.getSystemService(INPUT_METHOD_SERVICE);//键盘工具类
		            inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
		        }
		        
				view = LayoutInflater.from(PupilActivity.this).inflate(R.layout.sex, null);
				TextView setsex = (TextView) view.findViewById(R.id.sex_tv);
				wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
				setsex.setText("性别");
				setPopupWindowDialog();
				// The wheel index matches sexlist order, which sexBtn relies on.
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(sexlist));
				wheelsex.setVisibleItems(3);
				
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
				sexBtn();
			}
		});

		//关系
		relation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View views = PupilActivity.this.getWindow().peekDecorView();//键盘工具类获取一个视图实例
		        if (views != null) {
		            InputMethodManager inputmanger = (InputMethodManager) PupilActivity.this.getSystemService(INPUT_METHOD_SERVICE);//键盘工具类
		            inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
		        }
				view = LayoutInflater.from(PupilActivity.this).inflate(R.layout.sex, null);
				TextView setsex = (TextView) view.findViewById(R.id.sex_tv);
				wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
				setsex.setText("关系");
				setPopupWindowDialog();
				// Reuses the gender layout and wheel, but feeds relationlist, so resBtn must be
				// the confirm handler installed here.
				wheelsex.setAdapter(new ArrayRollerAdapter<Map<String, Object>>(relationlist));
				wheelsex.setVisibleItems(3);
				
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(findViewById(R.id.scrollView1),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				resBtn();
			}
		});
		
	}


	/**
	 * Cancel closes the date popup. Confirm writes the wheel's date into age, which Pupil later
	 * sends as birthday.
	 */
	protected void timeBtn() {
		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		
		confirm.setOnClickListener(new OnClickListener() {
			// 确认内容
			@Override
			public void onClick(View v) {
				String birthday=wheelTime.getDate();
				age.setText(birthday);
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});	
	}

	/**
	 * Ids must match the gender codes setView reads, where "0" means 女.
	 */
	private void intsex() {//性别
		HashMap<String, Object> sexmap1 ;
		HashMap<String, Object> sexmap2 ;
		sexlist = new ArrayList<Map<String,Object>>();
		sexmap1=new HashMap<String, Object>();
		sexmap2=new HashMap<String, Object>();
		sexmap1.put("id", "0");
		sexmap1.put("value", "女");
		sexmap2.put("id", "1");
		sexmap2.put("value", "男");
		sexlist.add(sexmap1);
		sexlist.add(sexmap2);
	}

	/**
	 * Builds relationlist from the cached "Contacts" JSON ({status, relations:[{key,value}]}), or
	 * from four defaults.
	 */
	private void intres() {//关系
		HashMap<String, Object> resmap1;
		HashMap<String, Object> resmap2;
		HashMap<String, Object> resmap3;
		HashMap<String, Object> resmap4;
		String data=SharedPreferencesUtils.getParam(PupilActivity.this, "Contacts", "");
		if (!data.equals("")) {
			try {
				JSONObject obj=new JSONObject(data);
				String status=obj.getString("status");
				// A status other than "0" leaves relationlist null, which selects the defaults
				// below.
				if (status.equals("0")) {
					relationlist = new ArrayList<Map<String,Object>>();
					JSONArray relationArray=obj.getJSONArray("relations");
					for (int j = 0; j < relationArray.length(); j++) {
						HashMap<String, Object> rmap=new HashMap<String, Object>();
						JSONObject jsonItem=(JSONObject) relationArray.get(j);
						String key=jsonItem.getString("key");
						String value=jsonItem.getString("value");
						rmap.put("id", key);
						rmap.put("value", value);
						relationlist.add(rmap);
					}
				}
			} catch (JSONException e) {
				// relationlist is created before the loop, so an item that fails to parse leaves
				// the entries read so far, and the defaults are not used.
				e.printStackTrace();
			}
		}
		// Runs when nothing is cached, the status is not "0", or the top-level parse failed.
		if (relationlist == null) {//没有存的关系或读不出来时用默认的关系
			resmap1 = new HashMap<String, Object>();
			resmap2 = new HashMap<String, Object>();
			resmap3 = new HashMap<String, Object>();
			resmap4 = new HashMap<String, Object>();
			relationlist = new ArrayList<Map<String,Object>>();
			resmap1.put("id", "1");
			resmap1.put("value", "子女");
			resmap2.put("id", "2");
			resmap2.put("value", "朋友");
			resmap3.put("id", "3");
			resmap3.put("value", "兄弟姐妹");
			resmap4.put("id", "4");
			resmap4.put("value", "其他");
			relationlist.add(resmap1);
			relationlist.add(resmap2);
			relationlist.add(resmap3);
			relationlist.add(resmap4);
		}
	}
	
	/**
	 * Cancel only closes the popup. Confirm stores the picked relation id in relations and shows
	 * its value.
	 */
	protected void resBtn() {
		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		
		confirm.setOnClickListener(new OnClickListener() {
			// 确认内容
			@Override
			public void onClick(View v) {
				// The index is valid for relationlist because the open relation wheel was built
				// from it.
				int pCurrent = wheelsex.getCurrentItem();
				relations = relationlist.get(pCurrent).get("id").toString();
				relation.setText(relationlist.get(pCurrent).get("value").toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});	
	}
	
	/**
	 * Same pattern as resBtn, but for gender. The picked id goes to sex and the name goes to
	 * gender.
	 */
	protected void sexBtn() {
		diss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		
		confirm.setOnClickListener(new OnClickListener() {
			// 确认内容
			@Override
			public void onClick(View v) {
				int pCurrent = wheelsex.getCurrentItem();
				sex = sexlist.get(pCurrent).get("id").toString();
				gender.setText(sexlist.get(pCurrent).get("value").toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});	
	}

	
	/**
	 * Wraps the freshly inflated view in a focusable popup. timeBtn, sexBtn and resBtn call
	 * setOnClickListener on diss and confirm, so whichever layout was inflated must contain both
	 * ids.
	 */
	protected void setPopupWindowDialog() {
		diss = (ImageView) view.findViewById(R.id.sex_dialog_cancel);
		confirm = (ImageView) view.findViewById(R.id.sex_dialog_album);
		mPopupWindowDialog = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 设置动画
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		// 设置窗口焦点
		mPopupWindowDialog.setFocusable(true);
		// 更新pop
		mPopupWindowDialog.update();
		// 设置背景对象
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (Bitmap) null));
		// 设置外部点击取消
		mPopupWindowDialog.setOutsideTouchable(true);
	}
	
	/**
	 * Toggles the soft keyboard when entering edit mode, but only if the input method manager
	 * reports itself active.
	 */
	private void hintKbOne() {//键盘隐藏编辑框点击切换的操作
	    InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm.isActive()) {
	        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
	    }

	}
	
	/**
	 * Checks required fields in a fixed order and toasts only the first empty one. For example,
	 * with both phone and name empty, only the phone toast appears. Returns true only when every
	 * field is non-blank after trimming.
	 */
	private boolean checkEdit() {//必填项非空判断
		boolean isfinish=false;
		
		if (phoneOne.getText().toString().trim().equals("")) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		}else if (name.getText().toString().trim().equals("")) {
			Toast.makeText(this,"被监护人不能为空", Toast.LENGTH_SHORT).show();
		}else if (gender.getText().toString().trim().equals("")) {
			Toast.makeText(this,"性别不能为空", Toast.LENGTH_SHORT).show();
		}else if (age.getText().toString().trim().equals("")) {
			Toast.makeText(this,"年龄不能为空", Toast.LENGTH_SHORT).show();
		}else if (relation.getText().toString().trim().equals("")) {
			Toast.makeText(this,"关系不能为空", Toast.LENGTH_SHORT).show();
		}else if (stride.getText().toString().trim().equals("")) {
			Toast.makeText(this,"步幅不能为空", Toast.LENGTH_SHORT).show();
		}else if (height.getText().toString().trim().equals("")) {
			Toast.makeText(this,"身高不能为空", Toast.LENGTH_SHORT).show();
		}else if (weight.getText().toString().trim().equals("")) {
			Toast.makeText(this,"体重不能为空", Toast.LENGTH_SHORT).show();
		}else if (peopleNumber.getText().toString().trim().equals("")) {
			Toast.makeText(this,"身份证不能为空", Toast.LENGTH_SHORT).show();
		}else {
			isfinish=true;
		}
		return isfinish;
		
	}
	/**
	 * Back finishes with the same animation as the back button. It returns false for every key,
	 * back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//物理按键
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			PupilActivity.this.finish();
			overridePendingTransition(R.anim.keep1,R.anim.uptodown);
		}
		return false;
	}
	
	
	/**
	 * Posts the edited profile and turns the reply into a handler code: 0 for success, 1 for
	 * logged in elsewhere, 2 for a network or parse failure, and 3 for any other server error.
	 */
	class Pupil implements Runnable {
		@Override
		public void run() {
			HashMap<String, String> param = new HashMap<String, String>();
					
					//固定值
					param.put("name",name.getText().toString().trim());//被监护人
					// sex and relations are codes, not the displayed text.
					param.put("gender",sex);//性别
					param.put("relation", relations);//关系
					param.put("birthday", age.getText().toString().trim());//出生日期
					param.put("stride", stride.getText().toString().trim());//步幅
					param.put("height", height.getText().toString().trim());//身高
					param.put("weight", weight.getText().toString().trim());//体重
					param.put("phoneOne", phoneOne.getText().toString().trim());//手机号码
					param.put("peopleNumber", peopleNumber.getText().toString().trim());//身份证
					
					//非固定值
					param.put("clientId", pil_id);//id
					// loginKey comes from SharedPreferences and is empty if it was never saved.
					param.put("loginKey", SharedPreferencesUtils.getParam(getApplicationContext(), "loginKey", ""));//登录id
				
					// One message is obtained, and each path below sends it exactly once.
					Message msg = handler.obtainMessage();
					try {
						String data = UrlPost.urlpost(URL,param);
						System.out.println(data);
						// A null reply is treated as a network failure, code 2.
						if (data!=null) {
							JSONObject obj = new JSONObject(data);
							String status = obj.getString("status");
							// Status "0" means the edit succeeded.
							if (status.equals("0")){
								msg.what = 0;
								handler.sendMessage(msg);
							}else {
								message = obj.getString("msg");
								// Only this exact server text leads to the re-login dialog. Any
								// other message is shown as is through code 3.
								if (message .equals("已在其他地方登陆")) {
									msg.what = 1;
									handler.sendMessage(msg);
								}else {
									msg.what = 3;
									handler.sendMessage(msg);
								}
							}
						}else {
							// 后台线程不能直接弹 Toast，交给主线程提示网络异常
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
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views and dialogs.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Dialog.dismiss();
				Toast.makeText(getApplicationContext(),"修改成功", Toast.LENGTH_LONG).show();
				// A "guard" flag of "true" is stored after every successful edit.
				SharedPreferencesUtils.setParam(getApplicationContext(), "guard", "true");
				break;
			case 1:
				Dialog.dismiss();
				new CustomDialog(PupilActivity.this).builder().setTitle("很抱歉，登录失败")
				   .setMsg("已在其他地方登陆").setPositiveButton("确   认", new OnClickListener() { 
					@Override
					public void onClick(View v) {
						// Opens the login screen and leaves this activity on the back stack.
						Intent i=new Intent(PupilActivity.this,LoginActivity.class);
						startActivity(i);
					}
				}).show();
				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(PupilActivity.this).builder().setTitle("很抱歉，操作失败")
				   .setMsg("网络异常，请重新提交").setPositiveButton("确   认", new OnClickListener() { 
					@Override
					public void onClick(View v) {
					}
				}).show();
				break;
			case 3:
				Dialog.dismiss();
					new CustomDialog(PupilActivity.this).builder().setTitle("很抱歉，操作失败")
					   .setMsg(message).setPositiveButton("确   认", new OnClickListener() { 
						@Override
						public void onClick(View v) {
						}
					}).show();
				break;

			}
		}
	};
}
