/*
 * Builds the settings menu screen, turns taps on its entries into detail fragments, and drives the
 * exit, logout and clear-account dialogs. One shared click listener handles the menu rows, the
 * exit button and the buttons inside both dialogs, so every path returns to the same switch on the
 * view id. The isPhoneOrPad flag picks one of two branches there: one stacks a detail fragment
 * over the menu, and the other swaps the detail pane and skips taps on the entry already shown.
 * The exit button opens a choice dialog. A logout or clear choice opens a confirmation dialog and
 * records the choice in clearType, and confirming then either exits or runs ClearAccountAsyncTask.
 * That task wipes stored account state in the background and, only on a "0" result, shuts mail
 * down and exits the app.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.service.MessageTypeInfo;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.BadgeUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.DownloadWelPicUtils;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.SDKContext;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;

/**
 * Must be created with an optional "isPhoneOrPad" boolean argument, read in onCreate. The click
 * listener uses fragmentManager, which is assigned only in onActivityCreated.
 */
public class FragmentLeft extends Fragment {

    /**
     * Tag passed to every log call in this class, including those inside both async tasks.
     */
    private static final String UI_SETTINGS = "UI_SETTINGS";

    /**
     * Value stored in clearType when the user picks clear account data; confirming then starts
     * ClearAccountAsyncTask.
     */
    private static final int CLEAR_DATA = 1;

    /**
     * Value stored in clearType for logout. It is also clearType's initial value, so confirm means
     * logout unless showClearDialog has recorded otherwise.
     */
    private static final int EXIT = 0;

    private View rootView;

    private LinearLayout accountLayout;

    private LinearLayout diagnoseLayout;

    private LinearLayout serverLayout;

    private LinearLayout displayLayout;

    private LinearLayout generalLayout;

    private LinearLayout syncLayout;

    private LinearLayout remindLayout;

    private LinearLayout storageLayout;

    private LinearLayout signatureLayout;

    private Button exitButton;

    private LinearLayout backLayout;

    /**
     * One Bundle built in onCreate and passed by showFragment to every detail fragment, so they
     * all receive the same instance carrying the isPhoneOrPad flag.
     */
    private Bundle fragmentArguments;

    /**
     * Assigned in onActivityCreated. showFragment and the click listener both dereference it, so
     * taps must not arrive earlier.
     */
    private FragmentManager fragmentManager;

    private Widget widget;

    /**
     * Remembers which confirmation showClearDialog opened. The shared confirm button carries no
     * other hint, so this field alone decides between clearing data and logging out.
     */
    private int clearType = 0;

    /**
     * Overlay from the layout that ClearCacheDataTask shows while clearing and hides again when
     * done.
     */
    private View overlapView;

    /**
     * Defaults to true when the argument is absent. It chooses the branch in onClick and in
     * showFragment.
     */
    private boolean isPhoneOrPad = true;

    /**
     * Used only by the branch for isPhoneOrPad false to skip re-showing the same screen. It starts
     * as an account fragment, so a first tap on the account row does nothing there.
     */
    private Fragment currentFragment = new FragmentAccount();

    /**
     * Set by showLogoutDialog. The logout, clear and close handlers dismiss it when non-null.
     */
    private AlertDialog logoutDialog;

    /**
     * Set by showClearDialog and dismissed by the confirm and cancel handlers.
     */
    private AlertDialog clearDialog;

    /**
     * Single listener for every clickable view in the menu and in both dialogs, which is why
     * dialog button ids appear in the same switch as the menu rows.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A transaction is begun on every click, including clicks that never show a fragment.
            // It is committed only inside showFragment and otherwise simply dropped.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // When true, each tap builds a fresh fragment with no check against the one on screen.
            // Whether it appears is left to the back-stack test in showFragment.
            if (isPhoneOrPad) {
                switch (v.getId()) {
                case R.id.setting_id_account: // 账户
                    FragmentAccount fAccount = new FragmentAccount();
                    showFragment(fAccount, ft);
                    TrackerSendUtil.getInstance().sendTracker("setSettingsAccount", "AnyMail", "Click userAccountBtn, show userAccountView", null);
                    break;
                case R.id.settings_id_diagnose: // 诊断
                    TrackerSendUtil.getInstance().sendTracker("setSettingsDiagnose", "AnyMail", "Click diagnoseBtn, show diagnoseView", null);
                    FragmentDiagnose fDiagnose = new FragmentDiagnose();
                    showFragment(fDiagnose, ft);
                    break;
                case R.id.settings_id_server: // 服务器
                    TrackerSendUtil.getInstance().sendTracker("setSettingsServer", "AnyMail", "Click serviceBtn, show serviceView", null);
                    FragmentServer fServer = new FragmentServer();
                    showFragment(fServer, ft);
                    break;
                case R.id.settings_id_dispiay: // 显示
                    TrackerSendUtil.getInstance().sendTracker("setSettingsDisplay", "AnyMail", "Click displayBtn, show displayView", null);
                    FragmentDisplay fDisplay = new FragmentDisplay();
                    showFragment(fDisplay, ft);
                    break;
                case R.id.settings_id_general: // 推送
                    TrackerSendUtil.getInstance().sendTracker("setSettingsGeneral", "AnyMail", "Click obtainNewDataBtn, show obtainNewDataView", null);
                    FragmentPush fPush = new FragmentPush();
                    showFragment(fPush, ft);
                    break;
                case R.id.settings_id_synchronization: // 同步
                    TrackerSendUtil.getInstance().sendTracker("setSettingsSynchronization", "AnyMail", "Click synchroBtn, show synchroView", null);
                    FragmentSync fSync = new FragmentSync();
                    showFragment(fSync, ft);
                    break;
                case R.id.settings_id_remind: // 提醒
                    TrackerSendUtil.getInstance().sendTracker("setSettingsRemind", "AnyMail", "Click remindBtn, show remindView", null);
                    FragmentAlert fAlert = new FragmentAlert();
                    showFragment(fAlert, ft);
                    break;
                case R.id.settings_id_storage: // 存储
                    TrackerSendUtil.getInstance().sendTracker("setSettingsManageStorage", "AnyMail", "Click storageBtn, manage storege", null);
                    FragmentClearCache fClearCache = new FragmentClearCache();
                    showFragment(fClearCache, ft);
                    break;
                case R.id.settings_id_idiograph: // 签名
                    TrackerSendUtil.getInstance().sendTracker("setSettingsIdiograph", "AnyMail", "Click signBtn, show signView", null);
                    FragmentSignature fSignature = new FragmentSignature();
                    showFragment(fSignature, ft);
                    break;
                // Exit only opens the three-choice dialog. Logout, clear and close come back here
                // through the cases below.
                case R.id.bt_exit: // 退出
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> exit app");
                    TrackerSendUtil.getInstance().sendTracker("setSettingsExit", "AnyMail", "", null);
                    showLogoutDialog();
                    break;
                case R.id.back:
                    getActivity().finish();
                    break;
                // Both this case and the clear case pass the choice dialog along so
                // showClearDialog can dismiss it once the confirmation is up.
                case R.id.ll_btn_logout: // 注销
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> click exit acc");
                    showClearDialog(logoutDialog, EXIT);
                    break;
                case R.id.ll_btn_clearInfo: // 清空账户数据
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> click clean accinfo");
                    showClearDialog(logoutDialog, CLEAR_DATA);
                    break;
                // Closing the app skips any confirmation and leaves the auto-login setting as it
                // is, unlike the confirmed logout.
                case R.id.ll_btn_close:// 关闭应用
                    if (logoutDialog != null) {
                        logoutDialog.dismiss();
                    }
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> click close app");
                    exitApp();
                    break;
                // Shared confirm button of the confirmation dialog. The action depends on
                // clearType recorded by showClearDialog.
                case R.id.comfir:
                    if (clearDialog != null) {
                        clearDialog.dismiss();
                    }
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> clean the acc info start");
                    switch (clearType) {
                    case CLEAR_DATA: // 清空用户数据
                        // Raised before the task starts and lowered again in onClearAccountResult
                        // on both success and failure.
                        FragmentAccount.setUploading(true);
                        new ClearAccountAsyncTask().execute("");
                        break;
                    case EXIT: // 注销当前用户,退出应用
                        // Auto-login is turned off before leaving, which is what separates logout
                        // from the plain close option.
                        SettingsBSImpl.getInstance().saveAutoLogin("0");
                        exitApp();
                        break;
                    default:
                        break;
                    }
                    break;
                // Cancel only closes the confirmation. The choice dialog was already dismissed
                // when the confirmation opened, so nothing is left on screen.
                case R.id.cance:
                    L.logTagged(UI_SETTINGS, "FragmentLeft -> click cleanAccButton cance");
                    if (clearDialog != null) {
                        clearDialog.dismiss();
                    }
                    break;
                default:
                    break;
                }
                } else {
                    // Pad branch: apart from back and the dialog buttons, a row tap shows a
                    // fragment only if currentFragment is of a different class. The new instance
                    // then becomes currentFragment.
                    switch (v.getId()) {
                    case R.id.back:
                        getActivity().finish();
                        break;
                    case R.id.setting_id_account: // 账户
                        // Example: with the server screen open, a tap on account builds a new
                        // account fragment. A second tap on account finds the same class and does
                        // nothing.
                        if (!(currentFragment instanceof FragmentAccount)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsAccount", "AnyMail", "Click backBtn in settingView", null);
                            currentFragment = new FragmentAccount();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_diagnose: // 诊断
                        if (!(currentFragment instanceof FragmentDiagnose)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsDiagnose",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentDiagnose();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_server: // 服务器
                        if (!(currentFragment instanceof FragmentServer)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsServer",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentServer();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_dispiay: // 显示
                        if (!(currentFragment instanceof FragmentDisplay)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsDispiay",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentDisplay();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_general: // 推送
                        if (!(currentFragment instanceof FragmentPush)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsGeneral",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentPush();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_synchronization: // 同步
                        if (!(currentFragment instanceof FragmentSync)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsSynchronization",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentSync();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_remind: // 提醒
                        if (!(currentFragment instanceof FragmentAlert)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsRemind",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentAlert();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_storage: // 存储
                        if (!(currentFragment instanceof FragmentClearCache)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsManageStorage",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentClearCache();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.settings_id_idiograph: // 签名
                        if (!(currentFragment instanceof FragmentSignature)) {
                            TrackerSendUtil.getInstance().sendTracker("setSettingsIdiograph",
                                    "AnyMail", "", null);
                            currentFragment = new FragmentSignature();
                            showFragment(currentFragment, ft);
                        }
                        break;
                    case R.id.bt_exit: // 退出
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> exit app");
                        TrackerSendUtil.getInstance().sendTracker("setSettingsExit", "AnyMail", "", null);
                        showLogoutDialog();
                        break;
                    case R.id.ll_btn_logout: // 注销
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> click exit acc");
                        showClearDialog(logoutDialog, EXIT);
                        break;
                    case R.id.ll_btn_clearInfo: // 清空账户数据
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> click clean accinfo");
                        showClearDialog(logoutDialog, CLEAR_DATA);
                        break;
                    case R.id.ll_btn_close:// 关闭应用
                        if (logoutDialog != null) {
                            logoutDialog.dismiss();
                        }
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> click close app");
                        exitApp();
                        break;
                    case R.id.comfir:
                        if (clearDialog != null) {
                            clearDialog.dismiss();
                        }
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> clean the acc info start");
                        switch (clearType) {
                        case CLEAR_DATA: // 清空用户数据
                            FragmentAccount.setUploading(true);
                            new ClearAccountAsyncTask().execute("");
                            break;
                        case EXIT: // 注销当前用户,退出应用
                            SettingsBSImpl.getInstance().saveAutoLogin("0");
                            exitApp();
                            break;
                        default:
                            break;
                        }
                        break;
                    case R.id.cance:
                        L.logTagged(UI_SETTINGS, "FragmentLeft -> click cleanAccButton cance");
                        if (clearDialog != null) {
                            clearDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                    }
                }
        }
    };

    /**
     * Clears stored account data off the UI thread and exits the app on success. The string passed
     * to execute is ignored; the result string is "0" for success.
     */
    class ClearAccountAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            L.infoWithTag(UI_SETTINGS, "FragmentLeft -> ClearAccountAsyncTask clear start");
            // Shows the widget's message with code 2 over the root view until onClearAccountResult
            // hides it.
            widget.showMessage(rootView, 2);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts as the failure value, so only a "0" from clearSettingsInfo can lead to exit.
            String operResult = "1";
            // The four KeySpace group items and the local timestamp are reset only when the
            // application's device name equals "1". Other device names skip this block.
            if ("1".equals(((AnyMailApplication) getActivity().getApplication()).getDeviceName())) {
                KeySpace.setGroupItem("HW_SSO_GROUP", "HW_W3_ACCOUNT", "");
                KeySpace.setGroupItem("HW_SSO_GROUP", "HW_W3_MDM_PASSWORD", "");
                KeySpace.setGroupItem("HW_SSO_GROUP", "HW_AD_MDM_PASSWORD", "");
                // The timestamp is saved between blanking the three items and writing the
                // last-write item, keeping that order.
                LoginManager.saveLocalTimestamp(System.currentTimeMillis());
                KeySpace.setGroupItem("HW_SSO_GROUP", "HW_LAST_WRITE_APP", "com.huawei.anyoffice.mail");
            }
            // A non-auto-cancel notification is built only to pass to BadgeUtil with count 0,
            // which clears the launcher badge.
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
                    getActivity()).setAutoCancel(false);
            Notification mNotification = notiBuilder.build();
            BadgeUtil.setBadge(getActivity(), mNotification, 0);

            // 清空之前存取的联系人时间表信息
            SharedPreferences scheduleSharedPre = getActivity().getSharedPreferences("ScheduleList",
                    Context.MODE_PRIVATE);
            // Each clear uses commit, which writes synchronously. That is acceptable here because
            // this runs on the background thread.
            scheduleSharedPre.edit().clear().commit();

            // 清除缓存中的用户日历表
            SharedPreferences userCalendarSharedPre = getActivity().getSharedPreferences("UserCalendar",
                    Context.MODE_PRIVATE);
            userCalendarSharedPre.edit().clear().commit();

            // Deletes the account's calendars through CalendarContractUtil after the two calendar
            // preference files are emptied.
            CalendarContractUtil.getInstance(getActivity().getApplicationContext()).deleteCalendarsByAccName();

            // Resets ten keys in the "versionFlag" file to fixed values, one commit per key. For
            // example, "showWelcomePage" goes back to "1" and the counters go back to "0".
            SharedPreferences sdData = getActivity().getSharedPreferences("versionFlag",
                    Context.MODE_PRIVATE);
            sdData.edit().putString("ignoreVersionName", "").commit();
            sdData.edit().putString("showPathFlag", "").commit();
            sdData.edit().putString("ishowSDPathDialog", "0").commit();
            sdData.edit().putString("openSynCalendar", "0").commit();
            sdData.edit().putString("currentTimeMillis", "0").commit();
            sdData.edit().putString("oldSendMailTimeMillis", "0").commit();
            sdData.edit().putString("oldClickTimeMillis", "0").commit();
            sdData.edit().putString("sendedMailCount", "0").commit();
            sdData.edit().putString("showWelcomePage", "1").commit();
            sdData.edit().putString("clearFlag", "0").commit();
            // 账号登录重置一次为0
            SharedPreferences firstMailLogin = getActivity().getSharedPreferences("versionFlag",
                    Context.MODE_PRIVATE);
            // Same "versionFlag" file as sdData; only the handle differs. This key is set to "0"
            // and "isUserAgree" is blanked next.
            firstMailLogin.edit().putString("firstMailLogin", "0").commit();
            SharedPreferences isUserAgreementNotice = getActivity().getSharedPreferences("versionFlag",
                    Context.MODE_PRIVATE);
            isUserAgreementNotice.edit().putString("isUserAgree", "").commit();
            // Sets the clean-account flag before the SDK reset, so it is set even when the reset
            // or clearSettingsInfo fails.
            LoginManager.getInstance().setCleanAccountFlag(
                    getActivity().getApplicationContext(), true);
            // Timed push is switched off only when the application's push count is "1". Otherwise
            // it is left as it was.
            if ("1".equals(((AnyMailApplication) getActivity().getApplicationContext()).getPushCount())) {
                LoginManager.getInstance().setTimingPushOpened(false);
            } // 清除定时拉取数据的开关
            // clearSettingsInfo runs only after the SDK context reset succeeds. Otherwise the result is
            // "1", which onClearAccountResult treats as failure, and the app stays open.
            if (SDKContext.getInstance().reset()) {
                operResult = SettingsBSImpl.getInstance().clearSettingsInfo();
            } else {
                L.logTagged(UI_SETTINGS, "FragmentLeft -> ClearAccAsyncTask gateway reset failed");
                operResult = "1";
            }
            return operResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so all widget and toast work happens in the helper it calls.
            onClearAccountResult(result);
        }

        // 清空账户数据完成后退出应用
        protected void onClearAccountResult(String result) {
            // The progress message is hidden first, whatever the result, so a failure does not
            // leave it on screen.
            widget.hideMessage();
            // Any result other than "0", including null, takes the failure branch. That branch
            // only logs and leaves the app running.
            if ("0".equals(result)) {
                L.infoWithTag(UI_SETTINGS,
                        "FragmentLeft -> ClearAccountAsyncTask clear sucessfully and exit app");
                // Sends message type 2 with argument 0 to the push callback API before the mail
                // layer is shut down.
                MessageTypeInfo msgTypeInfo = new MessageTypeInfo();
                msgTypeInfo.setMessageType(2);
                MessageService.getPushCallbackApi().notifyMessage(2,
                        msgTypeInfo, Integer.valueOf(0));
                // Marks the network not ready and resets the saved welcome-picture status for both
                // orientations to "0", before shutting down.
                AnyMailApplication app = (AnyMailApplication) getActivity().getApplication();
                app.setNetworkReady(false);
                DownloadWelPicUtils.getInstance(app).saveCurrentStatus("0", "horizontal");
                DownloadWelPicUtils.getInstance(app).saveCurrentStatus("0", "vertical");
                // The mail layer is shut down, then the task waits 500 ms before exiting. An
                // interrupt only logs and continues to the exit.
                MailBSImpl.getInstance().shutdown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    L.logWithLevel(1, "FragmentAccount InterruptedException happened.");
                }
                // Exit receives the result of SettingsMainActivity.showProtocolChangedDialog() as
                // its argument, the same value exitApp passes to startServices.
                AppUtil.getInstance().exitApp(SettingsMainActivity.showProtocolChangedDialog());
            } else {
                L.infoWithTag(UI_SETTINGS,
                        "FragmentLeft -> ClearAccountAsyncTask clear failed");
            }
            // Lowered on both branches, undoing the setUploading(true) made before execute.
            FragmentAccount.setUploading(false);
            super.onPostExecute(result);
        }
    }

    /**
     * Clears cached data through SettingsBSImpl. It reaches the widget, overlay and context only
     * through the owner field, not through the enclosing instance.
     */
    class ClearCacheDataTask extends AsyncTask<String, Integer, String> {

        /**
         * Every callback dereferences this field, so it must point to an attached FragmentLeft
         * before execute is called.
         */
        FragmentLeft owner;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            L.infoWithTag(UI_SETTINGS, "FragmentLeft -> ClearCacheDataTask clear start");
            owner.widget.showMessage(owner.rootView, 2);
            owner.overlapView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The error code from clearCacheData is logged and returned unchanged; "0" means
            // success in onClearCacheResult.
            String errorCode = SettingsBSImpl.getInstance().clearCacheData();
            L.logWithLevel(3, "errorCode = "+errorCode);
            return errorCode;
        }

        @Override
        protected void onPostExecute(String result) {
            onClearCacheResult(result);
        }

        // 清除缓存数据后提示结果
        protected void onClearCacheResult(String result) {
            owner.widget.hideMessage();
            owner.overlapView.setVisibility(View.GONE);
            // Only the exact string "0" shows the success toast. Any other code, or null, shows
            // the failure toast.
            if ("0".equals(result)) {
                Toast.makeText(owner.getActivity(), owner.getString(R.string.cleardata_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(owner.getActivity(), owner.getString(R.string.cleardata_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setting layout is inflated without attaching; the caller's container adds it.
        rootView = inflater.inflate(R.layout.setting, container, false);
        // Setting even a null listener makes the root clickable, so taps on empty space are
        // consumed instead of reaching views behind this fragment.
        rootView.setOnClickListener(null);
        bindViews(rootView);
        // The widget is created here, so the async tasks' show and hide message calls depend on
        // onCreateView having run.
        widget = new Widget(getActivity());
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag(UI_SETTINGS, "FragmentLeft -> onCreate start");
        // A new shared Bundle is built and always given the flag, either the default true or the
        // value from the arguments, so child fragments can rely on the key being present.
        fragmentArguments = new Bundle();
        if (getArguments() != null && getArguments().containsKey("isPhoneOrPad")) {
            isPhoneOrPad = getArguments().getBoolean("isPhoneOrPad");
        }
        fragmentArguments.putBoolean("isPhoneOrPad", isPhoneOrPad);
        super.onCreate(savedInstanceState);
        L.infoWithTag(UI_SETTINGS, "FragmentLeft -> onCreate end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Captured here rather than in onCreate; showFragment uses it both to read the back-stack
        // count and to pop.
        fragmentManager = getFragmentManager();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the nine menu rows, the exit button and the back row to the shared listener. A missing
     * id in the layout would throw here at the first setOnClickListener.
     */
    private void bindViews(View v) {
        accountLayout = (LinearLayout) v.findViewById(R.id.setting_id_account);
        accountLayout.setOnClickListener(clickListener);
        diagnoseLayout = (LinearLayout) v.findViewById(R.id.settings_id_diagnose);
        diagnoseLayout.setOnClickListener(clickListener);
        serverLayout = (LinearLayout) v.findViewById(R.id.settings_id_server);
        serverLayout.setOnClickListener(clickListener);
        displayLayout = (LinearLayout) v.findViewById(R.id.settings_id_dispiay);
        displayLayout.setOnClickListener(clickListener);
        generalLayout = (LinearLayout) v.findViewById(R.id.settings_id_general);
        generalLayout.setOnClickListener(clickListener);
        syncLayout = (LinearLayout) v.findViewById(R.id.settings_id_synchronization);
        syncLayout.setOnClickListener(clickListener);
        remindLayout = (LinearLayout) v.findViewById(R.id.settings_id_remind);
        remindLayout.setOnClickListener(clickListener);
        storageLayout = (LinearLayout) v.findViewById(R.id.settings_id_storage);
        storageLayout.setOnClickListener(clickListener);
        signatureLayout = (LinearLayout) v.findViewById(R.id.settings_id_idiograph);
        signatureLayout.setOnClickListener(clickListener);
        exitButton = (Button) v.findViewById(R.id.bt_exit);
        exitButton.setOnClickListener(clickListener);
        backLayout = (LinearLayout) v.findViewById(R.id.back);
        backLayout.setOnClickListener(clickListener);
        // The overlay gets no listener; only ClearCacheDataTask changes its visibility.
        overlapView = v.findViewById(R.id.overlap);
    }

    /**
     * Both branches commit the caller's transaction, so it must be fresh and not yet committed.
     */
    private void showFragment(Fragment f, FragmentTransaction ft) {
        L.logTagged("fragmentLeft", fragmentManager.getBackStackEntryCount() + "");
        // Every fragment gets the same shared Bundle, so they all see the same isPhoneOrPad value.
        f.setArguments(fragmentArguments);
        if (isPhoneOrPad) {
            ft.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_out);
            // Phone branch: a fragment is added over the menu only when the back stack is empty.
            // With one already stacked, the tap commits nothing until back pops it.
            if (fragmentManager.getBackStackEntryCount() <= 0) {
                ft.addToBackStack(null);
                // The server fragment is given the tag from FragmentServer.getLogPrefix(), so that
                // instance can be looked up by tag. Other fragments get no tag.
                if (f instanceof FragmentServer) {
                    ft.add(R.id.fragment_left, f, FragmentServer.getLogPrefix());
                } else {
                    ft.add(R.id.fragment_left, f);
                }
                ft.commit();
            }
        } else {
            // Pad branch: any back-stack entry is popped before the detail pane is replaced. The
            // replace itself is not added to the back stack.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            if (f instanceof FragmentServer) {
                ft.replace(R.id.fragmentDetail, f, FragmentServer.getLogPrefix());
            } else {
                ft.replace(R.id.fragmentDetail, f);
            }
            ft.commit();
        }
    }

    /**
     * Shared ending for the close option and the confirmed logout. It calls AppUtil.startServices
     * with SettingsMainActivity.showProtocolChangedDialog() as the argument.
     */
    private void exitApp() {
        AppUtil.getInstance().startServices(SettingsMainActivity.showProtocolChangedDialog());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.infoWithTag(UI_SETTINGS, "FragmentLeft -> onDestroy end");
    }

    // 显示注销/清空数据/关闭应用的选择对话框
    private void showLogoutDialog() {
        // The dialog is shown before its window content is set, because the layout that
        // AlertDialog installs on first show would replace an earlier setContentView.
        logoutDialog = new AlertDialog.Builder(getActivity()).create();
        logoutDialog.show();
        Window window = logoutDialog.getWindow();
        window.setContentView(R.layout.custom_logout_dialog);

        LinearLayout llClearInfo = (LinearLayout) window.findViewById(R.id.ll_btn_clearInfo);
        LinearLayout llClose = (LinearLayout) window.findViewById(R.id.ll_btn_close);
        LinearLayout llLogout = (LinearLayout) window.findViewById(R.id.ll_btn_logout);

        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams layoutParams = logoutDialog.getWindow().getAttributes();
            layoutParams.alpha = 0.96f;
            // The width is the smaller of 300 dp and a screen share. Example: density 2 gives a
            // max of 600 px; a 720 px screen takes 720*4/5 = 576. A 1080 px screen takes 864,
            // which is capped to 600.
            int maxWidth = (int) (300.0f * dm.density);
            if (dm.widthPixels > 2 * maxWidth) {
                layoutParams.width = dm.widthPixels / 2;
            } else {
                layoutParams.width = dm.widthPixels * 4 / 5;
            }

            if (layoutParams.width > maxWidth) {
                layoutParams.width = maxWidth;
            }
            logoutDialog.getWindow().setAttributes(layoutParams);
        }

        // The three option listeners are set only if all three views are found in the custom
        // layout. Otherwise the dialog shows with no working options.
        if(llClearInfo != null && llLogout != null && llClose != null) {
            llLogout.setOnClickListener(clickListener);
            llClose.setOnClickListener(clickListener);
            llClearInfo.setOnClickListener(clickListener);
        }
    }

    /**
     * Opens a confirmation whose title and later action follow clearType, then dismisses the
     * dialog passed in. The parameter shadows the field, so this.clearType is assigned explicitly
     * below.
     */
    private void showClearDialog(AlertDialog alertDialog, int clearType) {

        clearDialog = new AlertDialog.Builder(getActivity()).create();
        clearDialog.show();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bulider_exit, null);
        clearDialog.getWindow().setContentView(view);

        TextView buildExitTitle = (TextView) view.findViewById(R.id.build_exit_title);
        TextView isComfir = (TextView) view.findViewById(R.id.comfir);
        TextView isCance = (TextView) view.findViewById(R.id.cance);

        // A value other than EXIT or CLEAR_DATA keeps the layout's default title, but it is still
        // stored and confirm then does nothing.
        switch (clearType) {
        case EXIT:// 注销当前用户,退出应用
            buildExitTitle.setText(R.string.build_account_exit);
            break;
        case CLEAR_DATA:// 清空用户数据
            buildExitTitle.setText(R.string.exit_clear);
            break;
        default:
            break;
        }

        // Stored only after the title is set; the confirm case in onClick reads it to pick the
        // action.
        this.clearType = clearType;

        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams layoutParams = clearDialog.getWindow().getAttributes();
            layoutParams.alpha = 0.96f;
            int maxWidth = (int) (300.0f * dm.density);
            if (dm.widthPixels > 2 * maxWidth) {
                layoutParams.width = dm.widthPixels / 2;
            } else {
                layoutParams.width = dm.widthPixels * 4 / 5;
            }

            if (layoutParams.width > maxWidth) {
                layoutParams.width = maxWidth;
            }
            clearDialog.getWindow().setAttributes(layoutParams);
        }

        // Both buttons route to the shared listener, which handles them under the comfir and cance
        // ids.
        isCance.setOnClickListener(clickListener);
        isComfir.setOnClickListener(clickListener);
        // The caller's dialog is dismissed last, after the confirmation is already showing, so at
        // no point is neither dialog on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

}
