/*
 * Callback that CrashHandler runs with the uncaught throwable before the process is killed.
 */
package com.huawei.anyoffice.mail.svn.log;

public interface CrashHandlerProxy {
    void onCrash(Throwable ex);
}
