/*
 * Shows an about page beside a sliding side menu and opens the map screen from a button on it. The
 * back key closes the menu when the scroll view reports it open. Otherwise a first press shows a
 * prompt and sets a static exit flag. A second press before a timer task clears that flag, one
 * second later, ends the whole process.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.brivitra.tools.Back;
import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuListAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class AUActivity extends Activity {
	private MenuHorizontalScrollView scrollView;
	private Button menuBtn;
	private LayoutInflater inflater;
	private MenuListAdapter menuListAdapter;
	private ListView menuList;
	private View page_about_us;
	private View[] children;
	private Button activity_about_us_btn_map_view_location;
	private Intent intent;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));
		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		menuListAdapter = new MenuListAdapter(this, 4);
		menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(menuListAdapter);
		page_about_us = inflater.inflate(R.layout.us, null);
		
		menuBtn = (Button) page_about_us.findViewById(R.id.activity_about_us_btn_menu);
		menuBtn.setOnClickListener(onClickListener);
		
		activity_about_us_btn_map_view_location = (Button)page_about_us.findViewById(R.id.activity_about_us_btn_map_view_location);
		activity_about_us_btn_map_view_location.setOnClickListener(onClickListener);
		
		// A transparent blank view fills the first slot of the scroll view's children and the page
		// takes the second; initViews receives both, together with the menu list and a Back built
		// on the menu button.
		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		children = new View[] { leftView , page_about_us };
		scrollView.initViews(children, new Back(menuBtn), menuList);
		// 设置滚动界面监听
		scrollView.setMenuBtn(menuBtn);
		
		
		// A TimerTask that has been scheduled cannot be scheduled again, so onKeyDown builds a
		// fresh one before each schedule call; this first task is replaced before it is ever
		// scheduled.
		backTimer = new Timer();
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				backIsExit = false;
			}
		};
	}

	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_about_us_btn_menu:
				scrollView.clickMenuBtn();
				break;
			case R.id.activity_about_us_btn_map_view_location:
				intent = new Intent(AUActivity.this, cn.com.brivitra.activity.MapActivity.class);
				startActivity(intent);
				// Finishing here means back from the map screen does not return to this page.
				finish();
				break;
			}
		}
	};

	public MenuHorizontalScrollView getScrollView() {
		return this.scrollView;
	}

	public void setScrollView(MenuHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	/**
	 * Static, so every instance of this screen shares it; onDestroy clears it so that a new
	 * instance starts from the first press.
	 */
	private static volatile Boolean backIsExit = false;
	private Timer backTimer;
	private TimerTask timerTask;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer's thread ends with the screen, and with it any pending reset of the flag.
		backTimer.cancel();
		backIsExit = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {// 菜单页展开时 返回时关闭菜单页
			if (MenuHorizontalScrollView.menuOut) {
				scrollView.clickMenuBtn();

			} else {// 判断是否需要退出应用程序

				if (!backIsExit) {

					// Example: a press at 0 ms sets the flag and schedules a reset at 1000 ms; a
					// press at 600 ms sees true and exits, while one at 1500 ms sees false and
					// starts over.
					backIsExit = true;
					Toast.makeText(this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT).show();

					if (timerTask == null) {
						timerTask.cancel();
					}

					if (timerTask != null) {
						timerTask = new TimerTask() {

							@Override
							public void run() {
								backIsExit = false;
							}
						};
					}

					backTimer.schedule(timerTask, 1000);

				} else {

					Process.killProcess(Process.myPid());
					System.exit(0);
					finish();

				}
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Back is consumed in every branch, so the default handling, which would finish the
		// activity, never runs for it.
		return true;

	}
}
