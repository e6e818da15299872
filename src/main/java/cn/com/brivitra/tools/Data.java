/*
 * Collects the server request URLs, fixed facility ids and the map from mall id to screen. The URL
 * builders join the base host, the mall id and the paging values into a shops query, and encode
 * keywords and category ids as UTF-8. getMallActivity turns a mall id string into the activity
 * class that shows that mall.
 */
package cn.com.brivitra.tools;

import android.app.Activity;
import android.util.Log;

import cn.com.brivitra.activity.CenterActivity;
import cn.com.brivitra.activity.GardenAActivity;
import cn.com.brivitra.activity.GardenBActivity;
import cn.com.brivitra.activity.GardenCActivity;
import cn.com.brivitra.activity.GardenDActivity;
import cn.com.brivitra.activity.StreetActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Data {
	public final static String BASE_URL = "mallapi.example";
	public static final String REQUEST_URL_WEATHER_DATA = "http://m.weather.com.cn/atad/101030100.html";
	public final static String SERVICE = "25065";// 服务id
	public final static String PUBLICTOILETS = "25118";// 公共厕所id
	public final static String PUBLICSEATINGAREA = "25098";// 公共座椅区id
	public final static String PUBLICPHONE = "25115";// 公共电话id
	public final static String ATM = "25020";// ATM增值服务设备id
	public final static String ELEVATOR = "25136";// 无障碍电梯
	public final static String ESCALATOR = "25134|25135";// 无障碍扶梯
	/**
	 * Not final, so it can change at run time; ListViewActivity copies its value once, when the
	 * activity object is created.
	 */
	public static String MALL_ID = "5";// 商场id 默认为5

	public static String getRequestUrlCategory() {
		return "http://" + BASE_URL + "/category";
	}

	/**
	 * Example: mall "5", count 20 and start 40 give the path /mall/5/shops with the query
	 * count=20&start=40.
	 */
	public static String getRequestUrlShopListByMall(String mall_id, int listview_one_page_count_data,
			int listview_n_page_first_data) {
		String search_string = "http://" + BASE_URL + "/mall/" + mall_id + "/shops?count="
				+ listview_one_page_count_data + "&start=" + listview_n_page_first_data;
		return search_string;
	}

	/**
	 * Only keywords is encoded; URLEncoder turns a space into "+". A null keywords makes encode
	 * throw a NullPointerException, which this catch does not handle. The method returns null only
	 * if UTF-8 were unsupported.
	 */
	public static String getRequestUrlShopListByMallByKeyWords(String mall_id, int listview_one_page_count_data,
			int listview_n_page_first_data, String keywords) {
		String search_string = null;
		try {
			search_string = "http://" + BASE_URL + "/mall/" + mall_id + "/shops?count="
					+ listview_one_page_count_data + "&start=" + listview_n_page_first_data + "&keywords="
					+ URLEncoder.encode(keywords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return search_string;
	}
	
	/**
	 * Same as the keyword query, with an encoded categoryid added; the full URL is logged at
	 * warning level.
	 */
	public static String getRequestUrlShopListCategoryByMallByKeyWords(String mall_id, int listview_one_page_count_data,
			int listview_n_page_first_data, String keywords, String categoryId) {
		String search_string = null;
		try {
			search_string = "http://" + BASE_URL + "/mall/" + mall_id + "/shops?count="
					+ listview_one_page_count_data + "&start=" + listview_n_page_first_data + "&keywords="
					+ URLEncoder.encode(keywords, "UTF-8")+"&categoryid="+URLEncoder.encode(categoryId, "UTF-8");
			Log.w("url",search_string);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return search_string;
	}

	/**
	 * ID对应Activity
	 * 
	 * @param mallId
	 * @return
	 */
	public static Class<? extends Activity> getMallActivity(String mallId) {
		// Integer.valueOf throws NumberFormatException for text that is not a number.
		int mall_id = Integer.valueOf(mallId);
		// GardenAActivity is the default, so any id outside 5 to 10 also maps to it.
		Class<? extends Activity> activityClass = GardenAActivity.class;
		switch (mall_id) {
		case 5:
			activityClass = GardenAActivity.class;
			break;
		case 6:
			activityClass = GardenBActivity.class;
			break;
		case 7:
			activityClass = GardenCActivity.class;
			break;
		case 8:
			activityClass = StreetActivity.class;
			break;
		case 9:
			activityClass = CenterActivity.class;
			break;
		case 10:
			activityClass = GardenDActivity.class;
			break;

		}
		return activityClass;
	}
}
