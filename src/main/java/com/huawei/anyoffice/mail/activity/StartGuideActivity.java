/*
 * Startup guide screen that offers two ways forward: open mail server configuration, or return to
 * the gateway login page. onCreate reads the server settings from the "mailLoginCfg" extra and
 * registers with the JNI bridge so scheduled intents can replace the stored launch intent. The
 * configure button forwards those settings to SettingsEmailLoginActivity, reusing the stored
 * intent when it has "fromType". The back-login button and the back key both go to the gateway
 * page; only the button also turns off automatic login.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;

/**
 * 启动引导界面
 * 
 */

public class StartGuideActivity extends SuperActivity implements MailJNIBridge.ScheduleCallback
{
    
    private LinearLayout mailConfigView;
    
    /**
     * Server settings from the launch intent's "mailLoginCfg" extra, passed unchanged to the login
     * screen.
     */
    private SettingsMailServerBD mailServerBD;
    
    /**
     * Starts as the launch intent; replaced by onScheduleIntent when the JNI bridge delivers a new
     * one.
     */
    private Intent getIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AnyMailApplication application = (AnyMailApplication)getApplication();
        MailJNIBridge jniBridge = application.getJniBridge();
        jniBridge.setScheduleCallBack(this);
        setContentView(R.layout.start_guide_main);
        mailServerBD = (SettingsMailServerBD)getIntent().getParcelableExtra("mailLoginCfg");
        initScreenInfo();
        getIntent = getIntent();
    }
    
    private void initScreenInfo()
    {
        mailConfigView = (LinearLayout)findViewById(R.id.mail_config_view);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator(0.8f));
        alphaAnimation.setDuration(1000);
        
        // Both animations run for 1000 ms with the same easing, a slide up from 1.2 view heights
        // below combined with a fade-in.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.2f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setInterpolator(new DecelerateInterpolator(0.8f));
        
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(translateAnimation);
        aniSet.addAnimation(alphaAnimation);
        
        Button configBtn = (Button)findViewById(R.id.config_btn);
        configBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                openEmailLogin(mailServerBD);
                finish();
            }
        });

        Button backLoginBtn = (Button)findViewById(R.id.back_login_btn);
        backLoginBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_START", "StartGuideActivity ->exitToGatewayLoginPage");
                LoginManager.getInstance().navigateToGatewayPage(StartGuideActivity.this);
                // Saves "0" for automatic login, so returning to the gateway turns it off.
                SettingsBSImpl.getInstance().saveAutoLogin("0");
                finish();
            }
        });

        mailConfigView.setVisibility(View.VISIBLE);
    }

     private boolean hasFromType(Intent getIntent) {
     if (getIntent != null && getIntent.getStringExtra("fromType") != null)
     return true;
     return false;
     }
    /**
     * 打开邮箱配置界面 
     */
    private void openEmailLogin(SettingsMailServerBD mailServerBD)
    {
        Intent intent;
        // An intent with "fromType" is reused so its extras reach the login screen; otherwise a
        // new empty intent is used.
        if(getIntent == null || !(hasFromType(getIntent))){
            intent = new Intent();
        }else{
            intent = getIntent;
        }
        intent.setClassName(this.getApplicationContext(), "com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity");
        intent.putExtra("mailLoginCfg", mailServerBD);
        // Flags the login screen that it was opened from this first-run guide.
        intent.putExtra("mailLoginFirst", true);
        startActivity(intent);
        finish();
    }
    
    /**
     * 初始化时不显示升级对话框
     */
    @Override
    protected void initShowUpdateAuth()
    {
        super.initShowUpdateAuth();
        // Turns off the upgrade prompt on the guide screen.
        setCanShowUpdateDialog(false);
    }
    
   
    @Override
    public void onScheduleIntent(Intent intent)
    {
        getIntent = intent;
    }

    /**
     * 返回网关登录界面
     */
    @Override
    public void onBackPressed()
    {
        L.logTagged("UI_START", "StartGuideActivity ->exitToGatewayLoginPage");
        // The back key goes to the gateway login page like the back-login button, but keeps the
        // automatic-login setting unchanged.
        LoginManager.getInstance().navigateToGatewayPage(this);
        finish();
        super.onBackPressed();
    }
}
