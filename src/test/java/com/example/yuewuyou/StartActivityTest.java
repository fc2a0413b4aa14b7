package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
		account("W1001");
		context().getSharedPreferences("Open", Context.MODE_PRIVATE).edit().putString("isFirstIn", "false")
				.putString("phone", PHONE).putString("password", PASS).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForStarted(start, MainActivity.class);
		assertEquals(PHONE, com.example.yuewuyou.util.SharedPreferencesUtils.getParam(start, "account", ""));
	}
}
