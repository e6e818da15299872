/*
 * Shows a paged, searchable list of shops for one mall, filtered by typed keywords and by a
 * category picked on a wheel popup. genURL builds the request URL from the keywords, category id,
 * page size and offset. loadingData appends the page at the current offset, and searchTarget
 * restarts from offset 0; both report back through the main-looper handler. After each load that
 * sends message 1, the handler advances the offset by one page and rebuilds the URL, so repeated
 * load-more calls walk through the pages in order. The category wheel is filled asynchronously
 * from parallel label and id lists whose index 0 means all categories.
 */
package cn.com.brivitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.ListViewAdapter;
import cn.com.brivitra.tools.SimpleProgressDialog;

import com.ixvolix.macromap.TitlebarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewActivity extends TitlebarActivity implements AbsListView.OnScrollListener, View.OnClickListener,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	/**
	 * Intent extra key; its presence alone, with any value, sets isAll.
	 */
	public static final String ALL = "all";
	/**
	 * Appended to the request URL by genURL while isAll is true.
	 */
	public static final String FROMALL = "&fromall=1";

	private String mall_id = Data.MALL_ID;

	private XListView activity_listview_layout_listview;
	private EditText titlebar_back_title_search_layout_title;
	
	private ImageButton titlebar_back_title_search_layout_search;
	private ListViewAdapter listview_adapter;
	private List<HashMap<String, Object>> listview_arraylist_all_items;

	JSONObject jsonObject;

	private String search_string;// 请求地址
	private String keywords;
	private int listview_one_page_count_data = 20;// 一页请求的数据数量（每页刷新20条）
	private int listview_n_page_first_data = 0;// listview第一次循环引用输据数为0，2次为20,3次为40,...

	private WheelView categoryWheel;
	/**
	 * Id of the selected category; "-1" selects the no-category branches of genURL and matches
	 * index 0 of categoryMesId.
	 */
	private String curCategoryId = "-1";
	private String curCategoryMsg;
	/**
	 * Category ids parallel to the wheel labels: wheel index i maps to categoryMesId.get(i).
	 */
	private List<String> categoryMesId;
	private TextView category_titile;

	/**
	 * Only ever assigned true, so once an intent carries the all extra, every URL built afterwards
	 * gets FROMALL.
	 */
	private boolean isAll = false;

	/** Layout for the wheel to show at the bottom. */
	private View wheelViewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		String all = getIntent().getStringExtra(ALL);
		if (all != null) {
			isAll = true;
		}

		wheelViewGroup = findViewById(R.id.wheel_view_group);
		// Consuming every touch on the popup keeps taps from reaching the list and search bar
		// underneath it.
		wheelViewGroup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Order matters: initViews creates the item list and the first URL before loadingData
		// requests that URL.
		hideTitle();
		initViews();
		initCategory();

		loadingData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimpleProgressDialog.resetByThisContext(this);
		System.gc();
		System.runFinalization();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String all = intent.getStringExtra(ALL);
		if (all != null) {
			isAll = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		System.runFinalization();
	}

	// 生成网络连接地址
	private void genURL() {
		// 查询输入框不为空，执行查询
		if ((keywords != null && !keywords.isEmpty()) || !curCategoryId.equals("-1")) {
			// 如果为查询所有，执行上面链接
			if (curCategoryId.equals("-1")) {
				// Example: empty keywords with category "-1" fall to the plain mall list below;
				// keywords "abc" with category "-1" use this keyword URL; any other category id
				// uses the category URL with the keywords.
				search_string = Data.getRequestUrlShopListByMallByKeyWords(mall_id, listview_one_page_count_data, listview_n_page_first_data,
						keywords);
			} else {
				search_string = Data.getRequestUrlShopListCategoryByMallByKeyWords(mall_id, listview_one_page_count_data, listview_n_page_first_data,
						keywords, curCategoryId);
			}
		}
		// 为空查询全部商铺
		else {
			search_string = Data.getRequestUrlShopListByMall(mall_id, listview_one_page_count_data, listview_n_page_first_data);
		}

		// Applied after every branch, so each kind of request carries the flag.
		if (isAll) {
			search_string = search_string + FROMALL;
		}
	}

	/**
	 * Appends one map per shop to the shared item list and returns that same list, so callers that
	 * assign the result keep the reference given to the adapter; a null json leaves the list
	 * unchanged.
	 */
	private List<HashMap<String, Object>> getData(JSONObject json) {
		if (json != null) {
			jsonObject = json;
			JSONArray shops = json.optJSONArray("shops");
			for (int i = 0; i < shops.length(); i++) {
				JSONObject shop = shops.optJSONObject(i);

				HashMap<String, Object> map = new HashMap<String, Object>();
				// Every row uses the same drawable as its logo.
				map.put("listview_logo", R.drawable.icon_logo);
				// 判断是否有中文名
				String name = shop.optString("show_name");
				// optString yields an empty string for a missing key, so an absent or blank
				// show_name falls back to english_name.
				if (name == null || name.isEmpty()) {
					name = shop.optString("english_name");
				}
				map.put("listview_name", name);
				map.put("listview_address", shop.optString("floor"));
				map.put("listview_id", shop.optString("id"));

				listview_arraylist_all_items.add(map);
			}
			return listview_arraylist_all_items;
		}
		return listview_arraylist_all_items;
	}

	private void hidePopup() {
		if (wheelViewGroup.getVisibility() == View.VISIBLE) {
			wheelViewGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Depends on the decor view's child 0 being a ViewGroup whose child 1 is the window title.
	 */
	private void hideTitle() {
		// 隐藏窗口自带的标题栏
		((ViewGroup) ((ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0))
				.getChildAt(1)).setVisibility(View.GONE);
	}

	private void initCategory() {
		categoryWheel = (WheelView) findViewById(R.id.category_wheel);
		categoryWheel.setWheelBackground(R.drawable.wheel_popup_bg);
		categoryWheel.setWheelForeground(R.drawable.wheel_popup_select_bg);
		categoryWheel.setShadowColor(0, 0, 0);
		// Add changing listener
		categoryWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Scrolling
				setCurCategory(newValue);
			}
		});
		categoryWheel.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Clicked
				setCurCategory(itemIndex);
				wheelSearchClicking();
			}
		});
		// Both click listeners select the item and run the search at once.
		categoryWheel.addOnClickListener(new WheelView.OnClickListener() {
			@Override
			public void onClickEvent(int curItem) {
				// Clicked
				setCurCategory(curItem);
				wheelSearchClicking();
			}
		});

		String categoryUrl = Data.getRequestUrlCategory();
		categoryMesId = new ArrayList<String>();
		// Index 0 pairs with the all-categories label added first in the download callback,
		// keeping both lists aligned.
		categoryMesId.add("-1");
		// 显示类别
		downloadJson(categoryUrl, new Runnable() {
			@Override
			public void run() {
				final List<String> categoryMes = new ArrayList<String>();
				categoryMes.add("所有");
				JSONArray jsonArray = getJsonArray(categoryUrl);
				if (jsonArray != null) {
					JSONObject ob = null;
					String id = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						ob = jsonArray.optJSONObject(i);
						id = ob.optString("id");
						// Only entries whose category equals sub_category become wheel items, so
						// each added label gets exactly one id.
						if (ob.optString("category").equals(ob.optString("sub_category"))) {
							categoryMes.add(ob.optString("category"));
							categoryMesId.add(id);
						}
					}
					// Labels go to the handler as message 2, which builds the wheel adapter; when
					// the array is null no message is sent and the wheel gets no adapter.
					Message message = handler.obtainMessage();
					message.what = 2;
					message.obj = categoryMes;
					handler.sendMessage(message);
				}
			}
		});

	}

	// 初始化所有View
	private void initViews() {
		// 初始化控件
		listview_arraylist_all_items = new ArrayList<HashMap<String, Object>>();
		// Builds the first-page URL that onCreate's loadingData uses.
		genURL();

		titlebar_back_title_search_layout_title = (EditText) findViewById(R.id.titlebar_back_title_search_layout_title);
		titlebar_back_title_search_layout_title.setOnClickListener(this);
		titlebar_back_title_search_layout_title.setOnEditorActionListener(this);

		titlebar_back_title_search_layout_search = (ImageButton) findViewById(R.id.titlebar_back_title_search_layout_search);
		titlebar_back_title_search_layout_search.setOnClickListener(this);

		activity_listview_layout_listview = (XListView) findViewById(R.id.activity_listview_layout_listview);

		category_titile = (TextView) findViewById(R.id.category_titile);
		category_titile.setOnClickListener(this);

		ImageButton wheel_navigate_ok_button = (ImageButton) findViewById(R.id.wheel_navigate_ok_button);
		ImageButton wheel_navigate_cancel_button = (ImageButton) findViewById(R.id.wheel_navigate_cancel_button);

		wheel_navigate_ok_button.setOnClickListener(this);
		wheel_navigate_cancel_button.setOnClickListener(this);

		listview_adapter = new ListViewAdapter(this, listview_arraylist_all_items);

		activity_listview_layout_listview.setAdapter(listview_adapter);
		activity_listview_layout_listview.setOnItemClickListener(this);
		// Only pull-up loading is enabled; onRefresh is empty.
		activity_listview_layout_listview.setPullLoadEnable(true);
		activity_listview_layout_listview.setXListViewListener(this);
		activity_listview_layout_listview.setPullRefreshEnable(false);

		ImageView titlebar_back_title_drop_layout_title = (ImageView) findViewById(R.id.titlebar_back_title_drop_layout_title);
		titlebar_back_title_drop_layout_title.setOnClickListener(this);
	}

	/**
	 * Fetches the page at the current offset; the second Runnable only posts message 3, which
	 * stops the footer and dialog without moving the offset.
	 */
	private void loadingData() {
		// 数据加载
		downloadJson(search_string, new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread; getData appends into the list the adapter also holds.
				int count = listview_arraylist_all_items.size();
				listview_arraylist_all_items = getData(getJson(search_string));
				// When the item count is unchanged, no rows were added, so only the loading state
				// is stopped and the offset does not advance.
				if (listview_arraylist_all_items.size() == count) {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
				} else {
					// Example: 20 items before and 40 after means a page arrived, so message 1
					// moves the offset from 20 to 40.
					listview_adapter.addListViewAdapterArrayList(listview_arraylist_all_items);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}

			}
		}, new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}

		});
	}

	// 查询事件触发
	private void searchTarget() {

		SimpleProgressDialog.show(this, null);
		// 获取输入框内容，并进行执行判断
		keywords = titlebar_back_title_search_layout_title.getText().toString();
		// A new search starts again at the first page.
		listview_n_page_first_data = 0;
		genURL();

		downloadJson(search_string, new Runnable() {
			@Override
			public void run() {
				// 清空view中的数据，并添加获取到的数据
				Log.w("url", search_string);
				// Clearing first leaves only the new results in the list; message 1 is sent even
				// when none arrive, so the offset still moves past this page.
				listview_arraylist_all_items.clear();
				listview_arraylist_all_items = getData(getJson(search_string));
				listview_adapter.addListViewAdapterArrayList(listview_arraylist_all_items);

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		});

	}

	@SuppressWarnings("unchecked")
	private void setCurCategory(int id) {
		ArrayWheelAdapter<String> adapter = (ArrayWheelAdapter<String>) categoryWheel.getViewAdapter();
		curCategoryMsg = adapter.getItemText(id).toString();
		curCategoryId = categoryMesId.get(id);
	}

	private void showPopup() {
		// The soft keyboard is closed whenever the wheel is shown.
		if (wheelViewGroup.getVisibility() == View.GONE) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(wheelViewGroup.getWindowToken(), 0);

			wheelViewGroup.setVisibility(View.VISIBLE);
		}
	}

	private void wheelSearchClicking() {
		hidePopup();
		// The label shows a plain search caption for the all-categories entry and the category
		// name otherwise.
		if (curCategoryId.equals("-1")) {
			category_titile.setText("查询");
		} else {
			category_titile.setText(curCategoryMsg);
		}
		// 执行搜索
		searchTarget();
	}

	@Override
	public void onClick(View v) {
		// Both the category label and the drop-down image open the popup; tapping the search field
		// closes it.
		if (R.id.titlebar_back_title_search_layout_search == v.getId()) {
			// 执行查询
			searchTarget();
		} else if (R.id.wheel_navigate_ok_button == v.getId()) {
			wheelSearchClicking();
		} else if (R.id.wheel_navigate_cancel_button == v.getId()) {
			hidePopup();
		} else if (R.id.category_titile == v.getId()) {
			showPopup();
		} else if (R.id.titlebar_back_title_search_layout_title == v.getId()) {
			hidePopup();
		} else if (R.id.titlebar_back_title_drop_layout_title == v.getId()) {
			showPopup();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL is the action reported for the enter key; returning false leaves default editor
		// handling in place.
		if (actionId == EditorInfo.IME_NULL) {
			searchTarget();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View listView, int position, long row) {
		// the position is one more than data expected
		String shopid = (String) listview_arraylist_all_items.get(position - 1).get("listview_id");
		Intent intent = new Intent(getBaseContext(), PageActivity.class);
		intent.putExtra("shopid", shopid +"");
		startActivity(intent);
	}

	// 加载状态(当ListView滚动的时候,一共有三种状态(卷动中 OnScrollListener.SCROLL_STATE_TOUCH_SCROLL，
	// 惯性卷动中SCROLL_STATE_FLING，停止卷动中SCROLL_STATE_IDLE)， 当前状态为停止卷动中我们执行刷新)
	int lastindex = 0;
	int totalcount = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling stops with the last visible row equal to the total
		// row count reported by onScroll.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && totalcount == lastindex) {
			loadingData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Log.v("log", "Scroll>>>first: " + firstVisibleItem + ", visible: " + visibleItemCount + ", total: " + totalItemCount);
		// Example: first 15, visible 5, total 20 gives lastindex 20, equal to totalcount, so an
		// idle scroll triggers loading.
		lastindex = firstVisibleItem + visibleItemCount;
		totalcount = totalItemCount;
	}

	// 多线程通信
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Message 1 follows a load that added rows or a search, 2 carries category labels, 3
			// ends loading without new rows.
			switch (msg.what) {
				case 1:
					listview_adapter.notifyDataSetChanged();
					// Example: offset 0 with page size 20 becomes 20, and genURL then rebuilds the
					// URL so the next load asks from row 20 onward.
					listview_n_page_first_data = listview_n_page_first_data + listview_one_page_count_data;
					SimpleProgressDialog.dismiss(ListViewActivity.this);
					activity_listview_layout_listview.stopLoadMore();

					genURL();
					break;
				case 2:
					@SuppressWarnings("unchecked")
					List<String> categoryStr = (List<String>) msg.obj;
					// Copies the labels into the array form ArrayWheelAdapter takes, keeping their
					// order.
					String[] strs = new String[categoryStr.size()];
					int i = 0;
					for (String category : categoryStr) {
						strs[i] = category;
						i++;
					}
					ArrayWheelAdapter<String> viewAdapter = new ArrayWheelAdapter<String>(ListViewActivity.this, strs);
					// Wheel items reuse the city item layout and its text view.
					viewAdapter.setItemResource(R.layout.city_holo_layout);
					viewAdapter.setItemTextResource(R.id.city_name);
					categoryWheel.setViewAdapter(viewAdapter);
					break;
				case 3:
					// Stop loading more
					SimpleProgressDialog.dismiss(ListViewActivity.this);
					activity_listview_layout_listview.stopLoadMore();
					break;
			}
		};
	};

	@Override
	public void onRefresh() {

	}

	// 加载
	@Override
	public void onLoadMore() {
		// The pull-up footer runs the same paging path as scrolling to the end.
		loadingData();
	}

}
