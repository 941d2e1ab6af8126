/*
 * Delivers the results of mail business operations to the activity on its handler's thread.
 * onResult may be called from any thread; it wraps the operation id and data in a Message, and the
 * handler passes them to onBusinessResult, which subclasses override. The handler holds the
 * activity only weakly, and onDestroy drops any messages not yet delivered.
 */
package com.huawei.anyoffice.mail.activity;

import android.os.Handler;
import android.os.Message;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.listener.MailBSCallback;

import java.lang.ref.WeakReference;

public class MailSuperActivity extends SuperActivity implements MailBSCallback {

    protected CallbackHelper callbackHelper = new CallbackHelper();

    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * activity.
     */
    private Handler handler = new HandlerExtension(this);

    /**
     * Does nothing by default; subclasses override it and receive operationId from msg.what and bd
     * from msg.obj.
     */
    protected void onBusinessResult(int operationId, BasicBD bd) {

    }

    /**
     * @param operationId operationId
     * @param errCode     errCode
     * @param bd          bd
     */
    @Override
    public void onResult(int operationId, int errCode, BasicBD bd) {
        // errCode is not passed on; only the operation id and data reach onBusinessResult.
        callbackHelper.dispatch(bd, operationId);
    }


    private class CallbackHelper {
        /**
         * @param bd          bd
         * @param operationId operationId
         */
        private void dispatch(BasicBD bd, int operationId) {
            Message msg = Message.obtain(handler, operationId, bd);
            msg.sendToTarget();
        }
    }

    /**
     * 描述：handler
     */
    private static class HandlerExtension extends Handler {

        private WeakReference<MailSuperActivity> weakMailSuperActivity = null;

        public HandlerExtension(MailSuperActivity activity) {
            this.weakMailSuperActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (weakMailSuperActivity == null) {
                L.logWithTag(3, "MailSuperActivity", "MailSuperActivity -> handleMessage weakMailSuperActivity is null");
                return;
            }
            // If the activity has already been garbage collected, the message is dropped.
            MailSuperActivity activity = weakMailSuperActivity.get();
            if (activity == null) {
                L.logWithTag(3, "MailSuperActivity", "ContactMainActivity -> handleMessage weakContactMainActivity is null");
                return;
            }
            activity.onBusinessResult(msg.what, (BasicBD) msg.obj);
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
