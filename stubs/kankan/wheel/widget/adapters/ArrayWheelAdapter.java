// Stand-in for the wheel widget library: items of an array shown through an item layout whose
// text view (by id) gets each item's text.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {

	private final Context context;
	private final T[] items;
	private int itemResource;
	private int itemTextResource;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}

	/** The row view of an item: the item layout (a plain TextView when none is set) with its text. */
	public View getItem(int index, ViewGroup parent) {
		View view = itemResource == 0 ? new TextView(context)
				: LayoutInflater.from(context).inflate(itemResource, parent, false);
		View text = itemTextResource == 0 ? view : view.findViewById(itemTextResource);
		if (text instanceof TextView) {
			((TextView) text).setText(getItemText(index));
		}
		return view;
	}
}
