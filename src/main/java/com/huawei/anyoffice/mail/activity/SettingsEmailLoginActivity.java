/*
 * Hosts the mail account login form and reacts to the native login result. onCreate adds a
 * FragmentEmailLogin on the back stack, registers this activity as both callbacks on the JNI
 * bridge, records the launching intent, and posts any pending security-check results to its
 * handler. startMailLogin shows loading, sets loginInProgress and hands the server configuration
 * to LoginManager. The bridge later calls onMailReceived, which logs a failure and opens one
 * dialog on the fragment, or onMailListUpdated, which starts services, saves settings, syncs
 * contacts and moves on. While loginInProgress is true, back does not leave the screen.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.settings.FragmentEmailLogin;
import com.huawei.anyoffice.mail.service.AutoConnectService;
import com.huawei.anyoffice.mail.service.RestartService;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.IDeskSSOUtils;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.sdk.sandbox.SDKScreenShot;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsEmailLoginActivity extends SuperActivity implements MailJNIBridge.ScheduleCallback,
    MailJNIBridge.StartHandleCallback
{
    
    /**
     * Holds the activity weakly so a pending message does not keep a finished activity reachable;
     * messages that arrive after it is collected are only logged. Only what 1020 is acted on, with
     * msg.obj used as the list of security-check results.
     */
    private static class SettingsEmailLoginHandler extends Handler
    {
        
        private WeakReference<SettingsEmailLoginActivity> activityRef = null;
        
        public SettingsEmailLoginHandler(SettingsEmailLoginActivity activity)
        {
            activityRef = new WeakReference<SettingsEmailLoginActivity>(activity);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            if (null == activityRef)
            {
                L.logWithTag(3,
                    "SettingsEmailLoginActivity",
                    "settingsEmailLoginActivity -> handleMessage weakSettingsEmailLoginActivity is null");
            }
            else
            {
                SettingsEmailLoginActivity weakSettingsEmailLoginActivity = activityRef.get();
                if (null == weakSettingsEmailLoginActivity)
                {
                    L.logWithTag(3,
                        "SettingsEmailLoginActivity",
                        "settingsEmailLoginActivity -> handleMessage weakSettingsEmailLoginActivity is null");
                }
                else
                {
                    switch (msg.what)
                    {
                        case 1020:
                            // Show the security check dialog.
                            List securityCheckResults = (List)msg.obj;
                            weakSettingsEmailLoginActivity.onSecurityCheckDialogShow(msg.what,
                                securityCheckResults);
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
                
            }
        }
    }
    
    /**
     * True from startMailLogin until either result callback; while true, onBackPressed will not
     * return to the start guide screen.
     */
    private boolean loginInProgress = false;
    
    private final Handler messageHandler = new SettingsEmailLoginHandler(this);
    
    private FragmentManager fragmentManager;
    
    private FragmentEmailLogin loginFragment;
    
    private Intent launchIntent;
    
    /**
     * Static, so the configuration set through setMailServerConfig is readable from other screens
     * and is handed to StartGuideActivity on back.
     */
    private static SettingsMailServerBD mailServerConfig = null;
    
    private AnyMailApplication application;
    
    private MailJNIBridge jniBridge;
    
    /**
     * Shows the fragment's loading state at the start of every login attempt.
     */
    private void initAppNames()
    {
        loginFragment.showLoading();
    }
    
    @Override
    public void onMailReceived(Message msg, Handler handler)
    {
        L.logWithTag(3, "UI_START", "SettingsEmailLoginActivity -> MAIL_LOGIN_FAILED msg.arg1　＝　" + msg.arg1);
        // Reset first, so the user can leave with back after any failure code.
        loginInProgress = false;
        
        // failed
        if (2007 == msg.arg1)
        {
            showPasswordError();
        }
        else if (2005 == msg.arg1)
        {
            showCertificateError();
        }
        else if (1007 == msg.arg1 || 2015 == msg.arg1)
        {
            showNetworkError();
        }
        else if (2002 == msg.arg1
            || 2003 == msg.arg1
            || 2016 == msg.arg1
            || 2017 == msg.arg1
            || 2006 == msg.arg1)
        {
            showServerInfoError();
        }
        else if (2018 == msg.arg1)
        {
            showAccountLocked();
        }
        else
        {
            showWorkerWarmPoint();
        }
    }
    
    @Override
    public void onMailListUpdated(Message msg, Handler handler)
    {
        loginInProgress = false;
        Intent serivce = new Intent();
        ComponentName autoConnect = new ComponentName(this, AutoConnectService.class);
        serivce.setComponent(autoConnect);
        startService(serivce);
        if (StartActivity.showWorkerWarmPoint())
        {
            StartActivity.setFirstLogin(false);
        }
        
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> MAIL_LOGIN_SUCCESS");
        // Passes null because this is the success path and there is no failure message.
        hideLoadingAfterLogin(null);
        // These saves all run before jumpToTargetActivity, which finishes this activity.
        jniBridge.saveAutoLogin(AnyMailApplication.getServerPort());
        SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", AnyMailApplication.getUserLevel());
        jniBridge.getAllNativeSettings();
        jniBridge.saveLoginModeType();
        application.setNetworkReady(true);

        // 登录成功后同步通讯录
        L.infoWithTag("SyncContact", "onMailLoginSuccess in SettingsEmailLoginActivity");
        ContactUtils.getInstanceWithContext(application.getApplicationContext()).syncLocalContact(1);

        // Must stay last, since it starts the next screen and finishes this one.
        jumpToTargetActivity();
    }
    
    private void hideLoadingAfterLogin(String failMsg)
    {
        loginFragment.hideLoadingAfterLogin(failMsg);
    }
    
    private void showWorkerWarmPoint()
    {
        loginFragment.showDbReadFailDialog();
    }
    
    private void showPasswordError()
    {
        loginFragment.showBindLimitFailDialog();
    }
    
    private void showCertificateError()
    {
        loginFragment.showIncorrectAccountDialog();
    }
    
    private void showNetworkError()
    {
        loginFragment.showConnectFailDialog();
    }
    
    private void showServerInfoError()
    {
        loginFragment.showConfigErrorDialog();
    }
    
    private void showAccountLocked()
    {
        loginFragment.showServerErrorDialog();
    }
    
    /**
     * Clears SSO state, starts RestartService and then kills the current process. Nothing after
     * killProcess runs, so every step has to be issued before it.
     */
    public void initScreenInfo()
    {
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> doReLogin");
        IDeskSSOUtils.clearSSO();
        this.startService(new Intent(this, RestartService.class));
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /* 返回intent中是否带有 fromType 字段 */
    private boolean hasFromType(Intent intent)
    {
        return intent != null && (intent.getStringExtra("fromType") != null);
    }
    
    /* 登录成功后跳转到的相应界面 */
    private void jumpToTargetActivity()
    {
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> jumpToTargetActivity SCHEDULE start");
        Intent intent = null;
        
        // Reuses the recorded launch intent only when it has a fromType extra. If its
        // componentName extra points into this package, it is sent straight there. Otherwise, for
        // example with a componentName from another package or none, the same intent and its
        // extras are retargeted to the main activity. Without fromType, a fresh empty intent goes
        // to the main activity; the activity finishes either way.
        if (launchIntent != null && hasFromType(launchIntent))
        {
            intent = launchIntent;
            L.logTrace("UI_START",
                "SettingsEmailLoginActivity -> SCHEDULE intent:" + intent.toUri(0));
            
            ComponentName component = (ComponentName)intent.getParcelableExtra("componentName");
            // Limiting the target to this package keeps the intent from being redirected to a
            // component of another app.
            if (component != null && getPackageName().equals(component.getPackageName()))
            {
                intent.setComponent(component);
                startActivity(intent);
                finish();
                return;
            }
        }
        else
        {
            intent = new Intent();
        }
        intent.setClassName(getApplicationContext(), AnyMailApplication.getMainActivityClassName());
        
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_email_login);
        
        fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        loginFragment = new FragmentEmailLogin();
        transaction.add(R.id.mailLogin, loginFragment, "mailLoginTag");
        // The entry name lets onBackPressed tell the login form apart from a FragmentAdvance entry
        // on top.
        transaction.addToBackStack("FragmentEmailLogin");
        transaction.commit();
        
        application = (AnyMailApplication)this.getApplication();
        jniBridge = application.getJniBridge();
        // From here on, bridge callbacks such as onMailReceived, onMailListUpdated and
        // onScheduleIntent reach this instance.
        jniBridge.setScheduleCallBack(this);
        jniBridge.setStartHandleCallback(this);

        // onScheduleIntent can replace this later. jumpToTargetActivity reads whichever value is
        // current.
        launchIntent = getIntent();

        // 安全检查
        if (UpdateManager.getInstance().getSecurityCheckResults() != null)
        {
            // Posted through the handler instead of called directly, so the dialog is handled
            // after onCreate returns.
            Message message = messageHandler.obtainMessage(1020, UpdateManager.getInstance()
                .getSecurityCheckResults());
            message.sendToTarget();
        }

        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> onCreate end");
    }
    
    @Override
    public void onBackPressed()
    {
        // Reads the name of the top back-stack entry. On the login form with no login running, it
        // hides the keyboard, opens StartGuideActivity with the static server configuration, and
        // finishes. On FragmentAdvance it pops back to the form. Any other case, including the
        // login form while a login is in progress, does nothing.
        int count = getFragmentManager().getBackStackEntryCount();
        String topEntryName = getFragmentManager().getBackStackEntryAt(count - 1).getName();
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> topEntryName:" + topEntryName);
        if (!loginInProgress && topEntryName.equals("FragmentEmailLogin"))
        {
            loginFragment.hideSoftKeyboard();
            Intent intent = new Intent();
            intent.putExtra("mailLoginCfg", mailServerConfig);
            intent.setClass(this, StartGuideActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            super.onBackPressed();
        }
        else if (topEntryName.equals("FragmentAdvance"))
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // 禁止截屏

        SDKScreenShot.disableScreenShot(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (messageHandler != null)
        {
            // A null token removes every pending message and callback, so a queued 1020 message is
            // not delivered after destruction.
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The parameter shadows the static field, which stays unchanged here. Loading and the flag are
     * set before the login starts, so a quick result callback finds them set and resets them.
     */
    public void startMailLogin(SettingsMailServerBD mailServerConfig)
    {
        L.infoWithTag("UI_START", "SettingsEmailLoginActivity -> doMailLogin");
        initAppNames();
        loginInProgress = true;
        LoginManager.getInstance().doMailLogin(mailServerConfig, jniBridge.getStartHandler());
    }

    @Override
    protected void initShowUpdateAuth()
    {
        super.initShowUpdateAuth();
        // Runs the superclass setup and then prevents the update dialog from showing on this
        // screen.
        this.setCanShowUpdateDialog(false);
    }

    @Override
    public void onScheduleIntent(Intent launchIntent)
    {
        this.launchIntent = launchIntent;
    }
    
    /**
     * Returns the static configuration set through setMailServerConfig, or null until it has been
     * set.
     */
    public static SettingsMailServerBD showProtocolChangedDialog()
    {
        return mailServerConfig;
    }
    
    public static void setMailServerConfig(SettingsMailServerBD mailServerConfig)
    {
        SettingsEmailLoginActivity.mailServerConfig = mailServerConfig;
    }
    
    /**
     * This and the other empty callbacks below leave those bridge events unhandled on this screen.
     */
    @Override
    public void onSyncRefresh(Message msg, Handler handler)
    {
    }
    
    @Override
    public void onCalendarUpdate(Message msg, Handler handler)
    {
    }

    @Override
    public void onStartMessage(Message message)
    {
        // Passes on what and obj for every start message, not only what 1020 as the handler does,
        // with obj cast to a List.
        onSecurityCheckDialogShow(message.what, (List)message.obj);
    }
    
    @Override
    public void onPasswordPrompt(Message msg, Handler handler)
    {
    }
    
    @Override
    public void onRetryRequested(Handler handler)
    {
        
    }
    
    @Override
    public void onFolderRefresh(Message msg, Handler handler)
    {
        
    }
    
    @Override
    public void onSendStatus(Message msg, Handler handler)
    {
        
    }
    
    @Override
    public void onStartPaused(Handler handler)
    {
        
    }
    
    @Override
    public void onStartResumed(Handler handler)
    {
        
    }
    
    @Override
    public void onLoginResult(Message msg, Handler handler)
    {
    }
    
    @Override
    public void onNetworkChanged(Message msg, Handler handler)
    {
    }

    @Override
    public void onAccountChange(Message message, Handler handler)
    {
    }
    
    @Override
    public void onDialogResult(Message msg, Handler handler)
    {
    }
}
