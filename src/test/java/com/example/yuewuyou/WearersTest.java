/*
 * Robolectric tests of the wearer screens against the stub: GuardianActivity's list and its
 * swipe-to-unbind, AddGuardianActivity and PupilActivity. Every test logs in through the
 * overridden account(), which also copies the relation labels into preferences. It then drives the
 * screens with synthesized touches (tapRow, unbind), picker helpers (choose, fill) and typed text,
 * and checks both what is shown and what the stub stored. rows() is the point where tests wait for
 * a list load or reload. The error tests switch the network off, delete wearers behind a screen's
 * back or log in elsewhere to reach each failure dialog.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.yuewuyou.timeview.WheelView;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.time.LocalDate;
import java.time.Period;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 37-40: the wearer list, unbinding, adding and editing a wearer. */
@RunWith(RobolectricTestRunner.class)
public class WearersTest extends AppTestCase {

	@Test
	public void listShowsWearersAndOpensPupilAndAdd() throws Exception {
		account("W1001");
		GuardianActivity g = start(GuardianActivity.class, null);
		// account("W1001") binds exactly one wearer, so one row is expected.
		ListView lv = rows(g, 1);
		assertEquals("张三", text(lv.getChildAt(0), R.id.gr_name));
		assertEquals("子女", text(lv.getChildAt(0), R.id.gr_relation));
		// The age is whole years from the birthday to today, so the expected text is computed
		// instead of fixed.
		assertEquals(String.valueOf(Period.between(LocalDate.of(1950, 3, 4), LocalDate.now()).getYears()), text(lv.getChildAt(0), R.id.gr_age));
		assertEquals("170", text(lv.getChildAt(0), R.id.gr_height));
		assertEquals("65.0", text(lv.getChildAt(0), R.id.gr_weight));
		tapRow(lv, 0);
		Intent pupil = waitForStarted(g, PupilActivity.class);
		assertEquals("张三", pupil.getStringExtra("name"));
		assertEquals("W1001", pupil.getStringExtra("deviceid"));
		// From the list, the add screen gets "guar"; the login path passes "add" instead (see
		// firstWearerAfterStatus2LoginOpensMain).
		tap(g.findViewById(R.id.add));
		assertEquals("guar", waitForStarted(g, AddGuardianActivity.class).getStringExtra("data"));
	}

	@Test
	public void unbindReloadsTheListAndTheLastOpensAdd() throws Exception {
		String key = account("W1001");
		// A second wearer, so the first unbind leaves one row and the second unbind reaches the
		// empty case.
		addWearer(key, "李四", "W1002");
		GuardianActivity g = start(GuardianActivity.class, null);
		unbind(rows(g, 2), 0);
		assertEquals("确定解除绑定？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_title));
		confirmDialog();
		// Waits for the reload after the confirmed unbind.
		final ListView lv = rows(g, 1);
		assertEquals("李四", text(lv.getChildAt(0), R.id.gr_name));
		assertEquals(1, stub.wearers(PHONE).size());
		// Unbinding the last wearer must open the add screen with "add" and finish the list. When
		// no wearer is left, the stub's appDeleteClient answers status "2".
		unbind(lv, 0);
		confirmDialog();
		assertEquals("add", waitForStarted(g, AddGuardianActivity.class).getStringExtra("data"));
		assertTrue(g.isFinishing());
		assertEquals(0, stub.wearers(PHONE).size());
	}

	@Test
	public void addChecksEachFieldThenGoesBackToTheList() throws Exception {
		account("W1001");
		// Built through a controller so the same list can be paused and resumed later to force a
		// reload.
		ActivityController<GuardianActivity> list = Robolectric.buildActivity(GuardianActivity.class).setup();
		rows(list.get(), 1);
		tap(list.get().findViewById(R.id.add));
		// Starts the add screen with the intent the list fired, so it gets the list's extras.
		AddGuardianActivity a = start(AddGuardianActivity.class, waitForStarted(list.get(), AddGuardianActivity.class));
		// In the order the add screen checks its fields. Each pass taps save, expects the toast
		// for field i, then fills field i, so the next tap stops at the next check. After all ten
		// fields are filled, the save goes through.
		String[] toasts = { "手机号码不能为空", "被监护人不能为空", "性别不能为空", "年龄不能为空", "关系不能为空", "步幅不能为空", "身高不能为空",
				"体重不能为空", "身份证不能为空", "设备号不能为空" };
		for (int i = 0; i < toasts.length; i++) {
			tap(a.findViewById(R.id.check));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			fill(a, i, "李四", "W1002");
		}
		tap(a.findViewById(R.id.check));
		waitForToast("添加成功");
		assertTrue(a.isFinishing());
		// Index 1, because the new wearer is appended after W1001's.
		Map<String, String> w = stub.wearers(PHONE).get(1);
		// gender 0 is roller index 0. The birthday 1960-01-01 comes from date indices 60, 0, 0:
		// year 1900 + 60, month 0 + 1, day 0 + 1. relation 2 is roller index 1, the label 朋友 under
		// key "2".
		assertEquals("李四|0|1960-01-01|2|55|160|50.5|13900000002|110101196001010022|W1002", w.get("name") + "|" + w.get("gender") + "|"
				+ w.get("tBirthday") + "|" + w.get("relation") + "|" + w.get("stride") + "|" + w.get("height") + "|" + w.get("weight")
				+ "|" + w.get("phoneOne") + "|" + w.get("peopleNumber") + "|" + w.get("deviceid"));
		// Pausing and resuming the same list makes it reload and show the added wearer.
		list.pause().resume();
		ListView lv = rows(list.get(), 2);
		assertEquals("李四", text(lv.getChildAt(1), R.id.gr_name));
		assertEquals("朋友", text(lv.getChildAt(1), R.id.gr_relation));
	}

	@Test
	public void firstWearerAfterStatus2LoginOpensMain() throws Exception {
		// No device, so the account has no wearer, as after a login answered with status 2.
		account(null);
		Intent i = new Intent(context(), AddGuardianActivity.class).putExtra("data", "add"); // as LoginActivity on status 2
		AddGuardianActivity a = start(AddGuardianActivity.class, i);
		assertEquals("当前用户无被监护人，请先添加", ShadowToast.getTextOfLatestToast());
		// The back button is hidden, so this screen can only be left by adding a wearer.
		assertEquals(View.GONE, a.findViewById(R.id.back).getVisibility());
		for (int f = 0; f < 10; f++) {
			fill(a, f, "王五", "W1001");
		}
		tap(a.findViewById(R.id.check));
		waitForToast("添加成功");
		// On this path a successful add goes on to MainActivity instead of back to a list.
		waitForStarted(a, MainActivity.class);
		assertEquals("W1001", stub.wearers(PHONE).get(0).get("deviceid"));
	}

	@Test
	public void addErrors() throws Exception {
		account("W1001");
		AddGuardianActivity a = start(AddGuardianActivity.class, new Intent().putExtra("data", "guar"));
		NetworkInfo net = networkOff();
		// With the form still empty, the offline dialog is expected rather than the first field
		// toast.
		tap(a.findViewById(R.id.check));
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		networkOn(net);
		for (int f = 0; f < 10; f++) {
			// W1001 is already bound to this account, so the save must be refused with "该设备已绑定".
			fill(a, f, "王五", "W1001");
		}
		tap(a.findViewById(R.id.check));
		waitForDialog("该设备已绑定");
		confirmDialog();
		loginElsewhere();
		tap(a.findViewById(R.id.check));
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(a, LoginActivity.class);
		// None of the failed attempts added a wearer.
		assertEquals(1, stub.wearers(PHONE).size());
	}

	@Test
	public void pupilShowsAndSavesWithTheDeviceLocked() throws Exception {
		account("W1001");
		PupilActivity p = pupil();
		assertEquals("张三|男|1950-03-04|子女|170|65.0|60|13900000000|110101195003040011|W1001", text(p, R.id.pil_name) + "|"
				+ text(p, R.id.pil_gender) + "|" + text(p, R.id.pil_age) + "|" + text(p, R.id.pil_relation) + "|" + text(p, R.id.pil_height)
				+ "|" + text(p, R.id.pil_weight) + "|" + text(p, R.id.pil_stride) + "|" + text(p, R.id.pil_phoneOne) + "|"
				+ text(p, R.id.pil_peopleNumber) + "|" + text(p, R.id.pil_equipment));
		// The first editor tap enters editing, and the tap after the edits saves.
		tap(p.findViewById(R.id.editor));
		tap(p.findViewById(R.id.pil_equipment));
		assertEquals("设备号不可修改", ShadowToast.getTextOfLatestToast());
		type(p, R.id.pil_height, "175");
		choose(p.findViewById(R.id.pil_gender), 0);
		// Date indices 51, 4, 5 give 1900 + 51, month 4 + 1 and day 5 + 1, that is 1951-05-06.
		choose(p.findViewById(R.id.pil_age), 51, 4, 5);
		tap(p.findViewById(R.id.editor));
		waitForToast("修改成功");
		Map<String, String> w = stub.wearers(PHONE).get(0);
		assertEquals("175|0|1951-05-06|W1001", w.get("height") + "|" + w.get("gender") + "|" + w.get("tBirthday") + "|" + w.get("deviceid"));
		// The same "guard" flag that reloadWithNoWearerEmptiesTheList sets before resuming the
		// list.
		assertEquals("true", SharedPreferencesUtils.getParam(p, "guard", ""));
	}

	@Test
	public void pupilErrors() throws Exception {
		String key = account("W1001");
		PupilActivity p = pupil();
		tap(p.findViewById(R.id.editor));
		// A lone space must count as an empty name.
		type(p, R.id.pil_name, " ");
		tap(p.findViewById(R.id.editor));
		assertEquals("被监护人不能为空", ShadowToast.getTextOfLatestToast());
		type(p, R.id.pil_name, "张三丰");
		NetworkInfo net = networkOff();
		tap(p.findViewById(R.id.editor));
		tap(p.findViewById(R.id.editor));
		waitForDialog("由于网络异常，请您核对网络，重新修改。");
		networkOn(net);
		// A second wearer keeps the account non-empty, so deleting the shown wearer does not take
		// the stub's last-wearer branch. The edit then names an id that no longer exists.
		addWearer(key, "李四", "W1002");
		post("appDeleteClient", "loginKey", key, "clientId", p.getIntent().getStringExtra("id"));
		tap(p.findViewById(R.id.editor));
		tap(p.findViewById(R.id.editor));
		waitForDialog("该被监护人不存在");
		loginElsewhere();
		tap(p.findViewById(R.id.editor));
		tap(p.findViewById(R.id.editor));
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(p, LoginActivity.class);
	}

	@Test
	public void listAndUnbindErrors() throws Exception {
		String key = account("W1001");
		NetworkInfo net = networkOff();
		GuardianActivity g = start(GuardianActivity.class, null);
		waitForDialog("由于网络异常，请您核对网络。");
		networkOn(net);
		addWearer(key, "李四", "W1002");
		g = start(GuardianActivity.class, null);
		ListView lv = rows(g, 2);
		// Deletes row 0's wearer on the server while the list still shows it, so unbinding that
		// row fails.
		post("appDeleteClient", "loginKey", key, "clientId", String.valueOf(stub.wearers(PHONE).get(0).get("id")));
		unbind(lv, 0);
		confirmDialog();
		waitForDialog("该被监护人不存在");
		loginElsewhere();
		unbind(lv, 1);
		confirmDialog();
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(g, LoginActivity.class);
		assertTrue(g.isFinishing());
		// the list load shows it like any other message, without the way to login
		GuardianActivity again = start(GuardianActivity.class, null);
		waitForDialog("已在其他地方登陆");
		// The dialog carries the generic failure title even though the message is the session one.
		assertEquals("很抱歉，修改失败", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_title));
		confirmDialog();
		// Unlike the unbind path, confirming here must not start LoginActivity.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	/** A reload that finds no wearer (the last one unbound elsewhere) empties the list instead of keeping the old rows. */
	@Test
	public void reloadWithNoWearerEmptiesTheList() throws Exception {
		String key = account("W1001");
		ActivityController<GuardianActivity> c = Robolectric.buildActivity(GuardianActivity.class).setup();
		rows(c.get(), 1);
		// Removes the only wearer on the server, out of the list's sight.
		post("appDeleteClient", "loginKey", key, "clientId", stub.wearers(PHONE).get(0).get("id"));
		// Set before resuming, which the list needs to reload.
		SharedPreferencesUtils.setParam(context(), "guard", "true");
		c.pause().resume();
		rows(c.get(), 0);
	}

	/** Contacts stored from a failed reply (status 1): both relation pickers fall back to the default relations. */
	@Test
	public void relationPickersWhenContactsHoldsAnError() throws Exception {
		account("W1001");
		// A stored failure reply instead of a contacts reply. Both pickers must then offer the
		// default order 子女, 朋友, 兄弟姐妹, so index 1 is 朋友 and index 2 is 兄弟姐妹.
		SharedPreferencesUtils.setParam(context(), "Contacts", "{\"status\":\"1\",\"msg\":\"已在其他地方登陆\"}");
		PupilActivity p = pupil();
		tap(p.findViewById(R.id.editor));
		choose(p.findViewById(R.id.pil_relation), 1);
		assertEquals("朋友", text(p, R.id.pil_relation));
		AddGuardianActivity a = start(AddGuardianActivity.class, new Intent().putExtra("data", "guar"));
		choose(a.findViewById(R.id.addpil_relation), 2);
		assertEquals("兄弟姐妹", text(a, R.id.addpil_relation));
	}

	/** Opens Pupil the way a Guardian row does. */
	private PupilActivity pupil() throws Exception {
		GuardianActivity g = start(GuardianActivity.class, null);
		tapRow(rows(g, 1), 0);
		return start(PupilActivity.class, waitForStarted(g, PupilActivity.class));
	}

	/** Also stores the relation labels, as the login does from appFindContactsMessage. */
	@Override
	protected String account(String deviceid) throws Exception {
		String key = super.account(deviceid);
		// Each relation's key becomes a preference name holding its label; the stub sends keys "1"
		// to "4".
		JSONArray rel = post("appFindContactsMessage", "loginKey", key).getJSONArray("relations");
		for (int i = 0; i < rel.length(); i++) {
			SharedPreferencesUtils.setParam(context(), rel.getJSONObject(i).getString("key"), rel.getJSONObject(i).getString("value"));
		}
		return key;
	}

	private ListView rows(Activity a, final int n) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.guard_lv);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Matching the child count as well as the adapter count waits for layout, so
				// getChildAt works for every row. n = 0 passes only once an adapter is set and
				// empty.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == n && lv.getChildCount() == n;
			}
		});
		return lv;
	}

	/** Swipes the row left, taps 解除绑定 in the revealed menu. */
	private static void unbind(ListView lv, int pos) throws Exception {
		final ViewGroup row = (ViewGroup) lv.getChildAt(pos);
		// Starts 5 px inside the right edge, at the row's vertical middle.
		float y = row.getTop() + row.getHeight() / 2f, x = lv.getWidth() - 5;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Six moves of 25 px every 20 ms drag the row 150 px to the left; the up event ends there
		// at 140 ms.
		for (int i = 1; i <= 6; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 25 * i, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x - 150, y, 0));
		// The unbind item is the row's second child.
		final TextView item = (TextView) row.getChildAt(1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The row has scrolled by exactly the item's width, so the menu is fully revealed.
				return row.getScrollX() == item.getWidth();
			}
		});
		assertEquals("解除绑定", item.getText().toString());
		t = SystemClock.uptimeMillis();
		// The same point now lies on the revealed menu, so this down/up pair taps 解除绑定.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click on the main looper so the confirm dialog is shown before the caller looks
		// for it.
		ShadowLooper.idleMainLooper();
	}

	/** Fills AddGuardian's field number f (in the order of its checks), the pickers as the user picks. */
	private static void fill(Activity a, int f, String name, String device) {
		// In the same order as the toasts in addChecksEachFieldThenGoesBackToTheList. Fields 2 and
		// 4 are single-roller pickers (gender index 0, relation index 1), and field 3 is the date
		// picker set to 1960-01-01. The null entries of values are never read.
		int[] ids = { R.id.addpil_phoneOne, R.id.addpil_name, R.id.addpil_gender, R.id.addpil_age, R.id.addpil_relation,
				R.id.addpil_stride, R.id.addpil_height, R.id.addpil_weight, R.id.addpil_peopleNum, R.id.addpil_equipment };
		String[] values = { "13900000002", name, null, null, null, "55", "160", "50.5", "110101196001010022", device };
		if (f == 2 || f == 4) {
			choose(a.findViewById(ids[f]), f == 2 ? 0 : 1);
		} else if (f == 3) {
			choose(a.findViewById(ids[f]), 60, 0, 0);
		} else {
			type(a, ids[f], values[f]);
		}
	}

	/** Taps a picker field, turns its wheels (one roller, or year-1900, month-1, day-1) and confirms. */
	private static void choose(View field, int... items) {
		tap(field);
		View p = popup().getContentView();
		// One index means the single roller; three mean year, month and day, in that order.
		int[] wheels = items.length == 1 ? new int[] { R.id.roller_sex } : new int[] { R.id.year, R.id.month, R.id.day };
		for (int i = 0; i < items.length; i++) {
			((WheelView) p.findViewById(wheels[i])).setCurrentItem(items[i]);
		}
		// Both popups confirm through this same button.
		tap(p.findViewById(R.id.sex_dialog_album));
	}

	/** Taps a row of the list (on its content, away from the menu). */
	private static void tapRow(ListView lv, int pos) {
		View row = lv.getChildAt(pos);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// x = 20 lies on the row's content, away from the menu on the right edge. A down/up pair
		// 50 ms apart without movement is taken as a tap, not a swipe.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
	}
}
