/*
 * Robolectric tests of the main screen. They cover its four ViewPager pages (pulse, sleep,
 * activity, location), the pull-up curtain list, the wearer grid, the left menu, and the range
 * screens RightMenuActivity and CustomActivity. A test sets key from account, may store a custom
 * range with range, then builds the screen with main, which keeps the controller in ctl for later
 * pause and resume. ask fetches the stub's answer, and expected formats it in the same text order
 * that texts reads from the row views, so waitRows compares plain string lists. settle, drag and
 * loadMore stand in for frame drawing and touch input, which Robolectric does not run by itself.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.DragLayout;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {
	/**
	 * ACTION and FLAG are indexed by page n (0 pulse, 1 sleep, 2 activity, 3 location); ask uses
	 * the same n for both arrays.
	 */
	static final String[] ACTION = { "appFindPulseByDate", "appFindSleepByDate", "appFindActivityByDate", "appFindLocation" };
	static final String[] FLAG = { "pulseFlag", "sleepFlag", "activityFlag", "locationFlag" };
	/**
	 * The login key returned by account; it is sent with every ask.
	 */
	String key;
	/**
	 * Controller of the most recent main(); choose and several tests pause and resume the screen
	 * through it.
	 */
	ActivityController<MainActivity> ctl;
	String[] range; // start and end of the custom range ask(n, null, ..) asks for

	MainActivity main() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		return ctl.get();
	}

	/** Stores a custom range for page n (a year back until now) as CustomActivity and MainActivity.onResume leave it. */
	void range(String name, int n) {
		// This format is also the one ask posts as startTime and endTime, so stub requests match
		// the stored bounds.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		String end = f.format(c.getTime());
		// Going back one calendar year keeps month, day and time, so the range spans a year ending
		// at the moment of the call.
		c.add(Calendar.YEAR, -1);
		range = new String[] { f.format(c.getTime()), end };
		// The name key (such as pulse or location) holds the mode, and name + "title" holds the
		// start's first ten characters (yyyy-MM-dd). startTime and endTime carry n as a suffix, so
		// each page keeps its own range.
		SharedPreferencesUtils.setParam(context(), name, "diy");
		SharedPreferencesUtils.setParam(context(), name + "title", range[0].substring(0, 10));
		SharedPreferencesUtils.setParam(context(), "startTime" + n, range[0]);
		SharedPreferencesUtils.setParam(context(), "endTime" + n, range[1]);
	}

	/** The stub's answer for page n: with a flag, or for the stored custom range. */
	JSONObject ask(int n, String flag, int page) throws Exception {
		// A non-null flag asks for a preset such as day, week or month. Null takes the custom
		// branch, which needs range set first, by range() or by the test itself.
		if (flag != null)
			return post(ACTION[n], "loginKey", key, FLAG[n], flag, "page", "" + page);
		return post(ACTION[n], "loginKey", key, FLAG[n], "else", "startTime", range[0], "endTime", range[1], "page", "" + page);
	}

	/** The rows the curtain must show for a stub answer of page n. */
	static List<String> expected(int n, JSONObject... answers) throws Exception {
		List<String> l = new ArrayList<String>();
		for (JSONObject a : answers) {
			// The location action answers under locationList; the others answer under data.
			JSONArray d = a.getJSONArray(n == 3 ? "locationList" : "data");
			for (int i = 0; i < d.length(); i++) {
				JSONObject o = d.getJSONObject(i);
				// optString gives an empty string when timeInfo is absent. Location rows use
				// fmtUpdatetime instead.
				String t = o.optString("timeInfo");
				// Each format copies the row layout's visible TextViews in child order, joined by
				// the single spaces texts inserts. A change to a row layout must change the
				// matching string here.
				if (n == 0)
					l.add(t + " 平均脉搏 " + o.get("avgPulse") + "次 /分钟 最高次数 " + o.get("maxPulse") + "次 /分钟 最低次数 "
							+ o.get("minPulse") + "次 /分钟");
				else if (n == 1)
					l.add(t + " 睡眠质量 " + o.get("avgSleep") + "%");
				else if (n == 2)
					l.add(t + " 运动总量 " + o.get("calories") + " 卡路里 运动步数 " + o.get("step") + " 运动距离 " + o.get("distance") + "m");
				else
					l.add(o.get("fmtUpdatetime") + " " + o.get("address"));
			}
		}
		return l;
	}

	/** What the curtain lists: each row's shown texts; null before the first answer. */
	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.view_list);
		if (lv.getAdapter() == null)
			return null;
		// The list carries header or footer views, so its adapter is a HeaderViewListAdapter. The
		// wrapped adapter counts only data rows.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			l.add(texts(ad.getView(i, null, lv)).trim());
		return l;
	}

	static String texts(View v) {
		// A view that is not VISIBLE adds nothing, and neither do its children, so hidden fields
		// never reach the comparison.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// A TextView ends the walk for its branch, and each text gets one leading space. For
		// example, two TextViews "a" and "b" give " a b".
		if (v instanceof TextView)
			return " " + ((TextView) v).getText();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static void waitRows(final Activity a, final List<String> want) throws Exception {
		// rows is null until an adapter exists, and want.equals(null) is false. So even an empty
		// want list waits for the first answer.
		waitUntil(() -> want.equals(rows(a)));
	}

	/** Lets the curtain's scroller run to its end, as drawing frames would (Robolectric draws none). */
	static int settle(Activity a) {
		// One hundred rounds of 20 ms cover two seconds of looper time, and computeScroll advances
		// the scroller after each round as a drawn frame would. The returned scrollY is 0 when the
		// curtain is open and negative when it is closed.
		View mv = a.findViewById(R.id.home_mv);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			mv.computeScroll();
		}
		return mv.getScrollY();
	}

	/** A finger on the curtain's list going from y0 (through the moves) to the last y. */
	static void drag(Activity a, int... ys) {
		ListView lv = (ListView) a.findViewById(R.id.view_list);
		for (int i = 0; i < ys.length; i++) {
			// The first y becomes ACTION_DOWN, the last ACTION_UP, and any in between ACTION_MOVE,
			// always at x 100. With two values, as in drag(m, 300, 100), no move is sent at all.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, ys[i], 0));
		}
	}

	@Test
	public void pulsePageShowsTodaysFigures() throws Exception {
		key = account("W1001");
		MainActivity m = main();
		JSONObject r = ask(0, "day", 1);
		waitRows(m, expected(0, r));
		// pulse_num shows the answer's top-level avgPulse, not a value taken from a row.
		assertEquals(r.getString("avgPulse"), text(m, R.id.pulse_num));
		assertEquals("脉搏", text(m, R.id.title_tv));
		assertEquals("今天", text(m, R.id.viewtitle));
		// today's list loads no more rows
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		loadMore(m);
		// For the day range no further page is loaded, and the load-more footer's parent stays
		// hidden.
		assertEquals(View.GONE, ((View) m.findViewById(R.id.load_more).getParent()).getVisibility());
	}

	@Test
	public void swipingShowsSleepAndActivityWithTitleAndDots() throws Exception {
		key = account("W1001");
		MainActivity m = main();
		waitRows(m, expected(0, ask(0, "day", 1)));
		// The pulse rows are kept so the test can check later that returning to page 0 shows the
		// same list.
		List<String> pulse = rows(m);
		ViewPager vp = (ViewPager) m.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) m.findViewById(R.id.ll);
		vp.setCurrentItem(1);
		// The sleep page asks for week by default, while pulse and activity ask for day.
		JSONObject r = ask(1, "week", 1);
		waitRows(m, expected(1, r));
		assertEquals("睡眠", text(m, R.id.title_tv));
		assertEquals("本周", text(m, R.id.viewtitle));
		assertEquals(r.getString("avgSleep"), text(m, R.id.sleepnum));
		// The current page's dot is disabled and the others enabled: on page 1, dot 1 is off and
		// dot 0 is on.
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		vp.setCurrentItem(2);
		r = ask(2, "day", 1);
		waitRows(m, expected(2, r));
		assertEquals("运动量", text(m, R.id.title_tv));
		assertEquals(r.getString("totalSteps") + "步", text(m, R.id.totalSteps));
		assertEquals(r.getString("totalDistance") + "m", text(m, R.id.totalDistance));
		// Calories are shown rounded half up to a whole number (123.5 becomes 124), while steps
		// and distance show as sent plus a unit.
		assertEquals(new BigDecimal(r.getString("totalCalories")).setScale(0, BigDecimal.ROUND_HALF_UP).toString(),
				text(m, R.id.totalCalories));
		vp.setCurrentItem(0);
		assertEquals("脉搏", text(m, R.id.title_tv));
		waitRows(m, pulse);
		assertFalse(dots.getChildAt(0).isEnabled());
	}

	@Test
	public void locationPageListsPositionsAndOpensTheMap() throws Exception {
		key = account("W1001");
		MainActivity m = main();
		((ViewPager) m.findViewById(R.id.viewpager)).setCurrentItem(3);
		JSONObject r = ask(3, "day", 1);
		waitRows(m, expected(3, r));
		assertEquals("定位", text(m, R.id.title_tv));
		// AMap's cloud is out of reach: the reverse geocode's error code shows in the app's toast
		final String err = m.getString(R.string.error_other);
		// Only the start of the toast is compared, since the error code follows
		// R.string.error_other. String.valueOf turns a missing toast into "null", so the check
		// stays false until a toast appears.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(err));
		m.findViewById(R.id.loc_rel).performClick();
		LocationActivity l = start(LocationActivity.class, waitForStarted(m, LocationActivity.class));
		// no tiles load offline, so the SDK never calls onMapLoaded, which fits the camera to the markers: call it as it would
		l.onMapLoaded();
		// One map marker is expected for each locationList entry.
		assertEquals(r.getJSONArray("locationList").length(),
				((MapView) l.findViewById(R.id.map)).getMap().getMapScreenMarkers().size());
		l.findViewById(R.id.back).performClick();
		assertTrue(l.isFinishing());
	}

	@Test
	public void refreshCurtainAndEmptyDataImage() throws Exception {
		key = account("W9999"); // a watch without readings
		int second = addWearer(key, "李四", "W1001");
		// Page 0 gets a custom range, so ask(0, null, ..) matches the screen's requests.
		range("pulse", 0);
		final MainActivity m = main();
		final View img = m.findViewById(R.id.data_null);
		waitUntil(() -> img.getVisibility() == View.VISIBLE);
		// The stub is switched to the second wearer directly, without the grid, so tapping the
		// no-data image reloads a wearer with readings.
		post("appChangeClient", "loginKey", key, "id", "" + second);
		img.performClick();
		waitRows(m, expected(0, ask(0, null, 1)));
		assertEquals(View.GONE, img.getVisibility());
		// the curtain: tap opens and closes it, a swipe up opens it, a swipe down closes it
		int closed = settle(m);
		// The closed position is negative, so it differs from the open position 0 and later checks
		// can compare against it.
		assertTrue(closed < 0);
		m.findViewById(R.id.view_fl).performClick();
		assertEquals(0, settle(m));
		m.findViewById(R.id.view_fl).performClick();
		assertEquals(closed, settle(m));
		// Going from 300 to 100 is an upward swipe and opens the curtain; 100 to 300 is downward
		// and closes it.
		drag(m, 300, 100);
		assertEquals(0, settle(m));
		drag(m, 100, 300);
		assertEquals(closed, settle(m));
		// pulling down the closed curtain reloads: the server now watches the first wearer again
		post("appChangeClient", "loginKey", key, "id", "" + stub.wearers(PHONE).get(0).get("id"));
		// Moving to 300 and holding there before release is the pull-down on the closed curtain.
		// The first wearer has no readings, so the image returns and the list empties.
		drag(m, 100, 300, 300, 300);
		waitUntil(() -> img.getVisibility() == View.VISIBLE);
		assertEquals(new ArrayList<String>(), rows(m));
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		key = account("W1001");
		range("pulse", 0);
		MainActivity m = main();
		JSONObject r = ask(0, null, 1);
		waitRows(m, expected(0, r));
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		loadMore(m);
		// Right after the swipe up, the footer shows the loading text, before page 2 arrives.
		assertEquals("加载数据中...", text(m, R.id.load_more));
		waitRows(m, expected(0, r, ask(0, null, 2)));
		// location always loads more; LocationActivity then gets every row shown
		range("location", 3);
		m = main();
		((ViewPager) m.findViewById(R.id.viewpager)).setCurrentItem(3);
		r = ask(3, null, 1);
		waitRows(m, expected(3, r));
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		loadMore(m);
		JSONObject r2 = ask(3, null, 2);
		waitRows(m, expected(3, r, r2));
		// The shared ExitApplication data list holds exactly the rows shown, pages 1 and 2
		// together.
		assertEquals(expected(3, r, r2).size(), ExitApplication.getInstance().getDatas().size());
		networkOff();
		loadMore(m);
		waitForDialog("由于网络异常，请您核对网络。");
	}

	@Test
	public void eachPageCountsItsOwnPagesFromTheLastRefresh() throws Exception {
		key = account("W1001");
		range("location", 3);
		// The location range is saved because the next range() call overwrites the field; it is
		// restored before the location asks.
		String[] loc = range;
		range("pulse", 0);
		MainActivity m = main();
		JSONObject r = ask(0, null, 1), r2 = ask(0, null, 2);
		waitRows(m, expected(0, r));
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		loadMore(m);
		waitRows(m, expected(0, r, r2));
		// a pull on the closed curtain reloads page 1; the next load asks for page 2 again
		((ListView) m.findViewById(R.id.view_list)).setSelection(0);
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		drag(m, 100, 300, 300, 300);
		waitRows(m, expected(0, r));
		// Three seconds of looper time let the refresh's delayed main-thread work run before the
		// curtain is opened again.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		loadMore(m);
		// Page 2 again, not page 3, because the reload reset the page count.
		waitRows(m, expected(0, r, r2));
		// the location page starts at its own page 1
		((ViewPager) m.findViewById(R.id.viewpager)).setCurrentItem(3);
		range = loc;
		r = ask(3, null, 1);
		waitRows(m, expected(3, r));
		loadMore(m);
		// The location page asks for its own page 2, because it counts pages apart from the pulse
		// page.
		waitRows(m, expected(3, r, ask(3, null, 2)));
	}

	@Test
	public void failedRequestsShowTheErrorAndEndTheRefresh() throws Exception {
		key = account("W1001");
		int second = addWearer(key, "李四", "W1002");
		range("pulse", 0);
		MainActivity m = main();
		JSONObject r = ask(0, null, 1);
		waitRows(m, expected(0, r));
		ViewPager vp = (ViewPager) m.findViewById(R.id.viewpager);
		vp.setCurrentItem(2);
		waitRows(m, expected(2, ask(2, "day", 1)));
		vp.setCurrentItem(0);
		waitRows(m, expected(0, r));
		// a wearer change that cannot reach the server says so, and the page keeps its list
		final GridView gv = (GridView) m.findViewById(R.id.menu_gv);
		// The grid must hold both wearers before the server goes down.
		waitUntil(() -> gv.getAdapter().getCount() == 2);
		serverDown();
		// The tap needs the server to change wearers. The failed request shows the dialog, and the
		// pulse list keeps its page-1 rows.
		gv.performItemClick(gv.getAdapter().getView(1, null, gv), 1, 1);
		waitForDialog("网络请求异常，请检查网络。");
		assertEquals(expected(0, r), rows(m));
		confirmDialog();
		// so does a pull to refresh, which then ends: the next pull reloads
		settle(m);
		drag(m, 100, 300, 300, 300);
		waitForDialog("网络请求异常，请检查网络。");
		confirmDialog();
		serverBack();
		// The stub now watches the second wearer. Its page 1 is fetched before the pull so the
		// reload can be compared with it.
		post("appChangeClient", "loginKey", key, "id", "" + second);
		r = ask(0, null, 1);
		// Three seconds of looper time let the failed refresh end before the next pull.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		settle(m);
		drag(m, 100, 300, 300, 300);
		waitRows(m, expected(0, r));
		// and a load more, which can then be tried again
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		m.findViewById(R.id.view_fl).performClick();
		settle(m);
		serverDown();
		loadMore(m);
		waitForDialog("网络请求异常，请检查网络。");
		confirmDialog();
		serverBack();
		// The retry after the failure loads page 2, so the failed attempt did not move the page
		// count forward.
		loadMore(m);
		waitRows(m, expected(0, r, ask(0, null, 2)));
	}

	/** Scrolls the open curtain's list to its end and swipes up. */
	static void loadMore(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.view_list);
		lv.setSelection(lv.getCount() - 1);
		settle(a);
		// After selecting and settling, the last row must be visible. This fails here if the list
		// cannot reach its end, rather than leaving a later wait to time out.
		assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
		// A two-point upward drag: down at 300, up at 100, with no move in between.
		drag(a, 300, 100);
	}

	@Test
	public void wearerGridSwitchesTheWearer() throws Exception {
		key = account("W1001");
		int second = addWearer(key, "李四", "W1002");
		SharedPreferencesUtils.setParam(context(), "1", "子女"); // the relation names LoginActivity stores
		range("pulse", 0);
		final MainActivity m = main();
		final GridView gv = (GridView) m.findViewById(R.id.menu_gv);
		waitUntil(() -> gv.getAdapter().getCount() == 2);
		// After start, the first wearer in the stub's list is the one stored as clientId.
		assertEquals(stub.wearers(PHONE).get(0).get("id"), SharedPreferencesUtils.getParam(m, "clientId", ""));
		m.findViewById(R.id.mid).performClick();
		final DragLayout dl = (DragLayout) m.findViewById(R.id.dl);
		// Tapping mid slides the main panel right; a left edge past 0 means the drawer is open.
		waitUntil(() -> dl.getVg_main().getLeft() > 0);
		// Each cell joins the wearer's name and the relation stored under "1", with the same
		// relation for both wearers.
		assertEquals("张三 子女", texts(gv.getAdapter().getView(0, null, gv)).trim());
		assertEquals("李四 子女", texts(gv.getAdapter().getView(1, null, gv)).trim());
		gv.performItemClick(gv.getAdapter().getView(1, null, gv), 1, 1);
		// Both the stub's current wearer and the stored clientId follow the tap before page 0
		// reloads.
		waitUntil(() -> stub.currentWearer(PHONE) == second);
		assertEquals("" + second, SharedPreferencesUtils.getParam(m, "clientId", ""));
		JSONObject r = ask(0, null, 1);
		waitRows(m, expected(0, r));
		assertEquals(r.getString("avgPulse"), text(m, R.id.pulse_num));
	}

	@Test
	public void backEndsTheRegisteredActivities() throws Exception {
		key = account("W1001");
		Activity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		MainActivity m = main();
		Activity s = Robolectric.buildActivity(InstallActivity.class).setup().get();
		// Back on the main screen finishes the main screen and also the guide and install screens
		// built before and after it.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m.isFinishing());
		assertTrue(s.isFinishing());
		assertTrue(g.isFinishing());
	}

	@Test
	public void leftMenuOpensTheSections() throws Exception {
		key = account("W1001");
		MainActivity m = main();
		int[] ids = { R.id.img_main, R.id.iv_feedback, R.id.iv_Schedule, R.id.img_install };
		Class<?>[] to = { MainActivity.class, HeartRateActivity.class, SchedulesActivity.class, InstallActivity.class };
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(R.id.left).performClick();
			PopupWindow p = popup();
			assertTrue(p.isShowing());
			p.getContentView().findViewById(ids[i]).performClick();
			// Each choice starts its section, including MainActivity itself, and dismisses the
			// popup.
			assertEquals(to[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
			assertFalse(p.isShowing());
		}
		// the close areas slide the menu out and dismiss it
		for (int id : new int[] { R.id.left_diss, R.id.left_rl1, R.id.left_rl2 }) {
			m.findViewById(R.id.left).performClick();
			final PopupWindow p = popup();
			p.getContentView().findViewById(id).performClick();
			// A close area does not dismiss at once; the popup keeps showing until its slide-out
			// has run.
			assertTrue(p.isShowing());
			waitUntil(() -> !p.isShowing());
		}
	}

	@Test
	public void networkOffServerMsgAndSessionLost() throws Exception {
		key = account(null);
		NetworkInfo net = networkOff();
		MainActivity m = main();
		// No request can go out, so the network dialog appears on start.
		waitForDialog("由于网络异常，请您核对网络。");
		Dialog d = ShadowDialog.getShownDialogs().get(0);
		// The dialog's own message text is longer than the text the wait looks for.
		assertEquals("由于网络异常，请您核对网络，重新连接。", text(d.getWindow().getDecorView(), R.id.txt_msg));
		// network back: 确认 retries, and the server's msg shows
		networkOn(net);
		d.findViewById(R.id.btn_pos).performClick();
		waitForDialog("当前用户无被监护人，请先添加");
		confirmDialog();
		// another login elsewhere: the stored key is refused and 确认 leads to login
		loginElsewhere();
		m = main();
		// A fresh main screen sends the refused key and gets the server's message as a dialog.
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		// Confirming that dialog starts LoginActivity.
		waitForStarted(m, LoginActivity.class);
	}

	/** Taps the main screen's range icon and opens RightMenuActivity as it asks. */
	RightMenuActivity rightMenu(MainActivity m) throws Exception {
		m.findViewById(R.id.right).performClick();
		return start(RightMenuActivity.class, waitForStarted(m, RightMenuActivity.class));
	}

	/** Picks a choice in RightMenuActivity and comes back to the main screen. */
	void choose(MainActivity m, int id) throws Exception {
		RightMenuActivity r = rightMenu(m);
		r.findViewById(id).performClick();
		assertTrue(r.isFinishing());
		// Pausing and resuming the main screen plays the return from the menu, where the stored
		// choice is applied.
		ctl.pause().resume();
	}

	@Test
	public void rightMenuChoosesTodayWeekOrMonth() throws Exception {
		key = account("W1001");
		final MainActivity m = main();
		waitRows(m, expected(0, ask(0, "day", 1)));
		String[] titles = { "本月", "本周", "今天" };
		String[] flags = { "month", "week", "day" };
		int[] ids = { R.id.month, R.id.week, R.id.day };
		for (int i = 0; i < 3; i++) {
			choose(m, ids[i]);
			// pages records the page the menu was opened from; click0 holds the flag chosen for
			// page 0.
			assertEquals("0", SharedPreferencesUtils.getParam(m, "pages", ""));
			assertEquals(flags[i], SharedPreferencesUtils.getParam(m, "click0", ""));
			final String t = titles[i];
			waitUntil(() -> t.equals(text(m, R.id.viewtitle)));
			JSONObject r = ask(0, flags[i], 1);
			waitRows(m, expected(0, r));
			assertEquals(r.getString("avgPulse"), text(m, R.id.pulse_num));
		}
		// on the sleep page 今天 only closes the menu
		((ViewPager) m.findViewById(R.id.viewpager)).setCurrentItem(1);
		choose(m, R.id.day);
		// On page 1, pages becomes "1", but click1 stays empty, so the day choice stores nothing
		// for the sleep page.
		assertEquals("1", SharedPreferencesUtils.getParam(m, "pages", ""));
		assertEquals("", SharedPreferencesUtils.getParam(m, "click1", ""));
		// the close areas and Back slide the menu up and close it
		for (int id : new int[] { R.id.right_diss, R.id.right_min, R.id.right_bottom, 0 }) {
			final RightMenuActivity r = rightMenu(m);
			if (id == 0)
				r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				r.findViewById(id).performClick();
			// Closing is animated: right after the tap the menu is not yet finishing, and it
			// finishes only once the slide has run.
			assertFalse(r.isFinishing());
			waitUntil(() -> r.isFinishing());
		}
	}

	@Test
	public void customRangeFromTheWheels() throws Exception {
		key = account("W1001");
		final MainActivity m = main();
		waitRows(m, expected(0, ask(0, "day", 1)));
		RightMenuActivity r = rightMenu(m);
		r.findViewById(R.id.diy).performClick();
		assertTrue(r.isFinishing());
		CustomActivity c = start(CustomActivity.class, waitForStarted(r, CustomActivity.class));
		c.findViewById(R.id.affirm).performClick();
		// Confirming with no times set only toasts, and the screen stays open.
		assertEquals("开始或结束时间不可为空！", ShadowToast.getTextOfLatestToast());
		PopupWindow p = pickYear(c, R.id.stime, -4); // a leap year back: the same day exists
		assertEquals("请设置开始时间", text(p.getContentView(), R.id.time_dialog_title));
		// A valid pick closes the wheel popup.
		assertFalse(p.isShowing());
		String start = SharedPreferencesUtils.getParam(c, "startTime0", "");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The stored yyyy-MM-dd HH:mm:ss start is shown reformatted with year, month, day, hour
		// and minute markers.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH点mm分").format(f.parse(start)), text(c, R.id.start_time));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 4, Integer.parseInt(start.substring(0, 4)));
		assertFalse(pickYear(c, R.id.etime, 0).isShowing());
		String end = text(c, R.id.end_time);
		// an end before the start is refused
		p = pickYear(c, R.id.etime, -5);
		waitForDialog("结束时间不得小于开始时间。");
		assertTrue(p.isShowing());
		assertEquals(end, text(c, R.id.end_time));
		p.dismiss();
		c.findViewById(R.id.affirm).performClick();
		assertTrue(c.isFinishing());
		assertEquals("diy", SharedPreferencesUtils.getParam(c, "click0", ""));
		assertEquals(start.substring(0, 10), SharedPreferencesUtils.getParam(c, "title0", ""));
		// back on the main screen the pulse page shows the range
		ctl.pause().resume();
		// range is set from the stored values so ask posts exactly the bounds the screen sends.
		range = new String[] { start, SharedPreferencesUtils.getParam(c, "endTime0", "") };
		waitRows(m, expected(0, ask(0, null, 1)));
		assertEquals(start.substring(0, 10), text(m, R.id.viewtitle));
		// a new end alone reloads the page too (the data stop before it)
		c = start(CustomActivity.class, null);
		pickYear(c, R.id.stime, -4);
		pickYear(c, R.id.etime, -1);
		c.findViewById(R.id.affirm).performClick();
		ctl.pause().resume();
		range = new String[] { SharedPreferencesUtils.getParam(c, "startTime0", ""), SharedPreferencesUtils.getParam(c, "endTime0", "") };
		waitRows(m, new ArrayList<String>());
		// Both the screen's list and the stub's own answer for the new bounds are empty.
		assertEquals(new ArrayList<String>(), expected(0, ask(0, null, 1)));
		// cancel closes without taking the range
		c = start(CustomActivity.class, null);
		pickYear(c, R.id.stime, -8);
		pickYear(c, R.id.etime, 0);
		c.findViewById(R.id.cancel).performClick();
		assertTrue(c.isFinishing());
		// After cancel, the stored title still holds the earlier start date, not the one eight
		// years back.
		assertEquals(start.substring(0, 10), SharedPreferencesUtils.getParam(c, "title0", ""));
	}
}
