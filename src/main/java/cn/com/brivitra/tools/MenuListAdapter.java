/*
 * TITLES and SCREENS are parallel arrays read by list position: row i shows TITLES[i] and opens
 * SCREENS[i]. getView highlights the row for current in yellow. It also re-sets the text, style
 * and click listener on every call, so recycled rows never keep another row's state. A click casts
 * context to Activity and looks up R.id.mScrollView, so the adapter needs an Activity whose layout
 * holds a MenuHorizontalScrollView with that id.
 */
package cn.com.brivitra.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.brivitra.activity.AUActivity;
import cn.com.brivitra.activity.InActivity;
import cn.com.brivitra.activity.ListActivity;
import cn.com.brivitra.activity.MapActivity;
import cn.com.brivitra.activity.R;
import cn.com.brivitra.activity.WeatherActivity;

/**
 * The five entries of the slide-out menu. current is the entry of the screen showing the menu:
 * tapping it closes the menu, tapping another opens that screen in place of this one.
 */
public class MenuListAdapter extends BaseAdapter {
	/**
	 * Both arrays must keep the same length and order; getCount reads only TITLES.
	 */
	private static final String[] TITLES = { "首页", "地图", "楼宇列表", "天气预报", "关于我们" };
	private static final Class<?>[] SCREENS = { InActivity.class, MapActivity.class, ListActivity.class,
			WeatherActivity.class, AUActivity.class };

	private Context context;
	private int current;

	public MenuListAdapter(Context context, int current) {
		this.context = context;
		this.current = current;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Object getItem(int position) {
		return TITLES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast assumes the list holds only TextViews made by this adapter.
		TextView item = convertView == null ? new TextView(context) : (TextView) convertView;
		item.setText(TITLES[position]);
		item.setTextSize(20);
		item.setPadding(30, 25, 30, 25);
		item.setTextColor(position == current ? Color.YELLOW : Color.WHITE);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = (Activity) context;
				if (position == current) {
					((MenuHorizontalScrollView) activity.findViewById(R.id.mScrollView)).clickMenuBtn();
				} else {
					activity.startActivity(new Intent(activity, SCREENS[position]));
					// Finishing makes the chosen screen replace this one instead of stacking on
					// top of it.
					activity.finish();
				}
			}
		});
		return item;
	}
}
