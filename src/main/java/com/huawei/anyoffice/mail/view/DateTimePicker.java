/*
 * Compound picker with three wheels: a date wheel showing a seven-day window, an hour wheel and a
 * minute wheel. The date lives in calendar, while hour and minute are kept in separate fields.
 * Every wheel change updates its part and calls notifyChanged, which reports year, zero-based
 * month, day, hour and minute to the one registered listener. The date wheel stays centred: after
 * each move the calendar shifts by the step count, and refreshDates rebuilds the labels around the
 * new date and snaps the wheel back to the middle.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;

import java.util.Calendar;

public class DateTimePicker extends FrameLayout {
	private Calendar calendar;

	private final NumberPicker datePicker;

	private final NumberPicker hourPicker;

	private final NumberPicker minutePicker;

	private OnDateTimeChangedListener dateTimeListener;

	private String[] displayedDates = new String[7];

	private int hourOfDay;

	private int minute;

	private NumberPicker.OnValueChangeListener dateChangeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// After refreshDates the wheel rests at 3, so the step is the day offset: moving from
			// 3 to 5 adds two days.
			int add = newVal - oldVal;
			calendar.add(Calendar.DATE, add);
			refreshDates();
			notifyChanged();
		}

	};

	private NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			hourOfDay = hourPicker.getValue();
			notifyChanged();
		}

	};

	private NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			minute = minutePicker.getValue();
			notifyChanged();
		}

	};

	public DateTimePicker(Context context, long dateMillis) {
		super(context);
		L.info("new DateTimePicker");
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		// Inflates the layout into this frame; the three pickers are looked up by id afterwards,
		// so the layout must contain them.
		inflate(context, R.layout.calendar_datedialog, this);

		datePicker = (NumberPicker) findViewById(R.id.np_date);

		datePicker.setMinValue(0);
		datePicker.setMaxValue(6);
		refreshDates();
		datePicker.setOnValueChangedListener(dateChangeListener);
		// Blocks focus on the picker's text field, so values change only by scrolling, not by
		// typing.
		datePicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		hourPicker = (NumberPicker) findViewById(R.id.np_hour);
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setValue(hourOfDay);
		hourPicker.setOnValueChangedListener(hourChangeListener);
		hourPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		minutePicker = (NumberPicker) findViewById(R.id.np_minute);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(minute);
		minutePicker.setOnValueChangedListener(minuteChangeListener);
		minutePicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	private void refreshDates() {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTimeInMillis(calendar.getTimeInMillis());
		// Starting four days back and adding one before each label fills slots 0–6 with the date
		// minus 3 through plus 3, so slot 3 is the current date: for the 10th the wheel shows the
		// 7th to the 13th.
		tmpCal.add(Calendar.DAY_OF_YEAR, -4);

		// The same array is refilled each time, so clearing first makes the picker take its new
		// contents as a fresh value set.
		datePicker.setDisplayedValues(null);
		for (int i = 0; i < 7; i++) {
			tmpCal.add(Calendar.DAY_OF_YEAR, 1);
			displayedDates[i] = (String) DateFormat.format("MM.dd E", tmpCal);
		}

		datePicker.setDisplayedValues(displayedDates);
		// Re-centres on the current date so that the next move again yields an offset from the
		// middle.
		datePicker.setValue(3);
		datePicker.invalidate();
	}

	public interface OnDateTimeChangedListener {
		public void onDateTimeChanged(DateTimePicker view, int year,
				int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
	}

	public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
		dateTimeListener = listener;
	}

	private void notifyChanged() {
		if (dateTimeListener != null) {
			dateTimeListener.onDateTimeChanged(this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
		}
	}

	/**
	 * Replaces the calendar only; the date labels, hour and minute are not refreshed until the
	 * next wheel change.
	 */
	public void setmDate(Calendar mDate) {
		this.calendar = mDate;
	}
}
