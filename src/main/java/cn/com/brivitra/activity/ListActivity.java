/*
 * Builds a sliding two-page screen: a transparent placeholder view and a list page whose five
 * images each open a venue screen, plus a side menu list, all handed to MenuHorizontalScrollView.
 * onCreate inflates the views, wires one shared click listener, fills the images through setMap
 * and passes the pages to the scroll view; onDestroy undoes the images through unMap and stops the
 * timer. The back key first closes an open menu, and otherwise needs a second press within one
 * second to end the process, tracked by a static flag that a timer task resets. Selecting an
 * options item deletes the files of a fixed folder on external storage.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.brivitra.tools.Back;
import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.ImageCache;
import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuListAdapter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ListActivity extends Activity
{
	/**
	 * Reused for every navigation in the click listener; each case overwrites it before starting
	 * the next screen.
	 */
	private Intent intent;

	/**
	 * True means back was pressed once and the one-second exit window is open. It is written on
	 * the UI thread and on the Timer thread, so volatile makes each write visible to the other;
	 * being static it outlives the activity, hence the reset in onDestroy.
	 */
	private static volatile boolean backIsExit = false;

	/**
	 * Runs the reset tasks on its own background thread.
	 */
	private Timer backTimer;

	/**
	 * Holds the latest reset task; a TimerTask can be scheduled only once, so onKeyDown builds a
	 * new one before each schedule.
	 */
	private TimerTask timerTask;

	/** search edittext that opens the full list */
	private EditText build_list_menu_im_search_edittext;

	/** called image to build gardena list */
	private ImageView build_list_im_animegarden_a_id;

	/** called image to build gardenb list */
	private ImageView build_list_im_animegarden_b_id;

	/** called image to build gardenc list */
	private ImageView build_list_im_animegarden_c_id;

	/** called image to build directly shop list */
	private ImageView build_list_im_animegarden_office_id;

	/** called image to build controlled tree gardene list */
	private ImageView build_list_im_tree_control;

	/** main view */
	private View[] children;

	/** page view by build list */
	private View page_build_list;

	/**
	 * scrollView
	 */
	private MenuHorizontalScrollView scrollView;

	/**
	 * Inflater by layout
	 */
	private LayoutInflater inflater;

	/**
	 * list by menu changed
	 */
	private MenuListAdapter menuListAdapter;

	/** list layout */
	private ListView menuList;

	/** button by menu */
	private Button menuBtn;

	/** page by map view btn */
	private Button activity_build_list_btn_map_view;

	/**
	 * getScrollView()
	 * 
	 * @return scrollView by MenuHorizontalScrollView
	 */
	public MenuHorizontalScrollView getScrollView()
	{
		return scrollView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));
		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		menuListAdapter = new MenuListAdapter(this, 2);
		menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(menuListAdapter);
		// Inflated without a parent and not part of the content view set above, so its widgets are
		// looked up on this view rather than with the activity's findViewById.
		page_build_list = inflater.inflate(R.layout.list, null);
		menuBtn = (Button) page_build_list
				.findViewById(R.id.activity_build_list_btn_menu);
		menuBtn.setOnClickListener(onClickListener);
		activity_build_list_btn_map_view = (Button) page_build_list
				.findViewById(R.id.activity_build_list_btn_map_view);
		activity_build_list_btn_map_view.setOnClickListener(onClickListener);
		build_list_menu_im_search_edittext = (EditText) page_build_list
				.findViewById(R.id.build_list_menu_im_search_edittext);
		build_list_menu_im_search_edittext.setOnClickListener(onClickListener);
		build_list_im_animegarden_a_id = (ImageView) page_build_list
				.findViewById(R.id.build_list_im_animegarden_a_id);
		build_list_im_animegarden_a_id.setOnClickListener(onClickListener);
		build_list_im_animegarden_b_id = (ImageView) page_build_list
				.findViewById(R.id.build_list_im_animegarden_b_id);
		build_list_im_animegarden_b_id.setOnClickListener(onClickListener);
		build_list_im_animegarden_c_id = (ImageView) page_build_list
				.findViewById(R.id.build_list_im_animegarden_c_id);
		build_list_im_animegarden_c_id.setOnClickListener(onClickListener);
		build_list_im_animegarden_office_id = (ImageView) page_build_list
				.findViewById(R.id.build_list_im_animegarden_office_id);
		build_list_im_animegarden_office_id.setOnClickListener(onClickListener);
		build_list_im_tree_control = (ImageView) page_build_list
				.findViewById(R.id.build_list_im_tree_control);
		build_list_im_tree_control.setOnClickListener(onClickListener);
		// Must run after the five image views are found, since setMap calls methods on each of
		// them.
		setMap();
		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		children = new View[]
		{ leftView, page_build_list };
		// The scroll view gets both pages, a Back wrapping the menu button, and the menu list.
		scrollView.initViews(children, new Back(menuBtn), menuList);
		scrollView.setMenuBtn(menuBtn);
		backTimer = new Timer();
		// This first task is replaced in onKeyDown before anything is scheduled.
		timerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				backIsExit = false;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.clear, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed in every branch by returning true, so the default finish never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// When the menu is open, back only toggles it closed, exactly as the menu button does.
			if (MenuHorizontalScrollView.menuOut)
			{
				scrollView.clickMenuBtn();
			}
			else
			{
				// Example: a press at 0 s sets the flag and schedules a reset at 1 s; a press at
				// 0.6 s finds it true and exits; a press at 1.2 s finds it false and starts a new
				// window.
				if (!backIsExit)
				{
					backIsExit = true;
					Toast.makeText(ListActivity.this,
							"\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f\uff01", Toast.LENGTH_SHORT).show();
					if (timerTask == null)
					{
						timerTask.cancel();
					}
					if (timerTask != null)
					{
						timerTask = new TimerTask()
						{

							@Override
							public void run()
							{
								backIsExit = false;
							}
						};
					}
					// The one-second delay is the whole exit window.
					backTimer.schedule(timerTask, 1000);
				}
				else
				{
					// The second press inside the window kills this process.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					finish();
				}
			}
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int,
	 * android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Any options item triggers the deletion, since the item itself is not checked.
		if (featureId == Window.FEATURE_OPTIONS_PANEL)
		{
			File file = Environment.getExternalStorageDirectory();
			File file1 = new File(file, "/Palmap/MacroMap/");
			if (file1.exists())
			{
				// Each direct entry is deleted, then the folder; File.delete returns false for a
				// non-empty subfolder, which then stays, and the folder is removed only once it is
				// empty.
				File[] listFiles = file1.listFiles();
				for (File temp : listFiles)
				{
					temp.delete();
				}
				file1.delete();
			}
		}
		// Still defers to the superclass so normal item handling continues.
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		System.gc();
		System.runFinalization();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unMap();
		// The timer's thread ends with the screen, and with it any pending reset of the flag.
		backTimer.cancel();
		backIsExit = false;
		System.gc();
		System.runFinalization();
	}

	/**
	 * One listener serves every clickable view, choosing its action by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.build_list_menu_im_search_edittext:
					intent = new Intent(ListActivity.this, ListViewActivity.class);
					intent.putExtra("all", "");
					startActivity(intent);
					break;
				case R.id.build_list_im_animegarden_a_id:
					// Each venue case sets the shared static Data.MALL_ID before starting its
					// screen, so the value is in place when that screen starts: a is 5, b is 6, c
					// is 7, office is 8, tree control is 10.
					Data.MALL_ID = "5";
					intent = new Intent(ListActivity.this, GardenAActivity.class);
					startActivity(intent);
					break;
				case R.id.build_list_im_animegarden_b_id:
					Data.MALL_ID = "6";
					intent = new Intent(ListActivity.this, GardenBActivity.class);
					startActivity(intent);
					break;
				case R.id.build_list_im_animegarden_office_id:
					Data.MALL_ID = "8";
					intent = new Intent(ListActivity.this, StreetActivity.class);
					startActivity(intent);
					break;
				case R.id.build_list_im_animegarden_c_id:
					Data.MALL_ID = "7";
					intent = new Intent(ListActivity.this, GardenCActivity.class);
					startActivity(intent);
					break;
				case R.id.build_list_im_tree_control:
					Data.MALL_ID = "10";
					intent = new Intent(ListActivity.this, GardenDActivity.class);
					startActivity(intent);
					break;
				case R.id.activity_build_list_btn_menu:
					scrollView.clickMenuBtn();
					break;
				case R.id.activity_build_list_btn_map_view:
					// This activity finishes after starting the map screen, so back from the map
					// does not return here.
					intent = new Intent(ListActivity.this, MapActivity.class);
					startActivity(intent);
					finish();
					break;
			}
		}
	};

	public void setScrollView(MenuHorizontalScrollView scrollView)
	{
		// onKeyDown and the click listener use whichever scroll view is set here.
		this.scrollView = scrollView;
	}

	/*
	 * setMap() loads the cached drawables into the list images
	 */
	private void setMap()
	{
		// Cached drawables are fetched with the application context; note the c image gets the
		// dongman drawable and the office image gets list_im_bg_c.
		build_list_im_animegarden_a_id.setImageDrawable(ImageCache.getDrawable(
				getApplicationContext(),
				R.drawable.list_im_bg_a));
		build_list_im_animegarden_b_id.setImageDrawable(ImageCache.getDrawable(
				getApplicationContext(),
				R.drawable.list_im_bg_b));
		build_list_im_animegarden_c_id.setImageDrawable(ImageCache.getDrawable(
				getApplicationContext(),
				R.drawable.dongman));
		build_list_im_animegarden_office_id.setImageDrawable(ImageCache.getDrawable(
				getApplicationContext(),
				R.drawable.list_im_bg_c));
		build_list_im_tree_control.setImageDrawable(ImageCache.getDrawable(
				getApplicationContext(),
				R.drawable.list_im_bg_g));
	}

	/*
	 * unMap() recycles the images set by setMap()
	 */
	private void unMap()
	{
		// Mirrors setMap over the same five image views, called from onDestroy.
		ImageCache.recycleImageView(build_list_im_animegarden_a_id);
		ImageCache.recycleImageView(build_list_im_animegarden_b_id);
		ImageCache.recycleImageView(build_list_im_animegarden_c_id);
		ImageCache.recycleImageView(build_list_im_animegarden_office_id);
		ImageCache.recycleImageView(build_list_im_tree_control);
	}
}
