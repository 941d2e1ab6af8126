/*
 * Base activity that the app's screens extend to share startup checks, screen metrics and the
 * dialogs raised through update and policy callbacks. onCreate registers the activity with the
 * app-wide observable. It then either sends a recreated or improperly launched activity back
 * through startup, or fetches the shared locks and wait monitors from UpdateManager. Window focus
 * drives those locks: gaining focus registers the activity as UpdateManager's dialog callback and
 * releases the locks with a notify, and losing focus unregisters it and tries to retake them.
 * Static fields hold screen metrics and pending-dialog flags shared by all instances, so onStart
 * shows a still-flagged dialog again in whichever activity starts next.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.DeviceTypeUtils;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.view.UpdateDialog;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.SDKPolicy;
import com.huawei.anyoffice.sdk.app.AppManager;
import com.huawei.anyoffice.sdk.app.LocalInstall;
import com.huawei.anyoffice.sdk.exception.UserNotAuthenticatedException;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.mdm.SDKMdmCheckResultInfo;
import com.huawei.anyoffice.sdk.network.NetStatusManager;
import com.huawei.anyoffice.sdk.sandbox.SDKClipboard;
import com.huawei.anyoffice.sdk.sandbox.SDKScreenShot;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 父Activity
 */
public class SuperActivity extends SDKBaseActivity implements UpdateManager.DialogMessageCallback, Observer {
    // 是否可以显示更新弹框
    private boolean canShowUpdateDialog = true;
    /**
     * Created lazily by onUpdateDialogShow and then reused, so later update callbacks only
     * re-attach listeners and show it again.
     */
    private UpdateDialog updateDialog = null;
    /**
     * Static metrics are shared by every activity in the process; initScreenInfo fills them once
     * while the width is still 0, and onConfigurationChanged later refreshes only the width and
     * height.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Holds the result of DeviceTypeUtils.isNotTablet, computed once in initScreenInfo.
     */
    private static boolean phone = true;
    private static float screenDensity = 0;
    private static int screenDpi = 0;
    /**
     * One dialog helper per activity, created lazily and reused by the relogin, violation,
     * security-warning and tip dialogs; onStop hides its button dialog.
     */
    private Widget widget = null;
    /**
     * The handler keeps only a weak reference to this activity; onDestroy clears its pending
     * messages.
     */
    private final Handler handler = new SuperHandler(this);
    /**
     * Both names are static and filled by initAppNames, which falls back to fixed defaults when
     * the application values are empty.
     */
    private static String packageName = "";
    private static String applicationName = "";
    /**
     * Cleared only by relogin dialog type 1003; once false, the for-result and from-child/fragment
     * launch overrides drop every launch, and losing focus marks the network as not ready.
     */
    private boolean startActivityEnabled = true;
    /**
     * Static relogin dialog type; a nonzero value makes onStart in any activity show that relogin
     * dialog again, so the prompt survives navigation.
     */
    private static int reloginDialogFlag = 0;
    /**
     * Cleared by showWarnDialog once the warning list is empty; onSecurityCheckDialogShow shows
     * warnings only while it is true.
     */
    private static boolean showWarnDialog = true;
    /**
     * Nonzero holds the violation dialog code last shown; onStart passes it back to
     * onCheckViolationDialogShow.
     */
    private static int checkViolationDialogFlag = 0;
    /**
     * Static remainder of the warning list; showWarnDialog stores it so onStart can hand it back
     * to onSecurityCheckDialogShow.
     */
    private static List<SDKMdmCheckResultInfo> securitySDKResultFlag;
    /**
     * Overlay view added to the WindowManager by SuperHandler; the OK listener removes it through
     * this field.
     */
    View dialogView;

    /**
     * Shared with UpdateManager and assigned only on onCreate's normal path; taken when the window
     * loses focus and released with a notify on updateLock when it regains focus.
     */
    private ReentrantLock globalReentrantLock;

    /**
     * Shared protocol lock from UpdateManager, paired with protocolLock the same way
     * globalReentrantLock is paired with updateLock.
     */
    private ReentrantLock protocolReentrantLock;
    
    /**
     * Monitor that onWindowFocusChanged and every dialog dismiss listener notify to wake any
     * thread waiting on it.
     */
    private Object updateLock ;
    
    private Object protocolLock ;
    
    /**
     * Static security-check code; nonzero makes onStart run onSecurityCheckDialogShow again with
     * the stored result list.
     */
    private static int securityCheckDialogFlag = 0;
    
    /**
     * Loaded on onCreate's normal path; onResume, onStop and canShare read the data-isolation
     * value from it.
     */
    private SettingsGatewayPolicyBD settingsPolicy;

    public static int getCheckViolationDialogFlag() {
        return checkViolationDialogFlag;
    }

    public static void setCheckViolationDialogFlag(int checkViolationDialogFlag) {
        SuperActivity.checkViolationDialogFlag = checkViolationDialogFlag;
    }

    public static void setSecurityCheckDialogFlag(int securityCheckDialogFlag) {
        SuperActivity.securityCheckDialogFlag = securityCheckDialogFlag;
    }
    
    public static int getSecurityCheckDialogFlag() {
        return securityCheckDialogFlag;
    }

    public static void setReloginDialogFlag(int reloginDialogFlag) {
        SuperActivity.reloginDialogFlag = reloginDialogFlag;
    }
    
    public static List<SDKMdmCheckResultInfo> getSecuritySDKResultFlag() {
        return securitySDKResultFlag;
    }

    public static void setSecuritySDKResultFlag(List<SDKMdmCheckResultInfo> securitySDKResultFlag) {
        SuperActivity.securitySDKResultFlag = securitySDKResultFlag;
    }
    /**
     * Window features must be requested before any content is set, so the no-title request
     * precedes super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.logWithTag(3, "SuperActivity", "SuperActivity -> OnCreate start current activity " + getClass().getName());
        // Matched by deleteObserver in onDestroy; until then update receives every network status
        // the observable publishes.
        MyObservable.getInstance().addObserver(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The metrics are static, so they are measured only by the first activity created while
        // the width is still 0.
        if (screenWidth == 0) {
            initScreenInfo();
        }
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system recreated this activity; unless a
        // protocol-change dialog is pending, it sets a cached marker, sends control back through
        // StartActivity and finishes, and none of the lock setup below runs.
        if (null != savedInstanceState && null == StartActivity.showProtocolChangedDialog()) {
            L.infoWithTag("SuperActivity", "SuperActivity -> OnCreate set mApplive");
            StartActivity.setFirstCachedObject(new Object());
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        } else if (null != getIntent()) {
            // A plain launch with no extras that is neither StartActivity nor a send intent is
            // treated as an incomplete start: it logs the mail list size and restarts the whole
            // app.
            if (null == StartActivity.showProtocolChangedDialog() && !(this instanceof StartActivity) && null == getIntent().getExtras()
                    && !MailUtil.getInstance().isSendIntent(getIntent())) {
                L.logWithLevel(1, "SuperActivity -> onCreate current activity " + getClass().getName() + " maillist size = "
                        + ((AnyMailApplication) getApplicationContext()).getBdList().size() + "init app error, restart");
                AppUtil.getInstance().restartApp(this);
            } else {
                // The hook runs before the lock fetches, so a subclass can set canShowUpdateDialog
                // before any focus change reads it.
                initShowUpdateAuth();
                // These four objects and the policy are assigned only on this branch;
                // onWindowFocusChanged and the dismiss listeners use them afterwards.
                globalReentrantLock = UpdateManager.getInstance().getGlobalLock();
                protocolReentrantLock = UpdateManager.getInstance().getProtocalGlobalLock();
                updateLock = UpdateManager.getInstance().getUpdateLockObject();
                protocolLock = UpdateManager.getInstance().getProtocalLockObject();
                settingsPolicy = SettingsBSImpl.getInstance().getGatewayPolicySettings();
                initAppNames();
                L.logWithTag(3, "SuperActivity", "SuperActivity -> OnCreate end");
            }
        }

    }

    /**
     * Focus hands the shared locks between windows: the focused activity releases them and wakes
     * waiters, and an activity losing focus takes them back so waiting work pauses until some
     * window is focused again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        L.infoWithTag("UI_START", "SuperActivity -> onWindowFocusChanged hasFocus:" + hasFocus + " activity name = " + this.getClass().getName());
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // From here on UpdateManager's dialog callbacks such as update, relogin and security
            // dialogs reach this focused activity.
            UpdateManager.getInstance().registerCallback(this);
            // The protocol lock is released and protocolLock notified whenever the lock is held,
            // so threads waiting for a focused window can continue.
            if (protocolReentrantLock.isLocked()) {
                protocolReentrantLock.unlock();
                L.infoWithTag("UI_START", "SuperActivity -> onWindowFocusChanged before notify protocal lock");
                synchronized (protocolLock) {
                    L.infoWithTag("UI_START", "SuperActivity -> onWindowFocusChanged notify protocal lock");
                    protocolLock.notifyAll();
                }

            }
            // The update lock is released only if this thread holds it and this activity allows
            // update dialogs.
            if (canShowUpdateDialog && globalReentrantLock.isHeldByCurrentThread()) {
                globalReentrantLock.unlock();
                L.infoWithTag("UI_START", "SuperActivity -> onWindowFocusChanged before notify update lock");
                synchronized (updateLock) {
                    L.infoWithTag("UI_START", "SuperActivity -> onWindowFocusChanged notify update lock");
                    updateLock.notifyAll();
                }
            }
        } else {
            // Dropping the callback first keeps UpdateManager from showing dialogs on a window
            // that no longer has focus.
            UpdateManager.getInstance().unregisterCallback();
            // The lock is taken only when free; a failed tryLock is only logged and the method
            // goes on.
            if (! protocolReentrantLock.isLocked() && ! protocolReentrantLock.tryLock()) {
                L.logWithLevel(1, "SuperActivity protocalReentrantLock tryLock failed");
            }

            // Same pattern for the update lock, skipped entirely when update dialogs are disabled
            // here.
            if (canShowUpdateDialog && ! globalReentrantLock.isHeldByCurrentThread() && ! globalReentrantLock.isLocked() && ! globalReentrantLock.tryLock()) {
                L.logWithLevel(1, "SuperActivity globelReentrantLock tryLock failed");
            }
            // After a protocol relogin (type 1003) has disabled launches, losing focus also marks
            // the network as not ready.
            if (!startActivityEnabled) {
                ((AnyMailApplication) getApplication()).setNetworkReady(false);
            }
        }
    }

    /**
     * 初始化是否可以弹出更新界面。
     */
    protected void initShowUpdateAuth() {
    }

    /**
     * 设置是否可以弹出更新界面。
     */
    public void setCanShowUpdateDialog(boolean canShowUpt) {
        // Read on every focus change, so turning it off stops this activity from releasing or
        // taking the update lock.
        this.canShowUpdateDialog = canShowUpt;
    }

    /**
     * Reads the display once and derives the diagonal in inches for the device type check, e.g.
     * 1080x1920 pixels at density 3.0 gives sqrt(1080²+1920²) = 2202.9 / (160 × 3.0) ≈ 4.59
     * inches.
     */
    private void initScreenInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setSCREEN_DENSITY(dm.density);
        setSCREEN_DPI(dm.densityDpi);
        setSCREEN_WIDTH(dm.widthPixels);
        setSCREEN_HEIGHT(dm.heightPixels);
        // Uses the static width, height and density just set above, so the setters must run first.
        double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) / (160 * screenDensity);
        DeviceTypeUtils mDeviceTypeUtils = new DeviceTypeUtils(this, screenInches);
        String mDeviceType = mDeviceTypeUtils.getDeviceType();
        boolean isTablet = mDeviceTypeUtils.isNotTablet(mDeviceType);
        // phone is assigned the value returned by isNotTablet.
        setPhone(isTablet);
    }

    /**
     * Only width and height change on rotation, and the two values usually swap; density, DPI and
     * the phone flag keep their first measurement.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setSCREEN_WIDTH(dm.widthPixels);
        setSCREEN_HEIGHT(dm.heightPixels);
    }

    /***
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(int dpValue) {
        // The cast truncates, e.g. 10 dp at density 2.75 gives 27.5, returned as 27; before
        // initScreenInfo runs the density is 0 and every result is 0.
        return (int) (dpValue * screenDensity);
    }

    /**
     * Observer callback from MyObservable; data's string form must parse as an int, or parseInt
     * throws NumberFormatException.
     */
    @Override
    public void update(Observable o, Object data) {
        int netStatus = Integer.parseInt(data.toString());
        L.logWithTag(3, "SuperActivity", "SuperActivity -> update = " + netStatus);
        // Codes -1, -2 and -3 finish this activity and the SDK's top activity; since every live
        // activity is registered, each receives the code and finishes itself.
        if (netStatus == -2 || netStatus == -1 || netStatus == -3) {
            finish();
            Activity topActivity = SDKBaseActivity.getmTopActivity();
            if (null != topActivity) {
                topActivity.finish();
            }
        } else if (7 == netStatus) {
            // Code 7 raises the protocol-changed overlay; any other code goes to the setNetStatus
            // hook.
            showProtocolChangedDialog();
        } else {
            setNetStatus(netStatus);
        }
    }

    /**
     * Empty hook for subclasses that react to network status codes.
     */
    public void setNetStatus(final int netStatus) {
    }

    /**
     * Looper.prepare throws if the calling thread already has a Looper, so this expects a thread
     * without one. The message is handled directly rather than posted, so the overlay is built on
     * this thread, and Looper.loop then blocks the thread processing its queue.
     */
    private void showProtocolChangedDialog() {
        L.infoWithTag("SuperActivity", "SuperActivity mailProtocolChanged()");
        Looper.prepare();
        L.infoWithTag("SuperActivity", "SuperActivity -> reloadDialogShow");
        Message msg = new Message();
        msg.what = 1;
        handler.handleMessage(msg);
        Looper.loop();
    }

    /**
     * The shortcut dialog is skipped while UpdateManager reports it is waiting; otherwise the JNI
     * bridge shows it on this activity.
     */
    @Override
    public void onShortCutDialogShow() {
        L.infoWithTag("UI_START", "SuperActivity -> onShortCutDialogShow");
        if (UpdateManager.getInstance().isWaiting()) {
            L.logWithTag(1, "UI_START", "SuperActivity -> onShortCutDialogShow isEverLocked = " + UpdateManager.getInstance().isWaiting());
        } else {
            ((AnyMailApplication) getApplication()).getJniBridge().showShortCutDialog(this);
        }
    }

    /**
     * Nothing is shown once a local install has started, and a dialog already on screen is left
     * alone; otherwise the reused dialog gets fresh listeners and is shown.
     */
    @Override
    public void onUpdateDialogShow() {
        boolean isStartInstall = LocalInstall.isStartInstall();
        L.infoWithTag("UI_START", "SuperActivity -> onUpdateDialogShow = " + isStartInstall);
        if (isStartInstall) {
            L.logWithTag(3, "SuperActivity", "SuperActivity -> onUpdateDialogShow isStartInstall");
        } else {
            Application application = getApplication();
            String accFlag = ((AnyMailApplication) application).getLastAccount();
            if (null == updateDialog) {
                updateDialog = new UpdateDialog(this, R.style.MyDialogTheme, accFlag);
                L.infoWithTag("UI_START", "SuperActivity -> createUpdateDialog");
            }
            if (updateDialog.isShowing()) {
                L.infoWithTag("UI_START", "SuperActivity -> updateDialog is showing");
            } else {
                // 点其他地方更新弹框不消失
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setOnKeyListener(new OnKeyListenerImplementation());
                updateDialog.setOnDialogClickListener(new UpdateDialog.OnDialogClickListener() {
                    @Override
                    public void onUpdate() {
                        L.logTagged("UI_START", "click the updateNow button = " + AnyMailApplication.getMailAddress());
                        updateDialog.dismiss();
                        AppManager appManager = new AppManager();
                        // The self-update flag comes from a private preference file and defaults
                        // to false.
                        boolean isSelfUpdatePackage = getSharedPreferences("IsinstallUpadta", 0).getBoolean("installUpadta", false);
                        // Only when the application's mail address value equals "1" and the
                        // self-update flag is set does it install from the self-update URL with
                        // mode 2 and clear all notifications; every other case installs by package
                        // name and sends an upgrade tracker event.
                        if ("1".equals(AnyMailApplication.getMailAddress())) {
                            if (isSelfUpdatePackage) {
                                String selfUpdatePackageURL = UpdateManager.getInstance().getSelfUpdatePackageUrl();
                                L.logTrace("UI_START", "SuperActivity -> selfUpdatePackageURL:" + selfUpdatePackageURL);
                                if (isStartInstall) {
                                    L.logWithTag(3, "SuperActivity", "SuperActivity -> onUpdate isStartInstall");
                                } else {
                                    // An empty self-update URL skips the install and leaves
                                    // notifications untouched.
                                    if(!TextUtils.isEmpty(selfUpdatePackageURL)) {
                                    appManager.installPackage(SuperActivity.this, 2, selfUpdatePackageURL);
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();
                                    }
                                }
                            } else {
                                String pkgName = SuperActivity.this.getPackageName();
                                appManager.installPackage(SuperActivity.this, pkgName);
                                TrackerSendUtil.getInstance().sendTracker("Upgrade", "AnyMail",
                                        "Click UpgradeBtn,begin upgrade", null);

                            }
                        } else {
                            String pkgName = SuperActivity.this.getPackageName();
                            appManager.installPackage(SuperActivity.this, pkgName);
                            TrackerSendUtil.getInstance().sendTracker("Upgrade", "AnyMail",
                                    "Click UpgradeBtn,begin upgrade", null);
                        }
                    }

                    
                    @Override
                    public void onNextRemind() {
                        L.logTagged("UI_START", "click the nextRemind button");
                        updateDialog.dismiss();
                        TrackerSendUtil.getInstance().sendTracker("Upgrade", "AnyMail",
                                "Click notNowBtn,temporarily not upgrade", null);
                        // Services start after "not now" only when the last account value equals
                        // "1".
                        if ("1".equals(((AnyMailApplication) getApplication()).getLastAccount())) {
                            AppUtil.getInstance().startServices(getApplicationContext());
                        }
                    }
                });
                
                // Dismissal wakes both monitors. Every dismiss listener here enters updateLock
                // before protocolLock, and keeping that order stops two listeners from deadlocking
                // on each other.
                updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        L.infoWithTag("UI_START", "SuperActivity -> UpdateDialog dismiss");
                        synchronized(updateLock) {
                            synchronized(protocolLock) {
                                updateLock.notifyAll();
                                protocolLock.notifyAll();
                            }
                        }
                    }
                    
                });

                // Runs after all listeners are attached, so the first click or dismiss already
                // sees them.
                updateDialog.showVersionDialog(updateDialog, this);
            }
        }
    }

    /**
     * Consumes the back key and passes every other key through, so back alone cannot close the
     * dialog.
     */
    private static class OnKeyListenerImplementation implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // 更新弹框点返回键不消失
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unregisters from the observable so a destroyed activity gets no status codes, and drops
     * queued handler messages before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        L.logWithTag(3, "UI_START", "SuperActivity -> onDestory current activity " + getClass().getName());
        MyObservable.getInstance().deleteObserver(this);
        if (null != handler) {
        	handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // While launches are disabled after a protocol relogin, the request is dropped silently
        // and no result will come back.
        if (startActivityEnabled){
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        if (startActivityEnabled) {
            super.startActivityFromChild(child, intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (startActivityEnabled) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        }
    }
    
    /**
     * Maps the relogin type to its message: 1003 protocol, 1002 configuration, 1007 password, 1008
     * verification. Only 1003 also disables further launches, and types outside these only log.
     */
    @Override
    public void onReloginDialogShow(final int resId) {
        int message = 0;
        L.infoWithTag("UI_START", "SuperActivity -> onReloginDialogShow dialogType = " + resId);
        if (null == widget) {
            widget = new Widget(this);
        }
        switch (resId) {
        case 1003:
            message = R.string.label_mail_protocol_relogin;
            startActivityEnabled = false;
            break;
        case 1002:
            message = R.string.label_mail_config_relogin;
            break;
        case 1007:
            message = R.string.chanage_pwd;
            break;
        case 1008:
            message = R.string.chanage_verification;
            break;
        default:
            L.infoWithTag("UI_START", "SuperActivity onReloginDialogShow default");
            break;
        }
        // A single OK button and no cancel, so the only way out is the exit path below.
        widget.buildButtonDialog("", getString(message), null, getString(R.string.ok), null);
        widget.setDialogCancelable(false);
        widget.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int button) {
                // Types 1002 and 1008 also clear the stored password and the SSO session; every
                // type then removes exported calendars when export is on, clears the default
                // folder path and exits the app.
                if (1002 == resId || 1008 == resId) {
                    L.logTagged("SuperActivity", "SuperActivity -> click PwdChanged dialog");
                    MailJNIBridge.getInstance((AnyMailApplication) getApplication()).updateMailPWD("");
                    LoginAgent.getInstance().clearSSOSession();
                }
                CalendarContractUtil calUtil = CalendarContractUtil.getInstance(getApplicationContext());
                if (calUtil.canExport()) {
                    calUtil.deleteCalendarsByAccName();
                }
                SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
                AppUtil.getInstance().exitApp(SuperActivity.this);
            }
        });
        widget.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                L.infoWithTag("UI_START", "SuperActivity -> onReloginDialogShow dismiss");
                synchronized(updateLock) {
                    synchronized(protocolLock) {
                        updateLock.notifyAll();
                        protocolLock.notifyAll();
                    }
                }
            }
        });
        // Recorded as a static flag so onStart in any activity raised before the exit shows the
        // same relogin dialog again.
        setReloginDialogFlag(resId);
        widget.showButtonDialog();
    }
 
    

    @Override
    protected void onResume() {
        // The auto-login flag shows the random tip once and is cleared right away, so later
        // resumes skip it.
        boolean isFromCreatePWD = ((AnyMailApplication) getApplication()).isAutoLogin();
        if (isFromCreatePWD) {
            showWorkerWarmPoint();
            ((AnyMailApplication) getApplication()).setAutoLogin(false);
            TrackerSendUtil.getInstance().sendTracker("showFriendlyAlert", "AnyMail", "Show the work of people of the frendlyAlert", null);
        }
        // The auto-sync flag is set by onStop when the app went to the background; it is cleared
        // here so only the first resume after returning does the recovery work below.
        boolean isNeedResume = ((AnyMailApplication) getApplication()).isAutoSync();
        L.logWithTag(3, "SuperActivity", "SuperActivity -> onResume start isNeedResume = " + isNeedResume + " current Activity " + getClass().getName());
        try {
            // Screenshots are blocked on every resume when policy requires it; if the user is not
            // authenticated the exception is only logged.
            if (SDKPolicy.getInstance().shouldDisableScreenShot()) {
                SDKScreenShot.disableScreenShot(this);
            }
        } catch (UserNotAuthenticatedException e) {
            L.logWithLevel(1, "SuperActivity -> onCreate throw UserNotAuthenticatedException");
        }
        
        if (isNeedResume) {
            ((AnyMailApplication) getApplication()).setAutoSync(false);
            // The mail thread suspended in onStop resumes only if the network is marked ready.
            if (((AnyMailApplication) getApplication()).isNetworkReady()) {
                MailJNIBridge.resumeThread();
            }
            String dataIsolationEnable = settingsPolicy.getDataIsolationEn();
            L.infoWithTag("SuperActivity", "SuperActivity -> onResume dataIsolationEn = " + dataIsolationEnable);
            // The SDK clipboard is resumed only when the data-isolation value is exactly "1"; null
            // or empty skips it.
            if (!TextUtils.isEmpty(dataIsolationEnable) && dataIsolationEnable.equals("1")) {
                SDKClipboard.getInstance().onResume(this);
            }
            // 断网恢复
            L.logWithTag(3, "UI_START", "SuperActivity->onResume detectAndSolve start");
            NetStatusManager.getInstance().detectAndSolve();
            L.logWithTag(3, "UI_START", "SuperActivity->onResume detectAndSolve end");
        }
        L.infoWithTag("SuperActivity", "SuperActivity -> onResume end");

        // The superclass resume runs last, after all app-level recovery.
        super.onResume();
    }

    

    /**
     * Pending dialog flags are static, so a newly started activity shows again any relogin,
     * violation or security dialog that is still unresolved, before the superclass start runs.
     */
    @Override
    protected void onStart() {
        L.logWithTag(3, "SuperActivity","SuperActivity -> onStart current Activity " + getClass().getName());
        if (reloginDialogFlag != 0) {
            onReloginDialogShow(reloginDialogFlag);
        }
        if (getCheckViolationDialogFlag() != 0) {
            onCheckViolationDialogShow(getCheckViolationDialogFlag());
        }
        if (getSecurityCheckDialogFlag() != 0) {
            onSecurityCheckDialogShow(getSecurityCheckDialogFlag(), getSecuritySDKResultFlag());
        }
        L.logMethodEnd();
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Background detection decides the auto-sync flag that the next onResume reads, suspends the
     * mail thread, and pauses the clipboard when data isolation is "1".
     */
    @Override
    protected void onStop() {
        boolean isAppBackground = isApplicationBroughtToBackground();
        ((AnyMailApplication) getApplication()).setAutoSync(isAppBackground);
        L.logWithTag(3, "SuperActivity","SuperActivity -> onStop start isAppBackground = " + isAppBackground + " current Activity " + getClass().getName());
        String dataIsolationEnable = settingsPolicy.getDataIsolationEn();
        L.infoWithTag("SuperActivity", "SuperActivity -> onStop dataIsolationEn = " + dataIsolationEnable);
        if (isAppBackground) {
            MailJNIBridge.suspendThread();
        }
        if (null != dataIsolationEnable && dataIsolationEnable.equals("1") && isAppBackground) {
            SDKClipboard.getInstance().onPause(this);
        }
        // Hides any open widget dialog so it is not left on a stopped window; onStart raises it
        // again if its flag is still set.
        if (null != widget) {
            widget.hideButtonDialog();
        }
        super.onStop();
        L.infoWithTag("SuperActivity", "SuperActivity -> onStop end");
    }

	

    public static int getSCREEN_WIDTH() {
        return screenWidth;
    }

    public static void setSCREEN_WIDTH(int screenWidth) {
        SuperActivity.screenWidth = screenWidth;
    }

    public static int getSCREEN_HEIGHT() {
        return screenHeight;
    }

    public static void setSCREEN_HEIGHT(int screenHeight) {
        SuperActivity.screenHeight = screenHeight;
    }
    
    public static boolean isPhone() {
        return phone;
    }
    
    public static void setPhone(boolean phone) {
        SuperActivity.phone = phone;
    }

    public static float getSCREEN_DENSITY() {
        return screenDensity;
    }

    public static void setSCREEN_DENSITY(float screenDensity) {
        SuperActivity.screenDensity = screenDensity;
    }

    public static int getSCREEN_DPI() {
        return screenDpi;
    }

    public static void setSCREEN_DPI(int screenDpi) {
        SuperActivity.screenDpi = screenDpi;
    }

    public static boolean isShowWarnDialog() {
        return showWarnDialog;
    }

    public static void setShowWarnDialog(boolean showWarnDialog) {
        SuperActivity.showWarnDialog = showWarnDialog;
    }
    
    /**
     * 
     * Determine whether the app is in background.
     * @return Background: true; front desk: false.
     */
    public boolean isApplicationBroughtToBackground() {
        // Looks only at the most recent task: if its top activity belongs to another package the
        // app counts as backgrounded; a null or empty list counts as foreground.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sharing is allowed only when the policy is loaded and data isolation is not "1"; a null
     * policy returns false.
     */
    public boolean canShare() {
        boolean result = false;
        SettingsGatewayPolicyBD gatewayPolicySettings = settingsPolicy;
        if (null != gatewayPolicySettings) {
            String dataIsolationEn = gatewayPolicySettings.getDataIsolationEn();
            if (null == dataIsolationEn || !dataIsolationEn.equals("1")) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Settings and diagnose screens, or any state where sharing is allowed, launch normally.
     * Otherwise chooser, web-search, translate and share actions, and ACTION_VIEW without the
     * "anyofficeSecReaderOpenDoc" extra, are dropped silently; e.g. a view intent carrying that
     * extra still launches.
     */
    @Override
    public void startActivity(Intent intent) {
        if(this instanceof SettingsMainActivity || this instanceof StartDiagnoseActivity || canShare()) {
            super.startActivity(intent);
        } else {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && ("android.intent.action.CHOOSER".equals(action)
                    || "android.intent.action.hwCHOOSER".equals(action) || "android.intent.action.WEB_SEARCH".equals(action)
                    || "android.intent.action.hwWEB_SEARCH".equals(action)
                    || "com.sec.android.app.translator.TRANSLATE_FOR_NON_ACTIVITY".equals(action)
                    || "com.htc.app.SHARE".equals(action) || "com.huawei.intent.action.hwCHOOSER".equals(action)
                    || ( Intent.ACTION_VIEW.equals(action) && !intent.hasExtra("anyofficeSecReaderOpenDoc")))) {
                // 数据隔离开启时不允许分享到外部应用
            } else {
                super.startActivity(intent);
            }
        }

    }

    /**
     * The backup flag, when non-empty, becomes the application name, and the login name, when
     * non-empty, becomes the package name; otherwise each falls back to a fixed default.
     */
    private void initAppNames() {
        if (!TextUtils.isEmpty(AnyMailApplication.getBackupFlag())) {
            setApplicationName(AnyMailApplication.getBackupFlag());
        } else {
            setApplicationName("AnyOffice");
        }

        if (!TextUtils.isEmpty(AnyMailApplication.getLoginName())) {
            setmPackageName(AnyMailApplication.getLoginName());
        } else {
            setmPackageName("com.huawei.svn.hiwork");
            
        }

    }
    
    public static String getmPackageName() {
        return packageName;
    }

    public static void setmPackageName(String mPackageName) {
        SuperActivity.packageName = mPackageName;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static void setApplicationName(String applicationName) {
        SuperActivity.applicationName = applicationName;
    }

    /**
     * Codes 1010, 1004 and 1006 each build a one-button message; other codes build nothing new.
     * The code is stored as a static flag so onStart can show it again.
     */
    @Override
    public void onCheckViolationDialogShow(int resId) {
        L.infoWithTag("UI_START", "onCheckViolationDialogShow resId :" + resId);
        if (null == widget) {
            widget = new Widget(this);
        }
        switch (resId) {
        case 1010:
            widget.buildButtonDialog("", String.format(getString(R.string.anyoffice_not_install), getString(R.string.accessApplicationName)), null,
                    getString(R.string.ok), null, true);

            break;
        case 1004:
            widget.buildButtonDialog("", getString(R.string.anyoffice_error_nofunction), null, getString(R.string.ok), null, true);

            break;

        case 1006:
            widget.buildButtonDialog("", getString(R.string.email_not_enabled), null, getString(R.string.ok), null, true);
            break;

        default:
            break;
        }
        widget.setDialogCancelable(false);
        widget.setOnButtonClickedListener(new OnButtonClickedListener() {

            @Override
            public void onButtonClicked(int button) {

                // OK turns auto-login off by saving "0" and then starts services from this
                // activity.
                SettingsBSImpl.getInstance().saveAutoLogin("0");
                AppUtil.getInstance().startServices(SuperActivity.this);

            }

        });

        widget.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                L.infoWithTag("UI_START", "SuperActivity -> onAssetsBindDialogShow dismiss");
                synchronized(updateLock) {
                    synchronized(protocolLock) {
                        updateLock.notifyAll();
                        protocolLock.notifyAll();
                    }
                }
            }
            
        });
        setCheckViolationDialogFlag(resId);
        widget.showButtonDialog();
    }

    // 正常退出应用
    public void clickToExit(final String dialogMsg, int position, Handler mHandler) {
        // Uses a fresh Widget rather than the shared field, so this exit dialog does not replace
        // one already held by the activity.
        Widget widget = new Widget(SuperActivity.this);
        widget.buildButtonDialog("", dialogMsg, "", getResources().getString(R.string.ok), "");
        widget.setDialogCancelable(false);
        widget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation(mHandler));
        widget.showButtonDialog();
    }
    
    /**
     * Returns true and finishes the activity when reading the intent's extras throws; a null
     * intent counts as fine.
     */
    public boolean isSDOS(Intent intent) {
        try {
            if (null != intent) {
                catchSDOSException(intent);
            }
        } catch (RuntimeException e) {
            L.logWithTag(1, "SuperActivity", "SDOSException");
            finish();

            return true;
        }
        return false;
    }
    
    /**
     * OK posts message 1011 to the caller's handler after 2000 ms; the caller's handler decides
     * what that message does.
     */
    private static class OnButtonClickedListenerImplementation implements OnButtonClickedListener {
  
        private final Handler mHandler;
  
        private OnButtonClickedListenerImplementation(Handler handler){
            mHandler = handler;
        }
  
        @Override
        public void onButtonClicked(int buttonIndex) {
            mHandler.sendMessageDelayed(Message.obtain(mHandler, 1011), 2000L);
        }
    }
    
    public void catchSDOSException(Intent intent) throws RuntimeException {
        // 读取extras时若intent数据无法解析会抛出RuntimeException
        intent.hasExtra("fromType");
    }

    /**
     * Listener for the protocol-changed overlay: index 1 removes the overlay view, clears the
     * default folder path and exits the app; any other index does nothing.
     */
    private static class StartButtonClickListenerImplementation implements StartActivity.StartButtonClickListener {
        private final WindowManager windowManager;
        private final SuperActivity activity;
        private StartButtonClickListenerImplementation(WindowManager windowManager, SuperActivity activity) {
            this.windowManager = windowManager;
            this.activity = activity;
        }
        @Override
        public void onButtonClick(int index) {
            switch (index) {
            case 1:
                L.logTagged("UI_START", "SuperActivity -> click the ok button to change protocol");
                windowManager.removeView(activity.dialogView);
                SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
                AppUtil.getInstance().exitApp(activity.getApplicationContext());
                break;
            default:
                break;
            }
        }
    }

    /**
     * The first entry that forbids login builds an exit message and ends the loop; entries that
     * neither forbid nor warn are removed from the caller's list. Example: [A warn, B none, C
     * warn] becomes [A, C], and the warnings then show A, then C.
     */
    @Override
    public void onSecurityCheckDialogShow(int resId, List<SDKMdmCheckResultInfo> violationSDKResult) {
        if(null != violationSDKResult) {
            L.infoWithTag("SecurityCheck", "SuperActivity -> onSecurityCheckDialogShow resId = " + resId
                    + " violation size = "
                    + violationSDKResult.size() + " isShowWarnDialog = " + isShowWarnDialog());
            boolean isPolicyForbinLogin = false;
            boolean isPolicyWarn = false;
            Iterator<SDKMdmCheckResultInfo> iterator = violationSDKResult.iterator();
            SDKMdmCheckResultInfo violationSDKResultInfo;
            String des;

            while (iterator.hasNext()) {
                violationSDKResultInfo = iterator.next();
                isPolicyWarn = violationSDKResultInfo.getViolationPolicy(1);
                isPolicyForbinLogin = violationSDKResultInfo.getViolationPolicy(2);
                des = violationSDKResultInfo.getDescription();
                L.infoWithTag("SecurityCheck",
                        "SuperActivity -> onSecurityCheckDialogShow isPolicyWarn = " + isPolicyWarn + " isPolicyForbinLogin = " + isPolicyForbinLogin
                        + " getID() = " + violationSDKResultInfo.getID());

                // The flag tested after the loop is the last entry's value, which a break leaves
                // true.
                if (isPolicyForbinLogin) {
                    if (null == widget) {
                        widget = new Widget(this);
                    }
                    String message = des + " " + getString(R.string.will_exit);
                    widget.buildButtonDialog("", message, null, getString(R.string.ok), null, true);
                    // securityDialogPending lets each activity instance show the security dialog
                    // once; later calls only refresh the stored flag.
                    if(securityDialogPending) {
                        securityDialogPending = false;
                        showWarnDialog(violationSDKResult, isPolicyForbinLogin);
                    }
                    setSecurityCheckDialogFlag(resId);
                    break;
                } else if (!isPolicyForbinLogin) {
                    if (!isPolicyWarn) {
                        iterator.remove();
                    }
                }
            }
            if (!isPolicyForbinLogin && isShowWarnDialog()) {
                if(securityDialogPending) {
                    showWarnDialog(violationSDKResult, false);
                    securityDialogPending = false;
                }
                setSecurityCheckDialogFlag(resId);  
            }
        } else {
            // With no result list, waiters are still woken so work held for this check can
            // continue.
            L.logWithLevel(1, "SuperActivity -> onSecurityCheckDialogShow violation is null");
            synchronized(updateLock) {
                synchronized(protocolLock) {
                    updateLock.notifyAll();
                    protocolLock.notifyAll();
                }
            }
        }
    }
    /**
     * Instance field starting true, cleared the first time this activity shows a security dialog.
     */
    private boolean securityDialogPending = true; 

    /**
     * Stores the remaining list statically, then shows its first description. Each OK removes the
     * head and calls again, so the list shrinks one entry per click until it is empty, waiters are
     * woken and warnings are turned off.
     */
    private void showWarnDialog(final List<SDKMdmCheckResultInfo> violationSDKResult, final boolean isForbinLogin) {
        final List<SDKMdmCheckResultInfo> afterSize = violationSDKResult;
        L.infoWithTag("SecurityCheck", "SuperActivity -> showWarnDialog afterSize = " + afterSize.size() + " isForbinLogin = " + isForbinLogin);
        setSecuritySDKResultFlag(afterSize);
        if (afterSize.size() == 0) {
            L.logWithLevel(1, "SuperActivity -> showWarnDialog violationSize is zero");
            synchronized (updateLock) {
                synchronized (protocolLock) {
                    updateLock.notifyAll();
                    protocolLock.notifyAll();
                }
            }
            setShowWarnDialog(false);
        } else {
            if (null == widget) {
                widget = new Widget(this);
            }
            if (!isForbinLogin) {
                // For a login-forbidding violation the exit message built by the caller is kept,
                // and OK starts services instead of stepping through the list.
                widget.buildButtonDialog("", afterSize.get(0).getDescription(), null, getString(R.string.ok), null, true);
            }
            widget.setDialogCancelable(false);
            widget.setOnButtonClickedListener(new OnButtonClickedListener() {

                @Override
                public void onButtonClicked(int index) {
                    if (isForbinLogin) {
                        AppUtil.getInstance().startServices(SuperActivity.this);
                    } else if (afterSize.size() > 0) {
                        afterSize.remove(0);
                        showWarnDialog(afterSize, false);
                    }

                }

            });
            widget.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    L.infoWithTag("UI_START", "SuperActivity -> onSecurityCheckDialogShow dismiss");
                    synchronized(updateLock) {
                        synchronized(protocolLock) {
                            updateLock.notifyAll();
                            protocolLock.notifyAll();
                        }
                    }
                }
                
            });

            widget.showButtonDialog();
        }
    }
    /**
     * Builds a fresh dialog with the path notice from application resources; its button listener
     * does nothing, so the dialog only closes through the widget itself.
     */
    @Override
    public void onShowSDPathDialog() {

        L.logWithTag(3, "SuperActivity", "showSDPathDialog");

        Widget widget = new Widget(this);
        Application application = getApplication();
        String pathName = ((AnyMailApplication) application).getResources().getString(R.string.pointContent);
        String ok = ((AnyMailApplication) application).getResources().getString(R.string.ok);
        widget.buildButtonDialog("", pathName, ok, "", "");
        widget.setDialogCancelable(false);
        widget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation2());
        widget.showButtonDialog();
        L.logWithTag(3, "SuperActivity", "showSDPathDialog end");

    }
    
    private void showWorkerWarmPoint() {
        L.logWithTag(3, "SuperActivity", "show worker warm point");
        String[] tips = getResources().getStringArray(R.array.array_work_point);
        SecureRandom randomInstance = new SecureRandom();
        // nextInt(5) yields 0 to 4, so the tip array must hold at least five entries.
        int position = randomInstance.nextInt(5);
        L.logTagged("SuperActivity", "SuperActivity -> show warm dialog point index:" + position);
        if (null == widget) {
            widget = new Widget(this);
        }
        widget.showWarmDialog(getResources().getDrawable(R.drawable.work), tips[position], this, 1);
    }

    private static class OnButtonClickedListenerImplementation2 implements OnButtonClickedListener {

        @Override
        public void onButtonClicked(int button) {
            
        }
        
    }
    /**
     * The weak reference lets a queued message skip its work once the activity has been collected.
     */
    private static class SuperHandler extends Handler{
        private WeakReference<SuperActivity> activityRef;

        public SuperHandler(SuperActivity activity) {
            activityRef = new WeakReference<SuperActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
          if (null == activityRef) {
              L.logWithTag(3, "SuperActivity", "SuperActivity -> handleMessage weakSuperActivity is null");
          } else {
              SuperActivity weakSuperActivity = activityRef.get();
              if (null == weakSuperActivity) {
                  L.logWithTag(3, "SuperActivity", "SuperActivity -> handleMessage weakSuperActivity is null");
                  
              } else {
                  // Message 1 builds a dimmed, centered overlay window of TYPE_PHONE through the
                  // application WindowManager; that window type needs the system-alert-window
                  // permission.
                  if (msg.what == 1) {
                      WindowManager windowManager = (WindowManager) weakSuperActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                      LayoutParams lp = new LayoutParams();
                      lp.gravity = Gravity.CENTER;
                      lp.format = PixelFormat.TRANSLUCENT;
                      lp.flags = LayoutParams.FLAG_DIM_BEHIND;
                      lp.type = LayoutParams.TYPE_PHONE;
                      // 窗口背景变暗
                      lp.dimAmount = 0.6F;
                      // 窗口宽度
                      lp.width = new Widget(weakSuperActivity, weakSuperActivity).getDefaultDialogWidth();
                      lp.height = LayoutParams.WRAP_CONTENT;
                      lp.windowAnimations = android.R.style.Animation_Dialog;
                      // 设置弹框布局，类比于一次性的dialog
                      weakSuperActivity.dialogView = ((AnyMailApplication) weakSuperActivity.getApplicationContext()).getJniBridge()
                              .createDialogView("",
                                      weakSuperActivity.getResources().getString(R.string.mail_protocol_type_changed), "",
                                      weakSuperActivity.getResources().getString(R.string.ok), "",
                                      new StartButtonClickListenerImplementation(windowManager, weakSuperActivity));

                      // The view is added outside any activity window, so only the OK listener's
                      // removeView takes it off the screen.
                      windowManager.addView(weakSuperActivity.dialogView, lp); // 往WindowManager添加一个View
                  }
                  super.handleMessage(msg);
              }
          }
          
        }

    }
}
