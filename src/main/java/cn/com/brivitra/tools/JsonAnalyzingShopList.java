/*
 * Turns a shop list reply into ShopListData records, one for each element of its "shops" array,
 * keeping each shop's name and floor. Parsing stops at the first JSONException, and records read
 * before it are still returned.
 */
package cn.com.brivitra.tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAnalyzingShopList {

	
	/**
	 * 解析店铺列表json中的"shops"数组，将每个店铺的名称和楼层装入ArrayList中
	 * @param  returnJsonData
	 * @return ArrayList<ShopListData> 解析得到的店铺列表
	 */
	public static ArrayList<ShopListData> getShopListJsonList(String returnJsonData){
		ArrayList<ShopListData> shop_list_data_list = new ArrayList<ShopListData>();
		try {
			if(returnJsonData != null){
				JSONObject objects = new JSONObject(returnJsonData);
				// getJSONArray throws when "shops" is missing, so that case reaches the catch
				// instead of the null check.
				JSONArray jsonArray =  objects.getJSONArray("shops");
				if(jsonArray != null){
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item =  jsonArray.getJSONObject(i);
						ShopListData shopListData = new ShopListData();
						// This reads the "name" key, while ListViewActivity uses show_name with
						// english_name as a fallback.
						shopListData.setShop_list_name(item.getString("name"));
						shopListData.setShop_list_address(item.getString("floor"));
						shop_list_data_list.add(shopListData);
					}
					return shop_list_data_list;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shop_list_data_list;
	}
}
