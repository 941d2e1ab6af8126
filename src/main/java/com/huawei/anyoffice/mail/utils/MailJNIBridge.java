/*
 * Connects the app's Java side to native mail code: it wraps native calls for init, login, policy,
 * device binding and factor checks, and receives native push callbacks in pushJNICallback. Pushes
 * are parsed by their msgCode and turned into MessageService notifications, while online,
 * connecting and offline pushes are recorded in messageList and queued on a dedicated
 * network-status thread that merges them and forwards the result to mainThreadHandler, which
 * notifies observers and updates networkFlag. One instance is created through getInstance, which
 * also stores the application in a static field that the static methods read, and initHandler must
 * run before any network-state push arrives. The class also builds the SDK options (watermark,
 * certificates), tracks the write-mail activity for attachment progress, keeps small values in the
 * "versionFlag" preferences and shows several start-up and error dialogs, while mHandler routes
 * start-screen messages to a StartHandleCallback.
 */
package com.huawei.anyoffice.mail.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.CalendarSyncBD;
import com.huawei.anyoffice.mail.bd.CalendarSyncListBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.GatewayAccessInfoBD;
import com.huawei.anyoffice.mail.bd.MailSentFailBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.fragment.ReadMailFragment;
import com.huawei.anyoffice.mail.fragment.settings.FragmentServer;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.service.CalendarMessageInfo;
import com.huawei.anyoffice.mail.service.EmailMessageInfo;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.service.MessageTypeInfo;
import com.huawei.anyoffice.mail.service.ScreenBroadcast;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.SDKContext;
import com.huawei.anyoffice.sdk.SDKContextOption;
import com.huawei.anyoffice.sdk.app.LocalInstall;
import com.huawei.anyoffice.sdk.doc.SecReader;
import com.huawei.anyoffice.sdk.keyspace.DeviceIdInfo;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;
import com.huawei.anyoffice.sdk.ui.ISDKWebViewSSO;
import com.huawei.anyoffice.sdk.ui.WaterMarkView;
import com.huawei.anyoffice.sdk.web.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailJNIBridge {

    public static final int MAIL_LOGIN_FAILED = 1;
    private static final String TAG = "MailJNIBridge -> ";
    public static final int MAIL_LOGIN_SUCCESS = 0;
    public static final int VALUE_CHANG = -5;
    /**
     * Set by the constructor or by setmApp. Every static method that needs a context reads it, so
     * it must be set before native pushes or SDK callbacks arrive.
     */
    private static AnyMailApplication mApp;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     * The static push handlers use it directly, so pushJNICallback needs getInstance to have run
     * first.
     */
    private static volatile MailJNIBridge sInstance;
    private static final long ENABLE_USE_PUBACCOUNT = 1L;
    /**
     * Monitor shared by pushJNICallback and whatever code installs the push callback API. Waiting
     * pushes wake only when notify or notifyAll is called on this object.
     */
    public static final Object obj = new Object();

    /**
     * Holds callbacks keyed by method name through registerCallback. A second registration under
     * the same name replaces the first.
     */
    private static HashMap<String, MailBaseCallback> callbacks =
            new HashMap<String, MailJNIBridge.MailBaseCallback>();
    /**
     * Set to true by an "online" push and to false by "connecting" or "offline". Volatile because
     * pushes arrive on native threads and readers may run on any thread.
     */
    public static volatile boolean onLineFlag;

    public static boolean isOnLineFlag() {
        return onLineFlag;
    }

    public static void setOnLineFlag(boolean onLineFlag) {
        MailJNIBridge.onLineFlag = onLineFlag;
    }

    private boolean gatewaySingleLogin;
    private boolean startFromConsole;
    private boolean startFromkillProcess;
    /**
     * Network status codes that have been pushed but not yet handled, oldest first.
     * pushJNICallback appends a code, the network thread drops the first entry each time it
     * forwards a message, and the first-time merge clears the list. Every access goes through a
     * synchronized method on this instance.
     */
    private List<Integer> messageList = new ArrayList<Integer>();
    /**
     * main thread handler
     */
    private Handler mainThreadHandler = new Handler() {
        // Runs on the looper of the thread that constructed the singleton. That is why the
        // no-argument Handler constructor needs getInstance to be called first on a thread with a
        // looper, normally the main thread. Each message's what is the network status code handed
        // to pushNetWorkStatus.
        @Override
        public void handleMessage(Message msg) {
            pushNetWorkStatus(msg.what);
        }
    };
    /**
     * True until the first "online" push in this process, which then starts SSO login and sets the
     * credentials once.
     */
    private static boolean firstOnLineFlag = true;

    public static void setmApp(AnyMailApplication application) {
        MailJNIBridge.mApp = application;
    }

    /**
     * Private so that getInstance is the only way to create the object. It stores the application
     * statically for the static methods.
     */
    private MailJNIBridge(AnyMailApplication application) {
        setmApp(application);
    }

    /**
     * Background thread whose looper runs networkStatusHandler. It is started by initHandler.
     */
    private HandlerThread networkStatusThread = new HandlerThread("networkStatus");

    /**
     * Null until initHandler has run. pushJNICallback dereferences it for every network-state
     * push.
     */
    private Handler networkStatusHandler;

    //for lock until networkStatusHandler is new
    private ReentrantLock lock = new ReentrantLock();

    private Thread updatePWDThread = null;

    /**
     * Exposes the lock held during the first-time merge on the network thread, so other code can
     * wait until that merge has finished.
     */
    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    /**
     * Creates the singleton on the first call, with a double check inside the class lock. Later
     * calls ignore their argument and return the same instance, so a different application passed
     * later is never stored.
     */
    public static MailJNIBridge getInstance(AnyMailApplication application) {
        if (sInstance == null) {
            synchronized (MailJNIBridge.class) {
                if (sInstance == null) {
                    sInstance = new MailJNIBridge(application);
                }
            }
        }
        return sInstance;
    }

    /**
     * judge by single login state(yes or no)
     */
    public boolean isGatewayAutoLogin() {
        // True only when the gateway policy's auto-login value and the mail settings'
        // remember-password value are both exactly "1". A null value compares unequal and gives
        // false.
        return  "1".equals(SettingsBSImpl.getInstance().getGatewayPolicySettings().getAutoLoginEn())
                && "1".equals(SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag());
    }

    /**
     * check whether AnyOffice is installed
     */
    public void isAnyOfficeInstalled() {
        // Looks up the named package by trying to load its ApplicationInfo. When it exists,
        // MailMainActivity's checking flag is set to true; when NameNotFoundException is thrown,
        // the flag is set to false.
        PackageManager pm = mApp.getPackageManager();
        try {
             pm.getApplicationInfo("com.huawei.svn.hiwork", 0);
             MailMainActivity.setChecking(true);
        }catch (PackageManager.NameNotFoundException e){
            MailMainActivity.setChecking(false);
        }
    }

    /**
     * Starts the network-status thread and builds networkStatusHandler on its looper.
     * HandlerThread.getLooper blocks until the looper is ready, so the null check fails only when
     * the thread has already stopped.
     */
    public void initHandler() {
        networkStatusThread.start();
        if (networkStatusThread.getLooper() != null) {
            networkStatusHandler = new Handler(networkStatusThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    L.infoWithTag("UI_START", TAG + "NET_STATUS handle message:" + msg.what);
                    // The first message handled on this thread merges the burst of statuses pushed
                    // so far into one message. Every later message is forwarded to the main thread
                    // one by one.
                    if (firstTime) {
                        lock.lock();
                        try {
                            // The short sleep, taken while holding the lock, gives pushes that
                            // arrive right after the first one a chance to enter messageList
                            // before the newest code is read.
                            Thread.sleep(50L);
                            firstTime = false;
                            //get network callback
                            Message newMergeMsg = MailJNIBridge.this.getNewestMessage();
                            // Drops every queued online, offline and connecting message, so only
                            // the merged message below is delivered.
                            clearMessageQueue();
                            // Re-adds the merged code so that the else branch's deleteFirst, which
                            // runs when this message is handled, removes a matching entry.
                            sInstance.addMessageCodeIntoList(newMergeMsg.what);
                            newMergeMsg.sendToTarget();
                        } catch (InterruptedException e) {
                            L.infoWithTag("UI_START", TAG + "networkStatusThread throw InterruptedException");
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        // Hands the status to the main-thread handler, then removes the oldest
                        // list entry, which stands for the message just forwarded.
                        mainThreadHandler.sendEmptyMessage(msg.what);
                        sInstance.printMessageList();
                        sInstance.deleteFirst();
                    }
                }
            };
        }
    }

    /**
     * The message targets networkStatusHandler and uses the last code as what. Clearing the list
     * afterwards means the caller must re-add that code if deleteFirst will later run for it.
     */
    public Message getNewestMessage() {
        L.infoWithTag("UI_START", TAG + "NET_STATUS getNewestMessage start");
        Message msgInfo = Message.obtain(getNetworkStatusHandler(), getLastMessageCode());
        clearMessageList();
        return msgInfo;
    }

    /**
     * Reads the most recently added code. The list must not be empty, so at least one push must
     * have been recorded before this is called.
     */
    public synchronized int getLastMessageCode() {
        printMessageList();
        return messageList.get(messageList.size() - 1).intValue();
    }

    /**
     * Removes every occurrence of the code, not just the first one.
     */
    public synchronized void deleteMessageCode(int messageCode) {
        //delete this msg
        Iterator iter = messageList.iterator();
        while (iter.hasNext()) {
            int code = ((Integer)iter.next()).intValue();
            if (code == messageCode) {
                iter.remove();
            }
        }
    }

    /**
     * Removes the oldest entry. The list must hold at least one entry when this is called.
     */
    public synchronized void deleteFirst() {
        //delete this msg
        messageList.remove(0);
    }

    public synchronized void addMessageCodeIntoList(int messageCode) {
        L.infoWithTag("UI_START", TAG + "NET_STATUS addIntoList messageCode:" + messageCode);
        //add to list
        messageList.add(messageCode);
        printMessageList();
    }

    /**
     * Logs the pending codes as a comma-separated list, for example "3, 5, ". It is synchronized
     * so the iteration does not overlap list changes made on other threads.
     */
    public synchronized void printMessageList() {
        StringBuffer buffer = new StringBuffer();
        Iterator iter = messageList.iterator();
        while (iter.hasNext()) {
            buffer.append(((Integer)iter.next()) + ", ");
        }
        L.infoWithTag("UI_START", TAG + "NET_STATUS printMessageList :" + buffer.toString());
    }

    public synchronized void clearMessageList() {
        messageList.clear();
    }

    public Handler getNetworkStatusHandler() {
        return networkStatusHandler;
    }

    public HandlerThread getNetworkStatusThread() {
        return networkStatusThread;
    }

    /**
     * Cleared after the first merge, so the merge in initHandler happens once per handler thread.
     */
    private boolean firstTime = true;

    public Intent getStartIntent() {
        return startIntent;
    }

    public void setStartIntent(Intent startIntent) {
        this.startIntent = startIntent;
    }

    private Intent startIntent;

    /**
     * check(true or false) when start from the console
     */
    public boolean isStartFromConsole() {
        return startFromConsole;
    }

    public void setStartFromConsole(boolean startFromConsole) {
        this.startFromConsole = startFromConsole;
    }

    public boolean isGatewaySingleLogin() {
        return gatewaySingleLogin;
    }

    /**
     * if single login, will set true
     */
    public void setGatewaySingleLogin(boolean gatewaySingleLogin) {
        this.gatewaySingleLogin = gatewaySingleLogin;
    }

    public boolean getStartFromkillProcess() {
        return startFromkillProcess;
    }

    public void setStartFromkillProcess(boolean startFromkillProcess) {
        this.startFromkillProcess = startFromkillProcess;
    }

    public Thread getAutoConnectThread() {
        return autoConnectThread;
    }

    public void setAutoConnectThread(Thread autoConnectThread) {
        this.autoConnectThread = autoConnectThread;
    }

    public void setKillByUser() {
    }

    private Thread autoConnectThread;

    /**
     * Returns the start-screen handler, whose messages are dispatched to the callback set through
     * setStartHandleCallback.
     */
    public Handler getStartHandler() {
        return mHandler;
    }

    /**
     * Replaces any previous callback. Messages handled while it is null are dropped by mHandler.
     */
    public void setStartHandleCallback(StartHandleCallback callback) {
        L.infoWithTag("UI_START", TAG + "setStartHandleCallback new callback");
        mHandleCallback = callback;
    }

    /**
     * Sends the device ID and storage path to native init as JSON, for example
     * {"deviceID":"abc","sdcardPath":"/sdcard"}, and returns the errorCode field of the reply.
     */
    public String mailInit(String deviceId, String sdCardPath) {
        String result = "";
        long nowTime = System.currentTimeMillis();
        JsonObject params = new JsonObject();
        String errorCode = "";
        params.addProperty("deviceID", deviceId);
        params.addProperty("sdcardPath", sdCardPath);
        // The native result must be a JSON object. If parsing fails, errorCode stays empty and
        // only an error is logged.
        result = nativeInit(params.toString());
        try {
            // optString yields an empty string when the reply has no errorCode key.
            errorCode = new JSONObject(result).optString("errorCode");
        } catch (JSONException e) {
            L.logWithLevel(1, "MailJNIBridge mailInit JSONException error.");
        }
        L.logWithTag(3, "UI_START", TAG +  "mailInit result = " + errorCode);
        // Runs on every init, so a change of device country since the last start is detected
        // before the UI shows contact names.
        clearUIDisplayName();
        printMethodTimeToken("mailInit", nowTime);
        return errorCode;
    }

    /**
     * Gathers credentials and gateway addresses into a new GatewayAccessInfoBD.
     */
    public GatewayAccessInfoBD getUserInfo() {
        String loginType = SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType();
        GatewayAccessInfoBD item = new GatewayAccessInfoBD();
        L.infoWithTag("UI_START", TAG + "getUserInfo start loginType = " + loginType );
        // In mode "0" both the name and the password come from the mail server settings. Any other
        // mode, including a null mode, takes only the name from the SDK login agent and leaves the
        // password unset.
        if (loginType != null && loginType.equals("0")) {
            item.setUserName(SettingsBSImpl.getInstance().getMailServerSettings().getUserName());
            item.setPassword(SettingsBSImpl.getInstance().getMailServerSettings().getPassword());
        } else {
            // The user name falls back to an empty string when the login agent or its user info is
            // not available.
            if(LoginAgent.getInstance() != null && LoginAgent.getInstance().getUserInfo() != null){
                item.setUserName(LoginAgent.getInstance().getUserInfo().userName);
            }else{
                L.infoWithTag("UI_START", TAG + "getUserInfo LoginAgent instance or UserInfo is null");
                item.setUserName("");
            }
        }
        // Gateway addresses are copied in every mode.
        item.setIntranetAddress(SettingsBSImpl.getInstance().getGatewaySettings().getIntranetAddress());
        item.setInternetAddress(SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress());
        return item;
    }

    /**
     * init sdk
     */
    public boolean sdkInit() {
        // Prepares process-wide SDK settings before SDKContext.init: the exception address list,
        // the web-view SSO callback, and the public-account flag sent to native code.
        IDeskSSOUtils.applyExceptionAddressList();
        WebApp.setSSOCallback(new ISDKWebViewSSOImplementation(), 26L);
        setPubAccountUsable(ENABLE_USE_PUBACCOUNT);
        // The SDK work path is the app's private data directory built from the package name, for
        // example "/data/data/<package>".
        String workPath = "/data/data/" + mApp.getPackageName();
        long nowTime = System.currentTimeMillis();
        L.logWithTag(3, "UI_START", TAG + "sdkInit start" );
        SDKContext sdkContext = SDKContext.getInstance();
        SDKContextOption option = new SDKContextOption();
        option.setContext(mApp); //it is the mApplication
        option.setWorkPath(workPath);
        // config waterMark
        option.setEnableWaterMark(mApp.isLoggedIn());
        // The watermark uses the application's region as text, its title colour as colour and its
        // tab index as alpha, and only when a user is logged in. generateWaterMarkConfig treats -1
        // as "keep the default" for colour and alpha.
        if (mApp.isLoggedIn()) {
            WaterMarkView.WatermarkConfig wmConfig = generateWaterMarkConfig(mApp.getRegion(),mApp.getTitleColor(),mApp.getTabIndex());
            option.setWaterMarkConfig(wmConfig);
        }
        // config encrypt
        if (!TextUtils.isEmpty(mApp.getCertificate()) && !"0".equals(mApp.getCertificate())) {
            // KMC is enabled only when a certificate value exists and is not "0".
            option.setUseKMC(true);
        } else {
            option.setUseKMC(false);
        }
        // config ca
        addCertsToSdkOption(option);
        //setAutoKeepSDKAliveFlag
        nativeSetSDKAutoKeepAlive();
        // Certificates, the watermark and the keep-alive flag must all be configured before this
        // call, because init reads the option object as it is at this moment.
        boolean sdkInitResult = sdkContext.init(option);
        // These registrations run even when init returned false. The result is only logged and
        // returned to the caller.
        LoginAgent.getInstance().addCustomSetting(mApp.getResources().getString(R.string.diagnosis), "com.huawei.anyoffice.mail.activity.StartDiagnoseActivity");
        L.logWithTag(3, "UI_START", TAG + "sdkInit result = " + sdkInitResult );
        // Subscribes the app's SDK observable to SDK state changes.
        SDKContext.getInstance().addObserver(MyObservable.getInstance().getSdkObservable());
        printMethodTimeToken("doSDKInit", nowTime);
        LoginManager.getInstance().registerMdmListener();
        // For any user name other than "1", the secure reader is told to refuse the listed file
        // extensions.
        if (!"1".equals(mApp.getUserName())){
            String[] filter = {"c", "cpp", "java", "v", "sv", "cs", "brd", "edf", "vqm", "vm", "smd", "prt", "drw", "lay", "gph", "msg", "nsf", "pst"};
            SecReader.setNonsupportFileExtensions(filter);
        }
        L.logWithTag(3, "UI_START", "sdkInitResult ->" + sdkInitResult);
        return sdkInitResult;
    }
    /**
     * Adds each file under the "ca" assets folder to the SDK options as a UTF-8 string.
     */
    private void addCertsToSdkOption(SDKContextOption option) {
        String[] oldCert = null;
        InputStream resIs  = null;
        ByteArrayOutputStream baos = null;
        try{
            // When listing fails, or reading any file fails, the IOException ends the whole loop.
            // Certificates already added stay in the option object.
            oldCert = mApp.getAssets().list("ca");
            if(oldCert != null){
                int len = oldCert.length;
                for (int i = 0; i < len; i++) {
                    String fileName = oldCert[i];
                    // Each file is opened through the class loader at "/assets/ca/<name>", not
                    // through the AssetManager that produced the list.
                    resIs = getClass().getResourceAsStream("/assets/ca/" + fileName);
                    baos = new ByteArrayOutputStream();
                    int byteStr;
                    // Copies the stream one byte at a time into memory before decoding it.
                    while((byteStr = resIs.read()) != -1){
                        baos.write(byteStr);
                    }
                    byte[] data = baos.toByteArray();
                    String content = new String(data,"UTF-8");
                    // Streams are closed inside the loop for each file. The finally block only
                    // closes the streams of the last file opened, or of one left open by an
                    // exception.
                    resIs.close();
                    baos.close();
                    option.addCert(content);
                }
            }
        } catch (IOException e) {
            L.logWithTag(1, "UI_START", e.getMessage());
        }finally{
            if (resIs != null) {
                try {
                    resIs.close();
                } catch (IOException e) {
                    L.logWithTag(1, "UI_START", e.getMessage());
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    L.logWithTag(1, "UI_START", e.getMessage());
                }
            }
        }
}
    /**
     * Starts from the SDK's default watermark for the top activity and replaces only the parts
     * that were supplied. Text is replaced only when it is non-empty.
     */
    private  WaterMarkView.WatermarkConfig generateWaterMarkConfig(String waterMark,int color,int alpha) {
        WaterMarkView.WatermarkConfig config = new WaterMarkView.WatermarkConfig(SuperActivity.getmTopActivity());
        if (!TextUtils.isEmpty(waterMark)) {
            config.setText(waterMark);
        }

        // 默认颜色
        int bgcolor = config.getTextColor();
        // Splits the default text colour into channels so that alpha and RGB can be overridden
        // separately.
        int oAlpha = Color.alpha(bgcolor);
        int oRed = Color.red(bgcolor);
        int oGreen = Color.green(bgcolor);
        int oBlue = Color.blue(bgcolor);
        int newAlpha = oAlpha;
        int newRed = oRed;
        int newGreen = oGreen;
        int newBlue = oBlue;

        // 设置alpha
        if (-1 != alpha) {
            // An alpha of -1 keeps the default alpha. Any other value is used as is and is
            // expected to lie in 0–255, because Color.argb does not clamp it.
            newAlpha = alpha;
        }
        // 设置颜色r g b
        if (-1 != color) {
            // A colour of -1 keeps the default RGB. Because -1 is also the int value of opaque
            // white, white cannot be passed as an override. Only the RGB bytes of the colour are
            // used, never its alpha byte.
            newRed = Color.red(color);
            newGreen = Color.green(color);
            newBlue = Color.blue(color);
        }
        L.logWithTag(3, "Sdkinit", " newColor: "  + "alpha="+newAlpha+", red="+newRed
                + ", green=" + newGreen + ", blue="+newBlue );
        // Example: default 0x80112233, alpha 200 and colour 0xFF336699 combine to argb(200, 0x33,
        // 0x66, 0x99), which is 0xC8336699.
        config.setTextColor(Color.argb(newAlpha, newRed, newGreen, newBlue));

        return config;
    }

    /**
     * init config
     */
    public void mailConfigInit() {
        // Loads all settings into the SettingsBSImpl singleton so that later getters return stored
        // values.
        SettingsBSImpl.getInstance().loadSettings();
        // the settings contain the mail password, so they are not logged
        L.logTrace("UI_START", TAG + "mailConfigInit");

    }

    /**
     * Set log level
     */
    public void setLogLevel(String level) {
        // Wraps the level as {"logLevel": level} and passes it to the native logger. Any string is
        // forwarded without checks.
        L.infoWithTag(TAG, "level = " + level);
        JsonObject levelParam = new JsonObject();
        levelParam.addProperty("logLevel", level);
        // The native return value is discarded.
        nativeSetLogLevel(new Gson().toJson(levelParam));
    }

    /**
     * update Mail pwd
     */
    public String updateMailPWD(String pwd) {
        // Sends the new password as {"password": pwd} to the settings layer and returns the
        // errorCode it reports.
        L.infoWithTag("UI_START", TAG + "updateMailPWD start");
        // Stays "1" when the reply cannot be parsed. It becomes an empty string when the reply
        // parses but has no errorCode.
        String errorCode = "1";
        JsonObject parameter = new JsonObject();
        parameter.addProperty("password", pwd);
        String  updatePwdInfo = SettingsBSImpl.getInstance().updateMailPassword(parameter.toString());
        try {
            errorCode = new JSONObject(updatePwdInfo).optString("errorCode");
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", TAG + "updateMailPWD throws JSONException");
        }
        L.infoWithTag("UI_START", TAG + "updateMailPWD errorCode = " + errorCode);
        return errorCode;
    }

    /**
     * get app policy about single login
     */
    public String getAppPolicy() {
        // Returns the raw native policy string without parsing. Callers such as LoginManager
        // extract fields from it.
        String result = "";
        L.infoWithTag("UI_START", TAG + "getAppPolicy start");
        long nowTime = System.currentTimeMillis();
        result = nativeGetAppPolicy();
        L.logTrace("UI_START", TAG + "getAppPolicy return: " + result);
        printMethodTimeToken("getAppPolicy", nowTime);
        return result;
    }

    /**
     * Takes a snapshot of the current gateway account name. Only the user name is filled, so later
     * code can compare it with a new login.
     */
    public void setOldAccessInfo() {
        GatewayAccessInfoBD oldAccessInfo = new GatewayAccessInfoBD();
        oldAccessInfo.setUserName(SettingsBSImpl.getInstance().getGatewaySettings().getGatewayAccount());
        this.oldAccessInfo = oldAccessInfo;
    }

    public GatewayAccessInfoBD getOldAccessInfo() {
        return oldAccessInfo;
    }

    public GatewayAccessInfoBD getAccessInfoFromConsole() {
        return accessInfoFromConsole;
    }

    public void setAccessInfoFromConsole(GatewayAccessInfoBD accessInfoFromConsole) {
        this.accessInfoFromConsole = accessInfoFromConsole;
    }

    private GatewayAccessInfoBD oldAccessInfo;
    private GatewayAccessInfoBD accessInfoFromConsole;

    public void printMethodTimeToken(String method, long nowTime) {
        // Elapsed time is logged in seconds as a float, for example a 1500 ms call logs "1.5".
        String logInfo = method + " take time: " + (System.currentTimeMillis() - nowTime) / 1000f;
        L.logWithTag(3, "UI_START", TAG + logInfo);
    }


    /**
     * Serialises the server settings to JSON, adds the login mode, passes them to native login and
     * returns the errorCode from the reply. The server type must not be null.
     */
    public String mailLogin(SettingsMailServerBD mailServerInfo) {
        String result = null;
        L.infoWithTag("UI_START", TAG + "mailLogin start");
        long nowTime = System.currentTimeMillis();
        // For server type "0" the EAS traveler field is cleared before serialisation, so it does
        // not appear in the JSON.
        if (mailServerInfo.getServerType().equals("0")) {
            mailServerInfo.setEasTraveler(null);
        }
        Gson gsonInfo = new Gson();
        JSONObject jObj = null;
        try {
            // The password is decrypted in place before Gson serialises the object, so the native
            // layer receives it decrypted. clearPassWord runs further down.
            mailServerInfo.decryptPassWord();
            jObj = new JSONObject(gsonInfo.toJson(mailServerInfo));
            // The login mode is taken from the common settings, not from the argument.
            jObj.put("loginModeType", SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType());
        } catch (JSONException e) {
            L.logWithLevel(1, TAG +  " JSONException happened");
        }if (null != jObj) {
            String param = jObj.toString();
            L.infoWithTag("UI_START", TAG + "mailLogin nativeMailLogin");
            // Native login runs only when the JSON was built. After a JSONException, result stays
            // null.
            result = nativeMailLogin(param);
        }if (!TextUtils.isEmpty(mailServerInfo.getPassword())) {
            mailServerInfo.clearPassWord();
        }
        L.infoWithTag("UI_START", TAG + "mailLogin result: " + result);
        printMethodTimeToken("mailLogin", nowTime);
        // Gson returns null for a null result string, and the code then falls back to "1".
        BasicBD loginResult = gsonInfo.fromJson(result, BasicBD.class);
        String errorCode = "1";
        if (null != loginResult) {
            errorCode = loginResult.getErrorCode();
        }
        return errorCode;
    }

    /**
     * Works out the mode from the current credentials and stores it. The settings layer's result
     * is returned unchanged.
     */
    public String saveLoginModeType() {
        String newType = getNewLoginModeType();
        return SettingsBSImpl.getInstance().saveLoginModeType(newType);
    }

    public String getLoginModeType() {
        return SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType();
    }

    /**
     * Chooses mode "0" when the SDK login user's name and password both equal the mail server's,
     * and "1" otherwise. A null mail name or password gives "1".
     */
    private String getNewLoginModeType() {
        L.infoWithTag("UI_START", TAG +  "getNewLoginModeType start");
        String newLoginModeType = "";
        String w3UserName = "";
        String w3UserPwd = "";
        LoginParam.UserInfo userInfo = LoginAgent.getInstance().getUserInfo();
        if (userInfo != null) {
            if (userInfo.userName != null) {
                w3UserName = userInfo.userName;
            }
            if (userInfo.password != null) {
                w3UserPwd = userInfo.password;
            }
        }
        String mailUserName = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
        String mailPwd = SettingsBSImpl.getInstance().getMailServerSettings().getPassword();
        // The comparison is exact and case-sensitive. For example, a name differing only in letter
        // case yields "1".
        if (w3UserName.equals(mailUserName) && w3UserPwd.equals(mailPwd)) {
            newLoginModeType = "0";
        } else {
            newLoginModeType = "1";
        }
        L.infoWithTag("UI_START", TAG + "getNewLoginModeType end newLoginModeType = " + newLoginModeType);
        return newLoginModeType;
    }

    /**
     * Reloads the settings and reads "password" from the returned JSON. It returns an empty string
     * when the key is absent and null when the JSON cannot be parsed.
     */
    public String getMailPwd() {
        String mailPwd = null;
        String config = SettingsBSImpl.getInstance().loadSettings();
        try {
            JSONObject oj = new JSONObject(config);
            mailPwd = oj.optString("password");
        } catch (JSONException e) {
            L.logWithLevel(1, "get mailPwd error");
        }
        return mailPwd;
    }
    //mail pwd handle disable
    private static int mailValueFlag = 0;

    /**
     * While the value stays 0, pushJNICallback ignores "authenticationFailed" pushes.
     * doUpdateMailPWDInternal sets it to 1.
     */
    public static void setMailPWDFlag(int mailPWDFlag) {
        mailValueFlag = mailPWDFlag;
    }
    /**
     * update mail password when the gateway password changed
     */
    public  synchronized void doUpdateMailPWDInternal() {
        // Synchronized on the instance so that two password checks cannot interleave. A null login
        // mode starts services through AppUtil with the kill flag set, instead of updating the
        // password.
        String loginType = SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType();
        L.infoWithTag("UI_START", TAG +  "doUpdateMailPWDInternal start" + " loginModeType = " + loginType);
        if (loginType == null) {
            L.infoWithTag("UI_START", TAG +  "doUpdateMailPWDInternal loginModeType is null so need to exit app");
            AppUtil.getInstance().startServicesAndMaybeKill(mApp, true);
        } else {
            // Only mode "0", where the mail credentials follow the SDK login, copies a changed SDK
            // password into the mail settings. For any non-null mode the method then sets the
            // password-handling flag to 1, which re-enables authenticationFailed prompts.
            if (loginType.equals("0")) {
                boolean fl = isGatewayPWDChange();
                L.infoWithTag("UI_START", TAG +  "doUpdateMailPWDInternal" + " isGatewayPWDChange = " + fl);
                if (fl) {
                    LoginParam.UserInfo userinfo = LoginAgent.getInstance().getUserInfo();
                    if (userinfo != null && userinfo.password != null) {
                        updateMailPWD(userinfo.password);
                    }
                }
            }
            //mail pwd handle disable
            setMailPWDFlag(1);

            L.infoWithTag("UI_START", TAG +  "doUpdateMailPWDInternal end");
        }
    }

    /**
     * True only when the mail user name equals the SDK user name and the stored mail password
     * differs from the SDK password.
     */
    public boolean isGatewayPWDChange() {
        L.infoWithTag("UI_START", TAG +  "UPDATE_PWD isGatewayPWDChange start");
        boolean fl = false;
        String mailUserName = null;
        String mailPwd = null;
        String W3UserName = "";
        String W3UserPwd = "";
        mailUserName = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
        mailPwd = getMailPwd();
        LoginParam.UserInfo userInfo = LoginAgent.getInstance().getUserInfo();
        if (userInfo != null) {
            W3UserName = userInfo.userName;
            W3UserPwd = userInfo.password;
        }
        // When the SDK has no user info, the SDK names stay empty. A non-null mail name that does
        // not match then keeps the result false.
        if (mailUserName != null && mailPwd != null && mailUserName.equals(W3UserName) && !mailPwd.equals(W3UserPwd)) {
            fl = true;
        }
        return fl;
    }

    /**
     * push message
     */
    public static void pushJNICallback(String param) {
        // Every push is handled while holding obj, so pushes from several native threads are
        // processed one at a time.
        synchronized (obj) {
            // Blocks until the push callback API exists. Whoever installs it must call notify or
            // notifyAll on obj, or this thread waits forever.
            while (null == MessageService.getPushCallbackApi()) {
                try {
                    L.infoWithTag(TAG, "MailJNIBridge->pushJNICallback current thread wait");
                    obj.wait();
                } catch (InterruptedException e) {
                    L.infoWithTag(TAG, "MailJNIBridge->pushJNICallback InterruptedException");
                    // If interrupted while waiting, the push is dropped without being processed.
                    return;
                }
            }
            try {
                // A param without "msgCode", or that is not valid JSON, ends in the JSONException
                // catch below and is ignored. Unknown codes fall through every branch with no
                // effect.
                JSONObject jObj = new JSONObject(param);
                String msgCode = jObj.getString("msgCode");
                L.logWithLevel(3, TAG + "pushJNICallback msgCode = " + msgCode );
                MessageTypeInfo type = new MessageTypeInfo();
                //Mail send success
                if ("mailSendSuccess".equals(msgCode)) {
                    // Each simple push sets a message type and calls notifyMessage. The first
                    // argument is the numeric category passed to the callback API.
                    type.setMessageType(3);
                    MessageService.getPushCallbackApi().notifyMessage(1, type, 0);
                //new mail arrived
                } else if ("newmail".equals(msgCode)) {
                    // New-mail and new-schedule notices are skipped while a local install is in
                    // progress.
                    if (!LocalInstall.isStartInstall()) {
                        pushNewMail(jObj);
                    }
                    //outbox msg sent fail
                } else if ("outboxBackgroundSendFailed".equals(msgCode)) {
                    pushMailSentFailedNotify(jObj);
                    //mail box is full
                } else if ("mailBoxFull".equals(msgCode.trim())) {
                    // Only this branch trims msgCode before comparing, so surrounding whitespace
                    // is tolerated just for "mailBoxFull".
                    pushMailSentFailedNotify(jObj);
                } else if ("updateCalendarWidgetList".equals(msgCode)) {
                    type.setMessageType(2);
                    MessageService.getPushCallbackApi().notifyMessage(2, type, 0);
                    //new android calendar arrived
                } else if ("newSchedule".equals(msgCode)) {
                    if (!LocalInstall.isStartInstall()) {
                        pushNewSchedule(jObj);
                    }
                    //mail updated
                } else if ("updatemail".equals(msgCode)) {
                    pushUpdateDelMail(jObj, 5);
                    //mail refreshed
                } else if ("mailRefresh".equals(msgCode)) {
                    // Collects the refreshed folder entries and tells the main fragment which
                    // folders are done. Each item is cast to String.
                    JSONArray jsonArray = jObj.getJSONArray("items");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            list.add((String) jsonArray.get(i));
                        } catch (JSONException e) {
                            L.logWithLevel(1, "MailJNIBridge -> JSONException happened when add JSONArray");
                        }
                    }
                    // Called even when some items failed and were skipped.
                    MailMainFragment.markFoldersRefreshed(list);
                    //refresh folder list
                } else if ("refreshFolderList".equals(msgCode)) {
                    type.setMessageType(8);
                    MessageService.getPushCallbackApi().notifyMessage(1, type, 0);
                    //mail delete
                } else if ("delmail".equals(msgCode)) {
                    pushUpdateDelMail(jObj, 4);
                    //contact sync from mail
                } else if ("syncContact".equals(msgCode)) {
                    type.setMessageType(1);
                    MessageService.getPushCallbackApi().notifyMessage(4, type, 0);
                    // Contacts are exported to the phone only when the user state is "1".
                    if ("1".equals(AnyMailApplication.getUserState())) {
                        ContactUtils.getInstanceWithContext(mApp.getApplicationContext()).exportContactToPhone();
                    }
                //network connection message
                } else if ("online".equals(msgCode)) {
                    //set online flag
                    onLineFlag = true;
                    // A push without "orgNetStatus" counts as already online, so the reconnect
                    // steps below are skipped.
                    String orgNetStauts = "online";
                    if (jObj.has("orgNetStatus")) {
                        orgNetStauts = jObj.getString("orgNetStatus");
                    }
                    //from offline to online state,show sync contact msg
                    if (!"online".equals(orgNetStauts)) {
                        // On a change from a non-online state to online, the notice is shown only
                        // when the last screen action seen was screen-on. The mail detail reload
                        // and the contact refresh happen either way.
                        type.setMessageType(9);
                        if (Intent.ACTION_SCREEN_ON.equals(ScreenBroadcast.getScreenAction())) {
                            MessageService.getPushCallbackApi().notifyMessage(1, type, 0);
                        }
                        ReadMailFragment.reloadMailDetail();
                        // A non-"0" last error code starts a background fetch of the sync contact.
                        if (!AccountUtil.getLastErrorCode().equals("0")) {
                            new GetUserBDThread().start();
                        }
                    }
                    // The next three steps are the same for every network-state push: record the
                    // code, remove every queued handler message whose code is in messageList, and
                    // send the new one. Only the latest status is then waiting on the network
                    // thread.
                    MailMainFragment.setEditModeDisabled(false);
                    sInstance.addMessageCodeIntoList(Constant.NET_WORK_ONLINE);
                    sInstance.removeMessage();
                    // sendEmptyMessage returns false when the handler's looper cannot accept
                    // messages. initHandler is then called and the send retried once.
                    if (!sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_ONLINE)) {
                        sInstance.initHandler();
                        sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_ONLINE);
                    }
                    // Runs once per process: performs SSO login and stores the user's credentials
                    // read from the key-space group.
                    if (firstOnLineFlag) {
                        L.infoWithTag(TAG, "MailJNIBridge -> pushJNICallback w3LoginSSO");
                        firstOnLineFlag = false;
                        LoginParam.UserInfo userInfo = LoginAgent.getInstance().getUserInfo();
                        if (userInfo != null) {
                            IDeskSSOUtils.loginW3SSO(mApp.getApplicationContext(), "");
                            IDeskSSOUtils.setCredentials(userInfo.userName,KeySpace.getGroupItem("HW_SSO_GROUP", "HW_W3_MDM_PASSWORD"),KeySpace.getGroupItem("HW_SSO_GROUP", "HW_AD_MDM_PASSWORD"));
                        }
                    }
                } else if ("connecting".equals(msgCode)) {
                    // isLoseConnect consumes a one-shot flag. When it is set, this single
                    // "connecting" push is ignored entirely and the flag resets.
                    if (isLoseConnect()) {
                        return;
                    }
                    //set online flag to false
                    onLineFlag = false;
                    // Queued in the same way as "online", so a later push replaces this one if
                    // both are still pending.
                    sInstance.addMessageCodeIntoList(Constant.NET_WORK_CONNECTING);
                    sInstance.removeMessage();
                        if (!sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_CONNECTING)) {
                            sInstance.initHandler();
                            sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_CONNECTING);
                        }

                    MailMainFragment.setEditModeDisabled(false);

                } else if ("offline".equals(msgCode)) {
                    //set online flag to false
                    onLineFlag = false;
                    // getString throws when "errorCode" is missing. The push is then dropped
                    // before the offline status is recorded or queued.
                    String errorCode = jObj.getString("errorCode");
                    sInstance.addMessageCodeIntoList(Constant.NET_WORK_OFFLINE);
                    sInstance.removeMessage();
                    if (!sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_OFFLINE)) {
                        sInstance.initHandler();
                        sInstance.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_OFFLINE);
                    }
                    MailMainFragment.setEditModeDisabled(false);

                    //start change security configuration
                    if ("-23".equals(errorCode)&& true == mApp.isRememberPassword()) {
                        // Error code "-23" triggers the type 14 notice, and only when the password
                        // is remembered.
                        L.logWithTag(3, "UI_START","verification change");
                        type.setMessageType(14);
                        MessageService.getPushCallbackApi().notifyMessage(1, type, 0);
                    }
                } else if ("authenticationFailed".equals(msgCode)) {
                    // No password prompt is raised while the multi-factor dialog is showing.
                    if(LoginManager.getInstance().isMultiFactorShowing()) {
                        L.infoWithTag("UI_START", TAG +  "do mail login, donot show pwdChange dialog");
                    }else{

                        L.infoWithTag("UI_START", TAG +  "UPDATE_PWD" + " mail push pwdChange");
                        //mail pwd handle disable
                        if(mailValueFlag == 0) {
                            // Prompts stay suppressed until setMailPWDFlag(1) has been called.
                            L.infoWithTag("UI_START", TAG +  "UPDATE_PWD" + " FLAG_MAIL_PWD_HANDLE_DISABLE");
                            return;
                        }
                        type.setMessageType(10);
                        MessageService.getPushCallbackApi().notifyMessage(1, type, 0);
                    }
                }else if("userNotFound".equals(msgCode)){
                    // Uses the same message type as a failed authentication, but without the
                    // multi-factor or flag checks.
                    L.infoWithTag("UI_START", TAG +  "mail push user not found");
                    type.setMessageType(10);
                    MessageService.getPushCallbackApi().notifyMessage(1, type, 0);

                } else if ("calendarSyncList".equals(msgCode)) {
                    // Export permission is checked before parsing and again after, so a permission
                    // lost while items are parsed stops the export.
                    CalendarContractUtil calendarContractUtil = CalendarContractUtil.getInstance(mApp.getApplicationContext());
                    //the priority of native calendar is not ok ,just return
                    if (!calendarContractUtil.canExport()) {
                        L.infoWithTag("UI_CALENDAR", TAG +  "pushJNIBridge calendarSyncList can not be exported");
                        return;
                    }
                    //if item count is empty,return
                    String calendarSyncCount = jObj.optString("count");
                    L.infoWithTag("UI_CALENDAR", TAG +  "pushJNIBridge calendarSyncCount = " + calendarSyncCount );
                    // A missing or empty "count" stops processing before the items are read.
                    if (TextUtils.isEmpty(calendarSyncCount)) {
                        return;
                    }
                    CalendarSyncListBD calendarSyncListBD = new CalendarSyncListBD();
                    calendarSyncListBD.setCount(calendarSyncCount);
                    Gson mGson = new Gson();
                    // Items that cannot be parsed into CalendarSyncBD are skipped one by one, and
                    // the rest are still exported.
                    JSONArray itemsArray = jObj.optJSONArray("items");
                    if (itemsArray != null) {
                        List<CalendarSyncBD> calendarSyncBDList = new ArrayList<CalendarSyncBD>();
                        int count = itemsArray.length();
                        for (int i = 0; i < count; i++) {
                            Object object = itemsArray.opt(i);
                            if (object != null) {
                                CalendarSyncBD bd;
                                try {
                                    bd = mGson.fromJson(object.toString(), CalendarSyncBD.class);
                                    calendarSyncBDList.add(bd);
                                } catch (JsonSyntaxException e) {
                                    L.infoWithTag("UI_CALENDAR", TAG +  "pushJNIBridge calendarSyncList throw JsonSyntaxException");
                                }
                            }
                        }
                        L.infoWithTag("UI_CALENDAR", TAG +  "pushJNIBridge calendarSyncList calendarSyncBDList size = " + calendarSyncBDList.size());
                        calendarSyncListBD.setItems(calendarSyncBDList);
                        //the priority of native calendar is not ok ,just return
                        if (!calendarContractUtil.canExport()) {
                            return;
                        }
                        // Receives the count exactly as the push gave it, together with the items
                        // that parsed.
                        calendarContractUtil.handleCalendarSyncList(calendarSyncListBD);
                    } else {
                        L.infoWithTag("UI_CALENDAR", TAG +  "pushJNIBridge calendarSyncList itemsArray is null");
                    }
                } else if("updateNativeCalendarList".equals(msgCode)){
                    // Exports calendars again with the argument false.
                    CalendarContractUtil.getInstance(MailJNIBridge.mApp).exportCalendar(false);
                } else if("updateMailSender".equals(msgCode)){
                    // Sender updates are also skipped during a local install.
                    if(!LocalInstall.isStartInstall()){
                        pushMailSenderUpdate(jObj);
                    }
                }
            } catch (JSONException e) {
                // The exception message is not logged, so a malformed push leaves only this tag in
                // the log.
                L.infoWithTag("UI_START", TAG +  "JSONException");
            }
        }
    }
    /**
     * Removes from the network-status queue every pending message whose code appears in
     * messageList. Callers then send the newest code.
     */
    private synchronized void removeMessage(){
        Iterator iter = messageList.iterator();
        while (iter.hasNext()) {
            int code = ((Integer)iter.next()).intValue();
            sInstance.getNetworkStatusHandler().removeMessages(code);
        }
    }
    /**
     * Static synchronized, so it locks the class, not the instance that guards messageList. It
     * removes only the three network-state codes.
     */
    private static synchronized void clearMessageQueue() {
        sInstance.getNetworkStatusHandler().removeMessages(Constant.NET_WORK_ONLINE);
        sInstance.getNetworkStatusHandler().removeMessages(Constant.NET_WORK_OFFLINE);
        sInstance.getNetworkStatusHandler().removeMessages(Constant.NET_WORK_CONNECTING);
    }

    /**
     * Holds the last status applied by pushNetWorkStatus and starts as online.
     */
    public int getNetworkFlag() {
        return networkFlag;
    }

    public void setNetworkFlag(int networkFlag) {
        this.networkFlag = networkFlag;
    }

    private volatile int networkFlag = Constant.NET_WORK_ONLINE;
    /**
     * Runs on the main thread for each forwarded status. Only non-online statuses are sent to the
     * tracker, as "connecting" or as "offline" for any other code.
     */
    private void pushNetWorkStatus(int status) {
        L.infoWithTag("UI_START", TAG + "pushNetWorkStatus(status " + status + ")");
        if (status != Constant.NET_WORK_ONLINE) {
            String msg = null;
            if (status == Constant.NET_WORK_CONNECTING) {
                msg = "connecting";
            } else {
                msg = "offline";
            }
            TrackerSendUtil.getInstance().sendTracker("pushNetWorkStatus", "AnyMail", msg, null);
        }
        // Observers are notified before networkFlag changes, so getNetworkFlag still returns the
        // previous status while they run.
        MyObservable.getInstance().notifyState(status);
        networkFlag = status;
    }

    private static void pushMailSenderUpdate(JSONObject jObj){
        if(jObj == null) {
            L.logWithTag(1, "UI_NOTIFY", "null input");
        } else {
            MessageTypeInfo msgTypeInfo = new MessageTypeInfo();
            msgTypeInfo.setMessageType(13);
            EmailMessageInfo info = new EmailMessageInfo();
            // A missing "senderEmail" gives an empty sender address.
            String address = jObj.optString("senderEmail");
            L.logWithTag(3, "UI_NOTIFY",TAG + "pushMailSenderUpdate SenderUpdate");
            info.setSender(address);
            MessageService.getPushCallbackApi().notifyMessage(1, msgTypeInfo, info);
        }
    }
    /*
    *push new mail msg
    **/
    private static void pushNewMail(JSONObject jObj) throws JSONException {
        // A missing "newMailCount" counts as one new mail.
        MessageTypeInfo msgTypeInfo = new MessageTypeInfo();
        msgTypeInfo.setMessageType(1);
        EmailMessageInfo info = new EmailMessageInfo();
        // Other missing fields become empty strings through optString, so this method never throws
        // on absent keys.
        int newMailCount = jObj.optInt("newMailCount", 1);
        String folderPath = jObj.optString("folderPath");
        L.logWithTag(3, "UI_NOTIFY",TAG + "pushNewMail newMailCount = " + newMailCount + " folderPath = " + folderPath);
        info.setMessageType(newMailCount);
        info.setSubject(folderPath);
        info.setSender(jObj.optString("from"));
        info.setFolderPath(jObj.optString("subject"));
        MessageService.getPushCallbackApi().notifyMessage(1, msgTypeInfo, info);
    }

    /**
     * mail updated or mail deleted msg
     * @param jObj, mail info
     * @param action ,5 for mail reload or 4 for mail delete
     * @throws JSONException
     */
    private static void pushUpdateDelMail(JSONObject jObj, int action) throws JSONException {
        // The action becomes the message type. The Javadoc gives 5 for update and 4 for delete, as
        // pushJNICallback passes them.
        MessageTypeInfo msgTypeInfo = new MessageTypeInfo();
        msgTypeInfo.setMessageType(action);
        EmailMessageInfo info = new EmailMessageInfo();
        // getString throws when "folderPath" is missing. The exception reaches pushJNICallback's
        // catch and no notice is sent.
        L.infoWithTag("MailJNIBridge", "MailJNIBridge folderPath = " + jObj.getString("folderPath"));
        info.setSubject(jObj.getString("folderPath"));
        MessageService.getPushCallbackApi().notifyMessage(1, msgTypeInfo, info);
    }

    /**
     *push JNI callback to notify UI that mail send fail
     * @param jObj, which contains total count of unsent mail
     */
    private static void pushMailSentFailedNotify(JSONObject jObj) {
        // With "totalcount" a category 11 notice carries the count. Without it a category 12
        // notice is sent with no payload.
        if (jObj != null) {
            if (jObj.has("totalcount")) {
                int unSentCount = 0;
                try {
                    // A non-integer "totalcount" drops the notice entirely instead of falling back
                    // to category 12.
                    unSentCount = jObj.getInt("totalcount");
                    L.infoWithTag("MailSentFail", "MailJNIBridge->pushMailSentFailedNotify unsentMailCount = " + unSentCount);
                } catch (JSONException e) {
                    L.infoWithTag("MailSentFail", "MailJNIBridge->pushMailSentFailedNotify JSONException");
                    return;
                }
                MailSentFailBD item = new MailSentFailBD();
                item.setTotalcount(unSentCount);
                MessageService.getPushCallbackApi().notifyMessage(11, null, item);
            } else {
                MessageService.getPushCallbackApi().notifyMessage(12, null, null);
            }
        } else {
            L.infoWithTag(TAG,"MailJNIBridge->pushMailSentFailedNotify jObject is null");
        }
    }

    /**
     *push new schedule msg
     * @param jObj
     * @throws JSONException
     */
    private static void pushNewSchedule(JSONObject jObj) throws JSONException {
        // Sends one category 2 notice per schedule item. Missing "items" throws before any notice
        // is sent.
        JSONArray jsonArray = jObj.getJSONArray("items");
        for (int i = 0; i < jsonArray.length(); i++) {
            MessageTypeInfo msgTypeInfo = new MessageTypeInfo();
            msgTypeInfo.setMessageType(1);
            JSONObject item = jsonArray.getJSONObject(i);
            CalendarMessageInfo info = new CalendarMessageInfo();
            info.setLocation(item.getString("id"));
            info.setSubject(item.getString("subject"));
            String organizer = "";
            // "location" is optional and defaults to empty. "id", "subject", "start" and "end" are
            // required. If one is missing, the loop stops there and earlier items have already
            // been notified.
            if (item.has("location")) {
                organizer = item.getString("location");
            }
            info.setOrganizer(organizer);
            info.setStartTime(item.getString("start"));
            info.setEndTime(item.getString("end"));
            MessageService.getPushCallbackApi().notifyMessage(2, msgTypeInfo, info);
        }
    }

    /**
     * Routes an attachment download progress update to whichever screen currently shows
     * attachments. The read-mail screen wins when its attachment grid is visible.
     */
    public static void attachmentSizeChanged(String mailId, String attachmentId, long curSize, String attName) {
        L.infoWithTag("UI_MAIL_WR", TAG + "attachmentSizeChanged mailId = " + mailId + " attachId = " +
                attachmentId + " currentSize = " + curSize + " fileName = *** thread id = " + Thread.currentThread().getId());
        ReadMailFragment readMailFragment = null;
        // Phones look up the fragment through ReadMailActivity and tablets through the main
        // fragment.
        if (MailMainActivity.isPhone()) {// Mobile
            readMailFragment = ReadMailActivity.initScreenInfo();
        } else {// Tablet
            readMailFragment = MailMainFragment.getReadMailFragment();
        }
        //if current activity is read mail activity or fragment
        if (readMailFragment != null && readMailFragment.getAttachmentGridView() != null && readMailFragment.getAttachmentGridView().isShown()) {
            L.infoWithTag("UI_MAIL_WR", TAG + "attachmentSizeChanged current is read mail");
            readMailFragment.updateAttachmentProgress(mailId, attachmentId, curSize, attName);
        } else if (writeMailActivity != null && writeMailActivity.showProtocolChangedDialog() != null && writeMailActivity.showProtocolChangedDialog().isShown()) {
            L.infoWithTag("UI_MAIL_WR", TAG + "attachmentSizeChanged current is write mail");
            synchronized (writeMailLock) {
                //finish() and attachmentSizeChanged() method may be called in two threads
                if (null != writeMailActivity) {
                    writeMailActivity.postAttachmentSizeUpdate(mailId, attachmentId, curSize, attName);
                } else {
                    L.infoWithTag("UI_MAIL_WR", "MailJNIBridge->attachmentSizeChanged write mail activity is destroyed so you can not update attachment size");
                }

            }
        } else {
            L.infoWithTag("UI_MAIL_WR", "current activity is not read or write mail activity.");
        }
    }

    public static void messageCodeJNICallback(int msgCode) {
    }

    /**
     * write mail activity
     */
    private static WriteMailActivity writeMailActivity;

    /**
     * write mail lock
     */
    private static Object writeMailLock = new Object();

    /**
     * Every write or clear of writeMailActivity goes through writeMailLock, matching the check in
     * attachmentSizeChanged.
     */
    public static void setWriteMailActivity(WriteMailActivity curWriteMailActivity) {
        synchronized (writeMailLock) {
            MailJNIBridge.writeMailActivity = curWriteMailActivity;
        }
    }

    /**
     * Clears the tracked activity. The nested lock is harmless because Java monitors are
     * reentrant.
     */
    public void destroyWriteMailActivity() {
        synchronized (writeMailLock) {
            setWriteMailActivity(null);
        }
    }

    public interface MailBaseCallback {
    }

    public interface MailCallback extends MailBaseCallback {

    }

    private native String nativeInit(String param);

    /**
     * Static map shared by all instances. It is a plain HashMap with no locking.
     */
    public void registerCallback(String method, MailBaseCallback cl) {
        callbacks.put(method, cl);
    }

    private SharedPreferences mFirstInstallPrefs;
    /**
     * check if this is the first time to run new version
     */
    public boolean isFirstRunCurrentVersion() {
        // Compares the stored "versionName" with the installed version name. On a mismatch it
        // stores the current name, so true is returned only on the first call after each version
        // change.
        boolean isFirstRunCurrentVersion = false;
        mFirstInstallPrefs = mApp.getSharedPreferences(
                "versionFlag", 0);
        String localVersionName = mFirstInstallPrefs.getString("versionName",
                "");
        String currentVerisonName = getCurrentVerisonName();
        // commit writes synchronously, so a second call in the same run already sees the new
        // version.
        if (!localVersionName.equals(currentVerisonName)) {
            mFirstInstallPrefs.edit().putString("versionName",
                    currentVerisonName).commit();
            isFirstRunCurrentVersion = true;
        }
        return isFirstRunCurrentVersion;
    }

    /**
     * Uses the same "versionFlag" preferences file as the version check, so keys such as
     * "shortcutFlag" and "language" share it with "versionName".
     */
    public void saveValue(String key, String value) {
        SharedPreferences mFirstInstallPrefs = mApp.getSharedPreferences(
                "versionFlag", 0);
        mFirstInstallPrefs.edit().putString(key,
                value).commit();
    }

    /**
     * Returns def when the key has never been saved.
     */
    public String getValue(String key, String def) {
        SharedPreferences mFirstInstallPrefs = mApp.getSharedPreferences(
                "versionFlag", 0);
        return mFirstInstallPrefs.getString(key,def);
    }
    /**
     * True only when the policy value is exactly "1". The value must not be null.
     */
    public boolean isOfflineLoginEn() {
        return SettingsBSImpl.getInstance().getGatewayPolicySettings().getOfflineLoginEn().equals("1");
    }

    /**
     * modify auto login setting
     * @param mode
     */
    public void saveAutoLogin(LoginParam.AutoLoginType mode){
        // Maps the enum to a stored flag: disable gives "0", enable gives "1", and any other type
        // also gives "0".
        L.infoWithTag("UI_START", TAG +  "saveAutoLogin start");
        String autoLoginFlag = "0";
        if (mode.getType() == LoginParam.AutoLoginType.auto_login_disable.getType()) {
            autoLoginFlag = "0";
        }else if (mode.getType() == LoginParam.AutoLoginType.auto_login_enable.getType()) {
            autoLoginFlag = "1";
        }
        SettingsBSImpl.getInstance().saveAutoLogin(autoLoginFlag);
        L.infoWithTag("UI_START", TAG +  "saveAutoLogin end");
    }

    /**
     * Stores the flag string as given, without checking it.
     */
    public void saveAutoLogin(String autoLoginFlag){
        SettingsBSImpl.getInstance().saveAutoLogin(autoLoginFlag);
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public String getCurrentVerisonName() {
        String name = "";
        PackageManager pm = mApp.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(mApp.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.logWithLevel(1, "MailJNIBridge getCurrentVerisonName NameNotFoundException error.");
        }

        return name;
    }
    /**
     * Returns the app label, or an empty string when the package lookup fails.
     */
    public String getAppName() {
        String name = "";
        PackageManager pm = mApp.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(
                    mApp.getPackageName(), 0);
            name = applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            L.logWithLevel(1, "MailJNIBridge getAppName NameNotFoundException error.");
        }

        return name;
    }

    /**
     * Loads the settings and discards the returned string.
     */
    public void getAllNativeSettings() {
        SettingsBSImpl.getInstance().loadSettings();
    }

    /**
     * Shows a non-cancelable notice that the database could not be read. Any button clears mail
     * data and reinitialises the login screen.
     */
    public void showDBDataReadFailDialog(final SettingsEmailLoginActivity activity) {
        Widget widget = new Widget(activity);
        widget.buildButtonDialog("", mApp.getResources().getString(R.string.label_login_fail_system_exception),
                "", mApp.getResources().getString(R.string.ok), "");
        OnButtonClickedListener onButtonClickedListener = new OnButtonClickedListenerImplementation(activity);
        widget.setOnButtonClickedListener(onButtonClickedListener);
        widget.setDialogCancelable(false);
        widget.showButtonDialog();
    }
    /**
     * Static class holding an explicit activity reference instead of an anonymous inner class, so
     * it keeps no reference to the bridge.
     */
    private static class OnButtonClickedListenerImplementation implements OnButtonClickedListener {
        private final SettingsEmailLoginActivity activity;
        private OnButtonClickedListenerImplementation(SettingsEmailLoginActivity activity) {
            this.activity = activity;
        }
        /**
         * Ignores which, so every button clears the data before the screen is rebuilt.
         */
        @Override
        public void onButtonClicked(int which) {
            SettingsBSImpl.getInstance().clearMailDBData();
            activity.initScreenInfo();
        }
    }
    /**
     * Shows a non-cancelable notice that the device binding limit was reached. The only way out is
     * the button, which ends the process.
     */
    public void showBindByondLimitFailDialog(SettingsEmailLoginActivity activity) {
        Widget widget = new Widget(activity);
        widget.buildButtonDialog("", mApp.getResources().getString(R.string.label_login_fail_device_bind_beyond_limit),
                "", mApp.getResources().getString(R.string.ok), "");
        OnButtonClickedListener onButtonClickedListener = new OnButtonClickedListenerImplementation2();
        widget.setOnButtonClickedListener(onButtonClickedListener);
        widget.setDialogCancelable(false);
        widget.showButtonDialog();
    }

    /**
     * Clears SSO state first, then kills this process, so nothing after the click runs.
     */
    private static class OnButtonClickedListenerImplementation2 implements OnButtonClickedListener {
        @Override
        public void onButtonClicked(int which) {
            IDeskSSOUtils.clearSSO();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * True only on API level 23 exactly, not on newer releases.
     */
    private boolean isAndroidSDKSix() {
        return Build.VERSION.SDK_INT == 23;
    }
    /**
     * Dialogs prompting user to add desktop shortcut.
     */
    private List<Dialog> mList = new ArrayList<Dialog>();

    /**
     * Asks whether to create contact and calendar shortcuts. On API 23 the dialog gets a title
     * plus a message about granting rights, and elsewhere a single message.
     */
    public void showShortCutDialog(final Activity activity) {
        boolean isAndroidSDKSix = isAndroidSDKSix();
        Widget widget = new Widget(activity);

        if (isAndroidSDKSix) {
            widget.buildButtonDialog(mApp.getResources().getString(R.string.label_create_shortcut_message),
                    mApp.getResources().getString(R.string.label_open_rights_message),
                    mApp.getResources().getString(R.string.ok), "", mApp.getResources().getString(R.string.cancel));
        } else {
            widget.buildButtonDialog("", mApp.getResources().getString(R.string.label_create_shortcut_message),
                    mApp.getResources().getString(R.string.ok), "", mApp.getResources().getString(R.string.cancel));
        }
        widget.setDialogCancelable(false);
            // The which values come from the Widget dialog. -2 creates the shortcuts and -1
            // records a refusal, while other values only log.
            widget.setOnButtonClickedListener(new OnButtonClickedListener() {

                @Override
                public void onButtonClicked(int which) {
                    switch (which){
                        // Each shortcut is created only if one with the same label does not
                        // already exist. The choice is saved as "1".
                        case -2:
                            L.logTagged(TAG, "click to create shortcut.");
                            if (!ShortCutUtil.hasShortCut(mApp.getResources().getString(R.string.label_shortcut_contact), activity)) {
                                ShortCutUtil.createShortcut(mApp.getResources().getString(R.string.label_shortcut_contact), activity, R.drawable.icon_contact, "toContactMain");
                            }
                            if (!ShortCutUtil.hasShortCut(mApp.getString(R.string.label_shortcut_calendar), activity)) {
                                ShortCutUtil.createShortcut(mApp.getString(R.string.label_shortcut_calendar), activity, R.drawable.icon_calendar, "toCalendarMain");
                            }
                            saveValue("shortcutFlag", "1");
                            break;
                        // Saves "2" so the refusal is stored in the same preference key as
                        // acceptance.
                        case -1:
                            L.logTagged(TAG, "click to cancel shortcut.");
                            saveValue("shortcutFlag", "2");
                            break;

                        default:
                            L.infoWithTag("UI_START", "LoginManager -> onButtonClickedListener default");
                            break;
                    }
                }
            });
        // Dismissing one shortcut dialog dismisses every other dialog recorded in mList. It then
        // clears the list and wakes all threads waiting on the update manager's lock object.
        widget.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // IllegalArgumentException from dismissing a dialog whose window is gone is
                    // caught, so the clear and the notifyAll still run.
                    for (Dialog d : mList) {
                        if (dialog != d){
                            d.dismiss();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    L.logWithLevel(1,"IllegalArgumentException");
                }
                mList.clear();
                // notifyAll must run while holding the same lock object, as Object.notifyAll
                // requires.
                synchronized (UpdateManager.getInstance().getUpdateLockObject()) {
                    UpdateManager.getInstance().getUpdateLockObject().notifyAll();
                }
            }
        });
        // Recorded before showing, so the dismiss listener can find it.
        mList.add(widget.getButtonDialog());
        widget.showButtonDialog();
    }

    /**
     *create dialog for showing update information.
     * @param title, the title of dialog
     * @param content the content of dialog
     * @param buttonName1,
     * @param buttonName2
     * @param buttonName3
     * @param startButtonClickListener, button listener
     * @return
     */
    public View createDialogView(String title, String content, String buttonName1,
                                 String buttonName2, String buttonName3, final StartActivity.StartButtonClickListener startButtonClickListener) {
        // Inflates a three-button layout. Empty texts hide the matching parts, and the buttons
        // report indexes 0, 1 and 2 to the listener.
        View view = LayoutInflater.from(mApp.getApplicationContext()).inflate(R.layout.calendar_button_dialog, null);
        View title_root = view.findViewById(R.id.button_title_root_view);
        TextView textTitle = (TextView) view.findViewById(R.id.calendar_button_dialog_title);
        TextView textContent = (TextView) view.findViewById(R.id.dialog_content_text);
        Button button1 = (Button) view.findViewById(R.id.leftBtn);
        View divid_view1 = view.findViewById(R.id.left_view);
        Button button2 = (Button) view.findViewById(R.id.centerBtn);
        View divid_view2 = view.findViewById(R.id.right_view);
        Button button3 = (Button) view.findViewById(R.id.rightBtn);
        textTitle.setText(title);
        // The title text is set first. The whole title area is then hidden when the title is
        // empty.
        if (TextUtils.isEmpty(title)) {
            title_root.setVisibility(View.GONE);
        }
        textContent.setText(content);
        button1.setOnClickListener(new OnClickListenerImplementation(startButtonClickListener));
        button1.setText(buttonName1);
        // An empty label hides the button and the divider next to it.
        if (TextUtils.isEmpty(buttonName1)) {
            button1.setVisibility(View.GONE);
            divid_view1.setVisibility(View.GONE);
        }
        button2.setText(buttonName2);
        button2.setOnClickListener(new OnClickListenerImplementation2(startButtonClickListener));
        if (TextUtils.isEmpty(buttonName2)) {
            button2.setVisibility(View.GONE);
            divid_view2.setVisibility(View.GONE);
        }
        button3.setText(buttonName3);
        button3.setOnClickListener(new OnClickListenerImplementation3(startButtonClickListener));
        if (TextUtils.isEmpty(buttonName3)) {
            button3.setVisibility(View.GONE);
            divid_view2.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Reports index 0 and does nothing when no listener was given.
     */
    private static class OnClickListenerImplementation implements View.OnClickListener {
        private final StartActivity.StartButtonClickListener startButtonClickListener;

        private OnClickListenerImplementation(StartActivity.StartButtonClickListener startButtonClickListener) {
            this.startButtonClickListener = startButtonClickListener;
        }

        @Override
        public void onClick(View v) {
            if (startButtonClickListener != null) {
                startButtonClickListener.onButtonClick(0);
            }
        }
    }

    /**
     * Reports index 1 to the listener.
     */
    private static class OnClickListenerImplementation2 implements View.OnClickListener {
        private final StartActivity.StartButtonClickListener startButtonClickListener;

        private OnClickListenerImplementation2(StartActivity.StartButtonClickListener startButtonClickListener) {
            this.startButtonClickListener = startButtonClickListener;
        }

        @Override
        public void onClick(View v) {
            startButtonClickListener.onButtonClick(1);
        }
    }

    /**
     * Reports index 2 to the listener.
     */
    private static class OnClickListenerImplementation3 implements View.OnClickListener {
        private final StartActivity.StartButtonClickListener startButtonClickListener;

        private OnClickListenerImplementation3(StartActivity.StartButtonClickListener startButtonClickListener) {
            this.startButtonClickListener = startButtonClickListener;
        }

        @Override
        public void onClick(View v) {
            startButtonClickListener.onButtonClick(2);
        }
    }

    /**
     * Shows a non-cancelable notice that the configuration changed. Its button exits the app.
     */
    public void showReloginDialog(final Context context) {
        Widget widget = new Widget(context);
        widget.buildButtonDialog(null,
                context.getString(R.string.label_config_change_relogin),
                null, context.getString(R.string.ok), null);
        widget.setDialogCancelable(false);
        widget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation3(context));
        widget.showButtonDialog();
    }
    private static class OnButtonClickedListenerImplementation3 implements OnButtonClickedListener {
        private final Context context;

        private OnButtonClickedListenerImplementation3(Context context) {
            this.context = context;
        }

        /**
         * Exits the app through AppUtil, then clears the pending-relogin flag on FragmentServer.
         */
        @Override
        public void onButtonClicked(int which) {
            L.infoWithTag("UI_START", "FragmentServer -> restartApp");
            AppUtil.getInstance().exitApp(context);
            FragmentServer.setReloginPending(false);
        }
    }

    /**
     *callback interface
     */
    public interface ScheduleCallback{
        /**
         *Sync schedule when receiving message
         * @param param,Intent object when new schedule arrived
         */
        void onScheduleIntent(Intent param);
    }
    /**
     * Stored for other classes to fetch through getScheduleCallback. This class never calls it.
     */
    private ScheduleCallback scheduleCallback;
    public void setScheduleCallBack(ScheduleCallback callBack) {
        scheduleCallback = callBack;
    }

    public ScheduleCallback getScheduleCallback() {
        return scheduleCallback;
    }
    private native String nativeSetLogLevel(String param);

    /**
     * decodes a mail header text and wraps it with its length as JSON
     */
    public static String transEncoding(String src, String trg,String dec) {
        // Decodes MIME encoded words in dec and returns JSON holding the result and its length.
        // The src and trg arguments are only checked and logged.
        String decImpl = dec;
        // When any argument is null or blank, dec is returned as is, without the JSON wrapper, so
        // callers receive two different formats.
        if (decImpl == null || src == null || trg == null || decImpl.trim().isEmpty() || src.trim().isEmpty() || trg.trim().isEmpty()) {
            L.infoWithTag("EncodeDecode", TAG + "transEncoding param is null or empty.");
            return decImpl;
        }
        L.infoWithTag("EncodeDecode", TAG + "transEncoding srcEncode = " + src + " trgEncode = " + trg);
        try {
            // encodeLock is static, so decodeMimeHeader runs on one thread at a time across every
            // caller.
            encodeLock.lock();
            // Text containing "charset" in any letter case is left untouched, even when it also
            // holds encoded words.
            if (decImpl.toLowerCase(Locale.US).contains("charset")) {
                L.infoWithTag("EncodeDecode", TAG + "transEncoding contains charset.");
            //headers Q/B will go into this
            } else if (decImpl.contains("?Q?") || decImpl.contains("?B?")) {
                L.infoWithTag("EncodeDecode", TAG + "transEncoding contains ?Q? or ?B?.");
                // Only text holding a "?Q?" or "?B?" marker, matched case-sensitively, is passed
                // to the MIME header decoder.
                decImpl =  EncodeUtils.getInstance().decodeMimeHeader(decImpl);

            } else {
                L.infoWithTag("EncodeDecode", TAG + "transEncoding other scenes.");
            }
        } finally {
            encodeLock.unlock();
        }
        // The length counts UTF-16 chars and is stored as a string. For example "Hello" gives
        // {"decodeSrcLen":"5","decodeSrc":"Hello"}.
        String decSrcLen = decImpl.length() + "";
        JsonObject ret = new JsonObject();
        ret.addProperty("decodeSrcLen", decSrcLen);
        ret.addProperty("decodeSrc", decImpl);
        decImpl = ret.toString();
        return decImpl;
    }

    private native String nativeGetAppPolicy();

    /**
     * Fetches the sync contact with argument 2 off the pushing thread and hands it to
     * MailMainActivity.
     */
    private static class GetUserBDThread extends Thread{
        @Override
        public void run() {
            L.infoWithTag("SyncContact", "GetUserBDThread start");
            MailMainActivity.setCurrentContact(AccountUtil.getInstance().getSyncContact(2));
        }
    }

    /**
     * Saves the device country under "language" and clears contact display names when the country
     * changed away from "CN". The first run stores the country without clearing.
     */
    private void clearUIDisplayName() {
        Locale l = mApp.getResources().getConfiguration().locale;
        final String currentCountry = l.getCountry();
        String countrySaved = mApp.getJniBridge().getValue("language", "0");
        L.infoWithTag("UI_START", "StartActivity -> clearUIDisplayName nowLanguage:" + currentCountry +
                ",oldLanguage:" + countrySaved);
        // "0" is the default meaning "nothing saved". Example: saved "CN" and current "US" saves
        // "US" and clears the names, while saved "US" and current "CN" only saves.
        if (countrySaved.equals("0") || !countrySaved.equals(currentCountry)) {
            mApp.getJniBridge().saveValue("language", currentCountry);
            if (countrySaved.equals("CN")) {
                L.infoWithTag("UI_START", "StartActivity -> clearUIDisplayName " + ContactBSImpl.getInstance().clearUIDisplayName());
            }
        }
    }

    //whether lose connect
    private static int sysUnLockFlag = 0;
    /**
     * Flag set to 1 by other code to have isLoseConnect swallow the next "connecting" push.
     */
    public static int getSysUnLockFlag() {

        return sysUnLockFlag;
    }

    public static void setSysUnLockFlag(int sysUnLockFlag) {
        MailJNIBridge.sysUnLockFlag = sysUnLockFlag;
    }

    /**
     * Guards the static MIME decoding in transEncoding.
     */
    private static Lock encodeLock = new ReentrantLock();

    private native void nativeSetPubAccountUsable(long currentTime);

    /**
     * Returns true once per setting of the flag to 1 and resets it to 0. For example, two
     * "connecting" pushes after setSysUnLockFlag(1) give true, then false.
     */
    private static boolean isLoseConnect() {
        L.infoWithTag(TAG, TAG + "isLoseConnect sysUnLockFlag:" + sysUnLockFlag);
        boolean flag = false;
        if (1 == sysUnLockFlag) {
            flag = true;
            sysUnLockFlag = 0;
        }else {
            flag = false;
        }
        return flag;
    }

    /**
     * MDM counts as enabled unless the policy's "mdm" value is empty or "0", so any other value,
     * such as "2", enables it.
     */
    public boolean checkMDMEn(){
        String serverInfo =  LoginManager.getInstance().getAppPolicy();
        String mdmCode = LoginManager.getInstance().getValueFromPolicy("mdm",serverInfo);
        L.infoWithTag("UI_START", TAG +  "checkMDMEn mdmCode = " + mdmCode);
        if (TextUtils.isEmpty(mdmCode) || mdmCode.equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * Returns "0" only when the native reply parses, has errorCode "0" and has a bind value equal
     * to DEVICE_NOT_BINDED. Every other case returns "1".
     */
    public String checkBinded() {
        String result = "1";
        String bind = nativeCheckBind();
        try {
            if(TextUtils.isEmpty(bind)){
                L.logWithLevel(1, TAG + "checkBinded bind is empty or null");
            }else{
                JSONObject object = new JSONObject(bind);
                String errorCode = object.optString("errorCode");
                L.infoWithTag("UI_START", TAG + "checkBinded errorCode = " + errorCode);
                // A missing or non-zero errorCode returns "1" without looking at the bind value.
                if (TextUtils.isEmpty(errorCode) || !errorCode.equals("0")) {
                    result = "1";
                    L.infoWithTag("UI_START", TAG + "checkBinded get bind state error!");
                } else {
                    String bindState = object.optString("bind");
                    L.infoWithTag("UI_START", TAG + "checkBinded bindCode = " + bindState);
                    // Example: {"errorCode":"0","bind":"6"} gives "0", while
                    // {"errorCode":"0","bind":"1"} or a reply with no bind gives "1".
                    if (TextUtils.isEmpty(bindState) || !bindState.equals(DEVICE_NOT_BINDED)) {
                        result = "1";
                    } else {
                        result = "0";
                    }
                }
            }

        } catch (JSONException e) {
            L.logWithLevel(1, TAG + "checkBinded JSONException");
            result = "1";
        }
        return result;
    }

    private static final String DEVICE_NOT_BINDED = "6";
    private native String nativeCheckBind();

    public String checkVilocation(){

        return nativeCheckViolation();
    }

    private native String nativeCheckViolation();

    //----------------------------------------------------------------JNI interfaces
    public static String suspendThread() {
        // Static native call with an empty parameter. Its result is logged and returned unchanged.
        String result = nativeSuspendThread("");
        L.logInOut("", result);
        return result;
    }

    public static String resumeThread() {
        String result = nativeResumeThread("");
        L.logInOut("", result);
        return result;
    }

    private static native String nativeSuspendThread(String param);

    private static native String nativeResumeThread(String param);


    /**
     * Passes the parameter to the native leaflet call and returns its reply unchanged.
     */
    public String getWelcomePicResource(String param) {
        L.infoWithTag("WelcomePage", TAG + "getWelcomePicResource param = " + param);
        return nativeGetLeafletInfo(param);
    }

    public String getPrivacyStatement(String param) {
        L.infoWithTag("WelcomePage", TAG + "getPrivacyStatement language = " + param);
        return nativeGetPrivacyStatement(param);
    }

    /**
     * Passes the flag to native code. sdkInit calls it with ENABLE_USE_PUBACCOUNT.
     */
    public void setPubAccountUsable(long param) {
        L.infoWithTag("UI_START", TAG + "setPubAccountUsable start usableFlag = " + param);
        nativeSetPubAccountUsable(param);
        L.infoWithTag("UI_START", TAG + "setPubAccountUsable end");
    }

    /**
     * Builds the device and client description as JSON for the native MDM bind check. A
     * JSONException stops filling the object, and whatever was added so far is still sent.
     */
    public String mDMCheckBind(){
        JSONObject obj = new JSONObject();
        L.infoWithTag("UI_START", TAG +  "getFactorValue start");
        try{
            String packageName = UpdateManager.getInstance().getPackageName();
            String ClientVersion = UpdateManager.getInstance().getCurrentVersionName();
            // "1" when the named package is installed and "0" otherwise.
            String factorValue1  = AppUtil.isPackageInstalled(mApp.getPackageManager(),"huawei.w3") ? "1" : "0";
            String factorValue2 = "";
            obj.put("factorExtendValue1",factorValue1);
            obj.put("DummyDeviceID",factorValue2);
            obj.put("packageName",packageName);
            // The UG device ID is the device UID with the current user name appended directly,
            // with no separator.
            obj.put("ugDeviceID",AppUtil.getDeviceUid(mApp.getApplicationContext()) + getUserInfo().getUserName());
            StringBuffer deviceName = new StringBuffer();
            // Produced as "BRAND-MODEL" from the build constants, and the OS field below as
            // "android" followed by the release string.
            deviceName.append(Build.BRAND).append("-").append(Build.MODEL);
            obj.put("deviceName",deviceName.toString());
            StringBuffer os = new StringBuffer();
            os.append("android").append(Build.VERSION.RELEASE);
            obj.put("OS",os.toString());
            obj.put("DeviceID", DeviceIdInfo.getDeviceId());
            // Chosen from the first-run flag: "CH" when it is set and "EN" otherwise.
            String  language = AnyMailApplication.isFirstRunFlag() ? "CH" : "EN";
            obj.put("language",language);
            obj.put("ClientVersion",ClientVersion);

        }catch (JSONException e){
            L.logWithLevel(1, TAG + "mDMCheckBind JSONException happened");
        }
        String factorParam = obj.toString();
        L.infoWithTag("UI_START", TAG +  "checkBind params " + factorParam);
        return nativeMDMCheckBind(factorParam);
    }

    /**
     * Forwards params to native code and logs the whole reply.
     */
    public String mRequestFactor(String params) {
        String RequestFactorResult = nativeRequestFactorValue(params);
        L.infoWithTag("UI_START", TAG +  "RequestFactorResult " + RequestFactorResult);
        return RequestFactorResult;
    }

    /**
     * Forwards params to native code and returns the reply unchanged after logging it.
     */
    public String mCheckFactorValue(String params){

        String CheckFactorResult = nativeCheckFactorValue(params);
        L.infoWithTag("UI_START", TAG +  "CheckFactorResult " + CheckFactorResult);
        return CheckFactorResult;
    }

    private native String nativeMailLogin(String param);

    private native String nativeGetLeafletInfo(String param);

    private native String nativeGetPrivacyStatement(String param);

    private native String nativeSetSDKAutoKeepAlive();

    private native String nativeMDMCheckBind(String param);

    private native String nativeRequestFactorValue(String params);

    private native String nativeCheckFactorValue(String params);

    /**
     *callback for ISDK
     */
    private static class ISDKWebViewSSOImplementation implements ISDKWebViewSSO {
        /**
         * Logs in through SSO with the URL the web view reports and logs the returned flag.
         */
        @Override
        public void ssoCallback(String url) {
            int flag = IDeskSSOUtils.loginW3SSO(mApp, url);
            L.logWithTag(3, TAG,TAG + "ssoCallback w3LoginSSO success." + flag);
        }

        /**
         * Returns IDeskSSOUtils.needsW3Login for every URL, without looking at the URL.
         */
        @Override
        public boolean shouldExcuteCallback(String url) {
            return IDeskSSOUtils.needsW3Login();
        }
    }

    /**
     * callback interface for the start screen messages, one method per message code
     */
    public interface StartHandleCallback {
        public void onStartPaused(Handler handler);
        public void onRetryRequested(Handler handler);
        public void onStartResumed(Handler handler);
        public void onPasswordPrompt(Message message,Handler handler);
        public void onMailListUpdated(Message message, Handler handler);
        public void onFolderRefresh(Message message, Handler handler);
        public void onSendStatus(Message message, Handler handler);
        public void onLoginResult(Message message, Handler handler);
        public void onNetworkChanged(Message message, Handler handler);
        public void onStartMessage(Message message);
        public void onCalendarUpdate(Message message, Handler handler);
        public void onAccountChange(Message message, Handler handler);
        public void onDialogResult(Message message, Handler handler);
        public void onSyncRefresh(Message message, Handler handler);
        public void onMailReceived(Message message, Handler handler);
    }
    /**
     * Target of every start-screen message. It is replaced through setStartHandleCallback.
     */
    private StartHandleCallback mHandleCallback;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the singleton.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before a callback is set are dropped, not kept for later.
            if (mHandleCallback == null) {
                return;
            }
            // Maps each what code to one callback method. Codes 1012 to 1014 pass only the
            // handler, and 1020 passes only the message.
            switch (msg.what) {
                case 1002:
                    mHandleCallback.onMailListUpdated(msg, this);
                    break;
                case 1003:
                    mHandleCallback.onMailReceived(msg, this);
                    break;
                case 1004:
                    mHandleCallback.onSyncRefresh(msg, this);
                    break;
                case 1005:
                    mHandleCallback.onPasswordPrompt(msg, this);
                    break;
                case 1006:
                    mHandleCallback.onSendStatus(msg, this);
                    break;
                case 1007:
                    mHandleCallback.onFolderRefresh(msg, this);
                    break;
                case 1009:
                    mHandleCallback.onNetworkChanged(msg, this);
                    break;
                case 1010:
                    mHandleCallback.onLoginResult(msg, this);
                    break;
                case 1011:
                    mHandleCallback.onCalendarUpdate(msg, this);
                    break;
                case 1012:
                    mHandleCallback.onRetryRequested(this);
                    break;
                case 1013:
                    mHandleCallback.onStartPaused(this);
                    break;
                case 1014:
                    mHandleCallback.onStartResumed(this);
                    break;
                case 1015:
                    mHandleCallback.onAccountChange(msg, this);
                    break;
                case 1016:
                    mHandleCallback.onDialogResult(msg, this);
                    break;
                case 1020:
                    mHandleCallback.onStartMessage(msg);
                    break;
                case 1025:
                    // Removes any other queued 1025 messages, so the text being handled now is
                    // shown and loading-text updates still pending are discarded. msg.obj must be
                    // a String.
                    removeMessages(1025);
                    if (mHandleCallback instanceof StartActivity) {
                        ((StartActivity)mHandleCallback).setLoadingText((String)msg.obj);
                    }else {
                        L.infoWithTag("UI_START",TAG +"mHandler handleMessage mHandleCallback is not instance of StartActivity");
                    }
                    break;
                // Codes without a case are only logged.
                default:
                    L.infoWithTag("UI_START", "LoginManager -> mHandler default");
                    break;

            }
        }

    };

}
