/*
 * A plain holder for one shop entry: an ImageView for the logo and strings for the name and
 * address. The setters store whatever they get, null included, without checks.
 */
package cn.com.brivitra.tools;

import android.widget.ImageView;

public class ShopListData {
	/**
	 * The logo field keeps a reference to a view rather than image data.
	 */
	private ImageView shop_list_logo;/*门店LOGO*/
	private String shop_list_name;/*门店名字*/
	private String shop_list_address;/*门店地址*/
	public ImageView getShop_list_logo() {
		return shop_list_logo;
	}
	public void setShop_list_logo(ImageView shop_list_logo) {
		this.shop_list_logo = shop_list_logo;
	}
	public String getShop_list_name() {
		return shop_list_name;
	}
	public void setShop_list_name(String shop_list_name) {
		this.shop_list_name = shop_list_name;
	}
	public String getShop_list_address() {
		return shop_list_address;
	}
	public void setShop_list_address(String shop_list_address) {
		this.shop_list_address = shop_list_address;
	}
}
