/*
 * Overrides only the title; other map settings come from MapRenderActivity.
 */
package cn.com.brivitra.activity;

public class GardenCActivity extends MapRenderActivity {
	@Override
	public String getMapTitle() {
		return "动漫产业园";
	}
}
