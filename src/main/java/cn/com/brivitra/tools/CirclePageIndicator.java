/*
 * Draws one outlined circle per ViewPager page, centred in the view, and a filled circle over the
 * current position. setViewPager makes the indicator the pager's page-change listener, so
 * onPageScrolled and onPageSelected update currentPage and pageOffset before passing each event on
 * to the listener given through setOnPageChangeListener. The snap flag picks which of these two
 * callbacks moves the fill. setCurrentItem uses viewPager, so setViewPager must come first.
 */
package cn.com.brivitra.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. With snap
 * the filled circle jumps when a page is selected; without it, it follows the scrolling.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private boolean snap;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintPage.setStyle(Paint.Style.STROKE);
		paintPage.setStrokeWidth(2);
		paintPage.setColor(Color.GRAY);
		paintFill.setColor(Color.DKGRAY);
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		// Worked example: height 40 gives radius 10 and spacing 30; with width 200 and 3 pages,
		// left = (200 - 90) / 2 + 10 = 65, so the centres fall at 65, 95 and 125.
		int count = viewPager.getAdapter().getCount();
		float radius = getHeight() / 4f;
		float spacing = radius * 3;
		float left = (getWidth() - spacing * count) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, y, radius, paintPage);
		}
		// Without snap the position is fractional: halfway from page 1 to page 2 gives 1.5, which
		// puts the fill at 65 + 1.5 * 30 = 110, between two circles.
		float current = snap ? currentPage : currentPage + pageOffset;
		canvas.drawCircle(left + current * spacing, y, radius, paintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This takes the pager's single listener slot, so other code that wants page events must
		// register through setOnPageChangeListener to have them forwarded.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// In snap mode scrolling leaves the fill where it is; only onPageSelected moves it.
		if (!snap) {
			currentPage = position;
			pageOffset = positionOffset;
			invalidate();
		}
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (snap) {
			currentPage = position;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
