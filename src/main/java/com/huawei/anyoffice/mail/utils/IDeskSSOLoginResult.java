package com.huawei.anyoffice.mail.utils;

/**
 * The outcome of a single sign-on attempt: the account state and the credentials it was made with.
 */
public class IDeskSSOLoginResult {
    private String loginAccount;

    private String loginToken;

    private String loginServer;

    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getLoginServer() {
        return loginServer;
    }

    public void setLoginServer(String loginServer) {
        this.loginServer = loginServer;
    }
}
