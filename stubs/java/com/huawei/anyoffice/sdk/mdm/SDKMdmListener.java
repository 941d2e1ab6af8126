/*
 * Stand-in for the SDK's device-management listener: told of the device's policy violations.
 */
package com.huawei.anyoffice.sdk.mdm;

import java.util.List;

public interface SDKMdmListener {

    void onReceivedViolation(List<SDKMdmCheckResultInfo> violations);
}
