/*
 * Relaunches the app's UI when the service is started with an intent and
 * StartActivity.showProtocolChangedDialog returns null. It opens the caller's attachIntent if one
 * is supplied and StartActivity otherwise. With an intent it returns START_STICKY_COMPATIBILITY;
 * with a null intent it returns START_STICKY.
 */
package com.huawei.anyoffice.mail.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.activity.StartActivity;

public class RestartService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.infoWithTag("UI_START", "RestartService -> onStartCommand intent: " + (null == intent ? null : intent.toString()));
        if (null != intent) {
            super.onStartCommand(intent, flags, startId);
            L.logTagged("UI_START", "RestartService -> App restart");

            if (null == StartActivity.showProtocolChangedDialog()) {
                L.logTagged("UI_START", "RestartService -> mApplive == null");
                // The attachIntent extra lets the starter choose the screen. If it is absent, an
                // intent for StartActivity is built with NEW_TASK, which is required when starting
                // from a Service.
                Intent attachIntent = intent.getParcelableExtra("attachIntent");
                if (null == attachIntent ) {
                	attachIntent = new Intent();
                	attachIntent.setClass(this, StartActivity.class);
                	attachIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
               startActivity(attachIntent);
            }
            return START_STICKY_COMPATIBILITY;
        }
        // On the null-intent path, an empty Intent is passed to the superclass.
        super.onStartCommand(new Intent(), flags, startId);
        return START_STICKY;
    }
}
