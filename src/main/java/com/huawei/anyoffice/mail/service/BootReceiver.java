/*
 * Starts the mail app's background services in response to system and app broadcasts: boot, SMS
 * received, connectivity change and user unlock start AutoConnectService and MessageService, each
 * service's destroy broadcast restarts that service, and a locale change can show an alert. Every
 * AutoConnectService start carries startflag compatibility, which makes that service launch its
 * connect worker.
 */
package com.huawei.anyoffice.mail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.AlertActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;

/**
 * 
 * 开机启动广播接收类
 * 
 */
public class BootReceiver extends BroadcastReceiver {

    private final String tag = "ServiceAlive";

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	/* 接收广播时，检查Intent和Intent的action是否有效 */
        boolean isValid = (intent != null && !TextUtils.isEmpty(intent
                .getAction()));
        // Intents missing an action are logged and dropped.
        if (!isValid) {
        	L.infoWithTag("ServiceAlive","BootReceiver -> onReceiver intent is null");
            return;
        }
        
        String action = intent.getAction();
        L.infoWithTag("ServiceAlive","BootReceiver -> onReceive action:" + action);
        
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)){
            Intent t_Intent = new Intent(context, AutoConnectService.class);
            t_Intent.putExtra("startflag", "compatibility");
            context.startService(t_Intent);
            // On boot MessageService is started without the restart_flag extra that the SMS,
            // connectivity and unlock path adds.
            context.startService(new Intent(context, MessageService.class));
        }else if ("android.provider.Telephony.SMS_RECEIVED".equals(action) || "android.net.conn.CONNECTIVITY_CHANGE".equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
        	// 当收到短信、网络连接变化和用户使用手机时启动服务
            Intent t = new Intent(context, AutoConnectService.class);
            t.putExtra("startflag", "compatibility");
            context.startService(t);
            Intent t_Intent = new Intent(context,MessageService.class);
            t_Intent.putExtra("restart_flag", true);
            context.startService(t_Intent);
        }else if ("com.huawei.anyoffice.mail.MESSAGE_DESTROY".equals(action)){
            context.startService(new Intent(context, MessageService.class));
        }else if("com.huawei.anyoffice.mail.AUTOCONNECT_DESTROY".equals(action)){
            Intent t = new Intent(context, AutoConnectService.class);
            t.putExtra("startflag", "compatibility");
            context.startService(t);
        }else if (Intent.ACTION_LOCALE_CHANGED.equals(action)){
        	// The alert is shown only when StartActivity.showProtocolChangedDialog returns
        	// non-null; AlertActivity gets the locale_change text and an affirm label for its
        	// right button.
        	if (null != StartActivity.showProtocolChangedDialog())
        	{
            	String content = context.getResources().getString(R.string.locale_change);
            	String rightButtonTitle = context.getResources().getString(R.string.affirm);
        		Intent intent2 = new Intent(context,AlertActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putString("content", content);
        		bundle.putString("rightButton", rightButtonTitle);
        		intent2.putExtras(bundle);
        		// NEW_TASK is required to start an activity from a receiver context.
        		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(intent2);
        	}
        }
        return;
    }


}
