/*
 * Fetches welcome-page picture information from the server in horizontal and vertical variants and
 * records the outcome for each orientation in the "welcomePicStatus" shared preferences.
 * downloadWelcomePic picks a language code from the locale and starts a DownloadRunnable, which
 * calls processDownloadWelcomePic on that background thread. That method sends one request per
 * orientation through MailJNIBridge and passes each parsed response to processServerResponse.
 * processServerResponse decides whether to store, keep or clear the status, file path and
 * extension. The public getters read the same keys, so callers can check what is stored for each
 * orientation.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bd.WelcomePicRequestBD;
import com.huawei.anyoffice.mail.bd.WelcomePicResponseBD;

/**
 * 控制欢迎页面图片资源的获取
 *
 */
public class DownloadWelPicUtils {
    private static final String TAG = "WelcomePage";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DownloadWelPicUtils instance;
    private AnyMailApplication application;
    /**
     * The application passed on the first call is kept; later calls ignore their argument.
     */
    public static DownloadWelPicUtils getInstance(AnyMailApplication application) {
        if (null == instance) {
            synchronized (DownloadWelPicUtils.class) {
                if (null == instance) {
                    instance = new DownloadWelPicUtils(application);
                }
            }
        }
        return instance;
    }

    private DownloadWelPicUtils(AnyMailApplication application) {
        this.application = application;
    }

    /**
     * 通过传递过来的参数来下载对应的欢迎页面图片
     *
     * @param picInfo 图片信息
     */
    public void downloadWelcomePic(String picInfo) {
        String countryCode = application.getResources().getConfiguration().locale.getCountry();
        L.infoWithTag(TAG, "DownloadWelPicUtils -> getWelcomePic countryCode = " + countryCode);
        String languageType = "";
        // 中国返回1，其他地方默认返回0
        if (countryCode.equals("CN")) {
            languageType = "1";
        } else {
            languageType = "0";
        }
        // The network work runs on a new thread, so this method returns before anything is saved.
        new Thread(new DownloadRunnable(picInfo, languageType, application.getPackageName())).start();
    }

    /**
     * 请求下载图片
     * @param welcomePicRequestBD 需要请求的参数
     */
    private void processDownloadWelcomePic(WelcomePicRequestBD welcomePicRequestBD) {
        // The original picInfo is kept because the request object is reused. Each suffix is
        // appended to it, so "x" becomes "x_horizontal" and then "x_vertical", not
        // "x_horizontal_vertical".
        String picInfo = welcomePicRequestBD.getPicInfo();
        // 获取横屏图片
        welcomePicRequestBD.setOrientation("horizontal");
        welcomePicRequestBD.setPicInfo(picInfo + "_horizontal");
        Gson gson = new Gson();
        String requestJSONHori = gson.toJson(welcomePicRequestBD);
        String responseHoriJSON = MailJNIBridge.getInstance(application).getWelcomePicResource(requestJSONHori);
        L.infoWithTag(TAG, "DownloadWelPicUtils -> processDownloadWelcomePic responseHoriJSON = " + responseHoriJSON);
        // Gson returns null for a null or empty response, which processServerResponse records as
        // status "0".
        WelcomePicResponseBD responseBDHori = gson.fromJson(responseHoriJSON, WelcomePicResponseBD.class);
        processServerResponse(responseBDHori, "horizontal");
        // 竖屏
        welcomePicRequestBD.setOrientation("vertical");
        welcomePicRequestBD.setPicInfo(picInfo + "_vertical");
        String requestJSONVerti = gson.toJson(welcomePicRequestBD);
        String responseVertiJSON = MailJNIBridge.getInstance(application).getWelcomePicResource(requestJSONVerti);
        L.infoWithTag(TAG, "DownloadWelPicUtils -> processDownloadWelcomePic responseVertiJSON = " + responseVertiJSON);
        WelcomePicResponseBD responseBDVerti = gson.fromJson(responseVertiJSON, WelcomePicResponseBD.class);
        processServerResponse(responseBDVerti, "vertical");

        // Marks the application as connected after both requests, whatever their results.
        application.setConnected(true);
    }

    /**
     * 处理传递过来的信息并对文件存储路径进行设置
     *
     * @param responseBD 服务器返回的信息
     * @param orientation 欢迎页面的显示方向
     */
    private void processServerResponse(WelcomePicResponseBD responseBD, String orientation) {
        // Any failure (a null response, or an empty or non-"0" error code) stores status "0" for
        // this orientation and leaves the path and extension untouched.
        if (null == responseBD) {
            L.logWithTag(1, TAG, "DownloadWelPicUtils -> processServerResponse responseBD is null");
            saveCurrentStatus("0", orientation);
            return;
        }
        String errorCode = responseBD.getErrorCode();
        L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse errorCode = " + errorCode);
        if (!TextUtils.isEmpty(errorCode)) {
            if (errorCode.equals("0")) {
                String welcomePicFullPath = responseBD.getFullPath();
                String serverWelcomePicStatus = responseBD.getStatus();
                L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse welcomePicFullPath = " + welcomePicFullPath + " serverWelcomePicStatus = "
                        + serverWelcomePicStatus);
                // With a path present, server status "1" keeps matching local data, "3" always
                // overwrites it, and any other value sets status "0".
                if (!TextUtils.isEmpty(welcomePicFullPath)) {
                    String extension = responseBD.getExtension();
                    L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse extension = " + extension);
                    if (!TextUtils.isEmpty(serverWelcomePicStatus)) {
                        if (serverWelcomePicStatus.equals("1")) {
                            // When status "1", a path and an extension are already stored, nothing
                            // is written, so a different path in this response is not saved.
                            if (getCurrentStatus(orientation).equals("1") && !TextUtils.isEmpty(getDecPath(orientation))
                                    && !TextUtils.isEmpty(getExtension(orientation))) {
                                // 本地已保存相同图片的信息，无需更新
                            } else {
                                saveCurrentStatus("1", orientation);
                                saveDecPath(welcomePicFullPath, orientation);
                                saveExtension(extension, orientation);
                                L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse SERVER_NOT_CHANGED_PIC end");
                            }
                        } else if (serverWelcomePicStatus.equals("3")) {
                            saveCurrentStatus("1", orientation);
                            saveDecPath(welcomePicFullPath, orientation);
                            saveExtension(extension, orientation);
                            L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse SERVER_HAS_NEW_PIC end");
                        } else {
                            saveCurrentStatus("0", orientation);
                        }
                    } else {
                        saveCurrentStatus("0", orientation);
                    }
                } else {
                    // Without a path, server status "0" or "2" also clears the stored path and
                    // extension; any other value only resets the status.
                    if (!TextUtils.isEmpty(serverWelcomePicStatus)) {
                        if (serverWelcomePicStatus.equals("0")
                                || serverWelcomePicStatus.equals("2")) {
                            saveCurrentStatus("0", orientation);
                            saveDecPath("", orientation);
                            saveExtension("", orientation);
                            L.infoWithTag(TAG, "DownloadWelPicUtils -> processServerResponse SERVER_NOT_HAVE_PIC" + " or SERVER_DELETED_PIC end");
                        } else {
                            saveCurrentStatus("0", orientation);
                        }
                    } else {
                        saveCurrentStatus("0", orientation);
                    }
                }
            } else {
                saveCurrentStatus("0", orientation);
            }
        } else {
            saveCurrentStatus("0", orientation);
        }
    }

    /**
     * 保存当前欢迎页面更新状态
     *
     * @param status 当前更新的状态值
     * @param orientation 保存状态对应欢迎页面的属性
     */
    public void saveCurrentStatus(String status, String orientation) {
        // Any orientation other than "horizontal" writes the "v" keys.
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (orientation.equals("horizontal")) {
            editor.putString("hCurrentStatus", status);
        } else {
            // 此时是竖屏显示
            editor.putString("vCurrentStatus", status);
        }
        // commit writes synchronously, so the value is persisted before the next save or read.
        editor.commit();
    }

    /**
     * 获取欢迎页面更新状态
     *
     * @param orientation 需要获取状态的欢迎页面属性
     * @return 返回当前的更新状态
     */
    public String getCurrentStatus(String orientation) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        String data = null;
        if (orientation.equals("horizontal")) {
            // The status defaults to "0" when nothing has been saved yet, the same value written
            // on failure.
            data = sharedPreferences.getString("hCurrentStatus", "0");
        } else {
            // 此时是竖屏显示
            data = sharedPreferences.getString("vCurrentStatus", "0");
        }
        return data;
    }

    /**
     * 保存欢迎页面存储路径
     *
     * @param welPagePath 服务器响应中返回的图片路径
     * @param orientation 需要保存路径的欢迎页面属性
     */
    private void saveDecPath(String welPagePath, String orientation) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (orientation.equals("horizontal")) {
            editor.putString("hDecPath", welPagePath);
        } else {
            // 此时是竖屏显示
            editor.putString("vDecPath", welPagePath);
        }
        editor.commit();
    }

    /**
     * 根据传递过来的具体图片属性，获取欢迎页面的存储路径
     *
     * @param orientation 当前欢迎页面的呈现属性
     * @return 欢迎页面的呈现路径
     */
    public String getDecPath(String orientation) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        String data = null;
        if (orientation.equals("horizontal")) {
            // Defaults to an empty path, which processServerResponse treats as no stored picture.
            data = sharedPreferences.getString("hDecPath", "");
        } else {
            // 此时是竖屏显示
            data = sharedPreferences.getString("vDecPath", "");
        }
        return data;
    }

    /**
     * 根据欢迎页面显示属性保存extension参数值
     *
     * @param extension 不同的欢迎页面显示拓展值
     * @param orientation 不同的欢迎页面显示的方式
     */
    public void saveExtension(String extension, String orientation) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (orientation.equals("horizontal")) {
            editor.putString("hExtension", extension);
        } else {
            // 此时是竖屏显示
            editor.putString("vExtension", extension);
        }
        editor.commit();
    }

    /**
     * 根据欢迎页面的显示需求返回对应欢迎页面的extension
     *
     * @param orientation 在欢迎页面中需要获取的属性
     * @return 对应属性的值
     */
    public String getExtension(String orientation) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("welcomePicStatus", Context.MODE_PRIVATE);
        String data = null;
        if (orientation.equals("horizontal")) {
            // Defaults to an empty string, which processServerResponse treats as a missing
            // extension.
            data = sharedPreferences.getString("hExtension", "");
        } else {
            // 此时是竖屏显示
            data = sharedPreferences.getString("vExtension", "");
        }
        return data;
    }

    /**
     * 在后台线程中请求欢迎页面图片的任务
     *
     */
    private class DownloadRunnable implements Runnable {
        /**
         * Holds the request values captured on the caller's thread for use on the background
         * thread.
         */
        private String picInfo;
        private String languageType;
        private String appBundleId;

        public DownloadRunnable(String picInfo, String languageType, String appBundleId) {
            this.picInfo = picInfo;
            this.languageType = languageType;
            this.appBundleId = appBundleId;
        }

        @Override
        public void run() {
            // The orientation is not set here; processDownloadWelcomePic adds it for each of the
            // two requests.
            WelcomePicRequestBD welcomePicRequestBD = new WelcomePicRequestBD();
            welcomePicRequestBD.setPicInfo(picInfo);
            welcomePicRequestBD.setLanguageType(languageType);
            welcomePicRequestBD.setAppBundleId(appBundleId);
            processDownloadWelcomePic(welcomePicRequestBD);
        }
    }
}
