/*
 * Checks that the shop list parser turns each shop's name and floor into a ShopListData, keeps the
 * shops before the first one without a floor, and yields an empty list for empty, keyless,
 * non-JSON or null input.
 */
package cn.com.brivitra.tools;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class JsonAnalyzingShopListTest {

	/**
	 * Joins each parsed shop as "name@address;", the address holding the shop's floor.
	 */
	private static String rows(String json) {
		StringBuilder rows = new StringBuilder();
		for (ShopListData shop : JsonAnalyzingShopList.getShopListJsonList(json)) {
			rows.append(shop.getShop_list_name()).append('@').append(shop.getShop_list_address()).append(';');
		}
		return rows.toString();
	}

	@Test
	public void namesAndFloorsUpToABrokenShop() {
		// A numeric floor 19 is read like "18"; the third shop has no floor, so it and every later
		// shop are dropped, while an extra key such as show_name is ignored.
		assertEquals("云端咖啡@18;米家@19;", rows("{\"shops\":[{\"name\":\"云端咖啡\",\"floor\":\"18\",\"show_name\":\"x\"},"
				+ "{\"name\":\"米家\",\"floor\":19},{\"name\":\"喜茶坊\"},{\"name\":\"星空\",\"floor\":\"11\"}]}"));
		// An empty array, a missing "shops" key, text that is not JSON and null all give no shops
		// rather than an exception.
		assertEquals("", rows("{\"shops\":[]}"));
		assertEquals("", rows("{\"total\":0}"));
		assertEquals("", rows("not json"));
		assertEquals("", rows(null));
	}
}
