/*
 * Presents one verification page for each factor type requested in the launching intent's extras,
 * and lets the user give up verification. onCreate sets a static flag, parses the comma-separated
 * factor list, phone number and mail address, then builds a ViewPager whose adapter creates one
 * MultiFactorFragment per factor. Type 1 pages get the phone number and type 2 pages get the mail
 * address. The header back button and the hardware back key both open a confirmation dialog.
 * Confirming runs a task that disables auto-login, navigates to the gateway page and then finishes
 * the activity; onDestroy clears the static flag.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.fragment.MultiFactorFragment;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.view.PagerSlidingTabStrip;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.login.LoginParam;

import java.util.ArrayList;

public class MultiFactorActivity extends SuperActivity
{
    private LinearLayout backButton;
    
    private PagerSlidingTabStrip tabStrip;
    
    private ViewPager viewPager;
    
    private MultiFactorPagerAdapter pagerAdapter;
    
    private String phoneNumber; // 手机号码
    
    private String mailAddress; // 邮件地址
    
    private boolean firstLogin; // 是不是第一次登陆
    
    private final String logTag = "MultiFactorActivity -> "; // 日志标记
    
    /**
     * Static, so code without a reference to the activity can query it through
     * showProtocolChangedDialog; true from onCreate until onDestroy.
     */
    private static boolean multiFactorActive = false;
    
    /**
     * Starts empty so view setup still works when the intent has no extras: the pager then gets
     * zero pages and the tab strip is hidden.
     */
    private ArrayList<Integer> factorTypes = new ArrayList<Integer>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.logWithLevel(3, logTag + "MultiFactorActivity -> onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multifactor);
        setMultiFactorActive(true);
        // Must run before showWorkerWarmPoint, which reads factorTypes to decide tab visibility
        // and to build the pages.
        initAppNames();
        showWorkerWarmPoint();
    }
    
    @Override
    protected void onDestroy()
    {
        L.logWithLevel(3, logTag + "MultiFactorActivity -> onDestroy start");
        setMultiFactorActive(false);
        super.onDestroy();
    }
    
    /**
     * With no extras, every field keeps its default: firstLogin false, factorTypes empty, and
     * phone number and mail address null.
     */
    private void initAppNames()
    {
        Bundle bundle = getIntent().getExtras();
        if (null == bundle)
        {
            L.logWithLevel(3, logTag + "MultiFactorActivity -> initData bundle is null");
            return;
        }
        firstLogin = bundle.getBoolean("isFirstLogin", false);
        // Falls back to the empty string so getArrayFromStr always receives a non-null value, even
        // when the key is missing.
        String factorTypeStr = bundle.getString("factorType", "");
        L.info(logTag + "MultiFactorActivity -> initData factorTypeStr: " + factorTypeStr);
        factorTypes = getArrayFromStr(factorTypeStr);
        phoneNumber = bundle.getString("phoneNumber", "");
        mailAddress = bundle.getString("mailAddr", "");
    }
    
    /**
     * Keeps, in order, each comma-separated entry that parses as an int, and logs and drops the
     * rest. For example, "1,2" gives [1, 2] and "1,x" gives [1]. The empty string gives an empty
     * list, because splitting yields one empty entry that fails to parse. Duplicates are kept, so
     * "1,1" makes two pages, and " 2" fails because parseInt does not trim.
     */
    private ArrayList<Integer> getArrayFromStr(String factorTypeStr)
    {
        ArrayList<Integer> factorList = new ArrayList<Integer>();
        String[] strs = factorTypeStr.split(",");
        for (String tmp : strs)
        {
            try
            {
                factorList.add(Integer.parseInt(tmp));
            }
            catch (NumberFormatException e)
            {
                L.logWithTag(1, "UI_START", logTag + "getArrayFromStr NumberFormatException");
            }
        }
        return factorList;
    }
    
    private void showWorkerWarmPoint()
    {
        L.logWithLevel(3, logTag + "MultiFactorActivity -> initView start");
        backButton = (LinearLayout)findViewById(R.id.multifactor_back);
        backButton.setOnClickListener(backClickListener);
        viewPager = (ViewPager)findViewById(R.id.multifactor_vierpager);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.multifactor_tabs);
        // With zero or one factor there is nothing to switch between. The strip is still
        // configured and bound to the pager below.
        if (factorTypes.size() <= 1) // 设置验证码类型为1个，不显示tab页签
        {
            tabStrip.setVisibility(View.GONE);
        }
        tabStrip.setShouldExpand(false);
        tabStrip.setAllCaps(false);
        setupViewPager();
    }
    
    private void setupViewPager()
    {
        pagerAdapter = new MultiFactorPagerAdapter(getFragmentManager(), factorTypes);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 8 keeps up to eight pages on each side attached, so a list of up to nine
        // factors never destroys and recreates a page's fragment while swiping.
        viewPager.setOffscreenPageLimit(8);
        // Converts 4 dp to pixels for the current screen density; at a density of 2.0 this gives 8
        // px.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin); // 设置手动滑动两个tab标签的间距
        // Overrides the false set in showWorkerWarmPoint, so the tabs stretch across the strip
        // once it is bound.
        tabStrip.setShouldExpand(true);
        tabStrip.setShouldIndicator(false); // 不需要显示标签选中的下方的指示符
        tabStrip.setViewPager(viewPager);
    }
    
    // 显示返回对话框
    private void showQuitDialog()
    {
        final Widget widget = new Widget(MultiFactorActivity.this);
        widget.buildButtonDialog(getString(R.string.facator_attention),
                getString(R.string.giveup_and_quit_calibration),
                getString(R.string.cancel),
                null,
                getString(R.string.ok));
        widget.setOnButtonClickedListener(new OnButtonClickedListener()
        {
            
            @Override
            public void onButtonClicked(int buttonId)
            {
                // Id -1 dismisses the dialog and starts the exit task. Id -2 only dismisses it.
                // Any other id is ignored and leaves the dialog showing.
                switch (buttonId)
                {
                    case -1:
                    {
                        L.logTagged(logTag, "click the back btn.");
                        widget.hideButtonDialog();
                        // The work runs off the UI thread and the activity finishes in
                        // onPostExecute; the argument passed here is not read by doInBackground.
                        new MyAsyncTask().execute(1);
                    }
                        break;
                    case -2:
                    {
                        L.logTagged(logTag, "click the cancel btn.");
                        widget.hideButtonDialog();
                    }
                        break;
                    default:
                        break;
                }
            }
        });
        widget.showButtonDialog();
    }
    
    /**
     * Handles only the view with id multifactor_back, which showWorkerWarmPoint attaches this
     * listener to.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.multifactor_back: // 点击的是“返回”按钮
                {
                    L.logTagged(logTag, "click the go back btn.");
                    showQuitDialog();
                }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Back is consumed by returning true, so the activity does not close directly and the quit
     * dialog decides instead. Every other key is passed to the superclass and its result is
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retVal = true;
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            L.logTagged(logTag, logTag + "onKeyDown BACK");
            showQuitDialog();
        }
        else
        {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }
    
    /**
     * Returns the isFirstLogin extra read in initAppNames, which is false when the intent had no
     * extras.
     */
    public boolean initScreenInfo()
    {
        return firstLogin;
    }
    
    /**
     * True while an instance sits between onCreate and onDestroy, according to the static flag.
     */
    public static boolean showProtocolChangedDialog()
    {
        return multiFactorActive;
    }
    
    public static void setMultiFactorActive(boolean multiFactorActive)
    {
        MultiFactorActivity.multiFactorActive = multiFactorActive;
    }
    
    /**
     * Position i always shows factor type factorTypes.get(i). getCount returns the list size, so
     * every position used below is within the list.
     */
    private class MultiFactorPagerAdapter extends FragmentPagerAdapter
    {
        private ArrayList<Integer> factorTypes;
        
        public MultiFactorPagerAdapter(FragmentManager fm, ArrayList<Integer> typeList)
        {
            super(fm);
            factorTypes = typeList;
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
            String result = "";
            // Types 1, 2 and 3 pick their title strings. Any other type gets an empty title and an
            // error log, but its page is still created by getItem.
            switch (factorTypes.get(position))
            {
                case 1: // 短信验证码
                {
                    result = getResources().getString(R.string.sms_verification);
                }
                    break;
                case 2: // 邮件验证码
                {
                    result = getResources().getString(R.string.email_verification);
                }
                    break;
                case 3: // 静态验证码
                {
                    result = getResources().getString(R.string.static_code_verification);
                }
                    break;
                default:
                {
                    L.logWithTag(1, "UI_START", logTag + "pagerAdapter getPageTitle err");
                }
                    break;
            }
            return result;
        }
        
        @Override
        public Fragment getItem(int position)
        {
            int factorType = factorTypes.get(position);
            String address = getAddressForType(factorType);
            return MultiFactorFragment.newInstance(factorType, address);
        }
        
        @Override
        public int getCount()
        {
            int count = 0;
            if (null == factorTypes)
            {
                L.logWithTag(1, "UI_START", logTag + "pagerAdapter getCount typeList is null");
            }
            else
            {
                count = factorTypes.size();
            }
            return count;
        }
        
        /**
         * Only types 1 and 2 carry an address. Type 3 also takes the default branch, so it gets an
         * empty string and a log line, just as unknown types do.
         */
        private String getAddressForType(int factorType)
        {
            String address = "";
            switch (factorType)
            {
                case 1: // 短信验证码
                {
                    address = phoneNumber;
                }
                    break;
                case 2: // 邮件验证码
                {
                    address = mailAddress;
                }
                    break;
                default:
                {
                    L.logWithTag(1, "UI_START", logTag + "pagerAdapter getPageTitle err");
                }
                    break;
            }
            return address;
        }
    }
    
    /**
     * Disables auto-login through the bridge and asks LoginManager to go to the gateway page in
     * the background, then finishes the activity on the UI thread.
     */
    class MyAsyncTask extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected Void doInBackground(Integer... params)
        {
            L.info("UI_START  " + logTag + "exitToGatewayLoginPage");
            AnyMailApplication application = (AnyMailApplication)getApplication();
            MailJNIBridge jniBridge = application.getJniBridge();
            jniBridge.saveAutoLogin(LoginParam.AutoLoginType.auto_login_disable);
            LoginManager.getInstance().navigateToGatewayPage(MultiFactorActivity.this);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Finishing only after doInBackground returns keeps the activity alive while the
            // navigation that uses it as context is started.
            MultiFactorActivity.this.finish();
        }
    }
}
