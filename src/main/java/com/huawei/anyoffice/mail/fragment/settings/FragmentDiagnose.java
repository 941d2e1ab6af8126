/*
 * Diagnostics settings screen: a switch raises or lowers the log level, and a send button hands
 * the compressed log files to a mail or share app. Depending on a stored flag, sending either
 * opens `FragmentSendDiagnose` or runs `sendLog` on a background thread. `sendLog` zips the log
 * directory, then posts a message to a weakly held Handler so the progress widget is hidden on the
 * main thread. It then builds a chooser with the zip attached, addressed to the given or default
 * address. `onCreate` records whether any of four other screens reports state; that choice decides
 * between a plain chooser and one built from per-app intents.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.CalendarListActivity;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.StartDiagnoseActivity;
import com.huawei.anyoffice.mail.bd.SettingsGatewayBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.utils.ZipCompressor;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentDiagnose extends Fragment {
    private View rootView;

    private LinearLayout diagnoseBackLayout;

    private LinearLayout backLayout;

    private AnyMailApplication app;

    private TextView promptText;

    private com.huawei.anyoffice.mail.view.SlidButton diagnoseSwitch;

    private Widget progressWidget;

    /**
     * True when at least one of the four static lookups in `onCreate` returns non-null; `sendLog`
     * uses it to choose how to build the share chooser.
     */
    private boolean hasActiveActivity = false;

    /**
     * Set from the "fromSDK" argument; when true, back finishes the whole activity instead of
     * popping the fragment stack.
     */
    private boolean fromSdk;

    private boolean isPhone = true;

    private Button sendButton;

    /**
     * Fallback recipient used by `checkMailAddress`; `initViews` replaces it with the value of
     * `AnyMailApplication.getLoginPassword()` when that value is not empty.
     */
    public String supportEmail = "support@mail.example";

    /**
     * Static, so every instance and the static handler class compare against the same message id,
     * 0.
     */
    private static int refreshMessageId = 0;

    /**
     * Created on the thread that constructs the fragment, so messages sent from the background
     * thread in `sendLog` are handled there.
     */
    private final Handler handler = new FragmentDiagnoseHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentDiagnose -> onCreate start");
        if (MailMainActivity.getSessionToken() == null && CalendarMonthActivity.getSharedObject() == null
                && CalendarListActivity.getAvailable() == null && ContactMainActivity.initScreenInfo() == null) {
            hasActiveActivity = false;
        } else {
            hasActiveActivity = true;
        }
        // Missing arguments leave `fromSdk` false and `isPhone` true.
        if (getArguments() != null) {
            fromSdk = getArguments().getBoolean("fromSDK");
            L.logTagged("UI_SETTINGS", "FragmentDiagnose -> fromSDK :" + fromSdk);
            if (getArguments().containsKey("isPhoneOrPad")) {
                isPhone = getArguments().getBoolean("isPhoneOrPad");
            }
        }
        super.onCreate(savedInstanceState);
        // Needs the activity to exist already, so it is created in `onCreate` rather than at field
        // initialisation.
        progressWidget = new Widget(getActivity());
        app = (AnyMailApplication) getActivity().getApplication();
        L.infoWithTag("UI_SETTINGS", "FragmentDiagnose -> onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_diagnose, container, false);
        rootView.setOnClickListener(null);
        initViews();
        return rootView;
    }

    /**
     * ***************************************************************************<br>
     * init views.<br>
     * **************************************************************************
     */
    private void initViews() {
        String email = AnyMailApplication.getLoginPassword();
        if (!TextUtils.isEmpty(email)) {
            supportEmail = email;
        }
        diagnoseBackLayout = (LinearLayout) rootView.findViewById(R.id.diagnose_back);
        backLayout = (LinearLayout) rootView.findViewById(R.id.back);
        if (isPhone) {
            diagnoseBackLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    L.logTagged("UI_SETTINGS", "FragmentDiagnose -> click backLayout phone");
                    if (fromSdk) {
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, R.anim.out);
                    } else {
                        getActivity().getFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            // On a pad that was not opened from the SDK, the back row gets no listener here.
            if (fromSdk) {
                diagnoseBackLayout.setVisibility(View.VISIBLE);
                backLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        L.logTagged("UI_SETTINGS", "FragmentDiagnose -> click backLayout pad");
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, R.anim.out);
                    }
                });
            }
        }

        sendButton = (Button) rootView.findViewById(R.id.bt_send);
        promptText = (TextView) rootView.findViewById(R.id.diagnosePromptTV);
        final String userLevel = getResources().getString(R.string.diagnosePrompt);
        // The prompt resource must contain one format placeholder, which receives the recipient
        // address.
        String afterUserLevel = String.format(userLevel, supportEmail);
        promptText.setText(afterUserLevel);
        diagnoseSwitch = (com.huawei.anyoffice.mail.view.SlidButton) rootView
                .findViewById(R.id.id_sBtn_diagnose);
        String openUserLevel = AnyMailApplication.getUserLevel();
        if(TextUtils.isEmpty(openUserLevel)) {
            openUserLevel = "0";
        }
        // Only "1" turns the switch on; an empty or any other value shows it off.
        if(openUserLevel.equals("1")) {
            diagnoseSwitch.checked = true;
        } else {
            diagnoseSwitch.checked = false;
        }

        diagnoseSwitch.setOnChangedListener(new OnChangedListenerImplementation());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.logTagged("UI_SETTINGS", "FragmentDiagnose -> send log start");
                // When the stored value is "1", the user picks the recipient on a separate screen.
                // Otherwise the log is sent at once to the default address, with compression kept
                // off the UI thread.
                String levelStatus = AnyMailApplication.getLastSyncTime();
                if(TextUtils.isEmpty(levelStatus)) {
                    levelStatus = "0";
                }
                if (levelStatus.equals("1")) {
                    showSendFragment();
                } else {
                    progressWidget.showMessage(rootView, 2);
                    new Thread() {
                        @Override
                        public void run() {
                            sendLog(null);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment. Each toggle saves "logLevelEn", updates
     * the application's static level and changes the logger level at once: 4 when on, 3 when off.
     */
    private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener {
        @Override
        public void onChanged(boolean checkState) {
            if (checkState) {
                SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", "1");
                AnyMailApplication.setUserLevel("1");
                L.setLevel(4);
                L.logTagged("UI_SETTINGS", "FragmentDiagnose -> open diagnose");
            } else {
                SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", "0");
                AnyMailApplication.setUserLevel("0");
                L.setLevel(3);
                L.logTagged("UI_SETTINGS", "FragmentDiagnose -> close diagnose");
            }
        }
    }

    /**
     * ***************************************************************************<br>
     * show the fragment for sending the diagnose log.<br>
     * **************************************************************************
     */
    private void showSendFragment() {
        FragmentSendDiagnose detailFragment = new FragmentSendDiagnose();
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("isPhoneOrPad", isPhone);
        detailFragment.setArguments(args);
        ft.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in,
                R.anim.fragment_out);
        ft.addToBackStack(null);
        // `addToBackStack` has already been called, but an early return leaves the transaction
        // uncommitted, so nothing is shown. Phones allow at most one existing back-stack entry and
        // pads none. This keeps repeated taps from stacking duplicate send screens.
        if (isPhone) {
            if (getActivity().getFragmentManager().getBackStackEntryCount() > 1) {
                return;
            }
            // When the host is the standalone diagnose activity the fragment goes into its login
            // container; otherwise it goes into the left pane.
            if (getActivity() instanceof StartDiagnoseActivity) {
                ft.add(R.id.mailLogin, detailFragment);
            } else {
                ft.add(R.id.fragment_left, detailFragment);
            }
            ft.commit();
        } else {
            if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
                return;
            }
            ft.add(R.id.fragmentDetail, detailFragment);
            ft.commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the widget when the view goes away, since the handler message may never arrive,
        // for example when compression fails.
        progressWidget.hideMessage();
        super.onDestroyView();
    }

    /**
     * Runs on a worker thread. Returns 1 if zipping fails, -1 if the fragment is no longer added,
     * 2 if starting the chooser throws, and 0 otherwise. 0 is also returned when no app can
     * receive the share, in which case nothing is launched.
     */
    public int sendLog(String mailAddr) {
        int ret = 0;
        // A null or empty address falls back to `supportEmail`.
        mailAddr = checkMailAddress(mailAddr);
        boolean compressFlag = compressLog();
        if (!compressFlag) {
            ret = 1; // compress fail
            return ret;
        }
        // Checked after the possibly slow compression, because the fragment may have been detached
        // meanwhile and the resource and activity calls below need it.
        if (!isAdded()) {
            return -1;
        }
        // Asks the main-thread handler to hide the progress widget that the send button showed.
        handler.sendEmptyMessage(refreshMessageId);

        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null) {

        }
        String appVersion = UpdateManager.getInstance().getCurrentVersionName();
        String subcjectMsg = this.getString(R.string.app_name) + " "
                + this.getString(R.string.diagnose_dev_short_description);
        SettingsGatewayBD settingsGateWayBD = SettingsBSImpl.getInstance().getGatewaySettings();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = format.format(new Date());
        String grewayAcount = settingsGateWayBD.getGatewayAccount();
        String phoneModel = Build.MODEL;
        osVersion = "Android " + osVersion;
        String bodyStr = String.format(getResources().getString(R.string.diagnose_dev_description),
                currentTime, grewayAcount, phoneModel, appVersion, osVersion);
        // With none of the four screens reporting state, the chooser is built from one explicit
        // intent per matching app instead of a single generic intent.
        if (!hasActiveActivity) {
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent noactionIntent = new Intent(Intent.ACTION_SEND);
            noactionIntent.setType("*/*");
            noactionIntent.setType("text/csv");
            // Queries the apps that accept this send intent so each one can get its own copy with
            // extras and an explicit component.
            List<ResolveInfo> resInfos = getActivity().getPackageManager()
                    .queryIntentActivities(noactionIntent, 0);
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    String packageName = resInfo.activityInfo.packageName;
                    // Skips any activity whose package equals the name compared here, so that
                    // package is never offered as a target.
                    if (!packageName.equals("com.huawei.anyoffice.mail")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName,
                                resInfo.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        intent.setType("text/csv");
                        if (!TextUtils.isEmpty(mailAddr)) {
                            String[] sendAddr = {mailAddr};
                            intent.putExtra(Intent.EXTRA_EMAIL, sendAddr);
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
                        intent.putExtra(Intent.EXTRA_SUBJECT, subcjectMsg);
                        // Must match the zip path that `compressLog` writes, which is the
                        // "AnyMail" folder under the application's storage path.
                        File file = new File(app.getSdcardPath() + File.separator + "AnyMail"
                                + File.separator + "log.zip");
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setPackage(packageName);
                        targetShareIntents.add(intent);
                    }
                }
                if (!targetShareIntents.isEmpty()) {
                    try {
                        // The first intent becomes the chooser's main target and the rest become
                        // extra initial choices; the list is not empty at this point, so
                        // `remove(0)` is valid.
                        Intent chooserIntent = Intent.createChooser(
                                targetShareIntents.remove(0),
                                this.getString(R.string.sending_for_send_log));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                targetShareIntents.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    } catch (Exception e) {
                        L.logWithLevel(1,
                                "FragmentDiagnose -> exception");
                        ret = 2;
                    }
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (!TextUtils.isEmpty(mailAddr)) {
                String[] sendAddr = {mailAddr};
                intent.putExtra(Intent.EXTRA_EMAIL, sendAddr);
            }
            intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
            intent.putExtra(Intent.EXTRA_SUBJECT, subcjectMsg);
            File file = new File(app.getSdcardPath() + File.separator + "AnyMail" + File.separator
                    + "log.zip");
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            intent.setType("*/*");
            intent.setType("text/csv");
            try {
                startActivity(Intent.createChooser(intent,
                        this.getString(R.string.sending_for_send_log)));
            } catch (Exception e) {
                L.logWithLevel(1, "FragmentDiagnose -> exception");
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * ***************************************************************************<br>
     * get log mail address.<br>
     * @param mailAddr mailAddr  mail address
     * @return String <br>
     * **************************************************************************
     */
    public String checkMailAddress(String mailAddr) {
        // Both null and "" count as empty here.
        if (TextUtils.isEmpty(mailAddr)) {
            L.logWithLevel(1,
                    "UI_SETTINGSFragmentDiagnose -> checkMailAddress mail Adress is null!");
            mailAddr = supportEmail;
        }
        return mailAddr;
    }

    /**
     * ***************************************************************************<br>
     * compress to log.zip.<br>
     * **************************************************************************
     */
    public boolean compressLog() {
        String path = app.getSdcardPath() + File.separator + "AnyMail";
        boolean compressFlag = true;

        // Zips the contents of the "log" subfolder into "log.zip" beside it, in the same directory
        // that `sendLog` attaches from.
        ZipCompressor compressor = new ZipCompressor(path + File.separator + "log.zip");
        try {
            compressor.compress(path + File.separator + "log" + File.separator);
        } catch (RuntimeException e) {
            L.logWithLevel(1,
                    "UI_SETTINGSFragmentDiagnose -> compressLogToZip compress zip error!");
            compressFlag = false;
            return compressFlag;
        }
        return compressFlag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending message, so a refresh posted by a still-running
            // `sendLog` is not delivered after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        L.infoWithTag("UI_SETTINGS", "FragmentDiagnose -> onDestroy end");
    }

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment in memory; a
     * message arriving after the fragment is collected is logged and dropped.
     */
    private static class FragmentDiagnoseHandler extends Handler {
        private WeakReference<FragmentDiagnose> weakFragment;

        public FragmentDiagnoseHandler(FragmentDiagnose fragmentHandler) {
            weakFragment = new WeakReference<FragmentDiagnose>(fragmentHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            if (weakFragment == null) {
                L.logWithTag(3, "FragmentDiagnose",
                        "FragmentDiagnose -> handleMessage weakContactMainActivity is null");
                return;
            }
            FragmentDiagnose fragmentDiagnose = weakFragment.get();
            if (fragmentDiagnose == null) {
                L.logWithTag(3, "FragmentDiagnose",
                        "FragmentDiagnose -> handleMessage fragmentDiagnose is null");
                return;
            }
            // Only the refresh id hides the widget; other messages go straight to the default
            // handling.
            if (msg.what == refreshMessageId) {
                fragmentDiagnose.progressWidget.hideMessage();
            }
            super.handleMessage(msg);
        }
    }
}
