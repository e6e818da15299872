package com.ixvolix.macromap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.brivitra.tools.HttpTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity under the custom window title "titlebar": its back button finishes the activity and its
 * text shows the activity's title. JSON fetched by downloadJson is kept by URL for getJson and
 * getJsonArray.
 */
public class TitlebarActivity extends Activity {
	/**
	 * Synchronized, because download threads write to it while the main thread reads from it.
	 */
	private final Map<String, String> jsons = Collections.synchronizedMap(new HashMap<String, String>());
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView, so subclasses call super.onCreate first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initTitlebar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTitlebar();
	}

	private void initTitlebar() {
		// The custom title can only be set after the content view, which is why both
		// setContentView overrides call this.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		findViewById(R.id.head_title_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.head_center_text);
		titleText.setText(getTitle());
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Null until a content view is set; initTitlebar then takes the current title.
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Fetches url on a new thread, then runs onDone on the main thread, where the lists it fills
	 * are shown; getJson(url) is then null if the fetch failed.
	 */
	public void downloadJson(String url, Runnable onDone) {
		downloadJson(url, onDone, null);
	}

	/**
	 * As above, but a failed fetch runs onFail instead of onDone.
	 */
	public void downloadJson(final String url, final Runnable onDone, final Runnable onFail) {
		new Thread() {
			@Override
			public void run() {
				String json = new HttpTools(TitlebarActivity.this).doGet(url);
				if (json == null) {
					// A failed fetch drops any earlier answer for the same URL, so getJson reports
					// the failure rather than stale data.
					jsons.remove(url);
				} else {
					jsons.put(url, json);
				}
				runOnUiThread(json == null && onFail != null ? onFail : onDone);
			}
		}.start();
	}

	public JSONObject getJson(String url) {
		String json = jsons.get(url);
		try {
			// A body that is not a JSON object also gives null, and the same holds for arrays
			// below.
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getJsonArray(String url) {
		String json = jsons.get(url);
		try {
			return json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			return null;
		}
	}
}
