/*
 * Opens a pushed schedule's details: when the application's network is not ready and
 * StartActivity.initAppNames returns non-null, it builds a CalendarMonthActivity intent and hands
 * it to the JNI bridge's schedule callback; otherwise it starts CalendarScheduleDetailActivity at
 * once. Both paths forward the incoming schedule_id extra and mark the source as a push.
 */
package com.huawei.anyoffice.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.CalendarScheduleDetailActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

/**
 * 用于接收消息服务器推送的日程消息，用于显示日程详情
 * 
 */
public class ScheduleMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		L.infoWithTag("UI_START","ScheduleMessageReceiver -> SCHEDULE onReceive start");
		if (!((AnyMailApplication)context.getApplicationContext()).isNetworkReady() && StartActivity.initAppNames() != null){
			L.infoWithTag("UI_START","ScheduleMessageReceiver -> SCHEDULE onReceive restore intent");
			MailJNIBridge.ScheduleCallback callback = ((AnyMailApplication)context.getApplicationContext()).getJniBridge().getScheduleCallback();
			// Without a registered callback the push is dropped and nothing is started.
			if ( callback != null){
			    Intent lIntent = new Intent(context, CalendarMonthActivity.class);
			    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    lIntent.putExtra("schedule_id", intent.getStringExtra("schedule_id"));
			    lIntent.putExtra("toDst", "toCalendarDetails");
	            lIntent.putExtra("fromType", "fromPush");
			    // Carries the target component as an extra, alongside toDst naming the details
			    // screen.
			    lIntent.putExtra("componentName", lIntent.getComponent());
				callback.onScheduleIntent(lIntent);
			}
		}else{
			L.infoWithTag("UI_START","ScheduleMessageReceiver -> SCHEDULE onReceive startActivity");
			Intent lIntent = new Intent();
			lIntent.setClass(context, CalendarScheduleDetailActivity.class);
			// NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP clears
			// activities above an existing detail screen in the task.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
			lIntent.putExtra("fromType", "fromPush");
            lIntent.putExtra("pushType", "newSchedule");
            lIntent.putExtra("schedule_id", intent.getStringExtra("schedule_id"));
		
			context.startActivity(lIntent);	
		}
	}

}
