/*
 * Tests the settings screen, InstallActivity, under Robolectric. Each test sets up an account,
 * starts the screen, drives clicks, activity results and dialogs, and then checks the views, the
 * stub's contact and images, and the stored preferences. Head-image tests follow a fixed path.
 * chooseInSheet taps the picture and picks an action-sheet item, and the test answers the started
 * intent with receiveResult. cropAndReturn then runs CropImageActivity and feeds its result back,
 * and waitForToast and waitForPicture wait for the upload and the Image Loader reload.
 * MediaStand's static answers and the Image Loader singleton outlive a test, so both are reset
 * before each one.
 */
package com.example.yuewuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings (InstallActivity): the account header, the head image, About and log out (jobs 29, 30, 34, 35, 36). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestCase {

	/** Stands in for the device's media store (the host has none): the gallery's pick and the camera intent's file scan. */
	public static class MediaStand extends ContentProvider {
		static String picked; // the _data of the picked image; null = the store finds nothing
		static Cursor answer; // when set, the store answers with this cursor

		public boolean onCreate() { return true; }

		/**
		 * Answers in a fixed order. A preset cursor wins. With no preset and no picked path it
		 * returns null, which the app reports as an image not found. Otherwise it returns one row
		 * holding picked, and since a MatrixCursor row must match the projection, that single
		 * value fits only a one-column projection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (answer != null) {
				return answer;
			}
			if (picked == null) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { picked });
			return c;
		}

		/**
		 * Every call gets the same answer whatever the method, so any file scan resolves to the
		 * same store uri.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle(); // scan_file: the scanned file's uri in the store
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return b;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void installMediaStand() {
		resetImageLoader();
		MediaStand.picked = null;
		MediaStand.answer = null;
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
	}

	/** Image Loader is a process-wide singleton that keeps the first app's config and memory cache: drop it around each test. */
	@After
	public void resetImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	@Test
	public void headerShowsTheAccountAndItsImageAndRowsOpenTheirScreens() throws Exception {
		String key = account(null);
		// The name and a red head image are stored on the stub before the screen opens, so the
		// header has both to fetch and show.
		post("appEditContactMessage", "loginKey", key, "name", "李四");
		post("appUpdateHeadImg", "loginKey", key, "imageName", "user.jpg",
				"image", Base64.getEncoder().encodeToString(jpegBytes(Color.RED)));
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);
		assertEquals("欢迎回来，李四", text(install, R.id.user_name));
		assertEquals(PHONE, text(install, R.id.user_id));
		// Red here means the 400x300 JPEG from jpegBytes. The wait ends only once the round loaded
		// drawable's centre is close to red and its corner is transparent.
		waitForPicture(install, Color.RED);

		// rows and screens pair by index. getNextStartedActivity consumes each start, so every
		// click is checked against only the screen it opened.
		int[] rows = { R.id.user_btn, R.id.is_alter, R.id.is_opinion, R.id.is_about, R.id.is_guardian, R.id.is_sos, R.id.is_watch };
		Class<?>[] screens = { PersonalActivity.class, AlterActivity.class, OpinionActivity.class, AboutActivity.class,
				GuardianActivity.class, SOSActivity.class, WatchActivity.class };
		for (int i = 0; i < rows.length; i++) {
			install.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
		}
		// This row opens a popup on the same screen instead of starting an activity.
		install.findViewById(R.id.is_left).performClick();
		assertTrue(popup().isShowing());
	}

	@Test
	public void headImageFromTheAlbumAndTheCameraIsCroppedUploadedAndLoaded() throws Exception {
		account(null);
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);

		// 手机相册: the gallery returns the media store's uri of the picked image
		Intent pick = chooseInSheet(install, "手机相册");
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The store answers any query with this file's path, so the content uri below resolves to
		// a real green JPEG.
		File picked = writeJpeg(new File(context().getCacheDir(), "picked.jpg"), Color.GREEN);
		MediaStand.picked = picked.getAbsolutePath();
		// The uri's number is arbitrary, because MediaStand ignores the uri and answers with
		// picked.
		shadowOf(install).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The crop must be handed the resolved file path, not the content uri.
		cropAndReturn(install, picked.getAbsolutePath());
		waitForToast("修改成功");
		// The stub keeps the upload under the path it records in the contact. Decoding those bytes
		// checks that the green crop itself was sent.
		String path = stub.contact(PHONE).get("headimgpath");
		assertTrue(looks(BitmapFactory.decodeByteArray(stub.image(path), 0, stub.image(path).length), Color.GREEN));
		waitForPicture(install, Color.GREEN);
		assertEquals(path, SharedPreferencesUtils.getParam(install, "headimgpath", ""));

		// 拍照: the camera writes the photo to the file the app named (jiankang/images/user.jpg)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent capture = chooseInSheet(install, "拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test plays the camera: it writes a blue JPEG to the file the app named, and the
		// camera result carries no data intent.
		File photo = writeJpeg(new File(InstallActivity.FILE_PIC_SCREENSHOT, "user.jpg"), Color.BLUE);
		shadowOf(install).receiveResult(capture, Activity.RESULT_OK, null);
		// Without this reset, the first upload's 修改成功 toast could satisfy the next wait before the
		// second upload ends.
		ShadowToast.reset();
		cropAndReturn(install, photo.getAbsolutePath());
		waitForToast("修改成功");
		String second = stub.contact(PHONE).get("headimgpath");
		// A second upload must be stored under a new path on the stub.
		assertFalse(second.equals(path));
		waitForPicture(install, Color.BLUE);
	}

	@Test
	public void headImageNotFoundOrWithoutNetwork() throws Exception {
		account(null);
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);
		File picked = writeJpeg(new File(context().getCacheDir(), "picked.jpg"), Color.GREEN);

		// a gallery answer the media store can't find
		Intent pick = chooseInSheet(install, "手机相册");
		// MediaStand.picked is still null here, so the store query returns null and the app shows
		// the not-found toast without starting a crop.
		shadowOf(install).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("图片没找到，请重试", ShadowToast.getTextOfLatestToast());

		networkOff();
		pick = chooseInSheet(install, "手机相册");
		// A file uri carries its own path, so this pick reaches the crop without asking the store.
		shadowOf(install).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		cropAndReturn(install, picked.getAbsolutePath());
		waitForDialog("由于网络异常，请您核对网络，重新修改。");
		confirmDialog();
		waitForDialog("由于网络异常，请您核对网络，重新修改。"); // 确认 tries again
		// No upload got through, so the contact's path stays empty.
		assertEquals("", stub.contact(PHONE).get("headimgpath"));
	}

	@Test
	public void cancelledCameraOrAPickWithoutAPathOpensNoCrop() throws Exception {
		account(null);
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent capture = chooseInSheet(install, "拍照");
		// A cancelled camera result must start nothing, not even a crop.
		shadowOf(install).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(install).getNextStartedActivityForResult());

		// the store's answer has no row, or no _data column
		MatrixCursor noColumn = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
		noColumn.addRow(new Object[] { 7 });
		// There are two answers: a _data column with no rows, and a row whose only column is _ID.
		// Each must end in the not-found toast, with the app having closed the cursor and started
		// no crop.
		for (MatrixCursor answer : new MatrixCursor[] { new MatrixCursor(new String[] { MediaStore.Images.Media.DATA }), noColumn }) {
			MediaStand.answer = answer;
			// Reset per pass, so each pass checks its own toast rather than the previous one.
			ShadowToast.reset();
			Intent pick = chooseInSheet(install, "手机相册");
			shadowOf(install).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			assertEquals("图片没找到，请重试", ShadowToast.getTextOfLatestToast());
			assertTrue(answer.isClosed());
			assertEquals(null, shadowOf(install).getNextStartedActivityForResult());
		}
	}

	@Test
	public void loginElsewhereLeadsFromTheUploadToLoginAndShowsOnTheRefetch() throws Exception {
		account(null);
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);
		// The login is lost before the upload, so the upload is what meets the error.
		loginElsewhere();
		File picked = writeJpeg(new File(context().getCacheDir(), "picked.jpg"), Color.GREEN);
		Intent pick = chooseInSheet(install, "手机相册");
		shadowOf(install).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		cropAndReturn(install, picked.getAbsolutePath());
		waitForDialog("已在其他地方登录！");
		confirmDialog();
		waitForStarted(install, LoginActivity.class);
		// The upload was refused, so no head image path was stored.
		assertEquals("", stub.contact(PHONE).get("headimgpath"));

		// the header's re-fetch (install = "true") shows the server's words, nothing more
		SharedPreferencesUtils.setParam(install, "install", "true");
		InstallActivity again = start(InstallActivity.class, null);
		waitForDialog("已在其他地方登陆");
		// Drains whatever the new screen started while opening, so the last assertion sees only
		// what confirming the dialog starts.
		while (shadowOf(again).getNextStartedActivity() != null) {
		}
		confirmDialog();
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void aboutOpensFromItsRowAndClosesWithBack() throws Exception {
		account(null);
		loadContacts();
		InstallActivity install = start(InstallActivity.class, null);
		install.findViewById(R.id.is_about).performClick();
		// About is started from the very intent the row produced.
		AboutActivity about = start(AboutActivity.class, shadowOf(install).getNextStartedActivity());
		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void logOutClearsTheStoredLoginAndOpensTheGuide() throws Exception {
		account(null);
		loadContacts();
		// The remembered phone is set in "Open" before log out, to show that log out leaves it
		// there.
		context().getSharedPreferences("Open", Context.MODE_PRIVATE).edit().putString("phone", PHONE).commit();
		InstallActivity install = start(InstallActivity.class, null);
		install.findViewById(R.id.out).performClick();
		assertEquals(GuideActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
		assertTrue(install.isFinishing());
		// The whole "date" preferences file is emptied, while "Open" keeps the phone.
		assertTrue(context().getSharedPreferences("date", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(PHONE, context().getSharedPreferences("Open", Context.MODE_PRIVATE).getString("phone", ""));
	}

	// ---- helpers ----

	/** Taps the head image, then the action sheet's item; returns what the app starts for a result. */
	private static Intent chooseInSheet(InstallActivity install, String item) {
		install.findViewById(R.id.user_pic).performClick();
		// The action sheet is the latest dialog, and its items are the children of
		// lLayout_content.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < items.getChildCount(); i++) {
			View v = items.getChildAt(i);
			// Every TextView whose text equals item is clicked. If none matches, nothing is
			// started and the next line fails with a NullPointerException on the null result.
			if (v instanceof TextView && item.equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		return shadowOf(install).getNextStartedActivityForResult().intent;
	}

	/** Runs the crop screen the app starts (extra "path") to its save button and hands its result back. */
	private static void cropAndReturn(InstallActivity install, String expectedPath) {
		// The crop must be the next activity started for a result after the pick or capture
		// result.
		Intent crop = shadowOf(install).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(expectedPath, crop.getStringExtra("path"));
		CropImageActivity c = start(CropImageActivity.class, crop);
		c.findViewById(R.id.gl_modify_avatar_save).performClick();
		assertTrue(c.isFinishing());
		// The crop's own result code and data go back to InstallActivity as its activity result,
		// which shows the round image and starts the upload.
		shadowOf(install).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// the round image shows at once: the centre square of the 400x300 photo, transparent outside the circle
		Bitmap round = ((BitmapDrawable) ((ImageView) install.findViewById(R.id.user_pic)).getDrawable()).getBitmap();
		assertEquals("300x300", round.getWidth() + "x" + round.getHeight());
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
	}

	/** Waits until the header shows the server's image of the given colour, loaded by Image Loader and drawn round. */
	private static void waitForPicture(final InstallActivity install, final int colour) throws Exception {
		waitUntil(() -> {
			ImageView v = (ImageView) install.findViewById(R.id.user_pic);
			// The crop's BitmapDrawable, shown at once, is not a CircleDrawable. The wait
			// therefore passes over it until Image Loader's round display of the server's image
			// arrives.
			if (!(v.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable)) {
				return false;
			}
			// The view is drawn into a bitmap of its own size, so the check sees the rounded
			// output. A zero width or height would make createBitmap throw.
			Bitmap shown = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(shown));
			return looks(shown, colour) && Color.alpha(shown.getPixel(0, 0)) == 0;
		});
	}

	/** Whether the image's centre is about the colour (JPEG shifts it a little). */
	private static boolean looks(Bitmap b, int c) {
		// Compares the summed channel distance at the centre. For example, red (255,0,0) against a
		// pixel of (250,8,3) gives 5+8+3=16, under 60, so it matches.
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
				+ Math.abs(Color.blue(p) - Color.blue(c)) < 60;
	}

	/**
	 * A single-colour 400x300 block at JPEG quality 90. The crop's 300x300 result is its centre
	 * square.
	 */
	private static byte[] jpegBytes(int colour) {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static File writeJpeg(File f, int colour) throws Exception {
		// Creates missing parent folders, such as the one under FILE_PIC_SCREENSHOT, before
		// writing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpegBytes(colour));
		out.close();
		return f;
	}
}
