/*
 * Gives every test a fresh app folder on a mounted card and a running stub server, then cleans up
 * after it. setUpCard runs before each test: it starts the shared server once per run, mounts the
 * card and deletes and recreates the card folder. Tests launch activities through start, which
 * records their controllers in a static list. tearDownCard walks that list after the test, so each
 * activity is shut down before the card is deleted. The static idle, waitUntil and picture helpers
 * let tests wait for worker threads and write pictures to read.
 */
package com.torsaza.comic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.torsaza.Global;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.manager.RMSetting;
import com.torsaza.stubserver.StubServer;
import com.torsaza.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app on Robolectric with a mounted card, the stub server of stubs/ and a clean app
 * folder for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so it is created by the first test of the run and then shared by every later test
	 * and test class.
	 */
	protected static StubServer server;
	protected File card;

	@Before
	public void setUpCard() throws IOException {
		// The null check keeps the server from being built again for each test; it is never
		// stopped here.
		if (server == null) {
			server = new StubServer(StubServer.DEFAULT_ROOT).start();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// counts as checked a moment ago, so only the update tests reach the update server
		RMSetting.lastUpdateTime = System.currentTimeMillis();
		// The folder is deleted and made again, so files and the database from an earlier test
		// never carry over.
		card = new File(Global.SDCARD_ROOT_DIR);
		FileUtils.deleteFile(card);
		card.mkdirs();
	}

	@After
	public void tearDownCard() {
		// Activities a test has already destroyed are skipped, since driving a destroyed
		// controller through pause again would not be valid.
		for (ActivityController<?> controller : started) {
			Activity activity = controller.get();
			if (!activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// The list is static, so it must be emptied or the next test would visit these controllers
		// again.
		started.clear();
		DecompressAccessor.closeService();
		// Deleting comes after the activities and the decompress service are shut down, so none of
		// them is still using files on the card.
		FileUtils.deleteFile(card);
	}

	/** Runs the test against a stub server whose only file is path (host/path) with this body. */
	protected void withServedFile(String path, String body, Runnable test) throws IOException {
		// The body goes under card/stubdata, and a second server is started with that folder as
		// its root.
		File file = new File(card, "stubdata/" + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(body.getBytes("UTF-8"));
		out.close();
		StubServer other = new StubServer(new File(card, "stubdata")).start();
		try {
			test.run();
		} finally {
			// The finally block stops the temporary server even if the test fails, then calls
			// start on the shared server again before returning.
			other.stop();
			server.start();
		}
	}

	/** Runs the main looper for about millis of real time, so worker threads can post back. */
	protected static void idle(long millis) {
		// The do-while always runs at least one pass, even for zero millis. Each pass moves the
		// main looper 50 ms of looper time and sleeps 20 ms of real time, so idle(100) takes
		// several passes until 100 ms of wall clock have gone by.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// The condition is checked before each timeout check, so a condition that already holds
		// returns at once without running the looper.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each failed check runs the looper for about 50 ms, so the final check can land a
			// little after the 15 s deadline.
			idle(50);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds every controller made by start in start order; tearDownCard empties it.
	 */
	private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<ActivityController<?>>();

	/** Starts the activity; the test's end destroys it, so its threads stop. */
	protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume before returning, so its views
		// exist when the caller looks them up.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		started.add(controller);
		return controller;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> controllerOf(T activity) {
		for (ActivityController<?> controller : started) {
			// Matches by identity, not equals, and fails the test for an activity that was not
			// launched through start.
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		throw new AssertionError("not started by the test: " + activity);
	}

	/** Writes a picture of the given size: a coloured block inside a white margin. */
	protected static File picture(File file, int width, int height, int color) throws IOException {
		// Parent folders are made first, so callers can name a file in a folder that does not
		// exist yet.
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(color);
		// The margin is a tenth of each side: for 200 by 300 the block runs from (20, 30) to (180,
		// 270), so the centre pixel always has the block colour.
		canvas.drawRect(width / 10, height / 10, width - width / 10, height - height / 10, paint);
		FileOutputStream out = new FileOutputStream(file);
		// Only a name ending in lower-case ".png" is written as PNG; any other name, ".PNG"
		// included, gets JPEG at quality 95.
		bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}
}
