/*
 * Overrides only the title; other map settings come from MapRenderActivity.
 */
package cn.com.brivitra.activity;

public class GardenDActivity extends MapRenderActivity {
	@Override
	public String getMapTitle() {
		return "第三社区中心";
	}
}
