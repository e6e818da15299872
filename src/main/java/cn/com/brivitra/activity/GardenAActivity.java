/*
 * Gives the shared map screen a title, offset.json as offset file, default floor "19", and
 * isPosition true.
 */
package cn.com.brivitra.activity;

public class GardenAActivity extends MapRenderActivity {
	@Override
	public boolean isPosition() {
		return true;
	}
	@Override
	public String getMapTitle() {
		return "天和·新乐汇商业街";
	}
	@Override
	public String getMapOffset() {
		return "offset.json";
	}
	@Override
	public String getDefaultFloor() {
		return "19";
	}
}
