/*
 * Stand-in for the SDK's context: the gateway SDK's entry point. It keeps the application
 * context and options that the app hands in, and gives the other stand-ins that context.
 */
package com.huawei.anyoffice.sdk;

import android.content.Context;
import android.util.Log;

import com.huawei.anyoffice.sdk.login.LoginAgent;

import java.util.Observable;
import java.util.Observer;

public class SDKContext {

    private static final SDKContext INSTANCE = new SDKContext();

    private volatile SDKContextOption option;

    private SDKContext() {
    }

    public static SDKContext getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the options; there is no gateway connection to set up, so it succeeds whenever a
     * context is given.
     */
    public boolean init(SDKContextOption contextOption) {
        if (contextOption == null || contextOption.getContext() == null) {
            return false;
        }
        option = contextOption;
        return true;
    }

    public SDKContextOption getOption() {
        return option;
    }

    /**
     * The app's observable fires on logout and exit. The stand-in holds no gateway connection to
     * close then, so it only logs the notice.
     */
    public void addObserver(Observable observable) {
        observable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Log.i("SDKContext", "app logout or exit noticed");
            }
        });
    }

    /**
     * Forgets the signed-in gateway user, as the SDK does when the account is cleared.
     */
    public boolean reset() {
        LoginAgent.getInstance().clearSSOSession();
        LoginAgent.getInstance().clearUserInfo();
        return true;
    }

    /**
     * The application context: the one given to init, else the running application.
     */
    public static Context getAppContext() {
        SDKContextOption current = INSTANCE.option;
        if (current != null && current.getContext() != null) {
            return current.getContext().getApplicationContext();
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
