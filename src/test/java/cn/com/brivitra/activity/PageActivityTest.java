/*
 * Tests the shop detail screen and the full-image screen against the servers. open launches the
 * detail for a shop id and waits until no thread of a class nested in the titlebar activity is
 * alive. It then runs the looper once more, so the answer posted back to the main thread is on
 * screen. fields joins the five FIELDS views with '|' so one assertion covers the whole display.
 * click returns the intent a button started, or null, and assertMallScreen checks the mall
 * screen's class and its bundle. setUp sets mall id 6, which the position button is expected to
 * change.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivitra.tools.Data;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
	/**
	 * fields reads the views in this order, so expected strings must list their values in the same
	 * order.
	 */
	private static final int[] FIELDS = { R.id.activity_detail_page_layout_scrollview_layout_name,
			R.id.activity_detail_page_layout_scrollview_layout_address, R.id.activity_detail_page_layout_scrollview_layout_phone,
			R.id.activity_detail_page_layout_scrollview_layout_web_content, R.id.activity_detail_page_layout_scrollview_intro_content };

	@Before
	public void setUp() throws Exception {
		Host.startServers();
		Data.MALL_ID = "6";
	}

	/** Opens the detail of a shop and waits until its fetch has ended and its answer was handled. */
	private static PageActivity open(String shopid) throws Exception {
		PageActivity page = Host.launch(new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
				.putExtra("shopid", shopid));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The class-name prefix matches any nested or anonymous class of that activity;
				// one such live thread keeps the wait going.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getClass().getName().startsWith("com.ixvolix.macromap.TitlebarActivity$")) {
						return false;
					}
				}
				return true;
			}
		}, 10000));
		// Even with a zero timeout, waitFor idles the looper for 50 ms and runs services at least
		// once, handling what the finished thread posted.
		Host.run(0);
		return page;
	}

	private static String text(PageActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Name|address|phone|website|introduction as shown. */
	private static String fields(PageActivity page) {
		StringBuilder shown = new StringBuilder();
		for (int id : FIELDS) {
			// The first value gets no separator, so five fields give four bars.
			shown.append(shown.length() == 0 ? "" : "|").append(text(page, id));
		}
		return shown.toString();
	}

	private static Intent click(PageActivity page, int button) {
		page.findViewById(button).performClick();
		// Returns null when the click started nothing; the unknown-shop and empty-phone checks
		// rely on this.
		return shadowOf(page).getNextStartedActivity();
	}

	private static Intent position(PageActivity page) {
		return click(page, R.id.activity_detail_page_layout_scrollview_layout_position_button);
	}

	private static void assertMallScreen(Intent intent, Class<?> screen, String shopid, String floorid) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Bundle bundle = intent.getBundleExtra("bundle");
		assertEquals(shopid, bundle.getString("shopid"));
		assertEquals(floorid, bundle.getString("floorid"));
		// The json must contain the shop id as a bare number, e.g. "id":514 for shop 514.
		assertTrue(bundle.getString("json").contains("\"id\":" + shopid));
	}

	@Test
	public void shopDetailForTwoShopsAndAnUnknownOne() throws Exception {
		PageActivity page = open("514");
		assertEquals("店铺详情", text(page, R.id.head_center_text));
		assertEquals("飞跃运动 Sprint|1层102|022-23301514|http://sprint.example|跑鞋与运动装备。", fields(page));
		ViewPager pager = (ViewPager) page.findViewById(R.id.activity_detail_layout_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, pager.getChildCount());
		assertTrue(page.findViewById(R.id.activity_detail_layout_indicator).isShown());
		Intent call = click(page, R.id.activity_detail_page_layout_scrollview_layout_phone_button);
		// Action and data are joined so one comparison checks both; the shown phone number becomes
		// the tel: URI.
		assertEquals(Intent.ACTION_CALL + " tel:022-23301514", call.getAction() + " " + call.getData());
		assertEquals(FullImageActivity.class.getName(),
				click(page, R.id.activity_detail_page_layout_scrollview_layout_photo_button).getComponent().getClassName());
		// Shop 514 opens floor 19 of the GardenA screen; the same click switches the mall id from
		// 6 to 5 and finishes the detail screen.
		assertMallScreen(position(page), GardenAActivity.class, "514", "19");
		assertEquals("5", Data.MALL_ID);
		assertTrue(page.isFinishing());

		page = open("801");
		assertEquals("喜茶坊|1层101|022-23304801|http://joytea.example|芝士奶盖茶。", fields(page));

		// An unknown id leaves every field at the loading text, its buttons start nothing, and the
		// mall id keeps the 5 set by the earlier position click.
		page = open("999");
		String loading = page.getString(R.string.loading);
		assertEquals(loading + "|" + loading + "|" + loading + "|" + loading + "|" + loading, fields(page));
		assertNull(click(page, R.id.activity_detail_page_layout_scrollview_layout_phone_button));
		assertNull(position(page));
		assertFalse(page.isFinishing());
		assertEquals("5", Data.MALL_ID);
	}

	@Test
	public void emptyFieldsShowTheirFallbacksAndNoNumberIsDialled() throws Exception {
		PageActivity page = open("522");
		// A shop with empty fields shows a fallback text for each one, and its phone button starts
		// no call.
		assertEquals("星空KTV|1层110|空|暂无|敬请期待", fields(page));
		assertNull(click(page, R.id.activity_detail_page_layout_scrollview_layout_phone_button));
	}

	@Test
	public void missingFloorIdFallsBackToFlooorId() throws Exception {
		// Shop 524 still opens floor 19, so the floor is taken from another key when floorid is
		// missing.
		assertMallScreen(position(open("524")), GardenAActivity.class, "524", "19");
	}

	@Test
	public void panoramaUnderTitlebarClosesByItsFirstChild() throws Exception {
		FullImageActivity full = Host.launch(new Intent(RuntimeEnvironment.getApplication(), FullImageActivity.class));
		// The titlebar must be the first child of its column, with the image as the second.
		ViewGroup titlebar = (ViewGroup) full.findViewById(R.id.titlebar);
		ViewGroup column = (ViewGroup) titlebar.getParent();
		assertEquals(titlebar, column.getChildAt(0));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the raw image's size, so the test can check that the shown
		// bitmap is not scaled.
		BitmapFactory.decodeStream(full.getResources().openRawResource(R.raw.ladybug_panoramic1), null, size);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) column.getChildAt(1)).getDrawable();
		assertEquals(size.outWidth + "x" + size.outHeight, shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight());
		assertFalse(full.isFinishing());
		// The titlebar's first child acts as the close control.
		titlebar.getChildAt(0).performClick();
		assertTrue(full.isFinishing());
	}
}
