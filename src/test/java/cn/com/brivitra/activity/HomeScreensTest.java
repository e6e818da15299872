/*
 * Robolectric tests that drive the app's screens through real clicks, key events and touch events:
 * splash, home, the back-to-exit warning, the slide-out menu on the five top screens, weather and
 * about-us. Each test first calls Host.startServers. Screens are launched through Host.launch, and
 * the activities they start are read back one at a time with next. Slides and timers are advanced
 * by idling the main looper and drawing the window.
 */
package cn.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuScrollViewExtend;
import cn.com.brivitra.tools.SlidingLinearLayout;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
	@Before
	public void setUp() throws Exception {
		Host.startServers();
	}

	private static <T extends Activity> T start(Class<T> cls) throws Exception {
		return Host.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Each call consumes one started intent and returns null when none is left. This lets a test
	 * check the started screens in order and also check that nothing was started.
	 */
	private static String next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName() + (intent.hasExtra("all") ? " all" : "");
	}

	/**
	 * Gives the resource id a drawable was created from, so a test can tell which image a view
	 * shows.
	 */
	private static int res(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void splashShowsImageThenOpensHomeAfterTwoSeconds() throws Exception {
		// The start time is kept so the test can require at least 2000 ms to pass before the
		// splash finishes and opens InActivity.
		long start = SystemClock.uptimeMillis();
		final IntoActivity splash = start(IntoActivity.class);
		Drawable image = splash.findViewById(R.id.activity_launch_layout_imageview).getBackground();
		// The splash background is a BitmapDrawable, so its resource id is read from the bitmap's
		// shadow.
		assertEquals(R.drawable.activity_launcher_bg, shadowOf(((BitmapDrawable) image).getBitmap()).getCreatedFromResId());
		assertTrue(Host.waitFor(() -> splash.isFinishing(), 10000));
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		assertEquals(InActivity.class.getName(), next());
	}

	@Test
	public void splashLeftWithBackOpensNothing() throws Exception {
		ActivityController<IntoActivity> splash = Robolectric.buildActivity(IntoActivity.class).setup();
		Host.run(200);
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Three seconds of looper time goes past the splash's two-second point, so a null from
		// next shows that leaving early cancels the jump to home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(next());
	}

	@Test
	public void homeShowsBackgroundAndWeatherAndOpensScreens() throws Exception {
		final InActivity home = start(InActivity.class);
		View page = page(home.findViewById(R.id.first_page_btn_id));
		int background = res(page.getBackground());
		// The test clicks up to 50 times until the background changes, because a single click may
		// leave it the same.
		for (int i = 0; i < 50 && res(page.getBackground()) == background; i++) {
			home.findViewById(R.id.first_page_btn_id).performClick();
		}
		for (int id : new int[] { background, res(page.getBackground()) }) {
			assertTrue(home.getResources().getResourceEntryName(id).startsWith("activity_first_page_bg_"));
		}
		assertTrue(res(page.getBackground()) != background);
		final TextView range = (TextView) home.findViewById(R.id.activity_first_page_title_layout_weather_degress);
		// This waits up to 10 s for the weather range text to arrive.
		assertTrue(Host.waitFor(() -> "5℃~-3℃".equals(range.getText().toString()), 10000));
		assertEquals(R.drawable.weather_cloudy_100, res(home.findViewById(R.id.activity_first_page_title_layout_weather_logo).getBackground()));
		home.findViewById(R.id.activity_first_page_title_btn_search).performClick();
		// The search button opens the building list with the "all" extra and leaves home running.
		assertEquals(ListViewActivity.class.getName() + " all", next());
		assertFalse(home.isFinishing());
		range.performClick();
		assertEquals(WeatherActivity.class.getName(), next());
		home.findViewById(R.id.activity_first_page_title_layout_weather_logo).performClick();
		assertEquals(WeatherActivity.class.getName(), next());
		// Only after both weather links have been clicked must home be finishing.
		assertTrue(home.isFinishing());
	}

	/**
	 * backIsExit is a static field, so it is read with field.get(null).
	 */
	private static boolean exitArmed() throws Exception {
		Field field = InActivity.class.getDeclaredField("backIsExit");
		field.setAccessible(true);
		return (Boolean) field.get(null);
	}

	// A second press within 1 s calls Process.killProcess and System.exit(0), which would end the
	// test JVM (Robolectric does not intercept System.exit), so only the first press and the reset
	// are tested, and a press is made only while the flag is known to be clear.
	@Test
	public void firstBackWarnsAndItsFlagResetsAfterOneSecond() throws Exception {
		InActivity home = start(InActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two rounds: each waits up to 3 s for the flag to clear, presses back once, and expects
		// the warning toast, a toast count equal to the round number, the flag set and home still
		// alive. Because the flag is still set after 500 ms, it must clear later than that. The
		// second round therefore shows that it does clear on its own within 3 s.
		for (int press = 1; press <= 2; press++) {
			assertTrue(Host.waitFor(() -> !exitArmed(), 3000));
			assertTrue(home.dispatchKeyEvent(back));
			assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
			assertEquals(press, ShadowToast.shownToastCount());
			assertTrue(exitArmed());
			assertFalse(home.isFinishing());
			Host.run(500);
			assertTrue(exitArmed());
		}
	}

	@Test
	public void menuOnTheFiveTopScreens() throws Exception {
		Class<?>[] screens = { InActivity.class, MapActivity.class, ListActivity.class, WeatherActivity.class, AUActivity.class };
		int[] buttons = { R.id.activity_first_page_title_btn_menu, R.id.activity_map_view_btn_menu, R.id.activity_build_list_btn_menu,
				R.id.activity_weather_forecast_title_btn_menu, R.id.activity_about_us_btn_menu };
		// One down event at (200, 100) is reused for every intercept check.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0);
		for (int i = 0; i < 5; i++) {
			Activity screen = start(screens[i].asSubclass(Activity.class));
			final MenuHorizontalScrollView scroll = (MenuHorizontalScrollView) screen.findViewById(R.id.mScrollView);
			ListView menu = (ListView) screen.findViewById(R.id.menuList);
			View button = screen.findViewById(buttons[i]);
			ViewGroup page = page(button), scroller = (ViewGroup) find(page, MenuScrollViewExtend.class);
			// The view's layout step scrolls the page into view by the menu's width, so a positive
			// scroll means the menu has been sized and closed.
			assertTrue(Host.waitFor(() -> scroll.getScrollX() > 0, 5000));
			assertFalse(page.onInterceptTouchEvent(down));
			button.performClick();
			frames(screen);
			assertTrue(MenuHorizontalScrollView.menuOut);
			assertEquals(0, scroll.getScrollX());
			// With the menu out, the page and any MenuScrollViewExtend inside it must intercept
			// the down event.
			assertTrue(page.onInterceptTouchEvent(down));
			assertTrue(scroller == null || scroller.onInterceptTouchEvent(down));
			// With the menu out, back is consumed and only closes the menu.
			assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(MenuHorizontalScrollView.menuOut);
			frames(screen);
			assertTrue(scroll.getScrollX() > 0);
			button.performClick();
			frames(screen);
			assertEquals(5, menu.getChildCount());
			// Tapping the current screen's own entry just closes the menu; tapping the next entry,
			// which wraps from 4 to 0, starts that screen and finishes this one.
			menu.getChildAt(i).performClick();
			assertFalse(MenuHorizontalScrollView.menuOut);
			assertFalse(screen.isFinishing());
			assertNull(next());
			menu.getChildAt((i + 1) % 5).performClick();
			assertEquals(screens[(i + 1) % 5].getName(), next());
			assertTrue(screen.isFinishing());
		}
	}

	/**
	 * The view passed in must sit inside a SlidingLinearLayout, because the loop climbs parents
	 * until it finds one.
	 */
	private static ViewGroup page(View view) {
		while (!(view instanceof SlidingLinearLayout)) {
			view = (View) view.getParent();
		}
		return (ViewGroup) view;
	}

	// Robolectric draws no frames, so the slide's scroller is advanced by drawing the window.
	private static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Three rounds of 150 ms of idling plus a draw give 450 ms of looper time, and each draw
		// lets the smooth scroll advance.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			decor.draw(canvas);
		}
	}

	/**
	 * Depth-first search that returns the first view of cls, the start view included, or null if
	 * there is none.
	 */
	private static View find(View view, Class<?> cls) {
		for (int i = 0; !cls.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return cls.isInstance(view) ? view : null;
	}

	@Test
	public void weatherShowsForecastAndUpdates() throws Exception {
		final WeatherActivity weather = start(WeatherActivity.class);
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading != null);
		assertTrue(Host.waitFor(() -> !loading.isShowing(), 10000));
		// Only today's line is fixed text. The next five weekday names come from the calendar of
		// the run, indexed by DAY_OF_WEEK - 1 because Sunday is 1; a run on a Monday expects 周二 to
		// 周六.
		String[] days = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" }, temps = { "7℃~-2℃", "6℃~0℃", "4℃~-1℃", "3℃~-4℃", "1℃~-6℃" };
		String expected = "2014年3月1日 星期六 多云转晴 北风3-4级 天津 5℃~-3℃ " + weather.getString(R.string.weather_future) + " "
				+ weather.getString(R.string.activity_weather_forecast_today_of_week) + " 5℃~-3℃";
		Calendar calendar = Calendar.getInstance();
		for (String temp : temps) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			expected += " " + days[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + temp;
		}
		String shown = String.join(" ", Host.texts(weather));
		// endsWith ignores any text ahead of the forecast, such as the title bar. The message
		// prints everything that was shown when the check fails.
		assertTrue(shown, shown.endsWith(expected));
		int[] icons = { R.id.activity_wf_layout_wf_layout_today_layout_right_layout_logo, R.id.activity_wf_layout_wf_layout_today_rlayout_condition,
				R.id.ctivity_wf_layout_wf_layout_second_rlayout_condition, R.id.activity_wf_layout_wf_layout_third_rlayout_condition,
				R.id.activity_wf_layout_wf_layout_fourth_rlayout_condition, R.id.activity_wf_layout_wf_layout_fifth_rlayout_condition,
				R.id.activity_wf_layout_wf_layout_sixth_rlayout_condition };
		int[] logos = { R.drawable.weather_cloudy_100, R.drawable.weather_cloudy_50, R.drawable.weather_fine_50, R.drawable.weather_rain_50,
				R.drawable.weather_sky_50, R.drawable.weather_fog_50, R.drawable.weather_snowfall_50 };
		// icons and logos are parallel arrays, from today's large logo to the sixth day's icon.
		for (int i = 0; i < icons.length; i++) {
			assertEquals(logos[i], res(weather.findViewById(icons[i]).getBackground()));
		}
		weather.findViewById(R.id.activity_wf_layout_btn_update).performClick();
		final Dialog update = ShadowDialog.getLatestDialog();
		// Update must open a new dialog, not the loading one, and that dialog must close once the
		// fetch is done.
		assertTrue(update != loading && update.isShowing());
		assertTrue(Host.waitFor(() -> !update.isShowing(), 10000));
	}

	@Test
	public void weatherKeepsScreenWhenServerDoesNotAnswer() throws Exception {
		final WeatherActivity weather = start(WeatherActivity.class);
		assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		List<String> shown = Host.texts(weather);
		String port = System.getProperty("http.proxyPort");
		// Binding to port 0 and closing the socket right away gives a local port with no listener.
		// Routing the HTTP proxy to it makes the weather fetch fail, and the finally block
		// restores the old setting.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			weather.findViewById(R.id.activity_wf_layout_btn_update).performClick();
			// The data list empties when the fetch fails; the extra 300 ms lets the UI handle the
			// failure.
			assertTrue(Host.waitFor(() -> weather.weather_data_list.isEmpty(), 10000));
			Host.run(300);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// the update dialog closes and the failure is told
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("天气获取失败！", ShadowToast.getTextOfLatestToast());
		// The failed update must leave every text on screen as it was.
		assertEquals(shown, Host.texts(weather));
		assertFalse(weather.isFinishing());
	}

	@Test
	public void aboutUsShowsPageAndOpensMap() throws Exception {
		AUActivity about = start(AUActivity.class);
		// texts gathers the text of every view on the screen, so the about text must appear among
		// them.
		assertTrue(Host.texts(about).contains(about.getString(R.string.about_text)));
		about.findViewById(R.id.activity_about_us_btn_map_view_location).performClick();
		assertEquals(MapActivity.class.getName(), next());
		assertTrue(about.isFinishing());
	}
}
