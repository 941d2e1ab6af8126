/*
 * Hands check changes from the inner RadioButton to the owning SettingsCustomTextRadioBtn's
 * listener, passing the composite view instead of the button.
 */
package com.huawei.anyoffice.mail.view;

import android.widget.CompoundButton;

class RadioBtnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		SettingsCustomTextRadioBtn radioBtn;
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Nothing happens when no listener has been registered.
			if(radioBtn.checkedChangeListener != null) {
				radioBtn.checkedChangeListener.onCheckedChanged(radioBtn,isChecked);
			}
		}
}
