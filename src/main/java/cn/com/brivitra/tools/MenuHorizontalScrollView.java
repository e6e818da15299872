package cn.com.brivitra.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds a transparent menu placeholder and a page side by side over the slide-out menu list.
 * Scrolled to the placeholder's width the page covers the screen; scrolled to 0 the menu shows.
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Static, so the page layouts can tell whether the menu of the screen in front is out.
	 */
	public static boolean menuOut = false;

	private Button menuBtn;
	private int menuWidth;
	private boolean scrollPending;
	private float downX;

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews(final View[] children, final Size sizeCallback, final ListView menu) {
		// Each screen starts with its menu hidden, whatever the previous screen left in the static
		// flag.
		menuOut = false;
		LinearLayout parent = new LinearLayout(getContext());
		parent.setOrientation(LinearLayout.HORIZONTAL);
		addView(parent);
		for (View child : children) {
			// Kept invisible until the layout pass below has given them their sizes.
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the sizing runs once; the new layout params cause further
				// layouts.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();
				int[] dims = new int[2];
				for (int i = 0; i < children.length; i++) {
					// Child 0 is the placeholder and gets fwidth 0. The others get the full width.
					sizeCallback.getViewSize(getMeasuredWidth(), getMeasuredHeight(), i == 0 ? 0 : getMeasuredWidth(), dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					children[i].setVisibility(View.VISIBLE);
					if (i == 0) {
						menuWidth = dims[0];
					}
				}
				// The menu list is as wide as the placeholder, so it fills exactly the part the
				// page uncovers.
				menu.getLayoutParams().width = menuWidth;
				menu.requestLayout();
				scrollPending = true;
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The page is brought into view once the children have their sizes.
		if (scrollPending) {
			scrollPending = false;
			scrollTo(menuWidth, 0);
		}
	}

	public void setMenuBtn(Button menuBtn) {
		this.menuBtn = menuBtn;
	}

	/**
	 * Slides the page open when the menu is hidden and back when it is out.
	 */
	public void clickMenuBtn() {
		slide(!menuOut);
	}

	/**
	 * The menu button shows as selected while the menu is out.
	 */
	private void slide(boolean out) {
		menuOut = out;
		smoothScrollTo(out ? 0 : menuWidth, 0);
		if (menuBtn != null) {
			menuBtn.setSelected(out);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// A tap on the uncovered page closes the menu; a drag settles on the nearer side.
			if (menuOut && Math.abs(ev.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				clickMenuBtn();
			} else {
				// Example: with menuWidth 420, a release at scrollX 150 (under 210) slides the
				// menu out, and a release at 300 slides it back.
				slide(getScrollX() < menuWidth / 2);
			}
		}
		return handled;
	}
}
