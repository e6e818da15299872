/*
 * Manages one loading dialog. initProgressDialogLoading builds and shows a new dialog each time
 * and keeps only the newest in its field. shutProgressDialogLoading dismisses that newest dialog,
 * so each init should be matched by one shut.
 */
package cn.com.brivitra.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class Dialog {
	/**
	 * 加载等待对话框
	 */
	private ProgressDialog progressdialog_loading;
	/**
	 * 初始化进度条
	 */
	public void initProgressDialogLoading(Context context) {
		progressdialog_loading = new ProgressDialog(context);
		progressdialog_loading.setMessage("正在加载数据，请稍后...");
		// Only outside touches are blocked; the back key can still cancel the dialog, which just
		// logs.
		progressdialog_loading.setCanceledOnTouchOutside(false);
		// 取消事件
		progressdialog_loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.w("a", "cancel");
			}
		});
		progressdialog_loading.show();

	}
	/**
	 * 摧毁进度条
	 */
	public void shutProgressDialogLoading(Context context) {
		if (progressdialog_loading != null) {
			progressdialog_loading.dismiss();
		}
	}
}
