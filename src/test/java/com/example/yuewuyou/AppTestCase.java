/*
 * Base class for the screen tests. A fresh backend stub starts before every test and stops after
 * it. post talks to the stub through the app's own UrlPost, and account, addWearer and
 * loadContacts use post to leave the stub and the shared preferences as a real login would. The
 * server helpers redirect requests by rewriting the http.proxyPort system property. waitUntil lets
 * the app's worker threads and the main looper run until a screen condition holds.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.timeview.WheelView;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import phmp.PhmpStub;

/** What the screen tests share: the backend stub, an account made as the app makes it, waiting for the app's threads. */
public abstract class AppTestCase {
	protected static final String PHONE = "13800000001";
	protected static final String PASS = "123456";
	protected PhmpStub stub;
	/**
	 * A local server that answers every request with HTTP 500. It is set only by
	 * serverAnswersNothing and is stopped after the test.
	 */
	private HttpServer failing;

	@Before
	public void startStub() {
		stub = PhmpStub.start();
	}

	@After
	public void stopStub() {
		if (failing != null) {
			failing.stop(0);
		}
		stub.stop();
	}

	/** From now on every request gets HTTP 500 (UrlPost returns null), until serverBack(). */
	protected void serverAnswersNothing() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below.
		failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				// A length of -1 sends the status with no response body.
				e.sendResponseHeaders(500, -1);
				e.close();
			}
		});
		failing.start();
		// Only the proxy port changes, so requests reach the previously set proxy host on this
		// server's port.
		System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
	}

	/** From now on every request fails to connect (UrlPost throws), until serverBack(). */
	protected void serverDown() throws IOException {
		// Opening and closing a socket on port 0 yields a port with nothing listening, so
		// connections to it are refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
	}

	/** Requests reach the stub again. */
	protected void serverBack() {
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Posts to the stub as the app does and returns the reply. */
	protected static JSONObject post(String action, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// Arguments come as key, value pairs: ("userName", PHONE, "passWord", PASS) gives a map of
		// two entries, and an odd count throws at the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The action name goes between a fixed prefix and ".action" to form the request URL.
		return new JSONObject(UrlPost.urlpost("http://api.example:81/PHMP/" + action + ".action", params));
	}

	/** Registers PHONE, logs in (as LoginActivity stores it) and, when a device id is given, adds a wearer with that watch. */
	protected String account(String deviceid) throws Exception {
		post("regUser", "userName", PHONE, "passWord", PASS);
		// Every later call for this account must send the key from this login.
		String key = post("appCheckLogin", "userName", PHONE, "passWord", PASS).getString("loginKey");
		SharedPreferencesUtils.setParam(context(), "loginKey", key);
		SharedPreferencesUtils.setParam(context(), "pass", PASS);
		if (deviceid != null) {
			addWearer(key, "张三", deviceid);
		}
		return key;
	}

	/** A second login to the account: the key stored in prefs is no longer valid (已在其他地方登陆). */
	protected static void loginElsewhere() throws Exception {
		post("appCheckLogin", "userName", PHONE, "passWord", PASS);
	}

	/** Stores the profile as LoginActivity does after its login (appFindContactsMessage). */
	protected static void loadContacts() throws Exception {
		Context c = context();
		JSONObject obj = post("appFindContactsMessage", "loginKey", SharedPreferencesUtils.getParam(c, "loginKey", ""));
		SharedPreferencesUtils.setParam(c, "Contacts", obj.toString());
		JSONArray rel = obj.getJSONArray("relations");
		for (int i = 0; i < rel.length(); i++) {
			// Each relation's key becomes a preference name holding its value, for example "1"
			// holding "子女", as the login test checks.
			SharedPreferencesUtils.setParam(c, rel.getJSONObject(i).getString("key"), rel.getJSONObject(i).getString("value"));
		}
		JSONObject d = obj.getJSONObject("data");
		for (String k : new String[] { "id", "name", "gender", "headimgpath", "site", "relation" }) {
			SharedPreferencesUtils.setParam(c, k, d.getString(k));
		}
		SharedPreferencesUtils.setParam(c, "account", d.getString("phone"));
	}

	protected static int addWearer(String key, String name, String deviceid) throws Exception {
		post("appAddClient", "loginKey", key, "name", name, "gender", "1", "relation", "1", "birthday", "1950-03-04",
				"stride", "60", "height", "170", "weight", "65", "phoneOne", "13900000000", "peopleNumber", "110101195003040011",
				"deviceid", deviceid);
		JSONObject list = post("appFindClientsByContact", "loginKey", key);
		// Returns the id of the last wearer in the list, which is taken to be the one just added.
		return list.getJSONArray("data").getJSONObject(list.getJSONArray("data").length() - 1).getInt("id");
	}

	/** Runs the main looper, with short sleeps for the app's worker threads, until the condition holds (at most 10 s, the clock moving on as it waits). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 25 ms of looper time plus 25 ms of real sleep give about 10 s on both
		// clocks before the wait fails.
		for (int i = 0; i < 400; i++) {
			// Advancing the looper clock runs delayed main-thread tasks that have come due.
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			// The real sleep gives worker threads time to finish their requests and post their
			// results.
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

	/** Waits for a CustomDialog (or DeleteDialog) whose message is the given text; progress dialogs are passed over. */
	protected static void waitForDialog(final String msg) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// A closed dialog, or one without txt_msg such as a progress dialog, yields null
				// and keeps the wait going.
				TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txt_msg);
				return text != null && msg.equals(text.getText().toString());
			}
		});
	}

	/** Taps the positive button of the latest dialog. */
	protected static void confirmDialog() {
		// Throws if no dialog has been shown; running the looper lets the click's work finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the activity starts another one and returns its Intent. */
	protected static Intent waitForStarted(final Activity activity, final Class<?> cls) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(activity).getNextStartedActivity();
				// Intents for other classes are consumed and dropped, so a later wait will not
				// find them.
				while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
					i = shadowOf(activity).getNextStartedActivity();
				}
				started[0] = i;
				return i != null;
			}
		});
		return started[0];
	}

	/** Takes the network away; returns the one there was, for networkOn. */
	protected static NetworkInfo networkOff() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo n = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return n;
	}

	protected static void networkOn(NetworkInfo n) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(n);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start and resume, so the screen is showing when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Sets the text of a field (EditText or TextView) of the screen. */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text of the TextView with that id inside v. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static PopupWindow popup() {
		// The popup shown last anywhere in the application, not just in one activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps a picker field and returns the content of the popup it opened. */
	protected static View picker(Activity a, int field) {
		a.findViewById(field).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(popup().isShowing());
		return popup().getContentView();
	}

	/** Taps the picker's 确定 (sex_dialog_album); the popup closes. */
	protected static void confirm(View picker) {
		picker.findViewById(R.id.sex_dialog_album).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(popup().isShowing());
	}

	/** Opens a time picker, turns its year wheel by years and confirms; returns the popup. */
	protected static PopupWindow pickYear(Activity a, int field, int years) {
		a.findViewById(field).performClick();
		// The popup is read straight after the click without running the looper, so the click
		// itself must show it.
		PopupWindow p = popup();
		WheelView year = (WheelView) p.getContentView().findViewById(R.id.year);
		// A negative count turns the wheel back.
		year.setCurrentItem(year.getCurrentItem() + years);
		p.getContentView().findViewById(R.id.confirm).performClick();
		ShadowLooper.idleMainLooper();
		return p;
	}

	/** A real tap (down, up) in the middle of the view. */
	protected static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events use the same down time and the view's centre, and the up comes 50 ms after
		// the down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A finger moving on the view from (x1,y1) to (x2,y2). */
	protected static void swipe(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Ten moves at even steps 10 ms apart: from y 0 to y 300 they land at 30, 60 and so on up
		// to 300, and the up follows at 120 ms.
		for (int k = 1; k <= 10; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, 0));
		}
		// Unlike tap, this does not run the looper afterwards, so callers do that when they need
		// the result.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
