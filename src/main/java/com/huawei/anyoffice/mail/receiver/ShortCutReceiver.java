/*
 * Handles app shortcut broadcasts: every valid action resets the ishowSDPathDialog and clearFlag
 * values to 0 through the JNI bridge, and when the intent data names this app's own package it
 * starts DeleteShortCutService and sets shortcutFlag to 0.
 */
package com.huawei.anyoffice.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.service.DeleteShortCutService;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

/**
 * 用于处理应用快捷方式监听器
 * 
 */
public class ShortCutReceiver extends BroadcastReceiver {

	// 重写onReceive方法
	@Override
	public void onReceive(Context context, Intent intent) {

		boolean isValid = (intent != null && !TextUtils.isEmpty(intent
				.getAction()));
		// Intents without an action are ignored before any value is saved.
		if (!isValid) {
			return;
		}
		
		String action = intent.getAction();
		L.infoWithTag("UI_START","ShortCutReceiver -> onReceive action:"
				+ action);
		
		MailJNIBridge jniBridge = ((AnyMailApplication) context.getApplicationContext())
                .getJniBridge();
		jniBridge.saveValue("ishowSDPathDialog", "0");
		jniBridge.saveValue("clearFlag", "0");
		
		// The first eight characters are skipped, so data such as package: followed by this app's
		// name matches.
		String uriStr = intent.getDataString();
		// 删除快捷方式
		if ((null != uriStr)
				&& ((uriStr.substring(8)).equals(context.getPackageName()))) {
			Intent startIntent = new Intent(context, DeleteShortCutService.class);
			context.startService(startIntent);
			((AnyMailApplication) context.getApplicationContext())
		                .getJniBridge().saveValue("shortcutFlag", "0");
		}
		return;
	}

}
