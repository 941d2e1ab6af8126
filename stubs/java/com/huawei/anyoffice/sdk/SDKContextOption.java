/*
 * Stand-in for the SDK's context options: holds what the app configures before SDKContext.init.
 */
package com.huawei.anyoffice.sdk;

import android.content.Context;

import com.huawei.anyoffice.sdk.ui.WaterMarkView;

import java.util.ArrayList;
import java.util.List;

public class SDKContextOption {

    private Context context;

    private String workPath;

    private boolean enableWaterMark;

    private WaterMarkView.WatermarkConfig waterMarkConfig;

    private boolean useKMC;

    private final List<String> certs = new ArrayList<String>();

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWorkPath(String workPath) {
        this.workPath = workPath;
    }

    public boolean isEnableWaterMark() {
        return enableWaterMark;
    }

    public void setEnableWaterMark(boolean enableWaterMark) {
        this.enableWaterMark = enableWaterMark;
    }

    public WaterMarkView.WatermarkConfig getWaterMarkConfig() {
        return waterMarkConfig;
    }

    public void setWaterMarkConfig(WaterMarkView.WatermarkConfig waterMarkConfig) {
        this.waterMarkConfig = waterMarkConfig;
    }

    public void setUseKMC(boolean useKMC) {
        this.useKMC = useKMC;
    }

    public void addCert(String cert) {
        certs.add(cert);
    }
}
