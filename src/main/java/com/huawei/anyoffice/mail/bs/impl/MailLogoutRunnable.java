/*
 * Sends a logout request through MailBSImpl's DAO with the configured address, parses the reply as
 * BasicBD and passes it to the callback.
 */
package com.huawei.anyoffice.mail.bs.impl;

import com.google.gson.Gson;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.listener.MailBSCallback;

/**
 * All four fields must be set before run.
 */
class MailLogoutRunnable implements Runnable {
    Gson gson;

    MailBSCallback callback;

    int requestCode;

    MailBSImpl impl;

    @Override
    public void run() {
        String retJson = impl.mailDAO.mailLogout(impl.appendEmailAddress(""));
        BasicBD logoutBD = gson.fromJson(retJson, BasicBD.class);
        impl.notifyCallback(logoutBD, callback, requestCode);
    }
}
