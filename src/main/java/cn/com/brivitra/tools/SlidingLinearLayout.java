/*
 * A LinearLayout that takes over touch events from its children in two cases: a touch that begins
 * near the left screen edge, or any touch while MenuHorizontalScrollView.menuOut is set.
 */
package cn.com.brivitra.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

	public SlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts at -1, which is below the threshold, so events are intercepted until the first
	 * ACTION_DOWN is recorded.
	 */
	private float lastMotionX = -1;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only the down event updates the position, so the whole gesture is judged by where it
			// started. The int cast truncates, so a raw X of 19.7 becomes 19.
			lastMotionX = (int) ev.getRawX();
		}
		// For example, a down event at raw X 15 is intercepted, while one at 300 goes to the
		// children unless the menu is out.
		return (lastMotionX < 20 || MenuHorizontalScrollView.menuOut) ? true : super.onInterceptTouchEvent(ev);
	}
}
