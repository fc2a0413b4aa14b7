/*
 * Robolectric tests of the heart-rate and temperature screen and its grouped history screen. They
 * drive the real activities and compare what the views show with what the stub answers to the same
 * request. Small helpers flatten each screen into one string, latest for the gauge and shown for
 * the history list, so a single wait compares everything at once. expected builds the same string
 * from a direct post. Every test sets up an account first, so the stored login key is in place
 * before the screen's first request.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.SeekbarWhitText;
import com.example.yuewuyou.view.SegmentButton;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest extends AppTestCase {

	/** Number, status text and gauge position, as HeartRateActivity shows them. */
	private static String latest(HeartRateActivity a) {
		// The three parts are joined with single spaces, so a wait such as "128 数据异常 6400" must
		// match number, status and SeekBar progress together. The progress is read as an int.
		return text(a, R.id.tv_heart_num) + " " + text(a, R.id.tv_heart_status)
				+ " " + ((SeekBar) a.findViewById(R.id.seekbar)).getProgress();
	}

	/**
	 * Comparing the whole string keeps the wait going while the number has changed but the gauge
	 * has not yet, instead of passing on a half-updated screen.
	 */
	private static void waitForLatest(final HeartRateActivity a, final String shown) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.equals(latest(a));
			}
		});
	}

	/**
	 * The intent carries no extras, and the account must already exist, as each test arranges
	 * first.
	 */
	private static HeartRateActivity heartRate() {
		return start(HeartRateActivity.class, new Intent(context(), HeartRateActivity.class));
	}

	/**
	 * Index 0 is the heart-rate segment and 1 the temperature segment, as the values each test
	 * then waits for show.
	 */
	private static void segment(HeartRateActivity a, int i) {
		((SegmentButton) a.findViewById(R.id.btn_segment)).getSegmentButton(i).performClick();
	}

	/** Waits until the drag-out wearer grid has row i. */
	private static GridView grid(Activity a, final int i) throws Exception {
		final GridView gv = (GridView) a.findViewById(R.id.menu_gv);
		// The adapter is filled after a request, so it may still be null or too short; both are
		// checked before row i is used.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gv.getAdapter() != null && gv.getAdapter().getCount() > i;
			}
		});
		return gv;
	}

	private static void pickWearer(Activity a, int i) throws Exception {
		GridView gv = grid(a, i);
		// A fresh row view is built from the adapter, and position and id are both passed as i, so
		// the click handler sees the same wearer index through either.
		gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
	}

	/** Job 20: the newest abnormal heart rate, then on the other segment the newest temperature; "more" opens the history. */
	@Test
	public void showsTheLatestHeartRateAndTemperature() throws Exception {
		account("W1001");
		HeartRateActivity a = heartRate();
		assertNotNull(((SeekBar) a.findViewById(R.id.seekbar)).getProgressDrawable()); // the gauge has a track
		// newest heart-rate exception 128: gauge 128×50
		waitForLatest(a, "128 数据异常 6400");
		// Switching to index 1 sends a new request. Its gauge value works out as 3500 + 38.6×70 =
		// 3500 + 2702 = 6202, whereas the heart-rate scale gave 128×50 = 6400.
		segment(a, 1);
		// newest temperature 38.6: gauge 3500 + 38.6×70
		waitForLatest(a, "38.6 数据异常 6202");
		assertEquals("温度", text(a, R.id.tv_midddletitle));
		// The history screen gets the current segment's title in MOREKEY, so opening it from the
		// temperature segment carries "温度".
		a.findViewById(R.id.ib_heart_more).performClick();
		assertEquals("温度", waitForStarted(a, MoreDataActivity.class).getStringExtra("MOREKEY"));
	}

	/** Job 20: the wearer grid switches the wearer; one without readings shows "00" / "暂无数据". */
	@Test
	public void wearerWithoutDataShowsNoneAfterTheSwitch() throws Exception {
		String key = account("W1001");
		// addWearer returns the new wearer's id, which is compared below with the wearer the stub
		// records for the phone after the grid tap.
		int other = addWearer(key, "李四", "W1009");
		HeartRateActivity a = heartRate();
		waitForLatest(a, "128 数据异常 6400");
		// Row 1 is the wearer just added, who has no readings.
		pickWearer(a, 1);
		waitForLatest(a, "00 暂无数据 500");
		assertEquals(other, stub.currentWearer(PHONE));
		segment(a, 1);
		// With no temperature, the gauge rests at 3500, the base that the 38.6×70 was added to
		// above.
		waitForLatest(a, "00 暂无数据 3500");
	}

	/** Status 1 (here the session lost) only toasts its msg; the grid's switch checks the network first. */
	@Test
	public void serverMsgToastsAndOfflineWearerSwitch() throws Exception {
		account("W1001");
		HeartRateActivity a = heartRate();
		waitForLatest(a, "128 数据异常 6400");
		// Waits for the grid's first row while the session still works, so the later wearer tap
		// has a row to click.
		grid(a, 0);
		// From here the stored login key is refused, so each segment switch gets the server
		// message back instead of data.
		loginElsewhere();
		segment(a, 1);
		waitForToast("已在其他地方登陆");
		// Clearing the first toast means the next wait can only pass on a new toast raised by
		// switching back to segment 0.
		ShadowToast.reset();
		segment(a, 0);
		waitForToast("已在其他地方登陆");
		networkOff();
		// With the network off, even a tap on the current wearer ends in the network dialog.
		pickWearer(a, 0);
		waitForDialog("由于网络异常，请您核对网络。");
	}

	/** The gauge built in code, no scale text set: it draws (its labels were null). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugeBuiltInCodeDraws() {
		// The gauge is built with no XML attributes, then laid out and drawn onto a real bitmap;
		// NATIVE graphics mode makes the Canvas draw for real. The test passes when draw returns
		// without throwing.
		SeekbarWhitText s = new SeekbarWhitText(context());
		s.layout(0, 0, 700, 150);
		s.draw(new Canvas(Bitmap.createBitmap(700, 150, Bitmap.Config.ARGB_8888)));
	}

	// ---- MoreDataActivity ----

	/** What the grouped list shows: "date: value@time value@time …" per group, every group expanded. */
	private static String shown(MoreDataActivity a) {
		ExpandableListView l = (ExpandableListView) a.findViewById(R.id.el_content);
		android.widget.ExpandableListAdapter ad = l.getExpandableListAdapter();
		StringBuilder b = new StringBuilder();
		// A null adapter, as before the first reply, yields an empty string; the pull-down test
		// relies on this to see the list emptied.
		for (int g = 0; ad != null && g < ad.getGroupCount(); g++) {
			// The group view's text is the date key. A collapsed group gets "(closed):", which
			// expected never produces, so any wait against it fails.
			b.append(((TextView) ad.getGroupView(g, true, null, l)).getText()).append(l.isGroupExpanded(g) ? ":" : "(closed):");
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				// Rows are built with no convertView, so each reflects only the adapter's data for
				// that child.
				View row = ad.getChildView(g, c, false, null, l);
				b.append(' ').append(text(row, R.id.tv_value)).append('@').append(text(row, R.id.tv_timer));
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** The same from the stub's reply to the request the screen makes. */
	private static String expected(String action, String flagName, String flag, int page, String field) throws Exception {
		// The request mirrors the screen's: the stored login key, the flag, exceptionType 0 and
		// the page. The stub therefore answers with the same groups the screen should list.
		JSONArray data = post(action, "loginKey", SharedPreferencesUtils.getParam(context(), "loginKey", ""), flagName, flag,
				"exceptionType", "0", "page", "" + page).getJSONArray("data");
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < data.length(); g++) {
			b.append(data.getJSONObject(g).getString("key")).append(':');
			JSONArray rows = data.getJSONObject(g).getJSONArray("value");
			for (int c = 0; c < rows.length(); c++) {
				// field names the value key, which differs per action (exceptionData for heart
				// rate, abouttemperature for temperature), while time is common to both.
				b.append(' ').append(rows.getJSONObject(c).getString(field)).append('@').append(rows.getJSONObject(c).getString("time"));
			}
			b.append('\n');
		}
		return b.toString();
	}

	private static void waitForList(final MoreDataActivity a, final String list) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.equals(shown(a));
			}
		});
	}

	private static ActivityController<MoreDataActivity> moreData(String key) {
		Intent i = new Intent(context(), MoreDataActivity.class).putExtra("MOREKEY", key);
		// setup runs the activity up to resumed and visible, so its first request is sent now. The
		// controller is returned so a test can pause and resume the screen.
		return Robolectric.buildActivity(MoreDataActivity.class, i).setup();
	}

	/** Waits for the pull-to-refresh head or foot text, then for it to slide back. */
	private static void waitForState(final MoreDataActivity a, final int id, final String state) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, id).equals(state);
			}
		});
		// Running one second of main-looper time lets the slide finish, so the next swipe or state
		// check starts from rest.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the head or foot slides back
	}

	private static boolean noData(MoreDataActivity a) {
		// Both must hold: the no-data image shown and the whole refresh view gone. A list that
		// merely shows nothing does not count.
		return a.findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.refresh_view).getVisibility() == View.GONE;
	}

	/** Job 21: heart-rate history grouped by date, groups expanded; pull down reloads page 1, pull up adds pages up to pageCount. */
	@Test
	public void heartRateHistoryByDateWithPullDownAndPullUp() throws Exception {
		account("W1001");
		String page1 = expected("appFindExceptionProcessing", "exceptionFlag", "more", 1, "exceptionData");
		String page2 = expected("appFindExceptionProcessing", "exceptionFlag", "more", 2, "exceptionData");
		MoreDataActivity a = moreData("心率").get();
		assertEquals("心率", text(a, R.id.tv_midddletitle));
		waitForList(a, page1);
		View refresh = a.findViewById(R.id.refresh_view);
		// pull down: the list is emptied and page 1 loaded again
		swipe(refresh, 100, 50, 100, 650);
		// Right after the pull the list is already empty, before page 1 arrives again.
		assertEquals("", shown(a));
		waitForList(a, page1);
		waitForState(a, R.id.state_tv, "下拉刷新");
		// pull up at the list's end: page 2 (pageCount is 2) is added, then no further page is asked for
		ExpandableListView l = (ExpandableListView) a.findViewById(R.id.el_content);
		// The loop runs twice with the same expected list. The first pull-up adds page 2; the
		// second must ask for nothing past pageCount 2, so the list stays page1 + page2.
		for (String list : new String[] { page1 + page2, page1 + page2 }) {
			// Selecting the last row puts the list at its end, which a pull-up needs before it
			// loads.
			l.setSelection(l.getCount() - 1);
			ShadowLooper.idleMainLooper();
			swipe(refresh, 100, 400, 100, -200);
			waitForState(a, R.id.load_tv, "加载成功");
			waitForList(a, list);
			waitForState(a, R.id.load_tv, "上拉加载更多");
		}
		// With data loaded, the refresh view stays and the no-data view does not show.
		assertFalse(noData(a));
	}

	/** Job 21: temperature history; a range chosen in RightMenuActivity reloads it when the screen resumes. */
	@Test
	public void temperatureHistoryReloadsForTheRangeChosen() throws Exception {
		account("W1001");
		ActivityController<MoreDataActivity> c = moreData("温度");
		MoreDataActivity a = c.get();
		waitForList(a, expected("appFindTemperature", "temperatureFlag", "more", 1, "abouttemperature"));
		a.findViewById(R.id.iv_righticon).performClick();
		RightMenuActivity menu = start(RightMenuActivity.class, waitForStarted(a, RightMenuActivity.class));
		// The history screen is paused while the menu is in front, so the resume below plays the
		// return from RightMenuActivity.
		c.pause();
		menu.findViewById(R.id.week).performClick();
		assertTrue(menu.isFinishing());
		c.resume();
		// this week's temperatures only (fewer than the 10 of page 1 above; none shows the no-data view)
		String week = expected("appFindTemperature", "temperatureFlag", "week", 1, "abouttemperature");
		assertEquals("", shown(a));
		// An empty week gives the no-data view instead of a list, so the test waits for whichever
		// outcome the stub's answer implies.
		if (week.isEmpty()) {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return noData(a);
				}
			});
		} else {
			waitForList(a, week);
		}
	}

	/** Job 21: no readings → the no-data view (here after the grid's switch); a server msg → toast and the no-data view. */
	@Test
	public void noDataViewAndServerMsg() throws Exception {
		String key = account("W1001");
		addWearer(key, "李四", "W1009");
		MoreDataActivity a = moreData("心率").get();
		waitForList(a, expected("appFindExceptionProcessing", "exceptionFlag", "more", 1, "exceptionData"));
		// the wearer grid: a wearer without readings → the no-data view
		pickWearer(a, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return noData(a);
			}
		});
		assertEquals("", shown(a));
		// a server msg: toast and the no-data view
		loginElsewhere();
		// A new temperature screen is opened because its first request now gets the server
		// message.
		final MoreDataActivity b = moreData("温度").get();
		waitForToast("已在其他地方登陆");
		// By the time the toast has appeared, the no-data view is already showing.
		assertTrue(noData(b));
	}

	/** Waits for page 1, pulls up at the list's end and waits for page 2 to be added. */
	private static void pageOneThenMore(MoreDataActivity a, String page1, String page2) throws Exception {
		waitForList(a, page1);
		ExpandableListView l = (ExpandableListView) a.findViewById(R.id.el_content);
		// The last row must be selected before the swipe upward from y 400 to −200, or the pull-up
		// would not load.
		l.setSelection(l.getCount() - 1);
		ShadowLooper.idleMainLooper();
		swipe(a.findViewById(R.id.refresh_view), 100, 400, 100, -200);
		waitForState(a, R.id.load_tv, "加载成功");
		waitForList(a, page1 + page2);
		waitForState(a, R.id.load_tv, "上拉加载更多");
	}

	/** Job 21: after more pages, a new range loads more from its page 2 again; a range saved before the screen opens is loaded once. */
	@Test
	public void newRangePagesFromTheStartAndASavedRangeLoadsOnce() throws Exception {
		account("W1001");
		String page1 = expected("appFindExceptionProcessing", "exceptionFlag", "more", 1, "exceptionData");
		String page2 = expected("appFindExceptionProcessing", "exceptionFlag", "more", 2, "exceptionData");
		ActivityController<MoreDataActivity> c = moreData("心率");
		pageOneThenMore(c.get(), page1, page2);
		// a custom range holding every reading (as CustomActivity saves it), then the screen resumes
		SharedPreferencesUtils.setParam(context(), "click", "else");
		SharedPreferencesUtils.setParam(context(), "startTime", "2000-01-01");
		SharedPreferencesUtils.setParam(context(), "endTime", "2100-01-01");
		// Pausing and resuming reloads for the saved range. The pageOneThenMore that follows
		// checks that page 2 is requested again, not page 3 from the earlier count.
		c.pause().resume();
		pageOneThenMore(c.get(), page1, page2);
		// opened with that range saved: its pages once, not the default list as well
		pageOneThenMore(moreData("心率").get(), page1, page2);
	}
}
