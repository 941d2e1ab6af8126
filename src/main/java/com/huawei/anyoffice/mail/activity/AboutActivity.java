/*
 * Builds the About screen: it reads the installed version name, prepares a feedback mail subject
 * and recipient, fills in the name, description, contact number and update status, and routes taps
 * to back, feedback mail, dialling, upgrade install and the notice screens. onCreate must run
 * showProtocolChangedDialog before showWorkerWarmPoint, because the first fills versionName and
 * feedbackPerson. initAppNames must bind the views before showWorkerWarmPoint writes to them and
 * attaches listeners. The updateAvailable flag, computed while filling the screen, later decides
 * whether a tap on the update text does anything.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.sdk.app.AppManager;

/**
 * Anymail关于界面
 * 
 */

public class AboutActivity extends SuperActivity implements View.OnClickListener {

    // 应用名称与版本
    private TextView appNameAndVersion;
    
    // 应用简介
    private TextView appDescription;
    
    // 联系电话
    private TextView contactNumber;
    
    // 头部视图
    private LinearLayout backLayout;
    
    // 反馈视图
    private LinearLayout feedbackLayout;
    
    /**
     * Opens the open source notice screen when tapped.
     */
    private LinearLayout noticeLayout;
    
    /**
     * Opens the privacy statement, reusing NoticeActivity with a different header title.
     */
    private LinearLayout privacyStatementLayout;
    
    /**
     * The resource pattern is formatted with the app name in showProtocolChangedDialog to make the
     * feedback mail subject.
     */
    private String feedbackSubject = "";
    
    /**
     * Recipient handed to WriteMailActivity as the "personBD" extra when feedback is tapped.
     */
    private PersonBD feedbackPerson;
    
 // 版本号
    private String versionName;
    
    /**
     * Shows either the new-version text or the latest-version text, depending on updateAvailable.
     */
    private TextView versionText;
    
    /**
     * Clickable upgrade link, visible only while updateAvailable is true.
     */
    private TextView updateText;
    
    private Resources resources;
    
    /**
     * Set once in showWorkerWarmPoint; while it is false, onClick ignores taps on the update text.
     */
    private boolean updateAvailable;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        
        // Cached before the helper calls below, which all read strings through this field.
        this.resources = this.getResources();
        
        // Must run first, since it also calls initScreenInfo, which fills the versionName that
        // showWorkerWarmPoint displays.
        showProtocolChangedDialog();
        initAppNames();
        showWorkerWarmPoint();
       
    }

    /**
     * Reads the version name, then builds the feedback subject and recipient. The address comes
     * from AnyMailApplication.getSdkVersion() when that is non-empty, otherwise from a fixed
     * default address. In both cases the display name is the part before '@'.
     */
    private void showProtocolChangedDialog() {
        initScreenInfo();
        String appName = this.resources.getString(R.string.app_name);
        this.feedbackSubject = String.format(this.resources.getString(R.string.about_feedback_subject), appName);
        this.feedbackPerson = new PersonBD();
        if (TextUtils.isEmpty(AnyMailApplication.getSdkVersion())) {
            this.feedbackPerson.setDisplayName(getNameFromAddress("feedback@mail.example"));
            this.feedbackPerson.setAddress("feedback@mail.example");
        } else {
            this.feedbackPerson.setDisplayName(getNameFromAddress(AnyMailApplication.getSdkVersion()));
            this.feedbackPerson.setAddress(AnyMailApplication.getSdkVersion());
        }
    }
    
    private String getNameFromAddress(String address) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(address)
                && address.contains("@")) {
            return address.substring(0, address.indexOf("@"));
        } else {
            return "";
        }
    }
    
    /** 
     * 初始化组件
    */
    private void initAppNames() {
        this.appNameAndVersion = (TextView)findViewById(R.id.about_app_name_and_version);
        
        this.appDescription = (TextView)findViewById(R.id.about_app_description);
        
        this.contactNumber = (TextView)findViewById(R.id.about_contact_number);
        
        this.versionText = (TextView)findViewById(R.id.version_tv);
        this.updateText = (TextView)findViewById(R.id.update_tv);
        
        this.backLayout = (LinearLayout)findViewById(R.id.backLL);
        this.feedbackLayout = (LinearLayout)findViewById(R.id.feedbackLL);
        this.noticeLayout = (LinearLayout)findViewById(R.id.noticeLL);
        this.privacyStatementLayout = (LinearLayout)findViewById(R.id.noticePrivacyStatement);
        
        // A null or empty value becomes "0", so equals is never called on null. Only the exact
        // value "1" hides the feedback entry.
        String lastSyncTime = AnyMailApplication.getLastSyncTime();
        if (TextUtils.isEmpty(lastSyncTime))
        {
        	lastSyncTime = "0";
        }
        if (lastSyncTime.equals("1")) {
        	feedbackLayout.setVisibility(View.GONE);
        }
    }

    private void showWorkerWarmPoint() {
        // When the package lookup failed, versionName is null and only the app name is shown.
        // Otherwise the screen shows the app name, a space and the version name.
        if (TextUtils.isEmpty(this.versionName)) {
            this.appNameAndVersion.setText(this.resources.getString(R.string.app_name));
        } else {
            this.appNameAndVersion.setText(this.resources.getString(R.string.app_name) + " " + this.versionName);
        }
        // Every "AnyMail" in the description resource is replaced with the localized app name.
        String content = getResources().getString(R.string.about_content).replace("AnyMail", this.resources.getString(R.string.app_name));
        this.appDescription.setText(content);
        // The value from getAccountId is shown as the contact number when present, otherwise a
        // fixed default number. A tap dials whatever text ends up here.
        if (!TextUtils.isEmpty(AnyMailApplication.getAccountId())) {
            this.contactNumber.setText(AnyMailApplication.getAccountId());
        } else {
            this.contactNumber.setText("400-000-0000");
        }
              
        
        this.backLayout.setOnClickListener(this);
        this.feedbackLayout.setOnClickListener(this);
        this.noticeLayout.setOnClickListener(this);
        this.privacyStatementLayout.setOnClickListener(this);
        this.contactNumber.setOnClickListener(this);
        this.updateText.setOnClickListener(this);
        // Compares the current version name with the new one known to UpdateManager. The result is
        // stored for onClick.
        this.updateAvailable = UpdateManager.isNewerVersion(UpdateManager.getInstance().getCurrentVersionName(),
                UpdateManager.getInstance().getNewVersionName());
        if (this.updateAvailable ) {
            String latestVersion = this.resources.getString(R.string.about_find_new_version_1);
            String update = this.resources.getString(R.string.about_find_new_version_2);
            // Wrapped in blue underline HTML so the label reads as a link.
            updateText.setText(Html.fromHtml("<font color=\"#0000ff\"><u>" + update + "</u></font>"));
            versionText.setText(latestVersion);
            updateText.setVisibility(View.VISIBLE);
        } else {
            this.versionText.setText(this.resources.getString(R.string.about_is_the_latest_version));
            updateText.setVisibility(View.GONE);
        }
        
    }

    @Override
    public void onClick(View v) {
        if (v == this.backLayout) {
            L.info("AboutActivity click backLL");
            finish();
        } else if (v == this.feedbackLayout) {
            L.info("AboutActivity click feedbackLL");
            L.logTrace("UI_START", "AboutActivity -> ANYOFFICE:" + new Gson().toJson(feedbackPerson));
            Intent newIntent = new Intent(this, WriteMailActivity.class);
            // Tells WriteMailActivity the launch origin with the value 12, next to the prepared
            // subject and recipient.
            newIntent.putExtra("from", 12);
            newIntent.putExtra("subject", feedbackSubject);
            newIntent.putExtra("personBD", feedbackPerson);
            startActivity(newIntent);
        } else if (v == this.contactNumber) {
            L.info("AboutActivity click contactPhoneNumber");
            // Dials the displayed text, so whichever number showWorkerWarmPoint chose is used.
            this.dialPhone(this.contactNumber.getText().toString());
        } else if (v == this.updateText) {
            L.info("AboutActivity click whichVersion");
            // Without a detected newer version, the tap has no effect.
            if (updateAvailable) {
                AppManager appManager = new AppManager();
                L.logWithTag(Log.DEBUG, "UI_START", "AboutActivity -> update type:" + AnyMailApplication.getMailAddress());
                
                // The "installUpadta" flag in this private preferences file chooses the
                // self-update path. It reads as false when never written.
                SharedPreferences spf = getSharedPreferences("IsinstallUpadta", Context.MODE_PRIVATE);
                boolean isInstallUpadta = spf.getBoolean("installUpadta", false);
                // The app installs from the self-update URL, passing 2, only when getMailAddress
                // returns "1" and the flag is set. Every other combination installs by
                // UpdateManager's package name and sends an upgrade tracker event.
                if ("1".equals(AnyMailApplication.getMailAddress())) {
                    if (isInstallUpadta) {
                        String self = UpdateManager.getInstance().getSelfUpdatePackageUrl();
                        L.logTrace("UI_START", "AboutActivity -> selfUpdatePackageURL:" + self);
                        // An empty self-update URL leaves the tap with no install and no tracker
                        // event.
                        if (!TextUtils.isEmpty(self)) {
                            appManager.installPackage(this, 2, self);// 自更新
                        }
                    } else {
                        appManager.installPackage(this, UpdateManager.getInstance()
                                .getPackageName());
                        TrackerSendUtil.getInstance().sendTracker("Upgrade", "AnyMail", "Click UpgradeBtn,begin upgrade", null);
                    }
                } else {
                    appManager.installPackage(this, UpdateManager.getInstance()
                            .getPackageName());
                    TrackerSendUtil.getInstance().sendTracker("Upgrade", "AnyMail", "Click UpgradeBtn,begin upgrade", null);
                }
            }
        } else if (v == this.noticeLayout) {
            L.logWithTag(Log.DEBUG, "AboutActivity", "Click Open Source Notice");
            Intent intent = new Intent(this, NoticeActivity.class);
            intent.putExtra("headerTitle", getString(R.string.about_notice));
            startActivity(intent);
        } else if (v == this.privacyStatementLayout) {
            L.logWithTag(Log.DEBUG, "AboutActivity", "Click Open Privacy Statement Notice");
            Intent intent = new Intent(this, NoticeActivity.class);
            intent.putExtra("headerTitle", getString(R.string.about_privacy_statement));
            startActivity(intent);
        }
    }
    
    /**
     * 获取应用版本名称
    */
    public void initScreenInfo() {
        // Looks up this app's own package with flags 0 and keeps its versionName. On
        // NameNotFoundException the error is logged and versionName stays null, which
        // showWorkerWarmPoint treats as no version.
        try {
            /*
             * 1.获取当前应用程序的包管理者 2.获取当前应用程序的包信息 3.获取版本名称
             */
            PackageManager pm = getPackageManager();

            String pkgName = getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            this.versionName = packageInfo.versionName;
            
            
        } catch (PackageManager.NameNotFoundException e) {
        	L.logWithLevel(1, "AboutActivity - > NameNotFoundException happened");
        }
    }
    
    /**
     * 拨打手机
     */
    private void dialPhone(String phoneNumber) {
        L.info("AboutActivity callPhone");

        Intent intent = new Intent();
        // 设置意图动作为拨打电话
        intent.setAction(Intent.ACTION_DIAL);
        // Dashes are stripped before the tel: URI is built, e.g. "12-34-56" becomes "tel:123456".
        intent.setData(Uri.parse("tel:" + phoneNumber.replaceAll("-", "")));
        try {
            // ACTION_DIAL only opens a dialer with the number filled in. If no app handles it, the
            // thrown exception is caught and logged instead of crashing.
            startActivity(intent);
        } catch (Exception e) {
        	L.logWithLevel(1, "AboutActivityException happened when call Phone ");
        }
        L.logMethodEnd();
    }
}
