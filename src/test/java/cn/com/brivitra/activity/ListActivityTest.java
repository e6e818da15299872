/*
 * Checks the building list screen through its clicks. Each of the five pictures must set the
 * static mall id and start its own mall screen. The search field must open the shop list with the
 * all-shops extra, the clear menu item must delete the map cache folder, and the map button must
 * start the map screen. Started intents are taken one at a time from the application's shadow, so
 * each click is matched against the intent it produced.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import cn.com.brivitra.tools.Data;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: the building list opens the five mall maps, the all-shops list and the map; its menu clears the map cache. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	@Test
	public void picturesSearchMapAndClearCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ListActivity a = Host.launch(new Intent(app, ListActivity.class));
		Object[][] pictures = { { R.id.build_list_im_animegarden_a_id, "5", GardenAActivity.class },
				{ R.id.build_list_im_animegarden_b_id, "6", GardenBActivity.class },
				{ R.id.build_list_im_animegarden_c_id, "7", GardenCActivity.class },
				{ R.id.build_list_im_animegarden_office_id, "8", StreetActivity.class },
				{ R.id.build_list_im_tree_control, "10", GardenDActivity.class } };
		for (Object[] p : pictures) {
			// The id is reset to a value no picture uses, so each click must write its own id
			// rather than leave the previous one in place.
			Data.MALL_ID = "x";
			a.findViewById((Integer) p[0]).performClick();
			assertEquals(p[1], Data.MALL_ID);
			assertEquals(((Class<?>) p[2]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}

		a.findViewById(R.id.build_list_menu_im_search_edittext).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.hasExtra(ListViewActivity.ALL));

		File cache = new File(Environment.getExternalStorageDirectory(), "Palmap/MacroMap");
		// A cache folder holding one file is created first, so the later check proves the menu
		// removed the folder together with its contents.
		assertTrue(cache.mkdirs() && new File(cache, "5_18.map").createNewFile());
		shadowOf(a).clickMenuItem(R.id.menu_clear);
		assertFalse(cache.exists());

		a.findViewById(R.id.activity_build_list_btn_map_view).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
