/*
 * Runs the map screens end to end against Host's servers. scan() sets the Wi-Fi results that the
 * WifiScans shadow returns, and open() builds a screen for a mall id. expect() then polls the map
 * view's private floor position by reflection until both floor and point match. close() runs after
 * each test and at the start of each open(), so only one screen and its location session exist at
 * a time. The tests check that the position follows scans on two screens, that the offset dialog
 * shifts it, and that an unreachable dispatcher shows an error toast while the screen stays open.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.com.brivitra.tools.Data;

import com.ixvolix.macromap.CopyOfMacroMap;
import com.obrilio.locationservice.services.LocationService;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 (the Wi-Fi position on the mall maps) and J13 (the offset correction dialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WifiScans.class)
public class PositionTest {
	/**
	 * The application context, taken fresh in setUp for each test.
	 */
	private Context app;
	/**
	 * The controller of the screen now open, or null when none is; close() tears down through it.
	 */
	private ActivityController<? extends MapRenderActivity> screen;

	@Before
	public void setUp() throws Exception {
		// The servers are started before any screen is opened.
		Host.startServers();
		app = RuntimeEnvironment.getApplication();
	}

	private void scan(String... aps) {
		// Replaces the list the shadowed WifiManager returns, one "bssid level" string per access
		// point; the app sees it on its next getScanResults call.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(WifiScans.results(aps));
	}

	/** Ends the screen shown before and its location session, then opens cls for the mall. */
	private MapRenderActivity open(Class<? extends MapRenderActivity> cls, String mall) {
		// Ends the previous screen and lets services run before the next screen starts.
		close();
		// Set before setup() so the new screen sees this mall id while it is created.
		Data.MALL_ID = mall;
		// setup() takes the screen through create, start and resume; the controller is kept so
		// close() can undo it.
		return (screen = Robolectric.buildActivity(cls, new Intent(app, cls)).setup()).get();
	}

	@After
	public void close() {
		// close() runs from @After and from open(), so it must do nothing once the screen has been
		// cleared.
		if (screen != null) {
			// Reverse lifecycle order: pause, then stop, then destroy.
			screen.pause().stop().destroy();
			// Cleared so the @After call does not destroy the same screen a second time.
			screen = null;
			// Runs pending service work once the screen is gone.
			Host.runServices();
		}
	}

	/** Waits until the map shows the position (x, y) (stored with y negated) on the floor. */
	private static void expect(final MapRenderActivity activity, final String floor, float x, float y) throws Exception {
		// For example, expect(street, "11", 975, 600) waits for PointF(975, -600).
		final PointF want = new PointF(x, -y);
		// Both the floor and the point must match in the same poll, with a limit of 10000; on
		// failure the message names the floor and point.
		assertTrue(floor + " " + want, Host.waitFor(() -> floor.equals(map(activity).getFloorid())
				&& want.equals(position(activity)), 10000));
	}

	/**
	 * The map view is the first child of the content frame.
	 */
	private static CopyOfMacroMap map(MapRenderActivity activity) {
		return (CopyOfMacroMap) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Follows map.mMall.mFloor.mPosition; with no floor loaded it answers null, so equals fails
	 * and polling goes on.
	 */
	private static PointF position(MapRenderActivity activity) throws Exception {
		Object floor = field(field(map(activity), "mMall"), "mFloor");
		return floor == null ? null : (PointF) field(floor, "mPosition");
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void positionFollowsScansOnStreetAndGardenA() throws Exception {
		// Server (875,550) bid 2_1 -> floor 11, plus tianhexinlehui.json (100,50). Smoothing on here.
		LocationService.enableSmoothProc(true);
		scan("aa:bb:cc:dd:01:01 -40", "aa:bb:cc:dd:01:02 -70");
		MapRenderActivity street = open(StreetActivity.class, "8");
		// 875 + 100 = 975 and 550 + 50 = 600.
		expect(street, "11", 975, 600);
		// (1250,687.5) bid 2_2 -> floor 12.
		scan("aa:bb:cc:dd:02:01 -50", "aa:bb:cc:dd:02:02 -50");
		// 1250 + 100 = 1350 and 687.5 + 50 = 737.5.
		expect(street, "12", 1350, 737.5f);
		LocationService.enableSmoothProc(false);
		// GardenA has no mapping: bid 18 is the floor; (1137.5,825) plus offset.json (100,50).
		scan("aa:bb:cc:dd:18:01 -40", "aa:bb:cc:dd:18:02 -70");
		MapRenderActivity garden = open(GardenAActivity.class, "5");
		// 1137.5 + 100 = 1237.5 and 825 + 50 = 875.
		expect(garden, "18", 1237.5f, 875);
		// (337.5,225) and (2137.5,1125) weighted 60:30 -> (937.5,525).
		scan("aa:bb:cc:dd:19:01 -40", "aa:bb:cc:dd:19:02 -70");
		// (337.5·60 + 2137.5·30) / 90 = 937.5 and (225·60 + 1125·30) / 90 = 525; adding the offset
		// (100, 50) gives (1037.5, 575).
		expect(garden, "19", 1037.5f, 575);
		// Stopping the service while it waits for a position is no error.
		app.stopService(new Intent(app, LocationService.class));
		// Moves the app on by 1000 so that any error toast from the stop would appear before the
		// check.
		Host.run(1000);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offsetDialogMovesPosition() throws Exception {
		// The model name is set over 32 bytes before the screen opens, and positioning and the
		// dialog must still work.
		ShadowBuild.setModel("A model name longer than thirty-two bytes");
		scan("aa:bb:cc:dd:18:01 -40", "aa:bb:cc:dd:18:02 -70");
		MapRenderActivity garden = open(GardenAActivity.class, "5");
		expect(garden, "18", 1237.5f, 875);
		// The dialog first shows 0.0 for both offsets; 30 and -40 are saved.
		offset(garden, "0.0", "0.0", "30", "-40");
		// 1237.5 + 30 = 1267.5 and 875 - 40 = 835.
		expect(garden, "18", 1267.5f, 835);
		// Non-numeric input saves 0 for both.
		offset(garden, "30.0", "-40.0", "abc", "5");
		expect(garden, "18", 1237.5f, 875);
	}

	/** Opens the dialog from the options menu, checks the shown offsets and saves new ones. */
	private static void offset(MapRenderActivity activity, String shownX, String shownY, String x, String y) {
		// A Robolectric menu that the screen fills through onCreateOptionsMenu.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("位置校正", menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.getItem(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText offsetX = (EditText) dialog.findViewById(R.id.offset_dialog_layout_offsetX);
		EditText offsetY = (EditText) dialog.findViewById(R.id.offset_dialog_layout_offsetY);
		// Shown values are the saved floats, for example "30.0" and "-40.0".
		assertEquals(shownX + " " + shownY, offsetX.getText() + " " + offsetY.getText());
		offsetX.setText(x);
		offsetY.setText(y);
		// The click must both save the offsets and dismiss the dialog.
		dialog.findViewById(R.id.clickbtn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deadDispatcherShowsErrorAndScreenStays() throws Exception {
		// The port is bound and then closed, so nothing listens on it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		MapRenderActivity street = open(StreetActivity.class, "8");
		// The service is created on the next step and reads the dispatcher address then.
		LocationService.setServerParams("127.0.0.1", closed.getLocalPort());
		// Both must hold together: the toast carries error code 6, and the map has still loaded
		// floor 11.
		assertTrue(Host.waitFor(() -> ("定位失败，错误码：" + 6).equals(ShadowToast.getTextOfLatestToast())
				&& "11".equals(map(street).getFloorid()), 10000));
		assertFalse(street.isFinishing());
	}
}
