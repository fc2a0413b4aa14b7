/*
 * Runs a settings screen that shows the signed-in user's name, account and avatar from stored
 * preferences, and links to the other settings screens. Tapping the avatar picks an image from the
 * gallery or the camera. The image goes through CropImageActivity, comes back to onActivityResult,
 * and is then uploaded as Base64 by the Pic worker thread. Pic and Messag run off the UI thread
 * and report back through handler by what codes. They share the message field and the bitmap field
 * with it. After a successful upload the "install" preference is set, and from then on every
 * onResume starts Messag, which reloads the profile into preferences and redraws the header.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.dialog.ActionSheetDialog;
import com.example.yuewuyou.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.example.yuewuyou.dialog.ActionSheetDialog.SheetItemColor;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.Base64;
import com.example.yuewuyou.util.LeftMenu;
import com.example.yuewuyou.util.Options;
import com.example.yuewuyou.util.RoundBitmap;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallActivity extends Activity{
/**
 * The three request codes must stay distinct, because onActivityResult tells gallery, camera and
 * crop results apart only by these values.
 */
private static final int FLAG_CHOOSE_IMG = 5;
	
	private static final int FLAG_CHOOSE_PHONE = 6;
	
	private static final int FLAG_MODIFY_FINISH = 7;
	
	public static final String IMAGE_PATH = "jiankang";
    /**
     * Static, so the directory is read once when the class loads, not each time the camera is
     * opened.
     */
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory(); 
	public static final File FILE_LOCAL = new File(FILE_SDCARD,IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"images");
	private Bitmap bitmap;
	/**
	 * A fixed name, so the camera writes to the same file that onActivityResult later reads; each
	 * new capture overwrites the last one.
	 */
	private static String localTempImageFileName = "user.jpg";
	/**
	 * Written by a worker thread just before it sends a 3 or 6 message, so handleMessage can show
	 * the server's text in the dialog.
	 */
	private String message;
	/**
	 * Created only in setModify; handler cases 0, 1, 2 and 6 dismiss it, while cases 3 and 4 come
	 * from Messag after it has been dismissed.
	 */
	private ProgressDialog Dialog;
	private String URL = "http://www.watch-service.example:81/PHMP/appUpdateHeadImg.action";
	private LinearLayout Install,opinion,about,guardian,user_btn,alter,sos,watch,out;
	private ImageView left;
	private ImageView user_pic;
	private TextView user_name,user_id;
	private DisplayImageOptions options = Options.getUserOptions();  
	protected ImageLoader imageLoader = ImageLoader.getInstance(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install);
		ExitApplication.getInstance().addActivity(this);
		intView();
		setView();
			
	}
	private void intView() {
		Install = (LinearLayout)findViewById(R.id.installActivity);
		opinion = (LinearLayout)findViewById(R.id.is_opinion);
		about = (LinearLayout)findViewById(R.id.is_about);
		guardian = (LinearLayout)findViewById(R.id.is_guardian);
		user_btn = (LinearLayout)findViewById(R.id.user_btn);
		alter = (LinearLayout)findViewById(R.id.is_alter);
		sos = (LinearLayout)findViewById(R.id.is_sos);
		watch = (LinearLayout)findViewById(R.id.is_watch);
		out = (LinearLayout)findViewById(R.id.out);
		left = (ImageView)findViewById(R.id.is_left);
		user_pic = (ImageView)findViewById(R.id.user_pic);
		user_name = (TextView)findViewById(R.id.user_name);
		user_id = (TextView)findViewById(R.id.user_id);
	}
	private void setView() {		
		// Both values default to an empty string, so a fresh or cleared preference store shows the
		// greeting with no name and a blank account line.
		user_name.setText("欢迎回来，"+SharedPreferencesUtils.getParam(InstallActivity.this, "name", ""));
        user_id.setText(SharedPreferencesUtils.getParam(InstallActivity.this, "account", ""));
		// With no stored avatar path the layout's default image is kept; otherwise the stored
		// relative path is appended to the server base to form the full image URL.
		if(!SharedPreferencesUtils.getParam(InstallActivity.this, "headimgpath", "").equals("")){
			String userpic = "http://www.watch-service.example:81/PHMP/"+SharedPreferencesUtils.getParam(InstallActivity.this,"headimgpath", "");
			// The loader is initialized here before display, and case 5 does the same again before
			// it reloads the avatar.
			imageLoader.init(ImageLoaderConfiguration.createDefault(InstallActivity.this)); 
	        imageLoader.displayImage(userpic, user_pic, options);
		}
		
		
		opinion.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,OpinionActivity.class);
				startActivity(i);
			}				
		});
		
		about.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,AboutActivity.class);
				startActivity(i);
			}				
		});
		
		guardian.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,GuardianActivity.class);
				startActivity(i);
			}				
		});
		
		sos.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,SOSActivity.class);
				startActivity(i);
			}				
		});
		
		watch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,WatchActivity.class);
				startActivity(i);
			}				
		});
		
		out.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Clearing preferences removes loginKey and the profile fields together, so
				// GuideActivity starts from a signed-out state; finish keeps this screen out of
				// the back stack.
				SharedPreferencesUtils.clearData(InstallActivity.this);
				Intent intent = new Intent(InstallActivity.this,GuideActivity.class);
				startActivity(intent);
				InstallActivity.this.finish();
			}				
		});
		
		user_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,PersonalActivity.class);
				startActivity(i);
			}				
		});
		
		alter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(InstallActivity.this,AlterActivity.class);
				startActivity(i);
			}				
		});
		
		left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//创建左侧菜单
				LeftMenu leftmenu = new LeftMenu(InstallActivity.this);
						//显示窗口
		    	leftmenu.showPopupWindow(Install);
			}				
		});
		
		user_pic.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
               ShowDialog();
			}				
		});
	}
	protected void ShowDialog() {
		// The sheet cannot be dismissed by back or an outside tap, so the user must choose one of
		// its items or its own cancel control, if it has one.
		new ActionSheetDialog(InstallActivity.this).builder()
		.setTitle("请选择图片方式")  
        .setCancelable(false)  
        .setCanceledOnTouchOutside(false)  
        .addSheetItem("手机相册", SheetItemColor.Blue,  
                new OnSheetItemClickListener() {  
                    @Override  
                    public void onClick(int which) {  
                    	// ACTION_GET_CONTENT can return either a content URI or a file URI;
                    	// onActivityResult handles both forms.
                    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        				intent.setType("image/*");
        				startActivityForResult(intent, FLAG_CHOOSE_IMG);
                    }  
                })  
       .addSheetItem("拍照", SheetItemColor.Blue,  
                new OnSheetItemClickListener() {  
                    @Override  
                    public void onClick(int which) {   
                    	// Without mounted external storage the camera item does nothing, because
                    	// the capture file must live under FILE_PIC_SCREENSHOT.
                    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
            				try {  
            					
            					File filePath = FILE_PIC_SCREENSHOT;  
            					if (!filePath.exists()) {  
            						// mkdirs creates the parent folder too, so the first capture
            						// works on a device where neither folder exists yet.
            						filePath.mkdirs();  
            					}  
            					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
            					File f = new File(filePath,localTempImageFileName);  
            					Uri u = Uri.fromFile(f);  
            					intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);  
            					// EXTRA_OUTPUT makes the camera save the full image to the fixed
            					// file, so the result intent is not read for the camera case.
            					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);  
            					  
            					startActivityForResult(intent, FLAG_CHOOSE_PHONE);  
            				} catch (ActivityNotFoundException e) {  
            					Toast.makeText(InstallActivity.this, "没有找到相机", Toast.LENGTH_SHORT).show();
            				}  
            			} 
                    }  
                }).show();
	}
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked for the gallery; a cancelled pick usually returns a null data
		// intent, which skips the whole branch.
		if(requestCode == FLAG_CHOOSE_IMG) { 
			if(data != null) {
				Uri uri = data.getData();
				if(!TextUtils.isEmpty(uri.getAuthority())) {
					//查询选择图片
					Cursor cursor = getContentResolver().query(
							uri, 
							new String[] { MediaStore.Images.Media.DATA }, 
							null, 
							null, 
							null);
					//返回 没找到选择图片
					if(null == cursor) {
						Toast.makeText(this,"图片没找到，请重试", Toast.LENGTH_SHORT).show();
						return;
						}
					//光标移动至开头 获取图片路径
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// The path is null if the cursor is empty or has no DATA column, so the toast
					// below covers both cases.
					String path = cursor.moveToFirst() && index != -1 ? cursor.getString(index) : null;
					cursor.close();
					if(null == path) {
						Toast.makeText(this,"图片没找到，请重试", Toast.LENGTH_SHORT).show();
						return;
					}
	                
	                Intent intent = new Intent(this, CropImageActivity.class);  
	                intent.putExtra("path", path);  
	                startActivityForResult(intent, FLAG_MODIFY_FINISH);
	                // Return so the file-URI branch below does not start a second crop for the
	                // same pick.
	                return;
			    }
				Intent intent = new Intent(this, CropImageActivity.class);  
	            intent.putExtra("path", uri.getPath());  
	            startActivityForResult(intent, FLAG_MODIFY_FINISH);
		    }
		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {  
			File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);  
			
			Intent intent = new Intent(this, CropImageActivity.class);  
            intent.putExtra("path", f.getAbsolutePath());  
           
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
            return;
		} else if(requestCode == FLAG_MODIFY_FINISH) {
			if(data != null) {
				// CropImageActivity is expected to return the cropped file's path under the same
				// "path" key that was sent to it.
				String path =   data.getStringExtra("path");
				// The file is decoded twice: the full bitmap is kept in the field for Pic to
				// upload, and the second copy is only rounded for display.
				bitmap = BitmapFactory.decodeFile(path);
				Bitmap use = RoundBitmap.toRoundBitmap(BitmapFactory.decodeFile(path));
				user_pic.setImageBitmap(use);
			    setModify();	
			}
			return;
		}	 		
	}
	/**
	 * Returns false for every key, so the event is never reported as handled; for back, finish is
	 * called first because overridePendingTransition only takes effect right after finish or
	 * startActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		//结束Activity&从栈中移除该Activity
    		finish();
    		overridePendingTransition(R.anim.keep1, R.anim.uptodown);
    	}
		return false; 
    }
	private void setModify() {
		// Network status is checked before showing the spinner. Otherwise a dialog is shown whose
		// confirm button calls setModify again, so each press checks the network once more and
		// either starts the upload or shows the dialog again.
		if (NetUtils.checkNetWorkStatus(getApplicationContext())) {
		Dialog = new ProgressDialog(this);
		Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Dialog.setMessage("正在修改...");		
		Dialog.show();
		Thread picThread = new Thread(new Pic());
		picThread.start();
		}else{
			new CustomDialog(this).builder()
		    .setTitle("很抱歉，操作失败") 
		    .setMsg("由于网络异常，请您核对网络，重新修改。")
		    .setPositiveButton("确   认", new View.OnClickListener() {				
					@Override
					public void onClick(View arg0) {
						setModify();
					}
				}).show();
		  
		}
	}
	/**
	 * Uploads the bitmap field and reports the outcome to handler as a what code: 0 for success, 1
	 * for the other-login message, 6 for any other server message, 2 for a request or parse error.
	 */
	class Pic implements Runnable {
		@Override
		public void run() {
				try {		
                                      ByteArrayOutputStream bao=new ByteArrayOutputStream();
				      // JPEG at quality 100 keeps the cropped image at full quality. The bytes are
				      // then Base64-encoded so they can travel as the "image" form field.
				      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				      bao.close();
                                      byte[] ba=bao.toByteArray();
				      String image=Base64.encode(ba);
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("loginKey", SharedPreferencesUtils.getParam(InstallActivity.this, "loginKey",""));
					// The upload name is always "user.jpg", whatever the file was called on the
					// device.
					params.put("imageName", "user.jpg");
					params.put("image", image);
					Message msg = handler.obtainMessage();
					System.out.println("image："+image);
					try {
						 String data = UrlPost.urlpost(URL, params);
						 JSONObject obj = new JSONObject(data);
						 // Status "0" means success. Any other status puts obj's "msg" into
						 // message first, so handleMessage reads it after the send.
						 if(obj.getString("status").equals("0")){
							 msg.what = 0;
							 handler.sendMessage(msg);
						 }else{
							 message = obj.getString("msg");
							 // Only an exact match on this server text is treated as a session
							 // taken over elsewhere and leads to the login screen; any other text
							 // is shown as it stands through code 6.
							 if(message.equals("已在其他地方登陆")){
								 msg.what = 1;
							     handler.sendMessage(msg);
							 }else {
								 msg.what = 6;
							     handler.sendMessage(msg);
							 }		 
						 }
					  }catch (IOException e) {
						e.printStackTrace();
								 msg.what = 2;
							     handler.sendMessage(msg);
					  }catch (Exception e) {
						e.printStackTrace();
								 msg.what = 2;
							     handler.sendMessage(msg);
					  }
					}catch (IOException e) {
							e.printStackTrace();
					}
	    }
	}
	/**
	 * Created as a field initializer while the activity is built on the main thread, so it is
	 * bound to the main Looper and handleMessage can touch views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:
				Dialog.dismiss();
				Toast.makeText(InstallActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				 // After a successful upload the profile is fetched again so the stored
				 // headimgpath matches the new image, and "install" is set so onResume repeats the
				 // refresh on later visits.
				 if (NetUtils.checkNetWorkStatus(InstallActivity.this)) {
						Thread regThread = new Thread(new Messag());
						regThread.start();
						SharedPreferencesUtils.setParam(InstallActivity.this, "install", "true");
				    }else{
							new CustomDialog(InstallActivity.this).builder()
						    .setTitle("很抱歉，操作失败") 
						    .setMsg("由于网络异常，请您核对网络。")
						    .setPositiveButton("确   认", new View.OnClickListener() {				
									@Override
									public void onClick(View arg0) {
										
									}
								}).show();
						  
					}
				 break;
				
			case 1:
				Dialog.dismiss();
				new CustomDialog(InstallActivity.this).builder()
			    .setTitle("很抱歉，修改失败") 
			    .setMsg("已在其他地方登录！")
			    .setPositiveButton("确   认", new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							// This only starts LoginActivity; this screen is not finished and
							// stays on the back stack.
							Intent i = new Intent(InstallActivity.this,LoginActivity.class);
							startActivity(i);
						}
					}).show();
				break;
				
			case 2:
				Dialog.dismiss();
				new CustomDialog(InstallActivity.this).builder()
			    .setTitle("很抱歉，操作失败") 
			    .setMsg("网络请求异常，请重新编辑修改。")
			    .setPositiveButton("确   认", new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							
						}
					}).show();
				break;
			
			// Codes 3 and 4 come from Messag and do not dismiss the progress dialog, which was
			// already dismissed in case 0 before Messag started.
			case 3:
				new CustomDialog(InstallActivity.this).builder()
			    .setTitle("很抱歉，操作失败") 
			    .setMsg(message)
			    .setPositiveButton("确   认", new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							
						}
					}).show();
				break;
			case 4:
				new CustomDialog(InstallActivity.this).builder()
			    .setTitle("很抱歉，操作失败") 
			    .setMsg("网络请求异常，请重新编辑修改。")
			    .setPositiveButton("确   认", new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							
						}
					}).show();
				break;
			case 6:
				Dialog.dismiss();
				new CustomDialog(InstallActivity.this).builder()
			    .setTitle("很抱歉，修改失败") 
			    .setMsg(message)
			    .setPositiveButton("确   认", new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							
						}
					}).show();
				break;
		    // Sent by Messag once the profile fields are stored, so the header is rebuilt from the
		    // same preferences that setView reads.
		    case 5:
		    	String userpic = "http://www.watch-service.example:81/PHMP/"+SharedPreferencesUtils.getParam(InstallActivity.this,"headimgpath", "");
		    	System.out.println("头像："+userpic);
		    	imageLoader.init(ImageLoaderConfiguration.createDefault(InstallActivity.this)); 
                imageLoader.displayImage(userpic, user_pic, options);
		    	user_name.setText("欢迎回来，"+SharedPreferencesUtils.getParam(InstallActivity.this, "name", ""));
                user_id.setText(SharedPreferencesUtils.getParam(InstallActivity.this, "account", ""));			  		    	
		      break;  
			}   
		}
	  }; 
	  @Override
		protected void onResume() {
			super.onResume();
			// The refresh runs only after at least one successful upload has set the flag; writing
			// "true" again below leaves the flag unchanged.
			if(SharedPreferencesUtils.getParam(InstallActivity.this, "install", "").equals("true")){
				 if (NetUtils.checkNetWorkStatus(InstallActivity.this)) {
						Thread regThread = new Thread(new Messag());
						regThread.start();
						SharedPreferencesUtils.setParam(InstallActivity.this, "install", "true");
				    }else{
							new CustomDialog(InstallActivity.this).builder()
						    .setTitle("很抱歉，操作失败") 
						    .setMsg("由于网络异常，请您核对网络。")
						    .setPositiveButton("确   认", new View.OnClickListener() {				
									@Override
									public void onClick(View arg0) {
										
									}
								}).show();
						  
					}
			}
			   	
		}
	  /**
	   * Fetches the contact and profile data for the current loginKey and stores it in
	   * preferences. It then sends 5 on success, 3 with the server's message, or 4 on a parse or
	   * request error.
	   */
	  class Messag implements Runnable{
	    	
			@Override
			public void run() {
				String megurl = "http://www.watch-service.example:81/PHMP/appFindContactsMessage.action";
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("loginKey", SharedPreferencesUtils.getParam(InstallActivity.this, "loginKey",""));
				Message msg = handler.obtainMessage();
				try {
					    String data = UrlPost.urlpost(megurl, params);	
					    // The raw reply is stored under "Contacts" before the null check, so a
					    // null reply is stored too.
					    SharedPreferencesUtils.setParam(InstallActivity.this, "Contacts", data);
						if(data!=null){
							JSONObject obj = new JSONObject(data);
							 if(obj.getString("status").equals("0")){
								 JSONArray sq= obj.getJSONArray("relations");
									// Each relation entry becomes its own preference, using the
									// entry's "key" value as the preference name and its "value"
									// as the stored value.
									for(int j = 0;j<sq.length();j++){									
									JSONObject jb = (JSONObject)sq.get(j);
									SharedPreferencesUtils.setParam(InstallActivity.this, 
									jb.getString("key"),jb.getString("value"));
						         }
									JSONObject mdata = obj.getJSONObject("data");
									SharedPreferencesUtils.setParam(InstallActivity.this, "id", mdata.getString("id"));
									SharedPreferencesUtils.setParam(InstallActivity.this, "name", mdata.getString("name"));
									SharedPreferencesUtils.setParam(InstallActivity.this, "gender", mdata.getString("gender"));
									// The server's "phone" field is stored as "account", the key
									// that the header's account line reads.
									SharedPreferencesUtils.setParam(InstallActivity.this, "account", mdata.getString("phone"));
									SharedPreferencesUtils.setParam(InstallActivity.this, "headimgpath", mdata.getString("headimgpath"));
									SharedPreferencesUtils.setParam(InstallActivity.this, "site", mdata.getString("site"));
									SharedPreferencesUtils.setParam(InstallActivity.this, "relation", mdata.getString("relation"));
									msg.what = 5;  
				                    handler.sendMessage(msg);
								}else{
									message = obj.getString("msg");
									msg.what = 3;  
				                    handler.sendMessage(msg);
								 }						
						}else{
							// A null reply sends no handler message, so the toast has to be posted
							// to the UI thread here.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(InstallActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
								}
							});
						}						
	    	     } catch (JSONException e) {
					e.printStackTrace();
					msg.what = 4;  
	                handler.sendMessage(msg);
				} catch (Exception e) {
						e.printStackTrace();
						 msg.what = 4;  
			             handler.sendMessage(msg);
				}
			}
	    }
}
