/*
 * Lets the user view and edit up to three SOS phone numbers for the client whose id and name
 * arrive in the launching Intent. onCreate reads the extras and, when the id is non-empty, starts
 * a background Data load; it then fills the fields and wires the buttons through setView, and the
 * Add runnable posts the edited numbers. Both runnables run off the main thread and report back
 * only through handler message codes. Those codes dismiss the progress dialog, refresh the fields
 * or show a CustomDialog. The runnables share the id, list, map and message fields with the UI
 * thread.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSOSActivity extends Activity {
	private ImageView back,add;
	private EditText phone1,phone2,phone3;
	private ProgressDialog Dialog;
	/**
	 * Endpoint that Add posts the three numbers to; the load in Data uses its own URL.
	 */
	private String URL="http://www.service.example:81/PHMP/appEditClientSOS.action";
	/**
	 * Server error text set by a runnable just before it sends code 3 or 7, which the handler then
	 * shows in a dialog; it is written on a worker thread and read on the main thread.
	 */
	private String message;
	private String id,name;
	private TextView name_tv;
	/**
	 * Loaded SOS entries, each a map holding one non-blank sosNumber; it stays null until Data
	 * gets a status of 0.
	 */
	private ArrayList<Map<String, Object>> list;
	private HashMap<String, Object> map;
	/**
	 * Toast text shown on code 0 after a successful save.
	 */
	private String end="编辑成功";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_sos);
		getData();
		intView();
		setView();//加载失败或还没有号码时也能保存
	}
	/**
	 * Called from onCreate and again on code 5 after loading. It copies the first one to three
	 * entries of list into the fields in order, so with two entries phone3 is left as it is, and a
	 * list of more than three entries fills none of them. Setting the click listeners again
	 * replaces the earlier ones.
	 */
	private void setView() {
		name_tv.setText(name); 
		if(list!=null){
			if(list.size()==1){
				phone1.setText(list.get(0).get("sosNumber").toString());
			}else if(list.size()==2){
				phone1.setText(list.get(0).get("sosNumber").toString());
				phone2.setText(list.get(1).get("sosNumber").toString());
			}else if(list.size()==3){
				phone1.setText(list.get(0).get("sosNumber").toString());
				phone2.setText(list.get(1).get("sosNumber").toString());
				phone3.setText(list.get(2).get("sosNumber").toString());
			}
		}
		// Saving needs a network and at least one non-blank number. The soft keyboard is hidden
		// and a spinner shown before the Add thread starts, and the handler dismisses that spinner
		// on codes 0 to 3.
		add.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(NetUtils.checkNetWorkStatus(AddSOSActivity.this)){
					if(checkEdit()){
						View views=getWindow().peekDecorView();
						  if(views!=null){
						    InputMethodManager  inputmanger=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						    inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
						              }
						  Dialog=new ProgressDialog(AddSOSActivity.this);
						  Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						  Dialog.setMessage("正在编辑");
						  Dialog.show();
						  Thread regThread=new Thread(new Add());
						  regThread.start();
					}
				}else{
					// Without a network no request is made; the OK button only closes the dialog.
					new CustomDialog(AddSOSActivity.this)
					.builder()
					
					.setTitle("很抱歉，操作失败")
					.setMsg("由于网络异常，请您核对网络，重新登录。")
					.setPositiveButton("确   认",
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									
								}
							}).show();
				}
			}
		});
		back.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				// Same exit animation as the hardware back key in onKeyDown.
				overridePendingTransition(R.anim.keep1,R.anim.uptodown);  
			}
		});
	}
	private void intView() {
		name_tv=(TextView) findViewById(R.id.sos_name);
		phone1=(EditText) findViewById(R.id.sos_phone1);
		phone2=(EditText) findViewById(R.id.sos_phone2);
		phone3=(EditText) findViewById(R.id.sos_phone3);
		add=(ImageView) findViewById(R.id.add);
		back=(ImageView) findViewById(R.id.back);
		
	}
	/**
	 * Must run before intView and setView because it sets id and name, which setView and both
	 * runnables read; it also starts the load.
	 */
	private void getData() {
		Intent i=getIntent();
		id=i.getStringExtra("id");
		name=i.getStringExtra("name");
		setData();
	}
	private void setData() {
		// An empty id skips loading entirely, so the fields stay blank but can still be saved; id
		// is dereferenced here, so the Intent must carry it.
		if(!id.equals("")&&id.length()!=0){	
			if(NetUtils.checkNetWorkStatus(this)){
				Thread regThread=new Thread(new Data());
				regThread.start();
			}else{
				new CustomDialog(this)
				.builder()
				
				.setTitle("很抱歉，操作失败")
				.setMsg("由于网络异常，请您核对网络。")
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Pressing OK repeats the network check and, if still offline,
								// shows this dialog again.
								setData();
							}
						}).show();
				
			}
				
				
		}
	}
	
	/**
	 * Loads the stored SOS numbers on a worker thread and reports with codes 5 to 8.
	 */
	class Data implements Runnable{
	    @Override
	    public void run() {
	        String url="http://www.service.example:81/PHMP/appFindClientSOS.action";
	        HashMap<String,String> params=new HashMap<>();
	        // loginKey comes from saved preferences and is empty when none is stored.
	        params.put("loginKey", SharedPreferencesUtils.getParam(AddSOSActivity.this,"loginKey",""));
	        params.put("clientId", id);
	        // Obtained once per run and sent at most once, since every path below sends it on a
	        // single branch.
	        Message msg=handler.obtainMessage(); 
	        try {
	            String data= UrlPost.urlpost(url,params);
	            System.out.println("SOS："+data);
	            if(data!=null){
	                JSONObject obj=new JSONObject(data);
	                String status=obj.getString("status");
	                if(status.equals("0")){
	                    // list is replaced only on status 0, and only a non-empty data array leads
	                    // to code 5; an empty array leaves list empty and sends nothing, so the
	                    // fields keep their current text.
	                    list=new ArrayList<>();
	                    JSONArray sq=obj.getJSONArray("data");
	                    if(sq!=null&&sq.length()!=0){
	                        for(int i=0;i<sq.length();i++){
	                            JSONObject jb=(JSONObject) sq.get(i);
	                            map=new HashMap<String, Object>();
	                            // Blank numbers are dropped, so the slots close up: entries blank,
	                            // A, B become a list of A and B, which fills phone1 and phone2.
	                            if(!jb.getString("sosNumber").equals("")){
	                                map.put("sosNumber", jb.getString("sosNumber"));
	                                list.add(map);
	                            }
	                        }
	                        msg.what=5;
	                        handler.sendMessage(msg);
	                    }
	                }else{
	                	message=obj.getString("msg");
	                	// An exact match on the server message selects the re-login dialog (6)
	                	// instead of the generic message dialog (7).
	                	if(message.equals("已在其他地方登陆")){
	                		msg.what=6;
		                    handler.sendMessage(msg);
	                	}else{
	                		msg.what=7;
		                    handler.sendMessage(msg);
	                	}
	                }
	            }else{
	                runOnUiThread(new Runnable() {//后台线程不能直接弹 Toast
	                    public void run() {
	                        Toast.makeText(AddSOSActivity.this,"网络错误，请稍后重试",Toast.LENGTH_SHORT).show();
	                    }
	                });
	            }
	        } catch (JSONException e) {
	           e.printStackTrace();
	           // Malformed JSON or any other failure, such as a missing status key, becomes code
	           // 8.
	           msg.what=8;
	           handler.sendMessage(msg);
	        }catch (Exception e){
	            e.printStackTrace();
	            msg.what=8;
	            handler.sendMessage(msg);
	        }
	    }
	}
	// 0-3: results of saving the SOS numbers, 5-8: results of loading them
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
 
            // Runs on the main thread, so it can touch views. Codes 0 to 3 dismiss the spinner
            // shown by the add button, while 5 to 8 never touch Dialog, which may still be null
            // during the first load.
            switch (msg.what) {
            case 0:
            	Dialog.dismiss();
            	Toast.makeText(getApplicationContext(), end,
                        Toast.LENGTH_LONG).show();
            	// Records in preferences that SOS numbers have been saved.
            	SharedPreferencesUtils.setParam(getApplicationContext(), "SOS", "true");
                break;
            case 1:
            	Dialog.dismiss();
            	new CustomDialog(AddSOSActivity.this)
				.builder()
				
				.setTitle("很抱歉，登录失败")
				.setMsg("已在其他地方登陆")
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Opens LoginActivity without finishing this one, so back returns
								// here.
								Intent i=new Intent(AddSOSActivity.this,LoginActivity.class);
								startActivity(i);
							}
						}).show();
            	break;
            case 2:
            	Dialog.dismiss();
            	new CustomDialog(AddSOSActivity.this)
				.builder()
				
				.setTitle("很抱歉，操作失败")
				.setMsg("网络异常，请重新提交") 
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
            	break;
            case 3:
            	Dialog.dismiss();
            	new CustomDialog(AddSOSActivity.this)
				.builder()
				
				.setTitle("很抱歉，操作失败")
				.setMsg(message)
				.setPositiveButton("确   认",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
            	break;
            case 5:
                // Re-runs setView on the main thread now that list is filled.
                setView();
                break;
                case 6:
                    new CustomDialog(AddSOSActivity.this)
                    .builder()
                    
                    .setTitle("很抱歉，登录失败")
                    .setMsg("已在其他地方登陆")
                    .setPositiveButton("确   认",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent i=new Intent(AddSOSActivity.this,LoginActivity.class);
                                    startActivity(i);
                                }
                            }).show();
                    break;
                case 7:
                	new CustomDialog(AddSOSActivity.this)
                	.builder()
                	
                	.setTitle("很抱歉，操作失败")
                	.setMsg(message)
                	.setPositiveButton("确   认",
                			new View.OnClickListener() {

                		@Override
                		public void onClick(View arg0) {
                			
                		}
                	}).show();
                	break;
                case 8:
                	new CustomDialog(AddSOSActivity.this)
                	.builder()
                	
                	.setTitle("很抱歉，操作失败")
                	.setMsg("网络异常，请重新提交") 
                	.setPositiveButton("确   认",
                			new View.OnClickListener() {

                		@Override
                		public void onClick(View arg0) {
                			
                		}
                	}).show();
                	break;
            }
        }
	};
	
	/**
	 * Passes when at least one field has non-whitespace text: "a", "", "" passes, while three
	 * blanks show a toast and return false.
	 */
	private boolean checkEdit(){
		boolean flag=false;
		if(phone1.getText().toString().trim().equals("")&&phone2.getText().toString().trim().equals("")
				&&phone3.getText().toString().trim().equals("")){
			Toast.makeText(this, "SOS手机号码不可全为空", Toast.LENGTH_SHORT).show();
		}else{
			flag=true;
		}
		return flag;
		
	}
	/**
	 * Posts all three trimmed numbers and reports with codes 0 to 3.
	 */
	class Add implements Runnable{
		@Override
		public void run() {
			HashMap<String,String> param=new HashMap<String,String>();
			param.put("clientId", id);
			// Blank fields are sent as empty strings, so the server receives all three keys every
			// time.
			param.put("sosNumber1", phone1.getText().toString().trim());
			param.put("sosNumber2", phone2.getText().toString().trim());
			param.put("sosNumber3", phone3.getText().toString().trim());
			param.put("loginKey", SharedPreferencesUtils.getParam(getApplicationContext(), "loginKey", ""));
			Message msg=handler.obtainMessage();   
			try {
				String data=UrlPost.urlpost(URL, param);
				System.out.println("返回："+data);
				if(data!=null){
					JSONObject obj=new JSONObject(data);
					String status=obj.getString("status");
					if(status.equals("0")){
						msg.what=0;
						handler.sendMessage(msg);
					}
					else{
						message=obj.getString("msg");
						// Same exact-text match as in Data: the re-login dialog on code 1,
						// otherwise the server message on code 3.
						if(message.equals("已在其他地方登陆")){
							msg.what=1;
							handler.sendMessage(msg);
						}else{
							msg.what=3;
							handler.sendMessage(msg);
						}
					}
				}else{
					//后台线程不能直接弹 Toast，交给主线程关掉加载圈并提示网络异常
					msg.what=2;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what=2;
	            handler.sendMessage(msg);
			} 
			catch (Exception e) {
				e.printStackTrace();
				// Any failure, including malformed JSON, maps to the generic network-error code 2,
				// so the spinner is still dismissed.
				msg.what=2;
	            handler.sendMessage(msg);
			}		
		}
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves with the slide-down animation, and the method returns false for
		// every key, back included.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.keep1,R.anim.uptodown);
		}
		return false;
	}
}
