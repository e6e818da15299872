/*
 * Builds the home screen: a page with a random background beside a sliding side menu, a weather
 * summary, and buttons for the weather and search screens. A worker thread fetches and parses the
 * weather, then posts message 0 to a Handler, which updates the weather icon and text on the main
 * thread. The list stays null when nothing was parsed. Back closes an open menu, or exits the
 * process on a second press made before a one-second timer task clears a static flag.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brivitra.tools.Back;
import cn.com.brivitra.tools.GetImageTools;
import cn.com.brivitra.tools.HttpTools;
import cn.com.brivitra.tools.JsonAnalyzing;
import cn.com.brivitra.tools.Logo;
import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuListAdapter;
import cn.com.brivitra.tools.WeatherData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InActivity extends Activity {

	private MenuHorizontalScrollView scrollView;

	public MenuHorizontalScrollView getScrollView() {
		return this.scrollView;
	}

	private Button menuBtn;
	private Button activity_first_page_title_btn_search;
	private TextView activity_first_page_title_layout_weather_degress;
	private ImageButton activity_first_page_title_layout_weather_logo;
	private LayoutInflater inflater;
	private MenuListAdapter menuListAdapter;
	private ListView menuList;
	private View page_first_page;
	private View[] children;
	private ImageButton first_page_btn_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));
		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		menuListAdapter = new MenuListAdapter(this, 0);
		menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(menuListAdapter);
		page_first_page = inflater.inflate(R.layout.page1, null);
		// The background is picked again from the same random source each time first_page_btn_id
		// is tapped.
		page_first_page.setBackgroundResource(GetImageTools.getRandomActivityFirstPageBackgroudImageId());

		menuBtn = (Button) page_first_page.findViewById(R.id.activity_first_page_title_btn_menu);
		menuBtn.setOnClickListener(onClickListener);

		// The Logo must exist before the worker thread starts, since the handler uses it to turn a
		// weather code into an icon.
		weatherWhichLogo = new Logo();
		
		activity_first_page_title_layout_weather_logo = (ImageButton) page_first_page.findViewById(R.id.activity_first_page_title_layout_weather_logo);
		activity_first_page_title_layout_weather_logo.setOnClickListener(onClickListener);

		activity_first_page_title_layout_weather_degress = (TextView) page_first_page.findViewById(R.id.activity_first_page_title_layout_weather_degress);
		activity_first_page_title_layout_weather_degress.setOnClickListener(onClickListener);

		activity_first_page_title_btn_search = (Button) page_first_page.findViewById(R.id.activity_first_page_title_btn_search);
		activity_first_page_title_btn_search.setOnClickListener(onClickListener);
		
		first_page_btn_id = (ImageButton) page_first_page.findViewById(R.id.first_page_btn_id);
		first_page_btn_id.setOnClickListener(onClickListener);

		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		children = new View[] { leftView, page_first_page };
		scrollView.initViews(children, new Back(menuBtn), menuList);
		// 设置滚动界面监听
		scrollView.setMenuBtn(menuBtn);

		// 获取天气预报信息
		httpTools = new HttpTools(InActivity.this);

		// The network call runs off the main thread; the views are only touched later, through the
		// handler.
		MyRunnable myRunnable = new MyRunnable();
		new Thread(myRunnable).start();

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
			case R.id.first_page_btn_id:
				page_first_page.setBackgroundResource(GetImageTools.getRandomActivityFirstPageBackgroudImageId());
				break;
			case R.id.activity_first_page_title_btn_menu:
				scrollView.clickMenuBtn();
				break;
			case R.id.activity_first_page_title_layout_weather_logo:
				// The logo and the temperature text open the same weather screen, and finish()
				// removes the home screen from the back stack.
				intent = new Intent(InActivity.this, cn.com.brivitra.activity.WeatherActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.activity_first_page_title_layout_weather_degress:
				intent = new Intent(InActivity.this, cn.com.brivitra.activity.WeatherActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.activity_first_page_title_btn_search:
				intent = new Intent(InActivity.this, cn.com.brivitra.activity.ListViewActivity.class);
				// Unlike the weather screen, the search screen is opened without finishing this
				// one, so back returns here.
				intent.putExtra("all", "");
				startActivity(intent);
				break;
			}
		}
	};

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
	private Intent intent;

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

					// A scheduled TimerTask cannot be scheduled again, which is why a new task is
					// built just above before every schedule call.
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
		return true;

	}

	private class MyRunnable implements Runnable {

		public void run() {
			getWeatherDataFormService();
			// The message is sent whether or not the fetch worked; the handler checks the list for
			// null.
			weatherForecastHandler.sendEmptyMessage(0);
		}

	}

	private HttpTools httpTools;
	private String weather_data_from_service;
	private Logo weatherWhichLogo;
	/**
	 * Written by the worker thread and read on the main thread only after message 0 arrives.
	 */
	ArrayList<WeatherData> weather_data_list;

	private void getWeatherDataFormService() {

		// The response goes straight to the parser; a NullPointerException thrown by the parse
		// call is caught and printed, leaving weather_data_list unchanged, which is null on the
		// first run.
		weather_data_from_service = httpTools.doGet("http://m.weather.com.cn/atad/101030100.html");
		try {
			weather_data_list = JsonAnalyzing.getWeatherJsonList(weather_data_from_service, "weatherinfo");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may update the views.
	 */
	private Handler weatherForecastHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 获取失败时列表为空
				if (weather_data_list == null) {
					break;
				}
				// Each entry overwrites the same two views, so the last entry's icon and range
				// stay shown; an empty list leaves both unchanged.
				for (int i = 0; i < weather_data_list.size(); i++) {
					activity_first_page_title_layout_weather_logo.setBackgroundResource(weatherWhichLogo.whichBigLogo(weather_data_list.get(i).getToday_logo()));
					activity_first_page_title_layout_weather_degress.setText(weather_data_list.get(i).getToday_range());
				}
				break;
			}
		}
	};

}
