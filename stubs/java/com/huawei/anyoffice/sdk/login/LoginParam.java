/*
 * Stand-in for the SDK's gateway sign-in parameters: what the app tells the sign-in about the
 * user, the gateway addresses and the sign-in screen.
 */
package com.huawei.anyoffice.sdk.login;

import java.net.InetSocketAddress;

public class LoginParam {

    /**
     * Whether the gateway may sign the user in again without asking.
     */
    public enum AutoLoginType {
        auto_login_disable(0), auto_login_enable(1), auto_login_default(2);

        private final int type;

        AutoLoginType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The gateway user: name, password and domain.
     */
    public class UserInfo {
        public String userName;

        public String password;

        public String domain;
    }

    public UserInfo userInfo;

    private InetSocketAddress internetAddress;

    private InetSocketAddress intranetAddress;

    private AutoLoginType autoLoginType = AutoLoginType.auto_login_default;

    private boolean loginBackground;

    private boolean checkClientWhenLogin;

    private String clientDisplayName;

    private String serviceType;

    private String appName;

    private String loginTitle;

    private String userType;

    private boolean useSecKeyboard;

    private String thirdPartDeviceID;

    private boolean authGateway;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setInternetAddress(InetSocketAddress internetAddress) {
        this.internetAddress = internetAddress;
    }

    public void setIntranetAddress(InetSocketAddress intranetAddress) {
        this.intranetAddress = intranetAddress;
    }

    public AutoLoginType getAutoLoginType() {
        return autoLoginType;
    }

    public void setAutoLoginType(AutoLoginType autoLoginType) {
        this.autoLoginType = autoLoginType;
    }

    public void setLoginBackground(boolean loginBackground) {
        this.loginBackground = loginBackground;
    }

    public void setCheckAnyOfficeWhenLogin(boolean checkClientWhenLogin) {
        this.checkClientWhenLogin = checkClientWhenLogin;
    }

    public void setAnyOfficeDisplayName(String clientDisplayName) {
        this.clientDisplayName = clientDisplayName;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public void setuserType(String userType) {
        this.userType = userType;
    }

    public void setUseSecKeyboard(boolean useSecKeyboard) {
        this.useSecKeyboard = useSecKeyboard;
    }

    public String getThirdPartDeviceID() {
        return thirdPartDeviceID;
    }

    public void setThirdPartDeviceID(String thirdPartDeviceID) {
        this.thirdPartDeviceID = thirdPartDeviceID;
    }

    public void setAuthGateway(boolean authGateway) {
        this.authGateway = authGateway;
    }

    @Override
    public String toString() {
        return "LoginParam[autoLoginType=" + autoLoginType + ", loginBackground=" + loginBackground
                + ", serviceType=" + serviceType + ", appName=" + appName + ", userType=" + userType
                + ", internet=" + internetAddress + ", intranet=" + intranetAddress + "]";
    }
}
