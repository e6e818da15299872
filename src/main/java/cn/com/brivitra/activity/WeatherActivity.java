/*
 * Shows a weather forecast page inside a sliding menu container and fills it from a single HTTP
 * fetch. onCreate builds the menu and page, works out weekday labels for the next five days, binds
 * every view and starts a worker thread. That thread fetches the forecast text, parses it into
 * weather_data_list and posts message 0. The handler then copies the list into today's panel and
 * six forecast rows on the main thread, and dismisses the progress dialogs. The update button
 * repeats the same fetch. The back key closes an open menu first; otherwise two presses within one
 * second end the process, tracked by a static flag and a Timer.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brivitra.tools.Back;
import cn.com.brivitra.tools.HttpTools;
import cn.com.brivitra.tools.JsonAnalyzing;
import cn.com.brivitra.tools.Logo;
import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuListAdapter;
import cn.com.brivitra.tools.WeatherData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherActivity extends Activity {

	private static final String LOG = "WeatherForecastActivity";
	private HttpTools httpTools;
	/**
	 * Raw response of the latest fetch, written on the worker thread and used there only as input
	 * to the parser.
	 */
	private String weather_data_from_service;

	private Logo weatherWhichLogo;

	private View page_weather_forecast;

	private LayoutInflater inflater;
	private ListView menuList;
	private MenuListAdapter menuListAdapter;
	private MenuHorizontalScrollView scrollView;
	private Button menuBtn;
	private View[] children;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday (DAY_OF_WEEK 1) and index 6
	 * is Saturday (DAY_OF_WEEK 7).
	 */
	private String[] week = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private Calendar calendar;
	private Date date;
	/**
	 * Labels for the five days after today, in order; the handler puts entries 0 through 4 on the
	 * second through sixth forecast rows, so five entries must be present before message 0 is
	 * handled.
	 */
	private List<String> week6;
	/**
	 * Replaced as a whole by each fetch thread rather than appended to; it starts empty, so if the
	 * first parse throws the handler finds no entries and shows the failure toast.
	 */
	ArrayList<WeatherData> weather_data_list;
	
	/**
	 * Created and shown in onCreate, then dismissed by the handler after the first fetch.
	 */
	private ProgressDialog activity_wf_progressdialog_loading;
	/**
	 * Stays null until the first update click, which is why the handler checks it before
	 * dismissing.
	 */
	private ProgressDialog activity_wf_progressdialog_update;

	private TextView activity_wf_layout_wf_layout_today_layout_left_layout_date;
	private TextView activity_wf_layout_wf_layout_today_layout_left_layout_weekday;
	private TextView activity_wf_layout_wf_layout_today_layout_left_layout_condition;
	private TextView activity_wf_layout_wf_layout_today_layout_left_layout_wind;
	private TextView activity_wf_layout_wf_layout_today_layout_left_layout_address;
	private ImageView activity_wf_layout_wf_layout_today_layout_right_layout_logo;
	private TextView activity_wf_layout_wf_layout_today_layout_right_layout_range;
	private TextView activity_wf_layout_wf_layout_today_rlayout_date;
	private ImageView activity_wf_layout_wf_layout_today_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_today_rlayout_range;
	private TextView activity_wf_layout_wf_layout_second_rlayout_date;
	private ImageView ctivity_wf_layout_wf_layout_second_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_second_rlayout_range;
	private TextView activity_wf_layout_wf_layout_third_rlayout_date;
	private ImageView activity_wf_layout_wf_layout_third_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_third_rlayout_range;
	private TextView activity_wf_layout_wf_layout_fourth_rlayout_date;
	private ImageView activity_wf_layout_wf_layout_fourth_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_fourth_rlayout_range;
	private TextView activity_wf_layout_wf_layout_fifth_rlayout_date;
	private ImageView activity_wf_layout_wf_layout_fifth_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_fifth_rlayout_range;
	private TextView activity_wf_layout_wf_layout_sixth_rlayout_date;
	private ImageView activity_wf_layout_wf_layout_sixth_rlayout_condition;
	private TextView activity_wf_layout_wf_layout_sixth_rlayout_range;

	private ImageButton activity_wf_layout_btn_update;


	public MenuHorizontalScrollView getScrollView() {
		return scrollView;
	}

	

	/**
	 * Serves both the menu button and the update button, dispatching on the clicked view's id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_weather_forecast_title_btn_menu:
				scrollView.clickMenuBtn();
				break;
			case R.id.activity_wf_layout_btn_update:
				// Each click shows a fresh dialog, builds a new HttpTools and starts its own
				// thread running the same fetch as onCreate; every such thread replaces the list
				// and posts its own message 0, so the screen ends on whichever finishes last.
				initProgressDialogUpdate(WeatherActivity.this);
				httpTools = new HttpTools(WeatherActivity.this);
				Runnable runnable = new MyRunnable();
				new Thread(runnable).start();
				Toast.makeText(WeatherActivity.this, "正在更新天气！！！", Toast.LENGTH_LONG)
						.show();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProgressDialogLoading(WeatherActivity.this);
		inflater = LayoutInflater.from(this);
		// The content root is the menu container; the weather page is inflated on its own below
		// and handed to the scroll view as a child.
		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));

		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
		menuListAdapter = new MenuListAdapter(this, 3);
		menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(menuListAdapter);

		page_weather_forecast = inflater.inflate(R.layout.weather, null);
		menuBtn = (Button) page_weather_forecast
				.findViewById(R.id.activity_weather_forecast_title_btn_menu);
		menuBtn.setOnClickListener(onClickListener);

		// The transparent placeholder goes before the weather page in the children array given to
		// the scroll view.
		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);

		children = new View[] { leftView, page_weather_forecast };
		// 监听屏幕滑动,加载实现不同的activity的滑动
		scrollView.initViews(children, new Back(menuBtn), menuList);
		scrollView.setMenuBtn(menuBtn);

		weather_data_list = new ArrayList<WeatherData>();

		week6 = new ArrayList<String>();
		// The calendar starts at the current moment and is moved forward in place by the loop
		// below.
		calendar = Calendar.getInstance();
		date = new Date();
		calendar.setTime(date);

		// Five passes, each moving the calendar one day ahead before reading the weekday, so today
		// is never included. Setting DAY_OF_MONTH to day + 1 past the month's end relies on the
		// default lenient Calendar rolling into the next month, e.g. 31 + 1 in a 31-day month
		// becomes day 1 of the next. If today is Wednesday, the passes read DAY_OF_WEEK 5, 6, 7,
		// 1, 2 and add 周四, 周五, 周六, 周日, 周一.
		for (int i = 1; i < 6; i++) {
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, day + 1);
			week6.add(week[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		}

		// The handler passes logo values from WeatherData through this object and uses the
		// returned ints as drawable resource ids: whichBigLogo for today's panel, whichSmallLogo
		// for the rows.
		weatherWhichLogo = new Logo();
		// Every view is looked up on page_weather_forecast itself, the separately inflated page
		// that holds them.
		activity_wf_layout_wf_layout_today_layout_left_layout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_left_layout_date);
		activity_wf_layout_wf_layout_today_layout_left_layout_weekday = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_left_layout_weekday);
		activity_wf_layout_wf_layout_today_layout_left_layout_condition = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_left_layout_condition);
		activity_wf_layout_wf_layout_today_layout_left_layout_wind = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_left_layout_wind);
		activity_wf_layout_wf_layout_today_layout_left_layout_address = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_left_layout_address);
		activity_wf_layout_wf_layout_today_layout_right_layout_logo = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_right_layout_logo);
		activity_wf_layout_wf_layout_today_layout_right_layout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_layout_right_layout_range);
		activity_wf_layout_wf_layout_today_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_rlayout_date);
		activity_wf_layout_wf_layout_today_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_rlayout_condition);
		activity_wf_layout_wf_layout_today_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_today_rlayout_range);
		activity_wf_layout_wf_layout_second_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_second_rlayout_date);
		ctivity_wf_layout_wf_layout_second_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.ctivity_wf_layout_wf_layout_second_rlayout_condition);
		activity_wf_layout_wf_layout_second_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_second_rlayout_range);
		activity_wf_layout_wf_layout_third_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_third_rlayout_date);
		activity_wf_layout_wf_layout_third_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_third_rlayout_condition);
		activity_wf_layout_wf_layout_third_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_third_rlayout_range);
		activity_wf_layout_wf_layout_fourth_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fourth_rlayout_date);
		activity_wf_layout_wf_layout_fourth_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fourth_rlayout_condition);
		activity_wf_layout_wf_layout_fourth_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fourth_rlayout_range);
		activity_wf_layout_wf_layout_fifth_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fifth_rlayout_date);
		activity_wf_layout_wf_layout_fifth_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fifth_rlayout_condition);
		activity_wf_layout_wf_layout_fifth_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_fifth_rlayout_range);
		activity_wf_layout_wf_layout_sixth_rlayout_date = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_sixth_rlayout_date);
		activity_wf_layout_wf_layout_sixth_rlayout_condition = (ImageView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_sixth_rlayout_condition);
		activity_wf_layout_wf_layout_sixth_rlayout_range = (TextView) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_wf_layout_sixth_rlayout_range);

		activity_wf_layout_btn_update = (ImageButton) page_weather_forecast
				.findViewById(R.id.activity_wf_layout_btn_update);
		activity_wf_layout_btn_update.setOnClickListener(onClickListener);

		// The handler belongs to the main thread, so its message 0 cannot be processed before
		// onCreate returns and every view and week6 are in place.
		httpTools = new HttpTools(this);
		Runnable myRunnable = new MyRunnable();
		new Thread(myRunnable).start();

		// One timer per screen: onKeyDown schedules flag resets on it and onDestroy cancels it.
		backTimer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				backIsExit = false;
			}
		};
	}

	/**
	 * Built with the looper of the thread that constructs the activity, the main thread, so
	 * handleMessage may touch views. Only what == 0 is handled, and it arrives after every fetch,
	 * whether or not the parse succeeded.
	 */
	private Handler weatherForecastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Every element writes to the same views, so when the list holds several entries
				// the last one is what stays on screen, and one toast appears per entry. When the
				// list is empty the fetch failed: nothing is updated and a failure toast is shown.
				for (int i = 0; i < weather_data_list.size(); i++) {
					activity_wf_layout_wf_layout_today_layout_left_layout_date
							.setText(weather_data_list.get(i).getToday_date());
					activity_wf_layout_wf_layout_today_layout_left_layout_weekday
							.setText(weather_data_list.get(i).getToday_week());
					activity_wf_layout_wf_layout_today_layout_left_layout_condition
							.setText(weather_data_list.get(i)
									.getToday_condition());
					activity_wf_layout_wf_layout_today_layout_left_layout_wind
							.setText(weather_data_list.get(i).getToday_wind());
					activity_wf_layout_wf_layout_today_layout_left_layout_address
							.setText(weather_data_list.get(i).getAddress());

					activity_wf_layout_wf_layout_today_layout_right_layout_logo
							.setBackgroundResource(weatherWhichLogo.whichBigLogo(weather_data_list.get(i).getToday_logo()));
					activity_wf_layout_wf_layout_today_layout_right_layout_range
							.setText(weather_data_list.get(i).getToday_range());
					activity_wf_layout_wf_layout_today_rlayout_date
							.setText(R.string.activity_weather_forecast_today_of_week);
					activity_wf_layout_wf_layout_today_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_today_logo()));
					activity_wf_layout_wf_layout_today_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_today_range());
					activity_wf_layout_wf_layout_second_rlayout_date
							.setText(week6.get(0));
					ctivity_wf_layout_wf_layout_second_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_second_logo()));
					activity_wf_layout_wf_layout_second_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_second_range());
					activity_wf_layout_wf_layout_third_rlayout_date
							.setText(week6.get(1));
					activity_wf_layout_wf_layout_third_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_third_logo()));
					activity_wf_layout_wf_layout_third_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_third_range());
					activity_wf_layout_wf_layout_fourth_rlayout_date
							.setText(week6.get(2));
					activity_wf_layout_wf_layout_fourth_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_fourth_logo()));
					activity_wf_layout_wf_layout_fourth_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_fourth_range());
					activity_wf_layout_wf_layout_fifth_rlayout_date
							.setText(week6.get(3));
					activity_wf_layout_wf_layout_fifth_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_fifth_logo()));
					activity_wf_layout_wf_layout_fifth_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_fifth_range());
					activity_wf_layout_wf_layout_sixth_rlayout_date
							.setText(week6.get(4));
					activity_wf_layout_wf_layout_sixth_rlayout_condition
							.setBackgroundResource(weatherWhichLogo.whichSmallLogo(weather_data_list.get(i).getList_sixth_logo()));
					activity_wf_layout_wf_layout_sixth_rlayout_range
							.setText(weather_data_list.get(i)
									.getList_sixth_range());
					Toast.makeText(WeatherActivity.this, "今天天气的状况：" + weather_data_list.get(i).getToday_range(),
							Toast.LENGTH_LONG).show();
				}
				if (weather_data_list.isEmpty()) {
					Toast.makeText(WeatherActivity.this, "天气获取失败！", Toast.LENGTH_LONG).show();
				}
				// Both dialogs are dismissed on every message 0, success or failure, so a failed
				// fetch does not leave a spinner up.
				if(activity_wf_progressdialog_loading != null) {
					activity_wf_progressdialog_loading.dismiss();
				}
				if(activity_wf_progressdialog_update != null) {
					activity_wf_progressdialog_update.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Fetches first and posts message 0 only afterwards, so the handler reads the list this run
	 * just set; it runs off the main thread because the HTTP call blocks.
	 */
	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			getWeatherDataFormService();
			weatherForecastHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Downloads the forecast text from a fixed address with no varying parameters, then passes it
	 * with the key "weatherinfo" to JsonAnalyzing.getWeatherJsonList.
	 */
	private void getWeatherDataFormService() {
		weather_data_from_service = httpTools
				.doGet("http://m.weather.com.cn/atad/101030100.html");
		// Only NullPointerException is caught; then weather_data_list keeps its previous value,
		// and the handler redraws that or reports failure if it is still empty.
		try {
			weather_data_list = JsonAnalyzing.getWeatherJsonList(
					weather_data_from_service, "weatherinfo");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by the Timer's thread and read on the main thread, so volatile makes the reset
	 * visible; being static, it is shared by every instance of this screen in the process.
	 */
	private static volatile Boolean backIsExit = false;
	private Timer backTimer;
	private TimerTask timerTask;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer's thread ends with the screen, and with it any pending reset of the flag.
		backTimer.cancel();
		// The flag is static, so without this reset a pending "pressed once" state would carry
		// into the next instance of this screen in the same process.
		backIsExit = false;
	}

	/**
	 * 点击返回实现连续两次返回退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back branch returns true, so the key is consumed here and the default back
		// behavior is skipped; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// While MenuHorizontalScrollView.menuOut is set, back only calls clickMenuBtn and
			// leaves the exit flag unchanged.
			if (MenuHorizontalScrollView.menuOut) {
				scrollView.clickMenuBtn();
			} else {
				if (!backIsExit) {
					// First press: set the flag, show the hint and schedule its reset 1000 ms
					// later; a second press before the reset reaches the else branch and exits.
					backIsExit = true;
					Toast.makeText(this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT)
							.show();
					// 如果用户在1秒内再一次按下返回键backIsExit为true则退出程序
					if (timerTask == null) {
						timerTask.cancel();
					}
					// 创建一个TimerTask 用于在1秒后，回复backIsExit的值为false
					if (timerTask != null) {
						// A TimerTask can be scheduled only once, since Timer.schedule throws
						// IllegalStateException for a task already scheduled, so a fresh task
						// replaces the field before each schedule.
						timerTask = new TimerTask() {

							@Override
							public void run() {
								// 1秒后标志位会变为false
								backIsExit = false;
							}
						};
					}
					// 定时器, 1秒后执行timerTask
					backTimer.schedule(timerTask, 1000);
				} else {
					// A second press within the one-second window ends the whole process directly
					// rather than only finishing this screen.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces the container that the menu button and the back key act on through clickMenuBtn.
	 */
	public void setScrollView(MenuHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	/**
	 * Runs before setContentView in onCreate, so the spinner is already up while the layout is
	 * built and the first fetch starts.
	 */
	private void initProgressDialogLoading(Context context) {
		activity_wf_progressdialog_loading = new ProgressDialog(context);
		activity_wf_progressdialog_loading.setMessage("正在加载天气，请稍后...");
		activity_wf_progressdialog_loading.show();
	}
	
	/**
	 * Each call builds a new dialog and overwrites the field, so the handler dismisses only the
	 * most recent update dialog.
	 */
	private void initProgressDialogUpdate(Context context) {
		activity_wf_progressdialog_update = new ProgressDialog(context);
		activity_wf_progressdialog_update.setMessage("正在更新数据，请稍后...");
		activity_wf_progressdialog_update.show();
	}
}
