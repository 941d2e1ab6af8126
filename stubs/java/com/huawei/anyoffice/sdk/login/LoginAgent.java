/*
 * Stand-in for the SDK's gateway sign-in agent. No gateway is rebuilt: a sign-in passes when the
 * app hands in a user name and password, or else when the user enters a non-empty pair on the
 * stand-in sign-in screen (LoginAuthActivity). The agent then holds that user. An auto sign-in
 * type left at its default is settled by the sign-in: the user's choice on the screen, or enabled
 * when the app signed in with the credentials it had kept.
 */
package com.huawei.anyoffice.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoginAgent {

    /** Result of a sign-in that passed. */
    public static final int LOGIN_SUCCESS = 0;

    /** Result of a sign-in the user left without signing in. */
    public static final int LOGIN_CANCELLED = -1;

    private static final LoginAgent INSTANCE = new LoginAgent();

    private volatile LoginParam loginParam = new LoginParam();

    private volatile LoginParam.UserInfo userInfo;

    private volatile String displayVersion;

    private final List<String[]> customSettings = new ArrayList<String[]>();

    private CountDownLatch pending;

    private int pendingResult;

    private LoginAgent() {
    }

    public static LoginAgent getInstance() {
        return INSTANCE;
    }

    /**
     * @return the signed-in gateway user, or null before any sign-in
     */
    public LoginParam.UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * @return the user name when it is a mail address, else null
     */
    public String getEmailAddress() {
        LoginParam.UserInfo info = userInfo;
        if (info == null || info.userName == null || !info.userName.contains("@")) {
            return null;
        }
        return info.userName;
    }

    /**
     * Ends the gateway session: the password is no longer held, so the next sign-in asks again
     * unless the app hands one in.
     */
    public void clearSSOSession() {
        LoginParam.UserInfo info = userInfo;
        if (info != null) {
            info.password = null;
        }
    }

    public void clearUserInfo() {
        userInfo = null;
    }

    public void setDisplayVersion(String version) {
        displayVersion = version;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    /**
     * @return the parameters of the last sign-in (a default set before the first)
     */
    public LoginParam getLoginParam() {
        return loginParam;
    }

    /**
     * Adds an entry to the sign-in screen that starts the named activity class.
     */
    public void addCustomSetting(String name, String activityClassName) {
        synchronized (customSettings) {
            for (String[] setting : customSettings) {
                if (setting[1].equals(activityClassName)) {
                    setting[0] = name;
                    return;
                }
            }
            customSettings.add(new String[] {name, activityClassName});
        }
    }

    /**
     * @return the entries added by addCustomSetting, each {name, activity class name}
     */
    public List<String[]> getCustomSettings() {
        synchronized (customSettings) {
            return new ArrayList<String[]>(customSettings);
        }
    }

    /**
     * Signs in to the gateway and waits for the result; must not run on the main thread when
     * the sign-in screen is needed.
     *
     * @return LOGIN_SUCCESS, or LOGIN_CANCELLED when the user left the screen
     */
    public int doGatewayAuthenticationSync(Context context, LoginParam param) {
        loginParam = param;
        LoginParam.UserInfo given = param.getUserInfo();
        if (given != null && !TextUtils.isEmpty(given.userName) && !TextUtils.isEmpty(given.password)) {
            if (param.getAutoLoginType() == LoginParam.AutoLoginType.auto_login_default) {
                param.setAutoLoginType(LoginParam.AutoLoginType.auto_login_enable);
            }
            signedIn(param, given.userName, given.password, given.domain);
            return LOGIN_SUCCESS;
        }
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (this) {
            if (pending != null) {
                pending.countDown();
            }
            pending = latch;
            pendingResult = LOGIN_CANCELLED;
        }
        Intent intent = new Intent(context, LoginAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (given != null && given.userName != null) {
            intent.putExtra(LoginAuthActivity.EXTRA_USER, given.userName);
        }
        context.startActivity(intent);
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LOGIN_CANCELLED;
        }
        synchronized (this) {
            return pendingResult;
        }
    }

    /**
     * Called by the sign-in screen with the pair the user entered and whether to sign in
     * automatically from now on.
     */
    public void onUserSignedIn(String user, String password, boolean autoLogin) {
        LoginParam param = loginParam;
        param.setAutoLoginType(autoLogin ? LoginParam.AutoLoginType.auto_login_enable
            : LoginParam.AutoLoginType.auto_login_disable);
        LoginParam.UserInfo given = param.getUserInfo();
        signedIn(param, user, password, given == null ? null : given.domain);
        synchronized (this) {
            pendingResult = LOGIN_SUCCESS;
            release();
        }
    }

    /**
     * Called when the sign-in screen closes without a sign-in.
     */
    public synchronized void onSignInAbandoned() {
        release();
    }

    private void release() {
        if (pending != null) {
            pending.countDown();
            pending = null;
        }
    }

    private void signedIn(LoginParam param, String user, String password, String domain) {
        LoginParam.UserInfo info = param.new UserInfo();
        info.userName = user;
        info.password = password;
        info.domain = domain;
        userInfo = info;
    }
}
