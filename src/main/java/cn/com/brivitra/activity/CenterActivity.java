/*
 * Gives the shared map screen a title, center.json as offset file, and isPosition true.
 */
package cn.com.brivitra.activity;

public class CenterActivity extends MapRenderActivity {
	@Override
	public boolean isPosition() {
		return true;
	}
	@Override
	public String getMapTitle() {
		return "运维中心";
	}
	@Override
	public String getMapOffset() {
		return "center.json";
	}
}
