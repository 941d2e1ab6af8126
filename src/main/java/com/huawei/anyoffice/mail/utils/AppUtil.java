/*
 * Controls how the app process ends or restarts and answers device and platform questions.
 * startServicesAndMaybeKill, restartApp and exitApp each send a logout through MyObservable, and
 * the ones that end the process clear SSO state first. restartApp asks RestartService to bring the
 * app back before killing the process, while exitApp calls System.exit. getDeviceUid caches a
 * device identifier in the KeySpace multifactor group so later calls reuse it. The remaining
 * methods check installed packages, a token flag on the application and the Android API level.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.service.AutoConnectService;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.service.RestartService;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;

import java.util.List;

public class AppUtil
{

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile AppUtil uniqueInstance;

    /**
     * 获取AppUtil的唯一实例
     */
    public static AppUtil getInstance()
    {
        if (null == uniqueInstance)
        {
            synchronized (AppUtil.class)
            {
                if (null == uniqueInstance)
                {
                    uniqueInstance = new AppUtil();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * 启动后台服务并结束进程
     * 
     * @param context
     */
    public void startServices(Context context)
    {
        startServicesAndMaybeKill(context, true);
    }

    /**
     * 启动后台服务，可选择结束进程
     * 
     * @param context
     * @param killProcess 是否结束进程
     */
    public void startServicesAndMaybeKill(Context context, boolean killProcess)
    {
        // Requests AutoConnectService and the MessageService calendar-widget refresh first, then
        // notifies logout and shuts down MailBSImpl. SSO is cleared and the process killed only
        // when killProcess is true, so the false case leaves the process running after the
        // shutdown.
        Intent startIntent = new Intent(context, AutoConnectService.class);
        startIntent.putExtra("startflag", "compatibility");
        context.startService(startIntent);

        Intent calendarWidgetIntent = new Intent(context, MessageService.class);
        // 修改widget
        calendarWidgetIntent.putExtra("start_service_from", "calendarwidget");
        
        calendarWidgetIntent.setAction("calendar_widget_refresh");
        context.startService(calendarWidgetIntent);
        
        //logout before kill the process.
        MyObservable.getInstance().notifyLogout();
        
        MailBSImpl.getInstance().shutdown();
        if (killProcess)
        {
            IDeskSSOUtils.clearSSO();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    
    /**
     * 重启应用
     * 
     * @param context
     */
    public void restartApp(Context context)
    {
        L.infoWithTag("UI_START",
                "AppUtil -> restartApp start");
        // Clears the cached start object and SSO state and announces logout before any service is
        // started, so the restarted process begins without the old session.
        StartActivity.setFirstCachedObject(null);
        IDeskSSOUtils.clearSSO();
        MyObservable.getInstance().notifyLogout();
        
        // 自动重连服务
        L.infoWithTag("UI_START",
                "AppUtil -> restartApp start AutoConnectService");
        Intent intent = new Intent(context, AutoConnectService.class);
        intent.putExtra("startflag", "compatibility");
        context.startService(intent);
        
        // 重启进程
        L.infoWithTag("UI_START",
                "AppUtil -> restartApp start RestartService");
        Intent intent1 = new Intent(context, RestartService.class);
        // This extra is null unless the app was launched from the console, in which case it
        // carries a copy of the bridge's start intent.
        intent1.putExtra("attachIntent", buildRestartIntent(context));
        context.getApplicationContext().startService(intent1);
  
        // The kill comes only after both service start requests have been issued.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * @param context
     */
    public void exitApp(Context context)
    {
        L.infoWithTag("UI_START", "AppUtil -> exitApp");
        IDeskSSOUtils.clearSSO();
        StartActivity.setFirstCachedObject(null);
        MyObservable.getInstance().notifyLogout();
        AnyMailApplication application = (AnyMailApplication) context
                .getApplicationContext();
        if (null != application)
        {
            // The Wi-Fi receiver is unregistered before System.exit ends the VM.
            application.unregisterWifiReceiver();
        }
        System.exit(0);
    }
    
    /**
     * @param context
     */
    private Intent buildRestartIntent(Context context)
    {
        boolean isStartFromConsole = ((AnyMailApplication) context
                .getApplicationContext()).getJniBridge().isStartFromConsole();
        return isStartFromConsole ? new Intent(
                ((AnyMailApplication) context.getApplicationContext())
                        .getJniBridge().getStartIntent()) : null;
    }

    /**
     * 功能说明：获取手机DeviceID
     * 
     * @return 返回deiceid
     */
    public static String getDeviceUid(Context context) {
        // A stored value that is neither empty nor the text "null" is returned as is. Otherwise
        // the telephony device id is used; if that is empty, the code falls back to the build
        // serial on API 9 or later, or to the Wi-Fi MAC address below that. Whatever is chosen is
        // stored for later calls.
        String ugDeviceID = KeySpace.getGroupItem("multifactor", "ugDeviceID");

        if (TextUtils.isEmpty(ugDeviceID) || "null".equals(ugDeviceID)) {
            String tmDevice = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            String szSerial = Build.SERIAL;
            String androidId = "android_id";
            
            if (TextUtils.isEmpty(tmDevice)) {
                if (TextUtils.isEmpty(androidId) || "android_id".equals(androidId)) {
                    if (Build.VERSION.SDK_INT >= 9) {
                        tmDevice = szSerial;
                    }
                    else {
                        tmDevice = getWifiMacAddress(context);
                    }
                }
                else {
                    tmDevice = androidId;
                }
            }
            
            ugDeviceID = tmDevice;
            KeySpace.setGroupItem("multifactor", "ugDeviceID", ugDeviceID);
        }
        return ugDeviceID;
    }
    
    private static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String wifiMac = "";
        // Gives an empty string when the Wi-Fi service or its connection info is unavailable.
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiMac = wifiInfo.getMacAddress();
            }
        }
        return wifiMac;
    }
    
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        // Case-insensitive linear scan over all installed packages; a null list or no match gives
        // false.
        List<PackageInfo> pkgInfos = packageManager.getInstalledPackages(0);
        if (pkgInfos != null)
        {
            for (int i = 0, size = pkgInfos.size(); i < size; i++) {
                if (pkgInfos.get(i).packageName.equalsIgnoreCase(packageName)) {
                    L.infoWithTag("UI_START",
                            "isAvailable " + packageName + " is installed.");
                    return true;
                }
            }

            L.infoWithTag("UI_START",
                    pkgInfos.size() + " isAvailable " + packageName
                            + " is not installed.");
        }
        return false;
    }
    
    public boolean isFlagEnabled(Context context)
    {
        AnyMailApplication application = (AnyMailApplication) context
                .getApplicationContext();
        
        String flag = application.getToken();   
        // Enabled only when the application's token is exactly the string "1"; null or any other
        // value gives false.
        return "1".equals(flag);
    }
    
    public boolean isAndroidMOrLater()
    {
        // API level 23 is Android 6.0.
        return Build.VERSION.SDK_INT >= 23;
    }
    
    public boolean isAndroidNOrLater()
    {
        // API level 24 is Android 7.0.
        return Build.VERSION.SDK_INT >= 24;
    }    
}
