/*
 * Runs a second-factor verification screen: the user gets a code by SMS to one of a list of phone
 * numbers (type 1) or by mail (type 2), or types a static code with nothing to request (type 3),
 * and then submits it. newInstance stores the type and a comma-separated target string in the
 * arguments. onCreateView reads them through initData, masks phone numbers for display, and wires
 * the views in initView. The request button sends a JSON request through LoginManager on a
 * background AsyncTask and starts a 60-second countdown when it succeeds. The commit button sends
 * the entered code the same way; success finishes the host activity, and repeated failures end in
 * a dialog that exits the app.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MultiFactorActivity;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CallBackInterface;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.widget.Widget;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MultiFactorActivity, because onCodeResult casts getActivity() to that class on
 * success. All view fields are only set once onCreateView has run.
 */
public class MultiFactorFragment extends Fragment
{

    /**
     * Used both as the log tag and as a text prefix inside many log messages.
     */
    private static final String TAG = "UI_START";

    /**
     * Countdown length in milliseconds; with INTERVAL it gives roughly 60 one-second ticks shown
     * on the request button.
     */
    private static final int COUNT_DOWN_TIME = 60000;

    private static final int INTERVAL = 1000;

    /**
     * Wait in milliseconds before the request button is enabled again after a failed request.
     */
    private static final int DELAY_MILLIS = 2000;

    /**
     * Failed verification attempts, including empty or over-long input rejected locally. It only
     * ever increases, so the sixth failure and every later one show the exit dialog instead of a
     * toast.
     */
    private int checkNum = 0;

    private View rootView;

    /**
     * 1 means SMS, 2 mail and 3 static code. It stays 0 when there are no arguments or the key is
     * absent, and then getHint yields an empty hint.
     */
    private int factorType;

    /**
     * Raw targets split from the argument string; the unmasked phone number at selectedIndex is
     * what gets sent to the server.
     */
    private ArrayList<String> targetList = new ArrayList<String>();

    /**
     * Filled only for type 1, with exactly one entry per targetList entry in the same order, so
     * one index addresses both lists.
     */
    private ArrayList<String> maskedTargetList = new ArrayList<String>();

    private LoginManager loginManager = LoginManager.getInstance();

    private TextView hintView;

    private TextView reqFactorButton;

    private EditText factorEdit;

    private Button commitButton;

    private TextView notRegisterHintView;

    private Widget widget;

    private TextView targetNumView;

    private RelativeLayout targetBox;

    /**
     * Index of the chosen phone number; it starts at 0 and only the chooser dialog changes it.
     */
    private int selectedIndex = 0;

    private String currentTarget;

    private EditText lastFourNumEdit;

    private ImageView expandIcon;

    /**
     * Created on the first successful request and reused afterwards; start() restarts it from the
     * full 60 seconds.
     */
    private FactorCountDownTimer countDownTimer;

    /**
     * The targets are one comma-separated string, split later by splitTargets.
     */
    public static MultiFactorFragment newInstance(int factorType,
            String targetPhoneOrMail)
    {
        MultiFactorFragment fragment = new MultiFactorFragment();
        Bundle args = new Bundle();
        args.putInt("factorType", factorType);
        args.putString("targetPhoneOrMail", targetPhoneOrMail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        L.logWithTag(3, TAG, "  MultiFactorFragment -> onCreateView start");
        rootView = inflater.inflate(R.layout.fragment_multifactor, null);
        // Created once per fragment instance and kept if the view is rebuilt; it serves both
        // toasts and the progress indicator.
        if (null == widget) {
            widget = new Widget(getActivity());
        }
        // initData must come first because initView reads factorType and both target lists.
        initData();
        initView();
        // 获取验证手机列表为空，显示空页面
        View returnView = rootView;
        // initView has already wired rootView, but in this case rootView is never returned, so its
        // listeners are never reachable.
        if (1 == factorType && targetList.size() == 0)
        {
            L.info(TAG
                    + "  MultiFactorFragment -> phone list is empty.");
            returnView = View.inflate(getActivity(), R.layout.fragment_multifactor_empty, null);
            TextView nophoneView = (TextView) returnView
                    .findViewById(R.id.multifactor_emptytext);
            nophoneView.setText(R.string.factor_nophone);
        }

        return returnView;
    }

    private void initData()
    {
        L.logWithTag(3, TAG, "MultiFactorFragment -> initData start");
        Bundle bundle = getArguments();

        // With no arguments the lists stay empty and factorType stays 0, so initView takes its
        // non-static branch with nothing to show.
        if (null == bundle)
        {
            L.logWithLevel(1, TAG
                    + "  MultiFactorFragment -> initData bundle is null");
            return;
        }

        factorType = bundle.getInt("factorType", 0);

        String phoneOrMail = bundle.getString("targetPhoneOrMail", "");

        // Only the shortened form from formatLogTarget reaches the log, never the full phone
        // number or address.
        L.info(TAG + "  MultiFactorFragment -> initData factorType:"
                + factorType + ", phoneOrMail:" + formatLogTarget(phoneOrMail));

        targetList = splitTargets(phoneOrMail);
        int size = targetList.size();
        if (factorType == 1)
        {
            for (int i = 0; i < size; i++)
            {
                String phoneNumber = targetList.get(i);
                // Entries that already contain '*' are treated as masked and shown as they are.
                if (-1 != phoneNumber.indexOf('*'))
                {
                    maskedTargetList.add(phoneNumber);
                }
                else
                {
                    int len = phoneNumber.length();
                    // Example: "13812345678" has length 11, so it becomes substring(0,3) "138" +
                    // "****" + substring(7) "5678", giving "138****5678". An 8-character number
                    // keeps only its last four characters.
                    if (len >= 8)
                    {
                        String maskedPhone = phoneNumber.substring(0, len - 8) + "****"
                                + phoneNumber.substring(len - 4);
                        maskedTargetList.add(maskedPhone);
                    }
                    else
                    {
                        // Numbers shorter than 8 characters are displayed unmasked.
                        maskedTargetList.add(phoneNumber);
                    }
                }
            }
        }

    }

    /**
     * Builds a shortened target for logging. It returns an empty string for null or empty input,
     * and "***" for type 3, where neither branch runs. For type 1 it works on the whole
     * comma-joined string, so "13812345678,13900001111" logs as "138***1111".
     */
    private String formatLogTarget(String phoneOrMail)
    {
        String formatLogStr = "";
        if (TextUtils.isEmpty(phoneOrMail))
        {
            return formatLogStr;
        }

        String start = "";
        String end = "";
        // 短信格式：前3位***后4位
        if (1 == factorType)
        {
            int len = phoneOrMail.length();
            // Phone strings under 7 characters are not logged at all; shorter ones could not yield
            // a 3-character head and a 4-character tail.
            if (len < 7)
            {
                L.info(TAG
                        + "  MultiFactorFragment -> formatLogPhoneOrMailStr phoneNumber lenth < 7");
                return formatLogStr;
            }

            start = phoneOrMail.substring(0, 3);
            end = phoneOrMail.substring(len - 4, len);
        }
        // 邮箱格式：首字符***@及之后部分
        else if (2 == factorType)
        {
            start = phoneOrMail.substring(0, 1);
            end = phoneOrMail.substring(phoneOrMail.indexOf("@"));
        }
        formatLogStr = start + "***" + end;
        return formatLogStr;
    }

    /**
     * String.split drops trailing empty pieces, so "a,,b," gives ["a","","b"]. Type 1 then keeps
     * only [a,b], while other types keep the empty middle entry. An empty input gives [""], which
     * becomes an empty list for type 1 and a one-element list for the rest.
     */
    private ArrayList<String> splitTargets(String originTargets)
    {
        ArrayList<String> result = new ArrayList<String>();
        String[] targets = originTargets.split(",");
        for (int i = 0, len = targets.length; i < len; i++)
        {
            if(factorType == 1 ){
                if (!TextUtils.isEmpty(targets[i]))
                {
                    result.add(targets[i]);
                }
                else{
                    L.info(TAG
                            + "  MultiFactorFragment -> phone is empty.");
                }
            } else{
                result.add(targets[i]);
            }
        }
        return result;
    }

    private void initView()
    {
        L.logWithLevel(3, TAG
                + "  MultiFactorFragment -> initView start");
        hintView = (TextView) rootView
                .findViewById(R.id.multifactor_telormail_hint_msg);
        reqFactorButton = (TextView) rootView
                .findViewById(R.id.multifactor_reqfactor_btn);
        notRegisterHintView = (TextView) rootView
                .findViewById(R.id.tv_not_register_hint);
        notRegisterHintView.setText(R.string.factor_attent);
        targetBox = (RelativeLayout) rootView.findViewById(R.id.multifactor_target_box);
        expandIcon = (ImageView) rootView.findViewById(R.id.phone_expand);

        // A static code needs no target and no request, so the box and button are hidden.
        // targetNumView is left unassigned here, and getHint's case 3 does not touch it.
        if (3 == factorType)
        {
            targetBox.setVisibility(View.GONE);
            reqFactorButton.setVisibility(View.GONE);
        }
        else
        {
            reqFactorButton.setVisibility(View.VISIBLE);
            reqFactorButton.setOnClickListener(clickListener);
            reqFactorButton.setText(getResources().getString(R.string.get_factor));
            targetNumView = (TextView) rootView.findViewById(R.id.multifactor_target_num);
            if(1 == factorType){
                // An empty phone list is only logged here; onCreateView then swaps in the empty
                // page.
                if (targetList.size() >= 1)
                {
                    // The masked form is for display only; requestFactorValue sends the raw number
                    // at selectedIndex.
                    currentTarget = maskedTargetList.get(0);
                    targetNumView.setText(currentTarget);

                    // The chooser and its expand icon are offered only when there is more than one
                    // number to pick from.
                    if (targetList.size() > 1)
                    {
                        expandIcon.setVisibility(View.VISIBLE);
                        targetBox.setOnClickListener(clickListener);
                    }
                }
                else
                {
                    L.info(TAG
                            + "  MultiFactorFragment -> phoneOrMailList is empty.");
                }
            }else{
                if (targetList.size() >= 1)
                {
                    currentTarget = targetList.get(0);
                    targetNumView.setText(currentTarget);
                }
                else
                {
                    L.info(TAG
                            + "  MultiFactorFragment -> phoneOrMailList is empty.");
                }
                // Mail targets are fixed, so the target text cannot be tapped.
                targetNumView.setClickable(false);
            }
        }

        factorEdit = (EditText) rootView.findViewById(R.id.multifactor_factor_et);
        commitButton = (Button) rootView.findViewById(R.id.multifactor_commit);
        commitButton.setOnClickListener(clickListener);
        lastFourNumEdit = (EditText) rootView.findViewById(R.id.phone_last_four_num_txt);


        // getHint changes the visibility of targetNumView and lastFourNumEdit, so it must run
        // after both are looked up.
        hintView.setText(getHint());
        L.logWithLevel(3, TAG
                + "  MultiFactorFragment -> initView end");
    }

    /**
     * Returns the instruction text for the current factor type and, as a side effect, hides the
     * last-four-digits field and shows the target for types 1 and 2.
     */
    private String getHint()
    {
        L.info(TAG
                + "  MultiFactorFragment -> getHint factorType:" + factorType);
        String hint = "";
        switch (factorType)
        {
            case 1:
                hint = getResources().getString(R.string.sms_factor_senttarget_hint);
                lastFourNumEdit.setVisibility(View.GONE);
                targetNumView.setVisibility(View.VISIBLE);

                break;
            case 2:
                hint = getResources().getString(R.string.email_factor_senttarget_hint);
                lastFourNumEdit.setVisibility(View.GONE);
                targetNumView.setVisibility(View.VISIBLE);
                break;
            case 3:
                hint = getResources().getString(R.string.static_factor_senttarget_hint);

                break;
            default:
                break;
        }
        return hint;
    }

    /**
     * Sends the entered code to the server off the UI thread. It maps the reply to the state
     * value, or -1 on an error code or parse failure, and onCodeResult acts on that value on the
     * UI thread.
     */
    class MyAsyncTask extends AsyncTask<String, Void, Integer>
    {
        int resultCode = -1;

        @Override
        protected Integer doInBackground(String... params)
        {
            return checkInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onResult(result);
        }

        protected void onResult(Integer result)
        {
            // AsyncTask's own onPostExecute does nothing, so this call only keeps the base-class
            // call order.
            super.onPostExecute(result);
            L.info(TAG
                    + "  MultiFactorFragment -> codeResult(result)" + result);
            onCodeResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress();
        }

        protected Integer checkInBackground(String... params)
        {
            // The task returns whatever resultCode the callback has set by the time
            // checkFactorValue returns. If the callback has not run by then, the initial -1 is
            // returned, which onCodeResult treats as a generic failure.
            loginManager.checkFactorValue(params[0], new CallBackInterface()
            {
                @Override
                public void onCallback(String param)
                {
                    L.info(TAG + "  MultiFactorFragment -> checkFactor callback param:" + param);
                    try
                    {
                        JSONObject json = new JSONObject(param);
                        String errorCode = json.getString("errorCode");
                        // Any non-"0" errorCode becomes -1 and falls to the generic check_failure
                        // message.
                        if (!"0".equals(errorCode))
                        {
                            resultCode = -1;
                        }
                        else
                        {
                            // The state field decides the outcome: 0 is success, 1 an expired
                            // code, 4 a network error, and any other value a generic failure.
                            resultCode = parseCheckState(param);
                        }
                    }
                    catch (JSONException e)
                    {
                        resultCode = -1;
                        L.logWithTag(1, TAG,
                                "  MultiFactorFragment -> checkFactorValue jsonexception.");
                    }
                }
            });
            return resultCode;
        }
    }

    /**
     * 解析校验结果报文中的state字段，解析失败时返回-1
     */
    private int parseCheckState(String param)
    {
        // Returns -1 when state is missing or is not an integer, so a malformed success reply
        // counts as a failed check.
        int resultCode = -1;
        try
        {
            JSONObject json = new JSONObject(param);
            resultCode = json.getInt("state");
            L.info(TAG
                    + "  MultiFactorFragment -> processingFactorCheckResult processingFactorCheckResult state:" + resultCode);
        }
        catch (JSONException e)
        {
            L.logWithTag(1, TAG,
                    "  MultiFactorFragment -> processingFactorCheckResult jsonexception.");
            resultCode = -1;
        }
        return resultCode;
    }

    /**
     * Hides the progress indicator and counts the failure. Failures 1 to 5 show msg as a toast;
     * the 6th (checkNum reaches 6) and every later one show a blocking dialog.
     */
    private void onCheckFail(String msg)
    {
        L.info(TAG
                + "  MultiFactorFragment -> checkFail checkNum:" + checkNum);
        dismissProgress();
        checkNum++;
        if (checkNum < 6)
        {
            widget.showToast(msg, 0);
        }
        else
        {
            L.info(TAG + "  MultiFactorFragment -> checkFail more time");
            // This local Widget shadows the field, so the dialog lives in its own instance apart
            // from the one showing progress.
            Widget widget = new Widget(getActivity());
            widget.buildButtonDialog(getString(R.string.facator_attention),
                    getString(R.string.factor_trytoomanytimes), null, getString(R.string.ok),
                    null);
            widget.setOnButtonClickedListener(new OnButtonClickedListener()
            {
                @Override
                public void onButtonClicked(int which)
                {
                    // The app exits only when the listener reports the neutral button.
                    if (DialogInterface.BUTTON_NEUTRAL == which)
                    {
                        AppUtil.getInstance().exitApp(getActivity());
                    }

                }
            });
            // Not cancelable, so Back cannot dismiss it; the button is the only way out.
            widget.setDialogCancelable(false);
            widget.showButtonDialog();

        }
    }

    /**
     * Builds the request for a new code and starts RequestFactorValueAsyncTask. The request button
     * stays disabled and grey until the countdown ends or onRequestResult or reGetCode enables it
     * again.
     */
    private void requestFactorValue()
    {
        L.info(TAG + "  MultiFactorFragment -> requestFactorValue factorType: " + factorType);
        reqFactorButton.setClickable(false);
        reqFactorButton.setTextColor(getResources().getColor(R.color.light_gray));

        JSONObject requestJson = new JSONObject();

        try
        {
            String mailAddress = SettingsBSImpl.getInstance().getMailServerSettings()
                    .getUserName();
            // The type is sent as a string. ugDeviceID is the device UID concatenated with the
            // mail user name, the same value checkFactor sends, so both requests name the same
            // device and account pair.
            requestJson.put("factorType", String.valueOf(factorType));
            if (1 == factorType)
            {
                // Only SMS sends a target. targetList is non-empty at this point because an empty
                // type-1 list shows the empty page, which has no request button.
                requestJson.put("phoneNumber", targetList.get(selectedIndex));
            }
            requestJson.put("messageUUID", "");
            // 对于平台来讲，表示ID
            requestJson.put("ugDeviceID",
                    AppUtil.getDeviceUid(getActivity()) + mailAddress);
        }
        catch (JSONException e)
        {
            // On a JSON error the partly filled object is still sent below.
            L.logWithLevel(1,
                    "  MultiFactorFragment --> requestFactorValue JSONException happened");
        }
        String params = requestJson.toString();
        L.info(TAG
                + "  MultiFactorFragment -> requestFactorValue send, selectedIndex: " + selectedIndex);
        new RequestFactorValueAsyncTask().execute(params);
    }

    /**
     * Asks the server to send a code. Result 0 means sent; 410 comes from responseCode 410 and 4
     * from state 4; 2 means the reply could not be parsed; any other error reply leaves -1.
     */
    class RequestFactorValueAsyncTask extends AsyncTask<String, Void, Integer>
    {

        int resultCode = -1;

        @Override
        protected Integer doInBackground(String... params)
        {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onResult(result);
        }

        protected void onResult(Integer result)
        {
            super.onPostExecute(result);
            L.info(TAG
                    + "  MultiFactorFragment -> onRequestFactorValueResult(result)" + result);
            onRequestResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress();
        }

        protected Integer requestInBackground(String... params)
        {
            loginManager.requestFactorValue(params[0], new CallBackInterface()
            {
                @Override
                public void onCallback(String param)
                {
                    L.info(TAG + "  MultiFactorFragment -> requestFactorValue callback param" + param);
                    try
                    {
                        JSONObject json = new JSONObject(param);
                        String errorCode = json.getString("errorCode");
                        if (!"0".equals(errorCode))
                        {
                            // responseCode is tested before state, so a reply carrying both 410
                            // and state 4 maps to 410.
                            if(json.has("responseCode") && 410 == json.getInt("responseCode")){
                                resultCode = 410;
                            } else if (json.has("state") && 4 == json.getInt("state")){
                                resultCode = 4;
                            }

                        }
                        else
                        {
                            resultCode = 0;
                        }
                    }
                    catch (JSONException e)
                    {
                        // Parse failure gets its own code so onRequestResult can enable the button
                        // again at once, without a toast.
                        resultCode = 2;
                    }
                }
            });
            return resultCode;
        }
    }

    /**
     * Runs on the UI thread from onPostExecute.
     */
    private void onRequestResult(int resultCode)
    {
        // Progress is hidden before the isAdded check, so it is dismissed even when the fragment
        // has been detached.
        dismissProgress();
        // The screen may have been left while the request ran.
        if (!isAdded())
        {
            return;
        }
        switch (resultCode)
        {
            case 0:
                if (countDownTimer == null)
                {
                    countDownTimer = new FactorCountDownTimer(COUNT_DOWN_TIME,
                            INTERVAL, reqFactorButton);
                }
                // The countdown keeps the button disabled; FactorCountDownTimer.onFinish is what
                // enables it again.
                countDownTimer.start();
                break;
            case 4:
                widget.showToastResource(R.string.get_factor_value_network_unreach,
                        0);
                reGetCode();
                break;
            case 410:
                widget.showToastResource(R.string.get_factor_value_outtime, 0);
                reGetCode();
                break;
            case 2:
                L.logWithTag(1, TAG, "  MultiFactorFragment -> requestFactorValue jsonexception.");
                // Unlike the other failures, this case enables the button immediately and shows no
                // toast.
                reqFactorButton.setClickable(true);
                int readableColor = getResources().getColor(R.color.req_factor_text);
                reqFactorButton.setTextColor(readableColor);
                break;
            // Also covers -1, an error reply with neither responseCode 410 nor state 4.
            default:
                widget.showToastResource(R.string.get_factor_value_failure, 0);
                reGetCode();
                break;
        }
    }

    private void reGetCode()
    {
        // This is only called from onRequestResult on the UI thread, so the Handler is bound to
        // the main looper and the Runnable can touch views.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The screen may have been left during the delay.
                if (!isAdded())
                {
                    return;
                }
                reqFactorButton.setClickable(true);
                int readableColor = getResources().getColor(R.color.req_factor_text);
                reqFactorButton.setTextColor(readableColor);
            }
        }, DELAY_MILLIS);
    }

    /**
     * Shows the seconds left on the request button and restores it when time runs out. Its strings
     * and colour are read in the constructor, which therefore needs an attached fragment;
     * onRequestResult ensures this through its isAdded check.
     */
    private class FactorCountDownTimer extends CountDownTimer
    {
        private TextView textView;

        private String getFactorText;

        private String reGetFactorText;

        private String secondText;

        private int highlightColor;

        public FactorCountDownTimer(long millisInFuture, long countDownInterval,
                TextView textView)
        {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
            this.getFactorText = getResources().getString(R.string.get_factor);
            this.reGetFactorText = getResources().getString(R.string.re_get_factor);
            this.secondText = getResources().getString(R.string.second);
            // 获取验证值高亮字体
            this.highlightColor = getResources().getColor(R.color.req_factor_text);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division rounds down: 42,700 ms left shows "42".
            textView.setText(reGetFactorText + "(" + millisUntilFinished / 1000
                    + ")" + secondText);
        }

        @Override
        public void onFinish()
        {
            L.info(TAG
                    + "  MultiFactorFragment -> CountDownTimer onFinish factorType:" + factorType);
            // Undoes the disabled, grey state set in requestFactorValue.
            textView.setClickable(true);
            textView.setTextColor(highlightColor);
            textView.setText(getFactorText);
        }
    }

    private void showProgress()
    {
        // Shows the shared widget's progress indicator with commitButton as its anchor view;
        // dismissProgress hides it again.
        widget.showMessage(commitButton, 2);
    }

    private void dismissProgress()
    {
        widget.hideMessage();
    }

    /**
     * Acts on the state from MyAsyncTask: 0 completes login, 1 reports an expired code, 4 a
     * network error, and any other value a generic failure. All failures go through onCheckFail
     * and count toward its limit.
     */
    private void onCodeResult(int result)
    {
        switch (result)
        {
            case 0:
                // Stops the countdown so it does not tick against a screen that is about to
                // finish.
                if(null != countDownTimer){
                    countDownTimer.cancel();
                }

                ((AnyMailApplication) getActivity().getApplicationContext())
                        .setRememberPassword(true);
                // The host activity's initScreenInfo decides the route: if true, the app policy
                // check runs before finishing; if false, the activity finishes at once and the
                // gateway authorization result is checked.
                if(((MultiFactorActivity) getActivity()).initScreenInfo()){
                    // The Integer argument is not read by CheckSuccess.
                    new CheckSuccess().execute(Integer.valueOf(1));
                }
                else{
                    getActivity().finish();
                    LoginManager.getInstance().checkGatewayAuthorizationResult();
                }

                break;
            case 1:
                onCheckFail(getResources().getString(R.string.factor_code_expired));
                break;
            case 4:
                onCheckFail(getResources().getString(R.string.check_failure_net_err));
                break;
            default:
                onCheckFail(getResources().getString(R.string.check_failure));
                break;
        }
    }

    /**
     * Rejects an empty code or one longer than 20 characters before any network call; that
     * rejection also increments checkNum.
     */
    private void checkFactor(String factorValue)
    {
        L.info(TAG
                + "  MultiFactorFragment -> checkFactor factorType:" + factorType);
        if (null == factorValue || factorValue.length() == 0
                || factorValue.length() > 20)
        {
            onCheckFail(getResources().getString(R.string.factor_cannot_null));
            return;
        }

        JSONObject json = new JSONObject();
        try
        {
            String userName = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
            json.put("factorType", String.valueOf(factorType));
            json.put("factorValue", factorValue);
            // Same device identifier as requestFactorValue sends.
            json.put("ugDeviceID", AppUtil.getDeviceUid(getActivity()) + userName);
        }
        catch (JSONException e)
        {
            L.logWithLevel(1,
                    "  MultiFactorFragment --> checkFactor JSONException happened");
        }
        String paramStr = json.toString();
        new MyAsyncTask().execute(paramStr);

    }

    /**
     * Lists the masked phone numbers for selection. The list always opens with the first entry
     * checked, and the picked index is applied to both target lists.
     */
    private void showTargetChooser() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // 设置大标题
        dialog.setTitle(getString(R.string.choose_phone_number));

        // 设置列表内容
        int size = maskedTargetList.size();
        String[] phoneArray = maskedTargetList.toArray(new String[size]);
        // Index 0 marks the first entry as checked when the dialog opens.
        dialog.setSingleChoiceItems(phoneArray, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Because maskedTargetList mirrors targetList, this index also selects the raw
                // number sent by requestFactorValue.
                selectedIndex = which;
                targetNumView.setText(maskedTargetList.get(which));
                // The box was made unclickable when the chooser opened, to stop a second dialog;
                // it is re-enabled when an item is picked or the chooser is cancelled.
                targetBox.setClickable(true);
                dialog.dismiss();
            }
        });
        // Without this, dismissing the dialog by Back or an outside tap would leave the box
        // unclickable.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                targetBox.setClickable(true);
            }
        });

        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * 完成后台校验后完成登录过程
     */
    class CheckSuccess extends AsyncTask<Integer, Void, Void>
    {

        @Override
        protected Void doInBackground(Integer... unused)
        {
            // Runs LoginManager.checkAppPolicy with the JNI bridge's start handler off the UI
            // thread; the host activity is finished afterwards on the UI thread.
            return exitToLoginPage(unused);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onExitFinished(result);
        }

        protected Void exitToLoginPage(Integer... unused)
        {
            L.info("UI_START" + "  MultiFactorActivity -> exitToGatewayLoginPage");

            MailJNIBridge bridge = ((AnyMailApplication) getActivity().getApplicationContext())
                    .getJniBridge();

            loginManager.checkAppPolicy(bridge.getStartHandler());
            return null;
        }

        protected void onExitFinished(Void result)
        {
            super.onPostExecute(result);
            getActivity().finish();

        }
    }

    /**
     * One listener serves the target box, the request button and the commit button, dispatching on
     * the view ID.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.multifactor_target_box:
                    L.infoWithTag(TAG, "  MultiFactorFragment -> click phoneNumber");
                    // Disabled before the dialog opens so a fast second tap cannot open another
                    // chooser.
                    targetBox.setClickable(false);
                    showTargetChooser();
                    break;
                case R.id.multifactor_reqfactor_btn:
                    L.infoWithTag(TAG, "  MultiFactorFragment -> click reqFactor");
                    // Shows progress at once on the tap; RequestFactorValueAsyncTask's
                    // onPreExecute calls showProgress again before the background work starts.
                    showProgress();
                    requestFactorValue();
                    break;
                case R.id.multifactor_commit:
                    L.infoWithTag(TAG, "  MultiFactorFragment -> click commit");
                    // The text is passed unchanged; checkFactor enforces the length limits.
                    String factorValue = factorEdit.getText().toString();
                    checkFactor(factorValue);
                    break;
                default:
                    break;
            }
        }
    };

}
