/*
 * Checks that WirelessLocation.setPreferredNetwork sets the connectivity preference matching the
 * chosen NetworkType, with 0 treated as Wi-Fi, and disconnects Wi-Fi once on every call, counted
 * by the Disconnects shadow.
 */
package com.obrilio.locationservice;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreferredNetworkTest.Disconnects.class)
public class PreferredNetworkTest {

	/** Robolectric's Wi-Fi, counting disconnects (its own disconnect() leaves no trace). */
	@Implements(WifiManager.class)
	public static class Disconnects extends ShadowWifiManager {
		/**
		 * Package-visible so the test can read it through the extracted shadow.
		 */
		int count;

		@Implementation
		protected boolean disconnect() {
			count++;
			return true;
		}
	}

	@Test
	public void prefersTheChosenNetworkAndDropsWifi() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Shadow.extract gives back the Disconnects shadow installed by @Config.
		Disconnects wifi = Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
		WirelessLocation location = new WirelessLocation(app);
		// 0 is not one of the chosen types yet leads to Wi-Fi, the same as TYPE_WIFI.
		int[] chosen = { NetworkType.TYPE_MOBILE, NetworkType.TYPE_WIFI, 0 };
		int[] preferred = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI };
		for (int i = 0; i < chosen.length; i++) {
			location.setPreferredNetwork(chosen[i]);
			assertEquals(preferred[i], conn.getNetworkPreference());
			// Counts 1, 2 and 3: each call disconnects Wi-Fi once.
			assertEquals(i + 1, wifi.count);
		}
	}
}
