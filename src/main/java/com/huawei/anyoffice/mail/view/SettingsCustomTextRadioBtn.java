package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

/**
 * A label with a radio button. The label text is read from the MyView attributes.
 */
public class SettingsCustomTextRadioBtn extends RelativeLayout {

	private String text = null;
	private TextView textView = null;
	private RadioButton radioButton;

	public SettingsCustomTextRadioBtn(Context context) {
		super(context);
	}

	public SettingsCustomTextRadioBtn(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MyView);
		// Reads only MyView index 1, the same slot SettingsCustomLayout uses for its label.
		text = a.getString(1);
		a.recycle();
	}

	public SettingsCustomTextRadioBtn(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRadioBtnChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	/**
	 * Package-private so that RadioBtnCheckedChangeListener can forward events to it. While it is
	 * null, changes reach nobody.
	 */
	MyCheckedChangeListener checkedChangeListener;
	public void setMyOnCheckedChangeListener(MyCheckedChangeListener listner) {
		this.checkedChangeListener = listner;
	}
	
	/**
	 * The callback receives the view itself along with its new checked state.
	 */
	public interface MyCheckedChangeListener {
		public void onCheckedChanged(SettingsCustomTextRadioBtn view, boolean isChecked);
	}
}
