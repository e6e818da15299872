/*
 * Shows a paged, searchable list of one mall's shops and opens a shop's page when a row is tapped.
 * onCreate builds the views and loads the first page. Stopping a scroll with the last row visible
 * calls loadingData for the next page, and the search button or the keyboard search action
 * restarts at offset 0 with the typed text. Each fetch shows a progress dialog and hands
 * downloadJson a callback that parses the reply with getData into the shared row list, advances
 * the matching offset by 20 and posts message 1 so that handleMessage refreshes the adapter and
 * closes the dialog. Once keywords is set, scroll loads continue that search instead of the plain
 * listing.
 */
package cn.com.brivitra.activitybak;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivitra.activity.PageActivity;
import cn.com.brivitra.activity.R;
import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.Dialog;
import cn.com.brivitra.tools.ListViewAdapter;

import com.ixvolix.macromap.TitlebarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewActivity extends TitlebarActivity implements AbsListView.OnScrollListener, View.OnClickListener,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
	private ImageButton titlebar_back_title_search_layout_back;// 返回按钮
	private EditText titlebar_back_title_search_layout_title;// 搜索框
	private ImageButton titlebar_back_title_search_layout_search;// 搜索按钮
	private ListView activity_listview_layout_listview;// listview初始化
	private ListViewAdapter listview_adapter;

	/**
	 * One list instance shared with the adapter from initViews onward; getData appends to it and
	 * onItemClick reads rows from it by position.
	 */
	private List<HashMap<String, Object>> listview_arraylist_all_items;// 所有数据
	/**
	 * After a search this points at the same list object as listview_arraylist_all_items, because
	 * getData returns that shared list.
	 */
	private List<HashMap<String, Object>> listview_arraylist_all_items_search;// 搜索出来的数据
	private Intent activity_listview_intent;

	private String mall_id = Data.MALL_ID;// 商场id
	private int listview_one_page_count_data = 20;// 每次加载20条数据
	/**
	 * Advanced by 20 after each unfiltered load and never reset, so the plain listing resumes
	 * where it stopped.
	 */
	private int listview_n_page_first_data = 0;// listview第一次加载数据的下标
	/**
	 * Reset to 0 by each new search and advanced by 20 after each page of that search.
	 */
	private int listview_n_page_first_data_search = 0;// listview第一次加载数据的下标
	/**
	 * Stays null until the first search; loadingData uses null versus non-null to choose the URL
	 * and the offset. Even an empty search box makes it non-null.
	 */
	private String keywords;// 关键字

	private String request_url_shop_list_by_mall;// 商场店铺列表请求url
	private String request_url_shop_list_by_mall_by_keywords;
	private Dialog toolsDialog;
	/**
	 * Set to the most recent non-null reply passed to getData.
	 */
	JSONObject jsonObject;
	/**
	 * onScroll sets these two; when they are equal, the last row is on screen.
	 */
	int lastindex = 0;
	int totalcount = 0;
	/**
	 * Runs on the main thread. It refreshes the list and closes the loading dialog after any fetch
	 * posts message 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				listview_adapter.notifyDataSetChanged();
				// 关闭进度条
				toolsDialog.shutProgressDialogLoading(ListViewActivity.this);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		if (R.id.titlebar_back_title_search_layout_back == v.getId()) {
			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before finish so it does not stay up over the previous
			// screen.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// 完结当前activity
			finish();
		} else if (R.id.titlebar_back_title_search_layout_search == v.getId()) {
			toolsDialog.initProgressDialogLoading(this);
			keywords = titlebar_back_title_search_layout_title.getText().toString();
			// A new search starts from its first page.
			listview_n_page_first_data_search = 0;
			// The URL is built with offset 0, so the request always starts at the first matching
			// shop.
			request_url_shop_list_by_mall_by_keywords = Data.getRequestUrlShopListByMallByKeyWords(mall_id,
					listview_one_page_count_data, listview_n_page_first_data_search, keywords);
			downloadJson(request_url_shop_list_by_mall_by_keywords, new Runnable() {
				@Override
				public void run() {
					// Clearing the shared list first makes the search rows replace the old ones,
					// since getData appends into whatever the list already holds.
					listview_arraylist_all_items.clear();
					listview_arraylist_all_items_search = getData(getJson(request_url_shop_list_by_mall_by_keywords));
					listview_adapter.addListViewAdapterArrayList(listview_arraylist_all_items_search);
					android.os.Message message = new android.os.Message();
					message.what = 1;
					handler.sendMessage(message);
					// After this the offset is 20, so the next scroll load asks for start=20 of
					// the same search.
					listview_n_page_first_data_search += listview_one_page_count_data;
				}

			});

		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Same flow as the search button, started by the keyboard's search key instead.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			toolsDialog.initProgressDialogLoading(this);
			keywords = titlebar_back_title_search_layout_title.getText().toString();
			listview_n_page_first_data_search = 0;
			request_url_shop_list_by_mall_by_keywords = Data.getRequestUrlShopListByMallByKeyWords(mall_id,
					listview_one_page_count_data, listview_n_page_first_data_search, keywords);
			downloadJson(request_url_shop_list_by_mall_by_keywords, new Runnable() {
				@Override
				public void run() {
					listview_arraylist_all_items.clear();
					listview_arraylist_all_items_search = getData(getJson(request_url_shop_list_by_mall_by_keywords));
					listview_adapter.addListViewAdapterArrayList(listview_arraylist_all_items_search);
					android.os.Message message = new android.os.Message();
					message.what = 1;
					handler.sendMessage(message);
					listview_n_page_first_data_search += listview_one_page_count_data;
				}

			});
		}
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts the list's header rows before the shared list's rows, so it is only
		// valid while that list matches the adapter's rows.
		String shopid = (String) listview_arraylist_all_items.get(position - activity_listview_layout_listview.getHeaderViewsCount()).get("listview_id");
		// 打开选定商户的页面
		Intent intent = new Intent(this.getBaseContext(),PageActivity.class);
		// Concatenating with an empty string turns a null id into the text "null" instead of
		// passing null.
		intent.putExtra("shopid","" + shopid);
		this.startActivity(intent);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 日志
		Log.v("log", "Scroll>>>first: " + firstVisibleItem + ", visible: " + visibleItemCount + ", total: "
				+ totalItemCount);
		// One past the last visible row: a first row of 10 with 8 visible gives 18, which equals a
		// total of 18 when the bottom row is shown.
		lastindex = firstVisibleItem + visibleItemCount;
		totalcount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// when stop, load more
		if (scrollState == SCROLL_STATE_IDLE) {
			// Another page is requested only when scrolling has stopped and the last row is
			// visible. An empty page leaves the bottom still visible, so the next stop there sends
			// another request at the advanced offset.
			if (totalcount == lastindex) {
				loadingData();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		// 隐藏标题
		hideTitle();
		initViews();
		loadingData();
	}

	/**
	 * json 解析到 ArrayList 数据中
	 */
	private List<HashMap<String, Object>> getData(JSONObject json) {
		// A null reply leaves the list unchanged and still returns it.
		if (json != null) {
			jsonObject = json;
			// A non-null reply is expected to carry a "shops" array; optJSONArray returns null
			// when that key is absent or is not an array.
			JSONArray shops = json.optJSONArray("shops");
			
            for (int i = 0; i < shops.length(); i++) {  
            	JSONObject item = shops.optJSONObject(i);  
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("listview_logo", R.drawable.icon_logo);
                
                String name = item.optString("show_name"); 
                // optString returns an empty string for a missing key, so the isEmpty test decides
                // when english_name is used.
                if(name == null || name.isEmpty() ){
                	name =  item.optString("english_name"); 
                }
                map.put("listview_name", name);
            	map.put("listview_address", item.optString("floor"));
            	map.put("listview_id", item.optString("id"));
				// Rows go into the shared list, not a fresh one, so the returned list holds every
				// row loaded so far.
				listview_arraylist_all_items.add(map);
            }
		}
		return listview_arraylist_all_items;
	}

	/**
	 * 隐藏标题
	 */
	private void hideTitle() {
		// Walks the window's view tree by fixed positions, from the decor view to its first child
		// and then that child's second child, and hides that last view. The casts assume this
		// layout; another tree shape throws a ClassCastException or a NullPointerException.
		ViewGroup mContainer = (ViewGroup) getWindow().getDecorView();
		ViewGroup mContent = (ViewGroup) mContainer.getChildAt(0);
		ViewGroup mCoordinatorLayout = (ViewGroup) mContent.getChildAt(1);
		mCoordinatorLayout.setVisibility(View.GONE);
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		// 列表所有数据（ArrayList）
		listview_arraylist_all_items = new ArrayList<HashMap<String, Object>>();
		listview_arraylist_all_items_search = new ArrayList<HashMap<String, Object>>();
		// 网络请求初始化
		request_url_shop_list_by_mall = Data.getRequestUrlShopListByMall(mall_id, listview_one_page_count_data,
				listview_n_page_first_data);

		// dialog
		toolsDialog = new Dialog();
		// 搜索框以及后退按钮
		titlebar_back_title_search_layout_back = (ImageButton) findViewById(R.id.titlebar_back_title_search_layout_back);
		titlebar_back_title_search_layout_back.setOnClickListener(this);
		titlebar_back_title_search_layout_title = (EditText) findViewById(R.id.titlebar_back_title_search_layout_title);
		titlebar_back_title_search_layout_title.setOnEditorActionListener(this);
		titlebar_back_title_search_layout_search = (ImageButton) findViewById(R.id.titlebar_back_title_search_layout_search);
		titlebar_back_title_search_layout_search.setOnClickListener(this);
		// 列表初始化
		activity_listview_layout_listview = (ListView) findViewById(R.id.activity_listview_layout_listview);
		// The adapter gets the same list instance that getData fills, so the adapter and the
		// activity share one row store.
		listview_adapter = new ListViewAdapter(this, listview_arraylist_all_items);
		activity_listview_layout_listview.setAdapter(listview_adapter);
		activity_listview_layout_listview.setOnScrollListener(this);
		activity_listview_layout_listview.setOnItemClickListener(this);
	}

	/**
	 * 第一次加载、滑动到底部时加载更多
	 */
	private void loadingData() {
		toolsDialog.initProgressDialogLoading(this);
		// The URL is rebuilt from the current offset before the fetch. The first call uses
		// offset 0. After page one, the offset is 20, so the next request is count=20&start=20.
		// After a search, the next page of that search is loaded instead.
		request_url_shop_list_by_mall = keywords == null ? Data.getRequestUrlShopListByMall(mall_id,
				listview_one_page_count_data, listview_n_page_first_data) : Data.getRequestUrlShopListByMallByKeyWords(mall_id,
				listview_one_page_count_data, listview_n_page_first_data_search, keywords);
		downloadJson(request_url_shop_list_by_mall, new Runnable() {
			@Override
			public void run() {
				// getData returns the shared list itself, so the field keeps pointing at the
				// adapter's list.
				listview_arraylist_all_items = getData(getJson(request_url_shop_list_by_mall));
				listview_adapter.addListViewAdapterArrayList(listview_arraylist_all_items);
				// The keywords test picks the offset that matches the URL chosen above.
				if (keywords == null) {
					listview_n_page_first_data += listview_one_page_count_data;
				} else {
					listview_n_page_first_data_search += listview_one_page_count_data;
				}
				android.os.Message message = new android.os.Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		});

	}
}
