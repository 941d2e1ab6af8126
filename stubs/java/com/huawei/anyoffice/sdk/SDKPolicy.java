/*
 * Stand-in for the SDK's policy store. No gateway hands out policies here, so a signed-in user
 * gets none; before sign-in, asking is an error as with the SDK.
 */
package com.huawei.anyoffice.sdk;

import com.huawei.anyoffice.sdk.exception.UserNotAuthenticatedException;
import com.huawei.anyoffice.sdk.login.LoginAgent;

public class SDKPolicy {

    private static final SDKPolicy INSTANCE = new SDKPolicy();

    public static SDKPolicy getInstance() {
        return INSTANCE;
    }

    public boolean shouldDisableScreenShot() throws UserNotAuthenticatedException {
        if (LoginAgent.getInstance().getUserInfo() == null) {
            throw new UserNotAuthenticatedException("no gateway user signed in");
        }
        return false;
    }
}
