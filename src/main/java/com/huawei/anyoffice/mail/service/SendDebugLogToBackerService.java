/*
 * Compresses the crash logs into a zip, uploads it to the configured gateway, and retries or
 * cleans up based on the reply. onStartCommand resets needUpload and the retry count, and
 * onHandleIntent then clears needUpload and starts a thread. That thread runs
 * ZipCompressor.compressLogToZip and then sendLogToGateWay, which builds a JSON request and passes
 * the reply to parseUploadResult. A reply whose errorCode is 0 deletes the zip and the crash log
 * folder; any other code is retried while the network is ready. needUpload and uploadRetryCount
 * are shared by the worker and the upload thread.
 */
package com.huawei.anyoffice.mail.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.AccountUtil;
import com.huawei.anyoffice.mail.utils.ZipCompressor;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDebugLogToBackerService extends IntentService {
    /**
     * Key names for the JSON request built in sendLogToGateWay.
     */
    private final String gateWayUrlKey = "gateWayUrl";
    private final String sendTypeKey = "sendType";
    private final String deviceIdKey = "DeviceID";
    private final String postFilePathKey = "postFilePath";
    /**
     * Retries left after a failed reply. A value of 2 allows at most three upload attempts in
     * total.
     */
    private int uploadRetryCount = 2;
    /**
     * This flag is false while a compress-and-upload is running. It is set back to true after a
     * successful delete or when retries run out.
     */
    private boolean needUpload = true;// 是否需要上传
    private AnyMailApplication app = null;
    public String debugLogPath = "";
    private String currentUploadingFilePath = "";

    public SendDebugLogToBackerService() {
        super("SendDebugLogToBackerService");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        L.infoWithTag("isWifi = ", "isWifi = " + AccountUtil.getInstance().isNetworkReady(this));
        // Both values are reset on every start, before the request reaches onHandleIntent.
        needUpload = true;
        uploadRetryCount = 2;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 如果当前在上传，忽略本次请求
    	if (!needUpload) {
            L.infoWithTag("SendDebugLogToBackerService-->", "onStartCommand:have sending");
            return;
        } else {
            app = (AnyMailApplication) getApplication();
            needUpload = false;
            L.infoWithTag("SendDebugLogToBackerService-->", "SenDebugLogToBackService->crash file to Compress start");
            /** 压缩文件 */
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 压缩中...

                    boolean compressResult = ZipCompressor.compressLogToZip(app);
                    if (compressResult) {
                        L.infoWithTag("SendDebugLogToBackerService-->", "sendLogToGateWay:zip file compress success");
                        // The zip is expected as crash.zip in a fixed folder under
                        // app.getSdcardPath().
                        currentUploadingFilePath = app.getSdcardPath() + File.separator + "AnyMail" + File.separator + "crash.zip";
                        if (null != currentUploadingFilePath && currentUploadingFilePath.endsWith("crash.zip")) {
                        	L.infoWithTag("SendDebugLogToBackerService-->", "start sendLogToGateWay");
                        	sendLogToGateWay(); 
                        }
                    } else {
                        L.infoWithTag("SendDebugLogToBackerService-->", "sendLogToGateWay:zip file compress faile");
                    }
                }
            }).start();
        }
    }

    /**
     * 发送本地log
     */
    private boolean sendLogToGateWay() {
        L.infoWithTag("SendDebugLogToBackerService-->",
                        "sendLogToGateWay:currentUploadingFilePath:" + currentUploadingFilePath);
        File zipFile = new File(currentUploadingFilePath);
        // The attempt ends with false if the zip is missing, or if on Android M and later
        // READ_PHONE_STATE is not granted. That permission is needed for getDeviceId.
        if (!zipFile.exists()) {
        	L.infoWithTag("SendDebugLogToBackerService-->", "sendLogToGateWayBack:zip file not found");
            return false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                L.infoWithTag("SendDebugLogToBackService", "upload carsh log field,because of no phone permission");
                return false;
            }
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String DeviceID = telephonyManager.getDeviceId();

            // The URL is built from the gateway's internet address, a fixed port, and this app's
            // package name as a query parameter.
            String gateWayUrl = "https://" + SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress() + ":8443/mdm/appCrashLogReport.html?packageName="
                            + getPackageName();
            // The arguments alternate key and value: gateway URL, zip path, send type "1", and
            // device ID.
            String jsonStr = AccountUtil.toJsonString(gateWayUrlKey, gateWayUrl, postFilePathKey, currentUploadingFilePath, sendTypeKey, "1", deviceIdKey,
                            DeviceID);

            L.infoWithTag("SendDebugLogToBackerService-->", "jsonStr:" + jsonStr);
            // The gateway reply is parsed right away on the same thread.
            String result = SettingsBSImpl.getInstance().sendLogToGateway(jsonStr);
            parseUploadResult(zipFile, result);
            return true;
        }
    }

    private void parseUploadResult(File zipFile, String result) {
        String errorCode = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The reply must be JSON with an errorCode field. A non-JSON reply or a missing key
            // throws JSONException, which is caught and logged.
            errorCode = jsonObject.getString("errorCode").trim();
            L.infoWithTag("UI_SETTINGS", "SendDebugLogToBackerService--> send to back log:errorCode = " + errorCode);
            // 删除已经上传的文件
            if (errorCode.equals("0")) {
                boolean isDelete = zipFile.delete();
                if (!isDelete) {
                    L.logWithLevel(1, "parseResultJson delete zipfile failed");
                }
                // Local logs are deleted and the state reset only after the zip is confirmed gone.
                if (!zipFile.exists()) {
                    L.infoWithTag("SendDebugLogToBackerService-->", 
                                    "sendLogToGateWayToBack success! start to do deleteLocalLogFile");
                    deleteLocalLogFile();
                    needUpload = true;
                    uploadRetryCount = 2;
                }
            } else {
                boolean isWifi = false;
                isWifi = AccountUtil.getInstance().isNetworkReady(this);
                L.infoWithTag("SendDebugLogToBackerService-->",
                                "sendLogToGateWayToBack:callback:isWiFi=" + isWifi + ", tryUploadCountLast=" +uploadRetryCount);
                // Retries need the network to be ready. For example, with a count of 2, the first
                // failed reply makes the count 1 and resends, the second makes it 0 and resends,
                // and the third sets needUpload back to true. Each retry re-enters
                // sendLogToGateWay.
                if (isWifi && (uploadRetryCount > 0)) {
                	L.infoWithTag("SendDebugLogToBackerService-->",
                            "isWiFi:tryUploadCountLast=" +uploadRetryCount+", retry");
                	uploadRetryCount--;
                    sendLogToGateWay();
                } else {
                    needUpload = true;
                    L.infoWithTag("parseResultJson ->  ", "isNeedDoUploadToBack =" + needUpload);
                }
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "UI_SETTINGSSendDebugLogToBackerService--> send to back log error:JSONException happened");
        }
    }

    /**
     * 删除本地log
     */
    private void deleteLocalLogFile() {
        // Both ZipCompressor's monitor and its lock are held, so deletion cannot overlap work
        // guarded by either one. The unlock sits in finally, so the lock is released even if a
        // RuntimeException is thrown.
        synchronized (ZipCompressor.compressMonitor) {
            L.infoWithTag("SendDebugLogToBackerService-->", "file delete thread lock");
            ZipCompressor.compressLock.lock();
            try {
                L.infoWithTag("deleteLocalLogFile ->  ", "file deleted start");
                StringBuffer logDir = new StringBuffer(File.separator);
                // The log root is built from fixed absolute segments, not from getSdcardPath,
                // which locates the zip.
                logDir.append("mnt").append(File.separator).append("sdcard").append(File.separator).append("AnyMail").append(File.separator)
                        .append("log");
                String dir = logDir.toString();
                deleteLogFilesIn(dir);
            } catch (RuntimeException e) {
                L.logWithLevel(1, "SendDebugLogToBackerService RuntimeException error.");
            } finally {
                ZipCompressor.compressLock.unlock();
            }
            L.infoWithTag("SendDebugLogToBackerService-->", "file delete thread unlock");
        }

    }

    /**
     * 删除crash目录下的文件及其目录
     * 
     * @param directory
     *            crash目录的上一级路径
     */
    private void deleteLogFilesIn(String directory) {
        File directoryFile = new File(directory);
        // listFiles returns null when the path is missing or is not a directory, and in that case
        // nothing is deleted.
        File logDirOrFile[] = directoryFile.listFiles();
        if (null != logDirOrFile) {
            for (File anymailFile : logDirOrFile) {
                // Only the first directory named crash is handled. Its direct children are
                // deleted, and then the directory itself. File.delete fails on a directory that is
                // not empty, so a nested subfolder would leave it in place, with the failure
                // logged.
                if ("crash".equals(anymailFile.getName()) && anymailFile.isDirectory()) {
                    File crashFileLog[] = anymailFile.listFiles();
                    if (null != crashFileLog) {
                        for (File fileLog : crashFileLog) {
                            boolean isDelete = fileLog.delete();
                            if (!isDelete) {
                                L.logWithLevel(1, "crashFileLog delete file failed");
                            }
                        }
                    }
                    boolean isDeleteAnymailFile = anymailFile.delete();
                    if (!isDeleteAnymailFile) {
                        L.logWithLevel(1, "anymailFile delete file failed");
                    }
                    L.infoWithTag("deleteLocalLogFile ->  ", "crash is deleted success");
                    break;
                }
            }
        }
        L.infoWithTag("deleteLocalLogFile ->  ", "file deleted end");
    }
}
