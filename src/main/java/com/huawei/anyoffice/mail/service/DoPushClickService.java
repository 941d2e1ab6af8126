/*
 * Turns a tapped notification into the right screen. onStartCommand reads the integer messageType
 * extra and dispatches on it: 1 is mail, 2 is a schedule, 3 is a schedule detail opened with
 * fromWidget, and 11 is a failed send. Any other value opens nothing. The mail and schedule paths
 * check whether the network is ready. If it is not, they route through StartActivity or a stored
 * schedule callback instead of opening the target directly. The service always returns
 * START_NOT_STICKY.
 */
package com.huawei.anyoffice.mail.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.CalendarScheduleDetailActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.MultiFactorActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

public class DoPushClickService extends Service {
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        L.infoWithTag("UI_START", "DoPushClickService -> onStartCommand start");
        // With no intent there is no message type to route, so the service returns at once.
        if (null == intent) {
            L.infoWithTag("UI_START", "DoPushClickService -> onStartCommand end");
            return Service.START_NOT_STICKY;
        }
        
        //获取message类型，针对不同类型作相应处理
        Intent pushIntent = new Intent();
        // These flags apply to every branch that uses pushIntent. NEW_TASK is required when
        // starting an activity from a Service context, and CLEAR_TOP removes activities above an
        // existing instance of the target.
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing extra yields 0, which falls into default and opens nothing.
        int messageType = intent.getIntExtra("messageType", 0);
        L.infoWithTag("UI_START", "DoPushClickService -> onStartCommand messageType = " + messageType);
        switch (messageType) {
        case 2:
        	((AnyMailApplication) getApplication()).setPushFlag(true);
            handleScheduleIntent(intent);
            break;
        case 3:
        	((AnyMailApplication) getApplication()).setPushFlag(true);//设置push跳转标识
            pushIntent.setClass(this, CalendarScheduleDetailActivity.class);
            pushIntent.putExtra("fromType", "fromWidget");
            pushIntent.putExtra("schedule_id", intent.getStringExtra("schedule_id"));
            startActivity(pushIntent);
            break;
        case 1:
            L.logWithTag(3, "UI_START", "DoPushClickService -> onStartCommand isShowMultiFactor = "
                    + MultiFactorActivity.showProtocolChangedDialog()
            		+ " isNeedResume = " + ((AnyMailApplication) getApplication()).isAutoSync());
            // When showProtocolChangedDialog returns true, the mail path ends here.
            // MultiFactorActivity opens only if isAutoSync is also true; otherwise nothing opens
            // and the unread count is left alone.
            if (MultiFactorActivity.showProtocolChangedDialog()) {
                if (((AnyMailApplication) getApplication()).isAutoSync()) {
					pushIntent.setClass(DoPushClickService.this, MultiFactorActivity.class);
					pushIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(pushIntent);
                }
                break;
            }

            // 实现点击推送邮件信息，跳转进入到该邮件所属的文件夹
            MessageService.setUnreadCount(this, 0);
            handleMessageIntent(intent, pushIntent);
            break;
        case 11:
             ((AnyMailApplication) getApplication()).setBackgroundFlag(true);
             pushIntent.setClass(this, MailMainActivity.class);
             pushIntent.putExtra("fromType", "fromMailSentFail");
             pushIntent.putExtra("pushType", "fromMailSentFail");// 标记来自于发送邮件失败通知
             startActivity(pushIntent);
             break;
        default:
            break;
        }
        L.infoWithTag("UI_START", "DoPushClickService -> onStartCommand end");
        return Service.START_NOT_STICKY;
    }

	/**
     * 处理邮件相关的点击事件
     * @param intent
     * @param pushIntent
     */
    private void handleMessageIntent(Intent intent, Intent pushIntent) {
    	//判断网络是否就绪
    	boolean isNetworkReady = ((AnyMailApplication)getApplicationContext()).isNetworkReady();
    	// If the network is not ready, the tap goes to StartActivity with toDst set to continue on
    	// to the mail main screen. The push flag is set only on this route.
    	if (!isNetworkReady) {
    		((AnyMailApplication) getApplication()).setPushFlag(true);//设置push跳转标识
    		pushIntent.setClass(DoPushClickService.this, StartActivity.class);
    		pushIntent.putExtra("toDst", "toMailMain");
		}else {
			pushIntent.setClass(this, MailMainActivity.class);
		}
    	// Both targets receive the same extras. folderPath is forwarded as given and may be null.
    	pushIntent.putExtra("fromType", "fromPush");
    	pushIntent.putExtra("pushType", "newMail");
    	pushIntent.putExtra("folderPath", intent.getStringExtra("folderPath"));
        startActivity(pushIntent);
    }

    /**
     * 处理日程相关的点击事件
     * @param intent
     */
    private void handleScheduleIntent(Intent intent) {
        boolean isNetworkReady = ((AnyMailApplication)getApplicationContext()).isNetworkReady();
        // The detail screen opens directly when the network is ready or initAppNames returns null.
        // Otherwise a CalendarMonthActivity intent is handed to the JNI bridge's schedule
        // callback; if that callback is null, the tap is dropped.
        if (isNetworkReady || (null == StartActivity.initAppNames())) {
            L.infoWithTag("UI_START", "DoPushClickService -> SCHEDULE startActivity");
            Intent scheduleIntent = new Intent();
            scheduleIntent.setClass(DoPushClickService.this, CalendarScheduleDetailActivity.class);
            // setFlags replaces any existing flags, so this intent carries only these two.
            scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            scheduleIntent.putExtra("fromType", "fromPush");
            scheduleIntent.putExtra("pushType", "newSchedule");
            scheduleIntent.putExtra("currentStartTime", intent.getStringExtra("currentStartTime"));
            scheduleIntent.putExtra("currentEndTime", intent.getStringExtra("currentEndTime"));
            scheduleIntent.putExtra("schedule_id", intent.getStringExtra("schedule_id"));
            startActivity(scheduleIntent);
        } else {
            L.infoWithTag("UI_START", "DoPushClickService -> SCHEDULE restore intent");
            MailJNIBridge.ScheduleCallback callback = ((AnyMailApplication)getApplicationContext()).getJniBridge().getScheduleCallback();
            if (null != callback) {
                Intent calIntent = new Intent(DoPushClickService.this, CalendarMonthActivity.class);
                calIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                calIntent.putExtra("schedule_id", intent.getStringExtra("schedule_id"));
                calIntent.putExtra("toDst", "toCalendarDetails");
                calIntent.putExtra("fromType", "fromPush");
                // The componentName extra repeats the intent's own target, CalendarMonthActivity,
                // so the receiver of the callback can read it back.
                calIntent.putExtra("componentName", calIntent.getComponent());

                // Nothing is started here. The callback decides what to do with the intent.
                callback.onScheduleIntent(calIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
    
    @Override
	public void onCreate() {
		L.infoWithTag("UI_START","DoPushClickService -> onCreate");
		super.onCreate();
	}
}
