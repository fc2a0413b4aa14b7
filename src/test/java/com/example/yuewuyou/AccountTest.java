/*
 * Robolectric tests that drive the guide, register, login and forgot-password screens against the
 * backend stub started in AppTestCase. Each test taps real views and lets the main looper run. It
 * then checks the next started activity, the latest toast or dialog, the stub's data or the stored
 * preferences.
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
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.example.yuewuyou.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3–6: the guide's buttons, register, log in, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

	private static void click(Activity a, int id) {
		// Running the main looper after the click lets the work the click posted finish before the
		// test makes its assertions.
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fills in the login form, sets the remember-password box as asked and taps login, without
	 * waiting for the result.
	 */
	private static LoginActivity login(String phone, String pass, boolean remember) {
		LoginActivity a = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
		type(a, R.id.phone, phone);
		type(a, R.id.password, pass);
		((CheckBox) a.findViewById(R.id.get_pass)).setChecked(remember);
		click(a, R.id.login_btn);
		return a;
	}

	@Test
	public void guideButtonsOpenLoginAndRegister() throws Exception {
		GuideActivity g = start(GuideActivity.class, new Intent(context(), GuideActivity.class));
		click(g, R.id.login);
		// getNextStartedActivity consumes the intent it returns, so the second check sees only the
		// intent from the register button.
		assertEquals(LoginActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		click(g, R.id.reg);
		assertEquals(RegActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerOpensLoginAndTakenPhoneShowsMsg() throws Exception {
		// The same phone number registers twice against one stub: the first pass succeeds and the
		// second finds the number already taken.
		for (int i = 0; i < 2; i++) {
			RegActivity r = start(RegActivity.class, new Intent(context(), RegActivity.class));
			type(r, R.id.phone, PHONE);
			type(r, R.id.password, PASS);
			type(r, R.id.passwordtwo, PASS);
			click(r, R.id.reg_btn);
			if (i == 0) {
				waitForStarted(r, LoginActivity.class);
				assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
				assertEquals(PASS, stub.password(PHONE));
			} else {
				waitForDialog("该手机号已注册");
			}
		}
	}

	@Test
	public void registerChecksEachFieldAndSendsNothing() throws Exception {
		// Each row holds the phone, password, confirmation and expected toast. "1380000000" has
		// only 10 digits, so it fails the number check.
		String[][] cases = { { "", PASS, PASS, "手机号码不能为空" }, { PHONE, "", PASS, "密码不能为空" },
				{ PHONE, PASS, "", "确认密码不能为空" }, { PHONE, PASS, "654321", "两次密码不一致" },
				{ "1380000000", PASS, PASS, "手机号码输入有误" } };
		RegActivity r = start(RegActivity.class, new Intent(context(), RegActivity.class));
		for (String[] c : cases) {
			type(r, R.id.phone, c[0]);
			type(r, R.id.password, c[1]);
			type(r, R.id.passwordtwo, c[2]);
			click(r, R.id.reg_btn);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog()); // 没有“正在注册...”，也就没有发请求
	}

	@Test
	public void loginStoresKeyAndContactOpensMainAndRemembers() throws Exception {
		account("W1001");
		// Clears what account() stored, so every value read below was written by the login itself.
		SharedPreferencesUtils.clearData(context());
		LoginActivity a = login(PHONE, PASS, true);
		waitForStarted(a, MainActivity.class);
		String key = SharedPreferencesUtils.getParam(context(), "loginKey", "");
		// A later appCheckLogin makes the earlier key invalid, so status "0" shows the stored key
		// came from this login.
		assertEquals("0", post("appFindContactsMessage", "loginKey", key).getString("status"));
		assertEquals(PHONE, SharedPreferencesUtils.getParam(context(), "account", ""));
		assertEquals(stub.contact(PHONE).get("id"), SharedPreferencesUtils.getParam(context(), "id", ""));
		// Key "1" holds the relation text from the contact profile, stored the way loadContacts
		// stores relations.
		assertEquals("子女", SharedPreferencesUtils.getParam(context(), "1", ""));
		assertEquals(PASS, SharedPreferencesUtils.getParam(context(), "pass", ""));
		// 下次打开登录页时已填好
		LoginActivity next = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
		assertEquals(PHONE, text(next, R.id.phone));
		assertEquals(PASS, text(next, R.id.password));
		assertTrue(((CheckBox) next.findViewById(R.id.get_pass)).isChecked());
	}

	@Test
	public void loginWithoutWearerOpensAddGuardian() throws Exception {
		account(null);
		LoginActivity a = login(PHONE, PASS, false);
		Intent i = waitForStarted(a, AddGuardianActivity.class);
		// With no wearer, the login leads to AddGuardianActivity with "add" as its data extra.
		assertEquals("add", i.getStringExtra("data"));
		String key = SharedPreferencesUtils.getParam(context(), "loginKey", "");
		assertEquals("0", post("appFindClientsByContact", "loginKey", key).getString("status"));
		// Nothing is kept under phone in the Open preferences file after this login.
		assertEquals("", context().getSharedPreferences("Open", Context.MODE_PRIVATE).getString("phone", ""));
	}

	@Test
	public void loginErrorsAndFieldChecks() throws Exception {
		account("W1001");
		LoginActivity a = login(PHONE, "654321", false);
		waitForDialog("手机号或密码错误");
		// Forgets the error dialog so the assertNull below sees only dialogs from the field
		// checks.
		ShadowDialog.reset();
		String[][] cases = { { "", PASS, "手机号码不能为空" }, { PHONE, "", "密码不能为空" }, { "1380000000", PASS, "手机号码输入有误" } };
		for (String[] c : cases) {
			type(a, R.id.phone, c[0]);
			type(a, R.id.password, c[1]);
			click(a, R.id.login_btn);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void forgotPasswordCallsTheHotline() throws Exception {
		LoginActivity a = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
		click(a, R.id.remmber);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(RemmberActivity.class.getName(), i.getComponent().getClassName());
		RemmberActivity r = start(RemmberActivity.class, i);
		click(r, R.id.call);
		Intent call = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent carries the hotline as a tel: URI.
		assertEquals("tel:400-0000000", call.getDataString());
	}

	@Test
	public void networkOffShowsDialogAndSendsNothing() throws Exception {
		networkOff();
		login(PHONE, PASS, false);
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		RegActivity r = start(RegActivity.class, new Intent(context(), RegActivity.class));
		type(r, R.id.phone, PHONE);
		type(r, R.id.password, PASS);
		type(r, R.id.passwordtwo, PASS);
		click(r, R.id.reg_btn);
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		// No progress dialog was ever shown, so neither screen began a request.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog);
		}
	}
}
