/*
 * Shows and edits reminder and notification settings: a send-success sound slider, three
 * mail-arrival checkboxes, three calendar checkboxes and three do-not-disturb radio buttons.
 * onCreateView inflates the layout. initView then reads the current values from the common
 * settings object of the SettingsBSImpl singleton, sets each control, and only after that attaches
 * listeners. Each user change is written straight back through saveKeyValue under
 * "sendSucSoundEn", "mailArrivalRmdMode", "dateRmdMode" or "doNotDisturbMode". Each mail or
 * calendar mode is one number built from its three boxes, so the fragment keeps boolean copies of
 * every box's state to rebuild that number whenever a single box changes.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.view.SlidButton;

/**
 * 提醒和通知设置fragment
 */
@SuppressWarnings("deprecation")
public class FragmentAlert extends Fragment {
    
    //邮件声音的状态
    private boolean emailRingChecked = false;
    
    //邮件通知的状态
    private boolean emailNotifyChecked = false;
    
    //邮件震动的状态
    private boolean emailQuiverChecked = false;
    
    //日程声音的状态
    private boolean calendarRingChecked = false;
    
    //日程通知的状态
    private boolean calendarNotifyChecked = false;
    
    //日程震动的状态
    private boolean calendarQuiverChecked = false;

    /**
     * Slider for the send-success sound. initView sets its public checked field from the stored
     * value before its listener is attached, so that initial value is not written back.
     */
    private SlidButton sendSuccessSoundButton;
    
    /**
     * Defaults to true, and onCreate replaces it with the "isPhoneOrPad" argument when that key is
     * present. When true, initView shows the back header and wires its back action.
     */
    private boolean isPhoneOrPad = true;
    
    /**
     * Assigned in onCreateView. Every findViewById in this class goes through it, so initView and
     * initDoNotDisturbRadios must only run after it is set.
     */
    private View rootView;
    
    /**
     * Made visible only when isPhoneOrPad is true; otherwise its visibility stays whatever the
     * layout gives it.
     */
    private LinearLayout remindBackLayout;
    
    /**
     * Gets a click listener only when isPhoneOrPad is true; that listener pops the activity's
     * fragment back stack.
     */
    private LinearLayout backLayout;
    /**
     * 勿扰模式 关闭
     */
    private RadioButton closeRadio;
    /**
     * 勿扰模式 夜间
     */
    private RadioButton nightRadio;
    /**
     * 勿扰模式 全天
     */
    private RadioButton allDayRadio;
    
    /*邮件 声音*/
    private CheckBox emailRingBox;
    
    /*邮件 通知*/
    private CheckBox emailNotifyBox;
    
    /*邮件 震动*/
    private CheckBox emailQuiverBox;
    
    /*日程 声音*/
    private CheckBox calendarRingBox;
    
    /*日程 通知*/
    private CheckBox calendarNotifyBox;

    /*日程 震动*/
    private CheckBox calendarQuiverBox;
    
    /**
     * Missing arguments or a missing key leave isPhoneOrPad at its default of true. The flag must
     * be read here, before onCreateView, because initView uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> onCreate start");
        if (getArguments() != null && getArguments().containsKey("isPhoneOrPad")) {
            isPhoneOrPad = getArguments().getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> onCreate end");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.settings_remind, container, false);
        //防止穿透事件
        rootView.setOnClickListener(null);
        // Must follow the inflate above, since initView looks up every control through rootView.
        initView();
        return rootView;
    }
    
    /**
     * 初始化组件
     */
    private void initView() {
        remindBackLayout = (LinearLayout)rootView.findViewById(R.id.remind_back);
        backLayout = (LinearLayout)rootView.findViewById(R.id.back);
        if (isPhoneOrPad) {
            remindBackLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the top back-stack entry of the activity's fragment manager, which
                    // returns from this screen when it was added with a back-stack entry.
                    getActivity().getFragmentManager().popBackStack();
                }
            });
        }
        sendSuccessSoundButton = (SlidButton)rootView.findViewById(R.id.remind_sendsuccess_sound);
        emailRingBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox1);
        emailNotifyBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox2);
        emailQuiverBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox3);
        calendarRingBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox4);
        calendarNotifyBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox5);
        calendarQuiverBox = (CheckBox)rootView.findViewById(R.id.id_text_cbox6);
        // The send-sound value and both reminder modes are all read from this single settings
        // object.
        SettingsCommonBD bdCommon = SettingsBSImpl.getInstance().getCommonSettings();
        String checkState = bdCommon.getSendSucSoundEn();
        // 获取设置界面json中的“发送成功后播放提示音”的键值，若该键值不存在，则默认值是1
        if ("1".equals(TextUtils.isEmpty(checkState) ? "1" : checkState)) {
            sendSuccessSoundButton.checked = true;
        } else {
            sendSuccessSoundButton.checked = false;
        }        
        
        String mailArrivalRmdMode = bdCommon.getMailArrivalRmdMode();
        // A null mail mode becomes 0, which clears all three mail boxes. A non-numeric string
        // makes Integer.parseInt throw NumberFormatException, which nothing here catches.
        int mailMode = mailArrivalRmdMode != null ? Integer.parseInt(mailArrivalRmdMode) : 0;
        L.logTagged("UI_SETTINGS", "FragmentAlert -> -->mailArrivalRmdMode" + mailArrivalRmdMode);
        // The values the update methods write are 15 plus 16 for notify, 32 for ring and 64 for
        // vibrate. For example, 111 = 15 + 32 + 64 checks ring and vibrate and leaves notify
        // clear. Values 0 to 3 are also read: 1 is ring, 2 is vibrate, 3 is both, and none of them
        // sets notify.
        switch (mailMode) {
            case 0:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(false);
                break;
            case 1:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(false);
                break;
            case 2:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(true);
                break;
            case 3:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(true);
                break;
            case 15:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(false);
                break;
            case 31:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(true);
                emailQuiverBox.setChecked(false);
                break;
            case 47:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(false);
                break;
            case 63:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(true);
                emailQuiverBox.setChecked(false);
                break;
            case 79:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(true);
                break;
            case 95:
                emailRingBox.setChecked(false);
                emailNotifyBox.setChecked(true);
                emailQuiverBox.setChecked(true);
                break;
            case 111:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(false);
                emailQuiverBox.setChecked(true);
                break;
            case 127:
                emailRingBox.setChecked(true);
                emailNotifyBox.setChecked(true);
                emailQuiverBox.setChecked(true);
                break;
            // Any unlisted value leaves the three boxes as the layout inflated them, and
            // initListeners later caches whatever state that is.
            default:
                L.infoWithTag("UI_SETTINGS", "FragmentAlert ->  initView eml default");
                break;
        }
        String dateRmdMode = bdCommon.getDateRmdMode();
        L.logTagged("UI_SETTINGS", "FragmentAlert -> -->mailArrivalRmdMode" + dateRmdMode);
        // Reuses mailMode for the calendar value. Here null defaults to 15 instead of 0, but both
        // clear every box, and the same parseInt exception applies.
        mailMode = dateRmdMode != null ? Integer.parseInt(dateRmdMode) : 15;
        // Uses the same value-to-box table as the mail switch, applied to the calendar boxes.
        switch (mailMode) {
            case 0:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(false);
                break;
            case 1:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(false);
                break;
            case 2:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(true);
                break;
            case 3:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(true);
                break;
            case 15:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(false);
                break;
            case 31:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(true);
                calendarQuiverBox.setChecked(false);
                break;
            case 47:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(false);
                break;
            case 63:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(true);
                calendarQuiverBox.setChecked(false);
                break;
            case 79:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(true);
                break;
            case 95:
                calendarRingBox.setChecked(false);
                calendarNotifyBox.setChecked(true);
                calendarQuiverBox.setChecked(true);
                break;
            case 111:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(false);
                calendarQuiverBox.setChecked(true);
                break;
            case 127:
                calendarRingBox.setChecked(true);
                calendarNotifyBox.setChecked(true);
                calendarQuiverBox.setChecked(true);
                break;
            // As with mail, an unlisted value leaves the calendar boxes as inflated.
            default:
                L.infoWithTag("UI_SETTINGS", "FragmentAlert ->  initView calendar default");
                break;
        }
        // This order matters. The boxes are set above before initListeners attaches any listener,
        // so none of those setChecked calls triggers a save.
        initDoNotDisturbRadios();
        initListeners();
    }

    private void initDoNotDisturbRadios() {
        closeRadio = ((RadioButton) rootView.findViewById(R.id.rb_close));
        nightRadio = ((RadioButton) rootView.findViewById(R.id.rb_night));
        allDayRadio = ((RadioButton) rootView.findViewById(R.id.rb_allday));
        String mode =  SettingsBSImpl.getInstance().
                getCommonSettings().getDoNotDisturbMode();
        // A missing mode is treated as "0", which checks only the close radio. Any value other
        // than "0", "1" or "2" leaves the radios as the layout set them.
        if (mode == null) {
            mode = "0";
        }
        if ("0".equals(mode)) {
            allDayRadio.setChecked(false);
            nightRadio.setChecked(false);
            closeRadio.setChecked(true);
        } else if ("1".equals(mode)) {
            allDayRadio.setChecked(false);
            nightRadio.setChecked(true);
            closeRadio.setChecked(false);
        } else if("2".equals(mode)) {
            allDayRadio.setChecked(true);
            nightRadio.setChecked(false);
            closeRadio.setChecked(false);
        }
        // Listeners are attached only after the initial checks, so setting up the screen writes
        // nothing back.
        allDayRadio.setOnCheckedChangeListener(doNotDisturbListener);
        nightRadio.setOnCheckedChangeListener(doNotDisturbListener);
        closeRadio.setOnCheckedChangeListener(doNotDisturbListener);
    }
    
    private void initListeners() {
        // Caches each box's state after initView has set it and before the listener goes on. From
        // then on the update methods keep each flag in step with its box, and they read these
        // flags to build the stored number.
        calendarRingChecked = calendarRingBox.isChecked();
        calendarNotifyChecked = calendarNotifyBox.isChecked();
        calendarQuiverChecked = calendarQuiverBox.isChecked();
        calendarRingBox.setOnCheckedChangeListener(calendarListener);
        calendarNotifyBox.setOnCheckedChangeListener(calendarListener);
        calendarQuiverBox.setOnCheckedChangeListener(calendarListener);
        
        emailRingChecked = emailRingBox.isChecked();
        emailNotifyChecked = emailNotifyBox.isChecked();
        emailQuiverChecked = emailQuiverBox.isChecked();
        emailRingBox.setOnCheckedChangeListener(emailListener);
        emailNotifyBox.setOnCheckedChangeListener(emailListener);
        emailQuiverBox.setOnCheckedChangeListener(emailListener);
        
        // The slider calls onChanged with its new state each time the user toggles it.
        sendSuccessSoundButton.setOnChangedListener(new OnChangedListenerImplementation());
    }
    
    /**
     * Static nested class, so it holds no reference to the fragment. It writes "1" for on and "0"
     * for off, matching the rule initView uses when reading the value.
     */
    private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener {
        @Override
        public void onChanged(boolean checkState) {
            if (checkState) {
                SettingsBSImpl.getInstance().saveKeyValue("sendSucSoundEn", "1");
            } else {
                SettingsBSImpl.getInstance().saveKeyValue("sendSucSoundEn", "0");
            }
        }
    }
    
    /**
     * Acts only when a radio becomes checked. It clears the other two and stores "2" for all day,
     * "1" for night or "0" for close. The setChecked(false) calls fire this listener again with
     * isChecked false, which is ignored. setChecked(true) on the radio that is already checked
     * fires nothing, because CompoundButton only notifies on a real change, so the calls do not
     * loop.
     */
    private CompoundButton.OnCheckedChangeListener doNotDisturbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                if (buttonView == allDayRadio) {
                    allDayRadio.setChecked(true);
                    nightRadio.setChecked(false);
                    closeRadio.setChecked(false);
                    SettingsBSImpl.getInstance().saveKeyValue("doNotDisturbMode", "2");
                }
                if (buttonView == nightRadio) {
                    allDayRadio.setChecked(false);
                    nightRadio.setChecked(true);
                    closeRadio.setChecked(false);
                    SettingsBSImpl.getInstance().saveKeyValue("doNotDisturbMode", "1");
                }
                if (buttonView == closeRadio) {
                    allDayRadio.setChecked(false);
                    nightRadio.setChecked(false);
                    closeRadio.setChecked(true);
                    SettingsBSImpl.getInstance().saveKeyValue("doNotDisturbMode", "0");
                }
            }
        }
    };
    
    /**
     * Routes each change by comparing the button's identity with the three mail boxes; any other
     * button is ignored.
     */
    private CompoundButton.OnCheckedChangeListener emailListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == emailRingBox) {
                updateEmailRingMode(isChecked);
            } else if (buttonView == emailNotifyBox) {
                updateEmailNotifyMode(isChecked);
            } else if (buttonView == emailQuiverBox) {
                updateEmailQuiverMode(isChecked);
            }
            
        }
    };

    /**
     * Stores the ring box's new state, then picks one of four codes from the cached notify and
     * vibrate flags. The four branches cover every combination, so each call saves exactly once.
     * Example: ring turned on with notify on and vibrate off gives 15 + 32 + 16 = 63.
     */
    private void  updateEmailRingMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> EmailRing isChecked" + isChecked);
        if (isChecked) {
            emailRingChecked = true;
            if (!emailNotifyChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "47");
            } else if (emailNotifyChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "63");
            } else if (!emailNotifyChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "111");
            } else if (emailNotifyChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "127");
            }
        } else {
            emailRingChecked = false;
            if (!emailNotifyChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "15");
            } else if (emailNotifyChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "31");
            } else if (!emailNotifyChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "79");
            } else if (emailNotifyChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "95");
            }
        }
    }
    
    /**
     * Same scheme as the ring method, with notify as the changed box. Example: notify turned off
     * while ring and vibrate stay on gives 15 + 32 + 64 = 111.
     */
    private void  updateEmailNotifyMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> EmailNotify isChecked" + isChecked);
        if (isChecked) {
            emailNotifyChecked = true;
            if (!emailRingChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "31");
            } else if (emailRingChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "63");
            } else if (!emailRingChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "95");
            } else if (emailRingChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "127");
            }
            
        } else {
            emailNotifyChecked = false;
            if (!emailRingChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "15");
            } else if (emailRingChecked && !emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "47");
            } else if (!emailRingChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "79");
            } else if (emailRingChecked && emailQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "111");
            }
        }
    }
    
    /**
     * Same scheme, with vibrate as the changed box. Example: vibrate turned on with only notify on
     * gives 15 + 16 + 64 = 95.
     */
    private void  updateEmailQuiverMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> EmailQuiver isChecked" + isChecked);
        if (isChecked) {
            emailQuiverChecked = true;
            if (!emailRingChecked && !emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "79");
            } else if (emailRingChecked && !emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "111");
            } else if (!emailRingChecked && emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "95");
            } else if (emailRingChecked && emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "127");
            }
            
        } else {
            emailQuiverChecked = false;
            if (!emailRingChecked && !emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "15");
            } else if (emailRingChecked && !emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "47");
            } else if (!emailRingChecked && emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "31");
            } else if (emailRingChecked && emailNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("mailArrivalRmdMode", "63");
            }
        }
    }
    
    /**
     * Calendar version of emailListener. It dispatches by box identity to the three calendar
     * update methods, which write "dateRmdMode".
     */
    private CompoundButton.OnCheckedChangeListener calendarListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == calendarRingBox) {
                updateCalendarRingMode(isChecked);
            } else if (buttonView == calendarNotifyBox) {
                updateCalendarNotifyMode(isChecked);
            } else if (buttonView == calendarQuiverBox) {
                updateCalendarQuiverMode(isChecked);
            }
        }
    };
    
    /**
     * Saves "dateRmdMode" from the ring box's new state and the cached notify and vibrate flags.
     * Example: ring turned off with nothing else on gives the bare 15.
     */
    private void updateCalendarRingMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> CalendarRing isChecked" + isChecked);
        if (isChecked) {
            calendarRingChecked = true;
            if (!calendarNotifyChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "47");
            } else if (calendarNotifyChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "63");
            } else if (!calendarNotifyChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "111");
            } else if (calendarNotifyChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "127");
            }
        } else {
            calendarRingChecked = false;
            if (!calendarNotifyChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "15");
            } else if (calendarNotifyChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "31");
            } else if (!calendarNotifyChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "79");
            } else if (calendarNotifyChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "95");
            }
        }
    }
    
    /**
     * Changes the cached calendar notify flag, then saves the code for the new combination.
     * Example: notify turned on with ring off and vibrate on gives 15 + 16 + 64 = 95.
     */
    private void updateCalendarNotifyMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> CalendarNotify isChecked" + isChecked);
        if (isChecked) {
            calendarNotifyChecked = true;
            if (!calendarRingChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "31");
            } else if (calendarRingChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "63");
            } else if (!calendarRingChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "95");
            } else if (calendarRingChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "127");
            }
        } else {
            calendarNotifyChecked = false;
            if (!calendarRingChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "15");
            } else if (calendarRingChecked && !calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "47");
            } else if (!calendarRingChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "79");
            } else if (calendarRingChecked && calendarQuiverChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "111");
            }
        }
    }
    
    /**
     * Changes the cached calendar vibrate flag, then saves the code for the new combination.
     * Example: vibrate turned off with ring and notify on gives 15 + 32 + 16 = 63.
     */
    private void updateCalendarQuiverMode(final boolean isChecked) {
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> CalendarQuiver isChecked" + isChecked);
        if (isChecked) {
            calendarQuiverChecked = true;
            if (!calendarRingChecked && !calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "79");
            } else if (calendarRingChecked && !calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "111");
            } else if (!calendarRingChecked && calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "95");
            } else if (calendarRingChecked && calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "127");
            }
        } else {
            calendarQuiverChecked = false;
            if (!calendarRingChecked && !calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "15");
            } else if (calendarRingChecked && !calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "47");
            } else if (!calendarRingChecked && calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "31");
            } else if (calendarRingChecked && calendarNotifyChecked) {
                SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "63");
            }
        }
    }

    /**
     * Only logs after the framework teardown. Every change was already saved when it was made, so
     * nothing is flushed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        L.infoWithTag("UI_SETTINGS", "FragmentAlert -> onDestroy end");
    }
}
