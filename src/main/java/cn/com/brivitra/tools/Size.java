/*
 * A callback for layout completion and for reporting measured view sizes.
 */
package cn.com.brivitra.tools;

public interface Size {
	void onGlobalLayout();

	void getViewSize(int width, int height, int fwidth, int[] imgsize);
}
