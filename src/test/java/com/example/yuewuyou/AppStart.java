/*
 * Starts the launcher StartActivity and waits until it starts its next screen. It then builds that
 * screen from the intent and prints the screen's class name and every visible text.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start command (not part of the test run): the backend stub with its sample data, then the app's
 * launcher StartActivity, the main looper running until the splash has routed; prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		// setup runs the activity through its create, start and resume steps.
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = Shadows.shadowOf(start).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// The intent names the class; asSubclass throws if that class is not an Activity.
		Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
				.setup().get();
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
		texts(screen.getWindow().getDecorView(), out);
		System.out.println(out);
	}

	private static void texts(View v, StringBuilder out) {
		// Invisible and gone views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their texts are printed; empty texts are
		// left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  [").append(((TextView) v).getText()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
