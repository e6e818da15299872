/*
 * Parses a weather reply into a list holding at most one WeatherData. The object named by title is
 * taken from the top level, and its date, city, weekday, wind and six days of condition and
 * temperature text are copied into the record. Any missing field or malformed text throws
 * JSONException, which is logged and leaves the list empty, so callers get an empty list, never
 * null, on null or bad input.
 */
package cn.com.brivitra.tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAnalyzing {

	/**
	 * 根据所选取的城市ID，利用JSONObject方法解析所给JsonObject中该ID内的数据，分别付给每个变量，并装入ArrayList中
	 * 
	 * @param returnJsonData
	 * @param title
	 * @return ArrayList<WaetherData> 返回从网络上请求并解析储存的天气信息的ArrayList
	 */
	public static ArrayList<WeatherData> getWeatherJsonList(String returnJsonData, String title) {
		ArrayList<WeatherData> weather_data_list = new ArrayList<WeatherData>();
		if (returnJsonData != null) {
			JSONObject jsonObject;
			try {
				// getJSONObject throws instead of returning null, so a missing title goes straight
				// to the catch.
				jsonObject = new JSONObject(returnJsonData).getJSONObject(title);
				if (jsonObject != null) {
					WeatherData weatherData = new WeatherData();
					weatherData.setToday_date(jsonObject.getString("date_y"));
					// weather1 fills three fields (today's condition, today's logo and the first
					// list logo), and temp1 fills two.
					weatherData.setToday_condition(jsonObject.getString("weather1"));
					weatherData.setAddress(jsonObject.getString("city"));
					weatherData.setToday_logo(jsonObject.getString("weather1"));
					weatherData.setToday_range(jsonObject.getString("temp1"));
					weatherData.setList_today_logo(jsonObject.getString("weather1"));
					weatherData.setList_today_range(jsonObject.getString("temp1"));
					weatherData.setToday_week(jsonObject.getString("week"));
					weatherData.setList_second_logo(jsonObject.getString("weather2"));
					weatherData.setList_second_range(jsonObject.getString("temp2"));
					weatherData.setList_third_logo(jsonObject.getString("weather3"));
					weatherData.setList_third_range(jsonObject.getString("temp3"));
					weatherData.setToday_wind(jsonObject.getString("wind1"));
					weatherData.setList_fourth_logo(jsonObject.getString("weather4"));
					weatherData.setList_fourth_range(jsonObject.getString("temp4"));
					weatherData.setList_fifth_logo(jsonObject.getString("weather5"));
					weatherData.setList_fifth_range(jsonObject.getString("temp5"));
					weatherData.setList_sixth_logo(jsonObject.getString("weather6"));
					weatherData.setList_sixth_range(jsonObject.getString("temp6"));
					// The record is added only after every field has been read, so a half-filled
					// record is never returned.
					weather_data_list.add(weatherData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return weather_data_list;
	}


}
