/*
 * Checks the shop list URL builders: the page size goes in as count and the offset as start, and
 * the keywords and then the category id are added as query parameters.
 */
package cn.com.brivitra.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop list URLs: paging, keywords URL-encoded as UTF-8 (Chinese, spaces), category id. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Test
	public void shopListUrls() {
		String base = "http://mallapi.example/mall/5/shops?count=20&start=40";
		assertEquals(base, Data.getRequestUrlShopListByMall("5", 20, 40));
		// The two Chinese characters become six percent-escaped UTF-8 bytes, and the space becomes
		// '+'.
		assertEquals(base + "&keywords=%E5%92%96%E5%95%A1+bar",
				Data.getRequestUrlShopListByMallByKeyWords("5", 20, 40, "咖啡 bar"));
		// An empty keyword is still sent, as an empty parameter before categoryid.
		assertEquals(base + "&keywords=&categoryid=3",
				Data.getRequestUrlShopListCategoryByMallByKeyWords("5", 20, 40, "", "3"));
	}
}
