/*
 * Account step of the mail login flow. It fills the domain, user, email and password fields from a
 * server config, validates them on Next, and hands the updated config to
 * SettingsEmailLoginActivity.startMailLogin. The config comes from the "mailLoginCfg" intent
 * extra, or from saved settings when that extra is absent. onCreateView builds the views with
 * initViews before onActivityCreated fills them with fillFormFromConfig. The activity reports
 * progress and failures by calling the public showLoading, hideLoading and show*Dialog methods,
 * which share overlapView, loadingWidget and dialogWidget. Advanced opens a FragmentAdvance on the
 * back stack, and Back returns to StartGuideActivity with the config.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity;
import com.huawei.anyoffice.mail.activity.StartGuideActivity;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.keyboard.SecEditText;

import java.util.regex.Pattern;

/**
 * 邮件帐号Fragment<br />
 * 
 */
public class FragmentEmailLogin extends Fragment
{
    /**
     * The activity's fragment manager, used to check back stack depth and to push the advanced
     * fragment.
     */
    private FragmentManager fragmentManager;

    // 输入框，从前到后依次是域、用户、邮箱地址和密码
    private EditText domainEdit, userEdit, emailEdit;

    /**
     * Either a plain EditText or a SecEditText, depending on device model. It is reached only
     * through setPasswordText, getPasswordText and bindClearButton, which dispatch with
     * instanceof.
     */
    private View pwdView;

    // 下一步、上一步按钮
    private Button nextButton, preButton;

    // 高级按钮
    private LinearLayout advanceLayout;

    // 清除按钮
    private LinearLayout domainClearLayout, userClearLayout, emailClearLayout, pwdClearLayout;

    // 密 码
    private String password = "";

    /**
     * The shared config object. collectInputs writes the fields into it, and that same object is
     * passed to startMailLogin and to the Back intent. onResume may replace it.
     */
    private SettingsMailServerBD mailServerConfig;

    // 是否第一次登录，true:是 false:不是
    private boolean firstLogin;

    private MailJNIBridge mailJniBridge;

    /**
     * Set only by collectInputs; checkInputError reads userName and mailAddress, so it must run
     * after collectInputs.
     */
    private String domain;

    private String userName;

    private String mailAddress;

    private Resources resources;

    /**
     * loadingWidget shows the progress indicator; dialogWidget is reused for every dialog and
     * toast, so each build replaces the previous content and listener.
     */
    private Widget loadingWidget, dialogWidget;

    // Loading的背景遮罩层
    private View overlapView;
    // 该界面Fragment的根View
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_SETTINGS", "FragmentEmailLogin -> onActivityCreated start");
        // Config loading, form filling and the super call all run only when the activity has an
        // intent.
        if (null != getActivity().getIntent())
        {
            // 读取配置参数
            mailServerConfig = getActivity().getIntent().getParcelableExtra("mailLoginCfg");
            // Cached here for the dialog methods, which read it and so rely on this step having
            // run.
            resources = getActivity().getResources();
            if (null == mailServerConfig)
            {
                // 取不到配置参数时，从设置中读取邮件服务器配置
                mailServerConfig = SettingsBSImpl.getInstance().getMailServerSettings();
            }
            // 更新缓存的配置参数
            SettingsEmailLoginActivity.setMailServerConfig(mailServerConfig);
            // 初始化页面数据
            fillFormFromConfig();
            // Runs after fillFormFromConfig, so the form is already filled when the framework
            // continues the activity-created callback.
            super.onActivityCreated(savedInstanceState);
            L.infoWithTag("UI_SETTINGS", "FragmentEmailLogin -> onActivityCreated end");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.settings_eml_account, container, false);
        // A click listener, even null, makes the root clickable, so taps do not fall through to
        // whatever lies behind this fragment.
        rootView.setOnClickListener(null);
        // 初始化界面
        initViews();
        // JAVA层登录失败时，显示登录错误提示
        int errorCodeFlag = getActivity().getIntent().getIntExtra("mailLoginErrorCode", 0);
        L.infoWithTag("UI_START", "FragmentEmailLogin -> mailLoginErrorCode:" + errorCodeFlag);
        // Error code 2007 in the intent opens the bind-limit dialog; the default 0, like any other
        // code, shows nothing.
        if (errorCodeFlag == 2007)
        {

            // 绑定设备超过限制时，弹出错误提示框
            showBindLimitFailDialog();
        }
        return rootView;
    }

    /**
     * 初始化界面控件并绑定监听
     */
    private void initViews()
    {
        // The overlay's touch listener consumes every touch, so while showLoading has it visible
        // the fields and buttons beneath cannot be used.
        overlapView = rootView.findViewById(R.id.overlap);
        overlapView.setOnTouchListener(new OnTouchListenerImplementation());
        // 获取JNI对象
        mailJniBridge = ((AnyMailApplication) getActivity().getApplication()).getJniBridge();
        // 初始化Loading
        loadingWidget = new Widget(getActivity());
        dialogWidget = new Widget(getActivity());
        // 获取Fragment管理器
        fragmentManager = getActivity().getFragmentManager();
        // 绑定输入框
        domainEdit = (EditText) rootView.findViewById(R.id.guide_field);
        userEdit = (EditText) rootView.findViewById(R.id.guide_user);
        emailEdit = (EditText) rootView.findViewById(R.id.guide_email);
        // A device model of exactly "0" selects the plain password field; any other value,
        // including empty or null, selects the secure-keyboard field.
        String method = AnyMailApplication.getDeviceModel();
        if (!TextUtils.isEmpty(method) && method.equals("0"))
        {
            pwdView = rootView.findViewById(R.id.guide_pwd);
        }
        else
        {
            pwdView = rootView.findViewById(R.id.safe_guide_pwd);
        }
        // Only the chosen password view is made visible; the other keeps its layout visibility.
        pwdView.setVisibility(View.VISIBLE);
        // 绑定清除按钮
        domainClearLayout = (LinearLayout) rootView.findViewById(R.id.guide_yu_del);
        userClearLayout = (LinearLayout) rootView.findViewById(R.id.guide_user_del);
        emailClearLayout = (LinearLayout) rootView.findViewById(R.id.guide_eml_del);
        pwdClearLayout = (LinearLayout) rootView.findViewById(R.id.guide_pwd_del);
        // 绑定高级按钮
        advanceLayout = (LinearLayout) rootView.findViewById(R.id.advanceLayout);
        advanceLayout.setOnClickListener(clickListener);
        // 绑定下一步按钮
        nextButton = (Button) rootView.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(clickListener);
        preButton = (Button) rootView.findViewById(R.id.pre_btn);
        preButton.setOnClickListener(clickListener);

        // 绑定清除按钮与输入框
        bindClearButton(domainEdit, domainClearLayout);
        bindClearButton(userEdit, userClearLayout);
        bindClearButton(emailEdit, emailClearLayout);
        bindClearButton(pwdView, pwdClearLayout);
    }

    /**
     * 设置个人信息密文输入框中的内容
     * 
     * @param text
     *            密文输入框中需要显示的内容
     */
    private void setPasswordText(String text)
    {
        // If pwdView is neither type, the text is not set.
        if (pwdView instanceof SecEditText)
        {
            ((SecEditText) pwdView).setText(text);
        }
        else if (pwdView instanceof EditText)
        {
            ((EditText) pwdView).setText(text);
        }
    }

    /**
     * 获取个人信息密文输入框中的内容<br />
     * 
     * @return 密码输入框中的内容
     */
    private String getPasswordText()
    {
        // Starts as "" so an unknown view type yields an empty password, which checkInputError
        // then rejects with 1003.
        String text = "";
        if (pwdView instanceof SecEditText)
        {
            text = ((SecEditText) pwdView).getText();
        }
        else if (pwdView instanceof EditText)
        {
            text = ((EditText) pwdView).getText().toString();
        }
        return text;
    }

    /**
     * 绑定清除按钮与输入框 当对应的输入框获得焦点，且输入框中有文字时，相应的清除按钮才显示；<br/>
     * 反之当获取焦点，但输入框中没有文字，或失去焦点时清除按钮隐藏。<br/>
     * 点击清除按钮，清除对应输入框中的输入内容
     * 
     * @param object
     *            输入框
     * @param clearLayout
     *            清除按钮
     */
    private void bindClearButton(final Object object, final LinearLayout clearLayout)
    {
        // Both listeners hold only the clear button, so they work for either field type.
        final TextWatcher watcher = new TextWatcherImplementation(clearLayout);  
        final View.OnFocusChangeListener changeListener = new OnFocusChangeListenerImplementation(clearLayout);
        // 判断哪个输入框绑定了清除按钮
        if (object instanceof EditText)
        {
            EditText editText = (EditText) object;
            //  文本变化监听      添加获取、失去焦点监听
            editText.addTextChangedListener(watcher);
            editText.setOnFocusChangeListener(changeListener);
        }
        else if (object instanceof SecEditText)
        {
            SecEditText secEditText = (SecEditText) object;
            secEditText.addTextChangedListener(watcher);
            secEditText.setOnFocusChangeListener(changeListener);
        }
        // 绑定清除按钮监听
        clearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears only while the button is visible, then hides it explicitly as well.
                if (v.getVisibility() == View.VISIBLE)
                {
                    if (object instanceof EditText)
                    {
                        EditText editText = (EditText) object;
                        editText.setText("");
                    }
                    else if (object instanceof SecEditText)
                    {
                        SecEditText secEditText = (SecEditText) object;
                        secEditText.setText("");
                    }
                    clearLayout.setVisibility(View.INVISIBLE); // 清除文本并隐藏
                }
            }
        });
    }

    /**
     * 文本编辑变化监听 <br/>
     * 
     */
    private static class TextWatcherImplementation implements TextWatcher
    {
        private final LinearLayout clearLayout;

        /**
         * 构造
         * 
         * @param clearLayout
         */
        private TextWatcherImplementation(LinearLayout clearLayout)
        {
            super();
            this.clearLayout = clearLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // 当文本改变后，如果有文本，则对应的清除按钮显示
            if (null != s && s.length() != 0)
            {
                clearLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                clearLayout.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * 获得焦点监听 <br/>
     * 
     */
    private static class OnFocusChangeListenerImplementation implements View.OnFocusChangeListener
    {
        private final LinearLayout clearLayout;

        /**
         * 构造
         * 
         * @param clearLayout
         */
        private OnFocusChangeListenerImplementation(LinearLayout clearLayout)
        {
            super();
            this.clearLayout = clearLayout;
        }

        @Override
        public void onFocusChange(View editView, boolean hasFocus)
        {
            // On gaining focus the button matches whether the field has text; on losing focus it
            // is hidden in all cases.
            if (hasFocus)
            {
                // 如果获得焦点，则对应的输入框有文本时，相应的清除按钮才显示
                if (editView instanceof EditText)
                {
                    if (((EditText) editView).getText().length() != 0)
                    {
                        clearLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        clearLayout.setVisibility(View.INVISIBLE);
                    }
                }
                else if (editView instanceof SecEditText)
                {
                    if (((SecEditText) editView).getText().length() != 0)
                    {
                        clearLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        clearLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                clearLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 将保存的参数设置到Fragment中，并显示到UI界面上
     */
    private void fillFormFromConfig()
    {
        // With no config, the fields and the Next button label are left as laid out.
        if (null != mailServerConfig)
        {
            // 初始化输入框数据
            domainEdit.setText(mailServerConfig.getMailDomain());
            userEdit.setText(mailServerConfig.getUserName());
            emailEdit.setText(mailServerConfig.getMailAddress());
            // A null or empty stored password becomes "", so the password field and
            // checkInputError get a non-null value.
            if (!TextUtils.isEmpty(mailServerConfig.getPassword()))
            {
                password = mailServerConfig.getPassword();
            }
            else
            {
                password = "";
            }
            setPasswordText(password);
            // 根据是否是第一次登录来判断下一步按钮的文字显示
            if (null != getActivity().getIntent())
            {
                Bundle bundle = getActivity().getIntent().getExtras();
                if (bundle != null)
                {
                    // firstLogin stays false when there are no extras, so a missing extra also
                    // switches the Next button to the login label.
                    firstLogin = bundle.getBoolean("mailLoginFirst");
                }

                if (!firstLogin)
                {
                    nextButton.setText(getString(R.string.login_mail));
                }
            }
        }

    }

    /**
     * 对话框按钮点击监听，不做处理
     */
    private static class OnButtonClickedListenerImplementation implements OnButtonClickedListener
    {
        @Override
        public void onButtonClicked(int which)
        {
        }
    }

    /**
     * 收起软键盘
     */
    public void hideSoftKeyboard()
    {
        // Uses the currently focused view's window token and does nothing when no view has focus;
        // hideKeyboard uses rootView's token instead.
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getWindow().getCurrentFocus();
        if (v != null)
        {
            im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 校验输入框中的内容
     * 
     * @return 错误码，0表示校验通过
     */
    private int checkInputError()
    {
        String emailRegex = "[^@]+@[^@]+.[a-z]{2,3}";
        Pattern emailPattern = Pattern.compile(emailRegex);
        
        return userName.equals("") ? 1002
                : password.equals("") ? 1003 : 
                      mailAddress.equals("") ? 1001 : 
                          (!emailPattern.matcher(mailAddress).matches()) ? 1000 : 
                              (mailServerConfig.getServerType().equals("1") && TextUtils.isEmpty(mailServerConfig.getEasTraveler())) ? 1004 : 
                                  0;
    }

    /**
     * A field initializer, so it exists before initViews attaches it to the advanced, Next and
     * Back controls.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            // 点击了高级按钮
                case R.id.advanceLayout:
                    L.logTagged("UI_START", "FragmentEmailLogin -> click to advance view.");
                    // 收起软键盘
                    hideSoftKeyboard();
                    showAdvanceFragment();
                    break;
                // 点击了下一步按钮
                case R.id.next_btn:
                    L.logTagged("UI_START", "FragmentEmailLogin -> click to next button.");
                    // Must come before checkInputError, which reads the values and config that
                    // collectInputs sets.
                    collectInputs();
                    int errorCode = checkInputError();
                    if (errorCode != 0)
                    {
                        showInputErrorToast(errorCode);
                    }
                    else
                    {
                        // The activity takes over the login and reports back through the public
                        // loading and dialog methods below.
                        proceedToLogin();
                    }
                    break;
                // 点击了上一步按钮
                case R.id.pre_btn:
                    L.logTagged("UI_START", "FragmentEmailLogin -> click to pre button.");
                    // 收起软键盘
                    hideSoftKeyboard();
                    // The intent carries the config as last set by collectInputs or onResume; text
                    // typed since the last Next is not copied into it.
                    Intent intent = new Intent();
                    intent.putExtra("mailLoginCfg", mailServerConfig);
                    intent.setClass(getActivity(), StartGuideActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    // Finishing this activity after starting the guide keeps it from staying
                    // beneath StartGuideActivity.
                    getActivity().finish();
                    break;
                default:
                    L.infoWithTag("UI_SETTINGS", "FragmentEmailLogin ->  "
                        + "myOnClickListener default");
                    break;
            }
        }

    };

    private void proceedToLogin()
    {
        // 调用Activity完成邮箱登录
        ((SettingsEmailLoginActivity) getActivity()).startMailLogin(mailServerConfig);
    }

    private void showAdvanceFragment()
    {
        // Adds the advanced fragment only while the back stack holds at most one entry; deeper
        // stacks ignore the tap.
        if (fragmentManager.getBackStackEntryCount() <= 1)
        {
            FragmentAdvance fragmentAdvance = new FragmentAdvance();
            
            Bundle bundle = new Bundle();
            // The "isLogin" argument tells FragmentAdvance it was opened from the login flow.
            bundle.putBoolean("isLogin", true);
            fragmentAdvance.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in,
                        R.anim.fragment_out);
            // add keeps this fragment and its typed values alive underneath, and addToBackStack
            // lets Back pop the advanced view.
            transaction.add(R.id.mailLogin, fragmentAdvance);
            
            transaction.addToBackStack("FragmentAdvance");
            transaction.commit();
        }
    }

    private void collectInputs()
    {
        // 将输入框数据取出
        domain = domainEdit.getText().toString().trim();
        // Domain, user and address are trimmed, so values made only of spaces count as empty in
        // checkInputError.
        userName = userEdit.getText().toString().trim();
        mailAddress = emailEdit.getText().toString().trim();
        // The password is taken as typed, without trimming, so spaces in it are kept.
        password = getPasswordText();
        // Without a config, the values stay only in the fields and are not copied anywhere.
        if (null != mailServerConfig)
        {
            // 将输入的配置保存到配置对象中
            mailServerConfig.setMailDomain(domain);
            mailServerConfig.setUserName(userName);
            mailServerConfig.setMailAddress(mailAddress);
            mailServerConfig.setPassword(password);
        }
    }

    /**
     * 显示Loading并隐藏软键盘
     */
    public void showLoading()
    {
        // 隐藏键盘
        hideKeyboard();
        // 显示Loading
        loadingWidget.showMessage(rootView, 1);
        // 显示背景
        overlapView.setVisibility(View.VISIBLE);
        // 按钮不可点击
        nextButton.setClickable(false);
        // Both buttons are disabled while loading so a second Next or a Back cannot start during a
        // login.
        preButton.setClickable(false);
    }

    /**
     * 登录后隐藏Loading
     */
    public void hideLoadingAfterLogin(String fromMethod)
    {
        // 隐藏Loading
        loadingWidget.hideMessage();
        // 隐藏背景
        overlapView.setVisibility(View.GONE);
        // 按钮可点击
        nextButton.setClickable(true);
        // fromMethod is not read; the body is the same as hideLoading.
        preButton.setClickable(true);
    }

    /**
     * 隐藏输入法
     * 
     */
    private void hideKeyboard()
    {
        L.logMethodStart();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method manager reports it active, using
        // rootView's window token.
        if (imm.isActive())
        {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        L.logMethodEnd();
    }

    /**
     * Reverses showLoading and is called by every dialog method first, so each error dialog
     * appears with the controls usable again.
     */
    public void hideLoading()
    {
        // 隐藏Loading
        loadingWidget.hideMessage();
        // 隐藏背景
        overlapView.setVisibility(View.GONE);
        // 按钮可点击
        nextButton.setClickable(true);
        preButton.setClickable(true);
    }

    /**
     * 该方法显示数据库读取失败对话框
     */
    public void showDbReadFailDialog()
    {
        // 隐藏Loading
        hideLoading();
        // 显示数据库读取失败对话框
        mailJniBridge.showDBDataReadFailDialog((SettingsEmailLoginActivity) getActivity());
    }

    /**
     * Also called from onCreateView when the intent carries error 2007, before any loading is
     * shown.
     */
    public void showBindLimitFailDialog()
    {
        // 隐藏Loading
        hideLoading();
        // 显示绑定设备超过限制对话框
        mailJniBridge.showBindByondLimitFailDialog((SettingsEmailLoginActivity) getActivity());
    }

    public void showConfigErrorDialog()
    {
        // 隐藏Loading
        hideLoading();
        // 显示配置错误对话
        dialogWidget.buildButtonDialog(null, resources.getString(R.string.label_login_fail_config_error),
                resources.getString(R.string.ok), null, null);
        // The no-op listener plus a non-cancelable dialog means only the OK button dismisses it.
        dialogWidget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation());
        dialogWidget.setDialogCancelable(false);
        dialogWidget.showButtonDialog();
    }

    public void showServerErrorDialog()
    {
        // 隐藏Loading
        hideLoading();
        dialogWidget.buildButtonDialog(null, resources.getString(R.string.label_login_fail_server_error),
                resources.getString(R.string.ok), null, null);
        dialogWidget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation());
        dialogWidget.setDialogCancelable(false);
        dialogWidget.showButtonDialog();
    }

    public void showConnectFailDialog()
    {
        // 隐藏Loading
        hideLoading();
        dialogWidget.buildButtonDialog(null, resources.getString(R.string.label_login_fail_connect_server),
                resources.getString(R.string.ok), null, null);
        dialogWidget.setOnButtonClickedListener(new OnButtonClickedListenerImplementation());
        dialogWidget.setDialogCancelable(false);
        dialogWidget.showButtonDialog();
    }

    public void showIncorrectAccountDialog()
    {
        // 隐藏Loading
        hideLoading();
        // Only a click reported as DialogInterface.BUTTON_NEGATIVE opens the possible-reasons
        // dialog; other buttons do nothing further here.
        dialogWidget.buildButtonDialog(null, resources.getString(R.string.label_login_fail_incorrect_account_or_pwd),
                resources.getString(R.string.detail), null, resources.getString(R.string.close));
        dialogWidget.setOnButtonClickedListener(new OnButtonClickedListener()
        {
            @Override
            public void onButtonClicked(int which)
            {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    showPossibleReasonDialog();
                }
            }
        });

        dialogWidget.setDialogCancelable(false);
        dialogWidget.showButtonDialog();
    }

    /**
     * 显示登录失败的可能原因
     */
    private void showPossibleReasonDialog()
    {
        // This rebuilds the shared dialogWidget without setting a new button listener.
        dialogWidget.buildButtonDialog(resources.getString(R.string.possibleReason),
                resources.getString(R.string.reasons), null, null, resources.getString(R.string.close));
        dialogWidget.setDialogCancelable(false);
        dialogWidget.showButtonDialog();
    }

    /**
     * Maps each checkInputError code to its message; an unknown code logs and still shows a toast
     * with an empty string.
     */
    public void showInputErrorToast(int type)
    {
        String string = "";
        switch (type)
        {
        // 邮箱地址为空
            case 1001:
                string = getActivity().getString(R.string.emailaddressEmpty);
                break;
            case 1000:
                string = getActivity().getString(R.string.emailaddressIllegal);
                break;
            // 用户名为空
            case 1002:
                string = getActivity().getString(R.string.userEmpty);
                break;
            // 密码为空
            case 1003:
                string = getActivity().getString(R.string.passwordEmpty);
                break;
            // 跨域用户为空
            case 1004:
                string = getActivity().getString(R.string.easTravelerIsEmpty);
                break;
            default:
                L.infoWithTag("UI_SETTINGS", "FragmentEmailLogin ->  "
                        + "showToast default");
                break;
        }
        dialogWidget.showToast(string, 0);
    }

    /**
     * 背景遮罩层的点击事件，即不让它进行点击事件
     * 
     */
    private static class OnTouchListenerImplementation implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes the event, so touches on the overlay go no further.
            return true;
        }
    }

    @Override
    public void onResume()
    {
        // On every resume, including the first, mailServerConfig is replaced by the value returned
        // from the activity's static showProtocolChangedDialog.
        mailServerConfig = SettingsEmailLoginActivity.showProtocolChangedDialog();
        super.onResume();
    }

}
