/*
 * Exercises the schedule screens: the tabbed host that embeds the calendar or today's list, a
 * day's list, the add screen and the event details screen. The app's HTTP goes to the server stub
 * through the http.proxyPort system property. Reminders are seeded by posting appAddCalendar
 * directly. Screens are then started and polled with waitUntil on Callables that read visibility,
 * adapter counts, calendar cell marks or XSlideListView's private loading flags. serverAnswers can
 * redirect the proxy port to a local HttpServer that gives every request one fixed JSON body;
 * stopAnswering stops it after each test. Failure paths move the proxy port, switch the network
 * off or simulate another login, then expect dialogs or toasts.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.KCalendar;
import com.example.yuewuyou.view.delete.XSlideListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22–28: the schedules screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SchedulesTest.ShadowSandboxAuthority.class)
public class SchedulesTest extends AppTestCase {

	/**
	 * Host workaround: on SDK 35 ActivityThread.performLaunchActivity (reached by LocalActivityManager.startActivity) asks
	 * SdkSandboxActivityAuthority whether the intent targets the SDK sandbox, passing ActivityThread.mSystemContext, which
	 * Robolectric leaves null (and its IPackageManager stand-in has no getSdkSandboxPackageName either). The app's own
	 * intents never target the sandbox, so the answer is false, as on a device.
	 */
	@Implements(SdkSandboxActivityAuthority.class)
	public static class ShadowSandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Today's date as yyyy-MM-dd in the default time zone, taken once when the class loads. Tests
	 * compare it with dates the screens produce.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * Seeds a reminder through the server API with an 08:00 to 09:00 slot on the given day. The
	 * content is the title plus "的内容", which the row assertions rely on. In the lists, category
	 * "4" shows icon_hurry and "3" shows icon_normal.
	 */
	private static void event(String key, String day, String title, String category) throws Exception {
		post("appAddCalendar", "loginKey", key, "title", title, "content", title + "的内容", "start", day + " 08:00:00", "end",
				day + " 09:00:00", "category", category);
	}

	private static Callable<Boolean> shown(final View v) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == View.VISIBLE;
			}
		};
	}

	private static Callable<Boolean> rows(final ListView l, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The list wraps its adapter in a HeaderViewListAdapter for the pull header and
				// footer, so only the wrapped adapter's count is the number of data rows.
				return l.getVisibility() == View.VISIBLE && l.getAdapter() != null
						&& ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount() == n;
			}
		};
	}

	/** The list row of position i (after the pull header), laid out. */
	private static View row(ListView l, int i) throws Exception {
		// Idling lets pending layout run so the children exist. The child index is the position
		// plus one for the header, minus the first visible position; for example, position 1 with
		// first visible 0 gives child 2.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return l.getChildAt(i + 1 - l.getFirstVisiblePosition());
	}

	private static int icon(View row) {
		// Reads the resource id the icon's background drawable was created from, for comparison
		// with icon_hurry or icon_normal.
		return shadowOf(row.findViewById(R.id.left_imageview).getBackground()).getCreatedFromResId();
	}

	private static TextView cell(KCalendar k, int r, int c) {
		// The calendar's children are row LinearLayouts, each holding one TextView per weekday.
		return (TextView) ((LinearLayout) k.getChildAt(r)).getChildAt(c);
	}

	/** The cell of a day of the shown month. */
	private static TextView cell(KCalendar k, int day) {
		// Scans 6 rows of 7 cells. Days of the shown month are black and spill-over days of the
		// neighbouring months are grey, so a grey "1" of the next month is never matched. Returns
		// null if the day is absent.
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 7; c++) {
				if (cell(k, r, c).getCurrentTextColor() == Color.BLACK && cell(k, r, c).getText().toString().equals("" + day)) {
					return cell(k, r, c);
				}
			}
		}
		return null;
	}

	private static Callable<Boolean> marked(final TextView cell) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Index 3 of getCompoundDrawables is the bottom drawable, where the calendar puts
				// a day's event mark.
				return cell.getCompoundDrawables()[3] != null;
			}
		};
	}

	private static String title(Calendar m) {
		// Calendar months are zero-based, hence the +1. January 2030 gives "2030年1月", with no zero
		// padding.
		return m.get(Calendar.YEAR) + "年" + (m.get(Calendar.MONTH) + 1) + "月";
	}

	/** The day's list, as the calendar opens it. */
	private static ScheduleManagementActivity02 day(String date) {
		return start(ScheduleManagementActivity02.class, new Intent().putExtra("date", date));
	}

	/** Fills the add screen with a valid reminder and taps ✓. */
	private static void add(ProgramEditingActivity p) {
		type(p, R.id.et_title, "体检");
		type(p, R.id.et_context, "空腹");
		pickYear(p, R.id.rl_start, 0);
		pickYear(p, R.id.rl_end, 0);
		// btn_nol selects the state that the save stores as category "3".
		p.findViewById(R.id.btn_nol).performClick();
		p.findViewById(R.id.pro_y).performClick();
	}

	/**
	 * Created on first use and reused. The handler reads answer on every request, so a later
	 * serverAnswers call changes the reply without a restart.
	 */
	private HttpServer answering;
	private String answer;

	/** From now on every request gets this JSON reply, until serverBack(). */
	private void serverAnswers(String json) throws IOException {
		answer = json;
		if (answering == null) {
			// Port 0 lets the system choose a free port, which is read back below for the proxy
			// setting.
			answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			answering.createContext("/", new HttpHandler() {
				public void handle(HttpExchange e) throws IOException {
					// The content length is the number of UTF-8 bytes, not characters, because
					// each Chinese character takes several bytes.
					byte[] b = answer.getBytes("UTF-8");
					e.sendResponseHeaders(200, b.length);
					e.getResponseBody().write(b);
					e.close();
				}
			});
			answering.start();
		}
		// From here the app's requests go to this server instead of the stub, until the proxy port
		// is set again.
		System.setProperty("http.proxyPort", "" + answering.getAddress().getPort());
	}

	@After
	public void stopAnswering() {
		if (answering != null) {
			// A delay of 0 stops the listener at once, so the next test starts without it.
			answering.stop(0);
		}
	}

	/** Pulls the list down (refresh) or up at its end (load more); the pull is under way. */
	private static void pull(ListView l, boolean more) throws Exception {
		// For load more, selects the second-to-last position so the footer is in reach and swipes
		// up from y 300 to 50. For refresh, selects the top and swipes down from 50 to 400. The
		// assertion checks that the gesture did start loading.
		l.setSelection(more ? l.getCount() - 2 : 0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		swipe(l, 100, more ? 300 : 50, 100, more ? 50 : 400);
		assertFalse(stopped(l).call());
	}

	/** Neither the refresh header nor the load-more footer is still loading. */
	private static Callable<Boolean> stopped(final ListView l) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both flags are private to XSlideListView, so they are read by reflection. If
				// either is true, a refresh or load is still in flight.
				for (String f : new String[] { "mPullRefreshing", "mPullLoading" }) {
					Field x = XSlideListView.class.getDeclaredField(f);
					x.setAccessible(true);
					if (x.getBoolean(l)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * A success reply with count 0 and an empty data array.
	 */
	private static final String NONE = "{\"status\":\"0\",\"msg\":\"获取成功\",\"count\":\"0\",\"data\":[]}";

	/** Load more, refresh, load more: page 2 again; nothing more keeps the rows; an empty answer says so. Each pull stops. Leaves the server down. */
	private void pagesAndEmptyAnswers(ListView l, View none) throws Exception {
		// The first page holds 10 of the 11 seeded reminders and page 2 adds the 11th. A refresh
		// drops back to 10, so the second load more must ask for page 2 again to reach 11.
		waitUntil(rows(l, 10));
		pull(l, true);
		waitUntil(rows(l, 11));
		pull(l, false);
		waitUntil(rows(l, 10));
		pull(l, true);
		waitUntil(rows(l, 11));

		// An empty page on load more keeps all 11 rows and must not show the no-data view.
		serverAnswers(NONE);
		pull(l, true);
		waitUntil(stopped(l));
		assertTrue(rows(l, 11).call());
		assertEquals(View.GONE, none.getVisibility());
		// With no reply, a pull ends with the network error toast. The toast is then cleared so
		// the caller's waits start fresh.
		serverAnswersNothing();
		pull(l, true);
		waitForToast("网络错误，请稍后重试");
		waitUntil(stopped(l));
		ShadowToast.reset();
		serverDown();
	}

	@Test
	public void tabsEmbedTheCalendarAndTodaysList() throws Exception {
		// The calendar tab shows first: its page's decor view is the container's child, the switch
		// is blue, the weekday header is shown and the today and add buttons are hidden.
		account(null);
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		LinearLayout container = (LinearLayout) s.findViewById(R.id.container);
		Activity page = s.getLocalActivityManager().getCurrentActivity();
		assertTrue(page instanceof CalendarActivity);
		assertEquals(page.getWindow().getDecorView(), container.getChildAt(0));
		assertEquals(R.drawable.blue_bg, shadowOf(s.findViewById(R.id.swbt).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_week).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.btn_today).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.right_btn).getVisibility());

		s.findViewById(R.id.recently).performClick();
		page = s.getLocalActivityManager().getCurrentActivity();
		assertTrue(page instanceof ListActivity);
		assertEquals(page.getWindow().getDecorView(), container.getChildAt(0));
		// Switching tabs replaces the embedded page rather than adding a second one.
		assertEquals(1, container.getChildCount());
		assertEquals(R.drawable.yellowbg, shadowOf(s.findViewById(R.id.swbt).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, s.findViewById(R.id.ll_week).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_today).getVisibility());
		s.findViewById(R.id.right_btn).performClick();
		// The add button opens the add screen with an empty title, which marks a new reminder.
		assertEquals("", waitForStarted(s, ProgramEditingActivity.class).getStringExtra("title"));

		s.findViewById(R.id.hot).performClick();
		assertTrue(s.getLocalActivityManager().getCurrentActivity() instanceof CalendarActivity);
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_week).getVisibility());
		s.findViewById(R.id.left_btn).performClick();
		assertTrue(popup().isShowing());
	}

	@Test
	public void calendarMarksDaysFlipsMonthsAndOpensADay() throws Exception {
		// account returns the login key that event needs to post the reminder.
		event(account(null), TODAY, "复诊", "3");
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		CalendarActivity c = (CalendarActivity) s.getLocalActivityManager().getCurrentActivity();
		KCalendar k = (KCalendar) c.findViewById(R.id.popupwindow_calendar);
		Calendar m = Calendar.getInstance();
		int today = m.get(Calendar.DAY_OF_MONTH);
		waitUntil(marked(cell(k, today)));
		ShadowLooper.idleMainLooper();
		assertEquals(0, cell(k, today).getTop()); // the mark doesn't push its day down out of the row
		// Only today is marked. Day 2 is used as the unmarked day when today is the 1st.
		assertNull(cell(k, today == 1 ? 2 : 1).getCompoundDrawables()[3]);
		assertEquals(title(m), text(c, R.id.time));

		// the last cell is always a grey day of the next month; a grey day in the first row is of the month before
		cell(k, 5, 6).performClick();
		m.add(Calendar.MONTH, 1);
		assertEquals(title(m), text(c, R.id.time));
		// Moves forward until the first cell is grey, that is, until the shown month's first row
		// includes days of the previous month. Only then can tapping cell (0,0) go back one month.
		while (cell(k, 0, 0).getCurrentTextColor() != Color.GRAY) {
			cell(k, 5, 6).performClick();
			m.add(Calendar.MONTH, 1);
		}
		cell(k, 0, 0).performClick();
		m.add(Calendar.MONTH, -1);
		assertEquals(title(m), text(c, R.id.time));

		// Opens the day list for the 9th of the shown month. The date extra is formatted from m
		// with a zero-padded month, e.g. March 2031 gives "2031-03-09".
		cell(k, 9).performClick();
		Intent day = waitForStarted(c, ScheduleManagementActivity02.class);
		assertEquals(String.format("%tY-%<tm-09", m), day.getStringExtra("date"));
	}

	@Test
	public void dayListPullsPagesAndShowsTheNoDataView() throws Exception {
		String key = account(null);
		for (int i = 1; i <= 11; i++) {
			// Only the first reminder is category 4, so rows 0 and 1 show different icons.
			event(key, "2030-01-05", "事件" + i, i == 1 ? "4" : "3");
		}
		ScheduleManagementActivity02 a = day("2030-01-05");
		// The header joins the title with the zero-padded month and day of the date extra.
		assertEquals("日程管理 01月05日", text(a, R.id.tv_title) + " " + text(a, R.id.tv_month) + text(a, R.id.tv_day));
		ListView l = (ListView) a.findViewById(R.id.SDListView);
		waitUntil(rows(l, 10));
		View first = row(l, 0);
		assertEquals("事件1", text(first, R.id.tv_title));
		assertEquals("事件1的内容", text(first, R.id.tv_content));
		assertEquals(R.drawable.icon_hurry, icon(first));
		assertEquals(R.drawable.icon_normal, icon(row(l, 1)));

		// The same gestures as pull, without its in-flight assertion: load more to 11 rows, then
		// refresh back to 10.
		l.setSelection(10);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		swipe(l, 100, 300, 100, 50);
		waitUntil(rows(l, 11));
		l.setSelection(0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		swipe(l, 100, 50, 100, 400);
		waitUntil(rows(l, 10));

		// A day with no reminders shows the no-data view. Tapping it reloads, the newly seeded
		// reminder appears and the view hides.
		ScheduleManagementActivity02 none = day("2030-01-06");
		waitUntil(shown(none.findViewById(R.id.rl_nodata)));
		event(key, "2030-01-06", "新事件", "3");
		none.findViewById(R.id.rl_nodata).performClick();
		waitUntil(rows((ListView) none.findViewById(R.id.SDListView), 1));
		assertEquals(View.GONE, none.findViewById(R.id.rl_nodata).getVisibility());
	}

	@Test
	public void todaysListRefreshesAndShowsTheTips() throws Exception {
		String key = account(null);
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		s.findViewById(R.id.recently).performClick();
		ListActivity a = (ListActivity) s.getLocalActivityManager().getCurrentActivity();
		// Today's list starts empty, so it shows the tips view. Tapping the tips reloads and picks
		// up the reminder seeded meanwhile.
		waitUntil(shown(a.findViewById(R.id.tv_tips)));
		event(key, TODAY, "吃药", "4");
		a.findViewById(R.id.tv_tips).performClick();
		ListView l = (ListView) a.findViewById(R.id.xListView);
		waitUntil(rows(l, 1));
		assertEquals(View.GONE, a.findViewById(R.id.tv_tips).getVisibility());
		assertEquals("吃药", text(row(l, 0), R.id.tv_title));
		assertEquals("吃药的内容", text(row(l, 0), R.id.tv_content));
		assertEquals(R.drawable.icon_hurry, icon(row(l, 0)));

		event(key, TODAY, "散步", "3");
		// A pull-down refresh brings in the second reminder.
		swipe(l, 100, 50, 100, 400);
		waitUntil(rows(l, 2));
		assertEquals(R.drawable.icon_normal, icon(row(l, 1)));
	}

	@Test
	public void addReminderMakesEveryCheckThenShowsInDayAndCalendar() throws Exception {
		// other is a day of this month that is not today. TODAY.substring(0, 8) keeps "yyyy-MM-",
		// so day 1 gives yyyy-MM-01. Waiting for its mark shows the calendar has loaded before
		// today's cell is captured.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), other = today == 1 ? 2 : 1;
		event(account(null), TODAY.substring(0, 8) + (other == 1 ? "01" : "02"), "旧事", "3");
		ActivityController<SchedulesActivity> schedules = Robolectric.buildActivity(SchedulesActivity.class).setup();
		KCalendar k = (KCalendar) schedules.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.popupwindow_calendar);
		waitUntil(marked(cell(k, other)));
		TextView todayCell = cell(k, today);
		ActivityController<ScheduleManagementActivity02> day = Robolectric.buildActivity(ScheduleManagementActivity02.class,
				new Intent().putExtra("date", TODAY)).setup();
		waitUntil(shown(day.get().findViewById(R.id.rl_nodata)));
		day.get().findViewById(R.id.right_btn).performClick();
		ProgramEditingActivity p = start(ProgramEditingActivity.class, waitForStarted(day.get(), ProgramEditingActivity.class));

		// The save checks run in order: title, content, start time, end time, end before start,
		// then state. Each tap exposes the next message.
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("标题不能为空");
		type(p, R.id.et_title, "体检");
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("内容不能为空");
		type(p, R.id.et_context, "空腹");
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("开始时间不能为空");
		pickYear(p, R.id.rl_start, 0);
		String start = text(p, R.id.tv_startime);
		assertTrue(start, start.matches(TODAY + " \\d\\d:\\d\\d:00"));
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("结束时间不能为空");
		// An end one step earlier than the start is refused with a dialog, and the end field is
		// cleared.
		pickYear(p, R.id.rl_end, -1);
		waitForDialog("结束时间不得小于开始时间。");
		confirmDialog();
		assertEquals("", text(p, R.id.tv_endtime));
		pickYear(p, R.id.rl_end, 0);
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("请选择事件状态");
		p.findViewById(R.id.btn_impl).performClick();
		p.findViewById(R.id.pro_y).performClick();
		waitForToast("添加成功！");
		assertTrue(p.isFinishing());
		// Index 1 because the seeded reminder is index 0. Start and end are equal since both were
		// picked with offset 0, and btn_impl stores category "4".
		Map<String, String> e = stub.events(PHONE).get(1);
		assertEquals("体检|空腹|" + start + "|" + start + "|4", e.get("title") + "|" + e.get("content") + "|" + e.get("start") + "|"
				+ e.get("end") + "|" + e.get("category"));

		// The day list reloads when resumed. Today's calendar mark appears only after the tab host
		// is resumed too.
		day.pause().resume();
		ListView l = (ListView) day.get().findViewById(R.id.SDListView);
		waitUntil(rows(l, 1));
		assertEquals("体检", text(row(l, 0), R.id.tv_title));
		assertNull(todayCell.getCompoundDrawables()[3]);
		schedules.pause().resume();
		waitUntil(marked(todayCell));
	}

	@Test
	public void tappedRowOpensDetailsThatEditAndSave() throws Exception {
		String key = account(null);
		event(key, "2020-01-05", "复诊", "4");
		ScheduleManagementActivity02 d = day("2020-01-05");
		ListView l = (ListView) d.findViewById(R.id.SDListView);
		waitUntil(rows(l, 1));
		// A swipe with no horizontal movement acts as a tap on the row and opens its details
		// instead of revealing delete.
		swipe(row(l, 0).findViewById(R.id.scll), 100, 20, 100, 20);
		EventDetialsActivity e = start(EventDetialsActivity.class, waitForStarted(d, EventDetialsActivity.class));
		EditText title = (EditText) e.findViewById(R.id.tv_title);
		assertEquals("复诊|复诊的内容|2020-01-05 08:00:00|2020-01-05 09:00:00", title.getText() + "|" + text(e, R.id.tv_context) + "|"
				+ text(e, R.id.tv_startime) + "|" + text(e, R.id.tv_endtime));
		assertFalse(title.isEnabled());

		// iv_editor toggles edit mode; the second click saves the changes.
		e.findViewById(R.id.iv_editor).performClick();
		assertTrue(title.isEnabled());
		title.setText("复查");
		e.findViewById(R.id.btn_nol).performClick();
		pickYear(e, R.id.rl_end, 0);
		String end = text(e, R.id.tv_endtime);
		e.findViewById(R.id.iv_editor).performClick();
		waitForToast("修改成功！");
		assertFalse(title.isEnabled() || e.isFinishing());
		Map<String, String> ev = stub.events(PHONE).get(0);
		assertEquals("复查|3|" + end, ev.get("title") + "|" + ev.get("category") + "|" + ev.get("end"));
		// A successful edit also sets addtype to "true" in the app's shared preferences.
		assertEquals("true", SharedPreferencesUtils.getParam(e, "addtype", ""));

		// the server's refusal (the reminder was deleted meanwhile)
		post("appDeleteCalendar", "loginKey", key, "eventId", ev.get("id"));
		// Entering and leaving edit mode resubmits the edit for an id the server no longer has.
		e.findViewById(R.id.iv_editor).performClick();
		e.findViewById(R.id.iv_editor).performClick();
		waitForDialog("网络请求异常");
	}

	@Test
	public void swipedRowDeletesTheReminder() throws Exception {
		String key = account(null);
		event(key, "2020-01-05", "甲", "3");
		event(key, "2020-01-05", "乙", "3");
		ScheduleManagementActivity02 d = day("2020-01-05");
		final ListView l = (ListView) d.findViewById(R.id.SDListView);
		waitUntil(rows(l, 2));
		final View scll = row(l, 0).findViewById(R.id.scll);
		// A leftward swipe from x 250 to 50 scrolls the row to reveal its delete button, so the
		// test waits for scrollX to become positive before tapping it.
		swipe(scll, 250, 20, 50, 20);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return scll.getScrollX() > 0;
			}
		});
		row(l, 0).findViewById(R.id.item_delete).performClick();
		waitUntil(rows(l, 1));
		assertEquals("乙", text(row(l, 0), R.id.tv_title));
		// The server-side delete can finish after the list has updated, so the store is polled.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return stub.events(PHONE).size() == 1;
			}
		});
		assertEquals("乙", stub.events(PHONE).get(0).get("title"));
	}

	@Test
	public void sessionLostLeadsToLogin() throws Exception {
		// Each entry point, whether the host, today's tab, a day list or the add screen, shows its
		// own wording for a lost session, then opens the login screen. The add attempt stores
		// nothing.
		account(null);
		loginElsewhere();
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(s, LoginActivity.class);
		s.findViewById(R.id.recently).performClick();
		waitForDialog("已在其他地方登录！");
		confirmDialog();
		waitForStarted(s, LoginActivity.class);
		ScheduleManagementActivity02 d = day(TODAY);
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(d, LoginActivity.class);
		ProgramEditingActivity p = start(ProgramEditingActivity.class, new Intent().putExtra("title", ""));
		add(p);
		waitForDialog("已在其他地方登录，请重新登录。");
		confirmDialog();
		waitForStarted(p, LoginActivity.class);
		assertTrue(stub.events(PHONE).isEmpty());
	}

	@Test
	public void unreachableServerAndNetworkOff() throws Exception {
		String key = account(null);
		event(key, "2020-01-05", "甲", "3");
		ScheduleManagementActivity02 d = day("2020-01-05");
		ListView l = (ListView) d.findViewById(R.id.SDListView);
		waitUntil(rows(l, 1));

		// Each screen has its own wording when the server cannot be reached.
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		Robolectric.buildActivity(SchedulesActivity.class).setup();
		waitForDialog("网络请求异常，请重新编辑修改。");
		confirmDialog();
		day("2020-01-05");
		waitForDialog("网络异常，请检查网络设置！");
		confirmDialog();
		add(start(ProgramEditingActivity.class, new Intent().putExtra("title", "")));
		waitForDialog("网络请求异常");
		confirmDialog();

		// The stub is reachable again, but the network is now reported off.
		System.setProperty("http.proxyPort", "" + stub.port());
		networkOff();
		swipe(l, 100, 50, 100, 400); // the reload binds the rows again, and the adapter checks the network
		waitForDialog("由于网络异常，请您核对网络。");
		confirmDialog();
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		waitForDialog("由于网络异常，请您核对网络。");
		confirmDialog();
		s.findViewById(R.id.recently).performClick();
		waitForDialog("由于网络异常，请您核对网络。");
		confirmDialog();
		day("2020-01-05");
		waitForDialog("由于网络异常，请您核对网络。");
		confirmDialog();
		add(start(ProgramEditingActivity.class, new Intent().putExtra("title", "")));
		waitForDialog("由于网络异常，请您核对网络，重新修改。");
		// Only the seeded reminder is stored.
		assertEquals(1, stub.events(PHONE).size());
	}

	@Test
	public void todaysListPullsStopOnEveryAnswer() throws Exception {
		String key = account(null);
		for (int i = 1; i <= 11; i++) {
			event(key, TODAY, "事件" + i, "3");
		}
		SchedulesActivity s = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
		s.findViewById(R.id.recently).performClick();
		Activity a = s.getLocalActivityManager().getCurrentActivity();
		ListView l = (ListView) a.findViewById(R.id.xListView);
		pagesAndEmptyAnswers(l, a.findViewById(R.id.tv_tips));
		// On today's list, a refresh with no reply toasts. A status "1" reply shows its msg in a
		// dialog, and an offline refresh warns and has already stopped when checked, without
		// waiting.
		pull(l, false);
		waitForToast("网络错误，请稍后重试");
		waitUntil(stopped(l));
		serverAnswers("{\"status\":\"1\",\"msg\":\"服务器繁忙\"}");
		pull(l, true);
		waitForDialog("服务器繁忙");
		confirmDialog();
		waitUntil(stopped(l));
		networkOff();
		l.setSelection(0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		swipe(l, 100, 50, 100, 400);
		waitForDialog("由于网络异常，请您核对网络。");
		assertTrue(stopped(l).call());
	}

	@Test
	public void dayListPullsStopOnEveryAnswerAndRowsWarnOnceOffline() throws Exception {
		String key = account(null);
		for (int i = 1; i <= 11; i++) {
			event(key, "2030-01-05", "事件" + i, "3");
		}
		ScheduleManagementActivity02 d = day("2030-01-05");
		ListView l = (ListView) d.findViewById(R.id.SDListView);
		View none = d.findViewById(R.id.rl_nodata);
		pagesAndEmptyAnswers(l, none);
		// On a day list the same cases swap forms: no reply brings a dialog and a status "1" reply
		// brings a toast.
		pull(l, false);
		waitForDialog("网络异常，请检查网络设置！");
		confirmDialog();
		waitUntil(stopped(l));
		serverAnswers("{\"status\":\"1\",\"msg\":\"服务器繁忙\"}");
		pull(l, true);
		waitForToast("服务器繁忙");
		waitUntil(stopped(l));
		serverAnswers(NONE);
		// An empty answer to a refresh shows the no-data view.
		pull(l, false); // the day has nothing now
		waitUntil(shown(none));
		waitUntil(stopped(l));

		serverBack();
		none.performClick();
		waitUntil(rows(l, 10));
		networkOff();
		pull(l, false); // the rows are bound again, without a network
		waitUntil(stopped(l));
		// Extra idle time lets any further warnings from rebinding the rows appear before they are
		// counted. Exactly one must be showing.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int tips = 0;
		for (Dialog g : ShadowDialog.getShownDialogs()) {
			tips += g.isShowing() && g.findViewById(R.id.txt_msg) != null && text(g.getWindow().getDecorView(), R.id.txt_msg)
					.equals("由于网络异常，请您核对网络。") ? 1 : 0;
		}
		assertEquals(1, tips);
	}

	@Test
	public void emptyAnswerToASaveEndsItsProgressWithTheError() throws Exception {
		account(null);
		serverAnswersNothing();
		// With no reply, the add screen reports the error and stays open.
		ProgramEditingActivity p = start(ProgramEditingActivity.class, new Intent().putExtra("title", ""));
		add(p);
		waitForDialog("网络请求异常");
		confirmDialog();
		assertFalse(p.isFinishing());

		// The details screen for an existing reminder is saved by toggling edit mode twice.
		EventDetialsActivity e = start(EventDetialsActivity.class, new Intent().putExtra("title", "复诊").putExtra("content", "空腹")
				.putExtra("start", "2020-01-05 08:00:00").putExtra("end", "2020-01-05 09:00:00").putExtra("category", "4").putExtra("id", "1"));
		e.findViewById(R.id.iv_editor).performClick();
		e.findViewById(R.id.iv_editor).performClick();
		waitForDialog("网络请求异常");
		confirmDialog();

		// An empty title opens the details screen for a new reminder. After its failed save, no
		// progress dialog may remain showing.
		e = start(EventDetialsActivity.class, new Intent().putExtra("title", ""));
		e.findViewById(R.id.iv_editor).performClick();
		type(e, R.id.tv_title, "体检");
		type(e, R.id.tv_context, "空腹");
		pickYear(e, R.id.rl_start, 0);
		pickYear(e, R.id.rl_end, 0);
		e.findViewById(R.id.btn_nol).performClick();
		e.findViewById(R.id.iv_editor).performClick();
		waitForDialog("网络请求异常");
		for (Dialog g : ShadowDialog.getShownDialogs()) {
			assertFalse(g instanceof ProgressDialog && g.isShowing());
		}
	}
}
