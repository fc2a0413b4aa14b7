/*
 * Shows the profile kept in SharedPreferences (name, phone, address, gender, relation) and lets
 * the user edit and submit it. The editor checkbox switches modes. Checking it enables the fields
 * and attaches the picker listeners. Unchecking it validates the fields, locks them and starts a
 * Personal runnable that posts them. Gender and relation are chosen from a bottom PopupWindow
 * holding a RollerView; each time a picker opens it inflates a fresh view, rebuilds the popup and
 * rebinds cancel and confirm, whose confirm stores the chosen id in gender or relation and the
 * label in the TextView. The worker reports a result code to the handler, which dismisses the
 * spinner and shows a result dialog.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends Activity {
	// Views
	private ImageView back;
	private CheckBox editor;
	private EditText name;
	private TextView sex;
	private EditText phone;
	private EditText site;
	private TextView relations;

	/**
	 * Endpoint the Personal runnable posts the edited profile to.
	 */
	private String URL = "http://www.service.example:81/PHMP/appEditContactMessage.action";
	private ProgressDialog Dialog;
	private String message;

	// Picker popup
	private View view;
	/**
	 * Shared by both pickers; its adapter is replaced each time a picker opens.
	 */
	private RollerView wheelsex;
	private PopupWindow mPopupWindowDialog;
	private ImageView diss;
	private ImageView confirm;
	// Relation options
	private HashMap<String, Object> map;
	/**
	 * Each entry maps "id" to the relation key that is sent to the server and "value" to its
	 * label. It stays null when the stored contacts cannot be read or their status is not "0", and
	 * then the relation picker does not open.
	 */
	private List<Map<String, Object>> relationlist;
	// Gender options
	private List<Map<String, Object>> sexlist;
	private HashMap<String, Object> maps;
	private HashMap<String, Object> mapx;
	// Currently selected values
	private String gender;// "0" = female, "1" = male
	/**
	 * Key of the chosen relation, posted as the "relation" parameter.
	 */
	private String relation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		// Keeps the keyboard hidden when the screen opens, even though it contains EditTexts.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// intView must run before loadData, which writes into the views, and setView attaches
		// listeners afterwards.
		intView();
		loadData();
		setView();
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		editor = (CheckBox) findViewById(R.id.editor);
		name = (EditText) findViewById(R.id.per_name);
		sex = (TextView) findViewById(R.id.per_sexs);
		phone = (EditText) findViewById(R.id.per_phone);
		site = (EditText) findViewById(R.id.per_site);
		relations = (TextView) findViewById(R.id.per_relations);
	}

	// Loads the locally stored profile
	private void loadData() {
		name.setText(SharedPreferencesUtils.getParam(this, "name", ""));
		phone.setText(SharedPreferencesUtils.getParam(this, "account", ""));
		site.setText(SharedPreferencesUtils.getParam(this, "site", ""));
		gender = SharedPreferencesUtils.getParam(this, "gender", "");
		// Any stored gender other than "0", including a missing one, shows the male label, while
		// the gender field keeps the raw stored value that will be posted.
		if (gender.equals("0")) {
			sex.setText("女");
		} else {
			sex.setText("男");
		}

		relation = SharedPreferencesUtils.getParam(this, "relation", "");
		// The label is read from the preference whose name is the stored relation key itself; for
		// example, relation "2" reads preference "2".
		relations.setText(SharedPreferencesUtils.getParam(this, relation, ""));
		intsex();
		intres();
	}

	// Builds the relation options from the stored contacts JSON
	private void intres() {
		String data = SharedPreferencesUtils
				.getParam(PersonalActivity.this, "Contacts", "");
		try {
			if (data != null) {
				// Expects status "0" and a "relations" array of objects with "key" and "value". A
				// JSONException partway through the loop leaves relationlist holding only the
				// entries read so far.
				JSONObject obj = new JSONObject(data);
				if (obj.getString("status").equals("0")) {
					relationlist = new ArrayList<Map<String, Object>>();
					JSONArray sq = obj.getJSONArray("relations");
					for (int j = 0; j < sq.length(); j++) {
						map = new HashMap<String, Object>();
						JSONObject jb = (JSONObject) sq.get(j);
						map.put("id", jb.getString("key"));
						map.put("value", jb.getString("value"));
						relationlist.add(map);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Builds the gender options
	private void intsex() {
		maps = new HashMap<String, Object>();
		mapx = new HashMap<String, Object>();
		sexlist = new ArrayList<Map<String, Object>>();
		mapx.put("id", "0");
		mapx.put("value", "女");
		maps.put("id", "1");
		maps.put("value", "男");
		sexlist.add(mapx);
		sexlist.add(maps);
	}

	private void setView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PersonalActivity.this.finish();
				PersonalActivity.this.overridePendingTransition(R.anim.keep1,
						R.anim.uptodown);
			}
		});

		editor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean value) {
				if (value) {// editing enabled
					// Toggles the keyboard, so it shows if it was hidden.
					hintKbOne();
					PersonalActivity.this.name.setEnabled(true);
					PersonalActivity.this.phone.setEnabled(true);
					PersonalActivity.this.site.setEnabled(true);
					PersonalActivity.this.sex.setClickable(true);
					PersonalActivity.this.relations.setClickable(true);
					// Runs on every switch into edit mode and replaces the picker listeners each
					// time.
					setData();
				} else {
					// submit the changes
					if (checkEdit()) {
						View views = getWindow().peekDecorView();
						if (views != null) {
							InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputmanger.hideSoftInputFromWindow(
									views.getWindowToken(), 0);
						}
						PersonalActivity.this.name.setEnabled(false);
						PersonalActivity.this.site.setEnabled(false);
						PersonalActivity.this.phone.setEnabled(false);
						PersonalActivity.this.sex.setClickable(false);
						PersonalActivity.this.relations.setClickable(false);
						// The fields are locked before connectivity is checked, so when offline
						// they stay disabled until the box is checked again.
						if (NetUtils.checkNetWorkStatus(PersonalActivity.this)) {
							Dialog = new ProgressDialog(PersonalActivity.this);
							Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							Dialog.setMessage("正在修改...");
							Dialog.show();
							Thread regThread = new Thread(new Personal());
							regThread.start();
						} else {
							new CustomDialog(PersonalActivity.this)
									.builder()
									.setTitle("很抱歉，操作失败")
									.setMsg("由于网络异常，请您核对网络，重新修改。")
									.setPositiveButton("确   认",
											new View.OnClickListener() {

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

	protected void setData() {
		sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(views.getWindowToken(),
							0);
				}
				// A new view, and then a new popup, is built on each open; the earlier popup
				// object is dropped.
				view = LayoutInflater.from(PersonalActivity.this).inflate(
						R.layout.sex, null);
				TextView title_tv = (TextView) view.findViewById(R.id.sex_tv);
				title_tv.setText("性别");
				setPopupWindowDialog();
				// The gender list is handed to the roller, which shows three rows at a time.
				wheelsex.setAdapter(new ArrayRollerAdapter<>(sexlist));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog
							.showAtLocation(
									PersonalActivity.this
											.findViewById(R.id.scrollView1),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// The buttons must be rebound here because setPopupWindowDialog has just looked up
				// new cancel and confirm views.
				sexBtn();
			}
		});
		relations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (relationlist == null) {// 没有存下可读的关系列表时不弹选择框
					return;
				}
				View views = getWindow().peekDecorView();
				if (views != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(views.getWindowToken(),
							0);
				}
				view = LayoutInflater.from(PersonalActivity.this).inflate(
						R.layout.sex, null);
				TextView title_tv = (TextView) view.findViewById(R.id.sex_tv);
				title_tv.setText("关系");
				setPopupWindowDialog();
				wheelsex.setAdapter(new ArrayRollerAdapter<>(
						relationlist));
				wheelsex.setVisibleItems(3);
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog
							.showAtLocation(
									PersonalActivity.this
											.findViewById(R.id.scrollView1),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				// The relation confirm handler indexes relationlist, the same list given to the
				// adapter above, so roller positions match list indexes.
				resBtn();
			}
		});

	}

	// Buttons of the relation picker
	protected void resBtn() {
		diss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}

			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int pCurrent = wheelsex.getCurrentItem();
				// The id goes into the relation field for posting, and the value is shown as the
				// label.
				relation = relationlist.get(pCurrent).get("id").toString();
				relations
						.setText(relationlist.get(pCurrent).get("value")
								.toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
			}
		});
	}

	// Buttons of the gender picker
	protected void sexBtn() {
		diss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}

			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int pCurrent = wheelsex.getCurrentItem();
				// For example, position 0 gives gender "0" and the female label.
				gender = sexlist.get(pCurrent).get("id").toString();
				sex.setText(sexlist.get(pCurrent).get("value").toString());
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}

			}
		});
	}

	// Creates the picker PopupWindow from the inflated view
	@SuppressWarnings("deprecation")
	protected void setPopupWindowDialog() {
		diss = (ImageView) view.findViewById(R.id.sex_dialog_cancel);
		confirm = (ImageView) view.findViewById(R.id.sex_dialog_album);
		wheelsex = (RollerView) view.findViewById(R.id.roller_sex);
		// Full width and content height; focusable so it takes input while shown.
		mPopupWindowDialog = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setAnimationStyle(R.style.popupAnim);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// an empty background lets outside touches dismiss the popup
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(
				getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);

	}

	// Toggles the soft keyboard
	private void hintKbOne() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private boolean checkEdit() {
		// The checks run in this order, so only the first empty field gets a toast.
		if (phone.getText().toString().trim().equals("")) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (name.getText().toString().trim().equals("")) {
			Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (sex.getText().toString().trim().equals("")) {
			Toast.makeText(this, "性别不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (site.getText().toString().trim().equals("")) {
			Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (relations.getText().toString().trim().equals("")) {
			Toast.makeText(this, "关系不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}

		else {
			return true;
		}
	}

	// Posts the edited profile and reports the result to the handler
	class Personal implements Runnable {
		/**
		 * Every submit creates a new Personal, so this map starts empty each time.
		 */
		HashMap<String, String> params = new HashMap<String, String>();

		@Override
		public void run() {
			params.put("loginKey", SharedPreferencesUtils.getParam(
					PersonalActivity.this, "loginKey", ""));
			params.put("name", name.getText().toString().trim());
			// gender and relation are read on the worker thread from the values that the pickers
			// or loadData last set.
			params.put("gender", gender);
			params.put("relation", relation);
			params.put("phone", phone.getText().toString().trim());
			params.put("site", site.getText().toString().trim());
			System.out.println("参数："+gender+"关系："+relation);
			final Message msg = handler.obtainMessage();
			try {
				final String data = UrlPost.urlpost(URL, params);
				if (data != null) {
					JSONObject obj = new JSONObject(data);
					if (obj.getString("status").equals("0")) {
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						message = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);

					}
				} else {
					// Here a null reply goes through the handler as code 2, which also dismisses
					// the spinner.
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

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// All three branches dismiss the spinner created on submit.
				Dialog.dismiss();
				new CustomDialog(PersonalActivity.this).builder()
						.setTitle("个人信息").setMsg("修改成功")
						.setPositiveButton("确   认", new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// "install" is set to "true" only when the user presses confirm on
								// the success dialog; this handler does not update the stored
								// profile preferences.
								SharedPreferencesUtils.setParam(PersonalActivity.this, "install", "true");
							}
						}).show();
				break;
			case 1:
				Dialog.dismiss();
				new CustomDialog(PersonalActivity.this).builder()
						.setTitle("很抱歉，登录失败").setMsg(message)
						.setPositiveButton("确   认", new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						}).show();

				break;
			case 2:
				Dialog.dismiss();
				new CustomDialog(PersonalActivity.this).builder()
						.setTitle("很抱歉，操作失败").setMsg("网络请求异常，请重新登录。")
						.setPositiveButton("确   认", new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						}).show();
				break;

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key finishes the screen; the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			PersonalActivity.this.overridePendingTransition(R.anim.keep1,
					R.anim.uptodown);
		}
		return false;
	}

}
