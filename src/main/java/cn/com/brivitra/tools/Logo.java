/*
 * Picks a weather drawable for a condition text in one of three sizes; the 100, 75 and 50 drawable
 * suffixes match the big, middle and small methods. All three methods run the same chain of
 * substring tests in the same order. The first keyword found decides the image, so the order of
 * the tests sets the priority. Null text, empty text, or text that matches no keyword falls back
 * to the fine-weather image of that size.
 */
package cn.com.brivitra.tools;

import cn.com.brivitra.activity.R;

public class Logo {

	/**
	 * Returns the 100-size drawable id. For example, a text holding both 多云 and 雨 gives the cloudy
	 * image, because 多云 is tested first.
	 */
	public int whichBigLogo(String todaycondition){
		int return_image = R.drawable.weather_fine_100;
		// Null is checked before equals, so a null condition skips the tests and keeps the
		// default.
		if(todaycondition != null && !"".equals(todaycondition)){
			if(-1 != todaycondition.indexOf("多云")){
				return_image = R.drawable.weather_cloudy_100;
			}else if(-1 != todaycondition.indexOf("晴")){
				return_image = R.drawable.weather_fine_100;
			}else if(-1 != todaycondition.indexOf("雾")){
				return_image = R.drawable.weather_fog_100;
			}else if(-1 != todaycondition.indexOf("冰雹")){
				return_image = R.drawable.weather_hail_100;
			}else if(-1 != todaycondition.indexOf("雨")){
				return_image = R.drawable.weather_rain_100;
			}else if(-1 != todaycondition.indexOf("阴")){
				return_image = R.drawable.weather_sky_100;
			}else if(-1 != todaycondition.indexOf("雪")){
				return_image = R.drawable.weather_snowfall_100;
			}
		}
		return return_image;
	}
	/**
	 * Same keyword order and default as whichBigLogo, returning the 75-size drawables.
	 */
	public int whichMiddleLogo(String todaycondition){
		int return_image = R.drawable.weather_fine_75;
		if(todaycondition != null && !"".equals(todaycondition)){
			if(-1 != todaycondition.indexOf("多云")){
				return_image = R.drawable.weather_cloudy_75;
			}else if(-1 != todaycondition.indexOf("晴")){
				return_image = R.drawable.weather_fine_75;
			}else if(-1 != todaycondition.indexOf("雾")){
				return_image = R.drawable.weather_fog_75;
			}else if(-1 != todaycondition.indexOf("冰雹")){
				return_image = R.drawable.weather_hail_75;
			}else if(-1 != todaycondition.indexOf("雨")){
				return_image = R.drawable.weather_rain_75;
			}else if(-1 != todaycondition.indexOf("阴")){
				return_image = R.drawable.weather_sky_75;
			}else if(-1 != todaycondition.indexOf("雪")){
				return_image = R.drawable.weather_snowfall_75;
			}
		}
		return return_image;
	}
	/**
	 * Same keyword order and default as whichBigLogo, returning the 50-size drawables.
	 */
	public int whichSmallLogo(String todaycondition){
		int return_image = R.drawable.weather_fine_50;
		if(todaycondition != null && !"".equals(todaycondition)){
			if(-1 != todaycondition.indexOf("多云")){
				return_image = R.drawable.weather_cloudy_50;
			}else if(-1 != todaycondition.indexOf("晴")){
				return_image = R.drawable.weather_fine_50;
			}else if(-1 != todaycondition.indexOf("雾")){
				return_image = R.drawable.weather_fog_50;
			}else if(-1 != todaycondition.indexOf("冰雹")){
				return_image = R.drawable.weather_hail_50;
			}else if(-1 != todaycondition.indexOf("雨")){
				return_image = R.drawable.weather_rain_50;
			}else if(-1 != todaycondition.indexOf("阴")){
				return_image = R.drawable.weather_sky_50;
			}else if(-1 != todaycondition.indexOf("雪")){
				return_image = R.drawable.weather_snowfall_50;
			}
		}
		return return_image;
	}
}
