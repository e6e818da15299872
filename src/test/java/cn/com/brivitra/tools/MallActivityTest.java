/*
 * Checks the mall id to screen mapping: ids 5 to 10 pick their own screens, other integers fall
 * back to GardenAActivity, and text that is not a plain integer throws NumberFormatException.
 */
package cn.com.brivitra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.brivitra.activity.CenterActivity;
import cn.com.brivitra.activity.GardenAActivity;
import cn.com.brivitra.activity.GardenBActivity;
import cn.com.brivitra.activity.GardenCActivity;
import cn.com.brivitra.activity.GardenDActivity;
import cn.com.brivitra.activity.StreetActivity;

import org.junit.Test;

public class MallActivityTest {

	@Test
	public void mallScreenByMallId() {
		// Ids 11, 0 and -3 have no screen of their own and get GardenAActivity.
		String[] ids = { "5", "6", "7", "8", "9", "10", "11", "0", "-3" };
		Class<?>[] screens = { GardenAActivity.class, GardenBActivity.class, GardenCActivity.class, StreetActivity.class,
				CenterActivity.class, GardenDActivity.class, GardenAActivity.class, GardenAActivity.class, GardenAActivity.class };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], screens[i], Data.getMallActivity(ids[i]));
		}
		// Letters, an empty string, a leading space and null all throw NumberFormatException
		// rather than falling back.
		for (String bad : new String[] { "abc", "", " 6", null }) {
			try {
				Data.getMallActivity(bad);
				fail("accepted " + bad);
			} catch (NumberFormatException expected) {
			}
		}
	}
}
