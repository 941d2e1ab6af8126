/*
 * Keeps a process-wide singleton that stores version data through the application's JNI bridge and
 * routes dialog requests from background code to a registered DialogMessageCallback on the thread
 * that called init. Requests enter through sendDialogShowMessage, sendSecurityCheckMessage or
 * sendProtocalChangeMessage and are queued on one of two HandlerThreads. Each worker waits while
 * its ReentrantLock is held elsewhere, reposts the code to mainHandler, then parks on its lock
 * object until another thread notifies it. mainHandler takes both lock objects, clears the waiting
 * flag and calls the callback method matching the code. init must run once before any send method,
 * since the handlers, locks and application reference are null until then.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.service.MessageTypeInfo;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.mdm.SDKMdmCheckResultInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 主要是管理一些弹框时用的数据.<br>
 * 包括自升级dialog,版本号的设置与取得<br>
 * 重登录等 <br>
 */
public class UpdateManager {

    /**
     * 多语言
     */
    private int language;

    /**
     * 包名
     */
    private String packageName;

    /**
     * 当前版本名
     */
    private String currentVersionName;

    /**
     * 升级包路径
     */
    private String selfUpdatePackageUrl;

    /**
     * 新版本名
     */
    private String newVersionName;

    /**
     * HandlerThread
     */
    private HandlerThread updateThread = new HandlerThread("updateThread");

    /**
     * 协议Thread
     */
    private HandlerThread protocalThread = new HandlerThread("protocalThread");

    /**
     * handler
     */
    private Handler updateHandler;

    /**
     * 协议handler
     */
    private Handler protocalHandler;

    /**
     * 主线程handler
     */
    private Handler mainHandler;

    /**
     * 是否需要等待
     */
    private volatile boolean waiting;

    /**
     * handler回调接口
     */
    private DialogMessageCallback dialogCallback;

    /**
     * 实例
     */
    private static volatile UpdateManager instance;

    /**
     * 当前版本号
     */
    public String currentVersion;

    /**
     * AnyMailApplication
     */
    private AnyMailApplication application;

    /**
     * globalLock
     */
    private ReentrantLock globalLock;

    /**
     * 升级消息的锁对象
     */
    private Object updateLockObject;

    /**
     * 协议消息的锁对象
     */
    private Object protocalLockObject;

    /**
     * protocalGlobalLock
     */
    private ReentrantLock protocalGlobalLock;

    /**
     * pending
     */
    private boolean pending = false;

    /**
     * securityLock
     */
    private ReentrantLock securityLock;

    /**
     * securityCheckResults
     */
    private List<SDKMdmCheckResultInfo> securityCheckResults = new ArrayList<SDKMdmCheckResultInfo>();

    /**
     * 暴露给外面的接口
     * 
     */
    public interface DialogMessageCallback {

        /**
         * 程序 版本更新的dialog
         */
        void onUpdateDialogShow();

        /**
         * 快捷方式的dialog
         */
        void onShortCutDialogShow();

        /**
         * 重登录的dialog
         * 
         * @param code - 1002、1003、1007、1008
         */
        void onReloginDialogShow(int code);

        /**
         * 违规检查的dialog
         * 
         * @param code - 1004、1006、1010
         */
        void onCheckViolationDialogShow(int code);

        /**
         * 显示sd卡路径不存在
         */
        void onShowSDPathDialog();

        /**
         * 启动时检查安全策略
         * 
         * @param code - 1020
         * @param obj List<SDKMdmCheckResultInfo>
         */
        void onSecurityCheckDialogShow(int code, List<SDKMdmCheckResultInfo> obj);
    }

    /**
     * Private, so the only instance comes from getInstance; every field the other methods rely on
     * (application, locks, handlers) is set later by init, not here.
     */
    private UpdateManager() {
    }

    /**
     * 返回多语言
     * 
     * @return 多语言 0是英文 1是中文
     */
    public int getLanguage() {
        return language;
    }

    /**
     * 修改多语言
     * 
     * @param languageFlag - 0是英文 1是中文
     */
    public void setLanguage(int languageFlag) {
        language = languageFlag;
    }

    /**
     * 返回包名
     * 
     * @return 包名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 返回当前版本号
     * 
     * @return 当前版本号
     */
    public String getCurrentVersionName() {
        // Reads the value stored under currentVersionName, with an empty string when nothing is
        // stored, and refreshes the cached field with it on every call.
        currentVersionName = application.getJniBridge().getValue("currentVersionName", "");
        return currentVersionName;
    }

    /**
     * 替换当前版本号
     * 
     * @param version - 当前版本号
     */
    public void setCurrentVersionName(String version) {
        currentVersionName = version;
        // Persists the value through the JNI bridge, so a later getCurrentVersionName, including
        // one in the next run, returns it.
        application.getJniBridge().saveValue("currentVersionName", currentVersionName);
    }

    /**
     * 返回新版本号
     * 
     * @return 返回新版本号
     */
    public String getNewVersionName() {
        // Reads from the store rather than from the newVersionName field, so it returns what
        // setNewVersionName saved even in an earlier run.
        return application.getJniBridge().getValue("newVersionName", "");
    }

    /**
     * 替换新版本号
     * 
     * @param version - 新版本号
     */
    public void setNewVersionName(String version) {
        newVersionName = version;
        application.getJniBridge().saveValue("newVersionName", newVersionName);
    }

    /**
     * 返回新版本描述
     * 
     * @return 返回新版本描述
     */
    public String getNewVersionDescription() {
        return application.getJniBridge().getValue("newVersionDescription", "");
    }

    /**
     * 替换新版本描述
     * 
     * @param version - 新版本描述
     */
    public void setNewVersionDescription(String version) {
        application.getJniBridge().saveValue("newVersionDescription", version);
    }

    /**
     * 返回实例
     * 
     * @return 返回实例
     */
    public static UpdateManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built object, and the second check inside the class lock stops two threads that both saw
        // null from creating two instances.
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     * 
     * @param mailApplication - 邮件的APP
     */
    public void init(AnyMailApplication mailApplication) {
        application = mailApplication;
        globalLock = new ReentrantLock();
        protocalGlobalLock = new ReentrantLock();
        securityLock = new ReentrantLock();

        // Order matters: this reads the value saved by the previous run (an empty string on the
        // first run) before the next line overwrites the stored value with the running version, so
        // currentVersion keeps the earlier version.
        currentVersion = getCurrentVersionName();
        setCurrentVersionName(application.getJniBridge().getCurrentVerisonName());
        packageName = application.getPackageName();

        updateLockObject = new Object();
        protocalLockObject = new Object();

        // start is legal only once per thread, so a second init would throw
        // IllegalThreadStateException; getLooper blocks until the thread has prepared its looper
        // and returns null only if the thread is not alive.
        updateThread.start();
        if (updateThread.getLooper() != null) {
            updateHandler = new Handler(updateThread.getLooper()) {

                // Runs on updateThread one message at a time; because the method ends parked in
                // wait, the next queued message is not taken until this one is released by a
                // notify or an interrupt.
                public void handleMessage(Message msg) {
                    L.infoWithTag("UI_START", "UpdateManager -> mUpdateHandler before handle msg.what:"
                            + msg.what);
                    // The monitor is held while checking globalLock and posting, and is released
                    // only inside wait, which is what lets mainHandler, also synchronizing on this
                    // object, run the dialog.
                    synchronized (updateLockObject) {
                        super.handleMessage(msg);
                        L.infoWithTag("UI_START", "UpdateManager -> mUpdateHandler msg.what:" + msg.what
                                + " globalLock isLocaked:" + globalLock.isLocked());
                        // Loops because a notify or an interrupt can wake this thread while
                        // globalLock is still held; waiting is set true so isWaiting reports that
                        // a dialog is being held back.
                        while (globalLock.isLocked()) {
                            setWaiting(true);
                            try {
                                updateLockObject.wait();
                            } catch (InterruptedException e) {
                                L.infoWithTag("UI_START",
                                        "UpdateManager -> mUpdateHandler catch InterruptedException");
                            }
                        }
                        L.infoWithTag("UI_START", "UpdateManager -> mUpdateHandler wait globalLock");
                        // Locking and then unlocking at once blocks until globalLock is free,
                        // which covers a holder that took the lock after the isLocked check; the
                        // lock itself is not kept.
                        globalLock.lock();
                        globalLock.unlock();
                        L.infoWithTag("UI_START", "UpdateManager -> mUpdateHandler send to mainHandler");
                        // Drops an earlier copy of the same code still queued on mainHandler, so
                        // at most one dialog of each code is pending there.
                        if (mainHandler.hasMessages(msg.what)) {
                            mainHandler.removeMessages(msg.what);
                        }
                        // Code 1000 is posted after 3000 ms and 1009 after 500 ms; 1020 passes its
                        // list in msg.obj; every other code is posted at once with no payload.
                        if (msg.what == 1000) {
                            // 快捷方式
                            mainHandler.sendEmptyMessageDelayed(msg.what, 3000);
                        } else if (msg.what == 1009) {
                            // sdcard
                            mainHandler.sendEmptyMessageDelayed(msg.what, 500);
                        } else if (msg.what == 1020) {
                            mainHandler.obtainMessage(1020, msg.obj).sendToTarget();
                        } else {
                            mainHandler.sendEmptyMessage(msg.what);
                        }
                        try {
                            // Parks with the monitor released so mainHandler can take it; this
                            // thread resumes only when some thread calls notify on
                            // updateLockObject or interrupts it, and an interrupt is only logged.
                            updateLockObject.wait();
                        } catch (InterruptedException e) {
                            L.infoWithTag("UI_START",
                                    "UpdateManager -> mUpdateHandler catch InterruptedException");
                        }
                        L.infoWithTag("UI_START", "HandlerThread acquire lock");
                    }
                }
            };
        }

        protocalThread.start();
        if (protocalThread.getLooper() != null) {
            // Works like updateHandler but is guarded by protocalGlobalLock and
            // protocalLockObject; it posts every code at once without removing queued copies from
            // mainHandler, and likewise parks after posting until protocalLockObject is notified.
            protocalHandler = new Handler(protocalThread.getLooper()) {
                public void handleMessage(Message msg) {
                    L.infoWithTag("UI_START", "UpdateManager -> mProtocalHandler before handle msg.what:"
                            + msg.what);
                    synchronized (protocalLockObject) {
                        super.handleMessage(msg);
                        L.infoWithTag("UI_START", "UpdateManager -> mProtocalHandler msg.what:" + msg.what);
                        // Same recheck loop as on the update thread; it sets the same shared
                        // waiting flag, so isWaiting cannot tell which worker is being held.
                        while (protocalGlobalLock.isLocked()) {
                            setWaiting(true);
                            try {
                                protocalLockObject.wait();
                            } catch (InterruptedException e) {
                                L.infoWithTag("UI_START",
                                        "UpdateManager -> mUpdateHandler catch InterruptedException");
                            }
                        }
                        L.infoWithTag("UI_START", "UpdateManager -> mProtocalHandler wait globalLock");
                        protocalGlobalLock.lock();
                        protocalGlobalLock.unlock();
                        L.infoWithTag("UI_START", "UpdateManager -> mProtocalHandler send to mainHandler");
                        mainHandler.sendEmptyMessage(msg.what);
                        try {
                            protocalLockObject.wait();
                        } catch (InterruptedException e) {
                            L.infoWithTag("UI_START",
                                    "UpdateManager -> mUpdateHandler catch InterruptedException");
                        }
                    }
                }
            };
        }

        // Created with no looper argument, so it binds to the looper of the thread that calls
        // init; that thread must already have a looper, or this constructor throws.
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {

                L.infoWithTag("UI_START", "UpdateManager -> MainThread acquire lock");
                // Takes updateLockObject, then protocalLockObject; each is free only while its
                // worker is outside its synchronized block or parked in wait, so a dispatch
                // arriving before the worker reaches wait blocks this thread until it does.
                synchronized (updateLockObject) {
                    synchronized (protocalLockObject) {
                        L.infoWithTag("UI_START", "UpdateManager -> mMainHandler msg.what:" + msg.what
                                + " mCallback = " + dialogCallback);
                        // Cleared before dispatch, so isWaiting is false once any code reaches
                        // this handler.
                        setWaiting(false);
                        super.handleMessage(msg);
                        // Codes map to callbacks as follows: 1000 shortcut, 1001 update, 1002,
                        // 1003, 1007 and 1008 relogin, 1004, 1006 and 1010 violation, 1009 SD
                        // path, 1020 security check. The code is passed on where the callback
                        // takes one, and a null callback drops the dialog silently.
                        switch (msg.what) {
                            case 1000:
                                if (dialogCallback != null) {
                                    dialogCallback.onShortCutDialogShow();
                                }
                                break;
                            case 1002:
                            case 1003:
                            case 1007:
                            case 1008:
                                if (dialogCallback != null) {

                                    dialogCallback.onReloginDialogShow(msg.what);
                                }
                                break;
                            case 1009:
                                if (dialogCallback != null) {
                                    dialogCallback.onShowSDPathDialog();
                                }
                                break;
                            case 1010:
                                if (dialogCallback != null) {
                                    dialogCallback.onCheckViolationDialogShow(msg.what);
                                }
                                break;
                            case 1020:
                                if (dialogCallback != null) {
                                    // msg.obj is the list given to sendSecurityCheckMessage,
                                    // forwarded unchanged by the update thread; the cast is
                                    // unchecked.
                                    dialogCallback.onSecurityCheckDialogShow(msg.what, (List<SDKMdmCheckResultInfo>) msg
                                            .obj);
                                }
                                break;
                            case -1002:
                                // Code -1002 shows a toast directly and, unlike the other codes,
                                // needs no registered callback.
                                new Widget(application).showToastResource(R.string.check_app, 0);
                                break;
                            case 1001:
                                if (dialogCallback != null) {
                                    dialogCallback.onUpdateDialogShow();
                                }
                                break;
                            case 1004:
                                if (dialogCallback != null) {
                                    dialogCallback.onCheckViolationDialogShow(msg.what);
                                }
                                break;
                            case 1006:
                                if (dialogCallback != null) {
                                    dialogCallback.onCheckViolationDialogShow(msg.what);
                                }
                                break;
                            default:
                                L.infoWithTag("UI_START", "UpdateManager -> mMainHandler default");
                                break;
                        }
                    }
                }
            }
        };

        // Uses the locale in effect at init; a later locale change is not picked up unless
        // setLanguage is called.
        language = resolveLanguage((Context)application);

    }

    /**
     * 当前语言判断<br>
     * 
     * @param context - Context
     * @return 英文是0中文是1
     */
    public int resolveLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Example: a locale language of zh gives 1, while en, or any other code not ending in zh,
        // gives 0.
        if (language.endsWith("zh")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 发送显示dialog的消息<br>
     * 用于告诉app端显示对应的dialog
     * 
     * @param messageId dialog类型
     */
    public void sendDialogShowMessage(int messageId) {

        // Code 1000 is dropped unless AnyMailApplication.getProxyHost() returns exactly the string
        // 1.
        if (messageId == 1000 && !AnyMailApplication.getProxyHost().equals("1")) {
            L.infoWithTag("UI_START", "shortcut not enable");
            return;
        }

        L.infoWithTag("UI_START", "UpdateManager -> sendDialogShowMessage dialogType:" + messageId);

        boolean isNeedResume = application.isAutoSync();
        L.infoWithTag("UI_START", "UpdateManager -> sendDialogShowMessage isNeedResume:" + isNeedResume);
        // 修改密码且需要恢复时,推送通知并清除缓存数据
        if (isNeedResume && messageId == 1002) {
            // With auto sync on, code 1002 never reaches a dialog: a background notification is
            // pushed, and the app clears its session data and exits instead.
            pushPasswordChangeInBackgroundNotification();
            clearCacheDataAndExitApp(messageId);
        } else {
            // Keeps at most one queued copy of each code on updateHandler, so repeated requests
            // made before the worker reaches them collapse into one.
            if (updateHandler.hasMessages(messageId)) {
                updateHandler.removeMessages(messageId);
            }
            updateHandler.sendEmptyMessage(messageId);
        }
    }

    private void clearCacheDataAndExitApp(int dialogType) {
        L.logTagged("UI_START", "UpdateManager -> clearCacheDataAndExitApp");
        // Clears the stored mail password and the SSO session, then the account's calendars when
        // export is possible, then the saved default folder path; exitApp is called last, so every
        // clearing step runs before it.
        MailJNIBridge.getInstance(application).updateMailPWD("");
        LoginAgent.getInstance().clearSSOSession();

        CalendarContractUtil calendarUtil = CalendarContractUtil.getInstance(application.getApplicationContext());
        if (calendarUtil.canExport()) {
            calendarUtil.deleteCalendarsByAccName();
        }

        SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
        AppUtil.getInstance().exitApp(application.getApplicationContext());
    }

    private void pushPasswordChangeInBackgroundNotification() {
        L.logTagged("UI_START", "UpdateManager -> pushPasswordChangeInBackgrounNotifiction");
        MessageTypeInfo message = new MessageTypeInfo();
        // The notification goes through MessageService's push callback rather than mainHandler, so
        // it does not depend on a registered dialog callback.
        message.setMessageType(3412);
        MessageService.getPushCallbackApi().notifyMessage(1, message, 0);
    }

    /**
     * 发安全策略弹框消息
     * 
     * @param checkResults 错误信息
     */
    public void sendSecurityCheckMessage(List<SDKMdmCheckResultInfo> checkResults) {
        L.infoWithTag("SecurityCheck", "UpdateManager -> sendSecurityCheckMessage" + " size = "
                + checkResults.size());
        // Replaces any queued 1020 so that only the latest results are shown; the message carries
        // the caller's list object itself, while setSecurityCheckMessage copies its elements into
        // securityCheckResults.
        if (updateHandler.hasMessages(1020)) {
            updateHandler.removeMessages(1020);
        }
        updateHandler.obtainMessage(1020, checkResults).sendToTarget();
        setSecurityCheckMessage(checkResults);
    }

    /**
     * 存储安全策略的校验结果
     * 
     * @param checkResults 错误信息
     */
    public void setSecurityCheckMessage(List<SDKMdmCheckResultInfo> checkResults) {
        L.infoWithTag("SecurityCheck", "UpdateManager -> setSecuriryCheckMessage" + " size = "
                + checkResults.size());
        // Clears and refills the same list object, so references returned earlier by
        // getSecurityCheckResults see the new contents; a null argument throws at size() in the
        // log line above.
        securityCheckResults.clear();
        securityCheckResults.addAll(checkResults);
    }

    /**
     * 返回安全策略错误信息
     * 
     * @return checkResults 错误信息
     */
    public List<SDKMdmCheckResultInfo> getSecurityCheckResults() {
        // Returns the internal list, not a copy, so a caller's changes alter the stored results.
        return securityCheckResults;
    }

    /**
     * 发协议变了的消息
     */
    public void sendProtocalChangeMessage() {
        L.infoWithTag("UI_START", "UpdateManager -> sendPotocalChangeMessage");
        // Only code 1003 goes through the protocol thread, and only one copy of it stays queued
        // there.
        if (protocalHandler.hasMessages(1003)) {
            protocalHandler.removeMessages(1003);
        }
        protocalHandler.sendEmptyMessage(1003);
    }

    /**
     * 注册callback回调
     * 
     * @param callback - callback
     */
    public void registerCallback(DialogMessageCallback callback) {
        // Synchronized on updateLockObject, which mainHandler holds during dispatch, so the
        // callback is never swapped in the middle of a dispatch.
        synchronized (updateLockObject) {
            dialogCallback = callback;
        }
    }

    /**
     * 释放callback回调
     */
    public void unregisterCallback() {
        synchronized (updateLockObject) {
            dialogCallback = null;
        }
    }

    /**
     * @return the globalLock
     */
    public ReentrantLock getGlobalLock() {
        // While any thread holds this lock, the update thread keeps update dialogs back; once the
        // lock is released, a notify on getUpdateLockObject is needed to wake the worker so it
        // rechecks.
        return globalLock;
    }

    /**
     * @return the protocalGlobalLock
     */
    public ReentrantLock getProtocalGlobalLock() {
        // Plays the same role for the protocol thread as globalLock does for the update thread,
        // paired with getProtocalLockObject.
        return protocalGlobalLock;
    }

    /**
     * @return the updateLockObject
     */
    public Object getUpdateLockObject() {
        // Notifying this object (while synchronized on it) releases the update thread, either from
        // its wait on globalLock or from its park after posting, so it can take the next queued
        // message.
        return updateLockObject;
    }

    /**
     * @return the protocalLockObject
     */
    public Object getProtocalLockObject() {
        return protocalLockObject;
    }

    /**
     * 版本迭代比较
     * 
     * @param oldVersion 旧版本号
     * @param newVersion 自升级版本号
     * @return boolean false 表示自升级版本号小于或者等于旧版本号
     */
    public static boolean isNewerVersion(String oldVersion, String newVersion) {
        // Compares dot-separated numeric versions part by part from the left, with a missing part
        // counting as 0; an empty or null newVersion gives false, and a part that is not an int
        // throws NumberFormatException.
        boolean flag = false;
        if (!TextUtils.isEmpty(newVersion)) {
            if (oldVersion.indexOf(".") == -1 && newVersion.indexOf(".") == -1) {

                // Both versions are plain numbers: the result is true only when newVersion is
                // strictly greater, so equal versions give false.
                flag = (Integer.parseInt(newVersion) - Integer.parseInt(oldVersion) > 0);
            } else {
                int oldDot = oldVersion.indexOf(".");
                int newDot = newVersion.indexOf(".");
                // Splits off the first part; for a version with no dot, the rest is taken as 0, so
                // 2 compared with 2.0 recurses on 0 and 0 and returns false.
                String oldVersionStr = oldDot == -1 ? oldVersion : oldVersion.substring(0, oldDot);
                String oldRestVersionStr = oldDot == -1 ? "0" : oldVersion.substring(oldDot + 1);
                String newVersionStr = newDot == -1 ? newVersion : newVersion.substring(0, newDot);
                String newRestVersionStr = newDot == -1 ? "0" : newVersion.substring(newDot + 1);

                if (Integer.parseInt(newVersionStr) < Integer.parseInt(oldVersionStr)) {
                    return false;
                } else if (Integer.parseInt(newVersionStr) > Integer.parseInt(oldVersionStr)) {
                    return true;
                }

                // First parts tie, so the rest decides. Example: old 1.2.3 and new 1.10 tie on 1,
                // the recursion compares 2.3 with 10, then 10 beats 2 and the result is true.
                flag = isNewerVersion(oldRestVersionStr, newRestVersionStr);
            }
        }
        return flag;
    }

    /**
     * @return the selfUpdatePackageUrl
     */
    public String getSelfUpdatePackageUrl() {
        return selfUpdatePackageUrl;
    }

    /**
     * @param selfUpdatePackageUrl the selfUpdatePackageUrl to set
     */
    public void setSelfUpdatePackageUrl(String selfUpdatePackageUrl) {
        this.selfUpdatePackageUrl = selfUpdatePackageUrl;
        // Saved under the key selfUpdatePackageURL; getSelfUpdatePackageUrl returns only the
        // field, so this class never reads the stored value back.
        application.getJniBridge().saveValue("selfUpdatePackageURL", selfUpdatePackageUrl);
    }

    /**
     * @return the waiting
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * @param waiting the waiting to set
     */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

}
