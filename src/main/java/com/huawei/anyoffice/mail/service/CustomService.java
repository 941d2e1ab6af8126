/*
 * IntentService whose handler does nothing with each intent; its protected constructor passes null
 * as the worker thread name.
 */
package com.huawei.anyoffice.mail.service;

import android.app.IntentService;
import android.content.Intent;

public class CustomService extends IntentService {

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    protected CustomService() {
        super(null);
    }

}
