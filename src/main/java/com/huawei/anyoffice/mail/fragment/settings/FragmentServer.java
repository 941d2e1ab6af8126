/*
 * Lets the user edit the gateway addresses (internet and intranet, each shown as address:port) and
 * the mail account fields, then logs in again to apply them. Edits go into a static object cloned
 * from the stored mail server settings. Each change in a bound field copies the fields into that
 * object and enables Finish only when it, or the address text, differs from what is stored. Finish
 * checks the address format and validates the fields, asks for confirmation, blocks the screen
 * with an overlay, and starts a gateway authorization or a mail login on a worker thread. Results
 * come back through the bridge callbacks registered in onCreate: one continues into the mail
 * login, two report failure, and one saves settings and either closes the screen or asks to
 * restart.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.GatewayAccessInfoBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.keyboard.SecEditText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Of the bridge callbacks implemented here, only onMailReceived, onMailListUpdated, onLoginResult
 * and onNetworkChanged have bodies; the others are empty.
 */
public class FragmentServer extends Fragment implements MailJNIBridge.StartHandleCallback {
    private View rootView;

    private LinearLayout serverBackLayout;
    private LinearLayout finishLayout;

    private LinearLayout advanceLayout;
    private View overlapView;

    private EditText internetEdit;
    private EditText intranetEdit;

    private EditText domainEdit;
    private EditText userNameEdit;
    private EditText emailEdit;

    private View passwordView;

    private LinearLayout backButtonLayout;

    private Widget alertWidget;
    private Widget toastWidget;

    private LinearLayout domainClearLayout;
    private LinearLayout userClearLayout;
    private LinearLayout emailClearLayout;
    private LinearLayout passwordClearLayout;

    private LinearLayout internetClearLayout;
    private LinearLayout intranetClearLayout;

    private TextView finishText;

    private String password;

    private MailJNIBridge mailBridge;

    /**
     * Set by reLogin before any login thread starts; onMailListUpdated reads needRestartApp to
     * choose between the restart dialog and closing the screen.
     */
    private boolean needRestartApp=false,needReloginGateway=false, needReloginMail=false;

    private static String logPrefix = "FragmentServer -> ";
    /**
     * Static, so it is shared by every instance and readable through getMailServerSettings;
     * initEditFields replaces it with a fresh clone each time the view is built.
     */
    private static SettingsMailServerBD mailServerSettings;
    /**
     * Static, so it outlives this fragment. It is set true when a confirmed relogin starts, and
     * set false on either failure callback or on success without restart.
     */
    private static boolean reloginPending = false;
    /**
     * Defaults to true when the arguments lack the key. It decides whether the back bar is shown
     * and which container and back-stack limit openAdvanceFragment uses.
     */
    private boolean isPhoneOrPad = true;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_finish:{
                    // Moving focus fires the focus listeners, which hide the clear button of the
                    // field that loses focus and of the internet field.
                    internetEdit.requestFocus();
                    // An empty address passes this format check; checkAddresses later requires at
                    // least one of the two to be non-empty.
                    if(!checkAddressFormat(internetEdit.getText().toString())||!checkAddressFormat(intranetEdit.getText().toString())){
                        showAlert(R.string.ip_wrong);
                        return;
                    }
                    // The fields are copied first so that isSettingsChanged compares what is on
                    // screen; when nothing differs, Finish does nothing.
                    saveInputToSettings();
                    if(isSettingsChanged()){
                        if(validateInput()){
                            hideKeyboard();
                            showLoginConfirm();
                        }
                    }
                    break;
                }
                case R.id.back:
                    hideRootKeyboard();
                    // Leaves without logging in. The static working copy keeps whatever
                    // saveInputToSettings last wrote to it until the next initEditFields.
                    getActivity().getFragmentManager().popBackStack();
                    break;
                case R.id.advance:
                    hideKeyboard();
                    openAdvanceFragment();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_START", logPrefix + "onCreate start");
        Context context = getActivity().getApplicationContext();
        mailBridge = ((AnyMailApplication)context).getJniBridge();
        // Login results reach this fragment only while it is registered here; onDestroy clears the
        // registration.
        mailBridge.setStartHandleCallback(this);

        Bundle arguments = getArguments();
        // The fragment must be created with an arguments bundle; a null bundle throws here.
        if(arguments.containsKey("isPhoneOrPad")){
            isPhoneOrPad = arguments.getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mailBridge.setStartHandleCallback(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.infoWithTag("UI_START", logPrefix + "onCreateView start");
        rootView = inflater.inflate(R.layout.settings_server, container, false);
        initViews();
        // Setting a click listener, even null, makes the root clickable, so taps on empty parts of
        // this screen are consumed instead of reaching views underneath.
        rootView.setOnClickListener(null);
        toastWidget = new Widget(getActivity());
        alertWidget = new Widget(getActivity());
        return rootView;
    }

    private void initViews(){
        serverBackLayout = (LinearLayout) rootView.findViewById(R.id.server_back);
        backButtonLayout = (LinearLayout) rootView.findViewById(R.id.back);
        backButtonLayout.setOnClickListener(clickListener);
        if (isPhoneOrPad) {
            serverBackLayout.setVisibility(View.VISIBLE);
        }

        finishLayout = (LinearLayout) rootView.findViewById(R.id.id_finish);
        finishText = (TextView) rootView.findViewById(R.id.finish_tv);
        L.infoWithTag("UI_START", "FragemntServer -> setClickable false");
        // Finish starts disabled; updateFinishButton enables it once the working copy or the
        // address text differs from the stored values.
        finishLayout.setEnabled(false);
        finishText.setEnabled(false);

        finishLayout.setOnClickListener(clickListener);

        advanceLayout = (LinearLayout) rootView.findViewById(R.id.advance);
        advanceLayout.setOnClickListener(clickListener);

        // The fields are filled before the watchers are bound, so the initial setText calls do not
        // run updateFinishButton. The clear buttons also need the fields to be set first.
        initEditFields();
        initClearButtons();
        overlapView = rootView.findViewById(R.id.overlap);
        // The overlay consumes every touch. It is shown only while a confirmed relogin runs, and
        // the result callbacks hide it again.
        overlapView.setOnTouchListener(new OnTouchListenerImplementation());
        overlapView.setVisibility(View.GONE);
    }

    /**
     * Runs after every text change in a bound field. The account fields are copied into the
     * working copy first, so an edit of any field counts.
     */
    public void updateFinishButton(){
        saveInputToSettings();
        if(isSettingsChanged()){
            L.infoWithTag("UI_START", "FragemntServer -> setClickable true");
            finishLayout.setEnabled(true);
            finishText.setEnabled(true);
        } else {
            L.infoWithTag("UI_START", "FragemntServer -> setClickable false");
            finishLayout.setEnabled(false);
            finishText.setEnabled(false);
        }
    }

    private void initClearButtons() {
        domainClearLayout = (LinearLayout) rootView.findViewById(R.id.id_yu_del);
        userClearLayout = (LinearLayout) rootView.findViewById(R.id.id_user_del);
        emailClearLayout = (LinearLayout) rootView.findViewById(R.id.id_eml_del);
        passwordClearLayout = (LinearLayout) rootView.findViewById(R.id.id_pwd_del);
        internetClearLayout = (LinearLayout) rootView.findViewById(R.id.id_internet_del);
        intranetClearLayout = (LinearLayout) rootView.findViewById(R.id.id_inranet_del);
        bindClearButton(domainEdit, domainClearLayout);
        bindClearButton(userNameEdit, userClearLayout);
        bindClearButton(emailEdit, emailClearLayout);
        bindClearButton(internetEdit, internetClearLayout);
        bindClearButton(intranetEdit, intranetClearLayout);
        bindClearButton(passwordView, passwordClearLayout);
    }

    private void initEditFields(){
        try {
            // Edits go to the object returned by clone(), which isSettingsChanged and the relogin
            // checks compare against the stored settings through equals.
            mailServerSettings = (SettingsMailServerBD) SettingsBSImpl.getInstance().getMailServerSettings().clone();
        } catch (CloneNotSupportedException e) {
            L.logWithLevel(1, "FragmentServer initEdit CloneNotSupportedException error.");
        }
        internetEdit = (EditText) rootView.findViewById(R.id.id_ed_internet);
        String internetPort=SettingsBSImpl.getInstance().getGatewaySettings().getInternetPort();
        String internetAddress=SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress();
        if(TextUtils.isEmpty(internetAddress)){
            internetEdit.setText("");
        } else {
            internetEdit.setText(internetAddress + ":" + internetPort);
        }
        intranetEdit = (EditText) rootView.findViewById(R.id.id_ed_inranet);
        String intranetPort = SettingsBSImpl.getInstance().getGatewaySettings().getIntranetPort();
        String intranetAddress = SettingsBSImpl.getInstance().getGatewaySettings().getIntranetAddress();
        if(TextUtils.isEmpty(intranetAddress)){
            intranetEdit.setText("");
        } else{
            intranetEdit.setText(intranetAddress + ":" + intranetPort);
        }
        domainEdit = (EditText) rootView.findViewById(R.id.id_ed_yu);
        domainEdit.setText(mailServerSettings.getMailDomain());
        userNameEdit = (EditText) rootView.findViewById(R.id.id_img_user);
        userNameEdit.setText(mailServerSettings.getUserName());
        emailEdit = (EditText) rootView.findViewById(R.id.id_ed_eml);
        emailEdit.setText(mailServerSettings.getMailAddress());
        // Holds the stored password; the view only shows a fixed mask, which saveInputToSettings
        // maps back to this value.
        password = mailServerSettings.getPassword();
        // With a null stored password, an untouched mask maps back to an empty password, which
        // checkPassword then rejects.
        if (password == null) {
            password = "";
        }
        passwordView = rootView.findViewById(R.id.et_pwd);
        ((EditText) passwordView).setText("########");
        passwordView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the window token of the focused view and does nothing when no view has focus;
     * hideRootKeyboard uses the root view instead.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View temp = getActivity().getWindow().getCurrentFocus();
        if(temp != null){
            manager.hideSoftInputFromWindow(temp.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void hideRootKeyboard() {
        L.logMethodStart();
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method reports itself active.
        if (manager.isActive()){
            manager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        L.logMethodEnd();
    }

    private void openAdvanceFragment(){
        FragmentAdvance fragmentAdvance = new FragmentAdvance();
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPhoneOrPad", isPhoneOrPad);
        // Lets the advanced screen know it was opened from this server screen.
        bundle.putBoolean("isFromServer", true);
        fragmentAdvance.setArguments(bundle);
        transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in,
                R.anim.fragment_out);
        transaction.addToBackStack(null);
        // On the phone layout the screen is added only while the back stack holds at most one
        // entry, and otherwise only when it is empty. Outside those limits the transaction is
        // never committed, so the tap does nothing.
        if(isPhoneOrPad){
            if(getActivity().getFragmentManager().getBackStackEntryCount() <= 1){
                transaction.add(R.id.fragment_left, fragmentAdvance, "FragmentAdvance");
                transaction.commit();
            }
        } else {
            if(getActivity().getFragmentManager().getBackStackEntryCount() <= 0){
                transaction.add(R.id.fragmentDetail, fragmentAdvance, "FragmentAdvance");
                transaction.commit();
            }
        }
    }

    /**
     * Hides the clear button on both focus gain and focus loss.
     */
    private static class OnFocusChangeListenerImplementation implements View.OnFocusChangeListener{
        private final LinearLayout layout;

        private OnFocusChangeListenerImplementation(LinearLayout layout) {
            this.layout=layout;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts an EditText or a SecEditText. Any other object gets no watcher or focus listener,
     * but its clear layout still gets the click listener.
     */
    private void bindClearButton(final Object object, final LinearLayout layout){
        final TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates Finish, which also copies all account fields into the
                // working copy.
                updateFinishButton();
                layout.setVisibility(View.INVISIBLE);
            }
        };
        final View.OnFocusChangeListener listener = new OnFocusChangeListenerImplementation(layout);
        if (object instanceof EditText) {
            EditText editText = (EditText) object;
            editText.addTextChangedListener(watcher);
            editText.setOnFocusChangeListener(listener);
        } else if (object instanceof SecEditText) {
            SecEditText editText = (SecEditText) object;
            editText.addTextChangedListener(watcher);
            editText.setOnFocusChangeListener(listener);
        }
        // Clearing the text fires the watcher, so Finish is re-evaluated after a clear.
        View.OnClickListener clearListener = new OnClickListenerImplementation(layout, object);
        layout.setOnClickListener(clearListener);
    }

    private boolean isSettingsChanged(){
        String internetInput=internetEdit.getText().toString().trim();
        String intranetInput=intranetEdit.getText().toString().trim();
        // Compares the trimmed field text with the stored address strings as they are, and the
        // whole working copy with the stored mail settings through equals. Any single difference
        // counts as a change.
        if( !internetInput.equals(SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress())
            || !intranetInput.equals(SettingsBSImpl.getInstance().getGatewaySettings().getIntranetAddress())
            || !SettingsBSImpl.getInstance().getMailServerSettings().equals(mailServerSettings)){
            return true;
        }
        return false;
    }

    private boolean validateInput(){
        // The checks run in order and stop at the first failure, so only one alert is shown per
        // tap.
        if(checkAddresses()&&checkUserName()&&checkPassword()&&checkEmail()&&checkEasTraveler()){
            return true;
        }
        return false;
    }

    private boolean checkAddresses(){
        String internet=internetEdit.getText().toString();
        String intranet=intranetEdit.getText().toString();
        // Either address alone is enough; only both empty is rejected.
        if(TextUtils.isEmpty(internet)&&TextUtils.isEmpty(intranet)){
            showAlert(R.string.alertInternet);
            return false;
        }
        return  true;
    }

    private boolean checkUserName(){
        String userName=userNameEdit.getText().toString();
        if(userName.isEmpty()){
            showAlert(R.string.userEmpty);
            return false;
        }
        return true;
    }

    private boolean checkPassword(){
        if(getPasswordText().isEmpty()){
            showAlert(R.string.passwordEmpty);
            return false;
        }
        return true;
    }

    private String getPasswordText(){
        String pwd="";
        // Returns an empty string when the password view is neither type, which checkPassword
        // treats as a missing password.
        if (passwordView instanceof SecEditText) {
            pwd=((SecEditText) passwordView).getText();
        } else if(passwordView instanceof  EditText){
            pwd=((EditText) passwordView).getText().toString();
        }
        return pwd;
    }

    private boolean checkEmail(){
        String emailaddress=emailEdit.getText().toString();
        if(emailaddress.isEmpty()){
            showAlert(R.string.emailaddressEmpty);
            return false;
        }else if(!isEmailValid(emailaddress)){
            showAlert(R.string.emailaddressIllegal);
            return false;
        }
        return true;
    }

    private boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "[^@]+@[^@]+.[a-z]{2,3}";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    private boolean checkEasTraveler(){
        // Only server type "1" needs an EAS traveler value, read from the working copy.
        if(mailServerSettings.getServerType().equals("1")
                &&TextUtils.isEmpty(mailServerSettings.getEasTraveler())){
            showAlert(R.string.easTravelerIsEmpty);
            return false;
        }
        return true;
    }

    private void showAlert(int resId){
        // The shared alert widget is rebuilt and gets a new listener on each call, so the latest
        // message replaces the earlier one.
        alertWidget.buildButtonDialog(null, getString(resId),null,getString(R.string.ok), null);
        alertWidget.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int which) {
                // The dialog is hidden only when the widget reports BUTTON_NEGATIVE.
                if(DialogInterface.BUTTON_NEGATIVE == which){
                    alertWidget.hideButtonDialog();
                }
            }
        });
        alertWidget.showButtonDialog();
    }

    private void showLoginConfirm(){
        // A new widget is built for each confirmation, unlike the shared alert and toast widgets.
        Widget promptWidget= new Widget(getActivity());
        promptWidget.buildButtonDialog(null, getString(R.string.sureLogin),
                getString(R.string.cancel), getString(R.string.ok), null);
        promptWidget.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int which) {
                // Any button other than BUTTON_NEGATIVE confirms the relogin.
                if(DialogInterface.BUTTON_NEGATIVE != which){
                    // This progress message stays up until one of the result callbacks calls
                    // hideMessage.
                    toastWidget.showMessage(rootView, 1);
                    setReloginPending(true);
                    overlapView.setVisibility(View.VISIBLE); // make other components of this fragment cannot be clicked
                    // Copies the fields again so that the login uses exactly what is on screen
                    // when it is confirmed.
                    saveInputToSettings();
                    reLogin();
                }
            }
        });
        promptWidget.showButtonDialog();
    }

    private void saveInputToSettings(){
        mailServerSettings.setUserName(userNameEdit.getText().toString());
        mailServerSettings.setMailAddress(emailEdit.getText().toString());
        mailServerSettings.setMailDomain(domainEdit.getText().toString());
        String pwd = getPasswordText();
        // A password field that still holds the mask keeps the stored password, so a typed value
        // equal to the mask counts as unchanged.
        mailServerSettings.setPassword("########".equals(pwd) ? password : pwd);
    }

    private void reLogin(){
        L.infoWithTag("UI_START", logPrefix + "reLogin start");
        // needReloginMail reads the needReloginGateway field, so the gateway check must run first.
        needReloginGateway=needReloginGateway();
        L.infoWithTag("UI_START", logPrefix + "reLogin needReloginGateway:"+needReloginGateway);
        needReloginMail=needReloginMail();
        L.infoWithTag("UI_START", logPrefix + "reLogin needReloginMail:"+needReloginMail);
        needRestartApp=needRestartApp();
        L.infoWithTag("UI_START", logPrefix + "reLogin needRestartApp:"+needRestartApp);
        // The gateway path takes precedence. When it runs, the mail login is started later by
        // onNetworkChanged rather than here.
        if (needReloginGateway){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GatewayAccessInfoBD param =collectGatewayAccessInfo();
                    LoginManager.getInstance().doGatewayAuthorizationAsync(param, mailBridge.getStartHandler(), false);
                }
            }).start();
        } else if (needReloginMail){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // In login mode "0" the account user name is also used as the gateway user
                    // name before the mail login.
                    if(SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType().equals("0")) {
                        mailServerSettings.setGatewayUserName(mailServerSettings.getUserName());
                    }
                    LoginManager.getInstance().doMailLogin(mailServerSettings, mailBridge.getStartHandler());
                }
            }).start();
        }
    }


    /**
     * The result is true when either address text differs from the stored address. In mode "0" it
     * is also true when the user name or the edited password differs. For example, with unchanged
     * addresses in any other mode it is false even after an account edit.
     */
    private boolean needReloginGateway() {
        L.infoWithTag("UI_START", logPrefix + "needReLoginGateway start");
        String internetAddressOld = SettingsBSImpl.getInstance().getGatewaySettings().getInternetAddress();
        String intranetAddressOld = SettingsBSImpl.getInstance().getGatewaySettings().getIntranetAddress();
        String internetAddressNow = internetEdit.getText().toString();
        String intranetAddressNow = intranetEdit.getText().toString();

        if(internetAddressOld.equals(internetAddressNow) && intranetAddressOld.equals(intranetAddressNow)){
            if(mailBridge.getLoginModeType().equals("0")) {
                String userNameOld = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
                String passwordOld = SettingsBSImpl.getInstance().getMailServerSettings().getPassword();
                String userNameNow = userNameEdit.getText().toString();
                // This is the edited password copied by saveInputToSettings.
                String passwordNow = mailServerSettings.getPassword();
                if(userNameOld.equals(userNameNow) && passwordOld.equals(passwordNow)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    private GatewayAccessInfoBD collectGatewayAccessInfo() {
        L.infoWithTag("UI_START", logPrefix + "collectNewGatewayAccessInfo start");
        GatewayAccessInfoBD gatewayAccessInfo = new GatewayAccessInfoBD();
        gatewayAccessInfo.setInternetAddress(internetEdit.getText().toString());
        gatewayAccessInfo.setIntranetAddress(intranetEdit.getText().toString());
        // Mode "0" sends the edited user name and edited password. Other modes reuse the stored
        // gateway user name and set no password.
        if(mailBridge.getLoginModeType().equals("0")) {
            gatewayAccessInfo.setUserName(userNameEdit.getText().toString());
            gatewayAccessInfo.setPassword(mailServerSettings.getPassword());
        } else {
            gatewayAccessInfo.setUserName(SettingsBSImpl.getInstance().getMailServerSettings().getGatewayUserName());
        }

        return gatewayAccessInfo;
    }

    private boolean needReloginMail() {
        L.infoWithTag("UI_START", logPrefix + "needReloginMail start");
        SettingsMailServerBD settingsMailServerBD = SettingsBSImpl.getInstance().getMailServerSettings();
        // True when the gateway is being re-authorized, or when any field of the working copy
        // differs from the stored settings.
        return needReloginGateway || !settingsMailServerBD.equals(mailServerSettings);
    }

    private boolean needRestartApp(){
        L.infoWithTag("UI_START", logPrefix + "needRestartApp start");
        String addressOld = SettingsBSImpl.getInstance().getMailServerSettings().getEasServerAddress();
        String userNameOld = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
        String addressNew = mailServerSettings.getEasServerAddress();
        String userNameNew = mailServerSettings.getUserName();
        // A restart is needed when the EAS server address or the user name differs between the
        // working copy and the stored settings. For example, changing only the password gives
        // false.
        if(addressOld.equals(addressNew) && userNameOld.equals(userNameNew)){
            return false;
        }
        return true;
    }

    @Override
    public void onStartMessage(Message msg) {
    }

    @Override
    public void onPasswordPrompt(Message msg, Handler sender) {
    }

    @Override
    public void onSyncRefresh(Message msg, Handler sender) {
    }

    /**
     * Ends the relogin as failed for the mail step: it hides the progress message and the overlay,
     * shows the mail access failure toast and clears the pending flag. The screen stays open with
     * the edits kept.
     */
    @Override
    public void onMailReceived(Message msg, Handler sender) {
        L.infoWithTag("UI_START", logPrefix + "onMailLoginFail");
        toastWidget.hideMessage();
        overlapView.setVisibility(View.GONE);
        toastWidget.showToastResource(R.string.hint_config_change_mail_access_failed, Toast.LENGTH_SHORT);
        setReloginPending(false);
        return;
    }

    @Override
    public void onMailListUpdated(Message msg, Handler sender) {
        L.infoWithTag("UI_START", logPrefix + "onMailLoginSuccess");
        // Persists the auto-login port and log level, then reloads settings, so later reads of
        // SettingsBSImpl return the values saved after this login.
        SettingsBSImpl.getInstance().saveAutoLogin(AnyMailApplication.getServerPort());
        SettingsBSImpl.getInstance().saveKeyValue("logLevelEn", AnyMailApplication.getUserLevel());
        SettingsBSImpl.getInstance().loadSettings();

        mailBridge.saveLoginModeType();

        toastWidget.hideMessage();
        overlapView.setVisibility(View.GONE);

        // When a restart is needed, the pending flag stays true and the screen stays open behind
        // the relogin dialog.
        if(needRestartApp){
            mailBridge.showReloginDialog(getActivity());
        } else {
            setReloginPending(false);
            // Disables the Finish text before the screen is popped.
            finishText.setEnabled(false);
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onFolderRefresh(Message msg, Handler sender) {
    }

    @Override
    public void onSendStatus(Message msg, Handler sender) {
    }

    /**
     * Ends the relogin as failed for the gateway step, with the gateway failure toast; the pending
     * flag is cleared and the edits are kept.
     */
    @Override
    public void onLoginResult(Message msg, Handler sender) {
        L.infoWithTag("UI_START", logPrefix + "onGatewayLoginAsyncFail");
        toastWidget.hideMessage();
        overlapView.setVisibility(View.GONE);
        toastWidget.showToastResource(R.string.hint_config_change_gateway_access_failed, Toast.LENGTH_SHORT);
        setReloginPending(false);
        return;
    }

    @Override
    public void onAccountChange(Message msg, Handler sender) {
    }

    /**
     * Starts the mail login with the working copy on a worker thread, with the same mode "0" user
     * name copy as the mail-only branch of reLogin.
     */
    @Override
    public void onNetworkChanged(Message msg, Handler sender) {
        L.infoWithTag("UI_START", logPrefix + "onGatewayLoginAsyncSuccess");
            new Thread() {
                @Override
                public void run() {
                    if(SettingsBSImpl.getInstance().getCommonSettings().getLoginModeType().equals("0")) {
                        mailServerSettings.setGatewayUserName(mailServerSettings.getUserName());
                    }
                    LoginManager.getInstance().doMailLogin(mailServerSettings, mailBridge.getStartHandler());
                }
            }.start();
    }

    @Override
    public void onCalendarUpdate(Message msg, Handler sender) {
    }

    @Override
    public void onRetryRequested(Handler sender) {
    }

    @Override
    public void onStartPaused(Handler sender) {
    }

    @Override
    public void onStartResumed(Handler sender) {
    }

    @Override
    public void onDialogResult(Message msg, Handler sender) {
    }

    /**
     * Static, so other screens can check whether a relogin started here is still running.
     */
    public static boolean isReloginPending() {
        return reloginPending;
    }

    public static void setReloginPending(boolean reloginPending) {
        FragmentServer.reloginPending = reloginPending;
    }

    private static class OnClickListenerImplementation implements View.OnClickListener{
        private final LinearLayout layout;
        private final Object object;

        private OnClickListenerImplementation(LinearLayout layout, Object object) {
            this.layout = layout;
            this.object = object;
        }

        @Override
        public void onClick(View v) {
            // The text is cleared only when the clear layout itself is INVISIBLE at the time of
            // the click.
            if(v.getVisibility() == View.INVISIBLE){
                if(object instanceof EditText){
                    ((EditText)object).setText("");
                } else if(object instanceof SecEditText){
                    ((SecEditText)object).setText("");
                }
                layout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns true for every event, so the overlay swallows all touches while it is visible.
     */
    private static class OnTouchListenerImplementation implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    private boolean checkAddressFormat(String address){
        boolean ret=false;
        // An empty address is accepted here, because leaving one gateway address blank is allowed.
        if(address.equals("")){
            ret=true;
        } else{
            address=address.replaceAll(" ","");
            // A port is split off only when there is no "://" in the text. An address with a
            // scheme keeps its colons, and its letters make it pass below.
            if(address.contains(":")&&!address.toLowerCase(Locale.US).contains("://")){
                String []addressArr=address.split(":");
                // split drops trailing empty parts, so "host:" yields one part and is rejected,
                // just like "a:b:c".
                if(2!=addressArr.length){
                    return false;
                }
                address=addressArr[0];
                String port=addressArr[1];
                try{
                    int portInt = Integer.parseInt(port);
                    if(portInt <= 0 || portInt >= 65535){
                        return false;
                    }
                }catch (NumberFormatException e){
                    L.logWithLevel(1, logPrefix + "checkAddress() NumberFormatException");
                    return false;
                }
            }
            String []ipPieces = address.split("[.]");
            Pattern pattern = Pattern.compile("[a-zA-Z]");
            Matcher matcher = pattern.matcher(address);
            // Any ASCII letter makes the address count as a host name, which is accepted without
            // further checks.
            if(matcher.find()){
                return true;
            }
            if(4!=ipPieces.length){
                return false;
            }
            for(int i = 0; i < 4; i++) {
                try{
                    int ipPiece = Integer.parseInt(ipPieces[i]);
                    if (ipPiece > 255 || ipPiece < 0) {
                        return false;
                    }
                }catch (NumberFormatException e){
                    L.logWithLevel(1, logPrefix + "checkAddress() NumberFormatException");
                    return false;
                }
            }
            ret=true;
        }
        return ret;
    }

    public static String getLogPrefix(){
        return logPrefix;
    }

    /**
     * Exposes the static working copy, which holds the most recent edits from this screen or null
     * before the first successful clone.
     */
    public static SettingsMailServerBD getMailServerSettings(){
        return mailServerSettings;
    }
}
