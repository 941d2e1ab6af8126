/*
 * Runs one screen that either creates a contact or edits an existing one, chosen by the integer
 * intent extra "from" (0 creates, 2 edits). onCreate must inflate the layout and then run
 * findViews, setListeners and loadData in that order, because each later step uses the views and
 * the dialog widget set up before it. For an edit, loadData copies the passed contact into plain
 * String fields, which later serve for change detection on cancel, the same-email check on save,
 * and the initial-letter avatar. The finish button runs saveContact, which validates the input and
 * then hands off to saveNewContact or saveEditedContact. Those start the server call on a worker
 * thread and post a result code to ContactNewHandler, which hides the progress indicator and then
 * finishes, opens the detail screen, or re-enables the buttons. The shared contact list held by
 * MailMainActivity is changed from these worker threads: added to on create, edited in place and
 * rolled back on failure.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建联系人
 */
public class ContactNewActivity extends SuperActivity implements View.OnClickListener
{
    // 日志前缀标志
    private static String logPrefix = "ContactNewActivity - > ";
    
    /**
     * newContact is filled by saveNewContact and later read by the handler to open the detail
     * screen; originalContact is a field-by-field snapshot used by restoreOriginalContact;
     * editContact ends up as the cached list entry when a matching id is found, so its setters
     * change the shared list directly.
     */
    private ContactBD newContact, originalContact, editContact;
    
    private LinearLayout cancelLayout, finishLayout;
    private Button deleteButton;
    private ImageView headImage, noHeadImage;
    private TextView titleView;
    
    private EditText nameEdit, numberEdit, phoneEdit, operationEdit, familyPhoneEdit,
        emailEdit, departmentEdit, addressEdit;
    
    private LinearLayout nameClearLayout, numberClearLayout, phoneClearLayout, operationClearLayout,
    familyClearLayout, emailClearLayout, departmentClearLayout, addressClearLayout;
    
    private TextView firstNameView;
    
    // fromType == 0 ：从MainActivity界面点击添加联系人进入
    private int fromType;
    
    /**
     * Values copied from the contact passed in for editing; they stay null when creating a
     * contact, so icon is null for a new contact. cancel compares the edit boxes against them, and
     * saveContact uses email to skip the duplicate check when the address is unchanged.
     */
    private String id, type, name, number, mobilePhone, businessPhone, homePhone,
        email, department, address, icon;
    
    /**
     * Set from the intent extra "relationObject" when editing; its id is what the delete request
     * sends. restoreOriginalContact reassigns it to entries of the shared list.
     */
    private ContactBD contactBean;
    
    // 自定义的对话框
    private Widget dialogWidget;
    
    // 不可用状态的背景
    private ImageView unusableBackground;
    
    /**
     * The activity itself, used for toasts, resources and starting the detail activity from the
     * handler.
     */
    private Context context = this;
    /**
     * 点击完成按钮的时间
     */
    private long startTime = 0;
    
    /**
     * The layout is only inflated when an intent is present; without one the view fields stay
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_CONTACT", logPrefix + "onCreate() start");
        super.onCreate(savedInstanceState);
        
        
        if (getIntent() != null)
        {
            
            setContentView(R.layout.new_relation_main);
            
            // Order matters: setListeners and loadData both dereference the views found here, and
            // loadData's setText calls already fire the text watcher registered in setListeners.
            findViews();
            
            setListeners();
            
            loadData();
            
            L.infoWithTag("UI_CONTACT", logPrefix + "onCreate() end");

        }
        
    }
    
    private void findViews()
    {
        // 标题
        titleView = (TextView)findViewById(R.id.new_ralation_title);
        cancelLayout = (LinearLayout)findViewById(R.id.new_relation_cancel);
        finishLayout = (LinearLayout)findViewById(R.id.new_relation_finish);
        
        // 联系人头像
        headImage = (ImageView)findViewById(R.id.relation_add_head_img);
        
        // 无头像视图
        noHeadImage = (ImageView)findViewById(R.id.relation_add_head_img_no);
        
        // 头像上的名字首字母
        firstNameView = (TextView)findViewById(R.id.relation_add_first_name);
        
        // 各联系人编辑框
        nameEdit = (EditText)findViewById(R.id.relation_add_name);
        numberEdit = (EditText)findViewById(R.id.relation_add_number);
        phoneEdit = (EditText)findViewById(R.id.relation_add_phone);
        operationEdit = (EditText)findViewById(R.id.relation_add_operation);
        familyPhoneEdit = (EditText)findViewById(R.id.relation_add_family_phone);
        emailEdit = (EditText)findViewById(R.id.relation_add_email);
        departmentEdit = (EditText)findViewById(R.id.relation_add_department);
        addressEdit = (EditText)findViewById(R.id.relation_add_address);
        
        // 输入清空图标布局
        nameClearLayout = (LinearLayout)findViewById(R.id.relation_add_name_clear_img_layout);
        numberClearLayout = (LinearLayout)findViewById(R.id.relation_add_number_clear_img_layout);
        phoneClearLayout = (LinearLayout)findViewById(R.id.relation_add_phone_clear_img_layout);
        operationClearLayout = (LinearLayout)findViewById(R.id.relation_add_operation_clear_img_layout);
        familyClearLayout = (LinearLayout)findViewById(R.id.relation_add_family_clear_img_layout);
        emailClearLayout = (LinearLayout)findViewById(R.id.relation_add_email_clear_img_layout);
        departmentClearLayout = (LinearLayout)findViewById(R.id.relation_add_department_clear_img_layout);
        addressClearLayout = (LinearLayout)findViewById(R.id.relation_add_address_clear_img_layout);
        
        // 删除联系人
        deleteButton = (Button)findViewById(R.id.delete_contact);
        
        // 不可用状态的背景
        unusableBackground = (ImageView)findViewById(R.id.unusable_bg);
    }
    
    /**
     * 设置监听器
     */
    private void setListeners()
    {
        // The dialog widget is created here rather than in findViews; the click handlers, save
        // methods, handler and onDestroy all depend on it existing.
        dialogWidget = new Widget(this);
        finishLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        nameEdit.addTextChangedListener(textWatcher);
        numberEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        operationEdit.addTextChangedListener(textWatcher);
        familyPhoneEdit.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);
        departmentEdit.addTextChangedListener(textWatcher);
        addressEdit.addTextChangedListener(textWatcher);
        
        nameClearLayout.setOnClickListener(this);
        numberClearLayout.setOnClickListener(this);
        phoneClearLayout.setOnClickListener(this);
        operationClearLayout.setOnClickListener(this);
        familyClearLayout.setOnClickListener(this);
        emailClearLayout.setOnClickListener(this);
        departmentClearLayout.setOnClickListener(this);
        addressClearLayout.setOnClickListener(this);
        
        deleteButton.setOnClickListener(this);
        // The handler returns true, so every touch on this view is consumed and not passed on. The
        // view is made visible while a create or edit request is in flight.
        unusableBackground.setOnTouchListener(new OnTouchListenerImplementation());

    }
    
    
    /**
     * Stateless listener whose only job is to swallow touches on the unusable background.
     */
    private static class OnTouchListenerImplementation implements View.OnTouchListener
    {
        
        /**
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
        
    }
    
    /**
     * 加载数据
     */
    private void loadData() {
        // 2 代表 联系人编辑功能
        // 0 代表 创建新联系人功能
        fromType = getIntent().getIntExtra("from", -1);
        // Any value other than 0 or 2 (including the default -1 when the extra is missing) leaves
        // the title, head image and delete button as the layout defines them.
        if (fromType == 0)
        {
            L.logTagged("UI_CONTACT", logPrefix + "add contact");
            // A new contact has no picture yet, so the bundled default head drawable is run
            // through toHeadBitmap and shown in place of the initial-letter view.
            Bitmap bitmap = HeadImageUtil.getInstance().toHeadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
            headImage.setImageBitmap(bitmap);
            headImage.setVisibility(View.VISIBLE);
            noHeadImage.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.new_relation));
            deleteButton.setVisibility(View.GONE);
        }
        else if (fromType == 2)
        {
            L.logTagged("UI_CONTACT", logPrefix + "edit contact");
            titleView.setText(getResources().getString(R.string.edit_relation));
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                // The contact arrives as a serialized ContactBD under "relationObject"; if it is
                // missing, every snapshot field stays null and the edit boxes stay empty.
                Serializable serializable = bundle.getSerializable("relationObject");
                if (serializable == null)
                {
                    L.logWithLevel(1, "bean is null");
                }
                else
                {
                    contactBean = (ContactBD)serializable;
                    id = contactBean.getId();
                    type = contactBean.getType();
                    name = contactBean.getName();
                    number = contactBean.getNumber();
                    mobilePhone = contactBean.getMobilePhone();
                    businessPhone = contactBean.getBusinessPhone();
                    homePhone = contactBean.getHomePhone();
                    email = contactBean.getEmail();
                    department = contactBean.getDepartment();
                    address = contactBean.getAddress();
                    icon = contactBean.getIcon();
                    
                    // Deletion is offered only for contacts of type "0"; saveEditedContact
                    // likewise sends an edit request only for that type.
                    if ("0".equals(type))
                    {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        deleteButton.setVisibility(View.GONE);
                    }
                    
                    if (!TextUtils.isEmpty(icon))
                    {
                        L.logTagged("UI_CONTACT", logPrefix + "HeadImageUrl is not empty");
                        // The icon string is used as the cache key. On a miss the bitmap is loaded
                        // and stored, so a second open of the same contact reuses it.
                        Bitmap bitmapHead = ParseJsonUtil.getCache().get(icon);
                        if (bitmapHead == null)
                        {
                            bitmapHead = HeadImageUtil.getInstance().loadHeadBitmap(icon);
                            ParseJsonUtil.getCache().put(icon, bitmapHead);
                        }
                        // No picture could be produced: a contact with neither name nor email gets
                        // the default head, otherwise showProtocolChangedDialog draws a background
                        // with the first letter.
                        if (bitmapHead == null)
                        {
                            if (TextUtils.isEmpty(contactBean.getName()) && TextUtils.isEmpty(contactBean.getEmail()))
                            {
                                Bitmap bitmap = HeadImageUtil.getInstance().toHeadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
                                headImage.setImageBitmap(bitmap);
                                headImage.setVisibility(View.VISIBLE);
                                noHeadImage.setVisibility(View.GONE);
                                firstNameView.setVisibility(View.GONE);
                            }
                            else
                            {
                                showProtocolChangedDialog();
                            }
                        }
                        else
                        {
                            // A picture exists, so it is shaped by toHeadBitmap and the letter
                            // overlay is hidden.
                            bitmapHead = HeadImageUtil.getInstance().toHeadBitmap(bitmapHead);
                            headImage.setImageBitmap(bitmapHead);
                            headImage.setVisibility(View.VISIBLE);
                            noHeadImage.setVisibility(View.GONE);
                            firstNameView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Same choice as above when the contact has no icon at all, except the
                        // default head goes through toPlainHeadBitmap instead of toHeadBitmap.
                        if (TextUtils.isEmpty(contactBean.getName()) && TextUtils.isEmpty(contactBean.getEmail()))
                        {
                            Bitmap bitmap = HeadImageUtil.getInstance().toPlainHeadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
                            headImage.setImageBitmap(bitmap);
                            headImage.setVisibility(View.VISIBLE);
                            noHeadImage.setVisibility(View.GONE);
                            firstNameView.setVisibility(View.GONE);
                        }
                        else
                        {
                            showProtocolChangedDialog();
                        }
                    }
                    
                    // Each setText fires the text watcher, which already updates the clear
                    // buttons; the explicit initScreenInfo call afterwards makes sure the final
                    // state is set once all boxes are filled.
                    nameEdit.setText(name);
                    numberEdit.setText(number);
                    phoneEdit.setText(mobilePhone);
                    operationEdit.setText(businessPhone);
                    familyPhoneEdit.setText(homePhone);
                    emailEdit.setText(email);
                    departmentEdit.setText(department);
                    addressEdit.setText(address);
                    initScreenInfo();
                }
            }
            else
            {
                L.logWithLevel(1, "intent is null");
            }
        }
    }
    
    /**
     * 输入文本监听器
     */
    TextWatcher textWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        // Any edit in any of the eight boxes recomputes all eight clear buttons, not only the one
        // for the changed box.
        @Override
        public void afterTextChanged(Editable s)
        {
            initScreenInfo();
            
        }
    };
    
    /**
     * 根据EditText编辑框状态，设置相应的清空按钮的状态
     */
    public void initScreenInfo()
    {
        // Each clear button is shown only while its box holds at least one character. INVISIBLE
        // keeps the button's space in the layout, so the row does not shift as text appears or
        // disappears.
        nameClearLayout.setVisibility(toVisibility(nameEdit.getText().toString().length() > 0));
        numberClearLayout.setVisibility(toVisibility(numberEdit.getText().toString().length() > 0));
        phoneClearLayout.setVisibility(toVisibility(phoneEdit.getText().toString().length() > 0));
        operationClearLayout.setVisibility(toVisibility(operationEdit.getText().toString().length() > 0));
        familyClearLayout.setVisibility(toVisibility(familyPhoneEdit.getText().toString().length() > 0));
        emailClearLayout.setVisibility(toVisibility(emailEdit.getText().toString().length() > 0));
        departmentClearLayout.setVisibility(toVisibility(departmentEdit.getText().toString().length() > 0));
        addressClearLayout.setVisibility(toVisibility(addressEdit.getText().toString().length() > 0));
    }
    
    /**
     * 根据isVisible状态码，返回相应的状态
     * @param isVisible 返回是否可见
     * @return 返回相应的int值
     */
    private int toVisibility(boolean isVisible)
    {
        // false maps to INVISIBLE, never GONE, so hidden clear buttons still take up layout space.
        return isVisible ? View.VISIBLE : View.INVISIBLE;
    }
    
    @Override
    public void onClick(View v)
    {
        // Views are matched by identity against the stored fields; one listener serves the finish,
        // cancel, delete and all eight clear buttons.
        if (v == finishLayout)
        {
            // The click time is saved so saveContact can report how long the save step took.
            startTime = System.currentTimeMillis();
            L.logTagged("UI_CONTACT", logPrefix + "finish_tv button click");
            // All three action buttons are disabled so a second tap cannot start another save;
            // saveContact re-enables them on validation failure, and the handler re-enables them
            // on a failed request.
            setButtonsEnabled(false, false, false);
            saveContact();
        }
        else if (v == cancelLayout)
        {
            L.logTagged("UI_CONTACT", logPrefix + "cancel_tv button click");
            setButtonsEnabled(false, false, false);
            if (fromType == 2)
            {
                // Every box must equal its snapshot exactly for the screen to close without a
                // prompt. String.equals(null) is false, so a field whose original value was null
                // never matches, even when its box is empty.
                if (nameEdit.getText().toString().equals(name) && numberEdit.getText().toString().equals(number)
                    && phoneEdit.getText().toString().equals(mobilePhone) && operationEdit.getText().toString().equals(businessPhone)
                    && familyPhoneEdit.getText().toString().equals(homePhone) && emailEdit.getText().toString().equals(email)
                    && departmentEdit.getText().toString().equals(department) && addressEdit.getText().toString().equals(address))
                {
                    hideKeyboard();
                    finish();
                }
                else
                {
                    // Asks whether to save the changes. The dialog is built with a null title, the
                    // message, and two button labels.
                    dialogWidget.buildButtonDialog(null, getResources().getString(R.string.contact_save),
                        getResources().getString(R.string.message_export_no), null,
                        getResources().getString(R.string.message_export_yes));
                    dialogWidget.setOnButtonClickedListener(new OnButtonClickedListener()
                    {

                        @Override
                        public void onButtonClicked(int requestId)
                        {
                            // -2 re-enables the buttons and leaves without saving; -1 runs the
                            // normal save path, where the buttons stay disabled until a result
                            // arrives or validation fails.
                            if (requestId == -2)
                            {
                                setButtonsEnabled(true, true, true);
                                hideKeyboard();
                                finish();
                            }
                            else if (requestId == -1)
                            {
                                saveContact();
                            }
                        }
                    });
                    // The dialog cannot be dismissed without choosing, so the buttons disabled
                    // above are not left disabled by a dismissal.
                    dialogWidget.setDialogCancelable(false);
                    dialogWidget.showButtonDialog();
                }
            }
            else
            {
                // A new contact is discarded without any prompt, even if fields were filled.
                hideKeyboard();
                finish();
            }
        }
        else if (v == nameClearLayout)
        {
            // Clearing the text also fires the watcher, which hides the button too; hiding it here
            // as well does not depend on that.
            nameEdit.setText("");
            nameClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == numberClearLayout)
        {
            numberEdit.setText("");
            numberClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == phoneClearLayout)
        {
            phoneEdit.setText("");
            phoneClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == operationClearLayout)
        {
            operationEdit.setText("");
            operationClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == familyClearLayout)
        {
            familyPhoneEdit.setText("");
            familyClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == emailClearLayout)
        {
            emailEdit.setText("");
            emailClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == departmentClearLayout)
        {
            departmentEdit.setText("");
            departmentClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == addressClearLayout)
        {
            addressEdit.setText("");
            addressClearLayout.setVisibility(View.INVISIBLE);
        }
        else if (v == deleteButton)
        {
            L.logTagged("UI_CONTACT", logPrefix + "delete_contact button click");
            // Buttons stay disabled while the confirmation dialog and the delete request run; the
            // failure path of the handler turns them back on.
            setButtonsEnabled(false, false, false);
            dialogWidget.buildButtonDialog(null, getResources().getString(R.string.determine_delete_contact),
                getResources().getString(R.string.message_export_no), null,
                getResources().getString(R.string.message_export_yes));
            dialogWidget.setOnButtonClickedListener(new OnButtonClickedListener()
            {

                @Override
                public void onButtonClicked(int requestId)
                {
                    // -2 only re-enables the buttons and keeps the screen open; -1 shows the
                    // progress indicator and starts the delete request.
                    if (requestId == -2)
                    {
                        setButtonsEnabled(true, true, true);
                    }
                    else if (requestId == -1)
                    {
                        dialogWidget.showMessage(headImage, 2);
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                // The server call runs off the UI thread. Only the exact string
                                // "0" counts as success; any other code, including a code with
                                // surrounding spaces, posts the failure message.
                                String errorCode = ContactBSImpl.getInstance().deleteContact(contactBean.getId());
                                L.infoWithTag("UI_CONTACT", logPrefix + "delete contact : errorCode = "+errorCode);
                                if (errorCode.equals("0"))
                                {
                                    // The result goes through the handler so the UI is updated on
                                    // the main thread, and only while the activity is still alive.
                                    handler.sendEmptyMessage(Constant.ADD_ACTIVITY_DELETE_CONTACT_SUCCESS);
                                }
                                else
                                {
                                    handler.sendEmptyMessage(Constant.ADD_ACTIVITY_DELETE_CONTACT_FAILED);
                                }
                            }
                        }.start();
                    }
                }

            });
            dialogWidget.setDialogCancelable(false);
            dialogWidget.showButtonDialog();
        }
    }
    
    /**
     * 执行保存联系人的操作
     */
    private void saveContact()
    {

        L.logTagged("UI_CONTACT", logPrefix + "save contact start");
        // 隐藏软键盘
        hideKeyboard();
        // 联系人名称
        String name = nameEdit.getText().toString().trim();
        // 联系人email
        String email = emailEdit.getText().toString().trim();
        
        String notEmpty = context.getResources().getString(R.string.not_empty);
        
        String emptyName = context.getResources().getString(R.string.name) + " " + notEmpty;
        String emptyEmail = context.getResources().getString(R.string.email) + " " + notEmpty;
        String wrongEmail = context.getResources().getString(R.string.email_form);
        
        // Positions used by the checks below: '@' must exist past index 0, and no ASCII or
        // full-width comma may appear past index 0. For example, "a@b" passes with atIndex 1, "@b"
        // fails with atIndex 0, and "a@b,c@d" fails because enIndex is 3.
        int atIndex = email.indexOf("@");
        int zhIndex = email.indexOf("，");
        int enIndex = email.indexOf(",");
        // The checks run in order and stop at the first failure; each failure shows a toast and
        // re-enables the buttons disabled by the click.
        if (TextUtils.isEmpty(name))
        {
            Toast.makeText(context, emptyName, Toast.LENGTH_SHORT).show();
            setButtonsEnabled(true, true, true);

        }
        else if (TextUtils.isEmpty(email))
        {
            Toast.makeText(context, emptyEmail, Toast.LENGTH_SHORT).show();
            setButtonsEnabled(true, true, true);

        }
        else if (atIndex <= 0 || atIndex >= email.length())
        {
            Toast.makeText(context, wrongEmail, Toast.LENGTH_SHORT).show();
            setButtonsEnabled(true, true, true);

        }
        else if (((enIndex > 0 && enIndex < email.length()) || (zhIndex > 0 && zhIndex < email.length())))
        {
            Toast.makeText(context, wrongEmail, Toast.LENGTH_SHORT).show();
            setButtonsEnabled(true, true, true);
        }

        else if (fromType == 0)
        {
            L.logTagged("UI_CONTACT", logPrefix + "from MainActivity");
            // A new contact may not reuse an email address already known to ContactUtils.
            if (ContactUtils.getInstance().isContactExist(email))
            {
                Toast.makeText(context, getResources().getString(R.string.email_address_exist),
                    Toast.LENGTH_SHORT).show();
                setButtonsEnabled(true, true, true);
            }
            else
            {
                saveNewContact();
            }
        }
        else if (fromType == 2)
        {
            L.logTagged("UI_CONTACT", logPrefix + "from DetailActivity");
            if (this.email != null && this.email.trim().equalsIgnoreCase(email))
            {

                saveEditedContact();

            }
            else if (ContactUtils.getInstance().isContactExist(email))
            {
                Toast.makeText(context, getResources().getString(R.string.email_address_exist),
                    Toast.LENGTH_SHORT).show();
                setButtonsEnabled(true, true, true);
            }
            else
            {
                saveEditedContact();
            }

        }
        L.logTagged("UI_CONTACT", logPrefix + "save contact end");
        // The timing event is sent on every call, including after validation failures. It measures
        // only up to the point where a worker thread is started, not the server round trip.
        Map<String, String>map = new HashMap<String, String>();
        
        // 记录保存联系人的耗时
        map.put("addNewContactTimeToken", String.valueOf(System.currentTimeMillis() - startTime));
        
        // 上报耗时
        TrackerSendUtil.getInstance().sendEvent("addNewContact", "AnyMail", null, map);
    }
    
    /**
     * Shows the default head background and the first letter of the name or email.
     */
    public void showProtocolChangedDialog()
    {
        // Called when no picture could be shown but the contact has a name or email, so a letter
        // avatar is drawn instead.
        L.logTagged("UI_CONTACT", logPrefix + "HeadImageUrl is empty");
        // The caller may pass a background resource id as "headBg"; -1 means none was passed, so
        // the built-in not_head background is shown on the second image view instead.
        int headBg = getIntent().getIntExtra("headBg", -1);
        if (headBg != -1)
        {
            headImage.setBackgroundResource(headBg);
            headImage.setVisibility(View.VISIBLE);
            noHeadImage.setVisibility(View.GONE);
        }
        else
        {
            headImage.setVisibility(View.GONE);
            noHeadImage.setBackgroundResource(R.drawable.not_head);
            noHeadImage.setVisibility(View.VISIBLE);
        }
        if (name != null && !TextUtils.isEmpty(name.trim()))
        {
            firstNameView.setText(name.trim().substring(0, 1).toUpperCase(Locale.US));
            
        }
        else if (!TextUtils.isEmpty(email.trim()))
        {
            firstNameView.setText(email.trim().substring(0, 1).toUpperCase(Locale.US));
        }
        else
        {
            firstNameView.setText("");
        }
        
        firstNameView.setVisibility(View.VISIBLE);
    }
    
    /**
     * fromType == 2 , edit contact.
     */
    public void saveEditedContact()
    {
        // Flow: snapshot the cached entry, write the edit boxes into it, then send it on a worker
        // thread and roll the cache back if the server rejects the change.
        L.logTagged("UI_CONTACT", logPrefix + "edit contact start");
        originalContact = new ContactBD();
        editContact = new ContactBD();
        
        // Only contacts of type "0" are looked up in the shared list. When a matching id is found
        // the loop breaks with editContact pointing at that cached entry, and every field is first
        // copied into originalContact so a failure can undo the edits below.
        if (type.equals("0"))
        {
            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
            {
                editContact = MailMainActivity.getContactList().get(i);
                if (id.equals(editContact.getId()))
                {
                    originalContact.setId(editContact.getId());
                    originalContact.setNumber(editContact.getNumber());
                    originalContact.setName(editContact.getName());
                    originalContact.setClientDisplayName(editContact.getClientDisplayName());
                    originalContact.setPingyin(editContact.getPingyin());
                    originalContact.setMobilePhone(editContact.getMobilePhone());
                    originalContact.setBusinessPhone(editContact.getBusinessPhone());
                    originalContact.setHomePhone(editContact.getHomePhone());
                    originalContact.setEmail(editContact.getEmail());
                    originalContact.setDepartment(editContact.getDepartment());
                    originalContact.setAddress(editContact.getAddress());
                    originalContact.setIcon(editContact.getIcon());
                    originalContact.setType(editContact.getType());
                    break;
                    
                }
                
            }
            
        }
        
        // These setters write straight into the shared list entry when it was found above, so the
        // cache shows the edited values before the server has answered.
        editContact.setNumber(numberEdit.getText().toString());
        // The application decides whether the typed name is stored as name or as displayName;
        // clientDisplayName and the pinyin key are always set from it.
        if(AnyMailApplication.useNameField()){
            editContact.setName(nameEdit.getText().toString());
        } else{
            editContact.setDisplayName(nameEdit.getText().toString());
        }
        editContact.setClientDisplayName(nameEdit.getText().toString());
        editContact.setPingyin(PinYinUtil.getInstance().toPinyin(nameEdit.getText().toString()));
        editContact.setMobilePhone(phoneEdit.getText().toString());
        editContact.setBusinessPhone(operationEdit.getText().toString());
        editContact.setHomePhone(familyPhoneEdit.getText().toString());
        editContact.setEmail(emailEdit.getText().toString());
        editContact.setDepartment(departmentEdit.getText().toString());
        editContact.setAddress(addressEdit.getText().toString());
        // The icon is not editable on this screen, so the value loaded from the intent is carried
        // over.
        editContact.setIcon(icon);
        
        // The request is only sent for type "0" contacts; for any other type the object is built
        // but nothing is sent.
        if (type.equals("0"))
        {
            // The unusable background and the progress indicator cover the screen until the
            // handler receives a result.
            unusableBackground.setVisibility(View.VISIBLE);
            dialogWidget.showMessage(headImage, 2);
            
            new Thread()
            {

                @Override
                public void run()
                {
                    String str = ContactBSImpl.getInstance().editContact(editContact);
                    try
                    {
                        // The server returns JSON. A missing "errorCode" key or text that is not
                        // JSON raises JSONException and is treated like a rejection.
                        JSONObject jsonObject = new JSONObject(str);
                        String errorcode = jsonObject.getString("errorCode").trim();
                        L.infoWithTag("UI_CONTACT", logPrefix + "Edit Contact : errorcode = "+errorcode);
                        // Any code other than "0" undoes the in-place edits of the cached entry
                        // before reporting failure.
                        if (!errorcode.equals("0"))
                        {

                            // 保存失败，恢复缓存列表中的原联系人信息
                            restoreOriginalContact();
                            handler.sendEmptyMessage(Constant.ADD_ACTIVITY_EDIT_CONTACT_FAILED);
                            return;
                        }
                        
                        // The result for the calling activity is set here on the worker thread,
                        // before the success message is posted, so it is already in place when the
                        // handler calls finish.
                        Intent intent = new Intent();
                        intent.putExtra("relationObject", editContact);
                        intent.putExtra("delete", false);
                        setResult(RESULT_OK, intent);
                        handler.sendEmptyMessage(Constant.ADD_ACTIVITY_EDIT_CONTACT_SUCCESS);
                    }
                    catch (JSONException e)
                    {
                        L.logWithLevel(1, logPrefix + "editContact() JSONException happened");
                        restoreOriginalContact();
                        handler.sendEmptyMessage(Constant.ADD_ACTIVITY_EDIT_CONTACT_FAILED);
                    }
                }
                
            }.start();
            
        }
        L.logTagged("UI_CONTACT", logPrefix + "edit contact end");
    }
    
    /**
     * Puts the snapshot values back into the cached entry of the contact being edited.
     */
    private void restoreOriginalContact()
    {
        // Runs on the worker thread. It looks the entry up again by id and copies back each
        // snapshot field except id and type, which the edit never changed; the icon comes from the
        // icon field.
        for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
        {
            contactBean = MailMainActivity.getContactList().get(i);
            if (id.equals(contactBean.getId()))
            {
                contactBean.setNumber(originalContact.getNumber());
                contactBean.setName(originalContact.getName());
                contactBean.setClientDisplayName(originalContact.getClientDisplayName());
                contactBean.setPingyin(originalContact.getPingyin());
                contactBean.setMobilePhone(originalContact.getMobilePhone());
                contactBean.setBusinessPhone(originalContact.getBusinessPhone());
                contactBean.setHomePhone(originalContact.getHomePhone());
                contactBean.setEmail(originalContact.getEmail());
                contactBean.setDepartment(originalContact.getDepartment());
                contactBean.setAddress(originalContact.getAddress());
                contactBean.setIcon(icon);
                break;
            }
        }
    }
    
    /**
     * fromType == 0, new contact.
     */
    public void saveNewContact()
    {
        L.logTagged("UI_CONTACT", logPrefix + "create new contact and save start");
        // The screen is blocked and the progress indicator shown before the request starts; the
        // handler removes both on success.
        unusableBackground.setVisibility(View.VISIBLE);
        dialogWidget.showMessage(headImage, 2);
        newContact = new ContactBD();
        newContact.setNumber(numberEdit.getText().toString());
        newContact.setName(nameEdit.getText().toString());
        newContact.setClientDisplayName(nameEdit.getText().toString());
        newContact.setPingyin(PinYinUtil.getInstance().toPinyin(nameEdit.getText().toString()));
        newContact.setMobilePhone(phoneEdit.getText().toString());
        newContact.setBusinessPhone(operationEdit.getText().toString());
        newContact.setHomePhone(familyPhoneEdit.getText().toString());
        newContact.setEmail(emailEdit.getText().toString());
        newContact.setDepartment(departmentEdit.getText().toString());
        newContact.setAddress(addressEdit.getText().toString());
        newContact.setIcon(icon);
        // Contacts created here are always of type "0", the only type this screen can later edit
        // or delete.
        newContact.setType("0");
        
        new Thread()
        {
            @Override
            public void run()
            {
                
                // The server call runs on a worker thread. On success the response must carry
                // "id", which becomes the new contact's id before it is appended to the shared
                // list; a missing key lands in the JSONException branch.
                String str = ContactBSImpl.getInstance().addContact(newContact);
                try
                {
                    JSONObject jSONObject = new JSONObject(str);
                    String errorcode = jSONObject.getString("errorCode").trim();
                    L.infoWithTag("UI_CONTACT", logPrefix + " Add Contact : errorcode = "+errorcode);
                    if (errorcode.equals("0"))
                    {
                        
                        String newid = jSONObject.getString("id").trim();
                        newContact.setId(newid);
                        // The new contact joins the shared list only after the server has accepted
                        // it and assigned an id.
                        MailMainActivity.getContactList().add(newContact);
                        handler.sendEmptyMessage(Constant.ADD_ACTIVITY_ADD_CONTACT_SUCCESS);
                    }
                    else
                    {
                        handler.sendEmptyMessage(3);
                    }
                }
                catch (JSONException e)
                {
                    L.logWithLevel(1, logPrefix + "addContact(): JSONException happened ");
                    handler.sendEmptyMessage(3);
                }
            }
            
        }.start();
        L.logTagged("UI_CONTACT", logPrefix + "create new contact and save end");
    }
    
    /**
     * Hide keyboard.
     */
    public void hideKeyboard()
    {
        // A window token is needed to hide the soft keyboard; with no focused view there is
        // nothing to hide and the call does nothing.
        if (getCurrentFocus() != null)
        {
            InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Each flag enables or disables one control: the delete button, the cancel layout, and the
     * finish layout, in that order.
     */
    private void setButtonsEnabled(boolean deleteEnable, boolean cancelEnable, boolean finishEnable)
    {
        if (deleteEnable)
        {
            deleteButton.setEnabled(true);
        }
        else
        {
            deleteButton.setEnabled(false);
        }
        if (cancelEnable)
        {
            cancelLayout.setEnabled(true);
        }
        else
        {
            cancelLayout.setEnabled(false);
        }
        if (finishEnable)
        {
            finishLayout.setEnabled(true);
        }
        else
        {
            finishLayout.setEnabled(false);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        L.logTagged("UI_CONTACT", logPrefix + "onKeyDown()");
        // Back hides the keyboard and leaves at once, without the unsaved-changes prompt that the
        // cancel button shows for edits; the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            
            hideKeyboard();
            finish();
            
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy()
    {
        L.logTagged("UI_CONTACT", logPrefix + "onDestroy()");
        // Hides the progress indicator so it does not outlive the activity.
        dialogWidget.hideMessage();
        if (handler != null)
        {
            // Drops any result a worker thread has already posted, so a late message is never
            // handled for a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    
    /**
     * Created with the activity, on the main thread, so worker threads can hand results back to
     * the UI thread through it.
     */
    private final Handler handler = new ContactNewHandler(this);
    
    /**
     * Static, and holding the activity only through a WeakReference, so a queued message does not
     * keep a finished activity in memory.
     */
    private static class ContactNewHandler extends Handler
    {
        private WeakReference<ContactNewActivity> activityRef;

        public ContactNewHandler(ContactNewActivity activity)
        {
            activityRef = new WeakReference<ContactNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (activityRef == null)
            {
                L.logWithTag(3, logPrefix, "ContactMainActivity -> handleMessage weakContactMainActivity is null");
            }
            else
            {
                // get() returns null once the activity has been collected; the message is then
                // only logged and ignored.
                ContactNewActivity mainActivity = activityRef.get();

                if (mainActivity == null)
                {
                    L.logWithTag(3, logPrefix, "ContactMainActivity -> handleMessage weakContactMainActivity is null");
                }
                else
                {
                    switch (msg.what)
                    {
                    case Constant.ADD_ACTIVITY_ADD_CONTACT_SUCCESS:
                        L.logTagged("UI_CONTACT", logPrefix + "succeed to add contact");
                        mainActivity.dialogWidget.hideMessage();
                        mainActivity.unusableBackground.setVisibility(View.GONE);
                        // After a successful create the detail screen opens for newContact with
                        // "from" 0, this screen closes, and a right-to-left slide animation is
                        // applied.
                        Intent intent = new Intent(mainActivity, ContactDetailActivity.class);
                        intent.putExtra("relationObject", mainActivity.newContact);
                        intent.putExtra("from", 0);
                        mainActivity.context.startActivity(intent);
                        mainActivity.finish();
                        mainActivity.overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                        break;
                    case Constant.ADD_ACTIVITY_EDIT_CONTACT_SUCCESS:
                        L.logTagged("UI_CONTACT", logPrefix + "succeed to edit contact");
                        mainActivity.dialogWidget.hideMessage();
                        mainActivity.unusableBackground.setVisibility(View.GONE);
                        // The result extras were already set by the worker thread in
                        // saveEditedContact, so the handler only needs to close the screen.
                        mainActivity.finish();
                        break;
                    // Edit and delete failures share one path: the buttons are re-enabled and a
                    // long toast with the isNotOnLine string is shown, while the screen stays open
                    // for another try.
                    case Constant.ADD_ACTIVITY_EDIT_CONTACT_FAILED:
                    case Constant.ADD_ACTIVITY_DELETE_CONTACT_FAILED:
                        mainActivity.setButtonsEnabled(true, true, true);
                        L.logTagged("UI_CONTACT", logPrefix + "failed to delete contact");
                        Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.isNotOnLine), Toast.LENGTH_LONG).show();
                                    mainActivity.dialogWidget.hideMessage();
                            mainActivity.unusableBackground.setVisibility(View.GONE);
                        break;
                    case Constant.ADD_ACTIVITY_DELETE_CONTACT_SUCCESS:
                        L.logTagged("UI_CONTACT", logPrefix + "succeed to delete contact");
                        mainActivity.dialogWidget.hideMessage();
                        // The contact id is split on commas into the array the broadcast carries;
                        // a single id such as "12" becomes {"12"}. Receivers registered with
                        // LocalBroadcastManager in this app get the deleted ids, and the caller
                        // gets "delete" set to true as the result.
                        String[] contactIdArray = mainActivity.id.split(",");
                        Intent broadcastIntent = new Intent("com.anymail.contact");
                        broadcastIntent.putExtra("deleteContact", contactIdArray);
                        broadcastIntent.putExtra("isDelete", true);
                        
                        // 广播已删除的联系人
                        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(broadcastIntent);
                        
                        Intent intent2 = new Intent();
                        intent2.putExtra("delete", true);
                        mainActivity.setResult(RESULT_OK, intent2);
                        mainActivity.finish();
                        break;
                    default:
                        break;
                    }
                    super.handleMessage(msg);
                }
            }
        }
    }
    
}
