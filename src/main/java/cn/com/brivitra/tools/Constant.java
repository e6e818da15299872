/*
 * Holds the string keys for locally stored settings: position data found from latitude and
 * longitude, the offline map's correction store, and the X and Y offsets.
 */
package cn.com.brivitra.tools;

public class Constant {
    /**根据经纬度定位的数据存储本地配置文件*/
	public final static String LOCATION="location";
	/**离线地图项目，校正存储*/
	public final static String OFFSETCONFIG="offsetconfig";
	
	public final static String OFFSET_X="OFFSET_X";

	public final static String OFFSET_Y="OFFSET_Y";
	
	
}
