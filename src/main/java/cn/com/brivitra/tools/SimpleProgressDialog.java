package cn.com.brivitra.tools;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One loading dialog at a time, remembered with the context that showed it.
 */
public class SimpleProgressDialog {
	private static ProgressDialog dialog;
	private static Context owner;

	public static void show(Context context, String message) {
		// A dialog shown for another context is dismissed first, so only one shows at a time.
		if (owner != null) {
			dismiss(owner);
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage(message != null ? message : "正在加载数据，请稍后...");
		dialog.show();
		owner = context;
	}

	/**
	 * Dismisses the dialog only when this context showed it.
	 */
	public static void dismiss(Context context) {
		// A late dismiss from a context whose dialog was already replaced does nothing.
		if (dialog != null && owner == context) {
			dialog.dismiss();
			dialog = null;
			owner = null;
		}
	}

	/**
	 * Called when the context goes away, so its dialog is neither leaked nor dismissed later.
	 */
	public static void resetByThisContext(Context context) {
		dismiss(context);
	}
}
