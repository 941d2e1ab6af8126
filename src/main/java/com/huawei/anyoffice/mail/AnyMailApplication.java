/*
 * Application object for the mail client, holding process-wide session and configuration state.
 * Its static initializer loads the native libraries and opens the file log before any instance
 * exists. onCreate then switches console and file logging on or off, sets up crash handling, the
 * JNI bridge and the login and update managers, and registers a network receiver that can start
 * the sendDebugLog service once Wi-Fi connects. Static fields are shared by the whole process and
 * instance fields live on this object; both go through plain accessors, none of them synchronized,
 * and only connected is volatile.
 */
package com.huawei.anyoffice.mail;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.svn.log.CrashHandler;
import com.huawei.anyoffice.mail.svn.log.CrashHandlerProxy;
import com.huawei.anyoffice.mail.utils.AccountUtil;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CrashHandlerProxy so onCreate can add this object to CrashHandler and it can receive
 * onCrash.
 */
public class AnyMailApplication extends Application implements CrashHandlerProxy {

  // some params
  private static String mainActivityClassName = "com.huawei.anyoffice.mail.activity.MailMainActivity";
  /**
   * The static fields below live as long as the process, independent of any Activity; nothing in
   * this class saves them anywhere.
   */
  private static String storageRoot;
  private static String sdkVersion;
  private static String userLevel;
  private static String serverPort;
  private static String certPath;
  private static String proxyHost;
  private static String accountId;
  private static String backupFlag;
  private static String loginName;
  private static String loginPassword;
  private static String lastSyncTime = null;
  private static String mailboxId;
  private static String mailDomain;
  private static String sendToBackerFlag;
  private static String serverUrl;
  private static String themeName;
  private static boolean initialized = false;
  private static String userState = "0";
  /**
   * userState starts as "0" and firstRunFlag as true; useNameField reads firstRunFlag.
   */
  private static boolean firstRunFlag = true;
  /**
   * getGlobalParams returns this map itself, so every caller reads and changes the same HashMap,
   * which has no locking of its own.
   */
  private static Map<String, Object> globalParams = new HashMap<String, Object>();
  private static String deviceToken;
  /**
   * Stays false unless the optional etpan library loads in the static block.
   */
  private static boolean nativeLibLoaded = false;
  static {
    // Runs once at class initialization, before onCreate. Every loadLibrary except the etpan one
    // is outside any try, so an UnsatisfiedLinkError from those propagates and class
    // initialization fails; only etpan may be missing.
    nativeLibLoaded = false;
    // Tag and level are set first so the log lines below already use them.
    L.setTag("AnyMail");
    L.setLevel(Log.DEBUG);
    // Where the runtime honours this JDK property, object sorts use the legacy merge sort instead
    // of TimSort; it is set before any sort in this process.
    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication -> load so start");
    System.loadLibrary("svnapi");
    System.loadLibrary("anyofficesdk");
    System.loadLibrary("svnrms");
    System.loadLibrary("anyoffice_Log");
    System.loadLibrary("jsonc");

    try {
      System.loadLibrary("etpan_AnyOffice");
      nativeLibLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      nativeLibLoaded = false;
      L.logWithLevel(1, "AnyMailApplication - > Exception happened when load libetpan_AnyOffice.so");
    }
    System.loadLibrary("anymail");

    // Runs after all the loads because it reaches the native L.Init; the result is kept for
    // onCreate.
    logInitResult = L.initLogFile("AnyMail");

    L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication -> load so end");
  }

  public static int getLogInitResult() {
    return logInitResult;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public void setLoggedIn(boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public int getTitleColor() {
    return titleColor;
  }

  public int getTabIndex() {
    return tabIndex;
  }

  public void setTabIndex(int tab) {
    // clamp is the colour clamp, so the tab index is kept in 0..255: setTabIndex(-3) stores 0, and
    // the initial -1 is seen only before the first call.
    tabIndex = clamp(tab);
  }

  public void setTitleColorRgb(int red, int green, int blue) {
    // Each component is clamped before packing: (300, -5, 128) becomes Color.rgb(255, 0, 128), an
    // opaque colour.
    this.titleColor = Color.rgb(clamp(red), clamp(green), clamp(blue));
  }

  private int clamp(int color) {
    if (color < 0) {
      color = 0;
    } else if (color > 255) {
      color = 255;
    }
    return color;
  }

  public String getAppDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public static String getLanguage() {
    return language;
  }

  public static void setLanguage(String lan) {
    language = lan;
  }

  public static String getTimeZone() {
    return timeZone;
  }

  public static void setTimeZone(String TimeZone) {
    timeZone = TimeZone;
  }

  public static String getImei() {
    return imei;
  }

  public static void setImei(String im) {
    imei = im;
  }

  public static String getDeviceModel() {
    return deviceModel;
  }

  public static void setDeviceModel(String model) {
    deviceModel = model;
  }

  public static String getAppVersion() {
    return appVersion;
  }

  public static void setAppVersion(String version) {
    appVersion = version;
  }

  public static boolean isNativeLibLoaded() {
    return nativeLibLoaded;
  }

  private static String language;
  private static String timeZone;
  private static String imei;
  private static String deviceModel;
  private static String appVersion;

  // instance param
  private MailJNIBridge jniBridge;
  private boolean loggedIn;
  private String lastAccount;
  /**
   * volatile, so a write on one thread is seen by reads on others; no other field here has that
   * guarantee.
   */
  private volatile boolean connected;
  private String host = "";
  private String region;
  private String userAgent = "";
  private String deviceId;
  private String deviceName;
  private String sessionToken = "";
  private String sdcardPath = "";
  private boolean rememberPassword = false;
  private boolean autoLogin = false;
  private int titleColor = Color.WHITE;
  private int tabIndex = -1;
  private boolean backgroundFlag;
  private String userCode;
  private String userName;
  private String password;
  private String token;
  private String certificate;
  private String serverAddress;
  private String pushCount = "0";
  private String unreadCount = "0";
  private String draftId = "";
  private String syncStatus = "0";
  private String lastError = "0";
  private static String clientId;

  private boolean autoSync = true;

  private List<BasicBD> bdList = new ArrayList<BasicBD>();
  /**
   * The Application holds this reference strongly, so the Activity stays reachable until it is
   * replaced or set to null.
   */
  private Activity currentActivity;

  @Override
  public void onCreate() {
    super.onCreate();

    // canWriteConsoleLog runs before either flag is set, so its own debug lines go only to the
    // file, under the default fileLogEnabled of true.
    L.setEnabled(canWriteConsoleLog());
    // Any non-zero Init result turns file logging off until setFileLogEnabled is called again.
    L.setFileLogEnabled(getLogInitResult() == 0);
    L.infoWithTag("UI_START", "AnyMailApplication -> onCreate app start");

    // The directory name is set before init, and this object is added as a proxy so its onCrash
    // can be reached.
    CrashHandler.getInstance().setLogDirName("AnyMail");
    CrashHandler.getInstance().init(this);
    CrashHandler.getInstance().addProxy(this);

    // Assigned before the receiver is registered below, so the receiver can use it; getJniBridge
    // returns null until this line runs.
    jniBridge = MailJNIBridge.getInstance(this);
    jniBridge.setLogLevel("4");

    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      // The same trimming as L.initLogFile, but with the absolute path where that method uses the
      // canonical one.
      sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      if (sdcardPath.endsWith(File.separator)) {
        L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication -> onCreate sdcardPath endsWith File.separator");
        sdcardPath = sdcardPath.substring(0, sdcardPath.length() - 1);
      }
      L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication -> onCreate app sdcardPath = " + sdcardPath);
    } else {
      // Used when external storage is not mounted, the same fallback as in L.initLogFile.
      sdcardPath = "/mnt/sdcard";
    }

    // If acquired, the bridge lock stays held by the thread running onCreate, since nothing here
    // unlocks it; a false result is only logged and startup goes on.
    if (!jniBridge.getLock().tryLock()) {
      L.infoWithTag("UI_START", "AnyMailApplication -> onCreate mailJNIBridge.getLock().tryLock() false");
    }

    jniBridge.initHandler();
    L.logWithTag(3, "UI_START", "currentVersionName:" + jniBridge.getCurrentVerisonName());
    LoginManager.getInstance().init(this);
    UpdateManager.getInstance().init(this);
    // The two UpdateManager locks follow the same pattern: taken and kept if free, otherwise only
    // logged.
    if (!UpdateManager.getInstance().getGlobalLock().tryLock()) {
      L.infoWithTag("AnyMailApplication", "UpdateManager.getInstance().getGlobalLock().tryLock() false");
    }
    if (!UpdateManager.getInstance().getProtocalGlobalLock().tryLock()) {
      L.infoWithTag("AnyMailApplication", "UpdateManager.getInstance().getProtocalLock().tryLock() false");
    }

    IntentFilter mFilter = new IntentFilter();
    // Both actions are registered, but onReceive acts only on the Wi-Fi network-state action;
    // connectivity broadcasts arrive and return at once.
    mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Registered on the Application context, so it stays registered until unregisterWifiReceiver
    // runs.
    AnyMailApplication.this.registerReceiver(wifiReachableReceiver, mFilter);

    L.logWithTag(3, "UI_START", "AnyMailApplication -> app onCreate end");
  }

  public void unregisterWifiReceiver() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // call this at most once, after onCreate.
    AnyMailApplication.this.unregisterReceiver(wifiReachableReceiver);
    L.logWithTag(3, "UI_START", "AnyMailApplication.wifiReachableReceiver ->  unregisterReceiver");
  }

  public MailJNIBridge getJniBridge() {
    return jniBridge;
  }

  public void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  private boolean networkReady;

  public void setNetworkReady(boolean isReady) {
    networkReady = isReady;
  }

  public boolean isNetworkReady() {
    return networkReady;
  }

  /**
   * Set in the static block above. With no initializer here the field keeps that value; an
   * initializer would run after the block and overwrite it.
   */
  static private int logInitResult;


  private BroadcastReceiver wifiReachableReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || TextUtils.isEmpty(intent.getAction()))
        return;

      if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        return;
      }

      NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      // This local shadows the userCode field; it is read from the bridge key isUserAgree, with an
      // empty default passed.
      String userCode = jniBridge.getValue("isUserAgree", "");
      String sendToBacker = AnyMailApplication.getSendToBackerFlag();
      boolean isWifi = AccountUtil.getInstance().isNetworkReady(getApplicationContext());
      boolean onLineFlag = MailJNIBridge.isOnLineFlag();

      // A missing NetworkInfo extra, or any state other than CONNECTED, ends the broadcast with no
      // action.
      if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

        L.infoWithTag("AnyMailApplication-->wifiReachableReceiver", "userCode:" + userCode + "onLineFlag:" + onLineFlag
          + ",sendToBacker" + sendToBacker + ",isWifi:" + isWifi);
        // All four must hold: the network check reports ready, the bridge online flag is set, and
        // both string flags equal "1". Putting the constant first makes a null flag count as not
        // set.
        if (isWifi && onLineFlag && "1".equals(userCode) && "1".equals(sendToBacker)) {
          L.infoWithTag("AnyMailApplication-->wifiReachableReceiver", "prepare to start service if 3G or 4G network into wifi");
          Intent serviceIntent = new Intent();
          serviceIntent.setAction("com.huawei.anyoffice.mail.service.sendDebugLog");
          // setPackage makes the intent explicit to this app; since Android 5.0, startService
          // rejects implicit service intents with IllegalArgumentException.
          serviceIntent.setPackage(getPackageName());
          AnyMailApplication.this.startService(serviceIntent);
        }
      }
    }
  };

  /**
   * Checks whether console logging may be enabled: on an emulator, or with adb enabled and test assets present.
   */
  public boolean canWriteConsoleLog() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceInfo = null;
    boolean havePhonePermission = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On M and later this flag is true when READ_PHONE_STATE is not granted. The device id below
      // is therefore read only when the permission is granted, and always before M.
      havePhonePermission = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }
    if (!havePhonePermission) {
      deviceInfo = telephonyManager.getDeviceId();
      L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication canWriteConsoleLog have read phone state permission");
    }
    // Emulator when the model is "sdk" or "google_sdk", or when the device id read above equals
    // the fixed string. A null id leaves only the model test.
    boolean isEmulator = Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")
      || (deviceInfo != null && deviceInfo.equals("000000000000000")) ? true : false;
    L.logWithTag(Log.DEBUG, "UI_START", "AnyMailApplication canWriteConsoleLog isEmulator:" + isEmulator);

    try {
      // The setting defaults to 0 when absent, so adb then counts as off.
      boolean isAdbLoggerEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0 ? true : false;
      final String testFolderName = "test";
      // Only a non-empty listing of the assets test folder counts as having test files.
      boolean hasTestFiles = getResources().getAssets().list(testFolderName).length > 0 ? true : false;
      if (isEmulator || (isAdbLoggerEnabled && hasTestFiles)) {
        return true;
      } else {
        return false;
      }
    } catch (IOException e) {
      L.logWithLevel(1, "AnyMailApplication - > Exception happened when getContentResolver");
      return isEmulator;
    }
  }

  @Override
  public void onCrash(Throwable e) {
    // Level 1 passes the default threshold, so this line reaches the file while file logging is
    // on.
    L.logWithLevel(1, "exit system crashes");
    AppUtil.getInstance().startServicesAndMaybeKill(getApplicationContext(), false);
  }

  public static String getStorageRoot() {
    return storageRoot;
  }

  public static void setStorageRoot(String oldRoot) {
    AnyMailApplication.storageRoot = oldRoot;
  }

  public static String getMainActivityClassName() {
    return mainActivityClassName;
  }

  public static String getSdkVersion() {
    return sdkVersion;
  }

  public static void setSdkVersion(String oldSdkVersion) {
    sdkVersion = oldSdkVersion;
  }

  public static String getUserLevel() {
    return userLevel;
  }

  public static void setUserLevel(String oldLevel) {
    // TextUtils.isEmpty treats null and "" alike, so both store "0".
    if (TextUtils.isEmpty(oldLevel)) {
      userLevel = "0";
    } else {
      userLevel = oldLevel;
    }
  }

  public static String getServerPort() {
    return serverPort;
  }

  public static void setServerPort(String oldServerPort) {
    serverPort = oldServerPort;
  }

  public static String getCertPath() {
    return certPath;
  }

  public static void setCertPath(String oldCertPath) {
    certPath = oldCertPath;
  }

  public static String getProxyHost() {
    return proxyHost;
  }

  public static void setProxyHost(String oldProxyHost) {
    proxyHost = oldProxyHost;
  }

  public static String getAccountId() {
    return accountId;
  }

  public static void setAccountId(String oldAccountId) {
    accountId = oldAccountId;
  }

  public static String getBackupFlag() {
    return backupFlag;
  }

  public static void setBackupFlag(String oldBackupFlag) {
    backupFlag = oldBackupFlag;
  }

  public static String getLoginName() {
    return loginName;
  }

  public static void setLoginName(String oldLoginName) {
    loginName = oldLoginName;
  }

  public static String getLoginPassword() {
    return loginPassword;
  }

  public static void setLoginPassword(String oldLoginPassword) {
    loginPassword = oldLoginPassword;
  }

  public static Map<String, Object> getGlobalParams() {
    return globalParams;
  }

  public boolean isAutoSync() {
    return autoSync;
  }

  public void setAutoSync(boolean autoSync) {
    this.autoSync = autoSync;
  }

  public static boolean isFirstRunFlag() {
    return firstRunFlag;
  }

  public static void setFirstRunFlag(boolean oldFirstRunFlag) {
    firstRunFlag = oldFirstRunFlag;
  }

  /**
   * Whether an edited contact's name goes in its name field. It does, unless the contact map
   * sends names as the server's displayName, a renaming ContactBSImpl applies only on the first
   * run: then the name is written to displayName directly.
   */
  public static boolean useNameField() {
    // || short-circuits: while firstRunFlag is true, ContactBSImpl is never consulted.
    return firstRunFlag || !ContactBSImpl.getInstance().mapsDisplayName();
  }

  public List<BasicBD> getBdList() {
    // Returns the live list, not a copy, so callers add to and read the same ArrayList.
    return bdList;
  }

  public static String getLastSyncTime() {
    return lastSyncTime;
  }

  public static void setLastSyncTime(String oldLastSyncTime) {
    lastSyncTime = oldLastSyncTime;
  }

  public static String getMailboxId() {
    return mailboxId;
  }

  public static void setMailboxId(String oldMailboxId) {
    mailboxId = oldMailboxId;
  }

  public static String getMailDomain() {
    return mailDomain;
  }

  public static void setMailDomain(String oldMailDomain) {
    mailDomain = oldMailDomain;
  }

  public static String getThemeName() {
    return themeName;
  }

  public static void setThemeName(String oldThemeName) {
    themeName = oldThemeName;
  }

  private boolean wifiAvailable = false;

  public boolean isWifiAvailable() {
    return wifiAvailable;
  }

  public void setWifiAvailable(boolean wifiAvailable) {
    this.wifiAvailable = wifiAvailable;
  }

  private boolean mobileAvailable = false;

  public boolean isMobileAvailable() {
    return mobileAvailable;
  }

  public void setMobileAvailable(boolean mobileAvailable) {
    this.mobileAvailable = mobileAvailable;
  }

  public Object getLock() {
    return lock;
  }

  /**
   * A monitor for callers to synchronize on; this class never synchronizes on it itself.
   */
  private Object lock = new Object();

  public static String getClientId() {
    return clientId;
  }

  public static void setClientId(String oldClientId) {
    clientId = oldClientId;
  }

  public String getSdcardPath() {
    return sdcardPath;
  }

  private static String mailAddress;

  public static void setMailAddress(String mailAddress) {
    AnyMailApplication.mailAddress = mailAddress;
  }

  public static String getMailAddress() {
    return mailAddress;
  }

  private boolean initFlag;

  public void setPushFlag(boolean initFlag) {
    this.initFlag = initFlag;
  }

  private boolean startFromShare;

  public void setStartFromShare(boolean startFromShare) {
    this.startFromShare = startFromShare;
  }

  public boolean isBackgroundFlag() {
    return backgroundFlag;
  }

  public void setBackgroundFlag(boolean backgroundFlag) {
    this.backgroundFlag = backgroundFlag;
  }

  public boolean isAutoLogin() {
    return autoLogin;
  }

  public void setAutoLogin(boolean AutoLogin) {
    this.autoLogin = AutoLogin;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String getLastAccount() {
    return lastAccount;
  }

  public void setLastAccount(String lastAccount) {
    this.lastAccount = lastAccount;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  /**
   * Read by the Wi-Fi receiver, which starts the sendDebugLog service only when this equals "1".
   */
  public static String getSendToBackerFlag() {
    return sendToBackerFlag;
  }

  public static void setSendToBackerFlag(String sendToBackerFlag) {
    AnyMailApplication.sendToBackerFlag = sendToBackerFlag;
  }

  public static String getServerUrl() {
    return serverUrl;
  }

  public static void setServerUrl(String oldServerUrl) {
    serverUrl = oldServerUrl;
  }

  public String getUserCode() {
    return userCode;
  }

  public void setUserCode(String userCode) {
    this.userCode = userCode;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public static String getDeviceToken() {
    return deviceToken;
  }

  public static void setDeviceToken(String oldDeviceToken) {
    deviceToken = oldDeviceToken;
  }

  public boolean isRememberPassword() {
    return rememberPassword;
  }

  public void setRememberPassword(boolean rememberPassword) {
    this.rememberPassword = rememberPassword;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(String certificate) {
    this.certificate = certificate;
  }

  public String getPushCount() {
    return pushCount;
  }

  public void setPushCount(String pushCount) {
    this.pushCount = pushCount;
  }

  public String getUnreadCount() {
    return unreadCount;
  }

  public void setUnreadCount(String unreadCount) {
    this.unreadCount = unreadCount;
  }

  public String getDraftId() {
    return draftId;
  }

  public void setDraftId(String draftId) {
    this.draftId = draftId;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  public String getLastError() {
    return lastError;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
  }

  public static String getUserState() {
    return userState;
  }

  public static void setUserState(String oldUserState) {
    userState = oldUserState;
  }
}
