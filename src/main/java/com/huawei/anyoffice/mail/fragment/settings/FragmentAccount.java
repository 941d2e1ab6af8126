package com.huawei.anyoffice.mail.fragment.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.bd.SettingsGatewayBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 设置界面头像设置
 */
@SuppressLint("DefaultLocale")
public class FragmentAccount extends Fragment {
    /**
     * 是否为手机布局
     */
    private boolean isPhoneOrPad = true;
    /**
     * Inflated layout root, set in onCreateView; initViews finds its views here and the upload
     * task anchors the loading message to it.
     */
    private View rootView;
    /**
     * 头像icon
     */
    private ImageView iconView;
    /**
     * 邮箱
     */
    private TextView accountText;

    /**
     * Icon location currently shown: taken from common settings, falling back to the current
     * contact's icon, and reread after a successful upload.
     */
    private String iconUrl;

    /**
     * 自动登录开关按钮
     */

    private SlidButton autoLoginButton;

    private Button loginButton;
    private LinearLayout backLayout;
    private LinearLayout accountBack;

    /**
     * Remember-password flag from the mail server settings; "0" leaves the auto-login switch off,
     * and any other value, null included, turns it on.
     */
    private String rememberPwdFlag;

    /**
     * Folder for the cropped picture, assigned only when a crop result arrives; deleteCropFile
     * removes it afterwards.
     */
    private File cropDir;

    /**
     * Shows the initial over the generated drawable when there is no icon; hidden after a
     * successful upload.
     */
    private TextView headImageText;

    private String iconPath;
    private String mailAddress;
    /**
     * 加载中widget
     */
    private Widget loadingWidget;

    /**
     * 透明前提层注册事件
     */
    private View overlapView;
    /**
     * touch事件处理
     */
    private static class OnTouchListenerImplementation implements View.OnTouchListener {
        /**
         * Returning true consumes every touch, so while the overlay is visible the views beneath
         * it get no input during an upload.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * 返回与头像点击事件
     */
    View.OnClickListener backClickListener = new View.OnClickListener( ) {
        @Override
        public void onClick(View v) {

            switch(v.getId( )) {
                case R.id.back:


                    // With nothing on the back stack this fragment is the screen's root, so back
                    // closes the hosting activity; otherwise it returns to the previous fragment.
                    if (getFragmentManager( ).getBackStackEntryCount( ) == 0) {
                        getActivity( ).finish( );
                    }else{

                        getFragmentManager( ).popBackStack( );
                    }
                    break;
                case R.id.iv_icon:
                    L.logTagged("UI_SETTINGS", "FragmentAccount -> modify the profile photo");
                    pickImage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The two request codes tell the gallery pick result apart from the crop result in
     * onActivityResult.
     */
    private int pickRequestCode = 1;
    private int cropRequestCode = 2;
    /**
     * Static, so the flag is shared by every instance and callers can read it through isUploading
     * without a fragment reference; it is set true in onPreExecute and false once the result
     * arrives.
     */
    private static boolean uploading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentAccount -> onCreate begin");

        // Arguments are read before super.onCreate; without the key the phone layout value true is
        // kept.
        if (getArguments( ) != null&&getArguments( ).containsKey("isPhoneOrPad"))
            isPhoneOrPad = getArguments( ).getBoolean("isPhoneOrPad");

        super.onCreate(savedInstanceState);

        L.infoWithTag("UI_SETTINGS", "FragmentAccount -> onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.settings_account, container, false);

        initViews( );

        // Setting even a null listener makes the root clickable, so taps on empty space are not
        // passed to views behind the fragment.
        rootView.setOnClickListener(null);

        return rootView;
    }


    private void initViews() {

        /**
         * 头像icon
         */
        iconView = (ImageView)rootView.findViewById(R.id.iv_icon);

        /**
         * 邮箱
         */
        accountText = (TextView)rootView.findViewById(R.id.text_account);

        /**
         * 自动登录开关按钮
         */

        autoLoginButton = (SlidButton)rootView.findViewById(R.id.id_sBtn_login);


        headImageText = (TextView)rootView.findViewById(R.id.head_img_tv);

        accountBack= (LinearLayout)rootView.findViewById(R.id.account_back);
        // The account back row is shown only in the phone layout; on a pad it keeps the visibility
        // the layout gives it.
        if(isPhoneOrPad)
            accountBack.setVisibility(View.VISIBLE);


        backLayout = (LinearLayout)rootView.findViewById(R.id.back);
        backLayout.setOnClickListener(backClickListener);
        iconView.setOnClickListener(backClickListener);
        // Icon priority: the saved common-settings icon first, then the current contact's icon;
        // when both are empty setHeadIcon draws an initial instead.
        iconUrl = SettingsBSImpl.getInstance( ).getCommonSettings( ).getIcon( );
        if(TextUtils.isEmpty(iconUrl)){
            iconUrl = MailMainActivity.getCurrentContact().getIcon();
        }
        setHeadIcon(iconUrl);

        SettingsGatewayBD accountSetting = SettingsBSImpl.getInstance( ).getGatewaySettings( );
        L.logTrace("UI_START","FragmentAccount -> initView SettingsGatewayBD:"+new Gson().toJson(accountSetting));
        accountText.setText(accountSetting.getGatewayAccount( ));

        // Phone uses the overlay inside this layout, while pad uses one in the host activity, so
        // the activity layout must contain overlap_pad for the listener call below to work.
        if(isPhoneOrPad)
            overlapView = rootView.findViewById(R.id.overlap);
        else
            overlapView = getActivity().findViewById(R.id.overlap_pad);

        overlapView.setOnTouchListener(new OnTouchListenerImplementation( ));
        rememberPwdFlag = SettingsBSImpl.getInstance( ).getMailServerSettings( ).getRememberPwdFlag( );
        // A client id of "1" locks the auto-login switch so the user cannot change it.
        if(!TextUtils.isEmpty(AnyMailApplication.getClientId())&&AnyMailApplication.getClientId().equals("1")){
            autoLoginButton.setEnabled(false);
            // loginButton is never bound to a view in this layout
            if (loginButton != null) {
                loginButton.setEnabled(false);
            }
        }
        if ("0".equals(rememberPwdFlag)) {

            autoLoginButton.checked = false;
        } else {

            autoLoginButton.checked = true;
        }
        // The listener class is static and only calls the settings singleton, so it holds no
        // reference to this fragment.
        autoLoginButton.setOnChangedListener(new OnChangedListenerImplementation( ));
    }
    /**
     * 从相册界面获取图片
     */
    private void pickImage() {

        // ACTION_PICK with an image MIME type opens a picture chooser; its result comes back
        // tagged with pickRequestCode.
        Intent intent = new Intent( );
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, pickRequestCode);
    }

    @SuppressLint("DefaultLocale")
    private void setHeadIcon(String iconUrl) {

        // The mail address is reread on every call and serves as the fallback source for the
        // initial.
        mailAddress = SettingsBSImpl.getInstance( ).getMailServerSettings( ).getMailAddress( );
        if (TextUtils.isEmpty(iconUrl)) {

            // The background drawable is derived from the contact name, so the same name gives the
            // same drawable as used elsewhere by HeadImageUtil.
            iconView.setImageResource(HeadImageUtil.getInstance( ).getRandomDrawable(MailMainActivity.getCurrentContact().getName()));

            if((!TextUtils.isEmpty(MailMainActivity.getCurrentContact().getName( ).trim( )))){
                String s = MailMainActivity.getCurrentContact().getName().trim().substring(0, 1);

                try {
                    // A character that encodes to one UTF-8 byte is ASCII and gets uppercased, so
                    // "alice" shows "A", while a Chinese character takes three bytes and is shown
                    // unchanged.
                    if (s.getBytes("UTF-8").length <= 1) {
                        s = s.toUpperCase(Locale.US);
                    }
                }
                catch (UnsupportedEncodingException e) {
                    L.logWithLevel(1,"FragmentAccount -> initHeadIcon UnsupportedEncodingException");
                }
                headImageText.setText(s);
            }
            else if(!TextUtils.isEmpty(mailAddress.trim())){
                headImageText.setText(mailAddress.trim().substring(0,1).toUpperCase(Locale.US));

            } else{
                headImageText.setText("");
            }
            headImageText.setVisibility(View.VISIBLE);
        } else {

        // With an icon location, the image is loaded and cut to a circle instead, and the initial
        // text is left as it was.
        Bitmap bitmap = HeadImageUtil.getInstance().loadCircleBitmap(iconUrl);
        iconView.setImageBitmap(bitmap);

        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        L.infoWithTag("UI_SETTINGS","FragmentAccount -> onActivityResult:requestCode" + requestCode + "resultCode :" + resultCode);


        // A null intent, as when the user backs out of a chooser, ends handling with no change.
        if (data != null) {
            if (pickRequestCode == requestCode) {

                Uri data1 = data.getData( );
                Intent intent = new Intent();
                // The crop request asks for a 1:1 square scaled to 150x150; return-data true makes
                // the cropper put the bitmap in the "data" extra read below.
                intent.setAction("com.android.camera.action.CROP");
                intent.setDataAndType(data1, "image/*");

                intent.putExtra("crop","true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 150);
                intent.putExtra("outputY", 150);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("return-data", true);
                intent.putExtra("noFaceDetection", true); // no face detection
                startActivityForResult(intent, cropRequestCode);
            } else if (cropRequestCode == requestCode && resultCode == Activity.RESULT_OK){
                cropDir = new File(Environment.getExternalStorageDirectory( )
                        + File.separator + "AnyMail"+File.separator+"cropImage");
                if (!cropDir.exists( )) {
                    if (!cropDir.mkdirs( )) {
                        L.logWithLevel(1,"FragmentAccount -> onActivityForResult cropFile");
                    }
                }
                FileOutputStream fos = null;
                Bitmap bm;
                Bitmap originBitmap;
                try {
                    originBitmap = (Bitmap) data.getParcelableExtra("data");
                    // Without a returned bitmap nothing is written or uploaded.
                    if(originBitmap == null) return;
                    bm = HeadImageUtil.getInstance().toCircleBitmap(originBitmap);
                    // OPTIONS_RECYCLE_INPUT lets the thumbnail call recycle the round bitmap, so
                    // bm itself is written only when no thumbnail is produced.
                    Bitmap bmThumbnail = ThumbnailUtils.extractThumbnail(bm, 64, 64,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    File cropFile = null;
                    try {
                        // The file name is fixed, so any earlier crop is deleted and replaced by
                        // the new one.
                        cropFile = new File(cropDir, "myIcon"+".png");
                        if(cropFile.exists()&&!cropFile.delete()){
                            L.logWithLevel(1,"FragmentAccount -> onActivityForResult cropFile delete error");

                        }
                        iconPath = cropFile.getCanonicalPath( );
                    } catch (IOException e) {
                        L.logWithLevel(1,"FragmentAccount -> IOException");
                    }

                    fos = new FileOutputStream(cropFile);

                    if (bmThumbnail != null) {

                        // Encoded as JPEG at quality 100.
                        bmThumbnail.compress(Bitmap.CompressFormat.JPEG,100,fos);

                    }else {

                        bm.compress(Bitmap.CompressFormat.JPEG,100, fos );
                    }

                } catch (FileNotFoundException e) {
                    L.logWithLevel(1,"FragmentAccount -> onActivityForResult FileNotFoundException");
                    return;
                }
                iconPath = "file://"+ iconPath;
                new IconAsyncTask( ).execute(iconPath);
                try {
                    fos.close( );
                } catch (IOException e1) {
                    L.logWithLevel(1,"FragmentAccount -> onActivityForResult close failed");
                }

            }
        }
    }

    /**
     * Deletes the fixed crop file and then tries to remove cropDir; File.delete removes a
     * directory only when it is empty.
     */
    private void deleteCropFile() {

        File cropFile = new File(Environment.getExternalStorageDirectory( )
                + File.separator + "AnyMail"+File.separator+"cropImage"+File.separator + "myIcon" + ".png");
        if(!cropFile.exists()||cropFile.delete())
        if (cropDir.delete( )) ;
    }

    /**
     * 自动登录开关事件处理
     */
    private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener {
        @Override
        public void onChanged(boolean checkState) {

            // "1" and "0" match the values that initViews compares when it sets the switch.
            if (checkState) {
                L.logTagged("UI_SETTINGS", "FragmentAccount -> open auto login");
                SettingsBSImpl.getInstance( ).saveAutoLogin("1");
            } else {
                L.logTagged("UI_SETTINGS", "FragmentAccount -> close auto login");
                SettingsBSImpl.getInstance( ).saveAutoLogin("0");
            }
        }
    }


    /**
     * Reports whether an icon upload is in flight, across all instances.
     */
    public static boolean isUploading() {

        return uploading;
    }

    public static void setUploading(boolean uploading) {

        FragmentAccount.uploading = uploading;
    }
    /**
     * Non-static inner class, so it can read and update the fragment's views and fields from its
     * callbacks.
     */
    class IconAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Runs on a worker thread, so the settings save does not block the UI.
            return uploadIcon(params);
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread, where touching views is allowed.
            onUploadResult(result);
        }

        protected String uploadIcon(String... params) {

            // Returns the service status string; onUploadResult treats "0" as success and anything
            // else, null included, as failure.
            return SettingsBSImpl.getInstance( ).saveIcon(params[0]);
        }

        protected void onUploadResult(String result) {

            // The flag, loading message and overlay are reset before branching, so both outcomes
            // unblock the screen.
            setUploading(false);
            loadingWidget.hideMessage();
            overlapView.setVisibility(View.GONE);
            if ("0".equals(result)) {
                L.infoWithTag("UI_SETTINGS", "FragmentAccount -> IconAsyncTask upload the profile photo successfully");

                // After success the icon location is reread from settings rather than reused from
                // the local file path.
                iconUrl = SettingsBSImpl.getInstance( ).getCommonSettings( ).getIcon( );
                Bitmap bitmap = HeadImageUtil.getInstance().loadCircleBitmap(iconUrl);
                iconView.setImageBitmap(bitmap);
                headImageText.setVisibility(View.INVISIBLE);

            } else {

                L.infoWithTag("UI_SETTINGS", "FragmentAccount -> IconAsyncTask upload the profile photo failed");
                // On failure the previous picture stays, and a short save_icon_failed toast is
                // shown through a widget built on the object returned by
                // SettingsMainActivity.showProtocolChangedDialog.
                new Widget(SettingsMainActivity.showProtocolChangedDialog( ))
                        .showToastResource(R.string.save_icon_failed, Toast.LENGTH_SHORT);
            }

            // The temporary crop file is removed on both outcomes.
            deleteCropFile();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            L.infoWithTag("UI_SETTINGS", "FragmentAccount -> IconAsyncTask upload the profile photo start");
            setUploading(true);
            // A fresh loading widget is made for each upload on the main thread before the
            // background work starts, and the same widget is hidden later in onUploadResult.
            loadingWidget = new Widget(getActivity( ));
            loadingWidget.showMessage(rootView, 0);
            overlapView.setVisibility(View.VISIBLE);
        }
    }
}
