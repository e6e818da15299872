package cn.com.brivitra.tools;

import android.widget.Button;

/**
 * Sizes the children of MenuHorizontalScrollView: the transparent menu placeholder is as wide as the
 * screen less the menu button, so the slid-open page still shows its menu button.
 */
public class Back implements Size {
	private Button menuBtn;
	private int menuBtnWidth;

	public Back(Button menuBtn) {
		this.menuBtn = menuBtn;
	}

	@Override
	public void onGlobalLayout() {
		menuBtnWidth = menuBtn.getMeasuredWidth();
	}

	/**
	 * fwidth is the child's own width, 0 for the menu placeholder.
	 */
	@Override
	public void getViewSize(int width, int height, int fwidth, int[] imgsize) {
		// Example: a 480-wide screen and a 60-wide menu button give a 420-wide placeholder.
		imgsize[0] = fwidth == 0 ? width - menuBtnWidth : fwidth;
		imgsize[1] = height;
	}
}
