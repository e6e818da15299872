/*
 * Drives the app from JVM system properties, the way the host starts it. It starts the servers,
 * applies the mall id and optional Wi-Fi scan results, and launches the chosen activity with
 * string extras. It then runs the main looper in half-second slices, following each activity the
 * app starts, until the time limit ends. Each screen that is left, and the last one, goes to show.
 * show prints the screen's class, visible texts and latest toast, and writes a numbered PNG when a
 * shots folder is given.
 */
package cn.com.brivitra.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;

import cn.com.brivitra.tools.Data;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the host does: mvn -q test -Dtest=Launch [-Dactivity=cn.com.brivitra.activity.X]
 * [-Dextras=key=value,...] [-Dmall=5] [-Dscan="bssid level,..."] [-Dseconds=8] [-Dshots=folder].
 * Prints each screen shown (its class and visible texts) and writes a PNG of it into shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WifiScans.class)
public class Launch {

	@Test
	public void run() throws Exception {
		// Runs before anything else, so the proxy properties already point HTTP at the servers
		// when the first activity makes its requests.
		Host.startServers();
		Context app = RuntimeEnvironment.getApplication();
		// The mall property replaces the static mall id only when it is set; otherwise the app's
		// current value stays.
		Data.MALL_ID = System.getProperty("mall", Data.MALL_ID);
		// An absent or empty scan property leaves the Wi-Fi scan results untouched; otherwise each
		// comma-separated entry is passed to WifiScans.results.
		if (!System.getProperty("scan", "").isEmpty()) {
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
					.setScanResults(WifiScans.results(System.getProperty("scan").split(",")));
		}
		Intent intent = new Intent(app, Class.forName(System.getProperty("activity", IntoActivity.class.getName())));
		// Each extra is split at its first '=', so "q=a=b" gives key q and value a=b. Entries
		// without '=' are skipped, including the single empty string that an absent property
		// splits into.
		for (String extra : System.getProperty("extras", "").split(",")) {
			if (extra.contains("=")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		Activity activity = Host.launch(intent);
		// The limit is real time, default 8 seconds: -Dseconds=3 gives 3000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
		int screen = 0;
		while (System.currentTimeMillis() < end) {
			Host.run(500);
			// follow returns null when nothing new was started, so the current screen stays.
			// Otherwise the old screen is printed before the loop switches to the new one.
			Activity next = Host.follow();
			if (next != null) {
				show(activity, ++screen);
				activity = next;
			}
		}
		// The final screen is printed after the loop, so a run with no navigation still prints one
		// screen.
		show(activity, ++screen);
	}

	private static void show(Activity activity, int screen) throws Exception {
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
		System.out.println("   " + Host.texts(activity));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		String shots = System.getProperty("shots");
		if (shots != null) {
			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; native graphics mode makes draw
			// produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// Putting the screen number first keeps files in visit order, e.g. 1-IntoActivity.png
			// and then the next screen's 2-….png.
			File file = new File(shots, screen + "-" + activity.getClass().getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   shot: " + file);
		}
	}
}
