/*
 * A ScrollView that stops scrolling its content while the static MenuHorizontalScrollView.menuOut
 * flag is set, and otherwise acts as a plain ScrollView.
 */
package cn.com.brivitra.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MenuScrollViewExtend extends ScrollView{

	public MenuScrollViewExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private float xDistance, yDistance, xLast, yLast;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While the menu is out, the event is not consumed, so the scroll view does not scroll.
		if(MenuHorizontalScrollView.menuOut){
            return false;
        }else{
			return super.onTouchEvent(ev);
        }
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event while the menu is out keeps the child views from receiving
		// touches.
		if(MenuHorizontalScrollView.menuOut){
			return true;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}
}
