/*
 * Turns widget events into MessageService starts. Both placement or update and the widget's own
 * refresh or update broadcasts send an intent marked as coming from the calendar widget, carrying
 * the action name.
 */
package com.huawei.anyoffice.mail.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.service.MessageService;

/**
 * The home-screen calendar widget. MessageService builds its views and loads its schedules; this
 * provider only starts the service when the widget is placed or updated, or when its refresh
 * button or a changed schedule asks for a reload.
 */
public class CalendarWidget extends AppWidgetProvider {

    private static final String ACTION_REFRESH = "calendar_widget_refresh";

    private static final String ACTION_UPDATE = "calendar_widget_update";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        L.infoWithTag("UI_WIDGET", "CalendarWidget -> onUpdate count = " + appWidgetIds.length);
        // A service start is made for every update, whatever the widget ids or their count. A
        // normal update is handled as a refresh.
        startMessageService(context, ACTION_REFRESH);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive is called first so that the standard widget broadcasts still reach
        // onUpdate and the other callbacks. Only the two custom actions are forwarded here; all
        // other actions are ignored.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action) || ACTION_UPDATE.equals(action)) {
            L.infoWithTag("UI_WIDGET", "CalendarWidget -> onReceive " + action);
            startMessageService(context, action);
        }
    }

    /**
     * MessageService reloads the schedules for an intent that says it comes from the widget and
     * carries a refresh or update action.
     */
    private void startMessageService(Context context, String action) {
        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("start_service_from", "calendarwidget");
        intent.setAction(action);
        context.startService(intent);
    }
}
