/*
 * Date picker dialog built from the same arguments as the base one, except that its stop step runs
 * none of the base class's handling.
 */
package com.huawei.anyoffice.mail.view;

import android.app.DatePickerDialog;
import android.content.Context;

public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	// 有意不调用父类的onStop
	@Override
	protected void onStop() {
	}

}
