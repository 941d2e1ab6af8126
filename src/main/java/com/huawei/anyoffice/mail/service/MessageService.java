/*
 * Runs as a long-lived background service that takes push events from a callback registered at
 * creation and turns them into notifications, sounds, vibration, badge counts and in-app
 * broadcasts for mail, schedule and contact updates. It also drives a calendar home-screen widget.
 * The widget shows a loading state, a worker thread loads and filters the next days of schedules
 * into a shared static list, and handler messages then switch one shared RemoteViews to the list,
 * empty or login state and push it to every widget instance. Schedule notifications are tracked by
 * id and end time in static maps, and a timer cancels them once their end time has passed. Static
 * fields (schedule list, notification maps, unread counts, callbacks) are shared with other
 * classes through the public static accessors.
 */
package com.huawei.anyoffice.mail.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.adapter.CalendarRemoteViewsService;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.MailCountBD;
import com.huawei.anyoffice.mail.bd.MailSentFailBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.listener.MailBSCallback;
import com.huawei.anyoffice.mail.utils.BadgeUtil;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.widget.CalendarWidget;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started-only service: onBind returns null and onStartCommand asks to be restarted if the
 * process is killed.
 */
public class MessageService extends Service
{
    private final String logTag = "UI_NOTIFY";

    /**
     * Length in days of the window loaded for the widget, and also the most distinct show dates
     * sortScheduleList keeps.
     */
    private final int calendarDays = 14;

    private final int typeMail = 1;

    private final int typeSchedule = 2;

    private final int typeContact = 3;

    private Intent widgetIntent;

    private RemoteViews widgetViews = null;

    private AppWidgetManager appWidgetManager = null;

    private String messageType = "";

    private String scheduleId = "";

    private Intent notifyIntent = null;

    /**
     * Set by the push callback for each event and read afterwards; a later push overwrites it.
     */
    private MessageTypeInfo messageTypeInfo = null;

    /**
     * Filled by mail push events and read by showNewMailNotification, so the notification always
     * uses the most recent mail event.
     */
    private EmailMessageInfo emailMessageInfo = null;

    private NotificationManager notificationManager = null;

    /**
     * Filled by schedule push type 1 and read by showScheduleNotification through
     * notifyByRemindMode.
     */
    private CalendarMessageInfo calendarMessageInfo = null;

    /**
     * 900 * 1000 ms is 15 minutes between runs of expiredCheckTask.
     */
    private final int expiredCheckInterval = 900 * 1000;

    /**
     * Number of CalendarWidget instances on the home screen, updated only in onStartCommand;
     * schedule pushes and hiWork intents refresh the widget only when it is above zero.
     */
    private int widgetCount = 0;

    /**
     * Compared with the time of day written as an HHmmss integer, so 220000 is 22:00:00.
     */
    private final int quietEndTime = 220000;

    /**
     * Also an HHmmss integer: 80000 is 08:00:00, the leading zero lost when parsed.
     */
    private final int quietStartTime = 80000;

    // guards calendar loading
    private Object syncLock;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by each successful load and filtered in place by sortScheduleList; getScheduleList
     * hands out this same object, and it is null until the first load finishes.
     */
    private static List<CalendarScheduleExtensionBD> scheduleList = null;

    private SoundPool soundPool;

    private int sentSoundId;

    /**
     * Allows one calendar load at a time: cleared when a loader thread starts and set again when
     * it ends, while a push sets it back to true before loading.
     */
    private boolean refreshAllowed = true;

    /**
     * Kept static so getPushCallbackApi can hand the registered callback holder to other classes.
     */
    private static PushServiceCallback pushCallback = null;

    private static PushServiceCallbackApi pushCallbackApi = null;

    /**
     * Set at the end of the first full onStartCommand and cleared in onDestroy; a restart-flagged
     * start while it is true does nothing.
     */
    private boolean serviceAlive = false;

    /**
     * Next notification id for schedule reminders; each reminder takes the current value and then
     * increments it.
     */
    private static int notifyIdCounter = 1000;

    /**
     * Maps the value from CalendarMessageInfo.getLocation to the notification id shown for it,
     * which blocks a second reminder for the same key.
     */
    private static ConcurrentHashMap<String, Integer> notifyIdMap = new ConcurrentHashMap<String, Integer>();

    /**
     * Same keys as notifyIdMap, mapped to the schedule end time in epoch milliseconds;
     * expiredCheckTask cancels a notification once that time has passed.
     */
    private static ConcurrentHashMap<String, Long> notifyEndTimeMap = new ConcurrentHashMap<String, Long>();

    /**
     * Running count shown in the new-mail notification title; raised by each new-mail push and
     * overwritten by setUnreadCount and the GET_MAIL_COUNT result.
     */
    private static int unreadMailCount = 0;

    /**
     * Copy of unreadMailCount taken when a new-mail notification is built; GET_MAIL_COUNT restores
     * unreadMailCount from it after setting the badge.
     */
    private static int lastUnreadMailCount = 0;

    /**
     * Created during construction without an explicit Looper, so it binds to the thread that
     * creates the service, which for an Android service is the main thread; all widget view
     * changes go through it.
     */
    private final Handler handler = new MessageServiceHandler(this);

    /**
     * CALENDAR_WIDGET_SCHEDULELIST_NOTNULL shows the list, CALENDAR_WIDGET_SCHEDULELIST_NULL the
     * empty state, CALENDAR_WIDGET_OFFLINE the login state, and GET_MAIL_COUNT sets the launcher
     * badge from an unread count. Holding the service only weakly keeps queued messages from
     * keeping it reachable.
     */
    private static class MessageServiceHandler extends Handler
    {
        private WeakReference<MessageService> serviceRef = null;

        public MessageServiceHandler(MessageService weakContactMainActivity)
        {
            this.serviceRef = new WeakReference<MessageService>(weakContactMainActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (null == serviceRef)
            {
                L.logWithTag(3, "MessageService", "MessageService -> handleMessage MessageService is null");
                return;
            }
            // Returns null once the service has been garbage-collected, in which case the queued
            // message is dropped.
            MessageService messageService = serviceRef.get();
            if (null == messageService)
            {
                L.logWithTag(3, "MessageService", "MessageService -> handleMessage weakContactMainActivity is null");
                return;
            }
            L.infoWithTag("UI_WIDGET", "MsgService -> handler msg.what:" + msg.what);
            switch (msg.what)
            {
                case Constant.CALENDAR_WIDGET_SCHEDULELIST_NOTNULL:
                    // handleScheduleList has signalled the list data change 500 ms before.
                    messageService.showOnlineWidget(messageService, messageService.widgetViews);
                    break;
                case Constant.CALENDAR_WIDGET_SCHEDULELIST_NULL:
                    messageService.showNoScheduleWidget(messageService, messageService.widgetViews);
                    break;
                case Constant.CALENDAR_WIDGET_OFFLINE:
                    messageService.showOfflineWidget(messageService, messageService.widgetViews);
                    break;

                case Constant.GET_MAIL_COUNT:
                    // msg.obj is the MailCountBD from loadUnreadCount on success, or null when the
                    // count query failed.
                    MailCountBD countBD = (MailCountBD)msg.obj;
                    int unreadCount =0;
                    if(null != countBD)
                    {
                        // getUnreadCount returns a String; a non-numeric value makes parseInt
                        // throw NumberFormatException.
                        unreadCount = Integer.parseInt(countBD.getUnreadCount());
                        unreadMailCount = unreadCount;
                    }
                    else
                    {
                        unreadMailCount = 0;
                    }
                    // The badge shows the inbox count from the server: for example, a result of 7
                    // sets the badge to 7, and a failed query sets it to 0.
                    BadgeUtil.setBadge(messageService, new NotificationCompat.Builder(messageService).setAutoCancel(false).build(),unreadMailCount);
                    // Puts the running notification count back, so the next new-mail push keeps
                    // adding to the value from showNewMailNotification and not to the badge value.
                    unreadMailCount = lastUnreadMailCount;
                    break;

                default:
                    break;
            }
            // Runs for every message, including GET_MAIL_COUNT and unknown ones, and pushes the current
            // views to all widget instances.
            messageService.updateAppWidgetUI();
            L.infoWithTag("UI_WIDGET", "MsgService -> handler end");
            super.handleMessage(msg);
        }
    }

    @Override
    public void onCreate()
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> onCreate start");
        // Created before the callbacks are registered, since a schedule push can reach
        // loadCalendar, whose thread locks on it.
        syncLock = new Object();

        // Registration runs while holding MailJNIBridge.obj, and notifyAll then wakes any thread
        // waiting on that monitor for the callback to exist.
        synchronized (MailJNIBridge.obj)
        {
            // register callback function
            registerCallbacks();
            MailJNIBridge.obj.notifyAll();
        }

        // First check 2 s after creation, then every 15 minutes.
        Timer timer = new Timer();
        timer.schedule(expiredCheckTask, 2 * 1000, expiredCheckInterval);

        // One RemoteViews is built here and reused for every later widget update; the list rows
        // come from CalendarRemoteViewsService through the remote adapter.
        widgetViews = new RemoteViews(this.getPackageName(), R.layout.calendar_appwidget_view);
        widgetIntent = new Intent(this, CalendarRemoteViewsService.class);
        widgetViews.setRemoteAdapter(R.id.widget_calendar_listview, widgetIntent);
        appWidgetManager = AppWidgetManager.getInstance(this);

        // At most one stream at a time on the system stream; only the sent-mail sound is loaded.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        sentSoundId = soundPool.load(this, R.raw.mail_sent, 1);

        super.onCreate();
        // Obtained after super.onCreate; every notification and cancel in this class uses it.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        L.infoWithTag("UI_WIDGET", "MsgService -> onCreate end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A restart-flagged start while the service is already running is only logged, so a
        // running service is not set up a second time.
        if (serviceAlive && intent != null && intent.getBooleanExtra("restart_flag", false))
        {
            L.infoWithTag("UI_WIDGET", "MessageService -> onStartCommand isAlive = " + serviceAlive);
        }
        else
        {
            // Recounted on every full start, so widgets added or removed since the last start are
            // taken into account.
            widgetCount = appWidgetManager.getAppWidgetIds(new ComponentName(this, CalendarWidget.class)).length;
            L.infoWithTag("UI_WIDGET", "MsgService -> onStartCommand widgetCount:" + widgetCount + ", intent:" + intent);
            // With no widget, or with the null intent a sticky restart can deliver, nothing but
            // the alive flag is changed, and hiWork intents are ignored too.
            if (widgetCount > 0 && null != intent)
            {
                // Request code 8 keeps this broadcast PendingIntent apart from the ones built with
                // codes 7 and 9.
                setRefreshClickListener(8);
                if (intent.getStringExtra("start_service_from") != null)
                {
                    String action = intent.getAction();
                    if (action != null)
                    {
                        // Once a list is loaded, only the refresh and update actions reload it;
                        // while none is loaded, any action with start_service_from triggers a
                        // load.
                        if (null != scheduleList && scheduleList.size() > 0)
                        {

                            if (action.equals("calendar_widget_refresh") || action.equals("calendar_widget_update"))
                            {
                                updateWidgetList(false);
                            }

                        }
                        else
                        {
                            updateWidgetList(false);
                        }
                    }
                }
                else
                {
                    // Intents without start_service_from are acted on only when they carry
                    // hiWorkService true, as the list-item template from showOnlineWidget does.
                    boolean hiWorkFlag = intent.getBooleanExtra("hiWorkService", false);
                    if (hiWorkFlag)
                    {
                        handleHiWorkIntent(intent);
                    }
                }
            }
            // Set even when no widget exists, so a later restart-flagged start is skipped.
            serviceAlive = true;
        }
        return Service.START_STICKY;
    }

    private void handleHiWorkIntent(Intent intent)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> hiworkService");
        if (null != intent)
        {
            // A missing extra gives null here, and then nothing is done.
            messageType = intent.getStringExtra("messageType");
            L.infoWithTag("UI_WIDGET", "MsgService -> hiWorkService messageType:" + messageType);
            if (null != messageType)
            {
                if ("calendar".equals(messageType))
                {
                    // Read from the clicked intent; showOnlineWidget's template does not set it,
                    // so it must arrive with the clicked item.
                    scheduleId = intent.getStringExtra("schedule_id");
                    openCalendarDetail(intent);
                }
                // Only reloads when a widget existed at the last full start.
                if ("updateCalendarWidget".equals(messageType) && widgetCount > 0)
                {
                    updateWidgetList(false);
                }
            }
        }
    }

    private void openCalendarDetail(Intent intent)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> toCalendarDetail");
        // Reuses the incoming intent for DoPushClickService; putExtra replaces the String
        // messageType "calendar" with the int 3.
        intent.setClass(MessageService.this, DoPushClickService.class);
        intent.putExtra("messageType", 3);
        intent.putExtra("schedule_id", scheduleId);
        startService(intent);
    }

    private void updateWidgetList(boolean isPush)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> updateWidgetList isPush:" + isPush);
        // Hides the refresh button and shows the spinner before loading; the state handlers
        // restore them, or loadCalendar does at once when a load is already running.
        widgetViews.setViewVisibility(R.id.widget_calendar_refresh, View.GONE);
        widgetViews.setViewVisibility(R.id.widget_calendar_refreshing, View.VISIBLE);
        updateAppWidgetUI();
        // Pushes the loading state to the widgets first, since the load finishes later on another
        // thread.
        loadCalendar(isPush);
    }

    /**
     * onLineUpdateWidget: shows the schedule list.
     *
     * @param context
     */
    private void showOnlineWidget(Context context, RemoteViews views)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> onLineUpdateWidget");

        // Restores the refresh button and hides the spinner that updateWidgetList showed.
        views.setViewVisibility(R.id.widget_calendar_refresh, View.VISIBLE);
        views.setViewVisibility(R.id.widget_calendar_listview, View.VISIBLE);
        views.setViewVisibility(R.id.widget_calendar_refreshing, View.GONE);
        views.setViewVisibility(R.id.widget_login_btn, View.GONE);
        views.setViewVisibility(R.id.widget_loading_layout, View.GONE);
        views.setViewVisibility(R.id.no_schedule_info_layout, View.GONE);

        Intent CalendarIntent = new Intent(context, MessageService.class);
        CalendarIntent.putExtra("hiWorkService", true);
        CalendarIntent.putExtra("messageType", "calendar");
        // Request code 7 gives the list template its own PendingIntent; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one with that code.
        final int iconID = 7;
        PendingIntent calendarPendingIntent =
            PendingIntent.getService(context, iconID, CalendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // List rows are clickable only through this template combined with each row's fill-in
        // intent; a click starts this service and reaches handleHiWorkIntent.
        views.setPendingIntentTemplate(R.id.widget_calendar_listview, calendarPendingIntent);

    }

    /**
     * onLineNoScheduleUpdateWidget:(from MesageservicHandler).
     *
     * @param context
     */
    private void showNoScheduleWidget(Context context, RemoteViews views)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> onLineNoScheduleUpdateWidget");

        views.setViewVisibility(R.id.widget_calendar_refresh, View.VISIBLE);
        views.setViewVisibility(R.id.widget_calendar_listview, View.GONE);
        views.setViewVisibility(R.id.widget_login_btn, View.GONE);
        views.setViewVisibility(R.id.widget_loading_layout, View.GONE);
        views.setViewVisibility(R.id.widget_calendar_refreshing, View.GONE);
        views.setViewVisibility(R.id.no_schedule_info_layout, View.VISIBLE);
    }

    /**
     * offlineUpdateWidget:().
     *
     * @param context
     */
    private void showOfflineWidget(Context context, RemoteViews views)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> offlineUpdateWidget");

        // The refresh button is hidden as well, so only the login button remains in this state.
        views.setViewVisibility(R.id.widget_calendar_refresh, View.GONE);
        views.setViewVisibility(R.id.widget_calendar_listview, View.GONE);
        views.setViewVisibility(R.id.widget_calendar_refreshing, View.GONE);
        views.setViewVisibility(R.id.widget_loading_layout, View.GONE);
        views.setViewVisibility(R.id.no_schedule_info_layout, View.GONE);
        views.setViewVisibility(R.id.widget_login_btn, View.VISIBLE);
        views.setTextViewText(R.id.widget_login_btn, getResources().getString(R.string.login_in));
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("fromType", "fromWidget");
        // Request code 9 opens StartActivity with fromType fromWidget when the login button is
        // tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_login_btn, pendingIntent);
    }

    private void setRefreshClickListener(int requestCode)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> setRefreshClickListener requestCode:" + requestCode);
        Intent intent = new Intent(this, CalendarWidget.class);
        intent.setAction("calendar_widget_refresh");
        // A tap on refresh sends the calendar_widget_refresh broadcast to CalendarWidget.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.widget_calendar_refresh, pendingIntent);
        // The header shows today as month.day followed by the weekday name in the default locale,
        // for example 05.07 then the day name.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("MM.dd EEEE");
        widgetViews.setTextViewText(R.id.widget_inbox, sdf.format(new Date()));

    }

    /**
     * getCalendar:().
     */
    private void loadCalendar(boolean isPush)
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar start");
        // A push always gets a load, even while another load is still running; its thread then
        // waits on syncLock.
        if (isPush)
        {
            refreshAllowed = true;
        }
        // A second non-push request while a load runs only takes the spinner down, and the running
        // load later fills the list.
        if (!refreshAllowed)
        {
            L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar executeable false");
            widgetViews.setViewVisibility(R.id.widget_calendar_refresh, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_calendar_refreshing, View.GONE);
            updateAppWidgetUI();
        }
        else
        {
            refreshAllowed = false;
            Thread loadCalendarThread = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Serializes loader threads, so two loads never replace and sort
                        // scheduleList at the same time.
                        synchronized (syncLock)
                        {
                            long startTime = System.currentTimeMillis();
                            // The window runs from now to the time 14 days ahead as computed by
                            // DateUtil.
                            long endTime = DateUtil.getTimeAfterDays(calendarDays);
                            L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar startTime:" + startTime + ", endTime:" + endTime);

                            ListBD scheduleListBD = CalendarBSImpl.getInstance().getScheduleList(startTime, endTime, 500, null);
                            L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar errorCode:" + scheduleListBD.getErrorCode());
                            // Error code "0" means success; on success the result is saved as JSON
                            // in the ScheduleList preferences before it is shown.
                            if ("0".equals(scheduleListBD.getErrorCode()))
                            {
                                // 日历列表覆盖写入
                                SharedPreferences scheduleListPreference =
                                    getSharedPreferences("ScheduleList", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = scheduleListPreference.edit();
                                editor.putString("ScheduleListJson", new Gson().toJson(scheduleListBD));
                                // commit writes synchronously, which is acceptable here because
                                // this is the loader thread.
                                editor.commit();
                                handleScheduleList(scheduleListBD);
                            }
                            else
                            {
                                // Any failure falls back to DateUtil's offline list, and only a
                                // null from it leads to the login state.
                                scheduleListBD = DateUtil.getOfflineScheduleList(MessageService.this);
                                if (null != scheduleListBD)
                                {
                                    L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar getOfflineList Success");
                                    handleScheduleList(scheduleListBD);
                                }
                                else
                                {
                                    L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar getOfflineList Failed");
                                    // Drops any queued offline message, so the widget moves to the
                                    // login state only once.
                                    if (handler.hasMessages(Constant.CALENDAR_WIDGET_OFFLINE))
                                    {
                                        handler.removeMessages(Constant.CALENDAR_WIDGET_OFFLINE);
                                    }
                                    Message msg = new Message();
                                    msg.what = Constant.CALENDAR_WIDGET_OFFLINE;
                                    // Sent through the handler, so the login-state update runs on
                                    // its looper.
                                    handler.sendMessage(msg);
                                }
                            }
                            // Reopens loading for the next non-push request, whatever the outcome.
                            refreshAllowed = true;
                            L.infoWithTag("UI_WIDGET", "MsgService -> getCalendar end");
                        }
                    }
                });
            loadCalendarThread.start();
        }
    }

    private void handleScheduleList(ListBD scheduleListBD)
    {
        // Runs on the loader thread while it holds syncLock; the static list is replaced before
        // filtering, so getScheduleList may briefly return the unfiltered list.
        scheduleList = DateUtil.getScheduleExtensionList(scheduleListBD);
        // Filtering can empty the list, so the size check below decides between the list and the
        // empty state after filtering.
        sortScheduleList();
        Message msg = new Message();
        L.infoWithTag("UI_WIDGET", "MsgService -> handleScheduleList size:" + scheduleList.size());
        if (scheduleList.size() > 0)
        {
            if (handler.hasMessages(Constant.CALENDAR_WIDGET_SCHEDULELIST_NOTNULL))
            {
                handler.removeMessages(Constant.CALENDAR_WIDGET_SCHEDULELIST_NOTNULL);
            }
            // The list data change is signalled here, on the loader thread, and the list is shown
            // 500 ms later, so the wait never blocks the handler's looper.
            notifyWidgetView();
            try
            {
                L.infoWithTag("UI_WIDGET", "MsgService -> handleScheduleList sleep");
                Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
                L.logWithLevel(1, "MsgService -> refresh schedule list interruped");
            }
            msg.what = Constant.CALENDAR_WIDGET_SCHEDULELIST_NOTNULL;
            // Sent through the handler, so the widget update runs on its looper. Removing queued
            // messages of the same kind first keeps a pending one from repeating it.
            handler.sendMessage(msg);
        }
        else
        {
            // An empty result is shown at once, with no data-change signal and no wait.
            if (handler.hasMessages(Constant.CALENDAR_WIDGET_SCHEDULELIST_NULL))
            {
                handler.removeMessages(Constant.CALENDAR_WIDGET_SCHEDULELIST_NULL);
            }
            msg.what = Constant.CALENDAR_WIDGET_SCHEDULELIST_NULL;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sorts by the natural ordering of CalendarScheduleExtensionBD, drops ended and placeholder
     * items, and keeps items from at most 14 distinct show dates.
     */
    private synchronized void sortScheduleList()
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> sortList start");
        if (scheduleList.size() > 0)
        {
            // Sorting in place changes the shared static list before the filtered result is
            // written back.
            Collections.sort(scheduleList);
            int days = 0;
            List<CalendarScheduleExtensionBD> resultList = new ArrayList<CalendarScheduleExtensionBD>();
            // Starts as now, so the first check drops items that ended before now; after each kept
            // item it holds that item's show date.
            Date earlier = new Date();
            List<CalendarScheduleExtensionBD> tmpList = new ArrayList<CalendarScheduleExtensionBD>();
            tmpList.addAll(scheduleList);
            for (CalendarScheduleExtensionBD calendarScheduleExtensionBD : tmpList)
            {
                boolean result = true;
                // Only the date part of the show date is kept, and the display end time is
                // appended to it.
                String showDate = DateUtil.formatDate(calendarScheduleExtensionBD.getShowDate(), "yyyy-MM-dd");
                Date scheduleEndTime = null;
                // Timed events end at showDate plus displayEnd parsed as HH:mm; all-day events or
                // events with no display end count as ending 24 hours after the show date.
                if (calendarScheduleExtensionBD.getDisplayEnd() != null
                    && !calendarScheduleExtensionBD.isAllDayEvent())
                {
                    scheduleEndTime = DateUtil.parseDate(showDate + " " + calendarScheduleExtensionBD.getDisplayEnd(), "yyyy-MM-dd HH:mm");
                }
                else
                {
                    scheduleEndTime = new Date(calendarScheduleExtensionBD.getShowDate().getTime() + 60 * 60 * 1000 * 24);
                }
                // An item is dropped when its end is before the reference: before now for the
                // first check, or before the previous kept item's show date later on.
                if (scheduleEndTime.before(earlier))
                {
                    result = false;
                }
                // An item with display start "0" and display end "00:00" is never shown.
                if ("0".equals(calendarScheduleExtensionBD.getDisplayStart())
                    && "00:00".equals(calendarScheduleExtensionBD.getDisplayEnd()))
                {
                    result = false;
                }
                if (result)
                {
                    // A new show date counts as another day: items on 15 distinct dates give days
                    // 1 to 15, and the first item of the 15th date stops the loop.
                    if (!earlier.equals(calendarScheduleExtensionBD.getShowDate()))
                    {
                        earlier = calendarScheduleExtensionBD.getShowDate();
                        days++;
                    }
                    if (days > calendarDays)
                    {
                        break;
                    }
                    resultList.add(calendarScheduleExtensionBD);
                }
            }
            // Clears and refills the same list object, so holders of getScheduleList see the
            // filtered result.
            scheduleList.clear();
            scheduleList.addAll(resultList);
            L.infoWithTag("UI_WIDGET", "MsgService -> sortList end");
        }
    }

    /**
     * updateAppWidgetUI:().
     */
    private void updateAppWidgetUI()
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> updateAppWidgetUI start");
        // The widget ids are read again on every call, so instances added since the service
        // started are updated too.
        ComponentName thisWidget = new ComponentName(this, CalendarWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds)
        {
            // Every instance gets the same shared RemoteViews, whichever state it was last set to.
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }
    }

    private void notifyWidgetView()
    {
        L.infoWithTag("UI_WIDGET", "MsgService -> notifyWidgetView start");
        ComponentName thisWidget = new ComponentName(this, CalendarWidget.class);
        // Makes the list adapter fetch its rows again, read from the static schedule list.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget),
            R.id.widget_calendar_listview);
    }

    private void registerCallbacks()
    {
        // The callback holder is set before the callback, since the last line hands the callback
        // to the holder.
        setPushCallbackApi(new PushServiceCallbackApi());
        setPushCallback(new PushServiceCallback()
        {
            @Override
            public void onPushEvent(int msgType, Object object, Object threadId)
            {
                // With no MessageTypeInfo the sub-type stays 0, which no handler below acts on.
                int type = 0;
                if (null != object)
                {
                    messageTypeInfo = (MessageTypeInfo)object;
                    type = messageTypeInfo.getMessageType();
                }
                L.infoWithTag(logTag, "MsgService -> setCallbackInfo msgType:" + msgType + ", type:" + type);
                // threadId carries the event payload, cast by each handler according to msgType
                // and sub-type; msgType 4 goes to contacts, and values with no case are ignored.
                switch (msgType)
                {
                    case typeMail:
                        handleMailMessage(type, threadId);
                        break;
                    case typeSchedule:
                        handleScheduleMessage(type, threadId);
                        break;
                    case 4:
                        handleContactMessage(type, threadId);
                        break;
                    // A sent-failure push passes its failed-mail count to the notification text as
                    // notify type 2.
                    case 11:
                        MailSentFailBD bd = (MailSentFailBD)threadId;
                        notifyByRemindMode(true, 2, bd.getTotalcount());
                        break;
                    // Notify type 3 reaches showMailFullNotification through dispatchAlert's else
                    // branch.
                    case 12:
                        notifyByRemindMode(true, 3, 0);
                        break;
                }
            }
        });
        pushCallbackApi.setCallback(pushCallback);
    }

    private void handleMailMessage(int type, Object threadId)
    {
        L.infoWithTag(logTag, "MsgService -> doMailMsg type:" + type);
        switch (type)
        {
            // New mail: an alert is raised unless auto sync is off and the user is already looking
            // at the mail list with the screen on; the refresh broadcast is sent either way.
            case 1:
                emailMessageInfo = (EmailMessageInfo)threadId;
                if (emailMessageInfo != null)
                {
                    // With auto sync on, the alert is raised whatever activity is on top.
                    boolean isNeedResume = ((AnyMailApplication)getApplication()).isAutoSync();
                    Activity activity = SDKBaseActivity.getmTopActivity();
                    if (isNeedResume)
                    {
                        L.logWithTag(3, "MessageService", "isNeedResume.");
                        notifyByRemindMode(true, 1, 0);
                    }
                    else if (null != activity
                        && null == activity.getFragmentManager().findFragmentByTag("FolderManageFragmentTag")
                        && null == activity.getFragmentManager().findFragmentByTag("FolderEditFragmentTag")
                        && null != activity.getFragmentManager().findFragmentByTag("MailMainFragmentTag")
                        && Intent.ACTION_SCREEN_ON.equals(ScreenBroadcast.getScreenAction()))
                    {
                        L.logWithTag(3,
                            "MessageService",
                            "MessageService current activity is MailMainFragment,do not need send message.");
                    }
                    else
                    {
                        notifyByRemindMode(true, 1, 0);
                    }
                    // The value from getSubject is passed on as the folder path to refresh.
                    sendMailRefreshBroadcast(emailMessageInfo.getSubject());
                }
                break;
            case 3:
                showSendSuccessNotification();
                break;
            // Types 4 and 5 only refresh the list and need a non-null EmailMessageInfo payload.
            case 4:
            case 5:
                emailMessageInfo = (EmailMessageInfo)threadId;
                sendMailRefreshBroadcast(emailMessageInfo.getSubject());
                break;
            // Asks receivers to reload the folder list.
            case 8:
                Intent i = new Intent("com.anymail.head.img");
                i.putExtra("pushMessage", "refreshFolderList");
                getBaseContext().sendBroadcast(i, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
                break;
            // Blocks this callback thread on the application's lock while isMobileAvailable is
            // true, then broadcasts a refresh for the empty folder path; an interrupt returns
            // without broadcasting.
            case 9:
                AnyMailApplication application = (AnyMailApplication)getApplication();
                synchronized (application.getLock())
                {
                    // A while loop, so a wake-up that still finds isMobileAvailable true waits
                    // again.
                    while (application.isMobileAvailable())
                    {
                        L.infoWithTag("UI_START", "MsgService -> doMailMsg net comeback block");
                        try
                        {
                            application.getLock().wait();
                        }
                        catch (InterruptedException e)
                        {
                            L.infoWithTag("UI_START", "MsgService -> doMailMsg throw InterruptedException");
                            return;
                        }
                    }
                    L.infoWithTag("UI_NOTIFY", "MsgService -> doMailMsg net comeback");
                    sendMailRefreshBroadcast("");
                }
                break;
            // Types 10 and 14 each ask UpdateManager to show a dialog, with codes 1002 and 1008
            // respectively.
            case 10:
                UpdateManager.getInstance().sendDialogShowMessage(1002);
                break;
            case 14:
                UpdateManager.getInstance().sendDialogShowMessage(1008);
                break;
            // Passes the sender of the event on; a null sender is dropped in
            // sendMailSenderUpdateBroadcast.
            case 13:
                emailMessageInfo = (EmailMessageInfo)threadId;
                sendMailSenderUpdateBroadcast(emailMessageInfo.getSender());
                break;
            // 3412 raises the notification asking the user to log in again.
            case 3412:
                showPasswordChangeNotification();
                break;
        }
    }

    private void handleScheduleMessage(int type, Object threadId)
    {
        L.infoWithTag(logTag, "MsgService -> doScheduleMsg type:" + type);
        switch (type)
        {
            // A schedule reminder goes through the date remind mode before anything is shown.
            case 1:
                calendarMessageInfo = (CalendarMessageInfo)threadId;
                if (calendarMessageInfo != null)
                {
                    notifyByRemindMode(false, 0, 0);
                }
                break;
            // A schedule change reloads the widget only when a widget exists, and tells in-app
            // receivers through the local broadcast either way.
            case 2:
                L.infoWithTag(logTag, "MsgService -> doScheduleMsg widgetCount:" + widgetCount);
                if (widgetCount > 0)
                {
                    updateWidgetList(true);
                }
                Intent intent = new Intent("updateCalendar");
                localBroadcastManager.sendBroadcast(intent);
                break;
        }
    }

    private void handleContactMessage(int type, Object threadId)
    {
        L.infoWithTag(logTag, "MsgService -> doContactMsg type:");
        switch (type)
        {
            // A contact change is sent only as a local broadcast inside the app.
            case 1:
                Intent intent = new Intent("com.anymail.contact");
                localBroadcastManager.sendBroadcast(intent);
                break;
        }
    }

    /**
     * showNewMailNotification:().
     */
    @SuppressLint("NewApi")
    private void showNewMailNotification()
    {
        L.infoWithTag(logTag, "MsgService -> showNewMailNotification");
        // Kept in a field and overwritten by the next notification built.
        notifyIntent = new Intent(MessageService.this, DoPushClickService.class);
        notifyIntent.putExtra("messageType", 1);
        notifyIntent.putExtra("folderPath", emailMessageInfo.getSubject());
        // The uptime value as request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not replace the extras of an earlier one.
        PendingIntent notifyPendingIntent =
            PendingIntent.getService(getApplicationContext(),
                (int)SystemClock.uptimeMillis(),
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Adds getMessageType to the running count. lastUnreadMailCount keeps the result for
        // message GET_MAIL_COUNT.
        unreadMailCount += emailMessageInfo.getMessageType();
        // Example: a running count of 3 and a message type of 2 give 5, shown in the title between
        // the receive and seal_new_mail strings.
        lastUnreadMailCount = unreadMailCount;
        String mailCount =
            getResources().getString(R.string.receive) + " " + unreadMailCount + " "
                + getResources().getString(R.string.seal_new_mail);
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(MessageService.this).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mailCount)
                .setContentText(emailMessageInfo.getSender() + ": " + emailMessageInfo.getFolderPath())
                .setTicker(getResources().getString(R.string.mail_remind))
                .setContentIntent(notifyPendingIntent)
                .setAutoCancel(true);
        // The inbox unread count is queried in the background. Its result arrives as message GET_MAIL_COUNT
        // and sets the badge.
        Thread refreshUnReadThread = new Thread(new Runnable(){
            @Override
            public void run()
            {
                loadUnreadCount(MailMainFragment.getInboxPath());
            }
        });
        refreshUnReadThread.start();

        // Fixed id 200, so each new-mail notification replaces the previous one.
        Notification notification = mBuilder.build();
        notificationManager.notify(200, notification);
    }

    private void showPasswordChangeNotification()
    {
        L.infoWithTag(logTag, "MsgService -> showPasswordChangeInBackgroundNotification PasswordChangeInBackground.");

        // Shadows the field, so the field is left as it was.
        Intent notifyIntent = new Intent(MessageService.this, DoPushClickService.class);
        notifyIntent.putExtra("messageType", 3412);
        PendingIntent notifyPendingIntent =
            PendingIntent.getService(getApplicationContext(),
                (int)SystemClock.uptimeMillis(),
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String subjectMessage = getResources().getString(R.string.label_mail_config_relogin);
        String title = getResources().getString(R.string.mailbox_sent_failure_content_title);
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(MessageService.this).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(subjectMessage)
                .setTicker(subjectMessage)
                .setContentIntent(notifyPendingIntent)
                .setAutoCancel(true);
        // Fixed id 1243, so a repeated request replaces the earlier notification.
        final int notificationId = 1243;
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void showMailboxFullNotification(int sentFailMailCount)
    {
        L.infoWithTag(logTag, "MsgService -> showMailboxFullNotification sentFailMailCount:" + sentFailMailCount);

        // messageType 11 tells DoPushClickService which notification was tapped.
        Intent notifyIntent = new Intent(MessageService.this, DoPushClickService.class);
        notifyIntent.putExtra("messageType", 11);
        PendingIntent notifyPendingIntent =
            PendingIntent.getService(getApplicationContext(),
                (int)SystemClock.uptimeMillis(),
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The failed-mail count fills the format argument of the ticker string.
        String subjectMessage =
            getResources().getString(R.string.mailbox_sent_failure_ticker_txt, sentFailMailCount);
        String title = getResources().getString(R.string.mailbox_sent_failure_content_title);
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(MessageService.this).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(subjectMessage)
                .setTicker(subjectMessage)
                .setContentIntent(notifyPendingIntent)
                .setAutoCancel(true);
        // Id 205 is shared by all sent-failure notifications, so the newest one replaces the older
        // one.
        final int notificationId = 205;
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void showMailFullNotification()
    {
        L.infoWithTag(logTag, "MsgService -> showMailBoxFullNotification");
        String content = getResources().getString(R.string.mail_full);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MessageService.this)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(content)
            .setContentText(content)
            .setTicker(content)
            .setAutoCancel(true);
        // Fixed id 206; the thread below cancels it after 3 s.
        final int mailFullId = 206;
        notificationManager.notify(mailFullId, mBuilder.build());
        // Sleeps on a plain thread, not the handler, to remove the notification later; an
        // interrupt leaves it shown.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                    notificationManager.cancel(mailFullId);
                }
                catch (InterruptedException e)
                {
                    L.logWithLevel(1, "MsgService -> showMailBoxFullNotification InterruptedException");
                }
            }
        });
        t.start();
    }

    private void sendMailRefreshBroadcast(String folderPath)
    {
        // Marks the folder for refresh in MailMainFragment's state map before the broadcast, so a
        // receiver can find the flag already set.
        MailMainFragment.getFolderRefreshState().put(folderPath, true);
        Intent i = new Intent("com.anymail.head.img");
        i.putExtra("pushMessage", "refreshMailList");
        i.putExtra("folderPath", folderPath);
        // Sent with a permission, so only receivers holding REGISTER_BROADCAST get it.
        getBaseContext().sendBroadcast(i, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
    }

    private void sendMailSenderUpdateBroadcast(String sendEmail)
    {
        // Returns before building the intent when the sender is null.
        if (sendEmail == null)
        {
            L.logWithTag(1, "sendMailSenderUpdateBroadcast --> ", "null input");
            return;
        }
        Intent i = new Intent("com.anymail.head.img");
        i.putExtra("pushMessage", "refreshMailSender");
        i.putExtra("sendEmail", sendEmail);
        getBaseContext().sendBroadcast(i, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
    }

    @SuppressLint("NewApi")
    private void showSendSuccessNotification()
    {
        L.infoWithTag(logTag, "MsgService -> showSuccessNotification");
        // Tells receivers to refresh the outbox and sent box before the success notification
        // appears.
        Intent i = new Intent("com.anymail.head.img");
        i.putExtra("pushMessage", "refreshOutOrSentBox");
        i.putExtra("folderPath", "outOrSentBox&");
        getBaseContext().sendBroadcast(i, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
        final int successId = 202;
        String content = getResources().getString(R.string.prompt_success);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MessageService.this)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(content)
            .setContentText(content)
            .setTicker(content)
            .setAutoCancel(true);
        notificationManager.notify(successId, mBuilder.build());

        // The sound plays only when the send-success sound setting is "1", at volume 0.1 on both
        // channels, once, at normal rate.
        if ("1".equals(SettingsBSImpl.getInstance().getCommonSettings().getSendSucSoundEn()))
        {
            soundPool.play(sentSoundId, 0.1f, 0.1f, 1, 0, 1);
        }

        // Removes the success notification 3 s after showing it.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                    notificationManager.cancel(successId);
                }
                catch (InterruptedException e)
                {
                    L.logWithLevel(1, "MsgService -> play sendSuccess sound end InterruptedException");
                }
            }
        });
        t.start();
    }

    /**
     * showScheduleNotify:(add schedule notification).
     */
    @SuppressLint("NewApi")
    private void showScheduleNotification()
    {
        L.infoWithTag(logTag, "MsgService -> showScheduleNotification");
        // The value from getLocation serves as the key in both notification maps and as
        // schedule_id.
        String id = calendarMessageInfo.getLocation();
        // if there is exist the same schedule, can not add again
        if (notifyIdMap.get(id) != null)
        {
            L.infoWithTag(logTag, "MsgService -> has exist this schedule");
            return;
        }
        // Expects yyyy-MM-dd HH:mm:ss; a parse failure leaves startMills at 0.
        String startTime = calendarMessageInfo.getStartTime();
        long startMills = 0;
        SimpleDateFormat simpleDate = new SimpleDateFormat();
        Date startDate = null;
        try
        {
            simpleDate.applyPattern("yyyy-MM-dd HH:mm:ss");
            startDate = simpleDate.parse(startTime);
        }
        catch (ParseException e)
        {
            L.logWithLevel(1, "MessageService -> showScheduleNotification throws ParseException");
        }
        if (startDate != null)
        {
            startMills = startDate.getTime();
        }
        long currentTime = System.currentTimeMillis();
        simpleDate.applyPattern("yyyy-MM-dd");
        String todayStr = simpleDate.format(currentTime);
        // With a start in the past, a failed parse or a start today, the date is cut off:
        // yyyy-MM-dd 09:30:00 becomes " 09:30:00" with its leading space, and the text needs at
        // least 10 characters.
        if (currentTime > startMills || todayStr.equals(startTime.substring(0, 10)))
        {
            L.infoWithTag(logTag, "MsgService -> start date before today");
            startTime = startTime.substring(10);
        }
        String endTime = calendarMessageInfo.getEndTime();
        // An end today keeps only HH:mm:ss, cut at index 11; an end on another day shows the full
        // date and time.
        if (todayStr.equals(endTime.substring(0, 10)))
        {
            endTime = endTime.substring(11);
        }

        long endMills = 0;
        try
        {
            simpleDate.applyPattern("yyyy-MM-dd HH:mm:ss");
            // Parses the untrimmed end time; a failure leaves endMills at 0 and no end time is
            // stored, so the timer cancels this reminder only when the end-time map is empty.
            Date endDate = simpleDate.parse(calendarMessageInfo.getEndTime());
            endMills = endDate.getTime();
            notifyEndTimeMap.put(calendarMessageInfo.getLocation(), endMills);
        }
        catch (ParseException e)
        {
            L.logWithLevel(1, "MsgService -> showScheduleNotify parseException");
        }
        notifyIntent = new Intent(MessageService.this, DoPushClickService.class);
        notifyIntent.putExtra("messageType", 2);
        notifyIntent.putExtra("schedule_id", calendarMessageInfo.getLocation());
        // Start and end go to DoPushClickService in epoch seconds as strings.
        notifyIntent.putExtra("currentStartTime", String.valueOf(startMills / 1000));
        notifyIntent.putExtra("currentEndTime", String.valueOf(endMills / 1000));
        PendingIntent notifyPendingIntent =
            PendingIntent.getService(MessageService.this,
                (int)SystemClock.uptimeMillis(),
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(MessageService.this).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(calendarMessageInfo.getSubject())
                .setContentText(calendarMessageInfo.getOrganizer() + " " + startTime + " - " + endTime)
                .setTicker(getResources().getString(R.string.schedule_remind))
                .setContentIntent(notifyPendingIntent)
                .setAutoCancel(true);
        // The id is stored under the schedule key before the counter moves on, so the timer can
        // later cancel this exact notification.
        notificationManager.notify(notifyIdCounter, mBuilder.build());
        notifyIdMap.put(calendarMessageInfo.getLocation(), Integer.valueOf(notifyIdCounter));
        notifyIdCounter++;
    }

    /**
     * getRmdMode:(getRemindMode).
     *
     * @param isMail
     */
    private void notifyByRemindMode(boolean isMail, int notifyType, int sentFailMailCount)
    {
        L.infoWithTag(logTag, "MsgService -> getRmdMode start isMail:" + isMail + ", notifyType:" + notifyType
            + ", sentFailMailCount:" + sentFailMailCount);
        // Mail and schedule alerts read different settings but share the decoding below.
        String rmdMode = null;
        if (isMail)
        {
            rmdMode = SettingsBSImpl.getInstance().getCommonSettings().getMailArrivalRmdMode();
        }
        else
        {
            rmdMode = SettingsBSImpl.getInstance().getCommonSettings().getDateRmdMode();
        }
        // Without a stored setting, 15 is used, which raises no alert.
        int mode = 15;
        if (null != rmdMode)
        {
            // A non-numeric setting makes parseInt throw NumberFormatException.
            mode = Integer.parseInt(rmdMode);
        }
        L.infoWithTag(logTag, "MsgService -> getRmdMode mode:" + mode);
        boolean hasNotify = false;
        boolean hasRingtone = false;
        boolean hasVibra = false;
        // As listed, each mode above 15 adds 16 for a notification, 32 for a ringtone and 64 for
        // vibration; values not listed, 16 included, give no alert.
        switch (mode)
        {
            // none alert
            case 0:
            case 1:
            case 2:
            case 3:
            case 15:
                break;
            // notification alert
            case 31:
                hasNotify = true;
                break;
            // ringtones alert
            case 47:
                hasRingtone = true;
                break;
            case 63:
                hasRingtone = true;
                hasNotify = true;
                break;
            // vibration alert
            case 79:
                hasVibra = true;
                break;
            case 95:
                hasNotify = true;
                hasVibra = true;
                break;
            // ringtone and vibration alert
            case 111:
                hasRingtone = true;
                hasVibra = true;
                break;
            case 127:
                hasNotify = true;
                hasRingtone = true;
                hasVibra = true;
                break;
            default:
                L.infoWithTag(logTag, "MsgService ->  getRmdMode default");
                break;
        }
        // Do-not-disturb mode: "1" mutes sound and vibration outside the allowed hours, "2" always
        // mutes them, and null or anything else leaves them on.
        String mode1 = SettingsBSImpl.getInstance().getCommonSettings().getDoNotDisturbMode();
        if (mode1 == null)
        {
            mode1 = "0";
        }
        L.infoWithTag(logTag, "MsgService -> getRmdMode doNotDisturbMode:" + mode1);
        // Notifications are still shown in every do-not-disturb mode; only ringtone and vibration
        // are turned off.
        if ("1".equals(mode1))
        {
            long currTime = System.currentTimeMillis();
            int currTimeInt = 0;
            SimpleDateFormat simpleDate = new SimpleDateFormat();
            // The time of day becomes an HHmmss integer: 23:15:00 gives 231500 and 07:45:00 gives
            // 74500.
            simpleDate.applyPattern("HHmmss");
            String timeStr = simpleDate.format(currTime);
            currTimeInt = Integer.parseInt(timeStr);
            L.infoWithTag(logTag, "MsgService -> getRmdMode currTime:" + currTimeInt);
            // 231500 is above 220000 and 74500 is below 80000, so both are muted, while 22:00:00
            // itself gives 220000 and still rings.
            if (currTimeInt > quietEndTime || currTimeInt < quietStartTime)
            {
                hasRingtone = false;
                hasVibra = false;
            }
        }
        else if ("2".equals(mode1))
        {
            hasRingtone = false;
            hasVibra = false;
        }
        // The notifyType and failed-mail count pass through unchanged for dispatchAlert to choose
        // the notification.
        dispatchAlert(isMail, hasNotify, hasRingtone, hasVibra, notifyType, sentFailMailCount);
        L.infoWithTag(logTag, "MsgService -> getRmdMode end");
    }

    /**
     * setAlert:(set three alert form ).
     *
     * @param hasNotify
     * @param hasRingtone
     * @param hasVibra
     */
    private void dispatchAlert(boolean isMail, boolean hasNotify, boolean hasRingtone, boolean hasVibra, int notifyType,
        int sentFailMailCount)
    {
        L.infoWithTag(logTag, "MsgService -> setAlert hasNotify:" + hasNotify + ", isMail:" + isMail + ", notifyType:"
            + notifyType + ", sentFailMailCount:" + sentFailMailCount);
        // The three alert forms are independent, so a notification can come with sound, vibration,
        // both or neither.
        if (hasNotify)
        {
            if (isMail)
            {
                // Mail type 1 is new mail, 2 is the sent-failure notice, and any other value, 3
                // from msgType 12 included, is the mailbox-full notice.
                if (notifyType == 1)
                {
                    showNewMailNotification();
                }
                else if (notifyType == 2)
                {
                    showMailboxFullNotification(sentFailMailCount);
                }
                else
                {
                    showMailFullNotification();
                }
            }
            else
            {
                // Schedule alerts ignore notifyType and always build the schedule reminder.
                showScheduleNotification();
            }
        }
        if (hasVibra)
        {
            L.infoWithTag(logTag, "MsgService -> setAlert Vibration reminder");
            Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
            // Waits 0 ms, vibrates 100 ms, pauses 200 ms, vibrates 100 ms; repeat index -1 plays
            // the pattern once.
            long[] patten = new long[]{0, 100, 200, 100 };
            vibrator.vibrate(patten, -1);
        }
        if (hasRingtone)
        {
            playRingtone();
        }
    }

    private void playRingtone()
    {
        // Plays the user's default notification sound; when none is set the URI is null and
        // nothing plays.
        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        L.infoWithTag(logTag, "MsgService -> setAlert Ringtones reminder uri:" + notificationUri);
        if (notificationUri != null)
        {
            Ringtone rt = RingtoneManager.getRingtone(this, notificationUri);
            if (rt != null)
            {
                rt.play();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        L.logWithTag(3, logTag, "MsgService -> onDestroy");
        // Cleared first, so a restart-flagged start that arrives later is handled as a full start.
        serviceAlive = false;

        // An explicit broadcast to BootReceiver with the MESSAGE_DESTROY action, limited to
        // receivers holding the permission.
        Intent intent = new Intent(MessageService.this, BootReceiver.class);
        intent.setAction("com.huawei.anyoffice.mail.MESSAGE_DESTROY");
        getBaseContext().sendBroadcast(intent, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");

        if (null != handler)
        {
            // A null token removes every queued message, so no widget update runs on a destroyed
            // service.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * expiredCheckTask:( regular check the expired notify).
     */
    TimerTask expiredCheckTask = new TimerTask()
    {
        @Override
        public void run()
        {
            L.infoWithTag(logTag, "MsgService -> cancelExpiredNts start");
            // With no reminder ids left, stale end times are dropped as well.
            if (null == notifyIdMap || notifyIdMap.isEmpty())
            {
                L.infoWithTag(logTag, "MsgService -> cancelExpiredNts IDMap isEmpty");
                if (notifyEndTimeMap != null)
                {
                    notifyEndTimeMap.clear();
                }
            }
            else
            {
                // Ids without any stored end time cannot be checked, so all of them are cancelled
                // and removed.
                if (null == notifyEndTimeMap || notifyEndTimeMap.isEmpty())
                {
                    L.infoWithTag(logTag, "MsgService -> cancelExpiredNts EndTimeMap isEmpty");
                    // Removing keys while iterating is allowed on ConcurrentHashMap, whose
                    // iterators do not throw ConcurrentModificationException.
                    for (String key : notifyIdMap.keySet())
                    {
                        notificationManager.cancel(notifyIdMap.get(key).intValue());
                        notifyIdMap.remove(key);
                    }
                }
                else
                {
                    for (String key : notifyEndTimeMap.keySet())
                    {
                        Long endTime = notifyEndTimeMap.get(key);
                        // Only non-null Longs are stored, so the unboxing here is always on a
                        // value; an end at or before now has expired.
                        if (endTime <= System.currentTimeMillis())
                        {
                            Integer notifyId = notifyIdMap.get(key);
                            if (null != notifyId)
                            {
                                notificationManager.cancel(notifyId.intValue());
                                notifyIdMap.remove(key);
                            }
                            // The end time is removed even when no id matches, so the entry is not
                            // checked again.
                            notifyEndTimeMap.remove(key);
                        }
                    }
                }
            }
        }
    };

    /**
     * Overwrites the running count that the next new-mail notification adds to; the context
     * argument is not read.
     */
    public static void setUnreadCount(Context context, int unreadCount)
    {
        unreadMailCount = unreadCount;
        return;
    }

    /**
     * May return null before the first load; the list is later sorted, cleared and refilled in
     * place on the loader thread.
     */
    public static List<CalendarScheduleExtensionBD> getScheduleList()
    {
        return scheduleList;
    }

    public static PushServiceCallbackApi getPushCallbackApi()
    {
        return pushCallbackApi;
    }

    /**
     * registerCallbacks calls this before setPushCallback and then hands the callback to this
     * holder.
     */
    public static void setPushCallbackApi(PushServiceCallbackApi pushCallbackTmp)
    {
        pushCallbackApi = pushCallbackTmp;
    }

    public static void setPushCallback(PushServiceCallback pushCallback1)
    {
        pushCallback = pushCallback1;
    }

    /**
     * The count arrives asynchronously through the callback; posting GET_MAIL_COUNT moves the
     * badge update onto the handler's thread.
     */
    private void loadUnreadCount(String folder)
    {
        MailBSCallback nextCallBack = new MailBSCallback()
        {
            @Override
            public void onResult(int folderBookType, int mailCount, BasicBD bd)
            {
                L.infoWithTag(logTag, "MsgService ->getUnReadCount errorCode: " + bd.getErrorCode());
                // Only error code "0" passes the result on; any other code sends null, which sets
                // the badge to 0.
                if ("0".equals(bd.getErrorCode()))
                {
                    handler.obtainMessage(Constant.GET_MAIL_COUNT, bd).sendToTarget();
                }
                else
                {
                    handler.obtainMessage(Constant.GET_MAIL_COUNT, null).sendToTarget();
                }

            }
        };

        long startDate = System.currentTimeMillis();
        // Queries the given folder with the current time as start date; this call is made from the
        // thread started in showNewMailNotification.
        MailBSImpl.getInstance().getMailCountAsync(folder, "", nextCallBack, 0, startDate);

    }
}
