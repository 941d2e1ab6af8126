/*
 * Vertical index bar of "#" and A–Z that highlights the touched letter and shows a popup list of
 * names. onDraw spaces the 27 letters evenly with a fixed gap and draws the selected one bold in
 * another colour. dispatchTouchEvent maps the touch height to a letter, reports changes to the
 * letter listener and fills the popup views handed in through setTextView. Lifting or cancelling
 * the touch clears the selection and starts a two-second timer whose task posts to hideHandler,
 * which hides the popup on the handler's thread. Touching again cancels the pending hide.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.adapter.ContactFirstNameAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactSideBar extends View {

	private OnClickCharListener clickListener;
	private OnTouchingLetterChangedListener touchListener;
	public Timer hideTimer;
	private TimerTask hideTask;
	private TextView popupText;
	private LinearLayout popupLayout;
	private View emptyView;
	/**
	 * Names shown in the popup list; setTextView replaces this with the caller's list, and a touch
	 * may narrow it to its first five entries.
	 */
	private List<String> contactNames = new ArrayList<String>();
	private ListView listView;
	private ContactFirstNameAdapter adapter;
	private static String[] indexLetters = { "#", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };
	/**
	 * -1 means no letter is selected.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	/**
	 * Created on the constructing thread, so the timer's background task can hand the hide to that
	 * thread's looper; message 0 hides the popup and other codes are ignored.
	 */
	public Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (popupLayout != null) {
					popupLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	
    public ContactSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
	public ContactSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ContactSideBar(Context context) {
		super(context);
	}

	/**
	 * Needed before touches if the popup should appear: emptyView, listView and the adapter are
	 * used whenever popupLayout and popupText are set. The name list is kept by reference.
	 */
	public void setTextView(Context context, LinearLayout popupLayout, TextView popupText, View emptyView, List contactNames, ListView listView, ContactFirstNameAdapter firstNameAdapter){
		this.popupLayout = popupLayout;
		this.popupText = popupText;
		this.emptyView = emptyView;
		this.contactNames = contactNames;
		this.listView = listView;
		this.adapter = firstNameAdapter;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		int tvDap;
		// Phones, and non-phone screens wider than they are tall, use the phone gap; taller
		// non-phone screens use the pad gap.
		if (MailMainActivity.isPhone()) {
			tvDap = getResources().getDimensionPixelSize(R.dimen.contact_side_Bar_phone_tv_dap);
		} else {
			if (MailMainActivity.getSCREEN_WIDTH() > MailMainActivity
					.getSCREEN_HEIGHT()) {
				tvDap = getResources().getDimensionPixelSize(R.dimen.contact_side_Bar_phone_tv_dap);
			} else {
				tvDap = getResources().getDimensionPixelSize(R.dimen.contact_side_Bar_pad_tv_dap);
			}
		}
		
		// The 27 letters share what is left after 26 gaps: height 540 with a gap of 2 gives (540 −
		// 52) / 27 = 18 px per letter, by integer division.
		int singleHeight = (height - (tvDap * (indexLetters.length - 1)))
				/ indexLetters.length;
		for (int i = 0; i < indexLetters.length; i++) {
			paint.setColor(getResources().getColor(R.color.contact_slider_bar));
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			paint.setTextSize(2 + singleHeight);
			if (i == selectedIndex) {
				paint.setColor(getResources().getColor(R.color.contact_quick_Bar));
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2.0F - paint.measureText(indexLetters[i]) / 2;
			// The baseline sits at the bottom of slot i: with 18 px slots and a 2 px gap, letter 1
			// ("A") is drawn at 18 + 18 + 2 = 38.
			float yPos = singleHeight * i + singleHeight + tvDap * i;
			canvas.drawText(String.valueOf(indexLetters[i]), xPos, yPos, paint);
			// Reset so the highlight colour and bold of the selected letter do not carry over; all
			// settings are reapplied at the top of each pass.
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldSelectedIndex = selectedIndex;
		final OnTouchingLetterChangedListener listener = touchListener;
		final OnClickCharListener charListener = clickListener;
		// Slot height here ignores the gap: a 540 px bar gives 20 px slots, so a touch at y = 95
		// maps to index 4, "D". Touches above or below the bar are clamped to the first or last
		// letter.
		final int sectionIndex = (int) (y / (getMeasuredHeight() / indexLetters.length));
		int clampedIndex = 0;
		if (sectionIndex >= indexLetters.length) {
			clampedIndex = indexLetters.length - 1;
		} else if (sectionIndex < 0) {
			clampedIndex = 0;
		} else {
			clampedIndex = sectionIndex;
		}
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			setBackgroundResource(android.R.color.transparent);
			selectedIndex = -1;
			invalidate();
			scheduleHide();
			break;
		default:
			// Any other action, such as down or move, shows the bar background and keeps the popup
			// from hiding.
			setBackgroundResource(R.color.contact_side_bar_bg);
			cancelHide();
			// Only reacts when the touch reaches a different letter, so sliding within one slot
			// repeats no work.
			if (oldSelectedIndex != clampedIndex && clampedIndex >= 0
					&& clampedIndex < indexLetters.length) {
				if (listener != null) {
					listener.onLetterTouched(indexLetters[clampedIndex]);
				}

				if (popupLayout != null && popupText != null) {
					popupText.setText(indexLetters[clampedIndex]);
					emptyView.setVisibility(contactNames.size() == 0 ? View.INVISIBLE : View.VISIBLE);
					if (contactNames.size() > 5) {
						// subList gives a view of the first five items; later size checks and
						// clicks use this shortened list.
						contactNames = contactNames.subList(0, 5);
					}
					
					listView.setAdapter(adapter);
					listView.setVisibility(View.VISIBLE);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The clicked position indexes into contactNames, and the name is
							// trimmed before it is passed on to the listener captured at this
							// event.
							String char_str = contactNames.get(position).trim();

							charListener.onClickChar(char_str);

						}
					});
					
					
					popupLayout.setVisibility(View.VISIBLE);
				}
				selectedIndex = clampedIndex;
				invalidate();
			}
		}
		// Always consumes the event, so the bar keeps getting the moves and the final up of the
		// same gesture.
		return true;
	}



	public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.touchListener = onTouchingLetterChangedListener;
    }

    public void setOnClickCharChangedListener(OnClickCharListener listener) {
        this.clickListener = listener;
    }
    
	// 启动隐藏计时器
	private void scheduleHide() {
		// Each call makes a new Timer and drops the reference to any earlier one; the task fires
		// once after 2000 ms.
		hideTimer = new Timer();
		hideTask = new TimerTask() {
			@Override
			public void run() {
				hideHandler.sendEmptyMessage(0);
			}
		};
		hideTimer.schedule(hideTask, 2000);
	}

	// 取消隐藏计时器
	public void cancelHide() {
		if (hideTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and scheduleHide builds
			// a new one.
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	public interface OnTouchingLetterChangedListener {
		public void onLetterTouched(String letter);
	}

	public interface OnClickCharListener {
		public void onClickChar(String char_str);
	}
    
    
}
