/*
 * Hosts the mail settings screen: phone layouts show one fragment and pad layouts show a list
 * fragment beside an account detail fragment. onCreate records the device mode and application
 * context in static fields, loads settings through SettingsBSImpl, and adds the fragments in a
 * single transaction. Other code reads and writes the shared static state through the static
 * accessors, including the mail server settings override. Back presses are held while a relogin or
 * upload is in progress, and otherwise pass through the advanced page's input check.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.settings.FragmentAccount;
import com.huawei.anyoffice.mail.fragment.settings.FragmentAdvance;
import com.huawei.anyoffice.mail.fragment.settings.FragmentLeft;
import com.huawei.anyoffice.mail.fragment.settings.FragmentServer;
import com.huawei.anyoffice.mail.observer.MyObservable;

public class SettingsMainActivity extends SuperActivity
{
    /**
     * True means phone mode; it is set from MailMainActivity.isPhone() in each onCreate and passed
     * to the fragments as "isPhoneOrPad".
     */
    private static boolean phoneOrPad = true;
    
    // 保存application context
    private static Context appContext;

    private static boolean isRelogining = false;
    
    /**
     * Override for the mail server settings; while it is null, getMailServerBD falls back to the
     * loaded settings.
     */
    private static SettingsMailServerBD mailServerBD;
    
    private FragmentManager fragmentManager;
    
    /**
     * Shared by every fragment added in onCreate, so in pad mode the account and left fragments
     * hold the same Bundle.
     */
    private Bundle arguments = null;
    
    /**
     * Replaced by FragmentAccount in phone mode when the launching intent carries "setAccount".
     */
    private Fragment leftFragment = new FragmentLeft();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_SETTINGS", "SettingsMainActivity -> onCreate start");
        super.onCreate(savedInstanceState);
        setAppContext(this.getApplicationContext());
        setPhoneOrPad(MailMainActivity.isPhone());
        L.logTagged("SettingsMainActivity -> ", "isPhone:" + phoneOrPad);
        // Registers this activity with the shared observable so it receives change notifications.
        MyObservable.getInstance().addObserver(this);
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // Settings are loaded before any fragment is created or added.
        SettingsBSImpl.getInstance().loadSettings();
        if (phoneOrPad){
            // For phone Mode
            Intent intent = getIntent();
            // With no intent, onCreate stops here and nothing is added or committed.
            if (intent == null)
            {
                return;
            }
            // Started for account settings: show the account fragment directly
            if (intent.hasExtra("setAccount"))
            {
                leftFragment = new FragmentAccount();
            }
            setContentView(R.layout.settings);
        }
        else
        {
            // For pad Mode
            setContentView(R.layout.settings_pad);
            // Pad mode fills the detail pane with FragmentAccount, so the account page shows
            // beside the list at once.
            arguments = new Bundle();
            arguments.putBoolean("isPhoneOrPad", phoneOrPad);
            FragmentAccount fragmentAccount = new FragmentAccount();
            fragmentAccount.setArguments(arguments);
            transaction.add(R.id.fragmentDetail, fragmentAccount);
        }
        // Only phone mode reaches this with no bundle; pad mode created one above.
        if (null == arguments)
        {
            arguments = new Bundle();
            arguments.putBoolean("isPhoneOrPad", phoneOrPad);
        }
        leftFragment.setArguments(arguments);
        // Both fragments go into one transaction, so they appear together when it commits.
        transaction.add(R.id.fragment_left, leftFragment);
        transaction.commit();
        L.infoWithTag("UI_SETTINGS", "SettingsMainActivity -> onCreate end");
    }
    
    @Override
    public void onBackPressed()
    {
        L.infoWithTag("UI_START", "SettingsMainActivity -> onBackPressed");
        L.infoWithTag("UI_START", "SettingsMainActivity -> onBackPressed isRelogining:" + FragmentServer.isReloginPending());
        if (!FragmentServer.isReloginPending() && !FragmentAccount.isUploading())//如果是正在重登 或者上传签名的情况 不能退出
        {
            // 栈内如果已经没有其他页面，那就直接退出整个界面。
            if (fragmentManager.getBackStackEntryCount() == 0)
            {
                finish();
            }
            else
            {
                FragmentAdvance fragmentAdvance = (FragmentAdvance)getFragmentManager().findFragmentByTag("FragmentAdvance");
                // Pops the back stack only when no advanced page is present or its input passes
                // validation; invalid input keeps the user on that page.
                if (fragmentAdvance == null || fragmentAdvance.validateInput())
                {
                    super.onBackPressed();
                }
            }
        }
    }
    
    public static SettingsMailServerBD getMailServerBD()
    {
        // Only the advanced page sets the edited copy; until then the loaded settings stand.
        return mailServerBD != null ? mailServerBD : SettingsBSImpl.getInstance().getMailServerSettings();
    }
    
    public static void setMailServerBD(SettingsMailServerBD mailServerBD)
    {
        SettingsMainActivity.mailServerBD = mailServerBD;
    }
    
    /**
     * Returns the application context stored by onCreate, or null before any SettingsMainActivity
     * has been created.
     */
    public static Context showProtocolChangedDialog()
    {
        return appContext;
    }
    
    public static void setAppContext(Context context)
    {
        appContext = context;
    }
    
    public static void setRelogining(boolean isRelogining)
    {
        SettingsMainActivity.isRelogining = isRelogining;
    }
    
    public static void setPhoneOrPad(boolean phoneOrPad)
    {
        SettingsMainActivity.phoneOrPad = phoneOrPad;
    }
    
}
