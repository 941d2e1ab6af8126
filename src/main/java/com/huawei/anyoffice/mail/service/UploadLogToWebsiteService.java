/*
 * Uploads diagnostic log zip files from the app's log directory, one file at a time, on the
 * IntentService worker thread. Each start resets the retry budget and the flag. onHandleIntent
 * then picks the next zip, and sendLogToGateWay posts it through SettingsBSImpl. onSendResponse
 * reads the reply's errorCode and either deletes the file and moves to the next zip, retries the
 * same file, or stops. The current path and the retry counter are instance state shared by this
 * recursive call chain, so a whole batch runs as nested calls inside one onHandleIntent call.
 */
package com.huawei.anyoffice.mail.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.AccountUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogToWebsiteService extends IntentService {
    private String uploadFilePath = "";
    private final String gateWayUrlKey = "gateWayUrl";
    private final String postFilePathKey = "postFilePath";
    /**
     * Retries left for a failing file while the network is ready. Starting at 2 gives the first
     * failing file at most three sends. The counter is reset only in onStartCommand, not between
     * files of one run.
     */
    private int remainingRetries = 2;
    public String logPrefix = "";
    /**
     * Set false once a run begins, and back to true when the run ends by success, by a network
     * that is not ready, or by exhausted retries.
     */
    private boolean needDoUpload = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; work arrives only through started intents.
        return null;
    }

    public UploadLogToWebsiteService() {
        super("UploadLogToWebsiteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.infoWithTag("isWifi = ", "isWifi = " + AccountUtil.getInstance().isNetworkReady(this));
        // Runs on the main thread before the queued intent reaches onHandleIntent, so each start
        // resets the flag and the retry budget for the coming run.
        this.needDoUpload = true;
        this.remainingRetries = 2;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!this.needDoUpload) {
            L.infoWithTag("UploadLogToWebsiteService-->", "onStartCommand:isNeedDoUpload=false");
        }
        L.infoWithTag("UploadLogToWebsiteService-->", "onStartCommand:start to upload zip file");
        this.needDoUpload = false;
        // Paths are taken from zipDir; a null result means there is nothing to send and ends the
        // run.
        this.uploadFilePath = AccountUtil.getNextLogZipFilePath(zipDir());
        if (this.uploadFilePath == null) {
            L.infoWithTag("UploadLogToWebsiteService-->", "onStartCommand:currentUploadingFilePath = null");
            return;
        }
        L.infoWithTag("UploadLogToWebsiteService-->", "onStartCommand:sendLogToGateWay");
        // The send, and every follow-up send for later files or retries, nests inside this call on
        // the worker thread.
        sendLogToGateWay();
    }

    private boolean sendLogToGateWay() {
        L.infoWithTag("UploadLogToWebsiteService-->", "sendLogToGateWay:currentUploadingFilePath");
        File pendingFile = new File(this.uploadFilePath);
        if (!pendingFile.exists()) {
            L.infoWithTag("UploadLogToWebsiteService-->", "sendLogToGateWay:zip file not found");
            return false;
        }
        // The gateway value comes from AnyMailApplication.getMailboxId(). If it is null or blank,
        // the pending zip is deleted and the chain stops.
        String gateWayUrl = AnyMailApplication.getMailboxId();
        if (gateWayUrl == null || gateWayUrl.trim().equals("")) {
            L.infoWithTag("UploadLogToWebsiteService-->", "sendLogToGateWay:gatewayUrl error");
            if (pendingFile.delete()) {
                return false;
            }
            L.logWithLevel(1, "parseResultJson delete zipfile failed");
            return false;
        }
        String postParasJson = AccountUtil.toJsonString("gateWayUrl", AnyMailApplication.getMailboxId(), "postFilePath", this.uploadFilePath);
        // Sends synchronously and passes the reply string straight to onSendResponse, which may
        // call back into this method.
        onSendResponse(pendingFile, SettingsBSImpl.getInstance().sendLogToGateway(postParasJson));
        return true;
    }

    private void onSendResponse(File currentPendingFile, String resultJson) {
        try {
            // A reply that is not JSON, or that has no errorCode, throws JSONException. That is
            // only logged and leaves needDoUpload false.
            String errorCode = new JSONObject(resultJson).getString("errorCode").trim();
            L.infoWithTag("UI_SETTINGS", "UploadLogToWebsiteService--> send diagnode log:errorCode = " + errorCode);
            // Example: errorCode "0" deletes the sent zip and moves on to the next one. Any other
            // code, such as "1", falls through to the retry logic below.
            if (errorCode.equals("0")) {
                if (!currentPendingFile.delete()) {
                    L.logWithLevel(1, "parseResultJson delete zipfile failed");
                }
                this.uploadFilePath = AccountUtil.getNextLogZipFilePath(zipDir());
                if (this.uploadFilePath == null) {
                    L.infoWithTag("UploadLogToWebsiteService-->", "sendLogToGateWay success! start to do deleteLocalLogFile");
                    // Reached only after a success with no zips left, so the whole directory is
                    // cleared.
                    deleteLocalLogFile();
                    this.needDoUpload = true;
                    return;
                }
                sendLogToGateWay();
                return;
            }
            boolean isWiFi = AccountUtil.getInstance().isNetworkReady(this);
            L.infoWithTag("UploadLogToWebsiteService-->", "sendLogToGateWay:callback:isWiFi=" + isWiFi + ", tryUploadCountLast=" + this.remainingRetries);
            // Without a ready network the file is kept for a later run, and no retry is made.
            if (!isWiFi) {
                this.needDoUpload = true;
                L.infoWithTag("parseResultJson ->  ", "isNeedDoUpload =" + this.needDoUpload);
            } else if (this.remainingRetries > 0) {
                L.infoWithTag("UploadLogToWebsiteService-->", "isWiFi:tryUploadCountLast=" + this.remainingRetries + ", retry");
                this.remainingRetries--;
                sendLogToGateWay();
            } else {
                L.infoWithTag("UploadLogToWebsiteService-->", "isWiFi:tryUploadCountLast=0, delete zip");
                File file = new File(this.uploadFilePath);
                if (file.exists()) {
                    if (!file.delete()) {
                        L.logWithLevel(1, "delete file failed");
                    }
                    L.infoWithTag("UploadLogToWebsiteService-->", "isWiFi:tryUploadCountLast=0, delete success");
                }
                this.needDoUpload = true;
                L.infoWithTag("parseResultJson ->  ", "isNeedDoUpload =" + this.needDoUpload);
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "UI_SETTINGSUploadLogToWebsiteService--> send diagnode log error:JSONException happened");
        }
    }

    /** Where FragmentSendDiagnose leaves the feedback zips. */
    private String zipDir() {
        return ((AnyMailApplication) getApplication()).getSdcardPath() + File.separator + "AnyMail" + File.separator + "logToWebsite";
    }

    /**
     * Deletes each entry of the zip directory; a failed delete, such as on a non-empty
     * subdirectory, is only logged. listFiles returns null when the path is not a readable
     * directory.
     */
    private void deleteLocalLogFile() {
        File zipRootDir = new File(zipDir());
        if (!zipRootDir.exists()) {
            L.infoWithTag("UploadLogToWebsiteService-->", "deleteLocalLogFile:zipRootDir error");
            return;
        }
        File[] fileArr = zipRootDir.listFiles();
        if (fileArr != null) {
            for (File file : fileArr) {
                if (file.exists() && !file.delete()) {
                    L.logWithLevel(1, "deleteLocalLogFile delete file failed");
                }
            }
            L.infoWithTag("UploadLogToWebsiteService-->", "deleteLocalLogFile success");
            return;
        }
        L.logWithLevel(1, "fileArr null");
    }
}
