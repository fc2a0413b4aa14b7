/*
 * Tests StartActivity's choice between the guide and an automatic login. On a first start it
 * stores isFirstIn as "false" and opens GuideActivity. With a phone and password remembered in
 * "Open" it logs in anew and opens MainActivity. With only one of the two, or after a failed login
 * and its dialog, it opens GuideActivity. remember writes "Open" before each build so
 * StartActivity reads it on setup.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.example.yuewuyou.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTestCase {

	@Test
	public void firstStartShowsTheGuide() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForStarted(start, GuideActivity.class);
		assertEquals("false", start.getSharedPreferences("Open", Context.MODE_PRIVATE).getString("isFirstIn", ""));
	}

	@Test
	public void rememberedLoginOpensMain() throws Exception {
		String old = account("W1001");
		remember(PHONE, PASS);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForStarted(start, MainActivity.class);
		assertEquals(PHONE, SharedPreferencesUtils.getParam(start, "account", ""));
		String key = SharedPreferencesUtils.getParam(start, "loginKey", "");
		// Auto login fetches a fresh key rather than reusing the stored one.
		assertFalse(key.equals(old));
		// The new key is accepted: a contacts request made with it answers status "0".
		assertEquals("0", post("appFindContactsMessage", "loginKey", key).getString("status"));
	}

	@Test
	public void nothingRememberedShowsTheGuide() throws Exception {
		context().getSharedPreferences("Open", Context.MODE_PRIVATE).edit().putString("isFirstIn", "false").commit();
		// A stale key left behind must be cleared when nothing is remembered.
		SharedPreferencesUtils.setParam(context(), "loginKey", "old");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForStarted(start, GuideActivity.class);
		assertEquals("", SharedPreferencesUtils.getParam(start, "loginKey", ""));

		// only the password, as a password change without 记住密码 leaves it
		remember("", PASS);
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForStarted(start, GuideActivity.class);
	}

	@Test
	public void autoLoginErrorsShowDialogThenGuide() throws Exception {
		account("W1001");
		// The wrong password makes the auto login fail with the credentials dialog.
		remember(PHONE, "654321");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForDialog("手机号或密码错误");
		confirmDialog();
		waitForStarted(start, GuideActivity.class);

		remember(PHONE, PASS);
		networkOff();
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForDialog("由于网络异常，请您核对网络，重新登录。");
		confirmDialog();
		waitForStarted(start, GuideActivity.class);
	}

	private static void remember(String phone, String pass) {
		// isFirstIn is set to "false" so the first-start branch is skipped and the remembered
		// phone and password decide.
		context().getSharedPreferences("Open", Context.MODE_PRIVATE).edit().putString("isFirstIn", "false")
				.putString("phone", phone).putString("password", pass).commit();
	}
}
