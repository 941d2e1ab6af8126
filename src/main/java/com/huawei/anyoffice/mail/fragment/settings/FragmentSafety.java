/*
 * Shows the security settings screen, where a slide switch turns the stored isSimplePWDEnable flag
 * on or off and the id_gesturepwd row is visible only while it is on. onCreate reads the
 * isPhoneOrPad argument, and setupViews, run from onCreateView, uses it to show and wire the back
 * row. It then sets the switch and the row visibility from the stored value. Switch changes save
 * "1" or "0" through SettingsBSImpl inside the listener and update the row visibility to match.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.view.SlidButton;

public class FragmentSafety extends Fragment {
    
    private View rootView;
    private LinearLayout back;
    private LinearLayout passcodeBack;
    private LinearLayout id_gesturepwd;
    private SlidButton passwordSlidBtn;
    private String gesturePwdEnableValue;
    
    private boolean isPhoneOrPad = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.infoWithTag("UI_SETTINGS", "FragmentSafety -> onCreate start");
        // Expects an arguments Bundle to be set; isPhoneOrPad keeps its default true when the key
        // is absent.
        if (getArguments().containsKey("isPhoneOrPad")) {
            isPhoneOrPad = getArguments().getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentSafety -> onCreate end");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_passcode, container, false);
        //  禁止屏幕穿透:
        rootView.setOnClickListener(null);
        setupViews();
        return rootView;
    }
    
    private void setupViews() {
        passcodeBack = (LinearLayout)rootView.findViewById(R.id.passcode_back);
        back = (LinearLayout)rootView.findViewById(R.id.back);
        // 绑定手势密码的OnClick   
        id_gesturepwd = (LinearLayout)rootView.findViewById(R.id.id_gesturepwd);
        //注册控件监听器 
        id_gesturepwd.setOnClickListener(new OnClickListenerImplementation());
        // When false, the back row keeps its layout visibility and no back handler is attached.
        if (isPhoneOrPad) {
            passcodeBack.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    L.logTagged("UI_SETTINGS", "FragmentSafety -> back");
                    getActivity().getFragmentManager().popBackStack();
                }
            });
        }
        
        gesturePwdEnableValue = SettingsBSImpl.getInstance().getCommonSettings().getIsSimplePWDEnable();
        passwordSlidBtn = (SlidButton)rootView.findViewById(R.id.id_sBtn_password);
        // Only the exact string "1" counts as enabled; null or any other value shows the switch
        // off and hides the row.
        if ("1".equals(gesturePwdEnableValue)) {
            passwordSlidBtn.checked = true;
            id_gesturepwd.setVisibility(View.VISIBLE);
        } else {
            passwordSlidBtn.checked = false;
            id_gesturepwd.setVisibility(View.INVISIBLE);//在没有打开手势密码，View的可见性被设置为不可见
        }
        
        // Attached after the initial checked state and visibility are set, so only later changes
        // reach it; each change is saved on the calling thread before the row visibility is
        // updated.
        passwordSlidBtn.setOnChangedListener(new SlidButton.OnChangedListener() {
            @Override
            public void onChanged(boolean CheckState) {
                if (CheckState) {
                    L.logTagged("UI_SETTINGS", "FragmentSafety -> open The GuesturePassword");
                    
                    //把密保手势设置成开启
                    SettingsBSImpl.getInstance().saveKeyValue("isSimplePWDEnable", "1");
                    
                    id_gesturepwd.setVisibility(View.VISIBLE);
                } else {
                    L.logTagged("UI_SETTINGS", "FragmentSafety -> Close The GuesturePassword");
                    
                    //把密保手势设置成关闭
                    SettingsBSImpl.getInstance().saveKeyValue("isSimplePWDEnable", "0");
                    // INVISIBLE keeps the row's layout space, so the items below do not move when
                    // the switch is toggled.
                    id_gesturepwd.setVisibility(View.INVISIBLE);
                    
                }
            }
        });
    }
    
    @Override
    public void onDestroy() {
        L.infoWithTag("UI_SETTINGS", "FragmentSafety -> onDestroy");
        super.onDestroy();
    }
    
    private static class OnClickListenerImplementation implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 点击时不做任何处理
        }
    }
    
}
