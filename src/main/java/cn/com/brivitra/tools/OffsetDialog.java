/*
 * A dialog for editing an X and a Y offset stored as floats in the OFFSETCONFIG shared
 * preferences. onCreate shows the saved values, defaulting to 0. The button saves the two fields,
 * passes them to the listener given at construction, and closes the dialog. The listener must not
 * be null, because the click handler calls it without a check.
 */
package cn.com.brivitra.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.brivitra.activity.R;

public class OffsetDialog extends Dialog {
	private String name;
	private OnCustomDialogListener customDialogListener;


	public OffsetDialog(Context context, String name, OnCustomDialogListener customDialogListener) {
		super(context);
		this.name = name;
		this.customDialogListener = customDialogListener;
	}

	/** 自定义Dialog监听器 */
	public interface OnCustomDialogListener {
		/**
		 * Receives the values that were just saved, so callers need not read the preferences
		 * again.
		 */
		public void back(float offsetX, float offsetY);
	}
	
	private SharedPreferences sp;
	EditText offsetX,offsetY;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offset_dialog);
		
		this.setTitle(name);
		
		sp = this.getContext().getSharedPreferences(Constant.OFFSETCONFIG, Context.MODE_PRIVATE);
		offsetX = (EditText) findViewById(R.id.offset_dialog_layout_offsetX);
		offsetY = (EditText) findViewById(R.id.offset_dialog_layout_offsetY);
		Button clickBtn = (Button) findViewById(R.id.clickbtn);
		
		// A missing key reads as 0, so on first use both fields show 0.0.
		float offset_x = sp.getFloat(Constant.OFFSET_X, 0);
		offsetX.setText(offset_x+"");
		float offset_y = sp.getFloat(Constant.OFFSET_Y, 0);
		offsetY.setText(offset_y+"");

		clickBtn.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			float x, y;
			
			SharedPreferences.Editor edit = sp.edit();
			
			// Both values share one try block: if either field is not a valid float, for example
			// empty or "abc", both X and Y are saved as 0.
			try {
				x = Float.valueOf(offsetX.getText().toString()).floatValue();
				y = Float.valueOf(offsetY.getText().toString()).floatValue();
			} catch (Exception e) {
				x = 0;
				y = 0;
			}
			edit.putFloat(Constant.OFFSET_X, x);
			edit.putFloat(Constant.OFFSET_Y, y);
			
			// commit writes the values synchronously before the listener runs, so the listener can
			// rely on them being stored.
			edit.commit();
			
			customDialogListener.back(x, y);
			OffsetDialog.this.dismiss();
		}
	};
}
