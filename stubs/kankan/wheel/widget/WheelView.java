// Stand-in for the wheel widget library: a vertical list of the adapter's item rows with the
// foreground drawable drawn over the current row. setCurrentItem tells the changing listeners; tapping
// another row makes it current and tells the clicking listeners, tapping the current row tells
// the OnClickListeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

	public interface OnClickListener {
		void onClickEvent(int curItem);
	}

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnClickListener> clickListeners = new ArrayList<OnClickListener>();
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private Drawable foreground;
	private int[] shadowColor;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rows sit in a plain vertical list with no scrolling or flinging, unlike the wheel
		// library, whose view spins its items through a fixed window.
		setOrientation(VERTICAL);
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	public void setWheelForeground(int resource) {
		foreground = getResources().getDrawable(resource);
		invalidate();
	}

	public void setShadowColor(int start, int middle, int end) {
		// The colours are only kept and no shadow is ever drawn, unlike the wheel library, which
		// paints gradient shadows at the wheel's top and bottom.
		shadowColor = new int[] { start, middle, end };
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addOnClickListener(OnClickListener listener) {
		clickListeners.add(listener);
	}

	public ArrayWheelAdapter<?> getViewAdapter() {
		return adapter;
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		currentItem = 0;
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			final int index = i;
			View row = adapter.getItem(i, this);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemTapped(index);
				}
			});
			addView(row);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private void itemTapped(int index) {
		if (index == currentItem) {
			for (OnClickListener l : new ArrayList<OnClickListener>(clickListeners)) {
				l.onClickEvent(currentItem);
			}
		} else {
			setCurrentItem(index);
			for (OnWheelClickedListener l : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
				l.onItemClicked(this, index);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (foreground != null && currentItem < getChildCount()) {
			View row = getChildAt(currentItem);
			foreground.setBounds(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
			foreground.draw(canvas);
		}
	}
}
