/*
 * Drives the app by hand rather than as a test suite. It starts the stub HTTP server, mounts a
 * card, empties the screenshot folder, then builds the first activity and follows the chain of
 * activities it starts. For each activity it runs the looper for about three seconds of wall time,
 * captures the window and any showing dialog, then follows only the first intent that activity
 * started. The loop ends when nothing more starts, or when the intent leaves com.torsaza.comic.
 */
package com.torsaza.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.torsaza.comic.ActivityStartService;
import com.torsaza.comic.SplashActivity;
import com.torsaza.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on its host, Robolectric: with no launch.target it starts the LAUNCHER
 * activity, with a file path or a http://comic:2020/view URI it sends that VIEW intent to
 * ActivityStartService. It follows each activity the app starts, prints it and writes a PNG of
 * each window shown under target/screens/. Run it with: mvn test -Dtest=Launch [-Dlaunch.target=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private static final File SCREENS = new File("target/screens");
	/**
	 * Counts shots across every save call, so file names sort in the order taken, for example
	 * "01-SplashActivity.png" and then "02-SplashActivity-dialog.png".
	 */
	private int shot = 0;

	@Test
	public void launch() throws Exception {
		// Started before any activity, so the proxy properties are already set when the app makes
		// its first request.
		new StubServer(StubServer.DEFAULT_ROOT).start();
		// the device's card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes sure the card directory exists, so the app can write files such as downloads
		// there.
		new File(Environment.getExternalStorageDirectory().getAbsolutePath()).mkdirs();
		// listFiles gives null when the folder does not exist yet, and the loop guards for that.
		// Only files directly inside the folder are removed.
		File[] old = SCREENS.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		SCREENS.mkdirs();
		String target = System.getProperty("launch.target", "");
		Intent intent;
		Class<? extends Activity> first;
		if (target.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			first = SplashActivity.class;
		} else {
			Uri uri = target.startsWith("http://") ? Uri.parse(target) : Uri.fromFile(new File(target));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			first = ActivityStartService.class;
		}
		Activity activity = Robolectric.buildActivity(first, intent).setup().get();
		while (activity != null) {
			System.out.println("started " + activity.getClass().getName() + " " + activity.getIntent());
			runLooper(3000);
			capture(activity);
			// getNextStartedActivity removes the intent it returns, so only the first start made
			// by each activity is followed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = null;
			if (next != null) {
				ComponentName cn = next.getComponent();
				// Implicit intents, such as an installer VIEW intent, have no component. Explicit
				// ones may name another package. Either way the intent is printed and the loop
				// stops.
				if (cn == null || !cn.getPackageName().equals("com.torsaza.comic")) {
					System.out.println("started outside the app: " + next);
				} else {
					activity = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), next)
							.setup().get();
				}
			}
		}
	}

	/**
	 * Alternates advancing the main looper 100 ms with sleeping 100 ms of real time, so background
	 * threads get wall time and the results they post are run. 3000 ms gives about thirty rounds.
	 */
	private void runLooper(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void capture(Activity activity) throws IOException {
		save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
		// Only the most recent dialog is considered, and it is saved only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			save(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
		}
	}

	private void save(String name, View view) throws IOException {
		// Bitmap.createBitmap throws for a zero width or height, so views that were never laid out
		// are skipped.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window " + file);
	}
}
