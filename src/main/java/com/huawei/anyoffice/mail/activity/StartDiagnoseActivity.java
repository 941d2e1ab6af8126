/*
 * Opens the diagnosis screen by placing FragmentDiagnose in the login layout's container under the
 * tag "mailLoginTag". The fragment is told the device mode and that it was started with "fromSDK"
 * set to true. The upgrade prompt is off on this screen, and leaving it slides the view out to the
 * right.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.settings.FragmentDiagnose;

public class StartDiagnoseActivity extends SuperActivity
{
    private FragmentManager fragmentManager;

    private FragmentDiagnose diagnoseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_email_login);

        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        diagnoseFragment = new FragmentDiagnose();
        transaction.add(R.id.mailLogin, diagnoseFragment, "mailLoginTag");
        Bundle bundle = new Bundle();
        // Fragment arguments must be set before the transaction commits, so they reach the
        // fragment before it is attached.
        bundle.putBoolean("isPhoneOrPad", isPhone());
        bundle.putBoolean("fromSDK", true);
        diagnoseFragment.setArguments(bundle);
        transaction.commit();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Replaces the exit animation with a slide out to the right and no enter animation.
        overridePendingTransition(0, R.anim.out_to_right);
        finish();
    }

    @Override
    protected void initShowUpdateAuth()
    {
        super.initShowUpdateAuth();
        // 在诊断界面，不显示升级提示框，创建是否显示显示升级提示框的变量对应的值为false
        setCanShowUpdateDialog(false);

    }

}
