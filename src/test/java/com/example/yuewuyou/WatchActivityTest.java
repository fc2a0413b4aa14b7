/*
 * Robolectric tests of WatchActivity's watch-settings screen, run against the stub server. Each
 * test logs in with a wearer and may first seed settings through appSettingService. It then opens
 * the screen with open(), so the server's reply lands after the first layout, and waits for the
 * loading progress dialog to close. After that it reads or edits the fourteen fields and the sleep
 * switch, or drives failed loads and saves to their dialogs. FIELDS, NAMES and TITLES are parallel
 * tables indexed together throughout.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;

import com.example.yuewuyou.timeview.WheelView;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest extends AppTestCase {
	// the screen's 14 fields and the names appSettingService stores them under
	private static final int[] FIELDS = { R.id.heart_min, R.id.heart_time1, R.id.heart_time2, R.id.temperature_min,
			R.id.temperature_time1, R.id.temperature_time2, R.id.location_min, R.id.location_time1, R.id.location_time2,
			R.id.steps_min, R.id.steps_time1, R.id.steps_time2, R.id.sleep_time1, R.id.sleep_time2 };
	/**
	 * Must stay in FIELDS order, because store, the save check and the reload check all pair
	 * FIELDS[i] with NAMES[i]. sleepStatus is not listed because it belongs to the switch, not to
	 * a text field.
	 */
	private static final String[] NAMES = { "intervalTime", "sendTimeStart", "sendTimeEnd", "temperatureTime",
			"sendTempTimeStart", "sendTempTimeEnd", "gpsTime", "sendGpsTimeStart", "sendGpsTimeEnd", "totalsteps",
			"sendStepTimeStart", "sendStepTimeEnd", "sendSleepTimeStart", "sendSleepTimeEnd" };
	/**
	 * One title per interval field: the intervals sit at indices 0, 3, 6 and 9 of FIELDS, so i / 3
	 * gives 0 to 3 here.
	 */
	private static final String[] TITLES = { "心率数据采集间隔", "温度数据采集间隔", "定位数据采集间隔", "记步数据采集间隔" };

	/** Logs in with a wearer of that watch and sets clientId as MainActivity does (its first wearer); returns the wearer id. */
	private int wearer(String deviceid) throws Exception {
		account(deviceid);
		// The id comes back as a string. It is saved as the clientId preference unchanged and
		// parsed to an int for store and stub.settings.
		String id = stub.wearers(PHONE).get(0).get("id");
		SharedPreferencesUtils.setParam(context(), "clientId", id);
		return Integer.parseInt(id);
	}

	/** Stores settings on the stub as the app's save does (values in NAMES order, then sleepStatus). */
	private static void store(int wearer, String[] values, String sleepStatus) throws Exception {
		// A flat list of alternating names and values, turned into post's varargs. loginKey is
		// read back from preferences so the request uses the session that account() opened.
		List<String> kv = new ArrayList<String>();
		kv.add("loginKey");
		kv.add(SharedPreferencesUtils.getParam(context(), "loginKey", ""));
		kv.add("clientId");
		kv.add("" + wearer);
		kv.add("sleepStatus");
		kv.add(sleepStatus);
		// values may be shorter than NAMES (the type-1 test passes six), so only the first
		// values.length names are sent.
		for (int i = 0; i < values.length; i++) {
			kv.add(NAMES[i]);
			kv.add(values[i]);
		}
		post("appSettingService", kv.toArray(new String[0]));
	}

	/** Opens the screen, the reply arriving after its first layout as on a phone (the stub is held meanwhile). */
	private WatchActivity open() {
		WatchActivity a;
		// The stub answers each action while holding its own lock. Holding that lock here keeps
		// the activity's load request waiting until start and idleMainLooper have finished, so the
		// reply arrives after the screen is laid out.
		synchronized (stub) {
			a = start(WatchActivity.class, null);
			ShadowLooper.idleMainLooper();
		}
		return a;
	}

	/** Waits until the progress dialog "获取服务设置信息..." has gone (the settings are in the fields). */
	private static void waitLoaded() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only when the latest dialog is the loading ProgressDialog and it has been
				// dismissed. If an error dialog appeared after it, this keeps failing.
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof ProgressDialog && !d.isShowing();
			}
		});
	}

	private static View switchOf(Activity a) {
		// The switch's selected state stands for sleepStatus: stored "0" shows it unselected, and
		// a selected switch is saved as "1", as the test below asserts.
		return ((ViewGroup) a.findViewById(R.id.create_circle_isopen)).getChildAt(0).findViewById(R.id.sv_container);
	}

	/** Job 44: a type-2 watch's five groups load; every picker edits its field; saving stores every field; reopening shows them. */
	@Test
	public void loadsEditsSavesAndReloadsTheSettings() throws Exception {
		int id = wearer("W1001");
		// Fourteen values in NAMES order, none equal to another or to a layout default, so a field
		// filled from the wrong key fails the comparison.
		store(id, new String[] { "20", "06:05", "21:10", "40", "07:15", "22:20", "50", "08:25", "23:30", "60", "09:35",
				"19:40", "23:45", "06:50" }, "0");
		WatchActivity a = open();
		waitLoaded();
		String[] shown = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			shown[i] = text(a, FIELDS[i]);
		}
		assertEquals("[20, 06:05, 21:10, 40, 07:15, 22:20, 50, 08:25, 23:30, 60, 09:35, 19:40, 23:45, 06:50]",
				java.util.Arrays.toString(shown));
		assertFalse(switchOf(a).isSelected());

		// intervals: roller 10…60 (index 5 is 60, index 0 is 10); times: WheelHour, "请设置时间段"
		int[] item = { 5, 0, 1, 2 };
		// Intervals are i % 3 == 0 with i < 12, that is indices 0, 3, 6 and 9. item[i / 3] is the
		// roller index and 10 + 10 * index its value: 5 gives 60, 0 gives 10, 1 gives 20, 2 gives
		// 30. Indices 12 and 13 (sleep) fall into the time branch. There m counts the ten time
		// fields: hour index 10 + m, minute index 5 * m, so i = 1 gives "10:00" and i = 13 (m = 9)
		// gives "19:45". Hours are at least 10, so %d still yields two digits.
		String[] edited = new String[FIELDS.length];
		for (int i = 0, m = 0; i < FIELDS.length; i++) {
			View picker = picker(a, FIELDS[i]);
			if (i % 3 == 0 && i < 12) {
				assertEquals(TITLES[i / 3], text(picker, R.id.sex_tv));
				((WheelView) picker.findViewById(R.id.roller_sex)).setCurrentItem(item[i / 3]);
				edited[i] = String.valueOf(10 + 10 * item[i / 3]);
			} else {
				assertEquals("请设置时间段", text(picker, R.id.time_dialog_title));
				((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(10 + m);
				((WheelView) picker.findViewById(R.id.min)).setCurrentItem(5 * m);
				edited[i] = String.format("%d:%02d", 10 + m, 5 * m);
				m++;
			}
			confirm(picker);
			// Each confirm must write its field at once, before any save.
			assertEquals(edited[i], text(a, FIELDS[i]));
		}
		switchOf(a).performClick();
		assertTrue(switchOf(a).isSelected());

		a.findViewById(R.id.check).performClick();
		waitForToast("设置成功！");
		// Passing NAMES[i] as the assertion message names the key that differs.
		Map<String, String> s = stub.settings(id);
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(NAMES[i], edited[i], s.get(NAMES[i]));
		}
		assertEquals("1", s.get("sleepStatus"));

		// A new activity, so the expected values can only come from the server's stored settings,
		// not from the first screen's state.
		WatchActivity again = open();
		waitLoaded();
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(edited[i], text(again, FIELDS[i]));
		}
		assertTrue(switchOf(again).isSelected());
	}

	/** Job 44, device type "1": only the heart-rate group is loaded. */
	@Test
	public void watchOfType1LoadsTheHeartRateOnly() throws Exception {
		int id = wearer("W1002");
		// Only the first six NAMES are sent (heart and temperature). The type-1 load returns just
		// the heart group, so the stored temperature values are never shown.
		store(id, new String[] { "40", "09:00", "18:30", "50", "06:00", "23:00" }, "0");
		WatchActivity a = open();
		waitLoaded();
		assertEquals("40", text(a, R.id.heart_min));
		assertEquals("09:00", text(a, R.id.heart_time1));
		assertEquals("18:30", text(a, R.id.heart_time2));
		// the other groups keep the layout's values, the switch stays on
		assertEquals("10", text(a, R.id.temperature_min));
		assertEquals("08:00", text(a, R.id.temperature_time1));
		// The seeded sleepStatus "0" is not applied because the type-1 reply does not carry it.
		assertTrue(switchOf(a).isSelected());
	}

	/** A save the server refuses, or leaves unanswered, is shown as such, not as 设置成功！. */
	@Test
	public void saveErrorsAreShown() throws Exception {
		wearer("W1001");
		WatchActivity a = open();
		waitLoaded();
		// Changed only after the load succeeded, so only the save names the wearer the account
		// lacks.
		SharedPreferencesUtils.setParam(context(), "clientId", "999");
		a.findViewById(R.id.check).performClick();
		waitForDialog("该被监护人不存在");
		confirmDialog();
		serverAnswersNothing();
		a.findViewById(R.id.check).performClick();
		waitForDialog("网络错误，请稍后重试");
		confirmDialog();
		serverBack();
		loginElsewhere();
		a.findViewById(R.id.check).performClick();
		waitForDialog("已在其他地方登录！");
		confirmDialog();
		waitForStarted(a, LoginActivity.class);
	}

	/** Job 44's error branches: server msg, session lost → LoginActivity, network off on opening and on saving. */
	@Test
	public void loadErrorsAndOfflineSave() throws Exception {
		wearer("W1001");
		// server msg: a wearer the account doesn't have
		SharedPreferencesUtils.setParam(context(), "clientId", "999");
		// Not followed by waitLoaded: the load's error dialog is expected instead of the progress
		// dialog closing.
		open();
		waitForDialog("该被监护人不存在");

		// session lost → LoginActivity
		loginElsewhere();
		WatchActivity a = open();
		waitForDialog("已在其他地方登录！");
		confirmDialog();
		waitForStarted(a, LoginActivity.class);

		// network off: on opening and on saving
		networkOff();
		// Started without holding the stub, since the expected outcome is the offline dialog
		// rather than a server reply.
		a = start(WatchActivity.class, null);
		waitForDialog("由于网络异常，请您核对网络");
		confirmDialog();
		// Saving while still offline must give the same dialog as loading.
		a.findViewById(R.id.check).performClick();
		waitForDialog("由于网络异常，请您核对网络");
	}
}
