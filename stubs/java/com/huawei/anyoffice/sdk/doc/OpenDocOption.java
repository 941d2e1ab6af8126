/*
 * Stand-in for the SDK's document-open options: which file to open, from where, and whether the
 * viewer may allow screenshots.
 */
package com.huawei.anyoffice.sdk.doc;

import android.app.Activity;

public class OpenDocOption {

    private Activity context;

    private String filePath;

    private boolean isScreenshotForbid;

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setIsScreenshotForbid(boolean isScreenshotForbid) {
        this.isScreenshotForbid = isScreenshotForbid;
    }
}
