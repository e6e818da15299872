/*
 * Checks the weather rules. Logo maps forecast text to hail, cloudy, rain, sky, fog, snowfall or
 * fine icons in three sizes, falling back to fine. JsonAnalyzing reads a weather object only when
 * the root key and every weather and temp key from 1 to 6 are present.
 */
package cn.com.brivitra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivitra.activity.R;

import java.util.List;

import org.junit.Test;

public class WeatherRulesTest {

	@Test
	public void logoTakesKeywordsInOrderAndDefaultsToFine() {
		Logo logo = new Logo();
		// The first two texts each hold two weather words; the expected icons show which word
		// wins, and an empty string, null and the last text give the fine icon.
		String[] texts = { "雷阵雨伴有冰雹", "晴转多云", "雨夹雪", "阴转小雪", "大雾", "大雪", "沙尘暴", "", null };
		int[] big = { R.drawable.weather_hail_100, R.drawable.weather_cloudy_100, R.drawable.weather_rain_100,
				R.drawable.weather_sky_100, R.drawable.weather_fog_100, R.drawable.weather_snowfall_100,
				R.drawable.weather_fine_100, R.drawable.weather_fine_100, R.drawable.weather_fine_100 };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], big[i], logo.whichBigLogo(texts[i]));
		}
		// Middle and small icons follow the same rules, with the _75 and _50 drawables.
		assertEquals(R.drawable.weather_hail_75, logo.whichMiddleLogo("冰雹转雨"));
		assertEquals(R.drawable.weather_cloudy_75, logo.whichMiddleLogo("多云转晴"));
		assertEquals(R.drawable.weather_fine_75, logo.whichMiddleLogo(null));
		assertEquals(R.drawable.weather_hail_50, logo.whichSmallLogo("冰雹转雨"));
		assertEquals(R.drawable.weather_cloudy_50, logo.whichSmallLogo("多云转晴"));
		assertEquals(R.drawable.weather_fine_50, logo.whichSmallLogo("沙尘暴"));
	}

	@Test
	public void weatherJsonNeedsEveryKey() {
		// Left unclosed so that keys can be appended or removed before the two closing braces are
		// added.
		String json = "{\"weatherinfo\":{\"city\":\"天津\",\"date_y\":\"2014年3月1日\",\"week\":\"星期六\",\"wind1\":\"北风\"";
		for (int i = 1; i <= 6; i++) {
			// Adds weather1 to weather6 and temp1 to temp6 with values "w1" and "t1" up to "w6"
			// and "t6".
			json += ",\"weather" + i + "\":\"w" + i + "\",\"temp" + i + "\":\"t" + i + "\"";
		}
		List<WeatherData> list = JsonAnalyzing.getWeatherJsonList(json + "}}", "weatherinfo");
		// The sixth logo and range come from weather6 and temp6, and the address comes from city.
		assertEquals("天津 w6 t6", list.get(0).getAddress() + " " + list.get(0).getList_sixth_logo() + " " + list.get(0).getList_sixth_range());
		// Removing just temp6 gives an empty list, not a partial entry.
		assertTrue(JsonAnalyzing.getWeatherJsonList(json.replace(",\"temp6\":\"t6\"", "") + "}}", "weatherinfo").isEmpty());
		// A root key that is absent, an HTML page and null input all give an empty list.
		assertTrue(JsonAnalyzing.getWeatherJsonList(json + "}}", "other").isEmpty());
		assertTrue(JsonAnalyzing.getWeatherJsonList("<html>busy</html>", "weatherinfo").isEmpty());
		assertTrue(JsonAnalyzing.getWeatherJsonList(null, "weatherinfo").isEmpty());
	}
}
