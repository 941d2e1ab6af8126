/*
 * Lets the user pick an image as the account avatar, crop it to a square, and save it, then
 * continues to the next screen. The first result (code 1) from the gallery pick starts the crop
 * intent; the second (code 4) turns the crop into a circular 64×64 PNG, writes it to external
 * storage, and shows it. A background thread then passes the file URI to SettingsBSImpl.saveIcon;
 * on success it deletes the temporary files, and on failure a Handler shows a toast on the UI
 * thread. The launch intent, which the JNI bridge callback can replace, decides where toExperience
 * navigates.
 */
package com.huawei.anyoffice.mail.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsSelectPhotoActivity extends SuperActivity implements MailJNIBridge.ScheduleCallback
{
    
    private ImageView iconView;
    
    private String iconPath;

    /**
     * Directory holding the cropped icon; kept as a field so the background save thread can delete
     * it after a successful save.
     */
    private File iconDir;
    
    /**
     * Intent that decides the next screen; set in onCreate and replaced whenever the JNI bridge
     * calls onScheduleIntent.
     */
    private Intent getIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_select_photo);
        
        AnyMailApplication application = (AnyMailApplication)getApplication();
        MailJNIBridge jniBridge = application.getJniBridge();
        // Registers for scheduled intents so a later onScheduleIntent can change where
        // toExperience goes.
        jniBridge.setScheduleCallBack(this);
        initScreenInfo();
        getIntent = getIntent();
    }

    /**
     * True only when the intent is non-null and has a "fromType" string extra.
     */
    private boolean hasFromType(Intent getIntent)
    {
        if(getIntent != null && getIntent.getStringExtra("fromType") != null){
            return true;
        }
        return false;
    }
    
    /**
     * Click handler. An intent with "fromType" is reused, and if its "componentName" extra names
     * an exported activity that needs no permission, it goes there directly. Otherwise the main
     * activity is started, carrying the reused intent's extras or none.
     */
    public void toExperience(View view)
    {
        L.logTagged("UI_START", "SettingsSelectPhoneActivity -> click toExperience");
        Intent intent ;
        if(getIntent == null || !(hasFromType(getIntent))){
            intent = new Intent();
        }else{
            intent = getIntent;
            ComponentName componentName = (ComponentName)getIntent.getParcelableExtra("componentName");
            if(componentName != null && isExportedActivity(componentName)){
                getIntent.setComponent(componentName);
                startActivity(getIntent);
                finish();
                return;
            }
        }
        intent.setComponent(new ComponentName(SettingsSelectPhotoActivity.this, AnyMailApplication
            .getMainActivityClassName()));
        startActivity(intent);
        finish();
    }
    
    /**
     * Looks the activity up through PackageManager; a component that is not installed counts as
     * not exported.
     */
    private boolean isExportedActivity(ComponentName componentName)
    {
        try
        {
            ActivityInfo info = getPackageManager().getActivityInfo(componentName, 0);
            return info.exported && info.permission == null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    
    /**
     * get account icon
     */
    public void getAccountIcon(View view)
    {
        L.logTagged("UI_SETTINGS", "begin to Select icon");
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 1 routes the picked image to the crop step in onActivityResult.
        startActivityForResult(intent, 1);
    }
    
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 1 does not check resultCode; a cancelled pick usually returns null data and is
        // skipped.
        if (1 == requestCode && data != null)
        {
            Uri dataUri = data.getData();
            // 裁剪选中的图片
            Intent cropIntent = new Intent();
            cropIntent.setAction("com.android.camera.action.CROP");
            cropIntent.setDataAndType(dataUri, "image/*");
            cropIntent.putExtra("crop", "true");
            // Aspect 1:1 with 150×150 output gives a square crop, and "return-data" returns it as
            // a Bitmap in the "data" extra, read under request code 4.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 150);
            cropIntent.putExtra("outputY", 150);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("return-data", true);
            cropIntent.putExtra("noFaceDetection", true);
            startActivityForResult(cropIntent, 4);
        }
        else if (4 == requestCode && resultCode == RESULT_OK && data != null)
        {
            Bitmap bitmap = (Bitmap)data.getParcelableExtra("data");
            if (bitmap == null)
            {
                return;
            }
            bitmap = HeadImageUtil.getInstance().toCircleBitmap(bitmap); // 转成圆形图
            // Scales the circular bitmap down to 64×64; OPTIONS_RECYCLE_INPUT recycles the source
            // bitmap whenever a new bitmap is returned.
            Bitmap bitmapThumbnail = ThumbnailUtils.extractThumbnail(bitmap, 64,
                64, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            // Fails quietly when the directory cannot be created; the write below then throws
            // FileNotFoundException, which ends this branch.
            iconDir = new File(Environment.getExternalStorageDirectory() + File.separator + "AnyMail" + File.separator + "cropImage");
            if (!iconDir.exists())
            {
                try
                {
                    if (!iconDir.mkdirs())
                    {
                        L.logWithLevel(1, "SettintsSelectPhotoActivity onActivityResult make dir failure");
                    }
                }
                catch (Exception e)
                {
                    L.logWithLevel(1, "SettintsSelectPhotoActivity onActivityResult make dir failure");
                }
            }
            File iconFile = null;
            FileOutputStream os = null;
            try
            {
                // Named by user name plus "myIcon.png", so each user has one file, overwritten by
                // deleting any previous copy first.
                iconFile = new File(iconDir, SettingsBSImpl.getInstance().getMailServerSettings().getUserName() + "myIcon.png");
                if (iconFile.exists())
                {
                    try
                    {
                        if (!iconFile.delete())
                        {
                            L.logWithLevel(1,
                                "SettintsSelectPhotoActivity onActivityResult delete iconFile failure");
                        }
                    }
                    catch (Exception e)
                    {
                        L.logWithLevel(1,
                            "SettintsSelectPhotoActivity onActivityResult delete iconFile failure");
                    }
                }
                try
                {
                    // If this fails, iconPath keeps its previous value and that path is later sent
                    // to saveIcon.
                    iconPath = iconFile.getCanonicalPath();
                }
                catch (IOException e)
                {
                    L.logWithLevel(1, "settingsSelectPhoto IOEception ");
                }
                os = new FileOutputStream(iconFile);
                if (null != bitmapThumbnail)
                {
                    bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                else
                {
                    // Fallback used when no thumbnail was made: the full circular bitmap is
                    // written and displayed.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    bitmapThumbnail = bitmap;
                }
                
                // 将图片显示到ImageView中
                iconView.setImageBitmap(bitmapThumbnail);
            }
            catch (FileNotFoundException e)
            {
                L.logWithLevel(1, "settingsSelectPhotoActivity -> FileNotFoundException");
                // On a failed open nothing is saved or shown, although the finally block still
                // runs.
                return;
            }
            finally
            {
                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (IOException e)
                    {
                        L.logWithLevel(1, "SettingsSelectPhotoActivity IOException");
                    }
                }
            }

            iconPath = "file://" + iconPath;
            // Created on the UI thread inside onActivityResult, so the failure toast runs on that
            // thread.
            final Handler handler = new Handler()
            {
                
                @Override
                public void handleMessage(Message msg)
                {
                    int ret = msg.arg1;
                    if (ret != 0)
                    {
                        new Widget(getApplicationContext()).showToastResource(R.string.save_icon_failed,
                            Toast.LENGTH_SHORT);
                    }
                    super.handleMessage(msg);
                }
            };
            new Thread()
            {
                @Override
                public void run()
                {
                    Message msg = new Message();
                    // saveIcon returns a numeric string; "0" means success, and any other code is
                    // sent to the handler for the toast.
                    msg.arg1 = Integer.parseInt(SettingsBSImpl.getInstance().saveIcon(iconPath));
                    if (msg.arg1 == 0)
                    {
                        L.logTagged("SettingsSelectPhotoActivity ->", "SAVE_ICON");
                        // Clears the temporary files only after a successful save.
                        deleteIconFiles(iconPath, iconDir);
                    }
                    else
                    {
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    public void initScreenInfo()
    {
        iconView = (ImageView)findViewById(R.id.id_select_photo);
    }
    

    /**
     * File.delete removes a directory only when it is empty, so the crop folder is removed only
     * once the icon file is gone.
     */
    private void deleteIconFiles(String iconPath, File cropDir)
    {
        // 删除缓存/AnyMail/cropImage/图标
        File iconFile = new File(iconPath);
        if (iconFile.exists())
        {
            try
            {
                if (!iconFile.delete())
                {
                    L.logWithLevel(1, "SettingsSelectPhotoActivity->deleteFile delete file failure");
                }
            }
            catch (Exception e)
            {
                L.logWithLevel(1, "SettingsSelectPhotoActivity->deleteFile delete file failure");
            }
        }
        if (cropDir.exists())
        {
            try
            {
                if (!cropDir.delete())
                {
                    L.logWithLevel(1, "SettingsSelectPhotoActivity->deleteFile delete folder failure");
                }
            }
            catch (Exception e)
            {
                L.logWithLevel(1, "SettingsSelectPhotoActivity->deleteFile delete folder failure");
            }
        }
    }
    
    @Override
    protected void initShowUpdateAuth()
    {
        super.initShowUpdateAuth();
        // 在选头像界面，不显示升级提示框，创建是否显示显示升级提示框的变量对应的值为false
        setCanShowUpdateDialog(false);
    }
   
    @Override
    public void onScheduleIntent(Intent intent)
    {
        // Called by the JNI bridge; the new intent replaces the stored one and steers the next
        // toExperience.
        getIntent = intent;
    }
}
