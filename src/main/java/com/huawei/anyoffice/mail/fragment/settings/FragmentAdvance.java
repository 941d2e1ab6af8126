/*
 * Shows and edits the advanced mail-server settings: server type, EAS address, port and SSL, the
 * traveler path, and the send and receive addresses, ports and receive SSL. onCreate picks the
 * serverSettings object and onCreateView builds the views, with initViews filling each field from
 * that object. The finish button saves and leaves the screen without checks, while back validates
 * first and stays on screen with an error dialog if a check fails. saveSettings copies the fields
 * back into serverSettings and hands it to the login activity or to SettingsMainActivity,
 * depending on isLogin.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.view.SlidButton.OnChangedListener;
import com.huawei.anyoffice.mail.widget.Widget;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentAdvance extends Fragment {
    /**
     * "0" shows exchange and hides the traveler row, and any other value shows notes with the row.
     * The mail-system dialog sets it to "1" or "0".
     */
    private String serverType;

    private String easServerAddress;

    private String easServerPort;

    /**
     * "1" turns the EAS SSL switch on and any other value turns it off; toggling the switch writes
     * "1" or "0" back here.
     */
    private String easTransSecurityCfg;

    /**
     * Same rule as easTransSecurityCfg, for the receive SSL switch.
     */
    private String receiveTransSecurityCfg;

    /**
     * This and the other address and port strings are filled only by saveSettings, from the edit
     * texts, just before they are compared and stored.
     */
    private String sendServerAddress;

    private String sendServerPort;

    private String receiveServerAddress;

    private String receiveServerPort;

    private String[] mailSystemNames;

    private TextView mailSystemText;

    private LinearLayout easTravelerItem;

    private EditText easTravelerEdit;

    private View easTravelerLine;

    private EditText emlAddressEdit;

    private EditText emlPortEdit;

    private EditText sendAddressEdit;

    private EditText sendPortEdit;

    private EditText receiveAddressEdit;

    private EditText receivePortEdit;

    private ImageView mailAddressIcon;

    private ImageView emlPortIcon;

    private ImageView easTravelerIcon;

    private ImageView sendAddressIcon;

    private ImageView sendPortIcon;

    private ImageView receiveAddressIcon;

    private ImageView receivePortIcon;

    private View rootView;

    /**
     * When true, initTopViews shows the back bar and hides the finish layout; otherwise the
     * layout's own visibility is kept.
     */
    private boolean isPhone = true;

    /**
     * When true, initViewEnable disables every input, switch and clear button.
     */
    private boolean isFromServer = false;

    private LinearLayout emlAddressClear;

    private LinearLayout easTravelerClear;

    private LinearLayout emlPortClear;

    private LinearLayout sendAddressClear;

    private LinearLayout sendPortClear;

    private LinearLayout receiveAddressClear;

    private LinearLayout receivePortClear;

    /**
     * The single settings object that initViews reads and saveSettings writes into; onCreate
     * replaces it when the fragment has arguments.
     */
    private SettingsMailServerBD serverSettings = SettingsEmailLoginActivity.showProtocolChangedDialog();

    private SlidButton emlSslButton;

    private SlidButton receiveSslButton;

    private LinearLayout heightBackLayout;

    private LinearLayout backButton;

    private LinearLayout srServerFinishLayout;

    private LinearLayout finishButton;

    private LinearLayout mailSystemItem;

    /**
     * Selects the login flow: no change check, and the saved settings go to
     * SettingsEmailLoginActivity.
     */
    private boolean isLogin = false;

    private boolean serverChanged = false;

    /**
     * Shared by the mail-system picker and the error dialog. It is created in initViews, so
     * neither dialog can be shown before the view exists.
     */
    private Widget dialogWidget;


    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentAdvance -> onCreate　start");
        // Without arguments, serverSettings keeps the value from its field initializer.
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Both flags follow the presence of their keys, and isFromServer is read only when
            // isPhoneOrPad is present.
            if (args.containsKey("isPhoneOrPad")) {
                isPhone = args.containsKey("isPhoneOrPad");
                isFromServer = args.containsKey("isFromServer");
            }
            SettingsMailServerBD settingsMailServerBDTmp = null;
            // The login flow takes its candidate from the login activity, the settings flow from
            // FragmentServer. Either way it falls back to the stored settings when the candidate
            // or its server type is null, because initViews calls equals on that type.
            if (args.containsKey("isLogin")) {
                isLogin = args.getBoolean("isLogin");
                settingsMailServerBDTmp = SettingsEmailLoginActivity.showProtocolChangedDialog();
                if (settingsMailServerBDTmp == null || null == settingsMailServerBDTmp.getServerType()) {
                    serverSettings = SettingsBSImpl.getInstance().getMailServerSettings();
                }
                else {
                    serverSettings = settingsMailServerBDTmp;
                }
            }
            else {
                settingsMailServerBDTmp = FragmentServer.getMailServerSettings();
                if (settingsMailServerBDTmp == null || null == settingsMailServerBDTmp.getServerType()) {
                    serverSettings = SettingsBSImpl.getInstance().getMailServerSettings();
                }
                else {
                    serverSettings = settingsMailServerBDTmp;
                }
            }
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentAdvance -> onCreate　end");
    }

    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_sr_server, container, false);
        // Registering even a null listener makes the root clickable, so taps on empty areas stop
        // here instead of reaching views behind the fragment.
        rootView.setOnClickListener(null);
        initViews();
        // The traveler row is visible only for a non-"0" type, so notes puts focus on the traveler
        // path and exchange on the EAS address.
        if (easTravelerItem.getVisibility() == View.VISIBLE) {
            easTravelerEdit.requestFocus();
        }
        else {
            emlAddressEdit.requestFocus();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        L.infoWithTag("UI_SETTINGS", "FragmentAdvance -> onDestroyView start");
        super.onDestroy();
        // Assumes getArguments() is non-null here. Outside the login flow the settings are saved
        // only if FragmentServer is found by its tag, and its finish button is refreshed first.
        if (!getArguments().containsKey("isLogin")) {
            L.infoWithTag("UI_START", "FragmentAdvance -> onDestroyView !isLogin");
            FragmentServer fs = (FragmentServer) getFragmentManager().findFragmentByTag(FragmentServer.getLogPrefix());

            if (null != fs) {
                L.infoWithTag("UI_START", "FragmentAdvance -> onDestroyView fragment != null");
                fs.updateFinishButton();
                saveSettings();
            }
        }
        else {
            saveSettings();
        }
        L.infoWithTag("UI_SETTINGS", "FragmentAdvance -> onDestroyView end");
    }

    /**
     * Steps depend on order. initTopViews must find the clear buttons, icons and mailSystemText
     * before bindClearButton and setText use them, and initViewEnable runs last, after every view
     * is found.
     */
    private void initViews() {
        SettingsBSImpl.getInstance().loadSettings();
        mailSystemNames = getResources().getStringArray(R.array.system_mail);
        dialogWidget = new Widget(getActivity());
        initTopViews();
        serverType = serverSettings.getServerType();
        easServerAddress = serverSettings.getEasServerAddress();
        easTravelerItem = (LinearLayout) rootView.findViewById(R.id.easTraveler_item);
        easTravelerEdit = (EditText) rootView.findViewById(R.id.easTraveler_item_label);
        easTravelerLine = rootView.findViewById(R.id.easTraveler_item_line);
        easTravelerIcon = (ImageView) rootView.findViewById(R.id.iv_easTraveler);
        easTravelerClear = (LinearLayout) rootView.findViewById(R.id.easTraveler_item_del);
        // A null or empty stored traveler path shows the default servlet path instead.
        easTravelerEdit.setText(TextUtils.isEmpty(serverSettings.getEasTraveler()) ? "/servlet/traveler" : serverSettings.getEasTraveler());
        if (!serverType.equals("0")) {
            mailSystemText.setText("notes");
            easTravelerItem.setVisibility(View.VISIBLE);
            easTravelerLine.setVisibility(View.VISIBLE);
        }
        else {
            mailSystemText.setText("exchange");
            easTravelerItem.setVisibility(View.GONE);
            easTravelerLine.setVisibility(View.GONE);
        }
        emlAddressEdit = (EditText) rootView.findViewById(R.id.id_ed_eml_address);
        emlAddressEdit.setText(serverSettings.getEasServerAddress());
        easTransSecurityCfg = serverSettings.getEasTransSecurityCfg();
        receiveTransSecurityCfg = serverSettings.getReceiveTransSecurityCfg();
        emlPortEdit = (EditText) rootView.findViewById(R.id.id_ed_eml_port);
        emlPortEdit.setText(serverSettings.getEasServerPort());
        sendAddressEdit = (EditText) rootView.findViewById(R.id.id_ed_send_address);
        sendAddressEdit.setText(serverSettings.getSendServerAddress());
        sendPortEdit = (EditText) rootView.findViewById(R.id.id_ed_send_port);
        sendPortEdit.setText(serverSettings.getSendServerPort());
        receiveAddressEdit = (EditText) rootView.findViewById(R.id.id_ed_receive_address);
        receiveAddressEdit.setText(serverSettings.getReceiveServerAddress());
        receivePortEdit = (EditText) rootView.findViewById(R.id.id_ed_receive_port);
        receivePortEdit.setText(serverSettings.getReceiveServerPort());
        // Each clear button starts hidden and is tied to its edit text. Text set above does not
        // show it, because bindClearButton adds the watcher after the text is already there.
        bindClearButton(emlAddressEdit, emlAddressClear, mailAddressIcon);
        bindClearButton(emlPortEdit, emlPortClear, emlPortIcon);
        bindClearButton(sendAddressEdit, sendAddressClear, sendAddressIcon);
        bindClearButton(sendPortEdit, sendPortClear, sendPortIcon);
        bindClearButton(receiveAddressEdit, receiveAddressClear, receiveAddressIcon);
        bindClearButton(receivePortEdit, receivePortClear, receivePortIcon);
        bindClearButton(easTravelerEdit, easTravelerClear, easTravelerIcon);
        mailSystemItem = (LinearLayout) rootView.findViewById(R.id.getSrServerMail);
        mailSystemItem.setOnClickListener(navigationClickListener);
        emlSslButton = (SlidButton) rootView.findViewById(R.id.id_sBtn_eml_SSL);
        // The switch's checked field is set directly before its listener is attached, so the
        // stored port is not overwritten when the screen opens.
        if (easTransSecurityCfg.equals("1")) {
            emlSslButton.checked = true;
        }
        else {
            emlSslButton.checked = false;
        }
        // Toggling rewrites the EAS port to the usual default: on gives 443 and off gives 80. Any
        // custom port typed earlier is lost.
        emlSslButton.setOnChangedListener(new OnChangedListener() {

            @Override
            public void onChanged(boolean CheckState) {
                L.logTagged("UI_SETTINGS", "FragmentAdvance -> EmlSSL checkState" + CheckState);
                if (CheckState) {
                    easTransSecurityCfg = "1";
                    emlPortEdit.setText("443");
                }
                else {
                    easTransSecurityCfg = "0";
                    emlPortEdit.setText("80");
                }
            }
        });

        receiveSslButton = (SlidButton) rootView.findViewById(R.id.id_sBtn_recevie_SSL);
        if (receiveTransSecurityCfg.equals("1")) {
            receiveSslButton.checked = true;
        }
        else {
            receiveSslButton.checked = false;
        }
        // Receive SSL on writes 993 and off writes 143 into the receive port.
        receiveSslButton.setOnChangedListener(new OnChangedListener() {

            @Override
            public void onChanged(boolean CheckState) {
                L.logTagged("UI_SETTINGS", "FragmentAdvance -> ReceiveSSL checkState" + CheckState);
                if (CheckState) {
                    receiveTransSecurityCfg = "1";
                    receivePortEdit.setText("993");
                }
                else {
                    receiveTransSecurityCfg = "0";
                    receivePortEdit.setText("143");
                }
            }
        });
        initViewEnable();
    }

    /**
     * Locks all inputs when the fragment came from the server screen or the mail-domain value is
     * "1". Text stays visible but gray, and the switches and clear buttons stop responding.
     */
    private void initViewEnable() {
        String mailLoginCfgDisableEdit = AnyMailApplication.getMailDomain();
        L.logWithTag(Log.DEBUG, "UI_START", "FragmentAdvance -> initViewEnable mailLoginCfgDisableEdit = " + mailLoginCfgDisableEdit);
        if (isFromServer || (!TextUtils.isEmpty(mailLoginCfgDisableEdit) && mailLoginCfgDisableEdit.equals("1"))) {
            SettingsGatewayPolicyBD settingsGatewayPolicyBD = SettingsBSImpl.getInstance().getGatewayPolicySettings();
            mailSystemItem.setClickable(false);
            // Cursor position before disabling: 1 when the EAS address has text, else 0, because a
            // position of 1 in empty text is out of range. The same position is used for the
            // traveler path, which initViews always fills.
            int i = 0;
            if (!TextUtils.isEmpty(emlAddressEdit.getText().toString())) {
                i = 1;
            }
            emlAddressEdit.setSelection(i);
            emlAddressEdit.setEnabled(false);
            emlAddressEdit.setTextColor(getResources().getColor(R.color.gray));
            emlPortEdit.setEnabled(false);
            emlPortEdit.setTextColor(getResources().getColor(R.color.gray));
            sendAddressEdit.setEnabled(false);
            sendAddressEdit.setTextColor(getResources().getColor(R.color.gray));
            // A gateway mail protocol of "0" blanks the send address while the other fields keep
            // their values.
            if (settingsGatewayPolicyBD.getMailProtocol().equals("0")) {
                sendAddressEdit.setText("");
            }
            sendPortEdit.setEnabled(false);
            sendPortEdit.setTextColor(getResources().getColor(R.color.gray));
            receiveAddressEdit.setEnabled(false);
            receiveAddressEdit.setTextColor(getResources().getColor(R.color.gray));
            receivePortEdit.setEnabled(false);
            receivePortEdit.setTextColor(getResources().getColor(R.color.gray));
            easTravelerEdit.setSelection(i);
            easTravelerEdit.setEnabled(false);
            easTravelerEdit.setTextColor(getResources().getColor(R.color.gray));
            emlSslButton.setEnabled(false);
            receiveSslButton.setEnabled(false);
            emlAddressClear.setEnabled(false);
            emlPortClear.setEnabled(false);
            sendAddressClear.setEnabled(false);
            sendPortClear.setEnabled(false);
            receiveAddressClear.setEnabled(false);
            receivePortClear.setEnabled(false);
            easTravelerClear.setEnabled(false);
        }
    }

    /**
     * Finds the top bar and the clear buttons and icons. The back and finish buttons share
     * navigationClickListener.
     */
    private void initTopViews() {
        heightBackLayout = (LinearLayout) rootView.findViewById(R.id.heigh_back);
        backButton = (LinearLayout) rootView.findViewById(R.id.back);
        backButton.setOnClickListener(navigationClickListener);
        srServerFinishLayout = (LinearLayout) rootView.findViewById(R.id.sr_server_finish);
        finishButton = (LinearLayout) rootView.findViewById(R.id.advancefinish);
        finishButton.setOnClickListener(navigationClickListener);
        if (isPhone) {
            heightBackLayout.setVisibility(View.VISIBLE);
            srServerFinishLayout.setVisibility(View.INVISIBLE);
        }
        mailSystemText = (TextView) rootView.findViewById(R.id.sr_server_mail);
        emlAddressClear = (LinearLayout) rootView.findViewById(R.id.id_eml_address_del);
        emlPortClear = (LinearLayout) rootView.findViewById(R.id.id_eml_port_del);
        sendAddressClear = (LinearLayout) rootView.findViewById(R.id.id_send_address_del);
        sendPortClear = (LinearLayout) rootView.findViewById(R.id.id_send_port_del);
        receiveAddressClear = (LinearLayout) rootView.findViewById(R.id.id_receive_address_del);
        receivePortClear = (LinearLayout) rootView.findViewById(R.id.id_receive_port_del);
        mailAddressIcon = (ImageView) rootView.findViewById(R.id.iv_mail_address);
        emlPortIcon = (ImageView) rootView.findViewById(R.id.iv_serverPort);
        sendAddressIcon = (ImageView) rootView.findViewById(R.id.iv_send_ip);
        sendPortIcon = (ImageView) rootView.findViewById(R.id.iv_send_serverPort);
        receiveAddressIcon = (ImageView) rootView.findViewById(R.id.iv_receive_address);
        receivePortIcon = (ImageView) rootView.findViewById(R.id.iv_receive_port);
    }

    /**
     * Finish saves without validation. Back hides the keyboard, then saves and pops only if
     * validateInput passes, so invalid input keeps the user here with a dialog.
     */
    OnClickListener navigationClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.advancefinish:
                    saveSettings();
                    getActivity().getFragmentManager().popBackStack();
                    break;
                case R.id.back:
                    hideSoftKeyboard();
                    if (validateInput()) {
                        saveSettings();
                        getActivity().getFragmentManager().popBackStack();
                    }
                    break;
                case R.id.getSrServerMail:
                    L.logTagged("UI_SETTINGS", "FragmentAdvance -> Email System");
                    showMailSystemDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides the keyboard using the root view's window token, only when the input method reports
     * itself active.
     */
    private void hideSoftKeyboard() {
        L.logMethodStart();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        L.logMethodEnd();
    }

    /**
     * Copies every input into fields and then into serverSettings. The traveler path is written
     * only for a non-"0" type, so choosing exchange keeps whatever traveler value was stored
     * before. In the login flow the settings go to the login activity. Otherwise
     * checkSettingsChanged compares the inputs with serverSettings before they are written into
     * it, and the settings are then handed to SettingsMainActivity.
     */
    private void saveSettings() {
        easServerAddress = emlAddressEdit.getText().toString();
        easServerPort = emlPortEdit.getText().toString();
        sendServerAddress = sendAddressEdit.getText().toString();
        sendServerPort = sendPortEdit.getText().toString();
        receiveServerAddress = receiveAddressEdit.getText().toString();
        receiveServerPort = receivePortEdit.getText().toString();
        if (!isLogin) {
            // Must run before the setters below, because after them every comparison would be
            // equal and no relogin would ever be requested.
            checkSettingsChanged();
        }
        serverSettings.setServerType(serverType);
        if (!serverType.equals("0")) {
            serverSettings.setEasTraveler(easTravelerEdit.getText().toString());
        }
        serverSettings.setSendServerAddress(sendServerAddress);
        serverSettings.setReceiveServerAddress(receiveServerAddress);
        serverSettings.setEasServerAddress(easServerAddress);
        serverSettings.setEasServerPort(easServerPort);
        serverSettings.setSendServerPort(sendServerPort);
        serverSettings.setEasTransSecurityCfg(easTransSecurityCfg);
        serverSettings.setReceiveTransSecurityCfg(receiveTransSecurityCfg);
        serverSettings.setReceiveServerPort(receiveServerPort);
        if (isLogin) {
            SettingsEmailLoginActivity.setMailServerConfig(serverSettings);
        }
        else {
            SettingsMainActivity.setMailServerBD(serverSettings);
        }
    }

    /**
     * Ties together one edit text and its clear button. The watcher shows the button whenever the
     * text is non-empty, focus shows or hides it by length, and losing focus always hides it; the
     * icon argument is not used.
     */
    private void bindClearButton(final EditText targetEdit, final LinearLayout clearButton, final ImageView icon) {
        TextWatcherImplementation textWatcher = new TextWatcherImplementation(clearButton);
        clearButton.setVisibility(View.INVISIBLE);
        targetEdit.addTextChangedListener(textWatcher);
        targetEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (((TextView) v).getText().length() != 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // Only the receive address is tested, so a non-empty send address is still
                    // overwritten. For example, leaving the EAS field with "a" while the receive
                    // address is empty sets both send and receive to "a".
                    clearButton.setVisibility(View.INVISIBLE);
                    // Leaving an EAS address field: prefill send/receive addresses if the receive address is still empty
                    if (v.getId() == R.id.id_ed_eml_address && TextUtils.isEmpty(receiveAddressEdit.getText().toString())) {
                        sendAddressEdit.setText(((EditText) v).getText().toString());
                        receiveAddressEdit.setText(((EditText) v).getText().toString());
                    }
                }
            }
        });
        clearButton.setOnClickListener(new OnClickListenerImplementation(clearButton, targetEdit));
    }

    /**
     * Static, so it holds only the button and not the fragment. It also reacts to text set in
     * code, so an SSL toggle that rewrites a port shows that port's clear button even if the port
     * field has no focus.
     */
    private static class TextWatcherImplementation implements TextWatcher

    {
        private final LinearLayout clearButton;

        private TextWatcherImplementation(LinearLayout clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s == null || s.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
            }
            else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Clears the text only while the clicked button is visible. setText(null) empties the field,
     * and the watcher then hides the button as well.
     */
    private static class OnClickListenerImplementation implements OnClickListener

    {
        private final LinearLayout clearButton;

        private final EditText targetEdit;

        private OnClickListenerImplementation(LinearLayout clearButton, EditText targetEdit) {
            super();
            this.clearButton = clearButton;
            this.targetEdit = targetEdit;
        }

        /**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            if (v.getVisibility() == View.VISIBLE) {
                targetEdit.setText(null);
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each call rebuilds the dialog and replaces its listener. The choice is matched by its
     * lower-cased name: "notes" sets type "1" and shows the traveler row, and any other name sets
     * "0" and hides it. The dialog is sized from the full display width and height.
     */
    public void showMailSystemDialog() {
        dialogWidget.buildAlertDialog(getResources().getString(R.string.mail_system), mailSystemNames);
        dialogWidget.setOnSelectedListener(new OnSelectedListener() {

            @Override
            public void onSelected(String item, int index) {
                mailSystemText.setText(mailSystemNames[index]);
                if (mailSystemNames[index].toLowerCase(Locale.US).equals("notes")) {
                    L.logTagged("UI_SETTINGS", "FragmentAdvance -> select notes");
                    serverType = "1";
                    easTravelerItem.setVisibility(View.VISIBLE);
                    easTravelerLine.setVisibility(View.VISIBLE);
                }
                else {
                    L.logTagged("UI_SETTINGS", "FragmentAdvance -> select exchange");
                    serverType = "0";
                    easTravelerItem.setVisibility(View.GONE);
                    easTravelerLine.setVisibility(View.GONE);
                }
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        dialogWidget.showDialogSized(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Asks for a relogin when any of the nine compared values differs. The traveler path is not
     * compared. serverChanged is only ever set to true. Every getter used here but the send
     * address, which has no default, must return non-null, or equals throws.
     */
    private void checkSettingsChanged() {
        if (!(serverSettings.getServerType().equals(serverType) && serverSettings.getEasServerAddress().equals(easServerAddress)
                && serverSettings.getEasServerPort().equals(easServerPort)
                && serverSettings.getEasTransSecurityCfg().equals(easTransSecurityCfg)
                && TextUtils.equals(serverSettings.getSendServerAddress(), sendServerAddress)
                && serverSettings.getSendServerPort().equals(sendServerPort)
                && serverSettings.getReceiveServerAddress().equals(receiveServerAddress)
                && serverSettings.getReceiveTransSecurityCfg().equals(receiveTransSecurityCfg) && serverSettings.getReceiveServerPort().equals(
                receiveServerPort))) {
            // setRelogining receives true on every detected change; nothing here passes false.
            serverChanged = true;
            SettingsMainActivity.setRelogining(serverChanged);
        }
    }

    /**
     * Shows the message from resId with one button labelled ok. Only a BUTTON_NEGATIVE click hides
     * the dialog, and other button codes are ignored.
     */
    private void showErrorDialog(int resId) {
        dialogWidget.buildButtonDialog(null, getString(resId), null, getString(R.string.ok), null);
        dialogWidget.setOnButtonClickedListener(new OnButtonClickedListener() {

            @Override
            public void onButtonClicked(int whichButton) {
                switch (whichButton) {

                    case Dialog.BUTTON_NEGATIVE:
                        dialogWidget.hideButtonDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        dialogWidget.showButtonDialog();
    }

    /**
     * Returns true for an empty field, a host name with letters, or four dot-separated numbers
     * from 0 to 255. Any of these may carry a ":port" suffix, where the port must be from 1 to
     * 65534.
     */
    private boolean checkAddress(String ipText) {
        boolean ipResult;
        // Only the exact empty string passes here. A field of spaces becomes "" after the replace
        // below, splits into one part, and is rejected.
        if (ipText.equals("")) {
            ipResult = true;
        }
        else {
            // Only plain spaces are removed; tabs and other whitespace stay and make the parse
            // fail.
            ipText = ipText.replaceAll(" ", "");
            // Text with "://" skips port handling and goes to the letter check, so a
            // scheme-prefixed host with a port passes as a host name.
            if (ipText.contains(":") && !ipText.toLowerCase(Locale.US).contains("://")) {
                String[] split = ipText.split(":");
                // String.split drops trailing empty parts, so "host:" gives one part and "a:1:2"
                // gives three; both are rejected.
                if (2 == split.length) {
                    String addr = split[0];
                    String port = split[1];
                    try {
                        int portInt = Integer.parseInt(port);
                        // For example, ":0" and ":65535" fail here, and ":443" passes.
                        if (portInt <= 0 || portInt >= 65535) {
                            return false;
                        }
                    }
                    catch (NumberFormatException e) {
                        L.logWithLevel(1, "FragmentAdvance -> checkAddress() NumberFormatException");
                        return false;
                    }
                    ipText = addr;
                }
                else {
                    return false;
                }
            }
            String[] array = ipText.split("[.]");
            // A single letter anywhere accepts the whole address with no further checks, so
            // "999.x" passes.
            Pattern p = Pattern.compile("[a-zA-Z]");
            Matcher m = p.matcher(ipText);
            boolean b = m.find();
            // Addresses containing letters are treated as host names and accepted
            if (b) {
                return true;
            }
            // Exactly four parts are required: "1.2.3" fails, and "1..2.3" has an empty part that
            // fails to parse. A trailing dot, as in "1.2.3.4.", is dropped by split, so that
            // address passes.
            if (4 != array.length) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                try {

                    // "256" fails the range test and "-1" fails as negative.
                    int ip = Integer.parseInt(array[i]);
                    if (ip > 255 || ip < 0) {
                        return false;
                    }
                }
                catch (NumberFormatException e) {
                    L.logWithLevel(1, "FragmentAdvance -> checkAddress() NumberFormatException");
                    return false;
                }
            }
            ipResult = true;
        }
        return ipResult;
    }

    /**
     * Rules for a port field. Empty text is accepted, and any integer from 0 to 65535 inclusive
     * passes. That range is wider than the 1 to 65534 allowed for a port written inside an address
     * by checkAddress.
     */
    private boolean checkPort(String port) {
        boolean flag;
        if ("".equals(port)) {
            flag = true;
        }
        else {
            try {
                // Leading zeros are accepted, so "080" parses as 80 and passes; "8 0" fails to
                // parse.
                int portRe = Integer.parseInt(port);
                if (portRe < 0 || portRe > 65535) {
                    flag = false;
                }
                else {
                    flag = true;
                }
            }
            catch (NumberFormatException e) {
                L.logWithLevel(1, "FragmentAdvance -> checkPort() NumberFormatException");
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Checks the three addresses first and then the three ports. Only the first failing group
     * shows its dialog, and the traveler path is not checked.
     */
    public boolean validateInput() {
        int errResId;
        if (!(checkAddress(emlAddressEdit.getText().toString()) && checkAddress(sendAddressEdit.getText().toString()) && checkAddress(receiveAddressEdit.getText().toString()))) {
            errResId = R.string.validServerAddress;
            showErrorDialog(errResId);
            return false;
        }
        if (!(checkPort(emlPortEdit.getText().toString()) && checkPort(sendPortEdit.getText().toString()) && checkPort(receivePortEdit.getText().toString()))) {
            errResId = R.string.validPort;
            showErrorDialog(errResId);
            return false;
        }
        return true;
    }

}
