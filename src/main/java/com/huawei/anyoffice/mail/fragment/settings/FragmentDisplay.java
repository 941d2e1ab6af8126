/*
 * Shows and edits the mail display settings: messages per page, summary rows, and switches for
 * inline pictures, sender portraits and the welcome page. initViews reads the stored values from
 * SettingsBSImpl's common settings and from the JNI bridge. It fills a text row or a SlidButton
 * for each one, and every listener writes a change back at once. onCreate must run before
 * onCreateView, because initViews uses selectorWidget and the static bridge set there. The bridge
 * is static so the static welcome-page listener, which has no outer instance, can reach it through
 * getMailJNIBridge.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

public class FragmentDisplay extends Fragment
{

    /**
     * Row holding the picture switch; it is hidden when the gateway policy reports mail protocol
     * "0".
     */
    private LinearLayout pictureLayout;

    private String showPicture;

    private String showPortrait;

    private LinearLayout backLayout;

    private String mailProtocol;

    private Widget selectorWidget;

    private String mailNumPerPage;

    private String mailSummaryRowsNum;

    private TextView emlNumView;

    private TextView docketRowView;

    private LinearLayout emailNumLayout;

    private LinearLayout docketRowLayout;

    private SlidButton pictureSwitch;

    private SlidButton photoSwitch;
    private SlidButton welcomeSwitch;

    private LinearLayout displayBackLayout;

    /**
     * Defaults to true and is replaced only by the "isPhoneOrPad" fragment argument; when true,
     * the back bar is made visible.
     */
    private boolean isPhoneOrPad = true;

    /**
     * Loaded from resources in initViews; the dialog's selected index picks the value to save from
     * this array.
     */
    private String[] emailNumOptions;

    private String[] docketRowOptions;

    private View rootView;

    /**
     * Static and overwritten by every onCreate with the application's bridge, so all instances and
     * the static listener share the most recent one.
     */
    private static MailJNIBridge mailJniBridge;

    public static MailJNIBridge getMailJNIBridge()
    {
        return mailJniBridge;
    }

    public static void setMailJNIBridge(MailJNIBridge mailJniBridge)
    {
        FragmentDisplay.mailJniBridge = mailJniBridge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_SETTINGS", "FragmentDisplay -> onCreate start");
        Bundle arguments = getArguments();
        if (null != arguments)
        {
            // Without the key, or without arguments at all, isPhoneOrPad keeps its default of
            // true.
            if (arguments.containsKey("isPhoneOrPad"))
            {
                isPhoneOrPad = arguments.getBoolean("isPhoneOrPad");
            }
        }
        // 获取JNI桥接对象
        setMailJNIBridge(((AnyMailApplication) getActivity().getApplication()).getJniBridge());
        // One selector is created per fragment and reused by both dialogs; each show method
        // rebuilds it and replaces its listener.
        selectorWidget = new Widget(getActivity());
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentDisplay -> onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.settings_display, container, false);
        // Setting a click listener, even null, makes the root clickable, so taps on empty areas
        // stop here and do not reach views behind the fragment.
        rootView.setOnClickListener(null);
        initViews();
        return rootView;
    }

    /**
     * 初始化界面控件及各开关状态
     */
    private void initViews()
    {
        // 查显示中的图片是否显示
        pictureLayout = (LinearLayout) rootView.findViewById(R.id.LL_display_picture);

        emailNumOptions = getResources().getStringArray(R.array.monomial_mail_num);
        docketRowOptions = getResources().getStringArray(R.array.docket_row);
        SettingsBSImpl instance = SettingsBSImpl.getInstance();
        mailProtocol = instance.getGatewayPolicySettings().getMailProtocol();
        // Only a protocol of exactly "0" hides the picture row; null, empty or any other value
        // leaves it shown.
        if (!TextUtils.isEmpty(mailProtocol) && "0".equals(mailProtocol))
        {

            pictureLayout.setVisibility(View.GONE);
        }
        displayBackLayout = (LinearLayout) rootView.findViewById(R.id.display_back);
        backLayout = (LinearLayout) rootView.findViewById(R.id.back);
        backLayout.setOnClickListener(clickListener);
        // Visibility is only ever set to VISIBLE here; when false, the bar keeps its layout
        // default.
        if (isPhoneOrPad)
        {
            displayBackLayout.setVisibility(View.VISIBLE);
        }
        pictureSwitch = (SlidButton) rootView.findViewById(R.id.id_sBtn_display_picture);
        photoSwitch = (SlidButton) rootView.findViewById(R.id.id_sBtn_display_photo);

        SettingsCommonBD settingsCommon = instance.getCommonSettings();
        showPicture = settingsCommon.getShowPicture();
        showPortrait = settingsCommon.getShowPortrait();
        mailNumPerPage = settingsCommon.getMailNumPerPage();
        mailSummaryRowsNum = settingsCommon.getMailSummaryRowsNum();
        // 每页邮件数最多为100
        if (Integer.parseInt(mailNumPerPage) > 100)
        {
            mailNumPerPage = "100";
            instance.saveKeyValue("mailNumPerPage", mailNumPerPage);
        }
        emlNumView = (TextView) rootView.findViewById(R.id.display_eml_num);
        docketRowView = (TextView) rootView.findViewById(R.id.display_docket_row);
        emlNumView.setText(mailNumPerPage);
        docketRowView.setText(mailSummaryRowsNum);
        emailNumLayout = (LinearLayout) rootView.findViewById(R.id.getEmailNumber);
        emailNumLayout.setOnClickListener(clickListener);
        docketRowLayout = (LinearLayout) rootView.findViewById(R.id.getDocketRow);
        docketRowLayout.setOnClickListener(clickListener);
        // 查看是否显示图片
        if (null == showPicture)
        {
            showPicture = "0";
        }
        if (showPicture.equals("1"))
        {
            pictureSwitch.checked = true;
        }
        else
        {
            pictureSwitch.checked = false;
        }
        // The listener is attached after the initial state is set, so restoring the saved value
        // does not trigger a save.
        pictureSwitch.setOnChangedListener(new OnChangedListenerImplementation2());

        // 查看是否显示头像
        if (null == showPortrait)
        {
            showPortrait = "0";
        }
        if (showPortrait.equals("1"))
        {
            photoSwitch.checked = true;
        }
        else
        {
            photoSwitch.checked = false;
        }
        photoSwitch.setOnChangedListener(new OnChangedListenerImplementation());
        
        //欢迎页开关
        welcomeSwitch = (SlidButton)rootView.findViewById(R.id.id_sBtn_display_welcome);
             
        // The welcome flag is read from the JNI bridge, not from SettingsBSImpl, with "" as the
        // default. Null becomes "1" and only "0" turns the switch off, so an empty or unknown
        // value shows the page as enabled.
        String welcomePageSwitch = mailJniBridge.getValue("showWelcomePage", "");
        L.infoWithTag("UI_SETTINGS", "FragmentDisplay -> welcomePageSwitch:"+welcomePageSwitch);
        if (null == welcomePageSwitch)
        {
            welcomePageSwitch = "1";
        }
        
        if (welcomePageSwitch.equals("0"))
        {
        	welcomeSwitch.checked = false;
        }
        else
        {
        	welcomeSwitch.checked = true;
        }
        welcomeSwitch.setOnChangedListener(new OnWelcomePageSBtnChangedListenerImplementation());
    }

    /**
     * 弹框询问显示摘要几行
     */
    private void showDocketRowDialog()
    {
        // The row shows the option string the dialog passes in, but the value saved comes from
        // docketRowOptions at the selected index, so both must come from the same array.
        selectorWidget.buildAlertDialog(getResources().getString(R.string.summary_display_rows), docketRowOptions);
        selectorWidget.setOnSelectedListener(new OnSelectedListener()
        {
            @Override
            public void onSelected(String options, int which)
            {
                L.logTagged("UI_SETTINGS", "FragmentDisplay -> getDocketRow:" + docketRowOptions[which]);
                docketRowView.setText(options);
                SettingsBSImpl.getInstance().saveKeyValue("mailSummaryRowsNum", docketRowOptions[which]);
            }
        });
        selectorWidget.showDialog();
    }

    /**
     * 显示邮件数量选择对话框
     */
    private void showEmailNumDialog()
    {
        // 创建选择集合
        selectorWidget.buildAlertDialog(getResources().getString(R.string.per_page_messages), emailNumOptions);
        // Works like showDocketRowDialog. The choice is saved under "mailNumPerPage", the key that
        // initViews reads and caps at 100.
        selectorWidget.setOnSelectedListener(new OnSelectedListener()
        {
            @Override
            public void onSelected(String options, int which)
            {
                L.logTagged("UI_SETTINGS", "FragmentDisplay -> getEmailNumber:" + emailNumOptions[which]);
                emlNumView.setText(options);
                SettingsBSImpl.getInstance().saveKeyValue("mailNumPerPage", emailNumOptions[which]);
            }
        });
        selectorWidget.showDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        L.infoWithTag("UI_SETTINGS", "FragmentDisplay -> onDestroy end");
    }

    /**
     * Created as a field initializer when the fragment is constructed, before initViews attaches
     * it. It routes by view id to going back or to one of the two selector dialogs.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.back:
                    // Pops this fragment off the activity's back stack to return to the previous
                    // settings screen.
                    getActivity().getFragmentManager().popBackStack();
                    break;
                case R.id.getEmailNumber:
                    showEmailNumDialog();
                    break;
                case R.id.getDocketRow:
                    showDocketRowDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 开关点击监听
     */
    private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener
    {

        /**
         * Saves "1" or "0" under "showPortrait", the same encoding initViews reads back.
         */
        @Override
        public void onChanged(boolean CheckState)
        {
            L.logTagged("UI_SETTINGS", "FragmentDisplay -> showPortrait checkState:" + CheckState);
            // 如果是选中状态，则返回TRUE，保存状态为选中
            if (CheckState)
            {
                SettingsBSImpl.getInstance().saveKeyValue("showPortrait", "1");
            }
            // 如果返回状态是FALSE。就是取消状态，保存为取消选中
            else
            {
                SettingsBSImpl.getInstance().saveKeyValue("showPortrait", "0");
            }
        }

    }

    /**
     * 图片显示开关监听
     */
    private static class OnChangedListenerImplementation2 implements SlidButton.OnChangedListener
    {

        /**
         * Saves "1" or "0" under "showPicture", matching the check in initViews that turns the
         * switch on only for "1".
         */
        @Override
        public void onChanged(boolean CheckState)
        {
            L.logTagged("UI_SETTINGS", "FragmentDisplay -> showPicture checkState:" + CheckState);
            // 如果是选中状态，则返回TRUE，保存状态为选中
            if (CheckState)
            {
                SettingsBSImpl.getInstance().saveKeyValue("showPicture", "1");
            }
            // 如果返回状态是FALSE。就是取消状态，保存为取消选中
            else
            {
                SettingsBSImpl.getInstance().saveKeyValue("showPicture", "0");
            }
        }

    }
    
    /**
     * 欢迎页面开关处理类
     *
     */
    private static class OnWelcomePageSBtnChangedListenerImplementation implements SlidButton.OnChangedListener
    {

        /**
         * Writes to the JNI bridge store, where initViews reads the welcome flag, and depends on
         * onCreate having set the static bridge.
         */
        @Override
        public void onChanged(boolean CheckState)
        {
            L.logTagged("UI_SETTINGS", "FragmentDisplay -> showWelcome checkState:" + CheckState);
            // 如果是选中状态，则返回TRUE，保存状态为选中
            if (CheckState)
            {
                getMailJNIBridge().saveValue("showWelcomePage", "1");
            }
            // 如果返回状态是FALSE。就是取消状态，保存为取消选中
            else
            {
            	getMailJNIBridge().saveValue("showWelcomePage", "0");
            }
        }

    }
}
