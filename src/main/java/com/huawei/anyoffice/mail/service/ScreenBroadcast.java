/*
 * Reacts to system broadcasts by recording the action and restarting AutoConnectService and
 * MessageService each time one arrives. The last action is kept in a static field, which defaults
 * to screen-on and can be read through getScreenAction. Only for screen-on, and only when
 * StartActivity.showProtocolChangedDialog is not null, does it call
 * MailJNIBridge.setSysUnLockFlag(1).
 */
package com.huawei.anyoffice.mail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

public class ScreenBroadcast extends BroadcastReceiver {
	private static String screenAction = "android.intent.action.SCREEN_ON";

	public static String getScreenAction() {
		return screenAction;
	}

	public static void setScreenAction(String screenAction) {
		ScreenBroadcast.screenAction = screenAction;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without an action is ignored entirely, and neither service is restarted.
		if (null == intent || TextUtils.isEmpty(intent.getAction())) {
			L.infoWithTag("ServiceAlive", "ScreenBroadcast -> onReceive intent is null");
			return;
		}
		String action = intent.getAction();
		L.infoWithTag("ServiceAlive", "ScreenBroadcast -> onReceive action = " + action);
		setScreenAction(action);

        // 在收到系统广播时重启AutoConnectService
        Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
        // The startflag and restart_flag extras tell each service that this start came from a
        // broadcast.
        autoConnectIntent.putExtra("startflag", "compatibility");
        context.startService(autoConnectIntent);
		Intent intentService = new Intent(context, MessageService.class);
        intentService.putExtra("restart_flag", true);
        context.startService(intentService);
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (null == StartActivity.showProtocolChangedDialog()) {
				return;
			}
			MailJNIBridge.setSysUnLockFlag(1);
		}
	}
}
