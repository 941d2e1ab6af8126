/*
 * Stand-in for the SDK's policy store. A signed-in user gets the gateway's policy, which the mail
 * engine stand-in reads from its policy file (key disableScreenShot); before sign-in, asking is an
 * error as with the SDK.
 */
package com.huawei.anyoffice.sdk;

import com.huawei.anyoffice.sdk.exception.UserNotAuthenticatedException;
import com.huawei.anyoffice.sdk.login.LoginAgent;

import mailengine.Engine;

public class SDKPolicy {

    private static final SDKPolicy INSTANCE = new SDKPolicy();

    public static SDKPolicy getInstance() {
        return INSTANCE;
    }

    public boolean shouldDisableScreenShot() throws UserNotAuthenticatedException {
        if (LoginAgent.getInstance().getUserInfo() == null) {
            throw new UserNotAuthenticatedException("no gateway user signed in");
        }
        return "1".equals(Engine.policy("disableScreenShot"));
    }
}
