/*
 * A plain holder for one weather result, all stored as strings. The top group holds the current
 * location and today's values. Six numbered slots, today through sixth, each hold a title, a logo
 * and a temperature range for a list row. No field is parsed or validated. Each setter stores the
 * given reference, null included, and each getter returns it unchanged, so formatting is left to
 * the code that fills and reads this object.
 */
package cn.com.brivitra.tools;

public class WeatherData {
	private String address;/*地址*/
	/**
	 * The logo is kept as a string, not as a drawable id, so the text must be mapped to an image
	 * wherever it is shown.
	 */
	private String today_logo;/*主页logo*/
	private String today_range;/*气温范围*/
	private String today_wind;/*风力*/
	private String today_condition;/*天气情况*/
	private String today_date;/*日期*/
	private String today_week;/*周几*/
	
	/**
	 * The first of six list slots that share one shape: a title, a logo string and a range string.
	 */
	private String list_today_title;
	private String list_today_logo;
	private String list_today_range;
	
	/**
	 * Second list slot, the same three strings as the first.
	 */
	private String list_second_title;
	private String list_second_logo;
	private String list_second_range;
	
	/**
	 * Third list slot, the same three strings.
	 */
	private String list_third_title;
	private String list_third_logo;
	private String list_third_range;
	
	/**
	 * Fourth list slot, the same three strings.
	 */
	private String list_fourth_title;
	private String list_fourth_logo;
	private String list_fourth_range;

	/**
	 * Fifth list slot, the same three strings.
	 */
	private String list_fifth_title;
	private String list_fifth_logo;
	private String list_fifth_range;
	
	/**
	 * Sixth and last list slot; there are only six, so a seventh row has no field to go in.
	 */
	private String list_sixth_title;
	private String list_sixth_logo;
	private String list_sixth_range;
	
	
	/**
	 * The date is returned exactly as it was set, with no date parsing.
	 */
	public String getToday_date() {
		return today_date;
	}
	public void setToday_date(String today_date) {
		this.today_date = today_date;
	}
	public String getToday_week() {
		return today_week;
	}
	public void setToday_week(String today_week) {
		this.today_week = today_week;
	}
	/**
	 * Returns the condition text as set; it may be null if the setter was never called.
	 */
	public String getToday_condition() {
		return today_condition;
	}
	public void setToday_condition(String today_condition) {
		this.today_condition = today_condition;
	}
	public String getToday_wind() {
		return today_wind;
	}
	public void setToday_wind(String today_wind) {
		this.today_wind = today_wind;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getToday_logo() {
		return today_logo;
	}
	public void setToday_logo(String today_logo) {
		this.today_logo = today_logo;
	}
	public String getToday_range() {
		return today_range;
	}
	public void setToday_range(String today_range) {
		this.today_range = today_range;
	}
	/**
	 * Getters and setters for the six list slots follow one pattern, so a new slot needs its three
	 * fields plus six accessors written the same way.
	 */
	public String getList_today_title() {
		return list_today_title;
	}
	public void setList_today_title(String list_today_title) {
		this.list_today_title = list_today_title;
	}
	public String getList_today_logo() {
		return list_today_logo;
	}
	public void setList_today_logo(String list_today_logo) {
		this.list_today_logo = list_today_logo;
	}
	public String getList_today_range() {
		return list_today_range;
	}
	public void setList_today_range(String list_today_range) {
		this.list_today_range = list_today_range;
	}
	public String getList_second_title() {
		return list_second_title;
	}
	public void setList_second_title(String list_second_title) {
		this.list_second_title = list_second_title;
	}
	public String getList_second_logo() {
		return list_second_logo;
	}
	public void setList_second_logo(String list_second_logo) {
		this.list_second_logo = list_second_logo;
	}
	public String getList_second_range() {
		return list_second_range;
	}
	public void setList_second_range(String list_second_range) {
		this.list_second_range = list_second_range;
	}
	public String getList_third_title() {
		return list_third_title;
	}
	public void setList_third_title(String list_third_title) {
		this.list_third_title = list_third_title;
	}
	public String getList_third_logo() {
		return list_third_logo;
	}
	public void setList_third_logo(String list_third_logo) {
		this.list_third_logo = list_third_logo;
	}
	public String getList_third_range() {
		return list_third_range;
	}
	public void setList_third_range(String list_third_range) {
		this.list_third_range = list_third_range;
	}
	public String getList_fourth_title() {
		return list_fourth_title;
	}
	public void setList_fourth_title(String list_fourth_title) {
		this.list_fourth_title = list_fourth_title;
	}
	public String getList_fourth_logo() {
		return list_fourth_logo;
	}
	public void setList_fourth_logo(String list_fourth_logo) {
		this.list_fourth_logo = list_fourth_logo;
	}
	public String getList_fourth_range() {
		return list_fourth_range;
	}
	public void setList_fourth_range(String list_fourth_range) {
		this.list_fourth_range = list_fourth_range;
	}
	public String getList_fifth_title() {
		return list_fifth_title;
	}
	public void setList_fifth_title(String list_fifth_title) {
		this.list_fifth_title = list_fifth_title;
	}
	public String getList_fifth_logo() {
		return list_fifth_logo;
	}
	public void setList_fifth_logo(String list_fifth_logo) {
		this.list_fifth_logo = list_fifth_logo;
	}
	public String getList_fifth_range() {
		return list_fifth_range;
	}
	public void setList_fifth_range(String list_fifth_range) {
		this.list_fifth_range = list_fifth_range;
	}
	public String getList_sixth_title() {
		return list_sixth_title;
	}
	public void setList_sixth_title(String list_sixth_title) {
		this.list_sixth_title = list_sixth_title;
	}
	public String getList_sixth_logo() {
		return list_sixth_logo;
	}
	public void setList_sixth_logo(String list_sixth_logo) {
		this.list_sixth_logo = list_sixth_logo;
	}
	public String getList_sixth_range() {
		return list_sixth_range;
	}
	public void setList_sixth_range(String list_sixth_range) {
		this.list_sixth_range = list_sixth_range;
	}
}
