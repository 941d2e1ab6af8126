/*
 * Grid view that measures tall enough to show every row rather than only the height its parent
 * offers.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ContactGridView extends GridView {
	public ContactGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by two keeps the size clear of the bits a measure spec uses for its mode;
		// AT_MOST then lets the grid grow to its content's full height.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
