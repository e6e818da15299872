/*
 * Picks one of seven first-page background drawables with equal chance and returns its resource
 * id.
 */
package cn.com.brivitra.tools;

import cn.com.brivitra.activity.R;

import java.util.Random;

public class GetImageTools {

	/**
	 * 随机选择一张首页背景图片，返回其资源id
	 */
	public static int getRandomActivityFirstPageBackgroudImageId() {
		int[] activity_first_page_bg = new int[] { R.drawable.activity_first_page_bg_1,
				R.drawable.activity_first_page_bg_2, R.drawable.activity_first_page_bg_3,
				R.drawable.activity_first_page_bg_4, R.drawable.activity_first_page_bg_5,
				R.drawable.activity_first_page_bg_6, R.drawable.activity_first_page_bg_7 };
		int range = activity_first_page_bg.length;
		Random random = new Random();
		// nextInt(7) yields 0 through 6, so the index is always within the array.
		int random_index = random.nextInt(range);
		int random_image_id = activity_first_page_bg[random_index];
		return random_image_id;
	}

}
