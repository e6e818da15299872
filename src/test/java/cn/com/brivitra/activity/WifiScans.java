package cn.com.brivitra.activity;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The device's Wi-Fi for runs and tests: like Robolectric's, but a scan takes a second of app time
 * and a scan asked for while one runs joins it, as on a phone (Robolectric's answers at once, so
 * the app's chained scans would never let the looper rest).
 */
@Implements(WifiManager.class)
public class WifiScans extends ShadowWifiManager {
	/**
	 * True from a started scan until its broadcast. It is touched only on the main looper.
	 */
	private boolean scanning;

	@Implementation
	@Override
	protected boolean startScan() {
		// A startScan while one runs schedules nothing more; both callers get the one broadcast.
		if (!scanning) {
			scanning = true;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// Cleared before the broadcast, so a receiver that starts a scan from it gets
					// a new one rather than joining the finished one.
					scanning = false;
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			}, 1000);
		}
		// Always reports the scan as started, even when it joined a running one.
		return true;
	}

	/**
	 * A phone answers a new list on each call (LocationService clears the last one it got), empty
	 * rather than null when nothing is in range.
	 */
	@Implementation
	@Override
	protected List<ScanResult> getScanResults() {
		List<ScanResult> results = super.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
	}

	/** Scan results from "bssid level" pairs, e.g. "aa:bb:cc:dd:01:01 -40". */
	public static List<ScanResult> results(String... aps) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ap : aps) {
			ScanResult result = new ScanResult();
			// A missing level throws ArrayIndexOutOfBoundsException; a non-numeric level throws
			// NumberFormatException.
			result.BSSID = ap.split(" ")[0];
			result.level = Integer.parseInt(ap.split(" ")[1]);
			results.add(result);
		}
		return results;
	}
}
