/*
 * Shows one mail contact's details and lets the user message, call, email, edit, save to the
 * server address book or export to the phone. The flow starts in onCreate: initViews reads the
 * intent extras and finds the views, init wires the click listeners and the number-picker dialog,
 * and showContactInfo renders contactBean. Background threads fetch a remote contact, add or
 * overwrite the server copy, or export to the phone. They return only through contactHandler,
 * which updates the UI on the main thread. The fields contactBean, localContact, pendingContact,
 * actionType and phoneNumbers are shared between the click handlers, the worker threads and the
 * handler, so each must be set before the step that reads it.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactExport;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailActivity extends SuperActivity implements View.OnClickListener {
    private static String LOG_PREFIX = "ContactDetailActivity - > ";
    /**
     * Holds the activity itself, so code inside anonymous listeners and runnables can start
     * activities and build dialogs without writing ContactDetailActivity.this.
     */
    private Context context = this;
    private View addressLayout;
    private Button addToLocalButton;
    private String address;
    private View departmentDivider;
    private View departmentLayout;
    private LinearLayout backLayout;
    private TextView addressText;
    private LinearLayout businessCallLayout;
    private Button exportButton;
    private ListView phoneListView;
    private ImageView collectionIcon;
    private String department;
    private TextView departmentText;
    /**
     * The existing address-book entry found by email when the user chooses to overwrite; the
     * handler removes it from the main contact list after a successful overwrite.
     */
    private ContactBD localContact;
    /**
     * The contact on screen. It comes from the "relationObject" extra, from a placeholder built
     * from the "email" extra, from a remote lookup or from the edit screen's result.
     * showContactInfo always renders this field.
     */
    private ContactBD contactBean;
    /**
     * The same object as contactBean, captured by addOrCoverContact just before the server call;
     * the handler adds it to the main contact list on success.
     */
    private ContactBD pendingContact;
    private LinearLayout editLayout;
    private String email;
    
    private View emailDivider;
    private String emailAddress;
    private LinearLayout emailCallLayout;
    private View emailLayout;
    private TextView emailText;
    
    private View familyDivider;
    private View familyLayout;
    private TextView familyPhoneText;
    private String homePhone;
    private LinearLayout homeCallLayout;
    
    private ImageView headImage;
    private ImageView defaultHeadImage;
    private ImageView remoteContactIcon;
    private TextView initialText;
    private String type;
    private String name;
    private TextView nameText;
    private String number;
    /**
     * Detail-page avatar background picked by iniHeadPictureByTheme as the large counterpart of
     * headBgResId; it is also handed to the edit screen.
     */
    private int detailHeadBgResId;
    private int headBgResId;
    
    /**
     * Taken from the "getRemoteContactDetail" extra; when true, onCreate refreshes the passed
     * contact from the server by its email.
     */
    private Boolean isGetRemoteContactDetail = false;
    
    private LinearLayout mobileCallLayout;
    private String mobilePhone;
    
    private String businessPhone;
    private View operationDivider;
    private View operationLayout;
    private TextView operationText;
    
    private LinearLayout phoneMessageLayout;
    
    private Dialog phoneDialog;
    private View phoneDivider;
    private View phoneLayout;
    private TextView phoneText;
    
    /**
     * Numbers listed in the picker dialog. The item-click listener indexes this list by the
     * clicked position, so it must not change while the dialog is open.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<String>();
    /**
     * 0 means send an SMS and 1 means open the dialer. It must be set before showPhoneNumbers
     * runs, and the dialog's item listener reads it again when a row is tapped.
     */
    private int actionType = 0;
    
    /**
     * Provides the progress message, the overwrite confirmation dialog and isMessageShowing, which
     * back navigation checks.
     */
    private Widget dialog;
    
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * every message it handles touches views safely.
     */
    private final Handler contactHandler = new ContactHandler(this);
    
    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity from being collected; a cleared reference makes the handler skip the message.
     */
    private static class ContactHandler extends Handler {
    	
    	private WeakReference<ContactDetailActivity> weakContactDetailActivity;
    	public ContactHandler (ContactDetailActivity contactDetailActivity) {
    		weakContactDetailActivity = new WeakReference<ContactDetailActivity> (contactDetailActivity);
    	}
        /**
         * Dispatches results posted by the worker threads: save outcome, export outcome, invalid
         * contact, refreshed remote contact and forbidden query.
         */
        @Override
        public void handleMessage(Message msg) {
            
        	if (weakContactDetailActivity == null) {
				L.logWithTag(3, LOG_PREFIX, "ContactDetailActivity -> handleMessage weakContactDetailActivity is null.");
				return;
			}
        	
        	ContactDetailActivity contactDetailActivity = weakContactDetailActivity.get();
			if (contactDetailActivity == null) {
				L.logWithTag(3, LOG_PREFIX, "ContactDetailActivity -> handleMessage weakContactDetailActivity is null.");
				return;
			}
			
            switch (msg.what) {
                // msg.obj is the Boolean iscover from addOrCoverContact. On overwrite the old
                // localContact leaves the shared list first, so the list never holds both the old
                // and the new entry.
                case Constant.CONTACT_ADD_SUCCEED_DETAIL: // contact added or covered
                    contactDetailActivity.dialog.hideMessage();
                    boolean isRemoteContact = (Boolean) msg.obj;
                    if (isRemoteContact) {
                        MailMainActivity.getContactList().remove(contactDetailActivity.localContact);
                    }
                    MailMainActivity.getContactList().add(contactDetailActivity.pendingContact);
                    Toast.makeText(
                        contactDetailActivity,
                        contactDetailActivity.getResources()
                            .getString(R.string.succeed_save_contact),
                        Toast.LENGTH_SHORT)
                    	.show();
                    break;
                case Constant.CONTACT_ADD_FAIL_DETAIL: // adding contact failed
                    Toast.makeText(contactDetailActivity,
                		contactDetailActivity.getResources()
                        .getString(R.string.isNotOnLine), Toast.LENGTH_SHORT)
                    .show();
                    // Re-enabling the add button lets the user retry the save after a failure.
                    contactDetailActivity.dialog.hideMessage();
                    contactDetailActivity.addToLocalButton.setEnabled(true);
                    break;
                // Posted by exportToPhone when no display name can be built; the activity stays
                // open so the user can still act on the contact.
                case Constant.CONTACT_NOT_LEGAL_DETAIL: // neither mail nor name
                    Toast.makeText(contactDetailActivity,
                		contactDetailActivity.getResources()
                        .getString(R.string.contact_not_legal),
                		Toast.LENGTH_SHORT).show();
                    break;
                // Both export outcomes close the detail screen after the toast.
                case Constant.EXPORT_TO_PHONE: // export succeeded
                    Toast.makeText(contactDetailActivity,
                		contactDetailActivity.getResources()
                        .getString(R.string.succeed_export),
                		Toast.LENGTH_SHORT).show();
                    contactDetailActivity.finish();
                    break;
                case Constant.EXPORT_TO_PHONE_FAIL: // export failed
                    Toast.makeText(contactDetailActivity,
                		contactDetailActivity.getResources()
                        .getString(R.string.failed_export),
                		Toast.LENGTH_SHORT).show();
                    contactDetailActivity.finish();
                    break;
                // Replaces the shown contact with the server's version. It redraws only while the
                // back bar is visible, so a screen whose layout is not showing keeps the new bean
                // without touching its views.
                case Constant.REFRESH_CONTACT_DETAIL: // remote contact downloaded
                	contactDetailActivity.contactBean = (ContactBD) msg.obj;
                	if (contactDetailActivity.backLayout.getVisibility() == View.VISIBLE) {
                		contactDetailActivity.showContactInfo();                		
					}
                	break;
                case Constant.QUERY_CONTACT_FORBID_DETAIL:
                	Toast.makeText(contactDetailActivity,
                			contactDetailActivity.getResources().getString(R.string.query_contact_forbided), 
                			Toast.LENGTH_SHORT)
                	    .show();
                	break;
                default:
            }
            // Passes the message on to the Handler base class after the switch, even for codes it
            // did not match.
            super.handleMessage(msg);
        }
    };
    
    /**
     * The order matters: contactBean, the email extra and the remote flag are all set in initViews
     * and read below to choose one of three display paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.logWithTag(3, "UI_CONTACT", LOG_PREFIX + "onCreate() start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relation_details_main);
        // initViews must run before init, because init attaches listeners to the views it looks
        // up and builds the phone dialog.
        initViews();
        init();
        
        // The "email" extra wins. A bare bean holding only that address is drawn at once and then
        // filled in asynchronously from the server. Otherwise, the remote flag redraws the passed
        // bean and refreshes it by its email, and with neither the passed bean is shown as is.
        if (!TextUtils.isEmpty(this.email)) {
        	L.logTagged("UI_CONTACT",LOG_PREFIX + "email is not empty");
			contactBean = new ContactBD();
			contactBean.setEmail(email);
	        showContactInfo();
	        getRemoteContact(email);
		} else if(isGetRemoteContactDetail) {
			L.logTagged("UI_CONTACT",LOG_PREFIX + "isGetRemoteContactDetail is true");
			showContactInfo();
			if (contactBean != null) {
				L.logTagged("UI_CONTACT",LOG_PREFIX + "getRemoteContact in a thread");
				getRemoteContact(contactBean.getEmail());
			} else {
				L.infoWithTag("UI_CONTACT", LOG_PREFIX + "bean is null");
			}
		} else {
			L.logTagged("UI_CONTACT",LOG_PREFIX + "succeed to get local or remote contact");
			showContactInfo();			
		}
        L.logWithTag(3,"UI_CONTACT",LOG_PREFIX + "onCreate() end");
    }
    
    /**
     * Builds the Widget and reads the extras. contactBean falls back to an empty ContactBD when
     * the bundle or "relationObject" is missing, so showContactInfo always has a bean to render.
     */
    private void initViews() {
    	dialog = new Widget(this);
    	 Intent intent = getIntent();
         if (null != intent) {
             Bundle bundle = intent.getExtras();
             if (null != bundle) {
                 Serializable serializable = bundle.getSerializable("relationObject");
                 if (null != serializable) {
                     this.contactBean = (ContactBD) serializable;
                 } else {
                	 contactBean = new ContactBD();
                 }
             } else {
            	 contactBean = new ContactBD();
             }
             
             // A null result here means no email extra, and onCreate then takes one of the other
             // two paths.
             email = intent.getStringExtra("email");
             isGetRemoteContactDetail = intent.getBooleanExtra("getRemoteContactDetail", false);
             // The view lookups run only inside the non-null intent branch; init dereferences
             // every view found here.
             backLayout = (LinearLayout)findViewById(R.id.contact_detail_back);
             editLayout = (LinearLayout)findViewById(R.id.contact_detail_edit);
             headImage = (ImageView)findViewById(R.id.relation_info_head_img);
             defaultHeadImage = (ImageView)findViewById(R.id.relation_info_head_img_no);
             collectionIcon = (ImageView)findViewById(R.id.relation_info_collection);
             remoteContactIcon = (ImageView)findViewById(R.id.relation_info_remote_contact);
             phoneMessageLayout = (LinearLayout)findViewById(R.id.relation_info_phone_message);
             mobileCallLayout = (LinearLayout)findViewById(R.id.relation_info_phone_call);
             businessCallLayout = (LinearLayout)findViewById(R.id.relation_info_operation_call);
             homeCallLayout = (LinearLayout)findViewById(R.id.relation_info_family_call);
             emailCallLayout = (LinearLayout)findViewById(R.id.relation_info_email_email);
             nameText = (TextView)findViewById(R.id.relation_info_name_id);
             initialText = (TextView)findViewById(R.id.relation_info_first_name);
             phoneText = (TextView)findViewById(R.id.relation_info_phone);
             phoneLayout = findViewById(R.id.relation_info_phone_layout);
             phoneDivider = findViewById(R.id.relation_info_phone_layout_divider);
             operationText = (TextView)findViewById(R.id.relation_info_operation);
             operationLayout = findViewById(R.id.relation_info_operation_layout);
             operationDivider = findViewById(R.id.relation_info_operation_layout_divider);
             familyPhoneText = (TextView)findViewById(R.id.relation_info_family_phone);
             familyLayout = findViewById(R.id.relation_info_family_layout);
             familyDivider = findViewById(R.id.relation_info_family_layout_divider);
             emailText = (TextView)findViewById(R.id.relation_info_email);
             emailLayout = findViewById(R.id.relation_info_email_layout);
             emailDivider = findViewById(R.id.relation_info_email_layout_divider);
             departmentText = (TextView)findViewById(R.id.relation_info_department);
             departmentLayout = findViewById(R.id.relation_info_department_layout);
             departmentDivider = findViewById(R.id.relation_info_department_layout_divider);
             addressText = (TextView)findViewById(R.id.relation_info_address);
             addressLayout = findViewById(R.id.relation_info_address_layout);
             addToLocalButton = (Button)findViewById(R.id.relation_info_add_to_localcontact);
             exportButton = (Button)findViewById(R.id.relation_info_export_pbone);
         }
    }
    
    /**
     * Builds the picker dialog first, then routes every clickable view to this activity's onClick,
     * which tells them apart by identity.
     */
    public void init() {
        initDialog();
        backLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        collectionIcon.setOnClickListener(this);
        phoneMessageLayout.setOnClickListener(this);
        mobileCallLayout.setOnClickListener(this);
        businessCallLayout.setOnClickListener(this);
        homeCallLayout.setOnClickListener(this);
        emailCallLayout.setOnClickListener(this);
        addToLocalButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
    }
    
    /**
     * show the detail info of the bean
     */
    private void showContactInfo() {
        
        // Draws the avatar, then copies the bean's fields into the String fields that the click
        // handlers read later. Each detail row and its divider is shown or hidden according to
        // whether that field is empty.
        if (null == this.contactBean) {
            L.logWithTag(3, "UI_CONTACT", LOG_PREFIX + "bean is null");
            return;
        }
        // With an icon key, the bitmap comes from the shared cache or is loaded and then cached.
        // If no bitmap results, the code falls back to the initials avatar or the stock head
        // drawable. Without a key, the initials are used unless both name and email are empty.
        String headKey = contactBean.getIcon();
        if (!TextUtils.isEmpty(headKey)) {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "head_key is not empty");
            Bitmap headBItmap = ParseJsonUtil.getCache().get(headKey);
            
            if (headBItmap == null) {
            	
            	L.logTagged("UI_CONTACT",LOG_PREFIX + "get headBItmap by headkey");
                headBItmap = HeadImageUtil.getInstance().loadCircleBitmap(headKey);
                // The loaded result is cached under the key even when it is null.
                ParseJsonUtil.getCache().put(headKey, headBItmap);
            }
            
            if (null == headBItmap) {
            	if (!TextUtils.isEmpty(contactBean.getName()) || !TextUtils.isEmpty(contactBean.getEmail())) {
            		initAppNames();
            	} else {
					Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.head);
					bitmap = HeadImageUtil.getInstance().toCircleBitmap(bitmap);

					headImage.setImageBitmap(bitmap);
	                headImage.setVisibility(View.VISIBLE);
					
	                defaultHeadImage.setVisibility(View.GONE);
	                initialText.setVisibility(View.GONE);
            	}
			} else {
				Bitmap bitmap = headBItmap;
				bitmap = HeadImageUtil.getInstance().toCircleBitmap(bitmap);
				
				headImage.setImageBitmap(bitmap);
                headImage.setVisibility(View.VISIBLE);
				
                defaultHeadImage.setVisibility(View.GONE);
	            initialText.setVisibility(View.GONE);
			}
        } else {
        	if (TextUtils.isEmpty(contactBean.getName()) && TextUtils.isEmpty(contactBean.getEmail())) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.head);
				bitmap = HeadImageUtil.getInstance().toCircleBitmap(bitmap);

				headImage.setImageBitmap(bitmap);
                headImage.setVisibility(View.VISIBLE);

                defaultHeadImage.setVisibility(View.GONE);
                initialText.setVisibility(View.GONE);
			} else {
				L.logTagged("UI_CONTACT",LOG_PREFIX + "head_key is empty");
	            initAppNames();
			}
        }
        
        // These fields feed onClick and showPhoneNumbers, so they must be refreshed on every
        // redraw, including after an edit or a remote refresh.
        this.type = contactBean.getType();
        this.name = contactBean.getName();
        this.number = contactBean.getNumber();
        this.mobilePhone = contactBean.getMobilePhone().trim();
        this.businessPhone = contactBean.getBusinessPhone().trim();
        this.homePhone = contactBean.getHomePhone().trim();
        this.emailAddress = contactBean.getEmail().trim();
        this.department = contactBean.getDepartment().trim();
        this.address = contactBean.getAddress().trim();
        
        if (TextUtils.isEmpty(this.name.trim()) && !TextUtils.isEmpty(this.emailAddress)) {
            if (this.emailAddress.indexOf("@") < 0) {
                this.name = this.emailAddress;
            } else if (this.emailAddress.indexOf("@") >= 0) {
                this.name = this.emailAddress.substring(0, this.emailAddress.indexOf("@"));
            }
        }
        // The title line is the name, two spaces, then the number passed through
        // filterDigitString.
        String numberFilter = ContactUtils.getInstance().filterDigitString(this.number);
        this.nameText.setText(this.name + "  " + numberFilter);
        // A type of "0" is the same value addOrCoverContact writes before saving, so a saved
        // contact redraws with the edit entry instead of the add button.
        if (this.type.equals("0")) {// local contact
            L.logTagged("UI_CONTACT",LOG_PREFIX + "contact is local contact");
            this.remoteContactIcon.setVisibility(View.GONE);
            this.editLayout.setVisibility(View.VISIBLE);
            this.addToLocalButton.setVisibility(View.GONE);
        } else {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "contact is not local contact");
            this.remoteContactIcon.setVisibility(View.VISIBLE);
            this.editLayout.setVisibility(View.GONE);
            this.addToLocalButton.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(this.mobilePhone)) {
            this.phoneText.setText(this.mobilePhone);
            this.phoneLayout.setVisibility(View.VISIBLE);
        } else {
            this.phoneLayout.setVisibility(View.GONE);
        }
        // Each divider sits above its row and is shown only when that row is shown and at least
        // one earlier row is too. For example, with only mobile and business numbers set,
        // phoneDivider shows and every later divider hides.
        if (!TextUtils.isEmpty(this.businessPhone)) {
            this.operationText.setText(this.businessPhone);
            this.operationLayout.setVisibility(View.VISIBLE);
            this.phoneDivider.setVisibility(View.VISIBLE);
        } else {
            this.operationLayout.setVisibility(View.GONE);
            this.phoneDivider.setVisibility(View.GONE);
        }
        // This check runs after the business branch so that a missing mobile number hides
        // phoneDivider even when the business row made it visible.
        if (TextUtils.isEmpty(this.mobilePhone)) {
            this.phoneDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.homePhone)) {
            this.familyPhoneText.setText(this.homePhone);
            this.familyLayout.setVisibility(View.VISIBLE);
            this.operationDivider.setVisibility(View.VISIBLE);
        } else {
            this.familyLayout.setVisibility(View.GONE);
            this.operationDivider.setVisibility(View.GONE);
        }
        // The same pattern repeats down the list: after each row's own branch, a check clears its
        // divider when every row above it is empty. With only an email and an address,
        // familyDivider and emailDivider stay hidden, and departmentDivider shows because the
        // email row sits above the address.
        if (TextUtils.isEmpty(this.mobilePhone) && TextUtils.isEmpty(this.businessPhone)) {
            this.operationDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.emailAddress)) {
            this.emailText.setText(this.emailAddress);
            this.emailLayout.setVisibility(View.VISIBLE);
            this.familyDivider.setVisibility(View.VISIBLE);
        } else {
            this.emailLayout.setVisibility(View.GONE);
            this.familyDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.mobilePhone) && TextUtils.isEmpty(this.businessPhone)
            && TextUtils.isEmpty(this.homePhone)) {
            this.familyDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.department)) {
            this.departmentText.setText(this.department);
            this.departmentLayout.setVisibility(View.VISIBLE);
            this.emailDivider.setVisibility(View.VISIBLE);
        } else {
            this.departmentLayout.setVisibility(View.GONE);
            this.emailDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.mobilePhone) && TextUtils.isEmpty(this.businessPhone)
            && TextUtils.isEmpty(this.homePhone) && TextUtils.isEmpty(this.emailAddress)) {
            this.emailDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.address)) {
            this.addressText.setText(this.address);
            this.addressLayout.setVisibility(View.VISIBLE);
            this.departmentDivider.setVisibility(View.VISIBLE);
        } else {
            this.addressLayout.setVisibility(View.GONE);
            this.departmentDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.mobilePhone) && TextUtils.isEmpty(this.businessPhone)
            && TextUtils.isEmpty(this.homePhone) && TextUtils.isEmpty(this.emailAddress)
            && TextUtils.isEmpty(this.department)) {
            this.departmentDivider.setVisibility(View.GONE);
        }
    }
    
    /**
     * init the picture in the detail page according to the main page picture
     */
    public void initAppNames() {
        // Switches to the lettered avatar: it hides the image, shows the coloured background
        // chosen for the name, and sets the first letter of the trimmed name, or of the email when
        // the name is blank, upper-cased with Locale.US. For example, "alice" gives "A".
        iniHeadPictureByTheme();
        headImage.setVisibility(View.GONE);
        defaultHeadImage.setBackgroundResource(detailHeadBgResId);
        defaultHeadImage.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(contactBean.getName().trim())) {
            initialText.setText(contactBean.getName().trim().substring(0,1).toUpperCase(Locale.US));
        } else if (isGetRemoteContactDetail && !TextUtils.isEmpty(contactBean.getName().trim())) {
            initialText.setText(contactBean.getName().trim().substring(0,1).toUpperCase(Locale.US));
        } else if (!TextUtils.isEmpty(contactBean.getEmail().trim())) {
            initialText.setText(contactBean.getEmail().trim().substring(0,1).toUpperCase(Locale.US));
        } else {
            initialText.setText("");
        }
        initialText.setVisibility(View.VISIBLE);
    }
    
    /**
     * The background colour is cached per contact name in the map shared with ContactMainActivity,
     * so a name gets the same colour in the list and here. The list-style drawable is then mapped
     * to its larger detail-page counterpart, and any unmatched value falls back to the first one.
     */
    public void iniHeadPictureByTheme() {
        if (ContactMainActivity.getHeadBgCache().containsKey(contactBean.getName())) {
            headBgResId = ContactMainActivity.getHeadBgCache().get(contactBean.getName());
        } else {
            headBgResId = getHeadBgIndex(contactBean.getName());
            ContactMainActivity.getHeadBgCache().put(contactBean.getName(), getHeadBgIndex(contactBean.getName()));
        }
        switch (headBgResId) {
            case R.drawable.main_head_bg_one:
                detailHeadBgResId = R.drawable.detail_head_bg_one;
                break;
            case R.drawable.main_head_bg_two:
                detailHeadBgResId = R.drawable.detail_head_bg_two;
                break;
            case R.drawable.main_head_bg_three:
                detailHeadBgResId = R.drawable.detail_head_bg_three;
                break;
            case R.drawable.main_head_bg_four:
                detailHeadBgResId = R.drawable.detail_head_bg_four;
                break;
            case R.drawable.main_head_bg_five:
                detailHeadBgResId = R.drawable.detail_head_bg_five;
                break;
            case R.drawable.main_head_bg_six:
                detailHeadBgResId = R.drawable.detail_head_bg_six;
                break;
            case R.drawable.main_head_bg_seven:
                detailHeadBgResId = R.drawable.detail_head_bg_seven;
                break;
            case R.drawable.main_head_bg_eight:
                detailHeadBgResId = R.drawable.detail_head_bg_eight;
                break;
            case R.drawable.main_head_bg_nine:
                detailHeadBgResId = R.drawable.detail_head_bg_nine;
                break;
            case R.drawable.main_head_bg_ten:
                detailHeadBgResId = R.drawable.detail_head_bg_ten;
                break;
            default:
                detailHeadBgResId = R.drawable.detail_head_bg_one;
                break;
        }
    }
    
    /**
     * Tells the clicked views apart by reference, since each was registered with this same
     * listener in init.
     */
    @Override
    public void onClick(View v) {
        if (v == this.editLayout) {// 编辑联系人
            L.logTagged("UI_CONTACT", LOG_PREFIX + "edit_layout button click");
            Intent intent = new Intent(this.context, ContactNewActivity.class);
            // 编辑通讯录
            intent.putExtra("from", 2);
            // The edit screen answers through onActivityResult with request code 0, returning
            // either a delete flag or the edited contact.
            intent.putExtra("relationObject", this.contactBean);
            intent.putExtra("headBg", detailHeadBgResId);
            startActivityForResult(intent, 0);
        } else if (v == this.backLayout) { // 从联系人详情返回联系人
            L.logTagged("UI_CONTACT",LOG_PREFIX + "back_img button click");
            // While the progress message is showing, the tap is ignored, so the screen cannot
            // close during a save.
            if (!dialog.isMessageShowing()) {
            	finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        } else if (v == this.collectionIcon) {
            // the collection icon has no action
        } else if (v == this.phoneMessageLayout) {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "message_img button click");
            this.actionType = 0;
            // 本地短信功能，调用系统
            showPhoneNumbers(this.mobilePhone);
        } else if (v == this.mobileCallLayout) {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "mobile_phone_call_img button click");
            // The integer passed with each call number (mobile 2, business 3, home 1) goes
            // unchanged to ContactExport.extractPhoneNumbers.
            this.actionType = 1;
            showPhoneNumbers(this.mobilePhone, 2);
        } else if (v == this.businessCallLayout) {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "business_phone_call_img button click");
            this.actionType = 1;
            showPhoneNumbers(this.businessPhone, 3);
        } else if (v == this.homeCallLayout) {
            L.logTagged("UI_CONTACT", LOG_PREFIX + "home_phone_call_img button click");
            this.actionType = 1;
            showPhoneNumbers(this.homePhone, 1);
        } else if (v == this.emailCallLayout) {// 邮件写信页面，从联系人页面跳转
            L.logTagged("UI_CONTACT", LOG_PREFIX + "email_img button click");
            // Hands the write-mail screen a one-element list holding the shown contact as the
            // selected recipient, with "from" set to 0.
            List<ContactBD> selectedContactList = new ArrayList<ContactBD>();
            selectedContactList.add(this.contactBean);
            Intent intent = new Intent();
            intent.setClass(this.context, WriteMailActivity.class);
            intent.putExtra("from", 0);
            intent.putExtra("selectedContacts", (Serializable) selectedContactList);
            startActivity(intent);
        } else if (v == this.addToLocalButton) {
            L.logTagged("UI_CONTACT",LOG_PREFIX + "add_to_local_tv button click");
            // A contact with neither email nor name is rejected here with a toast before any
            // server call.
            if (TextUtils.isEmpty(this.contactBean.getEmail())
                && TextUtils.isEmpty(this.contactBean.getName())) {
                Toast.makeText(
                    this.context,
                    ContactDetailActivity.this.getResources()
                        .getString(R.string.contact_not_legal),
                    Toast.LENGTH_LONG).show();
            } else {
                String email = this.contactBean.getEmail();
                // Existence is checked by email. A match asks the user first, and a confirmed
                // overwrite reuses that entry's id.
                boolean isContactExist = ContactUtils.getInstance().isContactExist(email);
                if (isContactExist) {// 弹出提示框
                    showCoverContactDialog();
                } else {
                    addOrCoverContact(false);
                }
            }
        } else if (v == this.exportButton) {
            boolean isAndroidM = AppUtil.getInstance().isAndroidMOrLater();
            L.logWithTag(3, "ContactDeatailActivity-->",
                "current android version is 23:" + isAndroidM);
            // From Android 6.0 on, both contact permissions must be granted at runtime. The
            // request uses code 1, which onRequestPermissionsResult matches before exporting.
            if (isAndroidM) {
                if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    L.infoWithTag("ContactDeatailActivity-->",
                        "request contacts permission");
                    String[] permissions = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
                    L.info("ContactDeatailActivity -> go to apply for Permission.");
                    requestPermissions(permissions, 1);
                } else {
                    exportToPhone();
                }
            } else {
                exportToPhone();
            }
        }
    }
    
    /**
     * Runs the export off the main thread and reports the outcome to contactHandler. The bean's
     * name is overwritten with the computed display name before the check, so an empty display
     * name also blanks the name in memory.
     */
    private void exportToPhone() {
        L.logTagged("UI_CONTACT", LOG_PREFIX + "export_pbone_tv button click");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
            	ContactExport exportInstance = ContactExport.getInstance(getApplicationContext());
                
                String displayName = ContactUtils.getInstance().getContactDisplayName(contactBean);
                
                ContactDetailActivity.this.contactBean.setName(displayName);
                if (TextUtils.isEmpty(displayName)) {
                    L.logTagged("UI_CONTACT",LOG_PREFIX + "mail and name are all empty");
                    contactHandler
                        .sendEmptyMessage(Constant.CONTACT_NOT_LEGAL_DETAIL);
                    return;
                } else {
                    boolean isExportSuccess = exportInstance.exportContact(contactBean);
                    if (isExportSuccess) {
                        contactHandler.sendEmptyMessage(Constant.EXPORT_TO_PHONE);
                    } else {
                        contactHandler.sendEmptyMessage(Constant.EXPORT_TO_PHONE_FAIL);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Used for call actions, with actionType set by the caller. A blank number does nothing. If
     * extraction gives back exactly the input as its single entry, the SMS or dial intent starts
     * at once. Otherwise the dialog lists every extracted entry followed by the raw input string:
     * two extracted entries give three rows, and none gives a single row holding the raw string.
     */
    public void showPhoneNumbers(String phoneNumber, int type) {
        if (TextUtils.isEmpty(phoneNumber.trim())) {
            L.logWithLevel(1, LOG_PREFIX + "phoneNumber is empty");
            return;
        }
        
        this.phoneNumbers.clear();
        
        ArrayList<String> tempPhoneNumbers = ContactExport.getInstance(this.getApplicationContext()).extractPhoneNumbers(phoneNumber,type);
        
        if (tempPhoneNumbers.size() == 1) {// 只有一个电话号码
            if (phoneNumber.equals(tempPhoneNumbers.get(0))) {
                if (this.actionType == 0) {// 短信
                    Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    // startActivity throws when no app can handle the intent; the exception is
                    // caught and logged so the tap fails quietly.
                    try {
                        this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Send Message ");
                    }
                } else if (this.actionType == 1) {// 电话
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    try {
                        this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Call");
                    }
                }
                
                return;
            } else {
                this.phoneNumbers.addAll(tempPhoneNumbers);
                this.phoneNumbers.add(phoneNumber);
            }
        } else {
            this.phoneNumbers.addAll(tempPhoneNumbers);
            this.phoneNumbers.add(phoneNumber);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.call_phone_list_layout,
        		R.id.phone_number, this.phoneNumbers);
        this.phoneListView.setAdapter(adapter);
        this.phoneDialog.show();
    }
    
    /**
     * The SMS counterpart of the overload above. It splits the input with extractNumbers instead
     * of extractPhoneNumbers and follows the same choose-or-act rules.
     */
    public void showPhoneNumbers(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber.trim())) {
            L.logWithLevel(1, LOG_PREFIX + "phoneNumber is empty");
            return;
        }
        
        this.phoneNumbers.clear();
        
        ArrayList<String> tempPhoneNumbers = ContactExport.getInstance(this.getApplicationContext()).extractNumbers(phoneNumber);
        
        if (tempPhoneNumbers.size() == 1) {// 只有一个电话号码
            if (phoneNumber.equals(tempPhoneNumbers.get(0))) {
                if (this.actionType == 0) {// 短信
                    Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    try {
                        this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Send Message ");
                    }
                } else if (this.actionType == 1) {// 电话
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    try {
                        this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Call");
                    }
                }
                
                return;
            } else {
                this.phoneNumbers.addAll(tempPhoneNumbers);
                this.phoneNumbers.add(phoneNumber);
            }
        } else {
            this.phoneNumbers.addAll(tempPhoneNumbers);
            this.phoneNumbers.add(phoneNumber);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.call_phone_list_layout,
        		R.id.phone_number, this.phoneNumbers);
        this.phoneListView.setAdapter(adapter);
        this.phoneDialog.show();
    }
    
    /**
     * Built once in init and reused by every showPhoneNumbers call, which only swaps the adapter.
     * The title width is 80% of the width reported by MailMainActivity: a 1080-pixel screen gives
     * 864.
     */
    private void initDialog() {
        
        this.phoneDialog = new Dialog(this.context, R.style.CustomDialog);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.call_dialog_layout, null);
        TextView titleTextView = (TextView)view.findViewById(R.id.call_dialog_title_tv);
        this.phoneListView = (ListView)view.findViewById(R.id.call_dialog_phone_listview);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleTextView.getLayoutParams();
        params.width = (int)(0.8 * MailMainActivity.getSCREEN_WIDTH());
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        titleTextView.setLayoutParams(params);
        this.phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed first; the tapped row then picks the number from
                // phoneNumbers at that position, and actionType decides between SMS and dial.
                ContactDetailActivity.this.phoneDialog.dismiss();
                if (ContactDetailActivity.this.actionType == 0) {// 短信
                    L.logTagged("UI_CONTACT", LOG_PREFIX + "send message start");
                    Uri smsToUri = Uri.parse("smsto:"
                        + ContactDetailActivity.this.phoneNumbers.get(position));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    try {
                        ContactDetailActivity.this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Send Message");
                    }
                } else if (ContactDetailActivity.this.actionType == 1) {// 电话
                    L.logTagged("UI_CONTACT",LOG_PREFIX + "call start");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"
                        + ContactDetailActivity.this.phoneNumbers.get(position)));
                    try {
                        ContactDetailActivity.this.context.startActivity(intent);
                    } catch (Exception e) {
                        L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "Can Not Call");
                    }
                }
            }
        });
        this.phoneDialog.setContentView(view);
    }
    
    /**
     * Sums the unsigned value of each UTF-8 byte, rebuilt from its two hex nibbles, and keeps the
     * sum modulo 10 to choose one of ten list backgrounds. For example, "ab" gives 97 + 98 = 195,
     * and 195 % 10 = 5, which selects main_head_bg_six.
     */
    public int getHeadBgIndex(String strMailAddress) {
        int result = 0;
        try {
            byte[] bytes = strMailAddress.getBytes("UTF-8");
            for (Byte b : bytes) {
                // The nibble masks turn a negative byte into its 0–255 value, so a byte of -1
                // counts as 255 and the sum never goes negative.
                String hexString = new String(new char[] { Character.forDigit((b >>> 4) & 0x0F, 16),
                    Character.forDigit(b & 0x0F, 16) });
                Integer number = Integer.valueOf(hexString, 16);
                result = result + number;
            }
        } catch (UnsupportedEncodingException e) {
            L.logWithLevel(1, "ContactDetailActivity -> getRandomDrable UnsupportedEncodingException");
        }
        result = result % 10;
        int bgImageRes = R.drawable.main_head_bg_one;
        switch (result) {
            case 0:
                bgImageRes = R.drawable.main_head_bg_one;
                break;
            case 1:
                bgImageRes = R.drawable.main_head_bg_two;
                break;
            case 2:
                bgImageRes = R.drawable.main_head_bg_three;
                break;
            case 3:
                bgImageRes = R.drawable.main_head_bg_four;
                break;
            case 4:
                bgImageRes = R.drawable.main_head_bg_five;
                break;
            case 5:
                bgImageRes = R.drawable.main_head_bg_six;
                break;
            case 6:
                bgImageRes = R.drawable.main_head_bg_seven;
                break;
            case 7:
                bgImageRes = R.drawable.main_head_bg_eight;
                break;
            case 8:
                bgImageRes = R.drawable.main_head_bg_nine;
                break;
            case 9:
                bgImageRes = R.drawable.main_head_bg_ten;
                break;
            default:
                bgImageRes = R.drawable.main_head_bg_one;
                break;
        }
        return bgImageRes;
    }
    
    /**
     * Asks before overwriting an existing entry. Negative only closes the dialog, positive closes
     * it and saves with iscover true, and the dialog cannot be cancelled by tapping outside, so
     * the user has to pick one.
     */
    public void showCoverContactDialog() {
        dialog.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int which) {
            	if (which == AlertDialog.BUTTON_NEGATIVE) {
                    dialog.hideButtonDialog();
				}else if (which == AlertDialog.BUTTON_POSITIVE) {
					dialog.hideButtonDialog();
                    addOrCoverContact(true);
				}
            }
        });
        dialog.buildButtonDialog("", getString(R.string.cover_contact),getString(R.string.message_export_no), "", getString(R.string.message_export_yes));
        dialog.setDialogCancelable(false);
        dialog.showButtonDialog();
    }
    
    /**
     * Shows the progress message, then saves on a worker thread. The contact is marked local (type
     * "0") and sent as an edit that reuses the existing entry's id, or as an add. The server's
     * JSON reply decides which handler message is posted.
     */
    public void addOrCoverContact(final boolean iscover) {
        dialog.showMessage(addToLocalButton, 2);
        new Thread(new Runnable() {
            public void run() {
				// The previous type is kept here so that a failed save or an unparsable reply
				// restores it, and the screen keeps treating the contact as remote.
				String name = contactBean.getType();
				String displayName = ContactUtils.getInstance().getContactDisplayName(contactBean);
				contactBean.setClientDisplayName(displayName);
				contactBean.setType("0");
				
                String jsonString = null;
                
				if (iscover) {// update server contact
					L.logTagged("UI_CONTACT", LOG_PREFIX + "cover local contact");
					localContact = ContactUtils.getInstance().findContactByEmail(
							contactBean.getEmail());
					contactBean.setId(localContact.getId());
					// localContact and pendingContact are written before the message is sent, so
					// the handler reads the values set on this thread.
					pendingContact = contactBean;
					jsonString = ContactBSImpl.getInstance().editContact(pendingContact);
				} else {// add server contact
					L.logTagged("UI_CONTACT", LOG_PREFIX + "add local contact");
					pendingContact = contactBean;
					jsonString = ContactBSImpl.getInstance().addContact(pendingContact);
				}
                
                try {
                    JSONObject json = new JSONObject(jsonString);
                    String result = json.getString("errorCode").trim();
                    L.logWithTag(3, "UI_CONTACT",LOG_PREFIX + " add or cover contact: errorCode = " + result);
                    // An errorCode of "0" means success; for a new contact, the reply's "id"
                    // becomes the bean's id.
                    if (result.equals("0")) {// success
                        if (!iscover) {
                            String id = json.getString("id").trim();
                            contactBean.setId(id);
                        }
                        Message msg = new Message();
                        msg.what = Constant.CONTACT_ADD_SUCCEED_DETAIL;
                        msg.obj = iscover;
                        contactHandler.sendMessage(msg);
                    } else {// fail
                        contactBean.setType(name);
                        contactHandler.sendEmptyMessage(Constant.CONTACT_ADD_FAIL_DETAIL);
                    }
                    
                } catch (JSONException e) {
                    L.logWithLevel(1, "UI_CONTACT" + LOG_PREFIX + "add or cover contact: JSONException happened");
                    contactBean.setType(name);
                    contactHandler.sendEmptyMessage(Constant.CONTACT_ADD_FAIL_DETAIL);
                }
                
            }
        }).start();
    }
    
    /**
     * Fetches the server version by email on a worker thread. A result with a blank email is
     * dropped, so the placeholder or passed contact stays on screen.
     */
    private void getRemoteContact(final String email) {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                ContactBD contact = ContactBSImpl.getInstance().getRemoteContactByEmail(email);
                if (!contact.getEmail().trim().isEmpty()) {
                	Message msg = new Message();
                	msg.what = Constant.REFRESH_CONTACT_DETAIL;
                	msg.obj = contact;
                    contactHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    
    /**
     * Only request code 0, the edit screen, is handled. A delete result closes this screen, and an
     * edit result replaces contactBean and redraws. A null result intent returns before the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (data == null) {
            L.logWithTag(1, "UI_CONTACT", "data is null");
            return;
        }
        
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        boolean delete = b.getBoolean("delete");
                        if (delete) {// 删除完成，关闭页面
                            L.logTagged("UI_CONTACT",LOG_PREFIX + "succeed to delete contact");
                            this.finish();
                        } else {// 编辑完成
                            L.logTagged("UI_CONTACT", LOG_PREFIX + "succeed to edit contact");
                            Serializable serializable = b.getSerializable("relationObject");
                            if (null != serializable) {
                                this.contactBean = (ContactBD) serializable;
                                showContactInfo();
                            } else {
                                L.logWithLevel(1,"bean is null");
                                return;
                            }
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Back behaves like the back bar: it is ignored while the progress message shows, and
     * otherwise the screen finishes with the slide-out animation. The event is still passed to the
     * superclass either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!dialog.isMessageShowing()) {
				finish();
	            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        L.logWithTag(3, "UI_CONTACT", LOG_PREFIX + "onDestroy()");
		// Any visible progress message is hidden before the activity goes away.
		dialog.hideMessage();
		if (contactHandler != null) {
			// Passing null removes every pending message, so results posted before destruction are
			// not delivered to this screen's views.
			contactHandler.removeCallbacksAndMessages(null);
		}
        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.logWithTag(3, "ContactDetailActivity", "requestCode "
            + requestCode + ";grantResults.length:" + grantResults.length);
        switch (requestCode) {
            case 1:
                
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    L.infoWithTag("ContactDetailActivity", "have contact permission");
                    exportToPhone();
                } else {
                    L.infoWithTag("ContactDetailActivity", "no contact permission");
                    Widget widget = new Widget(this);
                    widget.showWarnMessage(getResources().getString(R.string.promptc_content_contact));
                }
                break;
            default:
                break;
        }
    }
}
