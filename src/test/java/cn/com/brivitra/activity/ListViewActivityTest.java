package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivitra.tools.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J8: the shop list of a mall: pages, keyword search, category wheel, all-shops mode, shop detail. */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.startServers();
		// Every test starts from mall 5; the category test overrides it.
		Data.MALL_ID = "5";
	}

	/** The shop ids the list holds, in order (without the header and footer rows). */
	private static List<String> ids(ListView list) {
		// Header and footer rows make the adapter a HeaderViewListAdapter; only the wrapped one
		// holds data rows, each a map with listview_id.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add((String) ((Map<?, ?>) adapter.getItem(i)).get("listview_id"));
		}
		return ids;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// 10 s of real time per wait; a timeout fails the test.
		assertTrue(Host.waitFor(done, 10000));
	}

	private static boolean loaded() {
		// Loading is over when no dialog was shown or the latest one has closed.
		return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void pagesSearchAndOpenShop() throws Exception {
		final ListViewActivity a = Host.launch(new Intent(app, ListViewActivity.class));
		final ListView list = (ListView) a.findViewById(R.id.activity_listview_layout_listview);
		// One page is 20 rows, starting with shop 501.
		await(() -> ids(list).size() == 20);
		assertEquals("501", ids(list).get(0));
		// hideTitle hid the window's title, not the content
		assertTrue(list.isShown());
		assertTrue(Host.texts(a).containsAll(Arrays.asList("金拱汉堡", "B1")));

		// the load-more footer brings the next page below the first
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		// The second page adds 4 rows: 24 in all, with shops 520 and 524 at indexes 19 and 23.
		await(() -> ids(list).size() == 24);
		assertEquals(Arrays.asList("520", "524"), Arrays.asList(ids(list).get(19), ids(list).get(23)));

		// Enter searches; shop 510 has no show_name and shows its English name
		EditText search = (EditText) a.findViewById(R.id.titlebar_back_title_search_layout_title);
		search.setText("coffee");
		// The listener gets actionId IME_NULL, as from Enter, not IME_ACTION_SEARCH.
		search.onEditorAction(EditorInfo.IME_NULL);
		// Requiring the dialog closed keeps the old rows from being checked as the result.
		await(() -> loaded() && ids(list).equals(Arrays.asList("501", "506", "510")) && Host.texts(a).contains("Corner Coffee"));

		// one header row: position = data index + 1
		shadowOf(list).performItemClick(3);
		// Position 3 is data index 2, the third result, shop 510.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("510", page.getStringExtra("shopid"));

		search.setText("xyz");
		// The search button runs the same search; no match leaves the list empty, not holding the
		// earlier rows.
		a.findViewById(R.id.titlebar_back_title_search_layout_search).performClick();
		await(() -> loaded() && ids(list).isEmpty());
	}

	@Test
	public void categoryWheelInAllShopsMode() throws Exception {
		// opened from mall 10's screens, the first page still lists every mall's shops
		Data.MALL_ID = "10";
		// ALL only has to be present; its value is empty.
		final ListViewActivity a = Host.launch(new Intent(app, ListViewActivity.class).putExtra(ListViewActivity.ALL, ""));
		final ListView list = (ListView) a.findViewById(R.id.activity_listview_layout_listview);
		final WheelView wheel = (WheelView) a.findViewById(R.id.category_wheel);
		// Four wheel children, one per category checked below.
		await(() -> loaded() && ids(list).size() == 20 && wheel.getChildCount() == 4);
		assertEquals("501", ids(list).get(0));

		TextView title = (TextView) a.findViewById(R.id.category_titile);
		title.performClick();
		// indexOfSubList needs the four names adjacent and in this order.
		assertTrue(Collections.indexOfSubList(Host.texts(a), Arrays.asList("所有", "餐饮", "购物", "娱乐")) >= 0);

		// picking 娱乐 (id 3) searches that category in every mall (&fromall=1)
		wheel.getChildAt(3).performClick();
		// Exactly these five rows, so the category result replaces the first page rather than
		// extending it.
		await(() -> loaded() && ids(list).equals(Arrays.asList("520", "521", "522", "901", "1002")));
		assertEquals("娱乐", title.getText().toString());
		// GONE, so the closed panel takes no space.
		assertEquals(View.GONE, a.findViewById(R.id.wheel_view_group).getVisibility());
	}
}
