/*
 * Shows a splash image for two seconds, then opens the home screen and finishes itself. A
 * background thread posts a delayed message 1 to a main-thread Handler, and handling that message
 * starts InActivity. onDestroy frees the image and removes the pending message.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.com.brivitra.tools.ImageCache;

public class IntoActivity extends Activity {

	private View imageView;
	private Intent activity_launch_intent;
	private Handler activity_launch_handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);
		initView();
	}

	protected void onDestroy() {
		super.onDestroy();

		ImageCache.recycleDrawable(imageView);
		// Leaving the splash before the two seconds pass does not open the home screen.
		activity_launch_handler.removeMessages(1);
	}

	private void initView() {

		imageView = findViewById(R.id.activity_launch_layout_imageview);
		imageView.setBackground(ImageCache.getDrawable(getApplicationContext(), R.drawable.activity_launcher_bg));

		activity_launch_intent = new Intent();
		activity_launch_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				skipActivity();
			}
		};
		loadDataTime();
	}

	// 加载2秒
	private void loadDataTime() {
		new Thread() {
			@Override
			public void run() {
				// The thread only queues the message; the 2000 ms wait happens in the handler's
				// queue, and the thread ends at once.
				activity_launch_handler.sendEmptyMessageDelayed(1, 2000);
				super.run();
			}
		}.start();

	}

	// 跳转到首页
	private void skipActivity() {
		activity_launch_intent.setClass(IntoActivity.this, InActivity.class);
		startActivity(activity_launch_intent);
		this.finish();
	}
}
