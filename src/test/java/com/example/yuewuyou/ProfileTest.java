/*
 * Drives the profile, password and feedback screens under Robolectric and checks both what each
 * screen shows and what the server stub ends up holding. Each test creates an account, often loads
 * contacts, and starts an activity. It then fills fields through the shared type and pick helpers
 * and taps the editor or submit control. Results are read from the latest toast, a dialog it waits
 * for, or stub.contact, stub.password and stub.feedback. The editor control toggles: the first
 * click unlocks the fields and the second checks and sends them, so the helpers click it in pairs.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.example.yuewuyou.roller.RollerView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings' edit screens: profile, password, feedback (jobs 31, 32, 33 and their part of 35). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestCase {

	@Before
	@After
	public void resetImageLoader() {
		new SettingsTest().resetImageLoader();
	}

	@Test
	public void profileEditIsKeptAndShownInTheHeader() throws Exception {
		account(null);
		loadContacts();
		// Kept as a controller rather than just the activity, so the settings screen can be paused
		// and resumed later to refetch its header.
		final ActivityController<InstallActivity> settings = Robolectric.buildActivity(InstallActivity.class).setup();
		settings.get().findViewById(R.id.user_btn).performClick();
		// The intent the settings screen actually started is passed to start, so the profile opens
		// as it does from the header button.
		PersonalActivity p = start(PersonalActivity.class, shadowOf(settings.get()).getNextStartedActivity());
		assertEquals(PHONE, text(p, R.id.per_phone));
		// The fields stay locked until the editor is ticked.
		assertFalse(p.findViewById(R.id.per_name).isEnabled());
		p.findViewById(R.id.editor).performClick();
		type(p, R.id.per_name, "王五");
		type(p, R.id.per_site, "北京市海淀区");
		// With these picks the screen reads "女" and "兄弟姐妹". The saved record asserted below holds
		// gender 0 and relation 3 for roller items 0 and 2.
		pick(p, R.id.per_sexs, "性别", 0);
		pick(p, R.id.per_relations, "关系", 2);
		assertEquals("女", text(p, R.id.per_sexs));
		assertEquals("兄弟姐妹", text(p, R.id.per_relations));
		p.findViewById(R.id.editor).performClick();
		waitForDialog("修改成功");
		confirmDialog();
		// stub.contact reads what the server stub stored for the phone, so this checks the request
		// that was sent, not the screen.
		Map<String, String> kept = stub.contact(PHONE);
		assertEquals("王五 0 3 北京市海淀区", kept.get("name") + " " + kept.get("gender") + " " + kept.get("relation") + " " + kept.get("site"));

		settings.pause().resume(); // back on the settings screen: install = "true" re-fetches the header
		// The header text arrives asynchronously after the refetch, so it is polled rather than
		// asserted at once.
		waitUntil(() -> text(settings.get(), R.id.user_name).equals("欢迎回来，王五"));
	}

	@Test
	public void profileChecksEachEmptyField() throws Exception {
		account(null);
		loadContacts(); // a new account: no name, address or relation yet
		// The checks run in a fixed order and only the first failure toasts. Each step therefore
		// fills one more field to expose the next message. The relation is never picked, so the
		// last check fails too and nothing is sent.
		PersonalActivity p = start(PersonalActivity.class, null);
		type(p, R.id.per_phone, "");
		assertEquals("手机号码不能为空", submitProfile(p));
		type(p, R.id.per_phone, PHONE);
		assertEquals("信息不能为空", submitProfile(p));
		type(p, R.id.per_name, "王五");
		assertEquals("地址不能为空", submitProfile(p));
		type(p, R.id.per_site, "北京");
		assertEquals("关系不能为空", submitProfile(p));
		// A failed check leaves the form in edit mode.
		assertTrue(p.findViewById(R.id.per_name).isEnabled());
		// The stored name is still empty, which shows that no save request went out.
		assertEquals("", stub.contact(PHONE).get("name"));
	}

	@Test
	public void relationPickerWithoutStoredContactsDoesNotCrash() throws Exception {
		// With no stored contacts, the relation list is empty. Tapping the relation field must
		// open nothing, or at least nothing that is showing.
		account(null); // no Contacts stored, as after a contacts reload that got no reply
		PersonalActivity p = start(PersonalActivity.class, null);
		p.findViewById(R.id.editor).performClick();
		p.findViewById(R.id.per_relations).performClick();
		assertTrue(popup() == null || !popup().isShowing());
	}

	@Test
	public void passwordChangeChecksThenOnlyTheNewPasswordLogsIn() throws Exception {
		account(null);
		AlterActivity a = start(AlterActivity.class, null);
		// Each row holds old, new and repeat passwords and the expected toast, listed in the order
		// the screen checks them. The checks are empty old, empty new, empty repeat, wrong old and
		// mismatched repeat.
		String[][] cases = { { "", "", "", "旧密码不能为空" }, { PASS, "", "", "新密码不能为空" }, { PASS, "654321", "", "再次输入新密码不能为空" },
				{ "111111", "654321", "654321", "旧密码输入错误" }, { PASS, "654321", "654320", "两次新密码输入不符" } };
		for (String[] c : cases) {
			alter(a, c[0], c[1], c[2]);
			assertEquals(c[3], lastToast());
		}
		// None of the refused attempts reached the stored password.
		assertEquals(PASS, stub.password(PHONE));
		alter(a, PASS, "654321", "654321");
		waitForToast("修改成功");
		assertTrue(a.isFinishing());
		// The app also keeps the new password in its "Open" preferences.
		assertEquals("654321", a.getSharedPreferences("Open", Context.MODE_PRIVATE).getString("password", ""));
		// After the change, the old password gets status "1" from the login call, while the new
		// one returns a loginKey.
		assertEquals("1", post("appCheckLogin", "userName", PHONE, "passWord", PASS).getString("status"));
		assertTrue(post("appCheckLogin", "userName", PHONE, "passWord", "654321").has("loginKey"));
	}

	@Test
	public void aSecondPasswordChangeTakesTheFirstNewOneAsOld() throws Exception {
		account(null);
		alter(start(AlterActivity.class, null), PASS, "654321", "654321");
		waitForToast("修改成功");
		// Clears the first success toast so the next waitForToast cannot match it.
		ShadowToast.reset();
		alter(start(AlterActivity.class, null), "654321", "111111", "111111");
		waitForToast("修改成功");
		assertEquals("111111", stub.password(PHONE));
	}

	@Test
	public void profileSaveWithoutAReplyEndsTheWait() throws Exception {
		account(null);
		loadContacts();
		// The save gets no usable reply. The screen must end with the error dialog and must not
		// leave a progress dialog showing.
		serverAnswersNothing();
		PersonalActivity p = start(PersonalActivity.class, null);
		fillProfile(p);
		p.findViewById(R.id.editor).performClick();
		waitForDialog("网络请求异常，请重新登录。");
		// Every progress dialog shown during the save must have been dismissed by now.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	@Test
	public void feedbackAsksForTextThenIsKept() throws Exception {
		account(null);
		OpinionActivity o = start(OpinionActivity.class, null);
		// An empty text is refused before any request is made.
		o.findViewById(R.id.opn_affirm).performClick();
		assertEquals("请输入内容再提交", lastToast());
		type(o, R.id.opinion, "字太小了");
		o.findViewById(R.id.opn_affirm).performClick();
		waitForToast("感谢您的宝贵意见！");
		assertTrue(o.isFinishing());
		// The stub keeps feedback per phone as a list; here it holds the one entry.
		assertEquals("[字太小了]", stub.feedback(PHONE).toString());
	}

	@Test
	public void editScreensWithoutNetwork() throws Exception {
		account(null);
		loadContacts();
		networkOff();
		OpinionActivity o = start(OpinionActivity.class, null);
		o.findViewById(R.id.opn_affirm).performClick(); // the network is checked before the text
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		AlterActivity a = start(AlterActivity.class, null);
		alter(a, PASS, "654321", "654321");
		waitForDialog("由于网络异常，请您核对网络，重新修改。");
		PersonalActivity p = start(PersonalActivity.class, null);
		fillProfile(p);
		p.findViewById(R.id.editor).performClick();
		waitForDialog("由于网络异常，请您核对网络，重新修改。");
		// The stub holds no changes: the password is the original one and the name is still empty.
		assertEquals(PASS, stub.password(PHONE));
		assertEquals("", stub.contact(PHONE).get("name"));
	}

	@Test
	public void editScreensAfterALoginElsewhereShowTheMessageOnly() throws Exception {
		account(null);
		loadContacts();
		loginElsewhere();
		OpinionActivity o = start(OpinionActivity.class, null);
		type(o, R.id.opinion, "字太小了");
		o.findViewById(R.id.opn_affirm).performClick();
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		AlterActivity a = start(AlterActivity.class, null);
		alter(a, PASS, "654321", "654321");
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		PersonalActivity p = start(PersonalActivity.class, null);
		fillProfile(p);
		p.findViewById(R.id.editor).performClick();
		waitForDialog("已在其他地方登陆");
		confirmDialog();
		// When the session is lost, these screens only show the message. Confirming it starts no
		// login screen, closes none of the three screens and stores nothing.
		assertEquals(null, shadowOf(p).getNextStartedActivity());
		assertFalse(o.isFinishing() || a.isFinishing() || p.isFinishing());
		assertTrue(stub.feedback(PHONE).isEmpty());
		assertEquals(PASS, stub.password(PHONE));
	}

	// ---- helpers ----

	private static String lastToast() {
		// String.valueOf turns a missing toast into the text "null", so comparisons fail with a
		// readable value.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the old, new and repeat fields in that order, then taps the change button.
	 */
	private static void alter(AlterActivity a, String old, String new1, String new2) {
		type(a, R.id.alter_password, old);
		type(a, R.id.alter_pass, new1);
		type(a, R.id.alter_word, new2);
		a.findViewById(R.id.alter).performClick();
	}

	/** Ticks the editor (it unlocks the fields) and unticks it (it checks and sends); returns the toast of a failed check. */
	private static String submitProfile(PersonalActivity p) {
		p.findViewById(R.id.editor).performClick();
		p.findViewById(R.id.editor).performClick();
		return lastToast();
	}

	/** Ticks the editor and fills every field. */
	private static void fillProfile(PersonalActivity p) {
		p.findViewById(R.id.editor).performClick();
		type(p, R.id.per_name, "王五");
		type(p, R.id.per_site, "北京");
		pick(p, R.id.per_relations, "关系", 0);
	}

	/** Opens a picker popup, turns its roller to the item and confirms. */
	private static void pick(PersonalActivity p, int field, String title, int item) {
		View v = picker(p, field);
		// Checking the popup title confirms that the tapped field opened its own picker before the
		// roller is turned.
		assertEquals(title, text(v, R.id.sex_tv));
		((RollerView) v.findViewById(R.id.roller_sex)).setCurrentItem(item);
		confirm(v);
	}
}
