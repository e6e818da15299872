/*
 * Drives the older shop list screen against Host's servers for mall 5, using await() to poll each
 * state. It checks a first page of 20 rows, and a next page of 4 loaded once the list rests
 * scrolled to its end. It then checks a keyword search, a row click that starts PageActivity with
 * the shop id, Enter searching with empty text and that search's own next page, a search with no
 * matches, and the back button finishing the screen. rows() and id() count past header and footer
 * rows.
 */
package cn.com.brivitra.activitybak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.brivitra.activity.Host;
import cn.com.brivitra.activity.PageActivity;
import cn.com.brivitra.activity.R;
import cn.com.brivitra.tools.Data;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8b: the older shop list: pages (scrolled to the end: the next page), keyword search, shop detail, back. */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
	@Test
	public void pagesSearchOpenShopAndBack() throws Exception {
		Host.startServers();
		Data.MALL_ID = "5";
		Application app = RuntimeEnvironment.getApplication();
		// Host.launch starts the screen from the intent and returns it.
		ListViewActivity a = Host.launch(new Intent(app, ListViewActivity.class));
		final ListView list = (ListView) a.findViewById(R.id.activity_listview_layout_listview);
		// The child count check also waits until rows are laid out, which stopAtEnd's scrolling
		// needs.
		await(() -> rows(list) == 20 && list.getChildCount() > 1);

		// scrolled to the end, the list loads the next page
		stopAtEnd(list);
		// 20 + 4 = 24 rows; the last is shop 524.
		await(() -> rows(list) == 24);
		assertEquals("524", id(list, 23));

		EditText search = (EditText) a.findViewById(R.id.titlebar_back_title_search_layout_title);
		search.setText("coffee");
		a.findViewById(R.id.titlebar_back_title_search_layout_search).performClick();
		// childCount equal to getCount means every row, header included, has been laid out.
		await(() -> rows(list) == 3 && list.getChildCount() == list.getCount());
		assertEquals(Arrays.asList("501", "506", "510"), Arrays.asList(id(list, 0), id(list, 1), id(list, 2)));
		// the shared layout's list has a header row: shop 510 is at position 3
		shadowOf(list).performItemClick(3);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("510", page.getStringExtra("shopid"));

		// Enter searches from the first match, and the end of the results loads the search's next page
		search.setText("");
		// Empty text searches everything, so the first page ends at shop 520.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> rows(list) == 20 && id(list, 19).equals("520"));
		stopAtEnd(list);
		await(() -> rows(list) == 24);
		assertEquals("524", id(list, 23));

		search.setText("xyz");
		a.findViewById(R.id.titlebar_back_title_search_layout_search).performClick();
		// No shop matches "xyz", so no rows remain besides header and footer.
		await(() -> rows(list) == 0 && list.getChildCount() == list.getCount());

		a.findViewById(R.id.titlebar_back_title_search_layout_back).performClick();
		assertTrue(a.isFinishing());
	}

	private static void stopAtEnd(final ListView list) throws Exception {
		// Selecting the second-last row brings the last one into view.
		list.setSelection(list.getCount() - 2);
		await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// The idle scroll state is delivered by hand to the list's own scroll listener, after the
		// last row is visible.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static int rows(ListView list) {
		// Counts shop rows only, leaving out header and footer rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String id(ListView list, int i) {
		// Each item is a Map keyed by "listview_id"; the index is shifted past the header rows.
		return (String) ((Map<?, ?>) list.getItemAtPosition(i + list.getHeaderViewsCount())).get("listview_id");
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Fails the test if the condition is not met within Host.waitFor's limit of 10000.
		assertTrue(Host.waitFor(done, 10000));
	}
}
