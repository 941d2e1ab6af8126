/*
 * Alert dialog that wraps a DateTimePicker with a custom title and set and cancel buttons. The
 * picker's change callback copies each reported date and time into the dialog's own calendar.
 * Pressing set hands that calendar's time in milliseconds to the registered OnDateTimeSetListener.
 */
package com.huawei.anyoffice.mail.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;

import java.util.Calendar;

public class DateTimePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener {
	private Calendar calendar = Calendar.getInstance();
	private DateTimePicker picker;
	private OnDateTimeSetListener setListener;

	public DateTimePickerDialog(Context context, long dateMillis, String title) {
		super(context);
		picker = new DateTimePicker(context, dateMillis);
		setView(picker);
		picker.setOnDateTimeChangedListener(new DateTimePicker.OnDateTimeChangedListener() {
			@Override
			public void onDateTimeChanged(DateTimePicker view, int year,
					int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				// Seconds are zeroed, but milliseconds stay as they were.
				calendar.set(Calendar.SECOND, 0);
			}
		});
		setButton(context.getResources().getString(R.string.set), this);
		// With no listener, cancel only dismisses the dialog, so onClick below runs for the set
		// button alone.
		setButton2(context.getResources().getString(R.string.cancel),
				(DialogInterface.OnClickListener) null);
		// Starts from the given time; if set is pressed without any wheel change, dateMillis comes
		// back unchanged, seconds included.
		calendar.setTimeInMillis(dateMillis);

		View titleView = getLayoutInflater().inflate(
				R.layout.calendar_dialog_title, null);
		TextView titleTv = (TextView) titleView
				.findViewById(R.id.calendar_dialog_title_tv);
		titleTv.setText(title);
		setCustomTitle(titleView);
		// 点击对话框外部时可取消
		setCanceledOnTouchOutside(true);
	}
	

	public interface OnDateTimeSetListener {
		public void onDateTimeSet(AlertDialog dialog, long date);
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		this.setListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (setListener != null) {
			setListener.onDateTimeSet(this, calendar.getTimeInMillis());
		}
	}

}
