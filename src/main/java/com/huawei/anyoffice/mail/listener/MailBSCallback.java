/*
 * Callback a business service invokes with a task id, result code and result data object.
 */
package com.huawei.anyoffice.mail.listener;

import com.huawei.anyoffice.mail.bd.BasicBD;

/**
 * 
 * BusinessService调用的结果回调接口,不通模块不通业务需自行实现结果回调的子类
 * 
 */
public interface MailBSCallback {
    void onResult(int taskId, int callbackCode, BasicBD resultBD);
}
