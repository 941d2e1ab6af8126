/*
 * Runs the app's startup login sequence. It loads the bundled custom config into native settings
 * and app-wide values, initialises the SDK and native mail layer, authenticates against the
 * gateway, fetches the app policy, runs the multi-factor checks and logs in to the mail server.
 * Most long steps run on threads this class starts, and they report back by posting numbered
 * Messages to a Handler the caller supplies, not by returning values. The init results and the
 * cached policy are shared between threads under `lock`, and static volatile flags make a second
 * gateway login return early while one is running. init(app) must run first because the instance
 * methods dereference app and jniBridge.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MultiFactorActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.GatewayAccessInfoBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bd.ViolationBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.view.WriteCapsule;
import com.huawei.anyoffice.sdk.doc.SecReader;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;
import com.huawei.anyoffice.sdk.mdm.SDKMdm;
import com.huawei.anyoffice.sdk.mdm.SDKMdmCheckResultInfo;
import com.huawei.anyoffice.sdk.mdm.SDKMdmListener;
import com.huawei.anyoffice.sdk.network.NetStatusUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Its state (init results, cached policy, flags) is shared by every
 * caller for the life of the process.
 */
public class LoginManager implements ILogin {

    /**
     * LoginManager instance
     */
    private static volatile LoginManager instance;

    /**
     * Set only by init; every instance method that touches it assumes init has already run.
     */
    private AnyMailApplication app;

    /**
     * Taken from the application in init and used for SDK init, mail init, mail login and the bind
     * checks.
     */
    private MailJNIBridge jniBridge;
    
    /**
     * Guards sdkInitResult, nativeInitResult, gatewayLoginResult and appPolicy. doNativeInit holds
     * it for its whole decision sequence, so the setters below block until that sequence ends.
     * getLock exposes the same monitor to other classes.
     */
    private final Object lock = new Object();
    /**
     * the sdk init result
     */
    private boolean sdkInitResult = false;

    /**
     * the native init result, -1 until it is set
     */
    private int nativeInitResult = -1;

    /**
     * the gateway login result, -1 until it is set
     */
    private int gatewayLoginResult = -1;

    /**
     * app policy string
     */
    private String appPolicy = "";

    /**
     * custom config from DefaultCfg.properties
     */
    private String customConfig;
    
    /**
     * Written as soon as the doNativeInit thread starts, before any init work, and without taking
     * lock.
     */
    private boolean nativeInitDone = false;

    /**
     * Set true by doNativeInit when it interrupts a live auto-connect thread during gateway auto
     * login, right after posting 1014 to the start handler.
     */
    private boolean gatewayLoginFlag = false;

    /**
     * Double-checked locking: the unlocked first check avoids taking the monitor once the instance
     * exists, and the second check stops two threads that both saw null from each creating an
     * instance. This relies on `instance` being volatile.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * jniBridge must be assigned before loadCustomConfig, which uses it to time and apply the
     * config. The config load runs synchronously on the calling thread.
     */
    public void init(AnyMailApplication app) {
        this.app = app;
        jniBridge = app.getJniBridge();
        loadCustomConfig();
    }

    /**
     * Returns the same monitor the setters below use, so outside code can group several updates
     * into one atomic step with doNativeInit.
     */
    public Object getLock() {
      return lock;  
    }
    
    /**
     * Synchronized so the doNativeInit thread, which reads and may overwrite this under the same
     * lock, sees the new value.
     */
    public void setSdkInitResult(boolean result) {
        synchronized (lock) {
            this.sdkInitResult = result;
        }
    }

    /**
     * Any value other than 0 makes doNativeInit run native init again, except 1006, which it
     * reports straight away.
     */
    public void setNativeInitResult(int result) {
        synchronized (lock) {
            this.nativeInitResult = result;            
        }
    }

    /**
     * Replaces the cached policy JSON that doNativeInit reuses instead of fetching again when its
     * errorCode is "0".
     */
    public void setAppPolicy(String policy) {
        synchronized (lock) {
            this.appPolicy = policy;
        }
    }

    public String getAppPolicy() {
        synchronized (lock) {
            return appPolicy;
        }
    }

    /**
     * doNativeInit reads this only once nativeInitResult is 0. The value 0 sends it into the
     * policy and auto-login branch, and any other value makes it post 1006.
     */
    public void setGatewayLoginResult(int result) {
        synchronized (lock) {
            this.gatewayLoginResult = result;
        }
    }

    /**
     * startGatewayAuthorizationSync
     * 
     * @param bd gateway access info
     * @param handler handler
     */
    public void startGatewayAuthorizationSync(final GatewayAccessInfoBD bd,
            final Handler handler) {
        // The blocking gateway login runs on a fresh thread so the caller returns at once. Every
        // outcome arrives later on handler.
        new Thread() {
            @Override
            public void run() {
                doGatewayAuthorizationSync(bd, handler);
            }
        }.start();
    }

    /**
     * Builds a LoginParam from bd. A null bd gives a param with no user info and no addresses, and
     * null fields of bd are simply left unset.
     */
    private void doGatewayAuthorizationSync(GatewayAccessInfoBD bd, Handler handler) {
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationSync start");
        LoginParam param = new LoginParam();
        if (bd != null) {
            LoginParam.UserInfo info = param.new UserInfo();

            if (bd.getUserName() != null) {
                info.userName = bd.getUserName();
            }

            if (bd.getPassword() != null) {                
                info.password = bd.getPassword();
            }

            param.setUserInfo(info);

            String internetAddress = bd.getInternetAddress();
            int internetPort = bd.getInternetPort();

            String intranetAddress = bd.getIntranetAddress();
            int intranetPort = bd.getIntranetPort();

            // An address is used only when both host and port are present, and a port of -1 counts
            // as not configured. createUnresolved does no DNS lookup, so the host string is passed
            // to the login agent as is.
            if (!TextUtils.isEmpty(internetAddress) && internetPort != -1) {
                InetSocketAddress address = InetSocketAddress.createUnresolved(internetAddress,
                        internetPort);
                
                if (address != null) {
                    param.setInternetAddress(address);
                }
            }

            // Same rule for the intranet address. Each address is set independently, so a param
            // may carry one, both or neither.
            if (!TextUtils.isEmpty(intranetAddress) && intranetPort != -1) {
                InetSocketAddress address = InetSocketAddress.createUnresolved(intranetAddress,
                        intranetPort);
                
                if (address != null) {
                    param.setIntranetAddress(address);
                }
            }

        }

        /* login gateway */
        L.logWithLevel(Log.DEBUG,"LoginManager -> doGatewayAuthorizationSync isGatewayLogin flag = " + isGatewayLoginInProgress());
        // If another gateway login is running, this call only logs, and handler gets no message at
        // all.
        if(isGatewayLoginInProgress()) {
            L.logWithLevel(1,"LoginManager -> doGatewayAuthorizationSync isGatewayLogin---");
        } else {
            // Foreground login (isBackground false). The third argument decides how the
            // remember-password value shapes the auto-login type.
            int result = doGatewayLogin(param,"anymail",false);
            L.logTrace("UI_START", "LoginManager -> doGatewayAuthorizationSync currentAutoLoginType:" +
                    LoginAgent.getInstance().getLoginParam().getAutoLoginType());
            // The auto-login type is read back from the login agent after the attempt, so whatever
            // the agent settled on is what gets saved natively.
            jniBridge.saveAutoLogin(LoginAgent.getInstance().getLoginParam().getAutoLoginType());
            // The MDM violation listener is registered after every attempt, whether the login
            // succeeded or failed.
            registerMdmListener();

            if (result == 0) {
                    TrackerSendUtil.getInstance().sendTracker("GatewayLogin", "AnyMail", "App gatewayLogin success",null);
                    L.logWithTag(Log.DEBUG, "LoginManager","LoginManager doGatewayAuthorizationSync multifactor = "
                            + AnyMailApplication.getDeviceToken());
                    // A device-token value of "1" turns on the bind and multi-factor check. With
                    // isLogin true, checkMultiFactor itself calls checkAppPolicy unless a second
                    // factor is needed.
                    if ("1".equals(AnyMailApplication.getDeviceToken())) {
                          String bindResult = checkMdmBind();
                          checkMultiFactor(bindResult,true,handler);
                    } else {
                        checkAppPolicy(handler);
                    }
            } else {
                // Any non-zero login result is reported as message 1005 with arg1 1002.
                notifyGatewayLoginResult(1002, handler);
            }
            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationSync end");
         }
    }
    /**
     * checkAppPolicy
     * @param handler handler
     */
    public void checkAppPolicy(Handler handler) {
        // The old protocol is read before the new policy is fetched, so the comparison below is
        // against what settings held before this login.
        String oldMailProtocal;
        /* get apppolicy imformation from anyoffice server */
        sendPolicyMessage(handler, app.getResources().getString(R.string.fetchPolicyTxt));
        oldMailProtocal = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        // Blocking native fetch. The raw JSON is cached on the singleton so doNativeInit can reuse
        // it later.
        String appPolicy = fetchAppPolicy();
        
        LoginManager.getInstance().setAppPolicy(appPolicy);

        String errorCode = "";
        String mailEn = "";
        String newMailProtocol = "";
        // If the policy is not valid JSON, all three strings stay empty, so errorCode "" leads to
        // message 1005 with code 1002.
        try {
            JSONObject jsonObj = new JSONObject(appPolicy);
            errorCode = jsonObj.optString("errorCode");
            mailEn = jsonObj.optString("mailEn");
            newMailProtocol = jsonObj.optString("mailProtocol");
        } catch (JSONException e) {
            L.logWithLevel(1,"LoginManager -> doGatewayAuthorizationSync throw JSONException");
        }

        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationSync get app policy errorCode = " + errorCode + " mailEn = " + mailEn);
        // Outcomes: errorCode other than "0" gives 1005/1002, mailEn other than "1" gives
        // 1005/1001, and otherwise either 1004 with the access info or the protocol-change
        // handling.
        if (errorCode.equals("0")) {
            if (mailEn.equals("1")) {
                // When this static check is true, the user and protocol comparison is skipped and
                // the access info is sent directly.
                if(StartActivity.showWorkerWarmPoint()) {
                    sendGatewayAccessInfo(handler,getGatewayAccessInfo());
                } else {
                    boolean isNotSwitchUser = isSameGatewayUser();
                    L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationSync isNotSwitchUser " 
                            + isNotSwitchUser + " oldMailProtocal = " + oldMailProtocal + " newMailProtocol = " + newMailProtocol);
                    
                    // Protocol-change handling happens only for the same gateway user with a
                    // different protocol. For example, saved account "u1", agent user "u1", old
                    // "X", new "Y" goes to handleUserSwitch. A different user, or the same
                    // protocol, sends 1004.
                    if (!(isNotSwitchUser && !newMailProtocol.equals(oldMailProtocal))) {
                        sendGatewayAccessInfo(handler,getGatewayAccessInfo());
                    } else {
                        handleUserSwitch(handler);
                        // The default folder path is cleared after the change message. The early
                        // return skips the closing log line.
                        SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
                        return;
                    }
                }
            } else {
                notifyGatewayLoginResult(1001, handler);
            }                        
        } else {
            notifyGatewayLoginResult(1002, handler);
        }
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationSync end");
    }

    private void sendGatewayAccessInfo(Handler handler,GatewayAccessInfoBD bd) {
        // Obtained with handler as its target, so sendToTarget delivers 1004 with the access info
        // as obj to that handler.
        Message msg = Message.obtain(handler,1004,bd);
        msg.sendToTarget();
    }

    //builds the access info from the gateway user info of the login agent
    private GatewayAccessInfoBD getGatewayAccessInfo() {
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> getGatewayAccessInfo start");
        // Only user name and password are copied from the login agent's user info. If it has none,
        // an empty object is returned rather than null.
        GatewayAccessInfoBD mGatewayAccessInfoBD = new GatewayAccessInfoBD();
        LoginParam.UserInfo gatewayUserInfo = LoginAgent.getInstance().getUserInfo();
        if (gatewayUserInfo != null) {
            if (gatewayUserInfo.userName != null) {
                L.infoWithTag("UI_START", "LoginManager -> getGatewayAccessInfo userName is not null");
                mGatewayAccessInfoBD.setUserName(gatewayUserInfo.userName);
            }
            if (gatewayUserInfo.password != null) {
                L.infoWithTag("UI_START", "LoginManager -> getGatewayAccessInfo password is not null");
                mGatewayAccessInfoBD.setPassword(gatewayUserInfo.password);
            }
        } else {
            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> getGatewayAccessInfo gatewayUserInfo is null");
        }
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> getGatewayAccessInfo end");
        return mGatewayAccessInfoBD;    
    }
    
    /**
     * @param param
     *            param
     * @param isBackground
     *            if the login is background
     * @return the return value of doGatewayLogin, 0 is login success
     */
    public int doGatewayLogin(LoginParam param, String typeName, boolean isBackground) {
        // Marks a login as running so both authorization entry points skip new attempts until the
        // flag is cleared after the agent call.
        setGatewayLoginInProgress(true);
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayLogin start");
        long time = System.currentTimeMillis();
        String autoLogin;
        // The remember-password source depends on the same static check used in checkAppPolicy.
        // navigateToGatewayPage sets the server-port value to "0", which this branch then treats
        // as auto-login disabled.
        if(StartActivity.showWorkerWarmPoint()) {
            autoLogin = AnyMailApplication.getServerPort();
        } else {
            autoLogin = SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag();
        }
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> autoLogin:" +autoLogin);
        // Background: "0" gives disable and anything else gives enable, and the background flag is
        // always set. Foreground: "0" gives disable, foreground, and the password is dropped;
        // anything else gives the default type, with the background flag left as it was.
        if (isBackground) {
            if (autoLogin.equals("0")) {
                param.setAutoLoginType(LoginParam.AutoLoginType.auto_login_disable);
            } else {
                param.setAutoLoginType(LoginParam.AutoLoginType.auto_login_enable);
            }
            param.setLoginBackground(true);
        } else {
            if (autoLogin.equals("0")) {
                param.setAutoLoginType(LoginParam.AutoLoginType.auto_login_disable);
                param.setLoginBackground(false);
                LoginParam.UserInfo userInfo = param.getUserInfo();
                if (userInfo != null) {
                    // With auto login off in the foreground, the password taken from the access
                    // info is not passed to the login agent.
                    userInfo.password = null;
                }
            } else {
                param.setAutoLoginType(LoginParam.AutoLoginType.auto_login_default);
            }
        }
        // This value comes from config in loadCustomConfig. Only "1" asks the agent to check for
        // the companion app and gives it the display name from resources.
        if ("1".equals(app.getLastError())) {
            param.setCheckAnyOfficeWhenLogin(true);
            param.setAnyOfficeDisplayName(app.getApplicationContext().getString(R.string.accessApplicationName));
        }
        param.setServiceType("mail");
        param.setAppName("mail");
        param.setLoginTitle(jniBridge.getAppName());
        param.setuserType("staticUid");
        L.logTrace("UI_START","LoginManager -> loginParam:" +param.toString());
        //is use secKeyboard
        String isUseSecKeyboard = AnyMailApplication.getDeviceModel();
        // The secure keyboard is on unless the configured value is exactly "0"; empty keeps it on.
        if (TextUtils.isEmpty(isUseSecKeyboard) 
                || !isUseSecKeyboard.equals("0")) {
            param.setUseSecKeyboard(true);
        } else {
            param.setUseSecKeyboard(false);
        }
        // When the user code is "1", the third-party device ID is the device uid followed by the
        // user name. For example, uid "abc" and user "u1" give "abcu1". This requires
        // param.userInfo to be non-null.
        if(app.getUserCode().equals("1")) {
            param.setThirdPartDeviceID(AppUtil.getDeviceUid(app.getApplicationContext()) + param.userInfo.userName);
            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> ThirdPartDID:" + param.getThirdPartDeviceID());
        }
        
        int result;
        L.logWithTag(Log.DEBUG, "UI_START", "before doGatewayAuthenticationSync");
        // The auth-gateway flag is true only when the sync-status value (set from config) is "1".
        param.setAuthGateway("1".equals(app.getSyncStatus()));
        
        // Blocking call into the login agent, which returns 0 on success. This is why callers put
        // this method on a worker thread.
        result = LoginAgent.getInstance().doGatewayAuthenticationSync(app.getApplicationContext(), param);
        L.logWithTag(Log.DEBUG, "UI_START", "after doGatewayAuthenticationSync");
        if (result == 0) {
            /* set log level by user data */
            SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", AnyMailApplication.getUserLevel());
        }
        setGatewayLoginInProgress(false);
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayLogin result = " + result +" isGatewayLogin = " + gatewayLoginInProgress);
        // Logs the time elapsed since `time`, taken at method entry.
        jniBridge.printMethodTimeToken("doGatewayLogin", time);
        return result;
    }

    /**
     * multiFactorShowing is raised before the worker starts. Only the success path clears it, so
     * after a failure it stays true.
     */
    public void doMailLogin(final SettingsMailServerBD bd, final Handler handler) {
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doMailLogin");
        setMultiFactorShowing(true);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Updates the mail password on the native side before the login call on the same
                // thread, so the login sees the update.
                jniBridge.doUpdateMailPWDInternal();
                long startTime = System.currentTimeMillis();
                
                // The native result is a string: "0" means success, and anything else is forwarded
                // as the error code.
                String result = jniBridge.mailLogin(bd);
                Map<String,String> params = new HashMap<String,String>();
                // Login duration in milliseconds and the raw code are sent with both tracker
                // events.
                params.put("mailLoginTokenTime", String.valueOf(System.currentTimeMillis() - startTime));
                params.put("errorcode", result);
                if (result.equals("0")) {                    
                    TrackerSendUtil.getInstance().sendTracker("mailLogin", "AnyMail", "Mail login success", params);
                    notifyMailLoginSuccess(handler, bd);
                } else {
                    TrackerSendUtil.getInstance().sendTracker("mailLogin", "AnyMail", "Mail login fail", params);
                    notifyMailLoginFailure(handler, bd, result);
                }
            }
        }).start();
    }
    private void notifyMailLoginSuccess(Handler handler,SettingsMailServerBD bd) {
        // Message 1002 carries the server settings as obj. The flag is cleared only after the
        // message has been queued.
        Message msg = Message.obtain(handler, 1002, bd);
        msg.sendToTarget();
        setMultiFactorShowing(false);
    }
    
    private void notifyMailLoginFailure(Handler handler,SettingsMailServerBD bd, String result) {
        // arg1 is the parsed error code. A non-numeric result makes parseInt throw on the worker
        // thread, and then no message is sent.
        Message.obtain(handler, 1003, Integer.parseInt(result), 0, bd).sendToTarget();
    }
    
    public boolean isNativeInitDone() {
      return this.nativeInitDone;
    }
    
    public boolean isGatewayLoginFlag() {
      return this.gatewayLoginFlag;
    }
    
    public void setGatewayLoginFlag(boolean flag) {
      this.gatewayLoginFlag = flag;
    }
    /**
     * 
     * @param handler
     *            handler
     */
    public void doNativeInit(final Handler handler) {
        // Decision tree on the worker thread: run SDK init if needed, then native mail init if not
        // yet 0, then either policy or auto-login handling or a plain success message. Every
        // outcome is a Message on handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit run InitThread");
                nativeInitDone = true;
                // If the bridge's auto-connect thread is still alive, it is interrupted. During
                // gateway auto login, the start handler is sent 1014 directly, before the init
                // steps below.
                Thread autoConnectThread = jniBridge.getAutoConnectThread();
                if(autoConnectThread != null && autoConnectThread.isAlive()) {
                    L.infoWithTag("UI_START", "LoginManager -> doNativeInit autoConnectThread is alive");
                    autoConnectThread.interrupt();
                    L.infoWithTag("UI_START", "LoginManager -> doNativeInit autoConnectThread state = " + autoConnectThread.isInterrupted());
                    if(jniBridge.isGatewayAutoLogin()) {
                        L.logWithTag(Log.DEBUG, "LoginManager", "LoginManager doNativeInit handler jump to targetactivity");
                        app.setNetworkReady(true);
                        Message msg = jniBridge.getStartHandler().obtainMessage(1014);
                        msg.sendToTarget();
                        LoginManager.getInstance().setGatewayLoginFlag(true);
                    }
                }
                // The whole sequence holds lock, so concurrent setters and a second doNativeInit
                // wait for it to finish.
                synchronized (lock) {
                    L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit InitThread get lock mSdkInitResult = " + sdkInitResult);
                    // SDK init runs only while the cached result is false. A failure leaves it
                    // false, so a later call tries again.
                    if (!sdkInitResult) {
                        sdkInitResult = jniBridge.sdkInit();
                        
                        /* set the net workFlag */ 
                        if(sdkInitResult) {
                                                
                            // After a successful SDK init, the current network state is recorded
                            // on the bridge and posted to its network-status handler, so listeners
                            // start with a known state.
                            if(NetStatusUtils.isNetworkAvailable()) {
                                jniBridge.addMessageCodeIntoList(Constant.NET_WORK_ONLINE);
                                jniBridge.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_ONLINE);
                                MailJNIBridge.getInstance(app).setNetworkFlag(Constant.NET_WORK_ONLINE);
                            }else {
                                jniBridge.addMessageCodeIntoList(Constant.NET_WORK_OFFLINE);
                                jniBridge.getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_OFFLINE);
                                MailJNIBridge.getInstance(app).setNetworkFlag(Constant.NET_WORK_OFFLINE);
                            }
                        }
                    }
                    L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit mSdkInitResult = " + sdkInitResult);
                    if (sdkInitResult) {
                        LoginAgent.getInstance().setDisplayVersion(jniBridge.getCurrentVerisonName());
                        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit first mNativeInitResult = " + nativeInitResult);
                        /*
                         * error code 1006 is reported without running native init again
                         */
                        if (nativeInitResult != 0) {
                            // Any other non-zero code, including the initial -1, runs native init
                            // with isBackThread false. Then 0 posts 1006 and anything else posts
                            // 1007 with that code.
                            if(nativeInitResult == 1006) {
                                notifyInitError(handler,nativeInitResult);
                            }else {
                                nativeInitResult = doNativeInitSync(KeySpace.getDeviceID(),false);
                                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit second mNativeInitResult = " + nativeInitResult);
                                if (nativeInitResult == 0) {
                                    notifyGatewayLoginSuccess(handler);
                                } else {
                                    notifyInitError(handler,nativeInitResult);
                                }
                            }
                        } else {
                            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit mGatewayLoginResult = " + gatewayLoginResult);
                            // Native init had already succeeded. A gateway login result of 0 goes
                            // on to the auto-login or foreground authorization paths below.
                            if (gatewayLoginResult == 0) {
                                boolean isGatewayAutoLogin = jniBridge.isGatewayAutoLogin();
                                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit isGatewayAutoLogin = " + isGatewayAutoLogin);
                                if (isGatewayAutoLogin) {
                                    // Auto login: the network is marked ready, local contacts are
                                    // synced and 1014 is posted before the policy is checked.
                                    app.setNetworkReady(true);
                                    //sync local contact                            
                                    ContactUtils contactUtils = ContactUtils.getInstanceWithContext(app.getApplicationContext());
                                    contactUtils.syncLocalContact(1);
                                    notifyTargetActivity(handler);
                                    // The policy is fetched again only when the cached one lacks
                                    // errorCode "0". The initial "" fails JSON parsing and yields
                                    // "", so the first pass always fetches.
                                    if(!getValueFromPolicy("errorCode",appPolicy).equals("0")) {
                                        appPolicy = fetchAppPolicy();
                                        LoginManager.getInstance().setAppPolicy(appPolicy);
                                    }
                                    String oldMailProtocal = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
                                    
                                    if (getValueFromPolicy("errorCode",appPolicy).equals("0")) {
                                        
                                        if(getValueFromPolicy("mailEn",appPolicy).equals("1")) {
                                            boolean isNoSwitchUser = isSameGatewayUser();
                                    
                                            String newMailProtocol = getValueFromPolicy("mailProtocol",appPolicy);
                                            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit isUserNotSwitch = " + isNoSwitchUser
                                                    + " oldMailProtocal = " + oldMailProtocal
                                                    + " newMailProtocol = " + newMailProtocol);
                                            // Same user with a changed protocol goes to
                                            // handleUserSwitch. Otherwise background authorization
                                            // starts, waiting for the network and retrying.
                                            if (isNoSwitchUser && (!newMailProtocol.equals(oldMailProtocal))) {
                                                handleUserSwitch(handler);
                                            } else {
                                                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit doGatewayLoginAsync");
                                                LoginManager.getInstance().startGatewayAuthorizationAsync(
                                                        jniBridge.getUserInfo(), handler);
                                            }
                                        }else {
                                            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit mail disable and app exit");
                                            notifyGatewayLoginResult(1001, handler);
                                        }
                                    } else {
                                        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInit policy get fail");
                                        // The policy still failed after the refetch, so 1005 is
                                        // posted with code 1000.
                                        notifyGatewayLoginResult(1000, handler);
                                    }
                                } else {
                                    // Without auto login, the foreground authorization runs on its
                                    // own thread. The return releases lock and skips the
                                    // timing-push step below.
                                    LoginManager.getInstance().startGatewayAuthorizationSync(
                                            jniBridge.getUserInfo(), handler);
                                    return;
                                }
                            } else {
                                // Native init was 0 but gatewayLoginResult was not, so only a
                                // plain success (1006) is posted.
                                notifyGatewayLoginSuccess(handler);
                            }
                        }
                        //timing push: disable push and set the fetch interval once
                        String pushCount = app.getPushCount();
                        // The timing-push value comes from config. The stored flag turns this into
                        // a one-time change across launches: once set, a user's later push
                        // settings are not overwritten.
                        if ("1".equals(pushCount) && !isTimingPushOpened()) {
                            setTimingPushOpened(true);
                            SettingsBSImpl.getInstance().saveKeyValue("isPushEnable", "0");
                            SettingsBSImpl.getInstance().saveKeyValue("fetchMailInterval", "5");
                        }
                    } else {
                        // SDK init failed, so 1012 is posted and native init is not attempted.
                        notifyConfigUpdate(handler);
                    }
                }
            }
        }).start();
    }
    
    /**
     * notify the handler of a native init error
     * 
     * @param errorCode
     *            errorCode
     */
    private void notifyInitError(Handler handler, int errorCode) {
        // arg1 carries the init code. obj is the applied custom config, which stays null if the
        // native apply in loadCustomConfig did not return "0".
        Message msg = handler.obtainMessage(1007, errorCode, 0, customConfig);
        msg.sendToTarget();
    }
    
    /**
     * call the jniBridge mailInit method
     * 
     * @param deviceId the deviceId
     * @param isBackThread whether to suspend the background thread afterwards
     * @return the result of mailInit method
     */
    public int doNativeInitSync(String deviceId, boolean isBackThread) {
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doNativeInitSync suspendBKThread = " + isBackThread);
        // The native call returns its code as a string. A non-numeric value makes parseInt throw
        // to the caller.
        int result = Integer.parseInt(jniBridge.mailInit(deviceId,app.getSdcardPath()));
        if (isBackThread) {
            // Runs only when the caller asks for it, and only after the init result is known.
            MailJNIBridge.suspendThread();
        }
        return result;
    }

    /**
     * notifyTargetActivity
     * 
     * @param handler
     *            handler
     */
    private void notifyTargetActivity(Handler handler) {
        // Message 1014 has no arguments.
        Message msg = handler.obtainMessage(1014);
        msg.sendToTarget();
    }

    /**
     * Returns "" for invalid JSON or a missing key. optString also turns numbers into text, so
     * {"errorCode":0} gives "0".
     */
    public String getValueFromPolicy(String parm , String appPolicy) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(appPolicy);
            result = jsonObj.optString(parm);
        } catch (JSONException e) {
            L.logWithLevel(1,"LoginManager getValueFromPolicy JSONException error.");
        }
        return result;
    }
    
    public String fetchAppPolicy() {
        // Blocking native call through the application's bridge. The result is the raw policy JSON
        // text.
        return app.getJniBridge().getAppPolicy();        
    }

    private void handleUserSwitch(Handler handler) {
        // Protocol-change handling is left entirely to UpdateManager's message.
        UpdateManager.getInstance().sendProtocalChangeMessage();
    }
    
    /**
     * notifyGatewayLoginResult
     * 
     * @param errorCode
     *            errorCode
     * @param handler
     *            handler
     */
    private void notifyGatewayLoginResult(int errorCode, Handler handler) {
        // The code travels in arg1. Callers in this class use 1000, 1001 and 1002.
        Message msg = Message.obtain(handler, 1005, errorCode, 0);
        msg.sendToTarget();
    }
    
    /**
     * notifyGatewayLoginSuccess
     * 
     * @param handler
     *            handler
     */
    private void notifyGatewayLoginSuccess(Handler handler) {
        // Message 1006 carries no payload.
        handler.obtainMessage(1006).sendToTarget();
    }

    /**
     * notifyConfigUpdate
     * 
     * @param handler
     *            handler
     */
    private void notifyConfigUpdate(Handler handler) {
        // Message 1012 carries no payload.
        handler.obtainMessage(1012).sendToTarget();
    }
    
    /**
     * Reads the bundled properties asset, turns it into {"configs":[{"key":k,"value":v},...]},
     * hands it to native settings and then copies single keys into application-wide values.
     */
    public void loadCustomConfig() {
        
        L.logWithTag(Log.DEBUG,"UI_START","LoginManager -> doCustomConfigLoad start");
        JSONArray configs = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        long startTime = System.currentTimeMillis();
        try {
            inputStream = app.getAssets().open("custom/DefaultCfg.properties");
            // Reading through a UTF-8 Reader means Properties.load(Reader) keeps non-ASCII values
            // instead of decoding them as ISO-8859-1.
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            
            Properties pro = new Properties();
            pro.load(inputStreamReader);
            
            // Properties is a hash table, so the order of entries in the array does not follow the
            // file.
            for (Map.Entry<Object, Object> entry : pro.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // A packageName of "default" is replaced with the running app's real package name.
                if ("packageName".equals(key) && "default".equals(value)) {
                    value = app.getPackageName();
                }
                JSONObject json = new JSONObject();
                json.put("key", key);
                json.put("value", value);
                configs.put(json);
            }

            jsonObj.put("configs", configs);

        } catch (IOException e) {
            L.logWithLevel(1,"LoginManager doCustomConfigLoad IOException error.");
        } catch (JSONException e) {
            L.logWithLevel(1,"LoginManager doCustomConfigLoad JSONException error.");
        } finally {
            if (inputStream != null) {
                // Both objects are closed, each in its own try, so a failure closing one does not
                // skip the other.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    L.logWithLevel(1,"LoginManager -> doCustomConfigLoad:IOException");
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    L.logWithLevel(1,"LoginManager -> doCustomConfigLoad:IOException");
                }
            }
        }
        
        L.logTrace("UI_START","LoginManager -> fileContent:" + jsonObj.toString());
        jniBridge.printMethodTimeToken("java loadDefaultCfg", startTime);
        // JSONObject.toString escapes "/" as "\/". The replace turns "a\/b" back into "a/b" before
        // the text reaches native code and the lookups below.
        String customConfig = jsonObj.toString().replace("\\/", "/");
        L.logTrace("UI_START","LoginManager -> customConfig:" + customConfig);
        long nativeStartTime = System.currentTimeMillis();
        
        // The native apply returns "0" on success. Only then is the text kept in the field used by
        // notifyInitError, but the lookups below use the local text either way.
        String result =  SettingsBSImpl.getInstance().setMailCustomConfig(customConfig);
        
        jniBridge.printMethodTimeToken("native loadDefaultCfg", nativeStartTime);
        L.logTrace("UI_START","LoginManager -> setConfigResult:" + result);
        if (result.equals("0")) {
            this.customConfig = customConfig;
        }

        // Each of the following lines reads one config key and stores it through the named setter.
        // A key missing from the file gives "".
        AnyMailApplication.setSdkVersion(getConfigValue("feedbackAddress", customConfig));
        AnyMailApplication.setUserLevel(getConfigValue("logLevelEn", customConfig));
        AnyMailApplication.setServerPort(getConfigValue("rememberPwdFlag", customConfig));
        AnyMailApplication.setCertPath(getConfigValue("openDocApp", customConfig));
        AnyMailApplication.setAccountId(getConfigValue("feedbackPhoneNumber", customConfig));
        
        AnyMailApplication.setStorageRoot(getConfigValue("accountReuse", customConfig));
        
        app.setSessionToken(getConfigValue("mailDomain", customConfig));
        
        app.setPassword(getConfigValue("screenShotForbid", customConfig));
        app.setToken(getConfigValue("onlyShowAnyMail", customConfig));
        app.setDeviceId(getConfigValue("showWarmPoint", customConfig));

        app.setServerAddress(getConfigValue("internetAddress", customConfig));
        
        app.setCertificate(getConfigValue("useKMC", customConfig));
        
        app.setSyncStatus(getConfigValue("sslVerifyPeer", customConfig));
        
        app.setLastError(getConfigValue("checkAnyOfficeEn", customConfig));

        // Only "1" turns the flag on; any other value, including "", turns it off.
        applyWaterMarkEnable(getConfigValue("WaterMarkEn", customConfig));

        applyWaterMarkOption(getConfigValue("WaterMarkOption", customConfig));

        applyGatewayUserConfig(getConfigValue("customThirdAppKeys", customConfig));

        AnyMailApplication.setLastSyncTime(getConfigValue("sendDebugLogToSupportWebsite", customConfig));
        AnyMailApplication.setMailboxId(getConfigValue("sendDebugLogToSupportWebsiteUrl", customConfig));

        AnyMailApplication.setSendToBackerFlag(getConfigValue("shouldUpLoadCrashLog", customConfig));
        AnyMailApplication.setAppVersion(getConfigValue("sendLogShouldGetUserInfo", customConfig));
        AnyMailApplication.setMailDomain(getConfigValue("MailLoginCfgDisableEdit", customConfig));
        AnyMailApplication.setLoginPassword(getConfigValue("sendLogAddress", customConfig));
        WriteCapsule.setContactCNSearchEnable(getConfigValue("ContactCNSearchEnable", customConfig));
        IDeskSSOUtils.setIncludeAddressList(getConfigValue("webAppAddressBlackList",customConfig));
        IDeskSSOUtils.setExcludeAddressList(getConfigValue("webAppAddressWhiteList",customConfig));
        
        // An empty value falls back to "AnyView", which is later split to give the recommended
        // document app.
        if(TextUtils.isEmpty(AnyMailApplication.getCertPath())) {
            AnyMailApplication.setCertPath("AnyView");
        }
        L.logTrace("UI_START","LoginManager -> openDocApp :" + AnyMailApplication.getCertPath());
        AnyMailApplication.setServerUrl(getConfigValue("openFolderPush", customConfig));
        AnyMailApplication.setProxyHost(getConfigValue("shortcutEnable", customConfig));
        AnyMailApplication.setDeviceModel(getConfigValue("useSafeKeyboard", customConfig));
       
        AnyMailApplication.setBackupFlag(app.getResources().getString(R.string.accessApplicationName));
        AnyMailApplication.setLoginName(getConfigValue("accessApplicationPackage", customConfig));
        AnyMailApplication.setImei(getConfigValue("calendarSyncEn", customConfig));
        AnyMailApplication.setLanguage(getConfigValue("calendarSyncEnIMAP", customConfig));
        AnyMailApplication.setTimeZone(getConfigValue("calendarSyncEnEAS", customConfig));
        AnyMailApplication.setDeviceToken(getConfigValue("HuaweiITCheckBindEn", customConfig));
        AnyMailApplication.setClientId(getConfigValue("monkeyEn", customConfig));
        
        AnyMailApplication.setThemeName(getConfigValue("showAnyOfficeIcon", customConfig));  
        AnyMailApplication.setMailAddress(getConfigValue("updateType", customConfig));
        
        app.setLastAccount(getConfigValue("mandatoryUpgradeEn", customConfig));
        
        app.setDeviceName(getConfigValue("HuaweiITSSO", customConfig));
        
        app.setUserCode(getConfigValue("HuaweiITVersion", customConfig));

        app.setUserName(getConfigValue("generalVersion", customConfig));
        
        app.setPushCount(getConfigValue("timingPushOpened", customConfig));
        app.setUnreadCount(getConfigValue("showThirdPartyApp", customConfig));
        
        app.setDraftId(getConfigValue("thirdPartyAppUrl", customConfig));
        
        AnyMailApplication.setUserState(getConfigValue("autoExportContactEn", customConfig));
        
        SecReader secReader = new SecReader();
        String[] appPath = new String[3];
        // For example, "a/b/c" fills the three slots with "a", "b", "c". A value without "/" fills
        // only the first slot and leaves the other two null.
        splitAppPath(appPath, AnyMailApplication.getCertPath());
        secReader.setRecommendedApp(appPath[0], appPath[1], appPath[2], "application/anyoffice-document");

    }

    /**
     * An input that is not valid JSON, including "", returns early. Each field is read separately,
     * so a missing "source" does not stop "user_name".
     */
    private void applyGatewayUserConfig(String user) {
        if (user == null) {
            L.logWithTag(1, "UI_START", "null input");
            return;
        }
        JSONObject gatewayUserConfig;
        try {
            gatewayUserConfig = new JSONObject(user);
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "json error");
            return;
        }
        try {
            app.setUserAgent(gatewayUserConfig.getString("source"));
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "get source error!");
        }
        try {
            app.setHost(gatewayUserConfig.getString("user_name"));
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "get user_name error");
        }
    }

    /**
     * Only "1" enables the flag. Empty or missing config disables it.
     */
    private void applyWaterMarkEnable(String enable) {
        if ("1".equals(enable)) {
            app.setLoggedIn(true);
        } else {
            app.setLoggedIn(false);
        }
    }
    
    /**
     * Invalid JSON, including "", leaves all three values unset. Otherwise each value is set
     * independently of the others.
     */
    private void applyWaterMarkOption(String option) {
        if (option == null) {
            L.logWithTag(1, "UI_START", "null input");
            return;
        }
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(option);
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "json string format error");
            return;
        }
        try {
            app.setRegion(jsonObj.getString("text"));
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "get text error!");
        }
        try {
            // The alpha fraction is scaled to 0..255 and truncated. For example, 0.5 becomes
            // 127.5, then 127.
            int alpha =  Double.valueOf(jsonObj.getDouble("textAlpha") * 255).intValue();
            app.setTabIndex(alpha);
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "get textAlpha error!");
        }
        try {
            // The colour is set only if all three components are integers; one missing key skips
            // the whole setter.
            app.setTitleColorRgb(jsonObj.getInt("textColorR"), jsonObj.getInt("textColorG"), jsonObj.getInt("textColorB"));
        } catch (JSONException e) {
            L.logWithTag(1, "UI_START", "get textColor error!");
        }
    }


    /**
     * @param target receives the parts of the path
     * @param path slash-separated path
     */
    public static void splitAppPath(String[] target, String path) {
        // Does nothing when target has fewer than three slots or the path is empty, so target
        // keeps its earlier contents.
        if (target == null || target.length < 3 || TextUtils.isEmpty(path)) {
            return;
        }

        // split drops trailing empty parts, so "x/y/" fills two slots. A leading "/" makes the
        // first slot "".
        String[] strs = path.split("/");

        // Copies at most target.length parts. Extra parts beyond the third are ignored and
        // unfilled slots keep their old values.
        for (int i = 0; i < Math.min(strs.length, target.length); i++) {
            target[i] = strs[i];
        }
    }

    /**
     * Linear scan of the configs array, where the first matching key wins. Entries that are not
     * objects are skipped, and invalid JSON or no match returns "".
     */
    private String getConfigValue(String key,String customConfig) {
        String value = "";
        try {
            JSONObject jsonObj = new JSONObject(customConfig);
            JSONArray array = jsonObj.getJSONArray("configs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                if (json.optString("key").equals(key)) {
                    return json.optString("value");
                }
            }
        } catch (JSONException e) {
            L.logWithTag(1,"UI_START","LoginManager -> getValueFromConfig get value of key = "+key + " throw JSONException");
        }
    
        return value;
    }

    public void startGatewayAuthorizationAsync(final GatewayAccessInfoBD bd, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                // Polls every 5000 ms until the network is up. An interrupt is only logged and the
                // loop goes on, so the thread ends only once the network is available.
                while(!NetStatusUtils.isNetworkAvailable()) {
                    try {
                        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> current network is unavaliable, wait for 1s to try again");
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        L.logWithLevel(1,"LoginManager -> doGatewayLoginAsync InterruptedException happened");
                    }
                }
                // retryFlag true picks the 1016 and 1015 message codes below.
                doGatewayAuthorizationAsync(bd, handler,true);                
            }
        }.start();  
    }
    
    /**
     * Background gateway login followed by the policy check. retryFlag chooses 1016/1015 over
     * 1009/1010, and failures post a delayed retry message.
     */
    public void doGatewayAuthorizationAsync(GatewayAccessInfoBD bd, Handler handler, boolean retryFlag) {
        int multifactorResult = 0;
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync start");
        LoginParam param = new LoginParam();
        if (bd != null) {
            LoginParam.UserInfo info = param.new UserInfo();

            String loginName = bd.getUserName();
            if (loginName != null) {
                info.userName = loginName;
            }

            String password = bd.getPassword();
            if (password != null) {
                info.password = password;
            }

            param.setUserInfo(info);
        }
        
        // A login already running makes this call do nothing, with no message posted.
        if(isGatewayLoginInProgress()) {
            L.logWithLevel(1,"LoginManager -> doGatewayAuthorizationAsync isGatewayLogin---");
        } else {
            int result = doGatewayLogin(param,"anymail",true);
            if (result == 0) {
                TrackerSendUtil.getInstance().sendTracker("GatewayLogin", "AnyMail", "App gatewayLogin success",null);
    
                L.logWithTag(Log.DEBUG, "LoginManager","LoginManager doGatewayAuthorizationAsync multifactor = "
                        + AnyMailApplication.getDeviceToken());
                // In this path the multi-factor check runs with isLogin false, so checkMultiFactor
                // never calls checkAppPolicy. It returns 1 when a factor is needed, and the policy
                // step below is then skipped.
                if ("1".equals(AnyMailApplication.getDeviceToken())) {
                    app.setRememberPassword(false);
                    try {
                        // A 100 ms pause comes before the bind check. An interrupt skips the check
                        // and leaves multifactorResult at 0.
                        Thread.sleep(100);
                        String bindResult = checkMdmBind();
                        multifactorResult = checkMultiFactor(bindResult,false,handler);
                    } catch (InterruptedException e) {
                        L.logWithTag(1, "UI_START", "LoginManager -> sleep exception");
                    }
                }
                if (multifactorResult == 0) {
                    String oldMailProtocal = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
                    String appPolicy = fetchAppPolicy();
                
                    LoginManager.getInstance().setAppPolicy(appPolicy);
               
                    String errorCode = "";
                    String mailEn = "";
                    String newMailProtocol = "";
                
                    try {
                        JSONObject jsonObj = new JSONObject(appPolicy);
                        errorCode = jsonObj.optString("errorCode");
                        mailEn = jsonObj.optString("mailEn");
                        // Unlike checkAppPolicy, a missing mailProtocol throws here. errorCode and
                        // mailEn are already read, so newMailProtocol simply stays "".
                        newMailProtocol = jsonObj.getString("mailProtocol");
                    } catch (JSONException e) {
                        L.logWithLevel(1,"LoginManager -> doGatewayAuthorizationAsync throw JSONException");
                    }
                
                    L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync errorCode = " + errorCode + " mailEn = " + mailEn);
                    if (errorCode.equals("0")) {
                        if (mailEn.equals("1")) { 
                            boolean isNoSwitchUser = isSameGatewayUser();
                            L.infoWithTag("UI_START", "LoginManager -> doGatewayAuthorizationAsync isNoSwitchUser = " + isNoSwitchUser 
                                    + " oldMailProtocal = " + oldMailProtocal + " newMailProtocol = " + newMailProtocol);
                            // Same user-and-protocol rule as in checkAppPolicy. A new user or an
                            // unchanged protocol posts the access info as 1016 or 1009.
                            if (!(isNoSwitchUser && !newMailProtocol.equals(oldMailProtocal))) {
                                sendGatewayAuthorizationResult(handler, getGatewayAccessInfo() , retryFlag);
                                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync success finish");
                            } else {
                                handleUserSwitch(handler);
                                SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
                            }
                        }else {
                            // Mail is disabled by policy, so a dialog is shown through
                            // UpdateManager instead of a handler message.
                            UpdateManager.getInstance().sendDialogShowMessage(1006);
                        }
                    } else {
                        // A policy failure retries with code 0, while a login failure carries the
                        // agent's result code. Both are delayed by 3000 ms.
                        sendGatewayAuthorizationRetry(handler, bd, retryFlag, 0);
                        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync failed, try it again 1s later");
                    }
                }
            } else {
                sendGatewayAuthorizationRetry(handler, bd, retryFlag, result);
                L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync failed, try it again 1s later authCode != 0");
            }
        }
    }
    
    public void checkGatewayAuthorizationResult() {
        // Repeats the policy half of doGatewayAuthorizationAsync without logging in again.
        // Everything goes to the bridge's start handler with retryFlag false, so the codes are
        // 1009 and 1010.
        String oldMailProtocal = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        String appPolicy = fetchAppPolicy();
        
        LoginManager.getInstance().setAppPolicy(appPolicy);
       
        String errorCode = "";
        String mailEn = "";
        String newMailProtocol = "";
        
        try {
            JSONObject jsonObj = new JSONObject(appPolicy);
            errorCode = jsonObj.optString("errorCode");
            mailEn = jsonObj.optString("mailEn");
            newMailProtocol = jsonObj.getString("mailProtocol");
        } catch (JSONException e) {
            L.logWithLevel(1,"LoginManager -> doGatewayAuthorizationAsync throw JSONException");
        }
        
        L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync errorCode = " + errorCode + " mailEn = " + mailEn);
        if (errorCode.equals("0")) {
            if (mailEn.equals("1")) { 
                boolean isNoSwitchUser = isSameGatewayUser();
                L.infoWithTag("UI_START", "LoginManager -> doGatewayAuthorizationAsync isNoSwitchUser = " + isNoSwitchUser 
                        + " oldMailProtocal = " + oldMailProtocal + " newMailProtocol = " + newMailProtocol);
                if (!(isNoSwitchUser && !newMailProtocol.equals(oldMailProtocal))) {
                    sendGatewayAuthorizationResult(jniBridge.getStartHandler(), getGatewayAccessInfo() , false);
                    L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync success finish");
                } else {
                    handleUserSwitch(jniBridge.getStartHandler());
                    SettingsBSImpl.getInstance().saveKeyValue("defaultFldPath", "");
                }
            }else {
                UpdateManager.getInstance().sendDialogShowMessage(1006);
            }
         } else {
            // The retry carries freshly built access info from the login agent, since this method
            // receives no caller-supplied info.
            sendGatewayAuthorizationRetry(jniBridge.getStartHandler(), getGatewayAccessInfo(), false, 0);
            L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> doGatewayAuthorizationAsync failed, try it again 1s later");
         }
    }

    /*
     * compares the saved gateway account with the user name of the login agent
     */
    private boolean isSameGatewayUser() {
        // True only when both names are non-empty and equal. For example, an empty saved account
        // gives false even if the agent holds a name.
        String logUser = SettingsBSImpl.getInstance().getGatewaySettings().getGatewayAccount();
        LoginParam.UserInfo userInfo = LoginAgent.getInstance().getUserInfo();
        String lastUser = "";
        if (userInfo != null) {
            lastUser = userInfo.userName;
        } 
        return (!TextUtils.isEmpty(logUser) && !TextUtils.isEmpty(lastUser) && logUser.equals(lastUser));
    }
    
    private void sendGatewayAuthorizationResult(Handler handler, GatewayAccessInfoBD bd, boolean retryFlag) {
        Message msg;
        // The two result codes let the handler tell the background path (1016) from the foreground
        // or check path (1009).
        if(retryFlag) {
            msg = Message.obtain(handler, 1016, bd);
        } else {
            msg = Message.obtain(handler, 1009, bd);
        }
        msg.sendToTarget();
    }
    
    private void sendGatewayAuthorizationRetry(Handler handler, GatewayAccessInfoBD bd, boolean retryFlag, int errorCode) {
        Message msg;
        if (retryFlag) {
            msg = Message.obtain(handler, 1015,errorCode ,0, bd);
        } else {
            msg = Message.obtain(handler, 1010, bd);
        }
        // Every retry message is delivered after 3000 ms. Only the 1015 variant carries the error
        // code, in arg1.
        handler.sendMessageDelayed(msg,3000L);           
    }
    
    public void setCleanAccountFlag(Context context, boolean flag) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("CleanAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("cleanAccountFlag", flag);
        // commit writes synchronously, so the flag is on disk when this returns.
        edit.commit();
    }
    
    public boolean getCleanAccountFlag(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("CleanAccount", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sharedPrefs.getBoolean("cleanAccountFlag", false);
    }

    public void registerMdmListener() {
        L.infoWithTag("SecurityCheck","LoginManager doSecutiryCheck setMdmListener");
        // The callback sends the violation list to the start handler as 1020 and to UpdateManager
        // for its security-check handling.
        SDKMdm.setMdmListener(new SDKMdmListener() {
            @Override
            public void onReceivedViolation(List<SDKMdmCheckResultInfo> list) {
                L.infoWithTag("SecurityCheck","LoginManager doSecutiryCheck onReceivedViolation");
                Handler handler = jniBridge.getStartHandler();
                Message msg = Message.obtain(handler, 1020, list);
                msg.sendToTarget();
                UpdateManager.getInstance().sendSecurityCheckMessage(list);
            }
        });
    }
    //after gateway login success, check violation
    final void checkGatewayViolation() {
        // Continues only when the bind code is exactly "1". Empty or any other code shows dialog
        // 1004 and stops.
        String bindCode = jniBridge.checkBinded();
        L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation bindCode = " + bindCode);
        if (TextUtils.isEmpty(bindCode) || !bindCode.equals("1")) { //not binded
            L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation device not binded");
            UpdateManager.getInstance().sendDialogShowMessage(1004);
            return;
        }
        String result = jniBridge.checkVilocation();
        L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation result = " + result);
        if (TextUtils.isEmpty(result)) {
            L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation result is empty or null");
            return;
        }
        
        // Gson maps the native JSON onto ViolationBD. Malformed JSON makes Gson throw, and this
        // method does not catch it.
        ViolationBD violationBd = new Gson().fromJson(result, ViolationBD.class);       
        if (violationBd == null) {
            L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation violationBD is null");
            return;
        }
        
        String errorCode = violationBd.getErrorCode();        
        if (TextUtils.isEmpty(errorCode)) {
            L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation errorCode is empty or null");
            return;
        }
        L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation errorCode = " + errorCode);

        // Only errorCode "0" reads the web info. The root flag is logged and nothing else acts on
        // it here.
        if (errorCode.equals("0")) {
            ViolationBD.WebInfo webInfo = violationBd.getWinfo();
            if (webInfo == null) {
                L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation webInfo is null");
                return;
            }
            boolean isDeviceRoot = webInfo.isRootFlag();
            L.infoWithTag("UI_START", "LoginManager -> checkGatewayViolation isDeviceRoot = " + isDeviceRoot);
        }
    }

    public void navigateToGatewayPage(Context context){
        // Setting the server-port value to "0" makes doGatewayLogin treat auto login as disabled
        // on the branch that reads it.
        AnyMailApplication.setServerPort("0");
        Intent intent=new Intent();	
        intent.setClass(context,StartActivity.class);		
        // The extra tells StartActivity to open on the gateway page.
        intent.putExtra("fromType", "isToGateWayPage");
        context.startActivity(intent);
    }
	
	public boolean isFirstRunFlag() {
        boolean flag;
        // Defaults to true when the preference was never written.
        flag = app.getSharedPreferences("FirstRunFile", Context.MODE_PRIVATE).getBoolean("isFirstRun", true);
        
        // Stored true with an empty currentVersion gives true. Stored true with a non-empty
        // currentVersion, or stored false, falls back to the clean-account flag, which defaults to
        // false.
        if (flag){
            String oldVersion = UpdateManager.getInstance().currentVersion;
            if (!TextUtils.isEmpty(oldVersion)) {
                L.infoWithTag("UI_START", "LoginManager -> isFirstRunFlag account logined");
                flag = getCleanAccountFlag(app);
            }
        } else {
            L.infoWithTag("UI_START", "LoginManager -> isFirstRunFlag clear account");
            flag = getCleanAccountFlag(app);
            
        }
		return flag;
	}
	
	public void setFirstRunFlag(boolean isFirstRun) {
		L.infoWithTag("UI_START", "LoginManager -> setFirstRunFlag isFirstRunFlag = " + isFirstRun);
		SharedPreferences sharedPrefs = app.getSharedPreferences("FirstRunFile",  Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		// commit writes synchronously before isFirstRunFlag can read it again.
		edit.putBoolean("isFirstRun",isFirstRun);
		edit.commit();
	}
	
	private void sendPolicyMessage(Handler handler, String showText) {
        // Message 1025 carries the text to display as obj.
        Message msg = handler.obtainMessage(1025);
        msg.obj = showText;
        msg.sendToTarget();
    }
	
	 private static void writeObject(File file, Object obj) {
	        FileOutputStream fos = null;
	        BufferedOutputStream bos = null;
	        ObjectOutputStream ops = null;
	        try {
	            // Returns without writing when file is null, when the parent directory is missing
	            // and cannot be created, or when the file cannot be created. Each case is logged.
	            if (file == null) {
	                return;
	            }
	            if(!file.exists()){
	                File dir = file.getParentFile();
	                if(dir == null){
	                    L.logWithLevel(1, "LoginManager writeObject dir is null.");
	                    return;
	                }
	                if(!dir.exists() && !dir.mkdirs()){
	                    L.logWithLevel(1, "LoginManager writeObject mkdirs failed.");
	                    return;
	                }
	                if(!file.createNewFile()){
	                    L.logWithLevel(1, "LoginManager writeObject createNewFile failed.");
	                    return;
	                }
	            }
	            // FileOutputStream without append replaces any existing content. The object is
	            // written with Java serialization, not as plain text.
	            fos = new FileOutputStream(file);
	            bos = new BufferedOutputStream(fos);
	            ops = new ObjectOutputStream(bos);
	            ops.writeObject(obj);
	            ops.flush();
	        } catch (IOException e) {
	            L.logWithLevel(1, "LoginManager writeObject IOException error.");
	        } finally {
	            if (fos != null) {
	                try {
	                    fos.close();
	                } catch (IOException e) {
	                    L.logWithLevel(1, "writeObject in close error.");
	                }
	            }
	            if (bos != null) {
	                try {
	                    bos.close();
	                } catch (IOException e) {
	                    L.logWithLevel(1, "writeObject bos close error.");
	                }
	            }
	            if (ops != null) {
	                try {
	                    ops.close();
	                } catch (IOException e) {
	                    L.logWithLevel(1, "writeObject inputstream close error.");
	                }
	            }
	        }
	 
	 }
	 
	 /**
	  * Computed once at class load from the external storage root, so a storage change later is
	  * not reflected.
	  */
	 private static String localMdmFilePath = Environment.getExternalStorageDirectory() 
             .getAbsolutePath() + File.separator + "MEAP" + File.separator + "LocalMDM.txt";
	 
	 public static void saveLocalTimestamp(long time) {
	    	File file = new File(localMdmFilePath);
	        // The time is stored as its decimal String, serialized. For example, 1500 is written
	        // as the serialized String "1500".
	        writeObject(file, String.valueOf(time));
	    }
	 
     
     public void setAdMdmPasswordFlag(Context context, boolean isAD) {
         SharedPreferences sharedPrefs = context.getSharedPreferences("adMdmPassword", Context.MODE_PRIVATE);
         SharedPreferences.Editor edit = sharedPrefs.edit();
         edit.putBoolean("adMdmPasswordFlag", isAD);
         edit.commit();
     }
     
     public boolean getAdMdmPasswordFlag(Context context) {
         SharedPreferences sharedPrefs = context.getSharedPreferences("adMdmPassword", Context.MODE_PRIVATE);
         // Defaults to false when never written.
         return sharedPrefs.getBoolean("adMdmPasswordFlag", false);
     }
     
     public void setW3MdmPasswordFlag(Context context, boolean isW3) {
         SharedPreferences sharedPrefs = context.getSharedPreferences("w3MdmPassword", Context.MODE_PRIVATE);
         SharedPreferences.Editor edit = sharedPrefs.edit();
         edit.putBoolean("w3MdmPasswordFlag", isW3);
         edit.commit();
     }
     
     public boolean getW3MdmPasswordFlag(Context context) {
         SharedPreferences sharedPrefs = context.getSharedPreferences("w3MdmPassword", Context.MODE_PRIVATE);
         // Defaults to false when never written.
         return sharedPrefs.getBoolean("w3MdmPasswordFlag", false);
     }
     
     /**
      * Static volatile, so every thread sees the latest value without lock. Checking it and then
      * setting it in doGatewayLogin are two separate steps, not one atomic step.
      */
     private static volatile boolean  gatewayLoginInProgress = false;
     /**
      * Raised by doMailLogin and cleared only by notifyMailLoginSuccess.
      */
     private static volatile boolean  multiFactorShowing =false;

     public static boolean isGatewayLoginInProgress() {
         return gatewayLoginInProgress;
     }

     public static void setGatewayLoginInProgress(boolean gatewayLoginInProgress) {
         LoginManager.gatewayLoginInProgress = gatewayLoginInProgress;
     }
     
     public static boolean isMultiFactorShowing() {
         return multiFactorShowing;
     }
     
     public static void setMultiFactorShowing(boolean enable) {
         multiFactorShowing = enable;
     }
     
     /**
      * Returns 1 only when a second factor is needed, and 0 otherwise. When it returns 0 with
      * isLogin true, it also runs checkAppPolicy itself and sets remember-password true.
      */
     public int checkMultiFactor(String bindResult, boolean isLogin, Handler handler) {
         int re = 0;
         L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> checkMultiFactor " + bindResult + "  isFirstLogin  " + isLogin);
         try {
             // Invalid JSON, or a missing errorCode or state key, lands in the catch. That is
             // treated like "no factor needed": remember-password is set true and the policy is
             // checked when isLogin is true.
             JSONObject jsonObj = new JSONObject(bindResult);
             String state = jsonObj.getString("errorCode");
             String multifactorResult = null;
             if ("0".equals(state)) {
                 // getInt throws when "state" is absent, so even a successful errorCode then takes
                 // the exception path.
                 L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> checkMultiFactor " + jsonObj.getInt("state"));
                 multifactorResult = handleMultiFactor(jsonObj, app.getApplicationContext(), isLogin);
                 L.logWithTag(Log.DEBUG, "UI_START", "LoginManager -> checkMultiFactor multifactorResult "  + multifactorResult);
                 // "error" and "donotneed" are handled the same way. Only "need" blocks the policy
                 // check and turns remember-password off.
                 if ("error".equals(multifactorResult)) {
                     app.setRememberPassword(true);
                     if (isLogin) {
                         checkAppPolicy(handler);
                     }                   
                 } else if("donotneed".equals(multifactorResult)) {
                     app.setRememberPassword(true);
                     if (isLogin) {
                         checkAppPolicy(handler);
                     }                   
                 } else if ("need".equals(multifactorResult)) {
                     app.setRememberPassword(false);
                     re = 1;
                 }
             } else {
                 L.logWithTag(1, "UI_START","LoginManager -> checkMultiFactor failed.");
                 app.setRememberPassword(true);
                 if (isLogin) {
                     checkAppPolicy(handler);
                 }
             }
         } catch (JSONException e) {
             app.setRememberPassword(true);
             if (isLogin) {
                 checkAppPolicy(handler);
             }
             L.logWithTag(1, "UI_START","LoginManager -> checkMultiFactor jsonexception.");
         }
         return re;
     }
     
     public String checkMdmBind() {      
         String  bindResult = app.getJniBridge().mDMCheckBind();
         L.infoWithTag("UI_START", "LoginManager -> checkBind bindResult " + bindResult);
         return bindResult;
    }
    
     public String handleMultiFactor(JSONObject jsonObj,Context context, boolean isFirstLogin) {
         String re = null;
         // Outcomes: "0" or empty gives "donotneed", "-1" gives "error", and any other type gives
         // "need". The activity is launched only when the protocol-changed dialog is not showing.
         String factorType = jsonObj.optString("factorType");
         if("0".equals(factorType) || factorType.isEmpty()) {
             L.infoWithTag("UI_START","LoginManager -> multifactor factorType = " +factorType);
             re = "donotneed";
         } else if ("-1".equals(factorType)) {
             L.infoWithTag("UI_START","LoginManager -> multifactor factorType = " +factorType);
             re = "error";
         } else {
             boolean isShowMultiFactor = MultiFactorActivity.showProtocolChangedDialog();
             L.info("UI_STARTLoginManager -> multifactor isShowMultiFactor = " +  isShowMultiFactor);
             if (!MultiFactorActivity.showProtocolChangedDialog()) {
                 MultiFactorActivity.setMultiFactorActive(true);
                 Intent intent = new Intent(context,MultiFactorActivity.class);
                 // Required because the context passed in is the application context, not an
                 // Activity.
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 Bundle bundle = new Bundle();
                 bundle.putString("factorType",factorType);
                 bundle.putString("phoneNumber",jsonObj.optString("phoneNumber"));
                 bundle.putString("mailAddr",jsonObj.optString("mailAddr"));
                 bundle.putBoolean("isFirstLogin",isFirstLogin);
                 intent.putExtras(bundle);
                 context.startActivity(intent);
             }  
             L.infoWithTag("UI_START", "LoginManager -> multifactor factorType = " +factorType);
             // "need" is returned even when the activity was not launched because the dialog was
             // showing.
             re = "need";
         }
         return re;
     }
    
     public void requestFactorValue(String factorValue,CallBackInterface callback) {
         L.infoWithTag("UI_START", "LoginManager -> requestFactorValue start");
         // The native request runs synchronously on the calling thread. With a null callback no
         // request is made.
         if (callback != null) {
             callback.onCallback(app.getJniBridge().mRequestFactor(factorValue));
         }
     }
     
     public void checkFactorValue(String params,CallBackInterface callback) {
         L.infoWithTag("UI_START", "LoginManager -> checkFactorValue start");
         // The native check runs synchronously on the calling thread. With a null callback no
         // check is made.
         if (callback != null) {
             callback.onCallback(app.getJniBridge().mCheckFactorValue(params));
         }
         
     }
     
     private  boolean isTimingPushOpened() {
         SharedPreferences sharedPrefs = app.getApplicationContext().getSharedPreferences("timingPush", Context.MODE_PRIVATE);
         // Defaults to false, so doNativeInit applies the one-time push change on first use.
         return sharedPrefs.getBoolean("TimingPushOpenedFlag", false);
     }
     
     public void setTimingPushOpened(boolean flag) {        
         SharedPreferences sharedPrefs = app.getApplicationContext()
                 .getSharedPreferences("timingPush", Context.MODE_PRIVATE);
         SharedPreferences.Editor edit = sharedPrefs.edit();
         edit.putBoolean("TimingPushOpenedFlag", flag);
         // commit writes synchronously, so doNativeInit, which runs while holding lock, sees the
         // flag on its next run.
         edit.commit();
     }
}
