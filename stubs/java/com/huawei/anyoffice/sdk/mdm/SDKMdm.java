/*
 * Stand-in for the SDK's device-management checks. No device-management server runs here, so
 * no check ever finds a violation and the listener is only kept.
 */
package com.huawei.anyoffice.sdk.mdm;

public class SDKMdm {

    private static volatile SDKMdmListener listener;

    public static void setMdmListener(SDKMdmListener mdmListener) {
        listener = mdmListener;
    }
}
