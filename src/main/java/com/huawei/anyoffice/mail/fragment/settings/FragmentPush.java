/*
 * Shows the mail push settings screen: a slide switch for enabling push and a radio group for the
 * mail fetch interval, both filled from the common settings read through SettingsBSImpl. onCreate
 * reads the isPhoneOrPad argument, which setupViews (run from onCreateView) uses to decide whether
 * to show and wire the back row. Each user change is saved as a string key/value pair on its own
 * new SaveConfigThread, so the UI thread does not wait for the save.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.view.SlidButton;

public class FragmentPush extends Fragment {
    
    private View rootView;
    private SlidButton pushSwitch;
    private LinearLayout getBackLayout;
    private LinearLayout backLayout;
    private String pushEnableValue;
    private RadioGroup intervalGroup;
    private String fetchInterval;
    
    /**
     * Stays true when no argument is given, and in that case the back row is shown and wired to
     * pop the back stack.
     */
    private boolean isPhoneOrPad = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentPush -> onCreate start");
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("isPhoneOrPad")) {
            isPhoneOrPad = arguments.getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentPush -> onCreate end");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_push_data, container, false);
        // Setting any click listener, even null, makes the root clickable, so taps on empty areas
        // are consumed instead of reaching views behind this fragment.
        rootView.setOnClickListener(null);
        setupViews();
        return rootView;
    }
    
    private void setupViews() {
        getBackLayout = (LinearLayout)rootView.findViewById(R.id.get_back);
        backLayout = (LinearLayout)rootView.findViewById(R.id.back);
        if (isPhoneOrPad) {
            getBackLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getFragmentManager().popBackStack();
                }
            });
        }
        
        // 设置 switch的 OnChangeListener监听
        pushEnableValue = SettingsBSImpl.getInstance().getCommonSettings().getIsPushEnable();
        pushSwitch = (SlidButton)rootView.findViewById(R.id.id_sBtn_push);
        // The stored flag uses "1" and "0"; any other value, including null, shows the switch off.
        pushSwitch.checked = "1".equals(pushEnableValue);
        // The listener is attached only after checked is set, so the initial state cannot trigger
        // a save.
        pushSwitch.setOnChangedListener(new OnChangedListenerImplementation());
        
        // 设置收取频率
        fetchInterval = SettingsBSImpl.getInstance().getCommonSettings().getFetchMailInterval();
        intervalGroup = (RadioGroup)rootView.findViewById(R.id.rbgrp_push_inteval);
        
        // Example: a stored "15" selects rb_push_fminutes, while an unlisted number such as "10"
        // selects the manual button.
        int checkedId = checkedIdFromInterval(fetchInterval);
        RadioButton button = (RadioButton)rootView.findViewById(checkedId);
        // The button is checked before the group listener is attached, so this initial selection
        // is not saved as a change.
        button.setChecked(true);
        
        intervalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                L.logWithTag(Log.DEBUG, "FragmentPush -> ", "Button " + checkedId + " is checked");
                String key = "fetchMailInterval";
                
                String value = intervalFromCheckedId(checkedId);
                SaveConfigThread saveConfigThread = new SaveConfigThread();
                saveConfigThread.execute(key, value);
            }
        });
    }
    
    /**
     * Reverse of checkedIdFromInterval: returns the minutes as a string, with "0" for the manual
     * button or any unlisted id.
     */
    private String intervalFromCheckedId(int checkedId) {
        String interval = "0";
        switch (checkedId) {
            case R.id.rb_push_fiveminutes:
                interval = "5";
                break;
            
            case R.id.rb_push_fminutes:
                interval = "15";
                break;
            
            case R.id.rb_push_thrminutes:
                interval = "30";
                break;
            
            case R.id.rb_push_hour:
                interval = "60";
                break;
            
            default:
                interval = "0";
                break;
        }
        
        return interval;
    }
    
    /**
     * The interval must parse as an int, because Integer.parseInt throws NumberFormatException
     * otherwise; only 5, 15, 30 and 60 have their own buttons.
     */
    private int checkedIdFromInterval(String interval) {
        int checkedId = R.id.rb_push_manually;
        int time = Integer.parseInt(interval);
        switch (time) {
            case 5:
                checkedId = R.id.rb_push_fiveminutes;
                break;
            
            case 15:
                checkedId = R.id.rb_push_fminutes;
                break;
            
            case 30:
                checkedId = R.id.rb_push_thrminutes;
                break;
            
            case 60:
                checkedId = R.id.rb_push_hour;
                break;
            
            default:
                checkedId = R.id.rb_push_manually;
                break;
        }
        
        return checkedId;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        L.infoWithTag("UI_SETTINGS", "FragmentPush -> onDestroy end");
    }
    
    /**
     * Each save needs a new instance because a Thread can be started only once; execute sets key
     * and value before start so that run sees them.
     */
    private static class SaveConfigThread extends Thread {
        private String key;
        private String value;
        
        @Override
        public void run() {
            SettingsBSImpl.getInstance().saveKeyValue(key, value);
        }
        
        public void execute(String key, String value) {
            this.key = key;
            this.value = value;
            this.start();
        }
    }
    
    /**
     * Static, so it keeps no reference to the fragment; it only turns the switch state into "1" or
     * "0" and saves it under isPushEnable.
     */
    private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener {
        @Override
        public void onChanged(boolean CheckState) {
            L.logTagged("UI_SETTINGS", "FragmentPush -> isPushEnable checkState:" + CheckState);
            String value = "0";
            if (CheckState) {
                value = "1";
            }
            
            SaveConfigThread saveConfigThread = new SaveConfigThread();
            saveConfigThread.execute("isPushEnable", value);
        }
    }
}
