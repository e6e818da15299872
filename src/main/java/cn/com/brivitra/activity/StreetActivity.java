/*
 * Sets up a MapRenderActivity for one map by returning its title text, a table from keys to
 * numbers, a JSON file name, and true for isPosition.
 */
package cn.com.brivitra.activity;

import java.util.HashMap;
import java.util.Map;

public class StreetActivity extends MapRenderActivity {

	@Override
	public String getMapTitle() {
		return "天和·新乐汇";
	}

	@Override
	public Map<String, Integer> getPositionMapping() {
		
		// Each call builds a new anonymous HashMap subclass filled in its initializer; keys "2_1"
		// to "2_11" map to 11 to 21, so "2_n" gives n + 10.
		return new HashMap<String, Integer>(){
			
			{
				put("2_1", 11);
				put("2_2", 12);
				put("2_3", 13);
				put("2_4", 14);
				put("2_5", 15);
				put("2_6", 16);
				put("2_7", 17);
				put("2_8", 18);
				put("2_9", 19);
				put("2_10", 20);
				put("2_11", 21);
			}
		};
	}

	@Override
	public String getMapOffset() {

		return "tianhexinlehui.json";
	}

	@Override
	public boolean isPosition() {
		
		return true;
	}
}
