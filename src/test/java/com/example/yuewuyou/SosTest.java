/*
 * Tests the SOS screens: SOSActivity lists the account's wearers, AddSOSActivity loads and saves a
 * wearer's three numbers, and SOSDetailsActivity lists the numbers or offers to add them. Each
 * test builds its data through the stub's post calls and then waits on list rows, field text,
 * toasts, dialogs and started activities, since the screens load asynchronously. The error tests
 * step through network loss, a missing wearer, a server outage and a login made elsewhere. They
 * show which screens send the user to LoginActivity and which only show the message.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 41-43: SOS numbers of a wearer. */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends AppTestCase {

	@Test
	public void sosListOpensAddSosForTheWearer() throws Exception {
		String key = account("W1001");
		int id = addWearer(key, "李四", "W1002");
		SOSActivity s = start(SOSActivity.class, null);
		ListView lv = rows(s, R.id.sos_lv, 2);
		// The account's own wearer fills row 0 and the added one fills row 1.
		assertEquals("张三", text(lv.getChildAt(0), R.id.name));
		assertEquals("李四", text(lv.getChildAt(1), R.id.name));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent i = waitForStarted(s, AddSOSActivity.class);
		assertEquals("李四", i.getStringExtra("name"));
		// The row passes the wearer's numeric id as a string extra.
		assertEquals(String.valueOf(id), i.getStringExtra("id"));
	}

	@Test
	public void sosListEmptyAndErrors() throws Exception {
		account(null);
		start(SOSActivity.class, null);
		waitForToast("当前用户无数据");
		NetworkInfo net = networkOff();
		start(SOSActivity.class, null);
		waitForDialog("由于网络异常，请您核对网络。");
		networkOn(net);
		loginElsewhere();
		SOSActivity s = start(SOSActivity.class, null);
		waitForDialog("已在其他地方登陆"); // shown like any other message: no way to login
		confirmDialog();
		// Unlike AddSOS and the details screen, confirming here starts nothing.
		assertEquals(null, shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void addSosShowsAndSavesTheNumbers() throws Exception {
		String key = account("W1001");
		int id = Integer.parseInt(stub.wearers(PHONE).get(0).get("id"));
		// Only sosNumber2 is set, to see how a gap in the stored numbers is shown.
		post("appEditClientSOS", "loginKey", key, "clientId", String.valueOf(id), "sosNumber1", "", "sosNumber2", "13911112222", "sosNumber3", "");
		AddSOSActivity a = addSos();
		assertEquals("张三", text(a, R.id.sos_name));
		// Stored numbers fill the fields from the first down, so the lone sosNumber2 shows in
		// field one and field two stays empty.
		assertEquals("13911112222|", text(a, R.id.sos_phone1) + "|" + text(a, R.id.sos_phone2));
		// A lone space counts as empty, so with every field blank the save is refused.
		type(a, R.id.sos_phone1, " ");
		tap(a.findViewById(R.id.add));
		assertEquals("SOS手机号码不可全为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.sos_phone1, "13911113333");
		type(a, R.id.sos_phone3, "13911115555");
		tap(a.findViewById(R.id.add));
		waitForToast("编辑成功");
		// The fields save to sosNumber1 to 3 by position, with the empty middle kept.
		assertEquals(Arrays.asList("13911113333", "", "13911115555"), stub.sos(id));
	}

	@Test
	public void addSosErrors() throws Exception {
		String key = account("W1001");
		int id = addWearer(key, "李四", "W1002");
		post("appEditClientSOS", "loginKey", key, "clientId", String.valueOf(id), "sosNumber1", "13911112222", "sosNumber2", "", "sosNumber3", "");
		NetworkInfo net = networkOff();
		AddSOSActivity a = start(AddSOSActivity.class, new Intent().putExtra("name", "李四").putExtra("id", String.valueOf(id)));
		waitForDialog("由于网络异常，请您核对网络。");
		networkOn(net);
		confirmDialog(); // retries
		waitForText(a, R.id.sos_phone1, "13911112222");
		networkOff();
		tap(a.findViewById(R.id.add));
		// A failed save uses a different wording from a failed load.
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		confirmDialog();
		networkOn(net);
		// The wearer is deleted behind the open screen, so the next save meets a missing wearer.
		post("appDeleteClient", "loginKey", key, "clientId", String.valueOf(id));
		tap(a.findViewById(R.id.add));
		waitForDialog("该被监护人不存在");
		confirmDialog();
		loginElsewhere();
		tap(a.findViewById(R.id.add));
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		// A lost login during a save leads to LoginActivity after the dialog.
		waitForStarted(a, LoginActivity.class);
		// loading with a lost login
		AddSOSActivity b = start(AddSOSActivity.class, new Intent().putExtra("name", "李四").putExtra("id", String.valueOf(id)));
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(b, LoginActivity.class);
	}

	/** When loading the numbers fails, the name shows and the numbers typed can still be saved. */
	@Test
	public void addSosSavesAfterAFailedLoad() throws Exception {
		account("W1001");
		String id = stub.wearers(PHONE).get(0).get("id");
		serverDown();
		AddSOSActivity a = start(AddSOSActivity.class, new Intent().putExtra("name", "张三").putExtra("id", id));
		// A server outage gives its own wording, different from the no-network dialog.
		waitForDialog("网络异常，请重新提交");
		confirmDialog();
		serverBack();
		// The name still comes from the intent extra, so it shows even though the load failed.
		assertEquals("张三", text(a, R.id.sos_name));
		type(a, R.id.sos_phone1, "13911113333");
		tap(a.findViewById(R.id.add));
		waitForToast("编辑成功");
		assertEquals(Arrays.asList("13911113333", "", ""), stub.sos(Integer.parseInt(id)));
	}

	@Test
	public void sosDetailsListsNumbersOrOffersAdd() throws Exception {
		String key = account("W1001");
		String one = stub.wearers(PHONE).get(0).get("id"), two = String.valueOf(addWearer(key, "李四", "W1002"));
		post("appEditClientSOS", "loginKey", key, "clientId", one, "sosNumber1", "13911112222", "sosNumber2", "", "sosNumber3", "13911114444");
		SOSDetailsActivity d = start(SOSDetailsActivity.class, new Intent().putExtra("id", one).putExtra("name", "张三"));
		ListView lv = rows(d, R.id.sosdeta_lv, 2);
		assertEquals("13911112222", text(lv.getChildAt(0), R.id.sosdeta_phone));
		assertEquals("13911114444", text(lv.getChildAt(1), R.id.sosdeta_phone));
		// With numbers present, the add button is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.sosdeta_btn).getVisibility());
		tap(d.findViewById(R.id.sos_editor));
		Intent i = waitForStarted(d, AddSOSActivity.class);
		assertEquals("editor|" + one, i.getStringExtra("type") + "|" + i.getStringExtra("id"));

		// The second wearer has no numbers, so the list hides and the add button shows once
		// loading ends.
		final SOSDetailsActivity e = start(SOSDetailsActivity.class, new Intent().putExtra("id", two).putExtra("name", "李四"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return e.findViewById(R.id.sosdeta_btn).getVisibility() == View.VISIBLE
						&& e.findViewById(R.id.sos_editor).getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, e.findViewById(R.id.sosdeta_lv).getVisibility());
		tap(e.findViewById(R.id.add_sos));
		i = waitForStarted(e, AddSOSActivity.class);
		assertEquals("add|" + two, i.getStringExtra("type") + "|" + i.getStringExtra("id"));
	}

	@Test
	public void sosDetailsErrors() throws Exception {
		account("W1001");
		NetworkInfo net = networkOff();
		// No wearer has id 999, so once the network is back the load reports a missing wearer.
		start(SOSDetailsActivity.class, new Intent().putExtra("id", "999"));
		waitForDialog("由于网络异常，请您核对网络。");
		networkOn(net);
		start(SOSDetailsActivity.class, new Intent().putExtra("id", "999"));
		waitForDialog("该被监护人不存在");
		loginElsewhere();
		SOSDetailsActivity d = start(SOSDetailsActivity.class, new Intent().putExtra("id", "999"));
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		waitForStarted(d, LoginActivity.class);
	}

	/** Opens AddSOS as the first SOS row does (name and id). */
	private AddSOSActivity addSos() throws Exception {
		SOSActivity s = start(SOSActivity.class, null);
		// A null view with position 0 and id 0 is enough for the click to open AddSOS.
		rows(s, R.id.sos_lv, 1).performItemClick(null, 0, 0);
		return start(AddSOSActivity.class, waitForStarted(s, AddSOSActivity.class));
	}

	private static ListView rows(Activity a, int list, final int n) throws Exception {
		final ListView lv = (ListView) a.findViewById(list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the adapter and exactly n laid-out children, so a list still loading
				// or holding extra rows keeps it waiting.
				return lv.getAdapter() != null && lv.getChildCount() == n;
			}
		});
		return lv;
	}

	private static void waitForText(final Activity a, final int id, final String s) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(text(a, id));
			}
		});
	}
}
