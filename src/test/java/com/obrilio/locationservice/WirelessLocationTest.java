/*
 * Checks the result codes of WirelessLocation. init() with a null or empty host, port 0 or a null
 * listener gives ERR_PARAMS, and with valid arguments while Wi-Fi is off gives ERR_WIFI_DISABLED.
 * start() before a successful init gives ERR_SERVICE_NOT_INITIALIZED, and after one starts
 * LocationService.
 */
package com.obrilio.locationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvolix.macromap.location.WifiPositionController;
import com.obrilio.locationservice.services.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WirelessLocationTest {

	@Test
	public void initAndStartErrorCodes() {
		Application app = RuntimeEnvironment.getApplication();
		WirelessLocation location = new WirelessLocation(app);
		WifiPositionController listener = new WifiPositionController(app);
		// stop() before init is allowed, and start() then answers that nothing is initialized.
		location.stop();
		assertEquals(Errors.ERR_SERVICE_NOT_INITIALIZED, location.start());
		assertEquals(Errors.ERR_PARAMS, location.init(null, 18600, listener));
		assertEquals(Errors.ERR_PARAMS, location.init("", 18600, listener));
		assertEquals(Errors.ERR_PARAMS, location.init("127.0.0.1", 0, listener));
		assertEquals(Errors.ERR_PARAMS, location.init("127.0.0.1", 18600, null));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With valid arguments, a disabled Wi-Fi is reported as its own error.
		wifi.setWifiEnabled(false);
		assertEquals(Errors.ERR_WIFI_DISABLED, location.init("127.0.0.1", 18600, listener));
		wifi.setWifiEnabled(true);
		assertEquals(Errors.OK, location.init("127.0.0.1", 18600, listener));
		assertEquals(Errors.OK, location.start());
		// A successful start() starts LocationService as the next service.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		location.stop();
	}
}
