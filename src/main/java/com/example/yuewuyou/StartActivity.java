/*
 * Splash screen that decides where the app goes after a one-second delay. On a first launch it
 * saves default chart periods and marks the app as launched, then opens the guide. Otherwise it
 * tries an automatic login with the stored phone and password. Login and the contact fetch that
 * follows run on worker threads and report back through handler with codes 0 to 3, so dialogs and
 * screen changes happen on the main thread. Code 0 starts the contact fetch and code 3 opens the
 * main screen. Codes 1 and 2 show an error dialog whose button returns to the guide.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序入口
 */
public class StartActivity extends Activity {
  /**
   * The "Open" preferences file, which holds the first-launch flag and the saved phone and
   * password.
   */
  private SharedPreferences sharedPreferences;
  /**
   * Editor taken once in init; goGuide uses it to write the first-launch flag.
   */
  private SharedPreferences.Editor editor;
  private static final long SPLASH_DELAY_MILLIS = 1000;
  /**
   * Message codes for mHandler only; they don't overlap the 0 to 3 codes used by handler.
   */
  private static final int GO_HOME = 1000;
  private static final int GO_GUIDE = 1001;
  private String URL = "http://www.server.example:81/PHMP/appCheckLogin.action";
  /**
   * 标志 是否第一次启动App
   */
  String isFirstIn;
  /**
   * Server error text that a worker thread sets before it sends code 1; handler reads it when it
   * builds the dialog.
   */
  private String message;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);

    init();
  }

  private void init() {
    sharedPreferences = getSharedPreferences("Open", MODE_PRIVATE);
    editor = sharedPreferences.edit();
    // The flag is stored as a string, not a boolean. Any value other than "false", including the
    // default on a fresh install, counts as a first launch.
    isFirstIn = sharedPreferences.getString("isFirstIn", "true");
    if (isFirstIn.equals("false")) {
      mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
    } else {
      // First-launch defaults: pulse and sport use "day", sleep uses "week".
      SharedPreferencesUtils.setParam(
          StartActivity.this, "pulse", "day");
      SharedPreferencesUtils.setParam(
          StartActivity.this, "sleep", "week");
      SharedPreferencesUtils.setParam(
          StartActivity.this, "sport", "day");
      mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
    }
  }

  /**
   * Handler:跳转到不同界面
   */
  private Handler mHandler = new Handler() {
    // Runs on the main thread once the splash delay has passed; codes other than GO_HOME and
    // GO_GUIDE are ignored.
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case GO_HOME:
          goHome();
          break;
        case GO_GUIDE:
          goGuide();
          break;
      }
      super.handleMessage(msg);
    }
  };

  private void goHome() {
    // Auto-login needs both stored values. If either is empty, SharedPreferencesUtils.clearData
    // runs and the user is sent to the guide to log in again.
    String name = sharedPreferences.getString("phone", "");
    String password = sharedPreferences.getString("password", "");
    if (name.equals("") || password.equals("")) {
      SharedPreferencesUtils.clearData(this);
      Intent intent = new Intent(StartActivity.this, GuideActivity.class);
      StartActivity.this.startActivity(intent);
      StartActivity.this.finish();
    } else if (!name.equals("") && !password.equals("")) {
      // The login request starts only when a network is available. Otherwise a dialog appears, and
      // the splash screen stays until its confirm button opens the guide.
      if (NetUtils.checkNetWorkStatus(this)) {
        Thread regThread = new Thread(new Login());
        regThread.start();//线程启动
      } else {
        new CustomDialog(this)
            .builder()
            .setTitle("很抱歉，操作失败")
            .setMsg("由于网络异常，请您核对网络，重新登录。")
            .setPositiveButton(
                "确   认",
                new View.OnClickListener() {
                  @Override
                  public void onClick(View arg0) {
                    Intent i = new Intent(StartActivity.this,
                        GuideActivity.class);
                    StartActivity.this.startActivity(i);
                    StartActivity.this.finish();
                  }
                }).show();
      }
    }
  }
  /**
   * 处理登录数据
   */
  class Login implements Runnable {
    public Login() {
    }

    /**
     * Posts the stored phone and password as userName and passWord. On status "0" it saves the
     * user's returned password under "pass", saves the loginKey, and sends code 0. Any other
     * status stores the server's msg and sends code 1. A parse or network exception sends code 2.
     */
    @Override
    public void run() {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("userName", sharedPreferences.getString("phone", ""));
      params.put("passWord", sharedPreferences.getString("password", ""));
      String msg = null;

      // Obtained before the request, so every outcome fills in and sends this same message.
      Message msg0 = handler.obtainMessage();
      try {
        msg = UrlPost.urlpost(URL, params);
        if (msg != null) {
          JSONObject data = new JSONObject(msg);
          if (data.getString("status").equals("0")) {
            JSONObject mdata = data.getJSONObject("user");
            SharedPreferencesUtils.setParam(
                StartActivity.this, "pass", mdata.getString("password"));
            // Messag sends this loginKey with its request, so it has to be saved before code 0 is
            // sent.
            SharedPreferencesUtils.setParam(StartActivity.this, "loginKey",
                data.getString("loginKey"));
            msg0.what = 0;
            handler.sendMessage(msg0);
          } else {
            message = data.getString("msg");
            msg0.what = 1;
            handler.sendMessage(msg0);
          }
        } else {
          Toast.makeText(StartActivity.this, "网络错误，请稍后重试",
              Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        msg0.what = 2;
        handler.sendMessage(msg0);
      } catch (Exception e) {
        e.printStackTrace();
        msg0.what = 2;
        handler.sendMessage(msg0);
      }
    }
  }

  /**
   * Receives the results of Login and Messag on the main thread. 0 means login succeeded, 1 means
   * the server reported a failure (text in message), 2 means an exception, and 3 means contacts
   * were loaded.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          // The network is checked again before the second request, because time has passed since
          // the login.
          if (NetUtils.checkNetWorkStatus(StartActivity.this)) {
            Thread regThread = new Thread(new Messag());//创建一个线程
            regThread.start();//线程启动
          } else {
            new CustomDialog(StartActivity.this)
                .builder()
                .setTitle("很抱歉，操作失败")
                .setMsg("由于网络异常，请您核对网络，重新登录。")
                .setPositiveButton(
                    "确   认",
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View arg0) {
                        Intent i = new Intent(StartActivity.this,
                            GuideActivity.class);
                        StartActivity.this.startActivity(i);
                        StartActivity.this.finish();
                      }
                    }).show();
          }
          break;
        case 1:
          new CustomDialog(StartActivity.this)
              .builder()
              .setTitle("很抱歉，操作失败")
              .setMsg(message)
              .setPositiveButton(
                  "确   认",
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                      Intent i = new Intent(StartActivity.this,
                          GuideActivity.class);
                      StartActivity.this.startActivity(i);
                      StartActivity.this.finish();
                    }
                  }).show();
          break;
        case 2:
          new CustomDialog(StartActivity.this)
              .builder()
              .setTitle("很抱歉，操作失败")
              .setMsg("由于网络异常，请重新登录")
              .setPositiveButton(
                  "确   认",
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                      Intent i = new Intent(StartActivity.this,
                          GuideActivity.class);
                      StartActivity.this.startActivity(i);
                      StartActivity.this.finish();
                    }
                  }).show();
          break;
        // Only reached after Messag has saved all profile fields.
        case 3:
          Intent intent = new Intent(StartActivity.this, MainActivity.class);
          StartActivity.this.startActivity(intent);
          StartActivity.this.finish();
          break;
      }
    }
  };

  /**
   * 处理联系人数据
   */
  class Messag implements Runnable {
    public Messag() {
    }

    /**
     * Fetches contacts using the saved loginKey. Each relation pair and the profile fields of
     * "data" are written to shared preferences before code 3 is sent.
     */
    @Override
    public void run() {
      String megurl = "http://www.server.example:81/PHMP/appFindContactsMessage.action";
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("loginKey",
          SharedPreferencesUtils.getParam(StartActivity.this, "loginKey", ""));
      Message msg0 = handler.obtainMessage();
      String msg;
      try {
        msg = UrlPost.urlpost(megurl, params);
        // The raw response is saved under "Contacts" before its status is checked.
        SharedPreferencesUtils.setParam(StartActivity.this, "Contacts", msg);
        if (msg != null) {
          JSONObject data = new JSONObject(msg);
          if (data.getString("status").equals("0")) {
            JSONArray sq = data.getJSONArray("relations");
            // Each relations entry becomes its own preference, named by "key" and holding "value".
            // For example, {"key":"k","value":"v"} stores k = v. GuardianAdapter looks up
            // one-character relation values this way.
            for (int j = 0; j < sq.length(); j++) {
              JSONObject jb = (JSONObject) sq.get(j);
              SharedPreferencesUtils.setParam(StartActivity.this,
                  jb.getString("key"), jb.getString("value"));
            }
            JSONObject mdata = data.getJSONObject("data");
            SharedPreferencesUtils.setParam(StartActivity.this, "id",
                mdata.getString("id"));
            SharedPreferencesUtils.setParam(StartActivity.this, "name",
                mdata.getString("name"));
            SharedPreferencesUtils.setParam(StartActivity.this, "gender",
                mdata.getString("gender"));
            // The profile's phone number is saved under the key "account".
            SharedPreferencesUtils.setParam(StartActivity.this, "account",
                mdata.getString("phone"));
            SharedPreferencesUtils.setParam(StartActivity.this, "headimgpath",
                mdata.getString("headimgpath"));
            SharedPreferencesUtils.setParam(StartActivity.this, "site",
                mdata.getString("site"));
            SharedPreferencesUtils.setParam(StartActivity.this, "relation",
                mdata.getString("relation"));
            msg0.what = 3;
            handler.sendMessage(msg0);
          } else {
            message = data.getString("msg");
            msg0.what = 1;
            handler.sendMessage(msg0);
          }
        } else {
          Toast.makeText(StartActivity.this, "网络错误，请稍后重试",
              Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        msg0.what = 2;
        handler.sendMessage(msg0);
      } catch (Exception e) {
        e.printStackTrace();
        msg0.what = 2;
        handler.sendMessage(msg0);
      }
    }
  }

  /**
   * Marks the app as launched so the next start takes the GO_HOME path. commit writes
   * synchronously before the guide opens.
   */
  private void goGuide() {
    editor.putString("isFirstIn", "false");
    editor.commit();
    Intent intent = new Intent(StartActivity.this, GuideActivity.class);
    StartActivity.this.startActivity(intent);
    StartActivity.this.finish();
  }
}
