/*
 * Exercises the indoor mall map views with native graphics. Each test launches a mall screen and
 * waits with loaded until the map's floor id and point list contain a named shop. It then draws
 * the map into a bitmap so the shops are placed and getPoi can be probed pixel by pixel. Touches
 * are built as raw MotionEvents to pinch, drag and tap, and popup reads the shop-name view after
 * drawing. setUp starts the servers and empties the map cache folder, so no test finds map files
 * left by an earlier one; the last drawn bitmap stays in shot for colour sampling.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.brivitra.tools.Data;

import com.ixvolix.macromap.CopyOfMacroMap;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J11 and J14: the indoor mall maps and their colours from the copied configure.json. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallMapTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the last bitmap made by draw; colour samples it, so shop must run before colour for
	 * the same map state.
	 */
	private Bitmap shot;

	@Before
	public void setUp() throws Exception {
		Host.startServers();
		File[] cached = new File(Environment.getExternalStorageDirectory(), "Palmap/MacroMap").listFiles();
		// listFiles returns null when the folder does not exist yet, which the loop condition
		// covers.
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
	}

	@Test
	public void gardenAShowsDefaultFloorZoomsDragsPopsUpShopAndSwitchesFloor() throws Exception {
		Data.MALL_ID = "5";
		Activity a = Host.launch(new Intent(app, GardenAActivity.class));
		CopyOfMacroMap map = map(a);
		assertTrue(loaded(map, "19", "丝语美妆"));
		// The floor spinner is the first child of the map's first child.
		Spinner floors = (Spinner) ((ViewGroup) map.getChildAt(0)).getChildAt(0);
		assertTrue(Host.texts(a).contains("天和·新乐汇商业街"));
		assertTrue(Host.texts(a).contains("天和·新乐汇商业街 —— 1F"));
		assertEquals("天和·新乐汇商业街 —— B1", floors.getItemAtPosition(0).toString());

		Rect shop = shop(map, "丝语美妆");
		float x = map.getWidth() / 2, y = map.getHeight() / 2;
		touch(map, MotionEvent.ACTION_DOWN, x - 20, y);
		// Pointer index 1 is shifted into the action's index bits (1 << 8), making this a second
		// finger going down. The fingers then move from 40 px apart to 80 px apart, doubling their
		// spread.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x - 20, y, x + 20, y);
		touch(map, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
		touch(map, MotionEvent.ACTION_POINTER_UP | 1 << 8, x - 40, y, x + 40, y);
		touch(map, MotionEvent.ACTION_UP, x - 40, y);
		Rect zoomed = shop(map, "丝语美妆");
		// The spread doubled from 40 to 80 px, so the shop should roughly double in width; 1.8
		// leaves room for rounding.
		assertTrue(zoomed.width() > shop.width() * 1.8);
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_MOVE, x + 40, y);
		touch(map, MotionEvent.ACTION_UP, x + 40, y);
		shop = shop(map, "丝语美妆");
		// A one-finger drag 40 px to the right must move the shop's centre by 40 px, within 2 px.
		assertEquals(zoomed.centerX() + 40, shop.centerX(), 2);

		// A down and up at the same point with no move in between is a tap on the shop's centre.
		touch(map, MotionEvent.ACTION_DOWN, shop.centerX(), shop.centerY());
		touch(map, MotionEvent.ACTION_UP, shop.centerX(), shop.centerY());
		assertEquals("丝语美妆", popup(a, map));
		a.findViewById(R.id.shop_more).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("518", next.getStringExtra("shopid"));
		a.findViewById(R.id.shop_share).performClick();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		// Sharing goes through a chooser, and the intent it wraps carries the shop name as its
		// text.
		assertEquals("丝语美妆", ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Position 0 is the B1 item checked above; selecting it must load floor 18 and leave no
		// popup showing.
		floors.setSelection(0);
		assertTrue(loaded(map, "18", "千味拉面"));
		assertNull(popup(a, map));
	}

	@Test
	public void streetOpenedFromShopDetailMarksShopThenSwitchesFloor() throws Exception {
		Data.MALL_ID = "5";
		// Starts from the shop detail screen, whose position button should open the street map
		// with that shop marked.
		final Activity page = Host.launch(new Intent(app, PageActivity.class).putExtra("shopid", "803"));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Host.texts(page).contains("捞派火锅");
			}
		}, 10000));
		page.findViewById(R.id.activity_detail_page_layout_scrollview_layout_position_button).performClick();
		// follow launches the activity the click started, which must be the street screen.
		Activity a = Host.follow();
		assertTrue(a instanceof StreetActivity);
		assertTrue(Host.texts(a).contains("天和·新乐汇"));
		CopyOfMacroMap map = map(a);
		assertTrue(loaded(map, "12", "捞派火锅"));
		assertEquals("捞派火锅", popup(a, map));

		((Spinner) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).setSelection(0);
		assertTrue(loaded(map, "11", "西西书店 Books"));
		Rect shop = shop(map, "西西书店 Books");
		touch(map, MotionEvent.ACTION_DOWN, shop.centerX(), shop.centerY());
		touch(map, MotionEvent.ACTION_UP, shop.centerX(), shop.centerY());
		assertEquals("西西书店 Books", popup(a, map));
	}

	@Test
	public void configureFileIsCopiedAtStartAndColoursTheShops() throws Exception {
		InputStream asset = app.getAssets().open("configure.json");
		File copy = new File(Environment.getExternalStorageDirectory(), "Palmap/configure.json");
		// Each whole stream is read as one UTF-8 token (delimiter \A), so the asset and the copy
		// are compared as full texts. The copy must already exist when this test begins, before
		// any mall screen is launched.
		assertEquals(new Scanner(asset, "UTF-8").useDelimiter("\\A").next(), new Scanner(copy, "UTF-8").useDelimiter("\\A").next());
		Data.MALL_ID = "5";
		CopyOfMacroMap map = map(Host.launch(new Intent(app, GardenAActivity.class)));
		assertTrue(loaded(map, "19", "丝语美妆"));
		// The expected fill colours are opaque ARGB ints; colour takes the dominant pixel inside
		// the shop, away from its border and name.
		assertEquals(0xffc8e6c9, colour(shop(map, "丝语美妆")));
		assertEquals(0xfffff5d7, colour(shop(map, "优衣坊")));
	}

	private static CopyOfMacroMap map(Activity a) {
		// The map view is the first child of the content frame.
		return (CopyOfMacroMap) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean loaded(final CopyOfMacroMap map, final String floor, final String shop) throws Exception {
		return Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The floor check is part of the loop condition, so a wrong floor returns false at
				// once; the point list is read again on each poll.
				for (int i = 0; floor.equals(map.getFloorid()) && i < map.getPoiList().length; i++) {
					if (shop.equals(map.getPoiList()[i].mName)) {
						return true;
					}
				}
				return false;
			}
		}, 10000);
	}

	/** Draws the map (which places its shops) and returns where the named shop is on screen. */
	private Rect shop(CopyOfMacroMap map, String name) {
		draw(map);
		Rect r = new Rect();
		// Every pixel is probed, so the result is the bounding box of all pixels that hit the
		// shop; a name that is not found gives an empty Rect at 0,0.
		for (int x = 0; x < map.getWidth(); x++) {
			for (int y = 0; y < map.getHeight(); y++) {
				CopyOfMacroMap.Poi poi = map.getPoi(x, y);
				if (poi != null && name.equals(poi.mName)) {
					// Uniting with a 1x1 rect grows the box to cover pixel x,y.
					r.union(new Rect(x, y, x + 1, y + 1));
				}
			}
		}
		return r;
	}

	private void draw(View map) {
		shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
	}

	/** The colour filling most of the last drawn rectangle (not its border or name). */
	private int colour(Rect r) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		// best starts as colour 0 with count 0, so the first sampled colour takes the lead at once
		// unless it is 0 itself.
		int best = 0;
		counts.put(best, 0);
		// A 3 px inset on each side skips the border; a rect less than 7 px wide or high gives no
		// samples and returns 0.
		for (int x = r.left + 3; x < r.right - 3; x++) {
			for (int y = r.top + 3; y < r.bottom - 3; y++) {
				int c = shot.getPixel(x, y);
				counts.put(c, counts.containsKey(c) ? counts.get(c) + 1 : 1);
				// Only a strictly higher count replaces the leader, so on a tie, e.g. two colours
				// with 10 pixels each, the one that reached 10 first stays.
				best = counts.get(c) > counts.get(best) ? c : best;
			}
		}
		return best;
	}

	/** The shop name the popup shows once the map is drawn, or null when it is hidden. */
	private String popup(Activity a, CopyOfMacroMap map) {
		draw(map);
		draw(map);
		TextView name = (TextView) a.findViewById(R.id.shop_display);
		// isShown also needs every ancestor to be visible, so a hidden popup container gives null
		// even when the text view itself is visible.
		return name.isShown() ? name.getText().toString() : null;
	}

	private static void touch(View view, int action, float... xy) {
		// Coordinates come as x,y pairs, so n pairs make n pointers with ids 0 to n-1; an odd
		// trailing value is ignored.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0 and pressure and size are 1; dispatchTouchEvent delivers
		// the event directly, without going through the looper.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
