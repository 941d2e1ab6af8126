/*
 * Slides the contact screen's tab cursor between three equal slots of the list width when the
 * ViewPager selects a page. The old tab comes from ContactMainActivity's static current-tab value,
 * so it must be read before being replaced with the new position.
 */
package com.huawei.anyoffice.mail.listener;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;

/**
 * @Description: 联系人绑定ViewPager的滑动事件监听器
 * 
 */
public class ContactMyOnPageChangeListener implements ViewPager.OnPageChangeListener {

	/**
	 * Used only if it is a ContactMainActivity; other contexts still get the tab state update but
	 * no color refresh or animation.
	 */
	private Context context;

	public ContactMyOnPageChangeListener(Context context) {

		this.context = context;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Stays null when the page equals the stored tab or is outside 0 to 2, so no translation
		// is built in those cases.
		Animation animation = null;
		switch (position) {
		case 0:
			if (ContactMainActivity.getCurrentTab() == 1) {
				// Slots are width/3 apart: with a list width of 300, moving from tab 1 to page 0
				// slides the cursor from x=100 to x=0.
				animation = new TranslateAnimation(ContactMainActivity.getListWidth() / 3f, 0, 0, 0);

			} else if (ContactMainActivity.getCurrentTab() == 2) {
				animation = new TranslateAnimation(ContactMainActivity.getListWidth()*2 / 3f, 0, 0, 0);
			}
			break;
		case 1:
			if (ContactMainActivity.getCurrentTab() == 0) {
				animation = new TranslateAnimation(0, ContactMainActivity.getListWidth() / 3f, 0, 0);
			} else if (ContactMainActivity.getCurrentTab() == 2) {
				animation = new TranslateAnimation(ContactMainActivity.getListWidth()*2 / 3f, ContactMainActivity.getListWidth() / 3f, 0, 0);
			}
			break;
		case 2:
			if (ContactMainActivity.getCurrentTab() == 0) {
				animation = new TranslateAnimation(0, ContactMainActivity.getListWidth()*2 / 3f, 0, 0);
			} else if (ContactMainActivity.getCurrentTab() == 1) {
				animation = new TranslateAnimation(ContactMainActivity.getListWidth() / 3f, ContactMainActivity.getListWidth()*2 / 3f, 0, 0);
			}
			break;
		default:
			L.infoWithTag("UI_CONTACT", "ContactMyOnPageChangeListener onRageSelect default");
			break;
		}
		ContactMainActivity.setCurrentTab(position);

		if (animation != null) {
			// Fill-after keeps the cursor at its end position once the 300 ms slide stops, instead
			// of snapping back.
			animation.setFillAfter(true);
			// set the duration of the animation
			animation.setDuration(300);
		}
		if (context instanceof ContactMainActivity) {
			((ContactMainActivity) context).updateTabColors();
			((ContactMainActivity) context).getCursorImage().startAnimation(animation);
		}

	}

}
