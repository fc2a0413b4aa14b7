package com.example.yuewuyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import phmp.PhmpStub;

/** What the screen tests share: the backend stub, an account made as the app makes it, waiting for the app's threads. */
public abstract class AppTestCase {
	protected static final String PHONE = "13800000001";
	protected static final String PASS = "123456";
	protected PhmpStub stub;

	@Before
	public void startStub() {
		stub = PhmpStub.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Posts to the stub as the app does and returns the reply. */
	protected static JSONObject post(String action, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(UrlPost.urlpost("http://api.example:81/PHMP/" + action + ".action", params));
	}

	/** Registers PHONE, logs in (as LoginActivity stores it) and, when a device id is given, adds a wearer with that watch. */
	protected String account(String deviceid) throws Exception {
		post("regUser", "userName", PHONE, "passWord", PASS);
		String key = post("appCheckLogin", "userName", PHONE, "passWord", PASS).getString("loginKey");
		SharedPreferencesUtils.setParam(context(), "loginKey", key);
		SharedPreferencesUtils.setParam(context(), "pass", PASS);
		if (deviceid != null) {
			addWearer(key, "张三", deviceid);
		}
		return key;
	}

	protected static int addWearer(String key, String name, String deviceid) throws Exception {
		post("appAddClient", "loginKey", key, "name", name, "gender", "1", "relation", "1", "birthday", "1950-03-04",
				"stride", "60", "height", "170", "weight", "65", "phoneOne", "13900000000", "peopleNumber", "110101195003040011",
				"deviceid", deviceid);
		JSONObject list = post("appFindClientsByContact", "loginKey", key);
		return list.getJSONArray("data").getJSONObject(list.getJSONArray("data").length() - 1).getInt("id");
	}

	/** Runs the main looper, with short sleeps for the app's worker threads, until the condition holds (at most 10 s, the clock moving on as it waits). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("the screen did not get there in time");
	}

	protected static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for a CustomDialog (or DeleteDialog) whose message is the given text. */
	protected static void waitForDialog(final String msg) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txt_msg);
				return text != null && msg.equals(text.getText().toString());
			}
		});
	}

	/** Taps the positive button of the latest dialog. */
	protected static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the activity starts another one and returns its Intent. */
	protected static Intent waitForStarted(final Activity activity, final Class<?> cls) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(activity).getNextStartedActivity();
				while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
					i = shadowOf(activity).getNextStartedActivity();
				}
				started[0] = i;
				return i != null;
			}
		});
		return started[0];
	}

	protected static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
