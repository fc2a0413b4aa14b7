/*
 * Shows one calendar event and lets the user edit it and then add it or save changes on a remote
 * server. onCreate binds the views, fills them from the launching Intent, and wires the edit
 * checkbox. Checking the box unlocks the fields and attaches the category and time-picker
 * listeners. Unchecking it validates the form, locks it again and starts an Add or Alter worker
 * thread. Each worker posts a result code to the main-thread handler, which closes the progress
 * dialog and shows the outcome. The date and time popup is rebuilt on every tap, and its confirm
 * button checks that the end time is not before the start time.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.timeview.ScreenInfo;
import com.example.yuewuyou.timeview.WheelMain;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetialsActivity extends Activity {
	private RelativeLayout start,end;
	private ImageView iv_back,diss,confirm;
	private CheckBox iv_edit;
	private EditText tv_title,tv_context;
	private TextView tv_start,tv_end;
	private Button btn_impl,btn_noml;
	private static final String TAG="EventDetialsActivity";
	private View view;
	private PopupWindow mPopupWindowDialog;
	private SimpleDateFormat df;
	/**
	 * Holds the chosen category: empty means none chosen, "3" comes from the normal button and "4"
	 * from the other one. checkEdit rejects the empty value, and the value is sent as is to the
	 * server.
	 */
	private String category;
	/**
	 * Scratch calendars reused by both confirm handlers to compare the picked time with the
	 * opposite field; they carry no state between taps.
	 */
	private Calendar c1,c2;
	/**
	 * Created once when the activity is built and never updated, so every picker opens at the
	 * activity's creation time, not at the moment of the tap.
	 */
	Calendar calendar = Calendar.getInstance();
	private ProgressDialog Dialog;
	private WheelMain wheelMain;	
	private final static int RESOK = 31;
	int year, month, day, hour, min;
	/**
	 * Set only by initData when the Intent carries a title; it decides whether submitting runs
	 * Alter (edit by id) or Add.
	 */
	private Boolean isModify = false;
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventdetails);
		this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		// Both confirm handlers parse field text with this pattern, so the picker's output and the
		// Intent's start and end extras must follow it for the comparison to work.
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		c1 = Calendar.getInstance();
		c2 = Calendar.getInstance();
		category="";
		// initView must run first because initData writes into the bound views; initEvent comes
		// last so listeners attach to filled views.
		initView();
		initData();
		initEvent();
	}
	private void initEvent() {
		/**
		 * 返回键监听
		 */
		iv_back.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				EventDetialsActivity.this.finish();
				EventDetialsActivity.this.overridePendingTransition(R.anim.keep1, R.anim.uptodown);                
			}
		});
		iv_edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean value) {
				// Checked means edit mode: the fields are unlocked and setBtn attaches fresh
				// listeners, replacing any attached on an earlier check.
				if(value==true){
					hintKbOne();
					tv_title.setEnabled(true);
					tv_context.setEnabled(true);
					start.setClickable(true);
					end.setClickable(true);
					btn_impl.setClickable(true);
					btn_noml.setClickable(true);
					// Before the first check the time rows and category buttons have no listeners
					// at all, so nothing can be picked until edit mode is entered.
					setBtn();
				}else{
					// If validation fails, nothing is locked or sent; the fields stay enabled
					// while the box is unchecked, so the user can fix them and toggle again.
					if(checkEdit()){
						View views = EventDetialsActivity.this.getWindow().peekDecorView();  
		                 if (views != null) {  
		                    InputMethodManager inputmanger = (InputMethodManager) EventDetialsActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
		                    inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);  
		                 } 
		                 tv_title.setEnabled(false);
						 tv_context.setEnabled(false);
						 start.setClickable(false);
						 end.setClickable(false);
						 btn_impl.setClickable(false);
						 btn_noml.setClickable(false);
						 // The fields are locked before this check, so on a failed network check
						 // the form stays read-only until the box is checked again.
						 if(NetUtils.checkNetWorkStatus(EventDetialsActivity.this)){
							// The progress dialog is assigned before the thread starts, which the
							// handler relies on when it dismisses it for result codes 1 to 4.
							Dialog = new ProgressDialog(EventDetialsActivity.this);
							Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							if(isModify){
								Dialog.setMessage("正在修改...");
								Dialog.show();
								Thread regThread = new Thread(new Alter());
					        	regThread.start();
							}else{
								Dialog.setMessage("正在添加...");
								Dialog.show();
								Thread regThread = new Thread(new Add());
					        	regThread.start();
							}
						 }else{
							new CustomDialog(EventDetialsActivity.this).builder().setTitle("很抱歉，操作失败").setMsg("由于网络异常，请您核对网络，重新修改。").setPositiveButton("确   认", new OnClickListener() {
								 
								 @Override
								 public void onClick(View arg0) {
								 }
								 
							 }).show();
						 }
					}
				}
			}
		});
	}
	protected void setBtn() {
		btn_impl.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				// The category is stored before highlighting, so a later checkEdit sees a choice
				// even though the highlight is only visual.
				category="4";				
				implBtnClick();
			}
		});
		btn_noml.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				category="3";
				nomalBtnClick();
			}
		});
		start.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				View views = EventDetialsActivity.this.getWindow().peekDecorView();  
                 if (views != null) {  
                    InputMethodManager inputmanger = (InputMethodManager) EventDetialsActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
                    inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);  
                 } 
				// Each tap inflates a new popup layout; setPopupWindowDialog rebinds diss and
				// confirm to this new layout, so startBtn and endBtn must run after it.
				view = LayoutInflater.from(EventDetialsActivity.this).inflate(R.layout.time_dialog, null);
				setPopupWindowDialog();
				ScreenInfo screenInfo = new ScreenInfo(EventDetialsActivity.this);
				
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				min = calendar.get(Calendar.MINUTE);
				
				// A new wheel is built per tap on the fresh layout; the confirm handlers read the
				// picked value from this field.
				wheelMain = new WheelMain(view,0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day,hour,min);
			
				// setPopupWindowDialog always assigns the popup before this point, so the null
				// check only guards the show call.
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(start, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// Binds the popup's buttons so confirming writes into the start field rather than
				// the end field.
				startBtn();
			}
		});
		end.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				View views = EventDetialsActivity.this.getWindow().peekDecorView();  
                 if (views != null) {  
                    InputMethodManager inputmanger = (InputMethodManager) EventDetialsActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
                    inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);  
                 } 
				view = LayoutInflater.from(EventDetialsActivity.this).inflate(R.layout.time_dialog, null);
				setPopupWindowDialog();
				ScreenInfo screenInfo = new ScreenInfo(EventDetialsActivity.this);
				
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				min = calendar.get(Calendar.MINUTE);
				
				wheelMain = new WheelMain(view,0);
				wheelMain.screenheight = screenInfo.getHeight();
				wheelMain.initDateTimePicker(year, month, day,hour,min);
			
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(start, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				endBtn();
			}
		});
	}
	/**
	 * Wires the popup for choosing an end time. With no start time yet, the value is accepted
	 * without comparison; otherwise it must not be earlier than the start.
	 */
	protected void endBtn() {
		diss.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null
						&& mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if(tv_start.getText().toString().equals("")){
					tv_end.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}else{
				try {
					// c1 holds the picked end and c2 the current start. If parsing throws, the
					// calendars keep their earlier values and the comparison below still runs.
					c1.setTime(df.parse(wheelMain.getDateTime()));
					c2.setTime(df.parse(tv_start.getText().toString()));
					System.out.println( wheelMain.getTime()+"；"+tv_start.getText().toString());
				} catch (ParseException e) {
					System.err.println("格式不正确");
				}
				// For example, start 10:00 and picked end 09:30 on the same day gives a negative
				// result, so message 0 shows the error and the popup stays open for another pick;
				// an equal time is accepted.
				int result = c1.compareTo(c2);
				if(result < 0){
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
				} else{
					tv_end.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
				}
			}
		});
	}
	/**
	 * Mirror of endBtn for the start field: with an end time present, the picked start must not be
	 * later than it.
	 */
	protected void startBtn() {
		diss.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null
						&& mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
		confirm.setOnClickListener(new Button.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if(tv_end.getText().toString().equals("")){
					tv_start.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}else{
				try {
					// Here c1 is the existing end and c2 the picked start, so a negative result
					// means the start would fall after the end.
					c1.setTime(df.parse(tv_end.getText().toString()));
					c2.setTime(df.parse(wheelMain.getDateTime()));
				} catch (ParseException e) {
					System.err.println("格式不正确");
				}
				int result = c1.compareTo(c2);
				if(result < 0){
					Message msg = handler.obtainMessage();
					msg.what=0;
					handler.sendMessage(msg);
				} else{
					tv_start.setText(wheelMain.getDateTime());
					if (mPopupWindowDialog != null
							&& mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
				}
			}
		});
	}
	/**
	 * Builds a full-width popup around the freshly inflated view; being focusable with outside
	 * touch enabled and a background drawable set, it can be closed by tapping outside it.
	 */
	protected void setPopupWindowDialog() {
		diss = (ImageView) view.findViewById(R.id.diss);
		confirm = (ImageView) view.findViewById(R.id.confirm);
		mPopupWindowDialog = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 动画效果
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		// 设置获取焦点
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);
	}
	/**
	 * The caller must always pass a title extra; an empty title means a new event and leaves the
	 * form blank with isModify false.
	 */
	private void initData() {
		Intent intent=getIntent();
		if(!intent.getStringExtra("title").equals("")){
			tv_title.setText(intent.getStringExtra("title"));
			tv_context.setText(intent.getStringExtra("content"));
			tv_start.setText(intent.getStringExtra("start"));
			tv_end.setText(intent.getStringExtra("end"));
			category=intent.getStringExtra("category");
			id = intent.getStringExtra("id");
			// Any category other than "3" or "4" leaves both buttons unhighlighted but is still
			// kept and sent on submit.
			if(category.equals("3")){
				nomalBtnClick();
			}else if(category.equals("4")){
				implBtnClick();
			}
			isModify = true;
		}
	}
	/**
	 * Highlights the normal button and dims the other; only the look changes, and the category
	 * value is set by the caller.
	 */
	private void nomalBtnClick() {
			btn_impl.setBackgroundResource(R.drawable.btn_n);
			btn_noml.setBackgroundResource(R.drawable.btn_p);
			btn_impl.setTextColor(Color.parseColor("#666666"));
			btn_noml.setTextColor(Color.parseColor("#ffffff"));
	}
	private void implBtnClick() {
		btn_impl.setBackgroundResource(R.drawable.btn_p);
		btn_noml.setBackgroundResource(R.drawable.btn_n);
		btn_impl.setTextColor(Color.parseColor("#ffffff"));
		btn_noml.setTextColor(Color.parseColor("#666666"));
	}
	private void initView() {
		start=(RelativeLayout) findViewById(R.id.rl_start);
		end=(RelativeLayout) findViewById(R.id.rl_end);
		iv_back=(ImageView)findViewById(R.id.iv_back);
		iv_edit=(CheckBox)findViewById(R.id.iv_editor);
		tv_title=(EditText)findViewById(R.id.tv_title);
		tv_context=(EditText)findViewById(R.id.tv_context);
		tv_start=(TextView)findViewById(R.id.tv_startime);
		tv_end=(TextView)findViewById(R.id.tv_endtime);
		btn_noml=(Button)findViewById(R.id.btn_nol);
		btn_impl=(Button)findViewById(R.id.btn_impl);
	}
	/**
	 * The back key closes the activity with the same exit animation as the back icon; false is
	 * returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			EventDetialsActivity.this.finish();
			EventDetialsActivity.this.overridePendingTransition(R.anim.keep1, R.anim.uptodown);
		}
		return false;
	}
	/**
     * 切换软键盘的显示状态
     */
    private void hintKbOne() {
        // 得到InputMethodManager的实例
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is toggled only when the input method manager reports itself active;
        // otherwise nothing happens.
        if (imm.isActive()) {
            // 如果开启
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Created during field setup on the main thread, so the worker threads' results are handled
     * here on the UI thread. Codes: 0 time order error, 1 edit saved, 2 session rejected, 3
     * request failure, 4 event added.
     */
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new CustomDialog(EventDetialsActivity.this).builder()
				.setTitle("很抱歉，操作失败").setMsg("结束时间不得小于开始时间。").setPositiveButton("确   认", new OnClickListener() {
					 
					 @Override
					 public void onClick(View arg0) {
					 }
					 
				 }).show();
				break;
			// Reached for a null reply, an unexpected status, or any exception in a worker, so the
			// progress dialog is always closed after a submit.
			case 3:
				Dialog.dismiss();
				new CustomDialog(EventDetialsActivity.this).builder()
				.setTitle("很抱歉，操作失败").setMsg("网络请求异常").setPositiveButton("确   认", new OnClickListener() {
					 
					 @Override
					 public void onClick(View arg0) {
					 }
					 
				 }).show();
				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(EventDetialsActivity.this).builder()
				.setTitle("很抱歉，登录失败").setMsg("已在其他地方登录，请重新登录。").setPositiveButton("确   认", new OnClickListener() {
					 
					 @Override
					 public void onClick(View arg0) {
						// Opens the login screen without finishing this activity, so it remains
						// behind the login screen.
						Intent i=new Intent(EventDetialsActivity.this, LoginActivity.class);
						startActivity(i);
					 }
					 
				 }).show();
				break;
			case 4:
				Dialog.dismiss();
				Toast.makeText(EventDetialsActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
				// Both success paths store the same preference flag; the add and edit cases differ
				// only in their toast text.
				SharedPreferencesUtils.setParam(EventDetialsActivity.this, "addtype", "true");
				break;
				
			case 1:
				Dialog.dismiss();
				Toast.makeText(EventDetialsActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
				SharedPreferencesUtils.setParam(EventDetialsActivity.this, "addtype", "true");
				break;
			}
		}
	};
	/**
	 * Worker for a new event: reads the form fields off the UI thread, posts them, and maps the
	 * JSON reply to a handler code. It never touches the views' state beyond reading text.
	 */
	class Add implements Runnable {
		HashMap<String, String> params = new HashMap<String, String>();
		@Override
		public void run() {
			// 服务器URL地址
			String addUrl = "http://api.example:81/PHMP/appAddCalendar.action";
			// The stored login key, or an empty string when none is saved, is sent with every
			// request.
			params.put("loginKey", SharedPreferencesUtils.getParam(EventDetialsActivity.this, "loginKey", ""));
			params.put("title", tv_title.getText().toString().trim());
			params.put("content", tv_context.getText().toString().trim());
			params.put("start",  tv_start.getText().toString().trim());
			params.put("end", tv_end.getText().toString().trim());
			params.put("category", category);
			
			Message msg = handler.obtainMessage();
			try {
				// 开始传输，接收返回信息str
				String data = UrlPost.urlpost(addUrl, params);
				System.out.println("添加："+data);
				if (null != data) {
					// 将JSON格式数据解析为JSONObject对象
					JSONObject obj = new JSONObject(data);
					// A status of "0" counts as success (code 4); any other status is examined by
					// its message text.
					if (obj.getString("status").equals("0")) {
						msg.what = 4;
						handler.sendMessage(msg);
					}else{
						// Only this exact message text maps to the re-login dialog (code 2); every
						// other failure message becomes code 3.
						if(obj.getString("msg").equals("已在其他地方登陆")){
							msg.what = 2;
							handler.sendMessage(msg);
						}else{
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}
				} else {
					msg.what = 3;
					handler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what=3;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Same flow as Add, but also sends the event id from the Intent and reports success as code 1
	 * instead of 4.
	 */
	class Alter implements Runnable {
		HashMap<String, String> params = new HashMap<String, String>();
		@Override
		public void run() {
			// 服务器URL地址
			String alterUrl = "http://api.example:81/PHMP/appEditCalendar.action";
			params.put("loginKey", SharedPreferencesUtils.getParam(EventDetialsActivity.this, "loginKey", ""));
			params.put("eventId", id);
			params.put("title", tv_title.getText().toString().trim());
			params.put("content", tv_context.getText().toString().trim());
			params.put("start",  tv_start.getText().toString().trim());
			params.put("end", tv_end.getText().toString().trim());
			params.put("category", category);
			
			Message msg = handler.obtainMessage();
			try {
				// 开始传输，接收返回信息str
				String data = UrlPost.urlpost(alterUrl, params);
				System.out.println("修改："+data);
				if (null != data) {
					// 将JSON格式数据解析为JSONObject对象
					JSONObject obj = new JSONObject(data);
					if (obj.getString("status").equals("0")) {
						msg.what = 1;
						handler.sendMessage(msg);
					}else{
						if(obj.getString("msg").equals("已在其他地方登陆")){
							msg.what = 2;
							handler.sendMessage(msg);
						}else{
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}
				} else {
					msg.what = 3;
					handler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what=3;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Fields are checked in order title, content, start, end, category; only the first empty one
	 * gets a toast, and true is returned only when all are filled.
	 */
	private boolean checkEdit() {
		if(tv_title.getText().toString().trim().equals("")){
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
		}else if(tv_context.getText().toString().trim().equals("")){
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else if(tv_start.getText().toString().trim().equals("")){
			Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
		}else if(tv_end.getText().toString().trim().equals("")){
			Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
		}else if(category.equals("")){
			Toast.makeText(this, "请选择事件状态", Toast.LENGTH_SHORT).show();
		}else{
			return true;
		}
		return false;
	}
}
