/*
 * A RelativeLayout built in code that pairs a vertically centred label with a radio button pinned
 * to the right edge, and reports the button's changes through its own MyCheckedChangeListener.
 * Every constructor ends in initView. The attribute constructor first reads the label from index 1
 * of MyView, so the text is in place before the TextView is created.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

/**
 * A label with a radio button. The label text is read from the MyView attributes when the view is
 * inflated.
 */
public class SettingsCustomTextRadioBtn extends RelativeLayout {

	private String text = null;
	private TextView textView = null;
	private RadioButton radioButton;

	public SettingsCustomTextRadioBtn(Context context) {
		super(context);
		initView(context);
	}

	public SettingsCustomTextRadioBtn(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MyView);
		// This must be read before initView, because initView copies the field into the TextView
		// once. A null here leaves the label empty.
		text = a.getString(1);
		a.recycle();
		initView(context);
	}

	/**
	 * The label on the left and the radio button on the right; the button's changes go to
	 * checkedChangeListener through RadioBtnCheckedChangeListener.
	 */
	private void initView(Context context) {
		textView = new TextView(context);
		textView.setText(text);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(CENTER_VERTICAL);
		addView(textView, textParams);
		radioButton = new RadioButton(context);
		LayoutParams radioParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		radioParams.addRule(ALIGN_PARENT_RIGHT);
		radioParams.addRule(CENTER_VERTICAL);
		addView(radioButton, radioParams);
		RadioBtnCheckedChangeListener listener = new RadioBtnCheckedChangeListener();
		// The listener holds this view so that the callback can hand the composite, not the inner
		// RadioButton, to checkedChangeListener.
		listener.radioBtn = this;
		radioButton.setOnCheckedChangeListener(listener);
	}

	public SettingsCustomTextRadioBtn(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * A change made through this call also reaches checkedChangeListener, since the RadioButton
	 * fires its listener on any real state change, not only on taps.
	 */
	public void setRadioBtnChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	/**
	 * Package-visible so that RadioBtnCheckedChangeListener can read it. While it is null, changes
	 * are dropped.
	 */
	MyCheckedChangeListener checkedChangeListener;
	public void setMyOnCheckedChangeListener(MyCheckedChangeListener listner) {
		this.checkedChangeListener = listner;
	}
	
	public interface MyCheckedChangeListener {
		public void onCheckedChanged(SettingsCustomTextRadioBtn view, boolean isChecked);
	}
}
