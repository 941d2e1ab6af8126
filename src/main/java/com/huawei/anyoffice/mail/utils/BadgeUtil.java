/*
 * Shows an unread count on the launcher icon by picking a manufacturer-specific setter from
 * Build.MANUFACTURER. setXiaomiBadge works by reflection on the posted notification, setSonyBadge
 * and setSamsungBadge send broadcasts, and setHuaweiBadge calls a launcher content provider. The
 * last three first look up this app's launcher activity class through getLauncherClassName and
 * give up when none is found. Any other manufacturer is only logged.
 */
package com.huawei.anyoffice.mail.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.huawei.anyoffice.log.L;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class BadgeUtil {

    public static void setBadge(Context context, Notification notification, int count) {
        L.infoWithTag("UI_WIDGET", "setBadge count=" + count);
        // Negative counts are clamped to 0 so no setter ever receives a negative badge number.
        if (count <= 0) {
            count = 0;
        }
        // The first two checks need the whole manufacturer string to match, ignoring case; the
        // last two only need it to contain the lowercase word.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            setXiaomiBadge(context,notification,count);
        }
        else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            setSonyBadge(context, count);
        }
        else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
            setSamsungBadge(context, count);
        }
        else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("huawei")) {
            setHuaweiBadge(context, count);
        }
        else {
            L.logWithTag(1,
                    "UI_WIDGET", "brand not support");
        }
    }

    private static void setXiaomiBadge(Context context, Notification notification, int count) {
        L.infoWithTag("UI_WIDGET",
                "chage badge of xiomi");
        
        try {
            if (notification != null) {
                // Reads the notification's extraNotification field and calls setMessageCount(int)
                // on it reflectively. A missing field or method, or a failed access or invocation,
                // is logged and leaves the badge unchanged; a null notification does nothing.
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object messageObject = field.get(notification);
                Method method = messageObject.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(messageObject, count);
            }
        } catch (NoSuchFieldException e) {
            L.logWithTag(1,
                    "UI_WIDGET", "sendToXiaoMi -> NoSuchFieldException");
        }
        catch (NoSuchMethodException e) {
            L.logWithTag(1,
                    "UI_WIDGET", "sendToXiaoMi -> NoSuchMethodException");
        }
        catch (IllegalAccessException e) {
            L.logWithTag(1,
                    "UI_WIDGET", "sendToXiaoMi -> IllegalAccessException");
        }
        catch (InvocationTargetException e) {
            L.logWithTag(1,
                    "UI_WIDGET", "sendToXiaoMi -> InvocationTargetException");
        }
    }
    
    private static void setSonyBadge(Context context, int count) {
        L.infoWithTag("UI_WIDGET",
                "chage badge of sony");
        String launcherClassName = getLauncherClassName(context);
        if(null == launcherClassName) {
            L.logWithTag(1,
                    "UI_WIDGET", "sony launcherClassName is null");
            return;
        }
        
        // A zero count sends SHOW_MESSAGE false and any positive count sends true, while the count
        // itself travels as a string.
        boolean isShow = count == 0 ? false : true;
        Intent localIntent = new Intent();
        localIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", isShow);
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                launcherClassName);
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                String.valueOf(count));
        localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                context.getPackageName());
        
        context.sendBroadcast(localIntent);
    }
        
    private static void setSamsungBadge(Context context, int count) {
        L.infoWithTag("UI_WIDGET",
                "chage badge of samsumg");
        String launcherClassName = getLauncherClassName(context);
        if(null == launcherClassName) {
            L.logWithTag(1,
                    "UI_WIDGET", "samsumg launcherClassName is null");
            return;
        }
        String localString = "android.intent.action.BADGE_COUNT_UPDATE";
        Intent localIntent = new Intent(localString);
        // Unlike the setSonyBadge broadcast, the count is sent as an int, together with this
        // package and its launcher class name.
        localIntent.putExtra("badge_count", count);
        localIntent.putExtra("badge_count_package_name",
                context.getPackageName());
        localIntent.putExtra("badge_count_class_name",
                launcherClassName);
        context.sendBroadcast(localIntent);
    }

    private static void setHuaweiBadge(Context context, int count) {
        L.infoWithTag("UI_WIDGET",
                "chage badge of huawei");
        String launcherClassName = getLauncherClassName(context);
        if(null == launcherClassName) {
            L.logWithTag(1,
                    "UI_WIDGET", "huawei launcherClassName is null");
            return;
        }
        
        Bundle localBundle = new Bundle();
        localBundle.putString("package",
                context.getPackageName());
        localBundle.putString("class",
                launcherClassName);
        localBundle.putInt("badgenumber", count);
        // Any exception from the provider call, for example when no such provider exists, is
        // logged and otherwise ignored.
        try {
            context.getContentResolver().call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, localBundle);
        } catch (Exception localException) {
            L.logWithTag(1,
                    "UI_WIDGET", "huawei chage badge exception");
        }
    }
    
    private static String getLauncherClassName(Context context) {
        String launcherClassName = "";
        PackageManager packageManager = context.getPackageManager();
        // Resolves this package's MAIN/LAUNCHER activity, first restricted to MATCH_DEFAULT_ONLY
        // and, if nothing matches, again with no flags. It returns that activity's class name or
        // null, and each caller returns early on null.
        Intent localIntent = new Intent(Intent.ACTION_MAIN);
        localIntent.setPackage(context.getPackageName());
        localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo localResolveInfo = packageManager.resolveActivity(
                localIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (null == localResolveInfo) {
            L.logWithTag(1,
                    "UI_WIDGET", "info is null");
            localResolveInfo = packageManager.resolveActivity(localIntent, 0);
        }
        launcherClassName = localResolveInfo == null ? null : localResolveInfo.activityInfo.name;
        return launcherClassName;
    }
}
