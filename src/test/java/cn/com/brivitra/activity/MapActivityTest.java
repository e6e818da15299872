/*
 * Tests the outdoor map screen. open builds the activity and runs the looper briefly, then stores
 * the activity and its map view in the fields that tap and openMall use. A tap is a down and an up
 * at the same point, and the callout is taken to be the last child of the map view. setUp resets
 * the static mall id and the side menu flag, so each test starts from the same static state.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.MenuHorizontalScrollView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private MapActivity map;
	private MapView view;

	@Before
	public void setUp() {
		Data.MALL_ID = "5";
		MenuHorizontalScrollView.menuOut = false;
	}

	private void open() throws Exception {
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// 200 ms of looper time lets posted work finish before the map view is looked up and
		// queried.
		Host.run(200);
		view = (MapView) map.findViewById(R.id.map);
	}

	/** Taps the map at x,y as a finger does; returns the callout shown then, or null. */
	private View tap(double x, double y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
		return view.getChildCount() == 0 ? null : view.getChildAt(view.getChildCount() - 1);
	}

	/**
	 * Taps the marker of a mall dx pixels right of its point, checks the callout's picture and taps
	 * the callout; returns the screen opened.
	 */
	private String openMall(GraphicsLayer layer, String mallId, int dx, int picture) {
		// Every graphic whose mallid matches is tapped. The started activity is read once after
		// the loop, so if nothing matched, getNextStartedActivity returns null.
		for (int id : layer.getGraphicIDs()) {
			if (mallId.equals(layer.getGraphic(id).getAttributeValue("mallid"))) {
				Point p = view.toScreenPoint((Point) layer.getGraphic(id).getGeometry());
				View callout = tap(p.getX() + dx, p.getY());
				ImageView photo = (ImageView) callout.findViewById(R.id.family_photo);
				// The callout's picture is identified by the drawable resource it was created
				// from.
				assertEquals(picture, shadowOf(photo.getDrawable()).getCreatedFromResId());
				callout.performClick();
				assertEquals(mallId, Data.MALL_ID);
			}
		}
		return shadowOf(map).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void markersOpenTheirMalls() throws Exception {
		open();
		// The graphics layer is a private field, so it is read by reflection; renaming that field
		// breaks this test.
		Field f = MapActivity.class.getDeclaredField("mGraphicsLayer");
		f.setAccessible(true);
		GraphicsLayer layer = (GraphicsLayer) f.get(map);
		assertEquals(5, layer.getGraphicIDs().length);
		for (int id : layer.getGraphicIDs()) {
			Point p = view.toScreenPoint((Point) layer.getGraphic(id).getGeometry());
			// Each marker must lie strictly inside the view, so the starting extent shows all five
			// malls.
			assertTrue(p.getX() > 0 && p.getX() < view.getWidth() && p.getY() > 0 && p.getY() < view.getHeight());
		}
		// The top-right corner holds no marker, so a tap there must show no callout.
		assertNull(tap(view.getWidth() - 5, 5));
		// marker 7, drawn over marker 6, leaves its left edge free
		assertEquals(GardenBActivity.class.getName(), openMall(layer, "6", -30, R.drawable.activity_map_building_successfully_building));
		assertEquals(GardenDActivity.class.getName(), openMall(layer, "10", 0, R.drawable.activity_map_building_service_building));

		map.findViewById(R.id.activity_map_view_btn_build_list).performClick();
		assertEquals(ListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Opening the building list also finishes the map screen.
		assertTrue(map.isFinishing());
	}

	@Test
	public void cacheUnpackedOnlyIntoANearlyEmptyFolder() throws Exception {
		File layer = new File(Environment.getExternalStorageDirectory(), "arcgis/layer");
		File conf = new File(layer, "conf.xml");
		// The layer folder must be absent before the first open, so the first unpacking starts
		// from nothing.
		assertFalse(layer.exists());
		open();
		// After the first open, the cache is unpacked (conf.xml and tiles/readme.txt) and the
		// cache.zip archive is not left in the folder.
		assertTrue(conf.isFile() && new File(layer, "tiles/readme.txt").isFile());
		assertFalse(new File(layer, "cache.zip").exists());
		assertTrue(conf.delete());
		open(); // two entries left: unpacked again
		assertTrue(conf.isFile());
		assertTrue(conf.delete() && new File(layer, "a").createNewFile());
		open(); // three entries: left alone
		assertFalse(conf.exists());
	}
}
