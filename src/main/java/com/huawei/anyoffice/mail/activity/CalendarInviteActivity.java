/*
 * Edits the list of meeting invitees as capsules inside a WriteCapsuleContainer, starting from
 * persons passed in by the add-schedule screen. The starting persons are turned into ContactBD
 * entries. setContacts rebuilds the capsules from that list, both at start and when
 * ContactSelectActivity returns a new selection. On leaving, the valid capsules are compared with
 * the starting list, and a save, discard or cancel dialog appears when they differ; saving writes
 * the persons back into the launching intent as the result. A global layout listener shows a
 * spacer view while the soft keyboard is open, then hides it and scrolls to the top.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.view.ReadCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsuleContainer;
import com.huawei.anyoffice.mail.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历邀请界面
 * 
 */
public class CalendarInviteActivity extends SuperActivity implements View.OnClickListener {

    /**
     * headCancelLL
     */
    private LinearLayout cancelLayout;

    /**
     * 邀请主体父布局
     */
    private LinearLayout inviteRootLayout;

    /**
     * 界面标题
     */
    private TextView titleText;

    /**
     * headFinishLL
     */
    private LinearLayout finishLayout;

    /**
     * 收件人Capsule父布局
     */
    private LinearLayout capsuleContainerLayout;

    // 添加联系人按钮
    private ImageView addContactImage;

    // "收件人"文本与Capsule容器分割线
    private View toDivider;

    /**
     * The list setContacts builds capsules from; onActivityResult replaces it wholesale.
     */
    private ArrayList<ContactBD> contacts = new ArrayList<ContactBD>();
    
    /**
     * The current selection, re-read from the valid capsules in hasChanges and on Finish before
     * being returned.
     */
    private ArrayList<PersonBD> selectedPersons = new ArrayList<PersonBD>();
    
    /**
     * Holds one ReadCapsule per contact followed by inputCapsule, which setContacts always re-adds
     * last.
     */
    private WriteCapsuleContainer capsuleContainer;
    
    /**
     * Free-text entry capsule, kept as the last child of the container.
     */
    private WriteCapsule inputCapsule;

    /**
     * The launching intent, reused as the result data in initScreenInfo.
     */
    private Intent intent;
    
    private Widget saveScheduleDialog;
    
    /**
     * Starting list for hasChanges. hasChanges and Finish assign new lists to selectedPersons, so
     * this keeps pointing at the list from onCreate.
     */
    private ArrayList<PersonBD> originalPersons =  new ArrayList<PersonBD>();
    
    private View rootLayout;
    
    /**
     * Created on the first keyboard show, then only toggled between VISIBLE and GONE.
     */
    private View keyboardSpacer = null;
    
    private View capLayout;
    
    /**
     * Height of capLayout, measured at window focus. It stays 0 until then, which makes the spacer
     * as tall as the screen minus the 48 dp bar.
     */
    private int capLayoutHeight = 0;
    
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1.调用父类的onCreate方法 2.设置该Activity加载的布局 3.获取已选择的参会人
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity ->  onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_invite);
        this.intent = getIntent();
        if (intent != null) {
        	// Persons are read only when "from" is FROM_CALENDAR_ADD_SCHEDULE_ACTIVITY. Otherwise
        	// the empty list from the field initializer is kept.
        	if (intent.getIntExtra("from", -1) == Constant.FROM_CALENDAR_ADD_SCHEDULE_ACTIVITY) {
        		// Unchecked cast of the Serializable extra, replacing the default empty list.
        		this.selectedPersons = (ArrayList<PersonBD>) intent.getSerializableExtra("selectedPerson");
            }
            // Same list object, so the two start out equal.
            this.originalPersons = this.selectedPersons;
            // 3.创建一个保存日历Dialog
            this.saveScheduleDialog = new Widget(this);
            // 1.初始化布局组件
            showProtocolChangedDialog();
            // 2.初始化布局中的TextView标签，给按钮添加监听器
            initAppNames();
            // 3.显示已选联系人
            showWorkerWarmPoint();
        }
    }

    /** 
     * 1.初始化布局组件
     */
    private void showProtocolChangedDialog() {
        this.cancelLayout = (LinearLayout)findViewById(R.id.schedule_cancel);
        this.inviteRootLayout = (LinearLayout)findViewById(R.id.schedule_invite_rootll);
        this.titleText = (TextView)findViewById(R.id.schedule_bar_title);
        this.finishLayout = (LinearLayout)findViewById(R.id.schedule_finish);
        this.capsuleContainerLayout = (LinearLayout)findViewById(R.id.to_capsule_container);
        this.addContactImage = (ImageView)findViewById(R.id.to_img);
        this.toDivider = this.findViewById(R.id.to_divider);
        this.rootLayout = (RelativeLayout)this.findViewById(R.id.root_layout);
        this.capLayout = (LinearLayout)this.findViewById(R.id.cap_layout);
        this.scrollView = (ScrollView)this.findViewById(R.id.scrollview);
    }
    /** 
     * 2.初始化布局中的TextView标签，给按钮添加监听器
     */
    private void initAppNames() {
        // 1.给控件headBackLL添加监听器
        // 2.给控件headFinishLL添加监听器
        // 3.给控件schedule_invite_rootLL添加监听器
        // 4.给addContactImage添加监听器
        // 5.设置界面Title信息
        // 6.显示输入框和新建capsuleContainer
        this.cancelLayout.setOnClickListener(this);
        this.finishLayout.setOnClickListener(this);
        this.inviteRootLayout.setOnClickListener(this);
        this.addContactImage.setOnClickListener(this);
        this.titleText.setText(R.string.invite);
        
        // A null or empty selection builds an empty container; otherwise the persons are passed to
        // it too.
        if (selectedPersons == null || selectedPersons.size() == 0) {
            this.capsuleContainer = new WriteCapsuleContainer(this, addContactImage, toDivider);
        } else {
            this.capsuleContainer = new WriteCapsuleContainer(this, addContactImage, toDivider, selectedPersons);
        }
        // Sized from MailMainActivity's screen width.
        this.inputCapsule = new WriteCapsule(this, MailMainActivity.getSCREEN_WIDTH());
        inputCapsule.setHint(getResources().getString(R.string.recipients));
        inputCapsule.setHintTextColor(getResources().getColor(R.color.input_hint));
        this.capsuleContainer.addView(inputCapsule);
        this.capsuleContainerLayout.addView(capsuleContainer);
        // Compares the root view height with the visible window frame, treating a gap over 100 px
        // as an open keyboard. E.g. root 1920 with the frame from 0 to 1100 gives 820, so the
        // spacer shows. With the frame from 0 to 1920 the gap is 0, so it hides.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> rootLayout Changed");
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight =
                    rootLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom - r.top);

                L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> -->" + heightDifference);

                if (heightDifference > 100) {

                    showKeyboardSpacer();

                } else {

                    hideKeyboardSpacer();

                }
            }
        });
        // With no starting persons, contacts stays empty and setContacts later leaves only the
        // input capsule.
        if (selectedPersons == null || selectedPersons.size() == 0) {
            return;
        }
        // Each person becomes a contact with its display name and address, the form setContacts
        // reads.
        for (PersonBD person : selectedPersons) {
            ContactBD contact = new ContactBD();
            contact.setName(person.getDisplayName());
            contact.setEmail(person.getAddress());
            contacts.add(contact);
        } 
    }
    
    /** 
     * 3.显示已选联系人
     */
    private void showWorkerWarmPoint() {
        // 1.设置新邀请到的人信息
        if (contacts == null) {
            // Reached when onActivityResult got no "selectedContacts" extra; the capsules then
            // stay as they are.
            return;
        }
        setContacts(capsuleContainer, contacts);
    }
    @Override
    public void onClick(View v) {
        //1.如果点击headBackLL，隐藏键盘并且finishActivitu 
        if (v == this.cancelLayout) {
            L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> click headBackLL");
            hideSoftInput();
            // Unsaved changes open the save dialog; otherwise the screen closes without setting a
            // result.
            if (hasChanges()) {
                showSaveScheduleDialog();           
            } else {
                finish();
            }
            // 2.如果点击headFinishLL，隐藏键盘并且点击完成
        } else if (v == this.finishLayout) {
            L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> click Finish");
            hideSoftInput();
            // Only valid capsules, those whose address contains '@', become persons.
            selectedPersons = getPersonsFromCapsules(capsuleContainer);
            initScreenInfo();
            // 3.如果点击schedule_invite_rootLL，隐藏键盘
        } else if (v == this.inviteRootLayout) {
            L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> click schedule_invite_rootLL");
            hideSoftInput();
            // 4.如果点击mAddContactImg，清空焦点，进入选择联系人准备
        } else if (v == this.addContactImage) {
            L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> click mAddContactImg");
            hideSoftInput();
            this.inputCapsule.clearFocus();
            this.inputCapsule.requestFocus();
            Intent i = new Intent(this, ContactSelectActivity.class);
            // The current valid persons are passed so the selection screen starts from them, with
            // "from" set to 3.
            i.putExtra("contacts", getPersonsFromCapsules(capsuleContainer));
            i.putExtra("from", 3);
            // The request code must match the check in onActivityResult.
            startActivityForResult(i, Constant.CALENDAR_INVITE_REQUESTCODE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and other request codes leave the capsules unchanged.
        L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> onActivityResult");
        // The returned contacts replace the previous list completely and the
        // capsules are rebuilt from it.
        if (requestCode == Constant.CALENDAR_INVITE_REQUESTCODE && resultCode == RESULT_OK) {
            this.inputCapsule.requestFocus();
            this.contacts = (ArrayList<ContactBD>)intent.getSerializableExtra("selectedContacts");
            showWorkerWarmPoint();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event of a press counts, so holding back does not reopen the dialog.
        // The key is consumed in both branches.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> press KEYCODE_BACK");
            if (hasChanges()) {
                showSaveScheduleDialog();           
            } else {
                finish();
            }
            // Consumed, so the key does not close the screen behind the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * As a side effect, rebuilds selectedPersons from the capsules. List.equals then compares
     * sizes and each pair of elements in order through PersonBD.equals.
     */
    private boolean hasChanges() {
        selectedPersons = getPersonsFromCapsules(capsuleContainer);
        if (originalPersons.equals(selectedPersons)) {
            return false;
        }
        return true;
    }
    /**
     * 返回已选参会人并结束界面
    */
    public void initScreenInfo() {
        // The launching intent is reused as result data, so its original extras go back along with
        // the selected persons under CALENDAR_INVITE_RESULTCODE.
        intent.putExtra("selectedPerson", selectedPersons);
        // The result code is CALENDAR_INVITE_RESULTCODE, not RESULT_OK, so the caller must test
        // for that constant.
        setResult(Constant.CALENDAR_INVITE_RESULTCODE, intent);
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity ->  finish");
        finish();
    }
    
    /**
     * The positive button returns the selection and neutral finishes without a result. Negative
     * only logs and keeps the screen open.
     */
    private void showSaveScheduleDialog() {
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity -> showSaveScheduleDialog");
        // 1.Dialog选择保存
        // 2.Dialog选择取消
        // 3.Dialog选择不保存
        saveScheduleDialog.buildButtonDialog("", getResources().getString(R.string.save_schedule_attendee), getResources().getString(R.string.cancel), getResources().getString(R.string.discard), getResources().getString(R.string.save));
        saveScheduleDialog.setOnButtonClickedListener(new OnButtonClickedListener() {

            @Override
            public void onButtonClicked(int which) {
                L.logTagged("UI_CALENDAR", "CalendarInviteActivity -> click button id is " + which);
                if (which == 
                    Dialog.BUTTON_POSITIVE) {
                    initScreenInfo();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    L.logTagged("UI_CALENDAR", "CalendarInviteActivity ->  cancel");
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    L.logTagged("UI_CALENDAR", "CalendarInviteActivity ->  finish");
                    finish();
                } 
            }
        });
        saveScheduleDialog.showButtonDialog();
    }
    
    /**
     * Rebuilds from scratch: it clears the views and the capsule list, adds a ReadCapsule per
     * contact, then re-adds the input capsule last and focuses it.
     */
    private void setContacts(WriteCapsuleContainer container, ArrayList<ContactBD> contacts) {
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity ->  setCapsuleContainerContacts");
        container.removeAllViews();
        container.getContactCapsuleList().clear();
        for (ContactBD contactBD : contacts) {
            ReadCapsule contactCapsule = new ReadCapsule(this, 5);
            contactCapsule.setContactId(contactBD.getId());
            contactCapsule.setType(contactBD.getType());
            String emailAddress = contactBD.getEmail();
            contactCapsule.setEmailAddress(emailAddress);
            String displayName;
            if (!TextUtils.isEmpty(contactBD.getName())) {
                displayName = contactBD.getName();
            } else if (!TextUtils.isEmpty(contactBD.getName())) {
                displayName = contactBD.getName();
            } else if (emailAddress.contains("@")) {
                displayName = emailAddress.substring(0, emailAddress.indexOf("@"));
            } else {
                displayName = emailAddress;
            }
            
            // An address without '@' gives an invalid capsule with the invalid background, which
            // getPersonsFromCapsules skips.
            if (emailAddress.contains("@")) {
                contactCapsule.setValid(true);
                contactCapsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
            } else {
                contactCapsule.setValid(false);
                contactCapsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
            }
            // 对显示名称数据put进去显示在Capsule上
            contactCapsule.setDisplayName(displayName);
            contactCapsule.setText(displayName, TextView.BufferType.SPANNABLE);
            // 设置Capsule可得到焦点
            contactCapsule.setFocusable(true);
            contactCapsule.setFocusableInTouchMode(true);
            contactCapsule.setClickable(true);
            container.addView(contactCapsule);

        }
        container.addView(inputCapsule);
        this.inputCapsule.requestFocus();
    }
    
    /** 
     * 获取输入框中的已被框起来的联系人名称和邮件地址
    */
    public ArrayList<PersonBD> getPersonsFromCapsules(
        WriteCapsuleContainer container) {
        // Skips invalid capsules, so the result can be shorter than the capsule list. An empty
        // container yields an empty list, not null.
        List<ReadCapsule> contactCapsuleList = container.getContactCapsuleList();
        ArrayList<PersonBD> persons = new ArrayList<PersonBD>();

        for (ReadCapsule contactCapsule : contactCapsuleList) {
            if (contactCapsule.isValid()) {
                PersonBD person = new PersonBD();
                person.setDisplayName(contactCapsule.getDisplayName());
                person.setAddress(contactCapsule.getEmailAddress());
                persons.add(person);
            }
        }
        return persons;
    }
    
    /**
     * hide softinput
     */
    private void hideSoftInput() {
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity -> hideSoftInput");

        // The keyboard is hidden only when the input method is active and some view has focus; the
        // spacer is hidden in every case.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        
        hideKeyboardSpacer();
    }
    
    private void showKeyboardSpacer() {

        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity -> -->show");
        if (keyboardSpacer == null) {
            keyboardSpacer = new View(this);
            // Height is screen height minus 48 dp minus capLayout's height. E.g. a 1920 px screen
            // with dp2px(48) at 144 and capLayout at 400 gives 1376 px; the spacer is appended to
            // capLayout.
            int h = SuperActivity.getSCREEN_HEIGHT() - SuperActivity.dp2px(48) - capLayoutHeight;
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, h);
            keyboardSpacer.setLayoutParams(layout);
            ViewGroup parent = (ViewGroup) capLayout;
            parent.addView(keyboardSpacer);
        } else {
            keyboardSpacer.setVisibility(View.VISIBLE);
        }
    }

    private void hideKeyboardSpacer() {

        // Only a visible spacer is hidden, and only then is the scroll position reset to the top.
        if (keyboardSpacer != null && keyboardSpacer.getVisibility() != View.GONE) {

            keyboardSpacer.setVisibility(View.GONE);

            scrollView.scrollTo(0 ,0);

        }

    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        L.infoWithTag("UI_CALENDAR", "CalendarInviteActivity -> onWindowFocusChanged hasFocus:" + hasFocus);
        // Measured on focus changes until a non-zero height is read; after that, later size
        // changes of capLayout are not picked up.
        if (capLayoutHeight == 0) {
            capLayoutHeight = capLayout.getHeight();
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
