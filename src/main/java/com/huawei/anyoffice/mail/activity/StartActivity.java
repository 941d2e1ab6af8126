/*
 * Launch screen that decides where the app goes after start. It reads the incoming intent to
 * choose a target screen and asks for runtime permissions. It then drives native init, gateway
 * authorization and mail login through the MailJNIBridge callbacks it registers, and ends on the
 * target, the mail login page or the setup guide. Control moves in a chain: onCreate or the
 * permission result calls routeToLogin, LoginManager posts results to the bridge's start handler,
 * and the callbacks below choose the next LoginManager call or a navigation. State shared between
 * steps is targetIntent, the static isFirstLogin flag, the gateway retry delay and the SSO
 * password flags kept by LoginManager. An optional welcome picture with a skip countdown and a
 * background update check run alongside.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.GatewayAccessInfoBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.service.AutoConnectService;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.DownloadWelPicUtils;
import com.huawei.anyoffice.mail.utils.IDeskSSOUtils;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.app.AppInfo;
import com.huawei.anyoffice.sdk.app.AppManager;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: StartActivity<br>
 *
 *
 */
public class StartActivity extends SuperActivity implements MailJNIBridge.ScheduleCallback,
        MailJNIBridge.StartHandleCallback {
    
    /**
     * protocol change dialog view
     */
    View dialogView2;
    
    /**
     * targetIntent
     */
    private Intent targetIntent;
    
    /**
     * jni bridge
     */
    private MailJNIBridge mailBridge;
    
    /**
     * mail application main
     */
    private AnyMailApplication mailApp;
    
    /**
     * decide the login url switch
     */
    private boolean toGatewayPage = false;
    
    /**
     * first run flag
     */
    private boolean firstRunFlag = false;
    
    /**
     * mail login flag
     */
    private static boolean isFirstLogin = false;
    
    /**
     * Static, so every instance shares it and it outlives any single activity. onCreate stores a
     * fresh Object here on each start, unless isSDOS stops onCreate early, and
     * showProtocolChangedDialog returns it.
     */
    private static Object firstCachedObject;


    /**
     * Static like the one above; onCreate replaces it on the same starts, and initAppNames returns
     * it.
     */
    private static Object secondCachedObject;
    
    /**
     * background
     */
    private RelativeLayout startBackground;
    
    /**
     * loading tips
     */
    private TextView loadingTextView;
    
    /**
     * welcome picture cycle timer
     */
    private WelcomShowDownTimer welcomeTimer;
    
    /**
     * welcome image
     */
    private ImageView welcomeImage;
    
    /**
     * welcome device orientation
     */
    private int welcomeOrientation = 1;
    
    /**
     * Returns whatever setFirstCachedObject stored last; it is null until some onCreate in this
     * process has got past the isSDOS check.
     */
    public static Object showProtocolChangedDialog() {
        return firstCachedObject;
    }

    /**
     * Overwrites the shared static value for every StartActivity instance, not only this one.
     */
    public static void setFirstCachedObject(Object firstCachedObject) {
        StartActivity.firstCachedObject = firstCachedObject;
    }

    /**
     * Returns the value set by setSecondCachedObject, null before the first full onCreate.
     */
    public static Object initAppNames() {
        return secondCachedObject;
    }

    public static void setSecondCachedObject(Object secondCachedObject) {
        StartActivity.secondCachedObject = secondCachedObject;
    }

    /**
     * mail login flag
     * 
     * @return
     */
    public static boolean showWorkerWarmPoint() {
        // Static flag: onFolderRefresh sets it on code 1006 and onMailListUpdated clears it after
        // mail login succeeds. Most login callbacks below branch on it.
        return isFirstLogin;
    }
    
    /**
     * mail login flag
     * 
     * @param isFirstLogin
     */
    public static void setFirstLogin(boolean isFirstLogin) {
        // Static, so a value set here is seen by a later StartActivity instance in the same
        // process.
        StartActivity.isFirstLogin = isFirstLogin;
    }
    
    //保存网关延迟时间
    /**
     * gateway login delay in milliseconds
     */
    private int gatewayLoginDelay = 0;

    /**
     * Order matters here. Process-wide flags are reset first, then resolveTargetIntent runs, and
     * only then is the fast-path check made, because that check needs targetIntent and
     * toGatewayPage. The layout is inflated only when the fast path is not taken.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.logWithTag(Log.DEBUG, "UI_START", getClass().getName() + ".onCreate start");
        SDKBaseActivity.setNotStartTimer(true);
        // Resets the in-progress marker before any login step of this start can run.
        LoginManager.setGatewayLoginInProgress(false);
        Configuration config = getResources().getConfiguration();
        // Any locale country other than CN turns the application's first-run flag off before it is
        // logged.
        if (!config.locale.getCountry().equals("CN")) {
            // not CN
            AnyMailApplication.setFirstRunFlag(false);
        }
        
        L.infoWithTag("UI_START", "StartActivity -> onCreate isCN:" + AnyMailApplication.isFirstRunFlag());
        MyObservable.getInstance().notifyExit();
        // With isFromKillProcess true, every observer is removed after notifyExit has been sent,
        // so observers registered earlier get no later notifications.
        if (getIntent().getBooleanExtra("isFromKillProcess", false)) {
            L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onCreate isFromKillProcess && getIntent != null.");
            MyObservable.getInstance().deleteObservers();
        }
        super.onCreate(savedInstanceState);
        L.logWithTag(Log.DEBUG, "StartActivity", "StartActivity -> onCreate topActivity = "
                + SDKBaseActivity.getmTopActivity());
        // When isSDOS accepts the intent, onCreate stops here and mailApp, mailBridge and
        // targetIntent stay null for this instance.
        if (isSDOS(getIntent())) {
            return;
        }
        setFirstCachedObject(new Object());
        setSecondCachedObject(new Object());
        
        // display the first window , let the 'connect to the server' to
        // running background
        mailApp = (AnyMailApplication) getApplication();
        mailApp.setCurrentActivity(this);
        mailBridge = mailApp.getJniBridge();
        // Registers this activity on the shared bridge, so later start-handler and schedule
        // results reach the callback methods below.
        mailBridge.setStartHandleCallback(this);
        mailBridge.setScheduleCallBack(this);
        // Besides choosing the target, this sets toGatewayPage for fromType isToGatewayPage. Both
        // the fast-path test at the end of onCreate and routeToLogin read that flag, so this call
        // has to come first.
        targetIntent = resolveTargetIntent();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String userAgentKey = mailApp.getUserAgent();
            // The extras key name is configurable: getUserAgent supplies it and an empty value
            // falls back to "source". resolveTargetIntent repeats the same lookup.
            String userAgentKeyName = TextUtils.isEmpty(userAgentKey) ? "source" : userAgentKey;
            String userAgent = bundle.getString(userAgentKeyName);
            // A value with the expected prefix marks a start from the console. The bridge then
            // keeps the start intent and checks whether a user name was passed.
            if (!TextUtils.isEmpty(userAgent) && userAgent.startsWith("huawei")) {
                L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onCreate setStartFromConsole true");
                mailBridge.setStartFromConsole(true);
                mailBridge.setStartIntent(getIntent());
                String mailAccountKey = mailApp.getHost();
                // Same pattern for the user-name key: getHost names it, with "user_name" as the
                // default. The password extra is only tested for emptiness, for the log.
                String mailAccountKeyName = TextUtils.isEmpty(mailAccountKey) ? "user_name" : mailAccountKey;
                String userNameFromConsole = bundle.getString(mailAccountKeyName);
                String passwordFromConsole = bundle.getString("password");
                L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onCreate userNameFromConsole = "
                        + userNameFromConsole + " passwordFromConsoleIsEmpty = " + TextUtils.isEmpty(passwordFromConsole));
                //userNameFromConsole have values, is single-signon
                if (!TextUtils.isEmpty(userNameFromConsole)) {
                    // A non-empty user name turns on single login, with an access info holding
                    // only that name. An empty one turns it off.
                    mailBridge.setGatewaySingleLogin(true);
                    GatewayAccessInfoBD accessInfoBD = new GatewayAccessInfoBD();
                    accessInfoBD.setUserName(userNameFromConsole);
                    mailBridge.setAccessInfoFromConsole(accessInfoBD);
                } else {
                    mailBridge.setGatewaySingleLogin(false);
                }
            } else {
                L.infoWithTag("UI_START", "StartActivity -> onCreate setStartFromConsole false");
                mailBridge.setStartFromConsole(false);
            }
        } else {
            mailBridge.setStartFromConsole(false);
        }
        
        //cancel the mail receiving notification
        NotificationManager cancelNotification =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notification id 200 and sets the unread count to 0 before any login work begins.
        cancelNotification.cancel(200);
        MessageService.setUnreadCount(this, 0);
        
        // Network-ready comes from the application and is set true later by the login callbacks
        // through setNetworkReady.
        boolean initFlag = mailApp.isNetworkReady();
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onCreate initFlag = " + initFlag);
        // Fast path: with the network ready, a main activity class known and no forced gateway
        // page, no layout is inflated and the app jumps straight on. loadingTextView,
        // startBackground and welcomeImage then stay null, so every callback that touches them
        // relies on the other branch having run.
        if (initFlag && !TextUtils.isEmpty(AnyMailApplication.getMainActivityClassName()) && !toGatewayPage) {
            checkUpdate();
            jumpToTargetActivity();
        } else {
            setContentView(R.layout.start_main);
            startBackground = (RelativeLayout) findViewById(R.id.start_bg);
            loadingTextView = (TextView) findViewById(R.id.loading_tv);
            // On Android M and later, missing permissions are requested with request code 1 and
            // routeToLogin waits for onRequestPermissionsResult. With nothing missing, or on older
            // versions, routing starts at once.
            boolean isAndroidM = AppUtil.getInstance().isAndroidMOrLater();
            L.logWithTag(Log.DEBUG, "StartActivity-->", "current android version is 23:" + isAndroidM);
            if (isAndroidM) {
                String[] permission = initScreenInfo();
                if (permission != null && permission.length >= 1) {
                    requestPermissions(permission, 1);
                } else {
                    routeToLogin();
                }
            } else {
                routeToLogin();
            }
            L.logWithTag(Log.DEBUG, "UI_START",
                    getClass().getName() + ".onCreate end");
        }
    }
    
    /**
     * initScreenInfo
     * @return String[]
     */
    public String[] initScreenInfo() {
        // Collects only permissions not yet granted. The contacts pair is added together when
        // either one is missing. Example: storage granted, phone state denied, read contacts
        // granted, write contacts denied gives [READ_PHONE_STATE, WRITE_CONTACTS, READ_CONTACTS].
        // An empty array means there is nothing to ask.
        List<String> list = new ArrayList<String>();
        int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        int phonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (phonePermission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        int writePermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
        int readPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
        if (writePermission != PackageManager.PERMISSION_GRANTED
                || readPermission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_CONTACTS);
            list.add(Manifest.permission.READ_CONTACTS);
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * routeToLogin
     *
     */
    private void routeToLogin() {
        //ui displays the first mail account flag
        firstRunFlag = LoginManager.getInstance().isFirstRunFlag();
        L.infoWithTag("UI_START", "StartActivity -> onCreate isFirstRunFlag = " + firstRunFlag);
        // The initial-setup hint shows on the first run only. The flag is cleared both locally and
        // in LoginManager, so later starts hide the label.
        if (firstRunFlag) {
            loadingTextView.setVisibility(View.VISIBLE);
            setLoadingText(getResources().getString(R.string.initialTxt));
            //display once
            firstRunFlag = false;
            LoginManager.getInstance().setFirstRunFlag(false);
        } else {
            loadingTextView.setVisibility(View.GONE);
        }
        //login page displays twice
        boolean isLoginExist = false;
        //Interface is refreshed when an activity is running before
        if (SDKBaseActivity.getmTopActivity() != null
                && SDKBaseActivity.getmTopActivity().toString().contains("LoginAuthActivity")) {
            // If the SDK login screen is already on top, it is started again and no LoginManager
            // call is made, so no second login chain begins from here.
            isLoginExist = true;
            L.logWithTag(Log.DEBUG, "StartActivity", "topActivity equals " + isLoginExist);
            Intent intent = new Intent(this, LoginAuthActivity.class);
            startActivity(intent);
        } else if (toGatewayPage) {
            //jump to the login verifying interface to facilitate code verify
            L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> isToGateWayPage");
            // Forced gateway page: synchronous gateway authorization starts with a newly built
            // GatewayAccessInfoBD rather than stored access info.
            LoginManager.getInstance().startGatewayAuthorizationSync(
                    new GatewayAccessInfoBD(), mailBridge.getStartHandler());
        } else {
            // Normal path: native init. Its result comes back through the bridge's start handler
            // to the callbacks registered in onCreate.
            LoginManager.getInstance().doNativeInit(mailBridge.getStartHandler());
        }
    }

    /**
     * Only request code 1 from onCreate is handled. Storage is the only permission that blocks: if
     * it is denied the exit-or-settings dialog appears. A denied phone-state or contacts
     * permission still continues to routeToLogin.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        L.logWithTag(Log
                        .DEBUG, "StartActivity", "requestCode " + requestCode + ";grantResults.length:" + grantResults.length);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (!isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Routing stops here until the user picks a dialog button; the settings path
                    // resumes it in onActivityResult.
                    showStoragePermissionDialog(getResources().getString(R.string.promptc_content_sd));
                    break;
                } else {
                    if (!isPermissionGranted(permissions, grantResults, Manifest.permission.READ_PHONE_STATE)) {
                        routeToLogin();
                        break;
                    } else {
                        routeToLogin();
                    }
                }
            }
        }
    }
    
    /**
    * 显示缺少权限提示
    * @param hintStr 提示信息
    */
    private void showStoragePermissionDialog(String hintStr) {
        Widget mailWidget = new Widget(this);
        mailWidget.buildButtonDialog(null, hintStr, null, getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
        mailWidget.setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by touching outside, so the user has to pick a button. -1
        // exits the app, -3 opens the app settings page, and any other value does nothing.
        mailWidget.setOnButtonClickedListener(new OnButtonClickedListener() {
        
            @Override
            public void onButtonClicked(final int whichButton) {
                switch (whichButton) {
                        //退出客户端
                    case -1:
                        AppUtil.getInstance().exitApp(StartActivity.this);
                        break;
                        //进入应用权限设置页面
                    case -3:
                        // Opened for a result, so coming back lands in onActivityResult, which
                        // checks storage again.
                        openAppSettings();
                        break;
                    default:
                        break;
                }
            }
        
        });
        mailWidget.showButtonDialog();
    }

    /**
     * 判断请求的权限是否授予
     * @param permissions 权限申请列表
     * @param grantResults 返回授权结果数组
     * @param checkPermission 待检查的权限
     * @return true if the permission was not denied
     */
    private boolean isPermissionGranted(final String[] permissions, final int[] grantResults, final String checkPermission) {
        // Starts true and turns false only when the named permission appears with a non-granted
        // result. A permission missing from the arrays, including the empty arrays of a cancelled
        // request, therefore counts as granted. Example: permissions [STORAGE, PHONE] with results
        // [GRANTED, DENIED], checking PHONE, returns false.
        boolean permissionCheck = true;
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            if (permission.equals(checkPermission)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionCheck = false;
                }
            }
        }

        return permissionCheck;
    }
    
    /**
     * resolveTargetIntent
     * @return Intent
     */
    private Intent resolveTargetIntent() {
        // Builds the screen to open after login, or returns null so jumpToTargetActivity falls
        // back to the main activity class. fromType picks the first candidate, and the console
        // check further down can replace it.
        Intent intent = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String typeFrom = bundle.getString("fromType");
            if (typeFrom != null) {
                L.logWithLevel(Log.DEBUG, "StartActivity -> getIntentData fromType = " + typeFrom);
                // Shortcut: toDst picks the mail, contact or calendar main screen. Any other toDst
                // leaves the intent null.
                if (typeFrom.equals("fromShortCut")) {
                    String typePart = bundle.getString("toDst");
                    if (typePart.equals("toMailMain")) {
                        intent = new Intent(this, MailMainActivity.class);
                    } else if (typePart.equals("toContactMain")) {
                        intent = new Intent(this, ContactMainActivity.class);
                    } else if (typePart.equals("toCalendarMain")) {
                        intent = new Intent(this, CalendarMonthActivity.class);
                    }
                } else if (typeFrom.equals("fromPush")) {
                    String pushType = bundle.getString("pushType");
                    if (pushType.equals("newMail")) {
                        intent = new Intent(this, MailMainActivity.class);
                        intent.putExtra("pushType", "newMail");
                        intent.putExtra("folderPath", bundle.getString("folderPath"));
                    } else if (pushType.equals("newSchedule")) {
                        intent = new Intent(this, CalendarMonthActivity.class);
                        intent.putExtra("schedule_id", getIntent().getStringExtra("schedule_id"));
                        intent.putExtra("fromType", "fromPush");
                        intent.putExtra("toDst", "toCalendarDetails");
                        intent.putExtra("currentStartTime", getIntent().getStringExtra("currentStartTime"));
                        intent.putExtra("currentEndTime", getIntent().getStringExtra("currentEndTime"));
                    }
                } else if (typeFrom.equals("fromMailSentFail")) {
                    intent = new Intent(this, MailMainActivity.class);
                    intent.putExtra("pushType", "fromMailSentFail");
                } else if (typeFrom.equals("fromShare")) {
                    // Share: the whole launch intent is cloned so its data and extras travel
                    // along, then it is retargeted to the mail screen with toDst toWriteMail.
                    intent = (Intent) getIntent().clone();
                    intent.setClass(this, MailMainActivity.class);
                    // Flags copied from the launch intent are cleared so they do not apply to
                    // starting the mail screen.
                    intent.setFlags(0x00000000);
                    intent.putExtra("toDst", "toWriteMail");
                } else if (typeFrom.equals("fromWidget")) {
                    intent = new Intent(this, CalendarMonthActivity.class);
                    // Widget: only a launch that carries schedule_id goes on to the detail view;
                    // otherwise the calendar month view opens.
                    if (getIntent().hasExtra("schedule_id")) {
                        intent.putExtra("schedule_id", getIntent().getStringExtra("schedule_id"));
                        intent.putExtra("toDst", "toCalendarDetails");
                    }
                    intent.putExtra("fromType", "fromWidget");
                } else if (typeFrom.equals("fromSharedWriteCalendar")) {
                    L.infoWithTag("UI_START", "StartActivity -> getIntentData fromSharedWriteCalendar");
                    intent = new Intent(this, CalendarMonthActivity.class);
                    intent.putExtra("fromType", "fromSharedWriteCalendar");
                    intent.putExtra("toDst", "toWriteCalendar");
                    // The launch extras are copied on top, so a toDst in the bundle replaces the
                    // toWriteCalendar value set just above.
                    intent.putExtras(bundle);
                } else if (typeFrom.equals("fromThirdParty")) {
                    intent = new Intent(this, CalendarMonthActivity.class);
                    intent.putExtra("schedule_id", getIntent().getStringExtra("schedule_id"));
                    intent.putExtra("fromType", "fromThirdParty");
                    intent.putExtra("toDst", "toCalendarDetails");

                } else if (typeFrom.equals("isToGateWayPage")) {
                    // Builds no intent. It only sets toGatewayPage, which keeps onCreate off the
                    // fast path and makes routeToLogin start gateway authorization.
                    toGatewayPage = true;
                }
            }
            
            String ua = mailApp.getUserAgent();
            String uaName = TextUtils.isEmpty(ua) ? "source" : ua;
            String source = bundle.getString(uaName);
            setmPackageName(bundle.getString("PackageName"));
            // A console start overrides the fromType result. A serviceType naming the contact or
            // calendar activity picks that screen, an unknown serviceType keeps what fromType
            // chose, and an empty one picks the mail screen. Example: fromType fromWidget with an
            // empty serviceType ends at MailMainActivity.
            if (source != null && source.startsWith("huawei")) {
                MailMainActivity.setChecking(true);
                String serviceType = bundle.getString("serviceType");
                if (!TextUtils.isEmpty(serviceType)) {
                    if (serviceType.equals("com.huawei.anyoffice.mail.activity.ContactMainActivity")) {
                        intent = new Intent(this, ContactMainActivity.class);
                    } else if (serviceType.equals("com.huawei.anyoffice.mail.activity.CalendarMonthActivity")) {
                        intent = new Intent(this, CalendarMonthActivity.class);
                    }
                } else {
                    intent = new Intent(this, MailMainActivity.class); 
                }
            } else {
                // Every path through this method calls setChecking, so the mail screen always sees
                // a fresh console flag.
                MailMainActivity.setChecking(false);
            }
        } else {
            MailMainActivity.setChecking(false);
        }

        L.infoWithTag("UI_START", "StartActivity -> getIntentData isFromWorkPlat:"
                + MailMainActivity.isChecking());

        return intent;
    }
    
    @Override
    protected void onStop() {
       
        super.onStop();
        L.infoWithTag("UI_START", "StartActivity -> onStop");
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        L.infoWithTag("UI_START", "StartActivity -> TASK_ID onDestroy");
    }
    
    @Override
    public void onPasswordPrompt(Message message, Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginFail");
        // arg1 1001 shows the email_not_enabled text and any other code the failed_get_policy
        // text. The code and handler go to clickToExit together with that text.
        clickToExit(message.arg1 == 1001 ? mailApp.getResources().getString(R.string.email_not_enabled)
                : mailApp.getResources().getString(R.string.failed_get_policy), message.arg1, handler);
        
    }

    /**
     * checkUpdate
     *
     */
    private void checkUpdate() {
        // Skips the check while UpdateManager reports waiting. Otherwise the network query runs on
        // a new thread, off the UI thread. Several login callbacks call this, so more than one
        // check can run in a session.
        if (UpdateManager.getInstance().isWaiting()) {
            
            L.logWithTag(
                    1, "UI_START", "StartActivity -> checkUpdate isEverLocked = "
                            + UpdateManager.getInstance().isWaiting());
            
        } else {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    
                    L.logTagged("UI_START", "StartActivity -> checkUpdate updateThread start");
                    String packageName = UpdateManager.getInstance().getPackageName();
                    String currentVersionName = UpdateManager.getInstance().getCurrentVersionName();
                    int languageType= UpdateManager.getInstance().getLanguage();
                    L.infoWithTag("UI_START", "StartActivity -> checkUpdate in[packageName:" + packageName
                            + ",currentVersionName:" + currentVersionName + ",languageType:" + languageType + "]");
                    // Queries the update service with the package name, current version and
                    // language type from UpdateManager.
                    AppInfo appInfo = new AppManager().checkUpdateWithAppid(packageName, currentVersionName,
                            languageType);
                    
                    String appUpdateVersion, versionDescription;
                    if (appInfo != null) {
                    	boolean canSelfInstall=appInfo.getCanDoSelfInstall();
                    	 // The self-install capability is saved in the IsinstallUpadta preferences
                    	 // under installUpadta. commit writes synchronously, which happens on this
                    	 // worker thread.
                    	 SharedPreferences pre=getSharedPreferences("IsinstallUpadta", MODE_PRIVATE);
                         pre.edit().putBoolean("installUpadta", canSelfInstall).commit();
                        appUpdateVersion = appInfo.getAppVersion();
                        versionDescription = appInfo.getDescription();
                        UpdateManager.getInstance().setSelfUpdatePackageUrl(appInfo.getPackageURL());
                        L
                                .infoWithTag("UI_START", "StartActivity -> checkUpdate newVersionName = "+appUpdateVersion+" versionDescription = " + versionDescription.length()
                                        + ",selfUpdatePackageURL = " + appInfo.getPackageURL()
                                        + " canDoSelfInstall = " + canSelfInstall);
                        
                    } else {
                        // With no answer from the server, the current version is reported as the
                        // new one and the description is a single space. The comparison below then
                        // compares the current version with itself.
                        L.logWithLevel(1, "StartActivity -> checkUpdate appInfo == null");
                        versionDescription = " ";
                        appUpdateVersion = currentVersionName;
                    }
                    
                    // update object
                    UpdateManager.getInstance().setNewVersionName(appUpdateVersion);
                    UpdateManager.getInstance().setNewVersionDescription(versionDescription);
                    
                    L.logWithTag(Log.DEBUG, "UI_START",
                            "StartActivity -> checkUpdate internetAddressCfg = "
                                    + ((AnyMailApplication) getApplication()).getServerAddress()
                                    + " currentVersionName:" + currentVersionName + ",newVersionName:"
                                    + appUpdateVersion + ",newVersionDescription:" + versionDescription);
                    
                    // Code 1001 is sent to show the dialog only when isNewerVersion accepts the
                    // server version and it differs from the one stored under ignoreVersionName.
                    // Example: current 2.0, server 2.1 judged newer, ignored 2.1 gives no dialog;
                    // an ignored value of 2.0 or an empty one shows it.
                    if (UpdateManager.isNewerVersion(currentVersionName, appUpdateVersion)) {
                        String ignoreVersionName = mailBridge.getValue("ignoreVersionName", "");
                        if (TextUtils.isEmpty(ignoreVersionName) || !appUpdateVersion.equals(ignoreVersionName)) {
                            UpdateManager.getInstance().sendDialogShowMessage(1001);
                        }
                        
                    }
                }
                
            }).start();
        }
    }

    /**
     * Handles a finished synchronous gateway authorization. On a repeat login it compares the
     * stored user and password with the current SDK values and takes one of three paths. On a
     * first login it goes straight to mail login with credentials built by getMailLoginInfo.
     */
    @Override
    public void onSyncRefresh(Message message, Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginSuccess");
        checkUpdate();
        MailUtil.getInstance().downloadWelcomePic(mailApp, getSCREEN_DPI(), false);
        // Sends the calendar_widget_refresh action to MessageService, tagged as coming from
        // calendarwidget. onSendStatus, onNetworkChanged and onDialogResult send the same request.
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra("start_service_from", "calendarwidget");
        intent.setAction("calendar_widget_refresh");
        startService(intent);
        L.infoWithTag("UI_START", "StartActivity -> onGatewayLoginSuccess isFirstLogin = "
                + isFirstLogin);
        if (!isFirstLogin) {
            // Records that a gateway login ran in this activity, so onDialogResult skips its
            // one-time service start and update check.
            isExecutedGatewayLogin = true;
            // to judge whether the same user
            boolean gatewayAccessChange = isGatewayAccessChanged();
            updateKeySpaceInfo();
            // The SDK password is compared with the one in freshly loaded mail settings. An empty
            // SDK password never counts as a change.
            String oldPassword = LoginAgent.getInstance().getUserInfo().password;
            boolean isPWDChanged = false;
            if (!TextUtils.isEmpty(oldPassword)) {
                SettingsBSImpl.getInstance().loadSettings();
                isPWDChanged = !oldPassword.equals(SettingsBSImpl.getInstance().getMailServerSettings()
                        .getPassword());
            }

            L.infoWithTag("UI_START", "StartActivity -> onGatewayLoginSuccess gatewayAccessChange = " + gatewayAccessChange + " isPWDChanged = " + isPWDChanged);

            // Same user, new password, login mode "0": the bridge updates the mail password
            // itself, then message 1002 carrying only the old user name goes to the handler. A
            // password change in any other mode falls to the last branch.
            if (isPWDChanged && !gatewayAccessChange && mailBridge.getLoginModeType().equals("0")) {

                saveNewGatewayUserName(message);
                mailBridge.doUpdateMailPWDInternal();
                SettingsMailServerBD mailServerSettings = new SettingsMailServerBD();
                mailServerSettings.setUserName(mailBridge.getOldAccessInfo().getUserName());
                Message msg = Message.obtain(handler, 1002, mailServerSettings);

                msg.sendToTarget(); 
                


            } else if (gatewayAccessChange) {

         
                // When getImei returns "1" and the calendar helper is initialised, the account's
                // calendars are deleted and clearFlag is reset to "0" before the new user logs in.
                if ("1".equals(AnyMailApplication.getImei())) {
                      CalendarContractUtil calendarContractUtil = CalendarContractUtil
                                .getInstance(getApplicationContext());
                      if (calendarContractUtil.getInitFlag()) {
                          calendarContractUtil.deleteCalendarsByAccName();
                          mailBridge.saveValue("clearFlag","0");
                            
                        }
                }
                SettingsMailServerBD mailLoginInfo = getMailLoginInfo();
                // When getStorageRoot returns "0", the credentials are blanked and the user goes
                // to the guide or login page. Any other value tries mail login directly.
                if ("0".equals(AnyMailApplication.getStorageRoot())) {
                    clearCredentialsAndLogin(mailLoginInfo);
                } else {
                    LoginManager.getInstance().doMailLogin(mailLoginInfo, handler);
                }
                // The SSO session is cleared and signed in again. Credentials are then set from
                // the SDK user name and the two stored SSO password items; without an SDK user
                // only the sign-in runs.
                IDeskSSOUtils.clearSSO();               
                    com.huawei.anyoffice.sdk.login.LoginParam.UserInfo userInfo = LoginAgent.getInstance()
                            .getUserInfo();
                    IDeskSSOUtils.loginW3SSO(mailApp.getApplicationContext(), "");
                     if (userInfo != null) {
                            IDeskSSOUtils.setCredentials(userInfo.userName, KeySpace.getGroupItem(
                                    "HW_SSO_GROUP", "HW_W3_MDM_PASSWORD"),
                                    KeySpace.getGroupItem("HW_SSO_GROUP", "HW_AD_MDM_PASSWORD"));
                        }
                     // Resets four stored timing and count values to "0" for the new account.
                     mailBridge.saveValue("currentTimeMillis","0" );
                     mailBridge.saveValue("oldSendMailTimeMillis","0" );
                     mailBridge.saveValue("oldClickTimeMillis","0" );
                     mailBridge.saveValue("sendedMailCount","0" );
                    
                
            } else {
                
                // Nothing changed: the gateway name and login mode are saved, AutoConnectService
                // starts and contacts sync. The app is then marked network-ready and moves on
                // through the welcome view, unless showWelcomePage is "0".
                saveNewGatewayUserName(message);
                //save login gateway flag
                mailBridge.saveLoginModeType();
                //after the gateway is connected, the database establishes a local connection
                Intent intentService = new Intent();
                intentService.setComponent(new ComponentName(this, AutoConnectService.class));
                startService(intentService);
                L.infoWithTag("UI_START", "StartActivity -> onGatewayLoginSuccess syncLocalContacts");
                ContactUtils.getInstanceWithContext(getApplicationContext()).syncLocalContact(1);
                
                // Mail password flag 1 is set on every successful path that leaves this screen
                // without a mail login.
                MailJNIBridge.setMailPWDFlag(1);
                mailApp.setNetworkReady(true);
                if ("0".equals(mailBridge.getValue("showWelcomePage", ""))) {
                    jumpToMain(handler, false);
                } else {
                    showWelcomeView(handler, false);
                }
            }
            
        } else {
            
            // update sso info
            updateKeySpaceInfo();
            // First login: the SSO items are refreshed, the mail login hint is shown and the
            // clean-account flag is cleared before mail login starts.
            setLoadingText(getResources().getString(R.string.mailLoginTxt));
            LoginManager.getInstance().setCleanAccountFlag(getApplicationContext(), false);
            SettingsMailServerBD mailLoginInfo = getMailLoginInfo();
            if ("0".equals(AnyMailApplication.getStorageRoot())) {
                clearCredentialsAndLogin(mailLoginInfo);
            } else {
                //mail login
                LoginManager.getInstance().doMailLogin(mailLoginInfo, handler);
            }
            
        }
        
    }

    /**
     * Reloads settings from native, then clones the stored server settings and overlays SDK
     * values. A clone that fails leaves the result null, and it restarts from a new object.
     */
    private SettingsMailServerBD getMailLoginInfo() {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> getMailLoginInfo start");
        mailBridge.getAllNativeSettings();
        SettingsMailServerBD mailServerSettings = null;
        try {
            mailServerSettings = (SettingsMailServerBD) SettingsBSImpl.getInstance()
                    .getMailServerSettings().clone();
        } catch (CloneNotSupportedException e) {
            L.logWithTag(1, "UI_START",
                    "StartActivity -> getMailLoginInfo CloneNotSupportedException error.");
        }
        if (mailServerSettings == null) {
            mailServerSettings = new SettingsMailServerBD();
        }
        
        String mailAddress = LoginAgent.getInstance().getEmailAddress();
        // A missing address is stored as an empty string rather than null.
        mailAddress = TextUtils.isEmpty(mailAddress) ? "" : mailAddress;
        mailServerSettings.setMailAddress(mailAddress);
        
        LoginParam.UserInfo userInfo = LoginAgent.getInstance().getUserInfo();
        String userName = "";
        // Only non-empty SDK user name, password and domain replace the stored values; an empty
        // one keeps what the clone held.
        if (userInfo != null) {
            userName = userInfo.userName;
            
            if (!TextUtils.isEmpty(userName)) {
                mailServerSettings.setUserName(userName);
            }
            String pwd = userInfo.password;
            if (!TextUtils.isEmpty(pwd)) {
                mailServerSettings.setPassword(pwd);
            }
            String userDomain = userInfo.domain;
            if (!TextUtils.isEmpty(userDomain)) {
                mailServerSettings.setMailDomain(userDomain);
            }
        }

        // A non-empty getSessionToken value replaces the domain again. Example: SDK domain A with
        // token B gives domain B, while an empty token keeps A.
        String mailDomain = mailApp.getSessionToken();
         L.logWithTag(Log.DEBUG, "UI_START",
         "StartActivity -> getMailLoginInfo mailDomain = " + mailDomain);
        if (!TextUtils.isEmpty(mailDomain)) {
            mailServerSettings.setMailDomain(mailDomain);
        }
        
        if (!TextUtils.isEmpty(userName)) {
            mailServerSettings.setGatewayUserName(userName);
        }
        // The device ID is always set, whatever else was missing.
        mailServerSettings.setDeviceID(KeySpace.getDeviceID());
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> getMailLoginInfo end");
        return mailServerSettings;
        
    }

    private boolean isGatewayAccessChanged() {
        
        // A missing old record is treated as an empty name, so any current user counts as changed.
        // Every call that finds a change stores ishowSDPathDialog as "0" again.
        boolean gatewayAccessChange = false;
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> isGatewayAccessChange start");
        GatewayAccessInfoBD oldAccesssInfo = mailBridge.getOldAccessInfo();
        String oldAccount = oldAccesssInfo != null ? oldAccesssInfo.getUserName() : "";
        if (oldAccount.equals(LoginAgent.getInstance().getUserInfo().userName)) {
            
            L.infoWithTag("UI_START", "StartActivity -> isGatewayAccessChange result: no change");
        } else {
            
            gatewayAccessChange = true;
            
            mailBridge.saveValue("ishowSDPathDialog", "0");
            L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> isGatewayAccessChange result: has change");
        }
        
        return gatewayAccessChange;
        
    }


    private void clearCredentialsAndLogin(SettingsMailServerBD mailServerSettings) {
        
        // Blanks user name and password in the passed object itself, so the next page starts
        // empty. A changed user or a first login goes to the setup guide; otherwise the mail login
        // page opens with error code 0.
        mailServerSettings.setUserName("");
        mailServerSettings.setPassword("");
        if (isGatewayAccessChanged() || isFirstLogin) {
            switchToCfgGuidePage(mailServerSettings);
        } else {
             jumpToMailLoginPage(mailServerSettings, 0);
        }
    }

    @Override
    public void onMailReceived(Message message, Handler handler) {
        
        SettingsMailServerBD mailServerSettings = null;
        // obj is used only when it is a SettingsMailServerBD; otherwise null settings go on to the
        // next page.
        if (message.obj != null && message.obj instanceof SettingsMailServerBD) {
            mailServerSettings = (SettingsMailServerBD) message.obj;
        }
        // arg1 2007 reopens the login page with that code. 2004 shows a dialog that cannot be
        // cancelled. Any other code goes to the guide for a changed user, or for a first login
        // with no stored user name, and to the login page with the code otherwise.
        if (message.arg1 == 2007) {
            L.infoWithTag("UI_START",
                    "StartActivity -> BindByondLimitFail caused mailLoginFail");
            jumpToMailLoginPage(mailServerSettings, 2007);
        } else if (2004 == message.arg1) {
            Widget mailWidget = new Widget(this);
            mailWidget.buildButtonDialog("", mailApp.getResources()
                    .getString(R.string.label_login_fail_system_exception), "",
                    mailApp.getResources().getString(R.string.ok), "");
            mailWidget.setDialogCancelable(false);
            mailWidget.setOnButtonClickedListener(new OnButtonClickedListener() {

                @Override
                public void onButtonClicked(int confirmFlag) {

                    // Local mail data is wiped before reLogin, which exits the app.
                    SettingsBSImpl.getInstance().clearMailDBData();
                    reLogin();
                }

            });
            mailWidget.showButtonDialog();
        } else {
            //to judge whether the same user and whether CA has changed
            if (isGatewayAccessChanged()
                    || (isFirstLogin && TextUtils.isEmpty(SettingsBSImpl.getInstance()
                            .getMailServerSettings().getUserName()))) {
                switchToCfgGuidePage(mailServerSettings);
            } else {
                jumpToMailLoginPage(mailServerSettings, message.arg1);
            }
        }
        
    }

    
    @Override
    public void onMailListUpdated(Message message, Handler handler) {
        
        // Final step of a successful mail login: the first-login flag is cleared here so later
        // gateway callbacks take their repeat-login paths.
        if (isFirstLogin) {
            setFirstLogin(false);
        }
        Intent intentService = new Intent();
        intentService.setComponent(new ComponentName(this, AutoConnectService.class));
        startService(intentService);
        // Writes back the remember-password value that onFolderRefresh or onSendStatus cached in
        // setServerPort, and the log level cached in setUserLevel. Settings are then reloaded.
        mailBridge.saveAutoLogin(AnyMailApplication.getServerPort());
        SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", AnyMailApplication.getUserLevel());
        mailBridge.getAllNativeSettings();
        // save login gateway flag
        mailBridge.saveLoginModeType();
        // after connecting gateway, domain establishes the local contact
        L.infoWithTag("SyncContact", "StartActivity -> onMailLoginSuccess syncLocalContacts");
        ContactUtils.getInstanceWithContext(getApplicationContext()).syncLocalContact(1);
        mailApp.setNetworkReady(true);
        // After contacts sync and the network flag, the app leaves for the target screen and this
        // activity finishes.
        jumpToTargetActivity();
        
    }

    /**
     * Handles the native init outcome, with the code in arg1 and a JSON string in obj. 1006 starts
     * a first login, 2004 shows the clear-data dialog, and any other code offers exit with code
     * 1005.
     */
    @Override
    public void onFolderRefresh(Message message, Handler handler) {
        
        int retCode = message.arg1;
        String content = (String) message.obj;
        if (retCode == 1006) {
            mailBridge.getAllNativeSettings();
            // With the clean-account flag set, auto-login is turned off before the gateway step.
            if(LoginManager.getInstance().getCleanAccountFlag(getApplicationContext())){
            	SettingsBSImpl.getInstance().saveAutoLogin("0");
            }
            // Caches the remember-password flag and log level on the application;
            // onMailListUpdated saves them back after mail login.
            AnyMailApplication.setServerPort(SettingsBSImpl.getInstance().getMailServerSettings()
                    .getRememberPwdFlag());
            AnyMailApplication.setUserLevel(SettingsBSImpl.getInstance().getCommonSettings().getLogLevelEn());
            setFirstLogin(true);
            L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> doGatewayLoginSync firstTime");
            // routeToLogin may have hidden the label on a non-first run, so it is shown again
            // before the gateway text goes in.
            if (loadingTextView.getVisibility() == View.GONE) {
                loadingTextView.setVisibility(View.VISIBLE);              
            }
            setLoadingText(getResources().getString(R.string.gatewayLoginTxt));
            // Synchronous gateway authorization starts with addresses taken from the JSON in obj,
            // plus the user chosen by getGatewayAccessFromCustomCfg.
            LoginManager.getInstance().startGatewayAuthorizationSync(
                    getGatewayAccessFromCustomCfg(content), handler);
        } else if (2004 == retCode) {
            Widget mailWidget = new Widget(this);
            mailWidget.buildButtonDialog("", mailApp.getResources()
                    .getString(R.string.label_login_fail_system_exception), "",
                    mailApp.getResources().getString(R.string.ok), "");
            mailWidget.setDialogCancelable(false);
            mailWidget.setOnButtonClickedListener(new OnButtonClickedListener() {
                
                @Override
                public void onButtonClicked(int confirmFlag) {
                    
                    SettingsBSImpl.getInstance().clearMailDBData();
                    reLogin();
                }
                
            });
            mailWidget.showButtonDialog();
        } else {
            
            clickToExit(mailApp.getResources().getString(R.string.failed_mailinit), 1005, handler);
        }
        
    }

    /**
     * Left empty so the back key does nothing while start-up and login run.
     */
    @Override
    public void onBackPressed() {
        
    }

    private GatewayAccessInfoBD getGatewayAccessFromCustomCfg(String content) {
        
        L.infoWithTag("UI_START", "StartActivity -> getGatewayAccessFromCustomCfg start");
        GatewayAccessInfoBD gatewayAccessInfoBD = new GatewayAccessInfoBD();
        
        // Reads configs entries of the form key/value. For each address the last matching entry
        // wins, and an empty value keeps the default. Example: configs holding one internetAddress
        // entry with value A sets only the internet address to A.
        if (content != null) {
            String internetAddress = null;
            String intranetAddress = null;
            // if get 1006 code, will go to the function.
            try {
                JSONObject gatewayInfoJson = new JSONObject(content);
                JSONArray configs = gatewayInfoJson.getJSONArray("configs");
                JSONObject config = null;
                for (int i = 0; i < configs.length(); i++) {
                    config = configs.optJSONObject(i);
                    if (config != null) {
                        if (config.optString("key").equals("internetAddress")) {
                            internetAddress = config.optString("value");
                        }
                        if (config.optString("key").equals("intranetAddress")) {
                            intranetAddress = config.optString("value");
                        }
                    }
                }
                
            } catch (JSONException e) {
                L.logWithTag(1, "UI_START",
                        "StartActivity -> getGatewayAccessFromCustomCfg throws JSONException");
            }
            // if the value is not empty, then update
            if (!TextUtils.isEmpty(internetAddress)) {
                gatewayAccessInfoBD.setInternetAddress(internetAddress);
            }
            if (!TextUtils.isEmpty(intranetAddress)) {
                gatewayAccessInfoBD.setIntranetAddress(intranetAddress);
            }
        }
        
        if (isSsoEnabled()) {
            L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> SSO enable");
            String w3AccountName = KeySpace
                    .getGroupItem("HW_SSO_GROUP", "HW_W3_ACCOUNT");
            L
                    .logWithTag(Log.DEBUG, "UI_START", "StartActivity -> SSO enable w3AccountName = "
                            + w3AccountName);
            // With SSO on, both flags are cleared first. The stored AD password is preferred and
            // its flag is set; the W3 password is the fallback with its own flag. This lets
            // reloginAfterPasswordChange tell which one was tried. Without a stored W3 account
            // name, neither user nor password is set.
            LoginManager.getInstance().setAdMdmPasswordFlag(getApplicationContext(), false);
            LoginManager.getInstance().setW3MdmPasswordFlag(getApplicationContext(), false);
            if (!TextUtils.isEmpty(w3AccountName)) {
                gatewayAccessInfoBD.setUserName(w3AccountName);
                String adPwd = KeySpace.getGroupItem("HW_SSO_GROUP",
                        "HW_AD_MDM_PASSWORD");
                String w3Pwd = KeySpace.getGroupItem("HW_SSO_GROUP",
                        "HW_W3_MDM_PASSWORD");
                if (!TextUtils.isEmpty(adPwd)) {
                    gatewayAccessInfoBD.setPassword(adPwd);
                    LoginManager.getInstance().setAdMdmPasswordFlag(getApplicationContext(), true);
                } else {
                    if (!TextUtils.isEmpty(w3Pwd)) {
                        gatewayAccessInfoBD.setPassword(w3Pwd);
                        LoginManager.getInstance()
                                .setW3MdmPasswordFlag(getApplicationContext(), true);
                    }
                }
            }
        } else {
            
            com.huawei.anyoffice.sdk.login.LoginParam.UserInfo
                    userInfo = LoginAgent.getInstance().getUserInfo();
                // Without SSO, only the SDK user name is used and the password stays unset.
                if (userInfo != null) {
                    String fixUserName = userInfo.userName;
                    if (!TextUtils.isEmpty(fixUserName)) {
                        gatewayAccessInfoBD.setUserName(fixUserName);
                        
                    }
                }
            
        }
        L.infoWithTag("UI_START", "StartActivity -> getGatewayAccessFromCustomCfg end");
        return gatewayAccessInfoBD;
        
    }

    /**
     * Handles successful native init. Settings reload, the gateway-login marker resets, the log
     * level and remember-password flag are cached, and the widget refresh is sent.
     */
    @Override
    public void onSendStatus(Message message, Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onNativeInitSuccess start");
        mailBridge.getAllNativeSettings();
        isExecutedGatewayLogin = false;
        AnyMailApplication.setUserLevel(SettingsBSImpl.getInstance().getCommonSettings()
                .getLogLevelEn());
        AnyMailApplication.setServerPort(SettingsBSImpl.getInstance().getMailServerSettings()
                .getRememberPwdFlag());
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra("start_service_from", "calendarwidget");
        intent.setAction("calendar_widget_refresh");
        startService(intent);
        // Runs before any new login in this start; isGatewayAccessChanged later compares against
        // getOldAccessInfo.
        mailBridge.setOldAccessInfo();
        GatewayAccessInfoBD accesssInfo = mailBridge.getUserInfo();
        boolean isAutoLogin = mailBridge.isGatewayAutoLogin();
        L.infoWithTag("UI_START", "StartActivity -> onNativeInitSuccess isGatewayAutoLogin = "
                + isAutoLogin);
        // With gateway auto-login, the welcome view or a direct jump follows, and jumpToMain then
        // starts asynchronous authorization. Otherwise synchronous authorization starts with the
        // bridge's stored user info.
        if (isAutoLogin) {
            if ("0".equals(mailBridge.getValue("showWelcomePage", ""))) {
                jumpToMain(handler, true);
            } else if (!welcomeShown) {
                showWelcomeView(handler, true);
                // 显示过一次即不再显示
                welcomeShown = true;
            } else {
                L.infoWithTag("UI_START",
                        "StartActivity -> isShowWelcomePage = " + true);
            }
        } else {
            LoginManager.getInstance().startGatewayAuthorizationSync(accesssInfo, handler);
        }
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onNativeInitSuccess end");
        
    }

    /**
     * welcomeShown
     */
    private boolean welcomeShown = false;
    
    
    /**
     * welcomeShown
     * 
     * @param handler
     * @param jumpToMain
     */
    public void showWelcomeView(final Handler handler, final boolean jumpToMain) {
        // Shows the downloaded welcome picture with a skip button. The skip click and the timer's
        // end both call jumpToMain with the same arguments. The click cancels the timer first, so
        // the jump does not run twice.
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> showWelcomeView begin");
        welcomeImage  = (ImageView) findViewById(R.id.welcome_pic);

        final Button skipBtn = (Button) findViewById(R.id.welcome_skip_btn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (welcomeTimer != null) {
                    welcomeTimer.cancel();
                }
                jumpToMain(handler, jumpToMain);
            }
        });
        showWelcomePicInStart();
        // The countdown starts only when welcomeImage ends up VISIBLE. A missing or undecodable
        // picture jumps at once.
        if (welcomeImage.getVisibility() == View.VISIBLE) {
            L.logWithTag(Log.DEBUG, "UI_START", "showWelcomeView showing");
            skipBtn.setVisibility(View.VISIBLE);
            // A timer is created once and reused, so a later call keeps the handler and flag from
            // the first call. 4100 ms with 1000 ms ticks shows 4, 3, 2, 1 on the button before
            // onFinish.
            if (welcomeTimer == null) {
                welcomeTimer = new WelcomShowDownTimer(
                        4100L, 1000L, skipBtn, handler, jumpToMain);
            }
            welcomeTimer.start();
        } else {
            jumpToMain(handler, jumpToMain);
        }
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> showWelcomeView end");
    }
    
    
    /**
     * 进行跳转
     * @param handler
     * @param jumpToMain
     */
    private void jumpToMain(final Handler handler, boolean jumpToMain) {
        L.infoWithTag("UI_START", "StartActivity -> jumpToMain begin:" + jumpToMain);
        // true starts asynchronous gateway authorization with the stored user info and moves on
        // without waiting. The exception is when LoginManager's gateway login flag is set: the
        // screen then stays and waits for the async result.
        if (jumpToMain) {
            L.infoWithTag("UI_START",
                    "StartActivity -> onNativeInitSuccess quick login");
            LoginManager.getInstance().startGatewayAuthorizationAsync(mailBridge.getUserInfo(),
                    handler);
            if (LoginManager.getInstance().isGatewayLoginFlag()) {
                L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> isFromAuroService.");
            } else {
                mailApp.setNetworkReady(true);
                jumpToTargetActivity();
            }
        } else {
            // false moves on directly without any gateway call.
            jumpToTargetActivity();
        }
    }

    @Override
    public void onLoginResult(Message message, Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginAsyncFail");
        // Falls back from a failed asynchronous attempt to synchronous authorization, using the
        // access info carried in obj.
        GatewayAccessInfoBD userInfo = (GatewayAccessInfoBD) message.obj;
        LoginManager.getInstance().startGatewayAuthorizationSync(userInfo, handler);
        
    }
    
    @Override
    public void onAccountChange(Message message, Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginAsyncCycleFail msg.arg1 = "
                + message.arg1);
        GatewayAccessInfoBD userInfo = (GatewayAccessInfoBD) message.obj;
        // arg1 -5 resets the delay and first tries the other stored SSO password. Only when that
        // is not possible is auto-login cleared and synchronous authorization started, with the
        // password blanked in login mode "0".
        if (message.arg1 == -5) {
            adjustGatewayLoginDelay(false);
            String loginModeType = SettingsBSImpl.getInstance().getCommonSettings()
                    .getLoginModeType();
            L.infoWithTag("UI_START", "StartActivity -> onGatewayLoginAsyncCycleFail loginModeType = "
                    + loginModeType);
            if (!reloginAfterPasswordChange(userInfo, handler)) {
                // the type is SSO=0,password=null
                if (loginModeType != null && loginModeType.equals("0")) {
                    userInfo.setPassword("");
                }
                SettingsBSImpl.getInstance().saveAutoLogin("0");
                LoginManager.getInstance().startGatewayAuthorizationSync(userInfo, handler);
            }
            
        } else if (message.arg1 == -3006 || message.arg1 == -1002 || message.arg1 == -3007) {
            adjustGatewayLoginDelay(false);
            if (message.arg1 == -1002) {
                UpdateManager.getInstance().sendDialogShowMessage(-1002);
            }
            if (!reloginAfterPasswordChange(userInfo, handler)) {
                // the type is SSO=0,password=null；the type is password=null
                SettingsBSImpl.getInstance().saveAutoLogin("0");
                LoginManager.getInstance().startGatewayAuthorizationSync(userInfo, handler);
            }
        } else if (message.arg1 == -1008) {
        	// -1008 resets the delay and requests dialog 1004. -4302 requests dialog 1010 and
        	// keeps the delay. Neither starts another attempt.
        	adjustGatewayLoginDelay(false);
        	UpdateManager.getInstance().sendDialogShowMessage(1004);
        } else if (-4302 == message.arg1) {
            UpdateManager.getInstance().sendDialogShowMessage(1010);
        } else {
            // Any other code retries asynchronously after the growing delay.
            delayToDoGatewayLoginAsync(userInfo, handler);
        }
        
    }
    
    //异步网关登录失败---》延迟处理
    private void delayToDoGatewayLoginAsync(final GatewayAccessInfoBD userInfo, final Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity ->delayToDoGatewayLoginAsync");
        // Offline, no retry is scheduled and the delay is reset to 5000 ms.
        if (!isNetworkAvailable()) {
            L.logWithTag(Log.DEBUG, "UI_START",
                    "StartActivity -> delayToDoGatewayLoginAsync netWork unavailable");
            adjustGatewayLoginDelay(false);
        } else {
            Thread thread = new Thread() {
                
                public void run() {
                    
                    try {
                        // Sleeps for the current delay on its own thread. The field starts at 0,
                        // so a first retry with no earlier reset runs immediately.
                        Thread.sleep(gatewayLoginDelay);
                    } catch (InterruptedException e) {
                        L.logWithLevel(1, "StartActivity ->"
                                + " delayToDoGatewayLoginAsync InterruptedException.");
                    }
                    
                    // The delay grows before the attempt, so the next failure waits longer.
                    adjustGatewayLoginDelay(true);
                    LoginManager.getInstance().doGatewayAuthorizationAsync(userInfo, handler, true);
                }
                
            };
            thread.start();
        }
        
    }
    
    private void adjustGatewayLoginDelay(boolean isContinue) {
        
        if (!isContinue) {
            // false resets to 5000 ms, and true adds 5000 ms. Example: repeated retries sleep
            // 5000, 10000 and so on up to 60000. The next step makes 65000, which is past 60000
            // and wraps to 5000.
            gatewayLoginDelay = 5000;
        } else {
            gatewayLoginDelay += 5000;
            if (gatewayLoginDelay > 60000) {
                gatewayLoginDelay = 5000;
            }
        }
    }
    
    private boolean isNetworkAvailable() {
        
        // cannot get when airplane is on
        boolean available = false;
        // Only an active network that reports connected counts; a missing ConnectivityManager or
        // no active network counts as offline.
        ConnectivityManager cm =
                (ConnectivityManager) StartActivity.this
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            available = false;
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                available = true;
            }
            
        }
        return available;
        
    }
    
    private boolean reloginAfterPasswordChange(GatewayAccessInfoBD userInfo, Handler handler) {
        
        // Retries only when an SDK user exists, its name equals the stored W3 account and SSO is
        // on. Otherwise it returns false and the caller falls back.
        boolean retry = false;
        com.huawei.anyoffice.sdk.login.LoginParam.UserInfo
        userInfo2 = LoginAgent.getInstance().getUserInfo();
        if (userInfo2 == null) {
            
            L.logWithLevel(1, "StartActivity -> changePwdRelogin userInfo is null.");
        } else if (!userInfo2.userName.equals(
                KeySpace.getGroupItem("HW_SSO_GROUP", "HW_W3_ACCOUNT"))) {
            
            L.logWithLevel(1, "StartActivity -> changePwdRelogin user is changed.");
        } else if (isSsoEnabled()) {
            boolean adPwdFlag = LoginManager.getInstance().getAdMdmPasswordFlag(
                    getApplicationContext());
            boolean w3PwdFlag = LoginManager.getInstance().getW3MdmPasswordFlag(
                    getApplicationContext());
            L
                    .logWithLevel(Log.DEBUG, "StartActivity -> changePwdRelogin adPasswordFlag = "
                            + adPwdFlag + " w3PasswordFlag = " + w3PwdFlag);
            // Flags record which stored passwords were used. Neither used tries AD, AD only tries
            // W3, W3 only tries AD, and both used returns false. Example:
            // getGatewayAccessFromCustomCfg used AD, so the first failure moves to W3, and the
            // next failure finds both flags set and gives up.
            if (adPwdFlag == false && w3PwdFlag == false) {
                userInfo.setPassword(KeySpace.getGroupItem("HW_SSO_GROUP",
                                "HW_AD_MDM_PASSWORD"));
                LoginManager.getInstance().setAdMdmPasswordFlag(getApplicationContext(), true);
                LoginManager.getInstance().startGatewayAuthorizationAsync(userInfo, handler);
                retry = true;
            } else if (adPwdFlag == true && w3PwdFlag == false) {
                userInfo.setPassword(KeySpace.getGroupItem("HW_SSO_GROUP",
                        "HW_W3_MDM_PASSWORD"));
                LoginManager.getInstance().setW3MdmPasswordFlag(getApplicationContext(), true);
                LoginManager.getInstance().startGatewayAuthorizationAsync(userInfo, handler);
                retry = true;
            } else if (w3PwdFlag == true && adPwdFlag == false) {
                userInfo.setPassword(KeySpace.getGroupItem("HW_SSO_GROUP",
                        "HW_AD_MDM_PASSWORD"));
                L.logWithTag(Log.DEBUG, "UI_START",
                        "StartActivity -> changePwdRelogin w3 used adPwd");

                LoginManager.getInstance().setAdMdmPasswordFlag(getApplicationContext(), true);
                LoginManager.getInstance().startGatewayAuthorizationAsync(userInfo, handler);
                retry = true;
            }
        }
        
        return retry;
        
    }
    
    @Override
    public void onNetworkChanged(Message message, Handler handler) {
        // Handles a successful asynchronous gateway login: AutoConnectService starts, the update
        // check runs, the retry delay resets and the welcome picture and widget refresh are
        // requested.
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginAsyncSuccess");
        Intent intentService = new Intent();
        intentService.setComponent(new ComponentName(this, AutoConnectService.class));
        startService(intentService);
        checkUpdate();
        adjustGatewayLoginDelay(false);
        MailUtil.getInstance().downloadWelcomePic(mailApp, getSCREEN_DPI(), false);
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra("start_service_from", "calendarwidget");
        intent.setAction("calendar_widget_refresh");
        startService(intent);

        mailBridge.getAllNativeSettings();
        // A first login or a changed user goes on to mail login with fresh credentials; otherwise
        // the gateway name and mode are saved and the app leaves.
        if (isFirstLogin) {
            SettingsMailServerBD mailLoginInfo = getMailLoginInfo();
            if ("0".equals(AnyMailApplication.getStorageRoot())) {
                clearCredentialsAndLogin(mailLoginInfo);
            } else {
                LoginManager.getInstance().doMailLogin(mailLoginInfo, handler);
            }
        } else if (isGatewayAccessChanged()) {
            SettingsMailServerBD mailLoginInfo = getMailLoginInfo();
            if ("0".equals(AnyMailApplication.getStorageRoot())) {
                clearCredentialsAndLogin(mailLoginInfo);
            } else {
                LoginManager.getInstance().doMailLogin(mailLoginInfo, handler);
            }
        } else {
            saveNewGatewayUserName(message);
            // save login gateway flag
            mailBridge.saveLoginModeType();
            mailApp.setNetworkReady(true);
            L.infoWithTag("SyncContact","onGatewayLoginAsyncSuccess");
            ContactUtils.getInstanceWithContext(getApplicationContext()).syncLocalContact(1);
            jumpToTargetActivity();
            // Runs after jumpToTargetActivity, whose finish call does not end this method, so the
            // flag is still set.
            MailJNIBridge.setMailPWDFlag(1);
        }
        
    }

    private void saveNewGatewayUserName(Message message) {
        
        L.infoWithTag("UI_START", "StartActivity -> saveNewGatewayUserName start");
        GatewayAccessInfoBD userInfo = null;
        // message.obj must be a GatewayAccessInfoBD. Its user name and the device ID go into a
        // clone of the current server settings, which is then saved.
        userInfo = (GatewayAccessInfoBD) message.obj;
        SettingsMailServerBD mailServerSettings = null;
        try {
            mailServerSettings = (SettingsMailServerBD) SettingsBSImpl.getInstance()
                    .getMailServerSettings().clone();
            mailServerSettings.setGatewayUserName(userInfo.getUserName());
            mailServerSettings.setDeviceID(KeySpace.getDeviceID());
            // Server type "0" also clears the EAS traveler setting before saving. If cloning
            // fails, nothing is saved.
            if (mailServerSettings.getServerType().equals("0")) {
                mailServerSettings.setEasTraveler(null);
            }
            SettingsBSImpl.getInstance().saveMailServerSettings(mailServerSettings);
        } catch (CloneNotSupportedException e) {
            L.logWithTag(1, "UI_START",
                    "StartActivity -> saveNewGatewayUserName throws CloneNotSupportedException");
        }
        L.infoWithTag("UI_START", "StartActivity -> saveNewGatewayUserName end");
        
    }
    
    @Override
    public void onDialogResult(Message message, Handler handler) {
        
        // Handles a successful repeated asynchronous gateway login. Contacts sync, the retry delay
        // resets and the widget refresh is sent.
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onGatewayLoginAsyncCycleSuccess"
                + " isExecutedGatewayLogin = " + isExecutedGatewayLogin + " start syncLocalContacts");
        ContactUtils.getInstanceWithContext(getApplicationContext()).syncLocalContact(1);
        adjustGatewayLoginDelay(false);
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra("start_service_from", "calendarwidget");
        intent.setAction("calendar_widget_refresh");
        startService(intent);
        // If either flag shows a stored SSO password was used, the SSO items are rewritten from
        // the SDK user and both flags are cleared.
        if (LoginManager.getInstance().getAdMdmPasswordFlag(getApplicationContext())
                || LoginManager.getInstance().getW3MdmPasswordFlag(getApplicationContext())) {
            updateKeySpaceInfo();
            LoginManager.getInstance().setAdMdmPasswordFlag(getApplicationContext(), false);
            LoginManager.getInstance().setW3MdmPasswordFlag(getApplicationContext(), false);
        }
        // Runs the service start and update check once per activity, guarded by the marker set
        // here and in onSyncRefresh.
        if (!isExecutedGatewayLogin) {
            isExecutedGatewayLogin = true;
            Intent intentService = new Intent();
            intentService.setComponent(new ComponentName(this, AutoConnectService.class));
            startService(intentService);
            checkUpdate();
        }
        MailUtil.getInstance().downloadWelcomePic(mailApp, getSCREEN_DPI(), false);
        // A first login continues to mail login. Otherwise settings and the gateway name are
        // refreshed, and this method does not navigate.
        if (isFirstLogin) {
            
            SettingsMailServerBD mailLoginInfo = getMailLoginInfo();
            if ("0".equals(AnyMailApplication.getStorageRoot())) {
                clearCredentialsAndLogin(mailLoginInfo);
            } else {
                LoginManager.getInstance().doMailLogin(mailLoginInfo, handler);
            }
        } else {
            // The type check only decides which line is logged.
            Object msgObj = message.obj;
            if (msgObj != null && msgObj.getClass() == GatewayAccessInfoBD.class) {
                L.infoWithTag("UI_START",
                        "StartActivity -> onGatewayLoginAsyncCycleSuccess add user to umeng");
             
            } else {
                L.infoWithTag("UI_START",
                        "StartActivity -> onGatewayLoginAsyncCycleSuccess msgObj is null or is not a GatewayAccessInfoBD instance");
            }
            mailBridge.getAllNativeSettings();
            saveNewGatewayUserName(message);
            // save login gateway flag
            mailBridge.saveLoginModeType();
            MailJNIBridge.setMailPWDFlag(1);

        }
        
    }
    
    @Override
    public void onCalendarUpdate(Message message, Handler handler) {
        // Ends the whole process through exitApplication.
        exitApplication();
    }

    /**
     * exitApplication
     * 
     */
    private void exitApplication() {
        // finish runs first, then the receiver, SSO and logout cleanup. System.exit(0) ends the
        // process, so no code after it runs.
        finish();
        if (mailApp != null) {
            mailApp.unregisterWifiReceiver();
        }
        IDeskSSOUtils.clearSSO();
        MyObservable.getInstance().notifyLogout();
        System.exit(0);
    }
    
    @Override
    public void onRetryRequested(Handler handler) {
        // Shows the failed_mailinit exit prompt with code 1005, the same as an unknown native init
        // code in onFolderRefresh.
        clickToExit(mailApp.getResources().getString(R.string.failed_mailinit), 1005, handler);
        
    }

    @Override
    public void onStartPaused(Handler handler) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> onReloadDialogShow");
        // Shows the protocol-change notice as a dimmed, centred window added through the
        // application's WindowManager, not as a dialog owned by this activity.
        final WindowManager windowManager =
                (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.dimAmount = 0.6f;
        // The width comes from Widget's default dialog width; the height wraps its content.
        params.width = new Widget(this, this).getDefaultDialogWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        L.infoWithTag("UI_START", "StartActivity -> onReloadDialogShow width:" + params.width
                + ",height:" + params.height);
        params.windowAnimations = android.R.style.Animation_Dialog;
        
        // Kept in a field so the listener can remove this same view.
        dialogView2 =
                this.mailBridge.createDialogView(
                        "",
                        getResources().getString(R.string.label_mailprotocol_change), "",
                        getResources().getString(R.string.ok), "",
                        new StartButtonClickListener() {
                            
                            @Override
                            public void onButtonClick(int confirmFlag) {
                                
                                switch (confirmFlag) {
                                    // Only button 1 removes the window and calls reLogin, which
                                    // exits the app; other values leave the window shown.
                                    case 1:
                                        L.logTagged("UI_START",
                                                "StartActivity -> click the ok button to change protocol");
                                        windowManager.removeView(dialogView2);
                                        reLogin();
                                        break;
                                    default:
                                        break;
                                
                                }
                                
                            }
                            
                        });
        windowManager.addView(dialogView2, params);
    }
    
    /**
     * doReLogin
     */
    private void reLogin() {
        
        L.infoWithTag("UI_START", "StartActivity -> doReLogin");
        // Exits the app through AppUtil.exitApp.
        AppUtil.getInstance().exitApp(StartActivity.this);
        
    }
    
    @Override
    public void onStartResumed(Handler handler) {
        L.infoWithTag("UI_START", "StartActivity ->onJump2TargetActivity");
        // Same welcome-or-jump choice as onSendStatus, but jumpToMain is false, so no asynchronous
        // gateway login starts.
        if ("0".equals(mailBridge.getValue("showWelcomePage", ""))) {
            jumpToMain(handler, false);
        } else if (!welcomeShown) {
            showWelcomeView(handler, false);
            // 显示过一次即设置为true，不再显示
            welcomeShown = true;
        } else {
            L.infoWithTag("UI_START",
                    "StartActivity ->  isShowWelcomePage = " + true);
        }
    }
    
    /**
     * Set once a gateway login has been handled here and reset by onSendStatus; onDialogResult
     * reads it to run its service start and update check only once.
     */
    boolean isExecutedGatewayLogin = false;
    
    @Override
    protected void initShowUpdateAuth() {
        super.initShowUpdateAuth();
        // Turns off the update dialog for this screen after the base setup.
        setCanShowUpdateDialog(false);
    }
    
    @Override
    public void onScheduleIntent(Intent newTargetIntent) {
        L.logTrace("UI_START", "StartActivity -> SCHEDULE set newTargetIntent:"
                + newTargetIntent.toUri(0));
        
        // Replaces the target chosen from the launch extras. Later jumps use this intent, and if
        // it has fromType the login and guide pages carry its component.
        targetIntent = newTargetIntent;
        
    }
    
    /**
     * Counts the welcome picture down on the skip button and calls jumpToMain with the stored
     * handler and flag when time runs out.
     */
    private class WelcomShowDownTimer extends CountDownTimer {
        
        public WelcomShowDownTimer(long millisInFuture, long countDownInterval, 
                Button view, Handler handler, boolean jumpToMain) {
            super(millisInFuture, countDownInterval);
            skipButton = view;
            callBackHandler = handler;
            this.jumpToMain = jumpToMain;
        }
        
        private Button skipButton;
        
        private Handler callBackHandler;
        
        private boolean jumpToMain;
        
        /**
         * Read from the outer activity's resources when the timer is built.
         */
        private String promptTxt = getResources().getString(R.string.welcomePageText);
        
        @Override
        public void onFinish() {
            
            L.infoWithTag("UI_START", "StartActivity -> WelcomShowDownTimer end");
            jumpToMain(callBackHandler, jumpToMain);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            
            // Whole seconds, truncated: 3100 ms left shows 3.
            skipButton.setText(promptTxt + " " + millisUntilFinished / 1000);
        }
        
    }

    /**
     * Has no effect in this activity.
     */
    @Override
    public void onStartMessage(Message message) {

    }
    
    private void showWelcomeResource(String type) {
        // Looks up the decoded file path and the extension for the given orientation type. An
        // empty path or extension shows nothing.
        String filePath = DownloadWelPicUtils.getInstance(mailApp).getDecPath(type);
        if (!TextUtils.isEmpty(filePath)) {
            String extension = DownloadWelPicUtils.getInstance(mailApp).getExtension(type);
            L.infoWithTag("WelcomePage", "StartActivity -> showResource extension = " + extension);
            if (!TextUtils.isEmpty(extension)) {
                // "gif" is played in a WebView, and any other extension is decoded as a bitmap.
                if (extension.equals("gif")) {
                    showGifWelcome(filePath);
                } else {
                    showImageWelcome(filePath);
                }
            }
        }
    }
    
    
    private void showGifWelcome(String picFullPath) {
        L.infoWithTag("WelcomePage", "StartActivity -> showGif picFullPath = " + picFullPath);
        WebView mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The HTML template's xxx.gif placeholder becomes a file URI for the picture, and the page
        // is loaded with the asset folder as base URL.
        mWebView.loadDataWithBaseURL("file:///android_asset",
                Constant.WELCOME_HTML.toString().replace("xxx.gif", Uri.fromFile(new File(picFullPath)).toString()), "text/html", "utf-8", null);
        // Added on top of the start background. showWelcomeView checks welcomeImage, not this
        // view.
        startBackground.addView(mWebView);
    }
    
    private void showImageWelcome(String picFullPath) {
        L.infoWithTag("WelcomePage", "StartActivity -> showImage picFullPath = " + picFullPath);
        // A picture that cannot be decoded hides welcomeImage, which makes showWelcomeView skip
        // the countdown.
        Bitmap bm = MailUtil.getInstance().getBitmapFromFilePath(picFullPath);
        if (bm != null) {
            welcomeImage.setImageBitmap(bm);
            welcomeImage.setVisibility(View.VISIBLE);
        } else {
            welcomeImage.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * 显示欢迎页
     */
    private void showWelcomePicInStart() {
        String horzontalDownloadStatus = DownloadWelPicUtils.getInstance(mailApp).getCurrentStatus("horizontal");
        String verticalDownloadStatus = DownloadWelPicUtils.getInstance(mailApp).getCurrentStatus("vertical");

        // Both orientation downloads must report status "1"; otherwise nothing changes and
        // welcomeImage keeps its layout state.
        if (TextUtils.isEmpty(horzontalDownloadStatus) || TextUtils.isEmpty(verticalDownloadStatus)
                ||  !horzontalDownloadStatus.equals("1") || !verticalDownloadStatus.equals("1")) {
            L.infoWithTag("WelcomePage", "StartActivity -> showWelcomePicInStartAct" +
                    " welcome picture has not downloaded");
            return;
        }
        L.infoWithTag("WelcomePage", "StartActivity -> showWelcomePicInStartAct" +
                " welcome picture has downloaded");
        if (mailApp.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            L.infoWithTag("WelcomePage", "StartActivity -> showWelcomePicInStartAct current screen is landscape");
            // Stores 2 for landscape and 1 otherwise, matching Configuration's orientation
            // constants, so onConfigurationChanged can compare them directly.
            welcomeOrientation = 2;
            showWelcomeResource("horizontal");
        } else {
            L.infoWithTag("WelcomePage", "StartActivity -> showWelcomePicInStartAct current screen is vertical");
            welcomeOrientation = 1;
            showWelcomeResource("vertical");
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //re-show the welcome picture when the orientation changes
        if (welcomeOrientation != newConfig.orientation) {
            // Example: picture shown in portrait (1), device turned to landscape (2). The values
            // differ, and with showWelcomePage "1" and the image visible, the horizontal picture
            // is loaded.
            if ("1".equals(mailBridge.getValue("showWelcomePage", ""))
                    && welcomeImage != null && welcomeImage.getVisibility() == View.VISIBLE) {
                showWelcomePicInStart();
            }
        } else {
            L.infoWithTag("WelcomePage", "StartActivity -> onConfigurationChanged orientation does not change");
        }
    }
    /**
     * 设置加载过程提示文本
     * 
     * @param hintStr
     *            文本
     */
    public void setLoadingText(String hintStr) {
        // Empty or null text leaves the label as it is. loadingTextView exists only after the
        // layout branch of onCreate.
        if (!TextUtils.isEmpty(hintStr)) {
            loadingTextView.setText(hintStr);
        } else {
            L
                    .infoWithTag("UI_START", "StartActivity -> setLoadingTextViewTxt hintStr is empty or null");
        }
    }
    
    private void updateKeySpaceInfo() {
        // With SSO on, the SDK user name and password are written into the SSO group, the password
        // under the AD item. This app is marked as last writer and a local timestamp is saved.
        if (isSsoEnabled()) {
            L.logWithTag(Log.DEBUG, "UI_START",
                    "StartActivity -> updateKeySpaceInfo SSO enable");
            KeySpace.setGroupItem("HW_SSO_GROUP", "HW_W3_ACCOUNT", LoginAgent.getInstance()
                    .getUserInfo().userName);
            KeySpace.setGroupItem("HW_SSO_GROUP", "HW_AD_MDM_PASSWORD", LoginAgent
                    .getInstance().getUserInfo().password);
            KeySpace.setGroupItem("HW_SSO_GROUP", "HW_LAST_WRITE_APP", "com.huawei.anyoffice.mail");
            LoginManager.getInstance()
                    .setAdMdmPasswordFlag(getApplicationContext(), false);
            LoginManager.saveLocalTimestamp(System.currentTimeMillis());
            // Clearing both flags means the next gateway failure starts again from the AD password
            // in reloginAfterPasswordChange.
            LoginManager.getInstance().setW3MdmPasswordFlag(
                    getApplicationContext(), false);

        }
    }
    
    private boolean isSsoEnabled() {
        // SSO counts as on only when the application's getDeviceName value is exactly "1".
        return ("1").equals(((AnyMailApplication) getApplication()).getDeviceName());
    }

    /**
     * opens the application details settings page
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 0 ties the return to onActivityResult, which checks storage again.
        startActivityForResult(intent, 0);
    }

    private void jumpToTargetActivity() {
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> jumpToTargetActivity");
        Intent intent;
        //no target intent: jump to the main activity
        if (targetIntent != null) {
            // When no target was set, the main activity class named by the application opens.
            intent = targetIntent;
        } else {
            intent = new Intent();
            intent.setClassName(this.getApplicationContext(), AnyMailApplication.getMainActivityClassName());
        }
        // Written into targetIntent itself, replacing any fromType it carried, then this screen
        // finishes.
        intent.putExtra("fromType", "mailLogin");
        startActivity(intent);
        finish();
    }
    
    private boolean hasFromType(Intent intent) {
        // True only for a non-null intent with a fromType extra; login and guide pages reuse
        // targetIntent only then.
        return intent != null && intent.getStringExtra("fromType") != null;
    }

    private void switchToCfgGuidePage(SettingsMailServerBD mailLoginCfg) {
        
        L.infoWithTag("UI_START", "StartActivity -> onSwitchToCfgGuidePage");
        showGuideViews(mailLoginCfg);
    }
    
    private void jumpToMailLoginPage(SettingsMailServerBD data, int mailLoginErrorCode) {
        
        Intent intent;
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> jump2MailLoginPage");
        // Reusing targetIntent brings its extras to the login page. Its component is saved under
        // componentName before setClassName retargets it; swapping those steps would save the
        // login page instead.
        if (targetIntent != null && hasFromType(targetIntent)) {
            intent = targetIntent;
            intent.putExtra("componentName", targetIntent.getComponent());
        } else {
            intent = new Intent();
        }
        intent.setClassName(getApplicationContext(), "com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity");
        intent.putExtra("mailLoginCfg", data);
        // The page receives the settings, mailLoginFirst false and the error code, and this screen
        // finishes.
        intent.putExtra("mailLoginFirst", false);
        intent.putExtra("mailLoginErrorCode", mailLoginErrorCode);
        startActivity(intent);
        finish();
    }

    private void showGuideViews(final SettingsMailServerBD data) {
        
        L.logWithTag(Log.DEBUG, "UI_START", "StartActivity -> showGuideViews start");
        // Bound to the calling thread's looper; StartGuideActivity opens 300 ms after this call.
        Handler handler = new Handler() {
           
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                Intent intent;
                if (targetIntent != null && hasFromType(targetIntent)) {
                    intent = targetIntent;
                    String fromType = targetIntent.getStringExtra("fromType");
                    L.logTagged("UI_START", "showGuideViews fromType" + fromType);
                    // fromSharedWriteCalendar always records the calendar month screen under
                    // componentName. Other fromType values record targetIntent's own component.
                    if ("fromSharedWriteCalendar".equals(fromType)) {
                        intent.putExtra("componentName", new ComponentName("com.huawei.anyoffice.mail", "com.huawei.anyoffice.mail.activity.CalendarMonthActivity"));
                    } else {
                        intent.putExtra("componentName", targetIntent.getComponent());
                    }
                } else {
                    intent = new Intent();
                }
                // Set after componentName was read, so the saved value is the original target.
                intent.setComponent(new ComponentName(StartActivity.this, StartGuideActivity.class));
                intent.putExtra("mailLoginCfg", data);
                startActivity(intent);
                finish();
            }
        };
        handler.sendEmptyMessageDelayed(0, 300);
    }
    
    @Override
    public Intent getIntent() {
        
        Intent intent = super.getIntent();
        if (intent != null) {
            try {
                // Reading one extra forces the extras bundle to be unparcelled. A RuntimeException
                // from that swaps in an empty Intent, just like a missing intent. Every getIntent
                // call in this class goes through this check.
                intent.getStringExtra("com.huawei.anyoffice.mail");
            } catch (RuntimeException e) {
                L.infoWithTag("UI_START", "intent.getXXXXExtra happen exception");
                intent = new Intent();
            }
        } else {
            intent = new Intent();
        }
        return intent;
    }

    /**
     * CheckViolationCallBack
     */
    public interface CheckViolationCallBack {
    }

    /**
     * StartButtonClickListener
     */
    public interface StartButtonClickListener {
    
        /**
         * onButtonClick
         * @param whichButton whichButton
         */
        void onButtonClick(int whichButton);
    }
    

    /**
     * 从应用设置页返回后检查存储权限
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 0 from openAppSettings is handled. Storage still missing exits the app, and
        // storage granted resumes login routing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                //存储权限被拒绝，退出客户端
                AppUtil.getInstance().exitApp(StartActivity.this);
            } else {
                routeToLogin();
            }
        }
    }
}
