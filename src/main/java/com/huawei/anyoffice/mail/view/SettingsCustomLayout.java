/*
 * A LinearLayout row that inflates custom_linearlout into itself and shows an image and a label
 * taken from the MyView attributes. The two-argument constructor, which XML inflation uses, reads
 * the drawable at index 0 and the string at index 1, and then initView pushes them into the
 * inflated ImageView and TextView.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

public class SettingsCustomLayout extends LinearLayout {
	private ImageView imageView = null;
	private String text = null;
	private Drawable background = null;
	private TextView textView = null;

	public SettingsCustomLayout(Context context) {
		super(context);
	}

	public SettingsCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MyView);
		background = a.getDrawable(0);
		text = a.getString(1);
		initView();

		a.recycle();
	}

	public SettingsCustomLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initView() {
		// Inflation is skipped in the layout editor preview, so imageView and textView stay null
		// there.
		if (!isInEditMode()) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot set to true, the inflated children go directly under this layout,
			// so the findViewById calls below find them.
			layoutInflater.inflate(R.layout.custom_linearlout, this, true);
			imageView = (ImageView) findViewById(R.id.imageView1);
			imageView.setBackgroundDrawable(background);
			textView = (TextView) findViewById(R.id.textView1);
			textView.setText(text);
		}
	}

}
