// Stand-in for the wheel widget library: told when a row other than the current one is tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);
}
