package com.huawei.anyoffice.mail.utils;

/**
 * the callback interface.
 *
 */
public interface CallBackInterface {
    /**
     * callback.
     *
     * @param result String
     */
    public void onCallback(String result);
}
