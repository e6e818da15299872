/*
 * Turns a list of string-keyed maps into rows of a list view. Each row shows a name and an
 * address. getView inflates listview_item only when the list view hands over no recycled row. It
 * then looks up the row's three child views once, keeps them in a holder stored as the row's tag,
 * and fills the two text views from the map at that position. getCount, getItem and getView all
 * read whichever list was set last, by the constructor or by addListViewAdapterArrayList.
 */
package cn.com.brivitra.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivitra.activity.R;

import java.util.HashMap;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {

	public ListViewAdapter(Context listViewAdapterContext,List<HashMap<String, Object>> listViewAdapterArrayList){
		this.listViewAdapterContext = listViewAdapterContext;
		this.listViewAdapterArrayList = listViewAdapterArrayList;
	}
	/**
	 * Holds the child views of one inflated row, so a recycled row skips the findViewById lookups.
	 */
	public static class ListViewAdapterHolderData {
		public ImageView listview_item_layout_logo;
		public TextView listview_item_layout_name;
		public TextView listview_item_layout_address;
	}
	
	/**
	 * Replaces the whole list reference rather than appending to it; the caller must still call
	 * notifyDataSetChanged before the list view redraws with the new rows.
	 */
	public void addListViewAdapterArrayList(List<HashMap<String, Object>> addListViewAdapterArrayList){
		this.listViewAdapterArrayList = addListViewAdapterArrayList;
	}
	private Context listViewAdapterContext;
	private List<HashMap<String, Object>> listViewAdapterArrayList;
	
	@Override
	public int getCount() {
		return listViewAdapterArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return listViewAdapterArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListViewAdapterHolderData listViewAdapterHolderData;
        // A null convertView means the list view has no row to reuse, so one is inflated and its
        // holder built; otherwise the holder comes back from the tag set below.
        if (convertView == null){
        	convertView = View.inflate(listViewAdapterContext, R.layout.listview_item, null);
        	listViewAdapterHolderData = new ListViewAdapterHolderData();
        	listViewAdapterHolderData.listview_item_layout_logo = (ImageView) convertView
					.findViewById(R.id.listview_item_layout_logo);
        	listViewAdapterHolderData.listview_item_layout_name = (TextView) convertView
					.findViewById(R.id.listview_item_layout_name);
        	listViewAdapterHolderData.listview_item_layout_address = (TextView) convertView
					.findViewById(R.id.listview_item_layout_address);
        	// Without this tag, the getTag cast in the else branch would return null on a recycled
        	// row.
        	convertView.setTag(listViewAdapterHolderData);
        }else{
        	listViewAdapterHolderData = (ListViewAdapterHolderData) convertView.getTag();
        }
        
        // The values under listview_name and listview_address are cast to String, so a map holding
        // any other type there throws ClassCastException.
        listViewAdapterHolderData.listview_item_layout_name.setText((String) listViewAdapterArrayList.get(position).get("listview_name"));  
        listViewAdapterHolderData.listview_item_layout_address.setText((String) listViewAdapterArrayList.get(position).get("listview_address"));  
        
        return convertView;
	}

}
