/*
 * Overrides only the title; other map settings come from MapRenderActivity.
 */
package cn.com.brivitra.activity;

public class GardenBActivity extends MapRenderActivity {
	@Override
	public String getMapTitle() {
		return "创智大厦";
	}
}
