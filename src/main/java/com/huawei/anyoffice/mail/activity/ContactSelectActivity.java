/*
 * Lets the user pick contacts from the shared list held by MailMainActivity for one of several
 * jobs chosen by the "from" intent extra: group mail, delete, calendar attendees, export to the
 * phone, or recipients for a mail being written. onCreate reads the mode and wires the listeners,
 * then ContactSelectAsyncTask prepares a shallow copy of the shared list in the background. On the
 * UI thread it sorts that list, builds the letter sections in ContactMainActivity's section map
 * and fills the list and grid adapters. sSelectedContacts is shared by the list, the grid, the
 * search result and the OK handler, and always ends with one blank placeholder. Deletes and
 * exports run on plain threads and report back through ContactSelectHandler.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.adapter.ContactFirstNameAdapter;
import com.huawei.anyoffice.mail.adapter.ContactGridViewAdapter;
import com.huawei.anyoffice.mail.adapter.ContactSortAdapter;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SearchBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactComparator;
import com.huawei.anyoffice.mail.bs.impl.ContactExport;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.view.ContactGridView;
import com.huawei.anyoffice.mail.view.ContactSideBar;
import com.huawei.anyoffice.mail.widget.Widget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for the back, search and OK views; onClick tells them apart by
 * comparing view references.
 */
public class ContactSelectActivity extends SuperActivity implements View.OnClickListener
{
    private static String logPrefix = "ContactSelectActivity- > ";
    
    private Context sContext = this;
    
    /**
     * Shallow clone of the shared contact list, taken in onCreate and handed to the async task, so
     * its elements are the same ContactBD objects as in the shared list.
     */
    private List<ContactBD> sContactsListBackup;
    
    /**
     * Up to five distinct initials of the section under the side-bar letter, rebuilt on each touch
     * for the first-name popup.
     */
    private List<String> sInitialList = new ArrayList<String>();
    
    private ProgressBar sProgressBar;
    
    private LinearLayout sBackLinearLayout;
    
    private TextView sOKBtn;
    
    private ListView sFirstnameListView;
    
    private ContactGridView sContactGridView;
    
    private LinearLayout sQuickBarLayout;
    
    private TextView sSeekOverlay;
    
    private View sFirstnameLine;
    
    private LinearLayout sSelectSearchLinearLayout;
    
    private TextView sTitleTextView;
    
    private ListView sCountryListView;
    
    private ContactSideBar sContactSideBar;
    
    private ContactSortAdapter sContactSortAdapter;
    
    private ContactFirstNameAdapter sContactFirstNameAdapter;
    
    /**
     * Current selection in display order. Newly picked contacts go in at index 0, and
     * setupGridView appends one blank ContactBD that must stay last, so every count, loop and
     * result uses size() - 1.
     */
    public ArrayList<ContactBD> sSelectedContacts = new ArrayList<ContactBD>();
    
    private ContactGridViewAdapter sContactGridViewAdapter;
    
    /**
     * Entry mode read from the "from" extra: 0 group mail, 1 delete, 2 add to important, 3
     * calendar, 4 export, 5 add contacts while writing mail; -1 when the extra is absent.
     */
    private int sFlagFrom;
    
    /**
     * Addresses passed in through the "contacts" extra in modes 3 and 5; for every other mode it
     * stays empty, so setupContactList preselects nothing.
     */
    private ArrayList<PersonBD> sPersonList = new ArrayList<PersonBD>();
    
    /**
     * Passed-in persons whose address matched no contact in the shared list, kept as new ContactBD
     * objects holding only a name and an email.
     */
    private ArrayList<ContactBD> sLeftContacts = new ArrayList<ContactBD>();
    
    private Widget sWidget;
    
    /**
     * Comma-joined ids built by confirmSelection in delete mode; the delete thread reads it, and
     * so does the handler when it splits it again on success.
     */
    private String sDeleteIds;
    
    /**
     * The "id" extra echoed back in mode 5 results, so the caller can tell which field started the
     * pick; it defaults to R.id.to_img.
     */
    private int sAddCotactFlag;
    
    public List<ContactBD> exportedContact = new ArrayList<ContactBD>();
    
    /**
     * Set to false by the back button, the back key and onDestroy; it decides whether a successful
     * delete edits the shared list directly or sends a broadcast instead.
     */
    private boolean isAlive = true;
    
    /**
     * Holds the activity only through a WeakReference, so queued messages don't keep a finished
     * activity alive; a message is logged and dropped once the reference is gone.
     */
    private static class ContactSelectHandler extends Handler
    {
        private WeakReference<ContactSelectActivity> weakContactSelectActivity;
        
        public ContactSelectHandler(ContactSelectActivity activity)
        {
            weakContactSelectActivity = new WeakReference<ContactSelectActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            if (null == weakContactSelectActivity)
            {
                L.logWithTag(
                    3,
                    logPrefix,
                    "ContactSelectActivity -> handleMessage weakContactSelectActivity is null");
            }
            else
            {
                ContactSelectActivity selectActivity = weakContactSelectActivity.get();
                if (null == selectActivity)
                {
                    L.logWithTag(
                        3,
                        logPrefix,
                        "ContactSelectActivity -> handleMessage weakContactSelectActivity is null");
                }
                else
                {
                    // Message codes come from the delete thread in confirmSelection and from
                    // exportContacts, both off the UI thread; handling them here runs the toasts
                    // and finish() on the handler's thread.
                    switch (msg.what)
                    {
                        case Constant.SELECT_ACTIVITY_DELETE_CONTACT_SUCCESS:
                            L.logTagged("UI_CONTACT", logPrefix + "succeed to delete contact");
                            // On success the deleted ids are the same comma-joined string sent to
                            // the server; for example "12,15" splits to two ids.
                            String[] ids = selectActivity.sDeleteIds.split(",");
                            if (selectActivity.isAlive)
                            {
                                // For each id, removes the first shared-list contact with that id
                                // and stops scanning, so a duplicate id in the list removes only
                                // one entry.
                                for (int k = 0; k < ids.length; k++)
                                {
                                    for (Iterator<ContactBD> iterator = MailMainActivity.getContactList().iterator(); iterator.hasNext();)
                                    {
                                        ContactBD contactBD = iterator.next();
                                        if (contactBD.getId().equals(ids[k]))
                                        {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                    
                                }
                            }
                            else
                            {
                                // Once the screen is leaving, the ids go out as a local broadcast
                                // with action "com.anymail.contact" and isDelete true instead of
                                // editing the shared list here.
                                Intent data = new Intent("com.anymail.contact");
                                data.putExtra("deleteContact", ids);
                                data.putExtra("isDelete", true);
                                LocalBroadcastManager.getInstance(selectActivity).sendBroadcast(data);
                            }
                            // Hides the progress message shown by showMessage in confirmSelection
                            // before closing the screen.
                            selectActivity.sWidget.hideMessage();
                            selectActivity.finish();
                            break;
                        // On failure the progress message is hidden but the screen stays open, so
                        // the user can try again.
                        case Constant.SELECT_ACTIVITY_DELETE_CONTACT_FAILED:
                            Toast.makeText(selectActivity,
                                selectActivity.getResources().getString(R.string.isNotOnLine),
                                Toast.LENGTH_LONG).show();
                            selectActivity.sWidget.hideMessage();
                            
                            break;
                        
                        // Export success and export failure both close the screen after their
                        // toast.
                        case Constant.EXPORT_TO_PHONE:
                            
                            Toast.makeText(selectActivity,
                                selectActivity.getResources().getString(R.string.succeed_export),
                                Toast.LENGTH_SHORT).show();
                            selectActivity.finish();
                            break;
                        
                        case Constant.EXPORT_TO_PHONE_FAIL:
                            
                            Toast.makeText(selectActivity,
                                selectActivity.getResources().getString(R.string.failed_export),
                                Toast.LENGTH_SHORT).show();
                            selectActivity.finish();
                            break;
                        
                        // Sent by the export thread before its first contact is written, to show
                        // that export has begun.
                        case Constant.SELECT_ACTIVITY_EXPORT_TO_PHONE:
                            Toast.makeText(selectActivity,
                                selectActivity.getResources().getString(R.string.is_export),
                                Toast.LENGTH_SHORT).show();
                            
                            break;
                        // Shows the query_contact_forbided string; no sender of this code appears
                        // in this class.
                        case 8:
                            Toast.makeText(selectActivity,
                                selectActivity.getResources()
                                    .getString(R.string.query_contact_forbided),
                                Toast.LENGTH_SHORT).show();
                            break;
                        // Sent by exportContacts for each contact left with neither a name nor an
                        // email; it shows the contact_not_legal string.
                        case 7:
                            Toast.makeText(selectActivity,
                                selectActivity.getResources().getString(
                                    R.string.contact_not_legal),
                                Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        
                    }
                    super.handleMessage(msg);
                }
            }
            
        }
        
    }
    
    /**
     * Built on the main thread during construction, so it delivers to the main looper and
     * background threads can post UI work through it.
     */
    private final Handler handler = new ContactSelectHandler(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.infoWithTag("UI_CONTACT", logPrefix + "onCreate() start");
        super.onCreate(savedInstanceState);
        if (getIntent() != null)
        {
            setContentView(R.layout.select_relation_main);
            initUi();
            // The async task works on a shallow copy; showResult later clears the shared list and
            // refills it from this copy.
            sContactsListBackup =
                (List<ContactBD>) MailMainActivity.getContactList().clone();
            
            new ContactSelectAsyncTask().execute(new List[] { sContactsListBackup });
            L.infoWithTag("UI_CONTACT", logPrefix + "onCreate() end");
        }
        
    }
    
    private void initUi()
    {
        initScreenInfo();
        // Reads the mode, so it must run after initScreenInfo has looked up the views it changes.
        showProtocolChangedDialog();
    }
    
    /**
     * 初始化当前页面的控件信息
     */
    public void initScreenInfo()
    {
        sWidget = new Widget(sContext);
        sBackLinearLayout = (LinearLayout) findViewById(R.id.select_contact_back);
        sTitleTextView = (TextView) findViewById(R.id.select_contact_title);
        sSelectSearchLinearLayout = (LinearLayout) findViewById(R.id.select_search_icon);
        sContactSideBar = (ContactSideBar) findViewById(R.id.sidebar);
        sQuickBarLayout = (LinearLayout) (findViewById(R.id.quick_bar_layout));
        sSeekOverlay = (TextView) findViewById(R.id.contact_seek_overlay);
        sFirstnameLine = findViewById(R.id.firstname_line);
        sFirstnameListView = (ListView) (findViewById(R.id.firstname_listview));
        sCountryListView = (ListView) this.findViewById(R.id.country_lvcountry);
        sProgressBar = (ProgressBar) findViewById(R.id.contact_select_progress_bar);
        sOKBtn = (TextView) findViewById(R.id.btn_ok);
        sContactGridView = (ContactGridView) findViewById(R.id.mGridView);
    }
    
    /**
     * 根据入口设置标题并注册监听
     */
    public void showProtocolChangedDialog()
    {
        Intent data = getIntent();
        // Each branch only sets the title and, for delete and export, hides the search entry; a
        // mode outside 0 to 5 keeps the layout's default title.
        sFlagFrom = data.getIntExtra("from", -1);
        if (sFlagFrom == 0) // 群发邮件
        {
            L.logTagged("UI_CONTACT", logPrefix + "write mail to group");
            sTitleTextView.setText(getResources().getString(R.string.send_email_by_group));
        }
        else if (sFlagFrom == 2) // 添加到重要
        {
            L.logTagged("UI_CONTACT", logPrefix + "add to important");
            sTitleTextView.setText(getResources().getString(R.string.add_to_important));
        }
        else if (sFlagFrom == 1) //删除联系人
        {
            L.logTagged("UI_CONTACT", logPrefix + "delete contact");
            sTitleTextView.setText(getResources().getString(R.string.delete_relation));
            sSelectSearchLinearLayout.setVisibility(View.GONE);
        }
        else if (sFlagFrom == 5)
        {
            //添加联系人并写邮件 add contact and write mail
            L.logTagged("UI_CONTACT", logPrefix + "add cotact and write mail");
            sAddCotactFlag = data.getIntExtra("id",
                R.id.to_img);
            // In modes 3 and 5 this replaces the empty default list; if the extra is missing the
            // cast yields null, and setupContactList reads its size.
            sPersonList = (ArrayList<PersonBD>) getIntent()
                .getSerializableExtra("contacts");
            sTitleTextView.setText(getResources().getString(R.string.select_contact));
        }
        else if (sFlagFrom == 3)
        {
            //添加联系人并创建日程 add cotact and create Calendar
            L.logTagged("UI_CONTACT", logPrefix + "add cotact and create calendar");
            sPersonList = (ArrayList<PersonBD>) getIntent()
                .getSerializableExtra("contacts");
            sTitleTextView.setText(getResources().getString(R.string.select_contact));
        }
        else if (sFlagFrom == 4)
        {
            // 联系人导出
            L.logTagged("UI_CONTACT", logPrefix + "export contacts");
            sTitleTextView.setText(getResources().getString(R.string.export));
            sSelectSearchLinearLayout.setVisibility(View.GONE);
        }
        
        sBackLinearLayout.setOnClickListener(this);
        sSelectSearchLinearLayout.setOnClickListener(this);
        
        // Toggles a row's selection. The row position indexes the shared list, because the sort
        // adapter is built over that same list.
        sCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                L.logTagged("UI_CONTACT", logPrefix + "selectRelationListView item click");
                ContactBD contactBD = MailMainActivity.getContactList().get(position);
                // Any flag other than "0" counts as selected, so a click clears it and removes the
                // matching entry from the selection.
                if (!contactBD.getIsSelected().equals("0"))
                {
                    contactBD.setIsSelected("0");
                    String email = contactBD.getEmail();
                    if (!TextUtils.isEmpty(email))
                    {
                        // The bound of size() - 1 skips the trailing blank. The entry is found by
                        // email, or by id when the row has no email, and only the first match is
                        // removed.
                        for (int i = 0; i < sSelectedContacts.size() - 1; i++)
                        {
                            if (sSelectedContacts.get(i).getEmail().equals(email))
                            {
                                sSelectedContacts.remove(i);
                                break;
                            }
                        }
                    }
                    else
                    {
                        String id1 = contactBD.getId();
                        for (int j = 0; j < sSelectedContacts.size() - 1; j++)
                        {
                            if (sSelectedContacts.get(j).getId().equals(id1))
                            {
                                sSelectedContacts.remove(j);
                                break;
                            }
                        }
                    }
                    
                }
                else
                {
                    contactBD.setIsSelected("1");
                    // Inserting at index 0 keeps the blank placeholder last and shows the newest
                    // pick first in the grid.
                    sSelectedContacts.add(0, contactBD);
                }
                
                updateSelectionViews();
            }
        });
        
        sContactSideBar.setOnTouchingLetterChangedListener(new ContactSideBar.OnTouchingLetterChangedListener()
        {
            
            @Override
            public void onLetterTouched(String s)
            {
                L.logTagged("UI_CONTACT", logPrefix + "selectSideBar letter click");
                sInitialList.clear();
                sFirstnameListView.setVisibility(View.GONE);
                // The touched letter is trimmed and upper-cased to match the keys written by
                // initAppNames.
                List sectionContacts = ContactMainActivity.getSectionMap().get(
                    s.trim().toUpperCase(Locale.US));
                String initial = "";
                for (int i = 0; i < sectionContacts.size(); i++)
                {
                    String name = ((ContactBD) sectionContacts.get(i)).getName().trim();
                    if (!TextUtils.isEmpty(name))
                    {
                        // The initial comes from the name, or from the email when the name is
                        // empty; when both are empty, initial keeps the previous contact's value.
                        initial = name.substring(0, 1);
                    }
                    else
                    {
                        String email = ((ContactBD) sectionContacts.get(i)).getEmail().trim();
                        if (!TextUtils.isEmpty(email))
                        {
                            initial = email.substring(0, 1);
                        }
                    }
                    
                    // Stops collecting after five distinct initials. For example, names starting
                    // Zh, Zo, Za, Zu, Ze and Zi yield only the first five.
                    if (sInitialList.size() < 5)
                    {
                        if (!sInitialList.contains(initial))
                        {
                            sInitialList.add(initial);
                        }
                    }
                    
                }
                // The adapter gives the first row of the section, or -1 when there is none; for
                // "#" with no such row the list goes to the top.
                int position = sContactSortAdapter.getPositionForSection(s.charAt(0));
                if (position != -1)
                {
                    sCountryListView.setSelection(position);
                }
                else if (s.trim().equals("#"))
                {
                    sCountryListView.setSelection(0);
                }
                
                // A new first-name adapter is built over the refreshed initials and handed,
                // together with the overlay views, to the side bar, which shows them.
                sContactFirstNameAdapter = new ContactFirstNameAdapter(ContactSelectActivity.this,
                    sInitialList);
                sContactSideBar.setTextView(sContext,
                    sQuickBarLayout,
                    sSeekOverlay,
                    sFirstnameLine,
                    sInitialList,
                    sFirstnameListView,
                    sContactFirstNameAdapter);
            }
            
        });
        
        sContactSideBar.setOnClickCharChangedListener(new ContactSideBar.OnClickCharListener()
        {
            
            @Override
            public void onClickChar(String c)
            {
                L.logTagged("UI_CONTACT", logPrefix + "selectSideBar char click");
                // Jumps to the first contact whose name starts with the clicked initial; names
                // that are empty are skipped, and if nothing matches the list stays where it is.
                for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                {
                    String str2 = MailMainActivity.getContactList().get(i).getName();
                    if (!TextUtils.isEmpty(str2) && c.equals(str2.substring(0, 1)))
                    {
                        sCountryListView.setSelection(i);
                        break;
                    }
                }
            }
        });
        
        sContactGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                L.logTagged("UI_CONTACT", logPrefix + "mGridView item click");
                
                // A click on the last cell, the blank placeholder, does nothing.
                if (position != sSelectedContacts.size() - 1)
                {
                    ContactBD path = sSelectedContacts.get(position);
                    String email = path.getEmail();
                    if (!TextUtils.isEmpty(email))
                    {
                        // Clears the flag on the first shared-list contact that has the same email
                        // and is still selected, so the list row shows it as unselected again.
                        for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                        {
                            ContactBD contact = MailMainActivity.getContactList().get(i);
                            if (contact.getEmail().equals(email)
                                && contact.getIsSelected().equals("1"))
                            {
                                contact.setIsSelected("0");
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Falls back to the id when the selected entry has no email; if both are
                        // empty, no flag is cleared but the entry is still removed.
                        String id1 = path.getId();
                        if (!TextUtils.isEmpty(id1))
                        {
                            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                            {
                                ContactBD contact = MailMainActivity.getContactList().get(i);
                                if (contact.getId().equals(id1)
                                    && contact.getIsSelected().equals("1"))
                                {
                                    contact.setIsSelected("0");
                                    break;
                                }
                            }
                        }
                    }
                    // Removal by position happens after the shared-list search, because that
                    // search needed the entry's email and id.
                    sSelectedContacts.remove(position);
                    updateSelectionViews();
                }
                
            }
        });
        
        sOKBtn.setOnClickListener(this);
        
    }
    
    /**
     * Refreshes every view that depends on the selection; call it after each change to
     * sSelectedContacts.
     */
    private void updateSelectionViews()
    {
        updateGridLayout();
        sContactSortAdapter.notifyDataSetChanged();
        sContactGridViewAdapter.notifyDataSetChanged();
        // A size above 1 means at least one real contact besides the blank, so OK is enabled only
        // then.
        if (sSelectedContacts.size() > 1)
        {
            sOKBtn.setClickable(true);
            sOKBtn.setBackgroundResource(R.drawable.select_text_btn_selector);
        }
        else
        {
            sOKBtn.setClickable(false);
            sOKBtn.setBackgroundResource(R.color.button_bg);
        }
        
        // Button text shows the real count; for example, two picks plus the blank give "(2)" after
        // the ok label.
        sOKBtn.setText(sContext.getResources().getString(R.string.ok) + "("
            + (sSelectedContacts.size() - 1) + ")");
    }
    
    /**
     * 初始化数据
     */
    private void setupContactList()
    {
        // Reset for each passed person, and cleared as soon as any contact in the shared list has
        // the same email.
        boolean isLeft = true;
        
        // Select the passed-in contacts; keep the unmatched ones apart
        for (int i = 0; i < sPersonList.size(); i++)
        {
            String email = sPersonList.get(i).getAddress();
            isLeft = true;
            // The inner loop doesn't stop at a match, so every contact sharing the address is
            // selected; one already flagged is not added twice.
            for (int j = 0; j < MailMainActivity.getContactList().size(); j++)
            {
                ContactBD contact = MailMainActivity.getContactList().get(j);
                if (contact.getEmail().equals(email))
                {
                    if (contact.getIsSelected().equals("0"))
                    {
                        contact.setIsSelected("1");
                        sSelectedContacts.add(0, MailMainActivity.getContactList().get(j));
                    }
                    
                    isLeft = false;
                }
            }
            
            if (isLeft)
            {
                ContactBD contact = new ContactBD();
                contact.setName(sPersonList.get(i).getDisplayName());
                contact.setEmail(sPersonList.get(i).getAddress());
                // Unmatched addresses go in at index 0 of sLeftContacts, so the list holds them in
                // reverse order of the passed list.
                sLeftContacts.add(0, contact);
                
            }
        }
        
        // When the shared list is empty, local contacts of type "0" are loaded instead and
        // installed as the new shared list, so the row clicks that index the shared list keep
        // working.
        if (MailMainActivity.getContactList().size() > 0)
        {
            sContactSortAdapter = new ContactSortAdapter(sContext,
                MailMainActivity.getContactList(),
                1,
                null);
        }
        else
        {
            SearchBD localSearchBD = new SearchBD();
            localSearchBD.setType("0");
            ListBD list = ContactBSImpl.getInstance().getLocalContacts(localSearchBD);
            ArrayList<ContactBD> contacts = new ArrayList<ContactBD>();
            // Copies exactly getCount() items from the ListBD, so it relies on the count not
            // exceeding the items list.
            int count = list.getCount();
            List<ContactBD> items = list.getItems();
            for (int i = 0; i < count; i++)
            {
                contacts.add(items.get(i));
            }
            initAppNames(contacts);
            
            // Makes the loaded list the shared list before the adapter is built over it.
            MailMainActivity.setContactList(contacts);
            sContactSortAdapter = new ContactSortAdapter(sContext, contacts, 1, null);
            
        }
        sCountryListView.setAdapter(sContactSortAdapter);
    }
    
    /**
     * 初始化联系人网格视图
     */
    private void setupGridView()
    {
        //add blank element at the end of the grid
        sSelectedContacts.add(new ContactBD());
        // Runs after the placeholder is appended, so the grid width already counts the blank cell.
        updateGridLayout();
        sContactGridViewAdapter = new ContactGridViewAdapter(sContext, sSelectedContacts);
        sContactGridView.setAdapter(sContactGridViewAdapter);
        // Same rule as updateSelectionViews, but on an empty selection only clickability is
        // changed and the background is left as the layout sets it.
        if (sSelectedContacts.size() > 1)
        {
            sOKBtn.setClickable(true);
            sOKBtn.setBackgroundResource(R.drawable.select_text_btn_selector);
            
        }
        else
        {
            sOKBtn.setClickable(false);
        }
        
        sOKBtn.setText(sContext.getResources().getString(R.string.ok) + "("
            + (sSelectedContacts.size() - 1) + ")");
    }
    
    private void updateGridLayout()
    {
        // Grid width is 45 dp for each entry, blank included: 3 entries at density 2.0 give 45 * 3
        // * 2.0 = 270 px, and the int cast drops any fraction.
        LinearLayout.LayoutParams linearLayoutParams =
            new LinearLayout.LayoutParams((int) (45 * sSelectedContacts.size() * MailMainActivity
                .getSCREEN_DENSITY()), LinearLayout.LayoutParams.WRAP_CONTENT);
        sContactGridView.setLayoutParams(linearLayoutParams);
        sContactGridView.setNumColumns(-1);
    }
    
    private void initData()
    {
        // Order matters: sections are built from the shared list, which showResult has just
        // refilled, then the list adapter, then the grid that needs the selection preselected by
        // setupContactList.
        initAppNames();
        setupContactList();
        setupGridView();
    }
    
    /**
     * 对联系人按照首字母进行排序
     */
    public void initAppNames()
    {
        // Sorts the shared list in place, then stores one list per section letter in
        // ContactMainActivity's section map under the upper-case letter, replacing earlier
        // entries; the side-bar listener reads these lists.
        ContactComparator comparator = new ContactComparator();
        Collections.sort(MailMainActivity.getContactList(), comparator);
        for (int i = 0; i < ContactMainActivity.getSectionLetters().length; i++)
        {
            List list = collectByLetter(new ArrayList(),
                ContactMainActivity.getSectionLetters()[i].toUpperCase(Locale.US));
            ContactMainActivity.getSectionMap().put(
                ContactMainActivity.getSectionLetters()[i].toUpperCase(Locale.US),
                list);
        }
    }
    
    /**
     * 对联系人按照首字母进行排序
     */
    private void initAppNames(ArrayList<ContactBD> contacts)
    {
        // Sorts the given list, but the section lists are still collected by collectByLetter from
        // MailMainActivity's shared list, not from this argument.
        ContactComparator comparator = new ContactComparator();
        Collections.sort(contacts, comparator);
        for (int i = 0; i < ContactMainActivity.getSectionLetters().length; i++)
        {
            List list = collectByLetter(new ArrayList(),
                ContactMainActivity.getSectionLetters()[i].toUpperCase(Locale.US));
            ContactMainActivity.getSectionMap().put(
                ContactMainActivity.getSectionLetters()[i].toUpperCase(Locale.US),
                list);
        }
    }
    
    /**
     * 收集拼音首字母与指定字母匹配的联系人
     */
    public List collectByLetter(List list, String letter)
    {
        String str = "";
        // A single letter A to Z collects the contacts whose pinyin starts with it; any other key,
        // such as "#", collects those whose pinyin does not start with A to Z.
        if (letter.matches("[A-Z]"))
        {
            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
            {
                // Pinyin is trimmed and upper-cased first, so " zhang" gives "Z". An empty value
                // keeps str from the previous contact, or "" for the first one.
                String str1 = MailMainActivity.getContactList().get(i).getPingyin().trim()
                    .toUpperCase(Locale.US);
                if (!TextUtils.isEmpty(str1))
                {
                    str = str1.substring(0, 1);
                }
                if (letter.equals(str))
                {
                    list.add(MailMainActivity.getContactList().get(i));
                }
            }
        }
        else
        {
            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
            {
                String str1 = MailMainActivity.getContactList().get(i).getPingyin().trim()
                    .toUpperCase(Locale.US);
                if (!TextUtils.isEmpty(str1))
                {
                    str = str1.substring(0, 1);
                }
                if (!str.matches("[A-Z]"))
                {
                    list.add(MailMainActivity.getContactList().get(i));
                }
            }
        }
        
        // Matches are appended to the caller's list, which is then returned.
        return list;
    }
    
    @Override
    public void onClick(View view)
    {
        
        //返回按钮
        if (view == sBackLinearLayout)
        {
            L.logTagged("UI_CONTACT", logPrefix + "select_head_back button click");
            // Marks the screen as leaving and drops every selection list before finishing, so a
            // late delete result is broadcast rather than applied to the shared list.
            isAlive = false;
            sSelectedContacts.clear();
            sLeftContacts.clear();
            sPersonList.clear();
            Intent data = new Intent();
            // Mode 5 still returns RESULT_OK with select 0, telling the caller that nothing was
            // chosen.
            if (sFlagFrom == 5)
            {
                data.putExtra("id",
                    sAddCotactFlag);
                data.putExtra("select", 0);
                setResult(RESULT_OK, data);
            }
            finish();
        }
        else if (view == sSelectSearchLinearLayout)
        {
            L.logTagged("UI_CONTACT", logPrefix + "select_head_search button click");
            // Switches ContactMainActivity to list mode 1 before opening search; the search
            // screen's result comes back through onActivityResult with request code 0.
            ContactMainActivity.setListMode(1);
            //enter search contact interface
            Intent data = new Intent();
            data.putExtra("from", 1);
            data.setClass(sContext, ContactSearchActivity.class);
            startActivityForResult(data, 0);
        }
        else if (view == sOKBtn)
        {
            // On Android M and later, confirming needs both contacts permissions at run time,
            // whatever the mode.
            boolean currentVersionIsM = AppUtil.getInstance().isAndroidMOrLater();
            L.logWithTag(3,
                "ContactSelectActivity-->",
                "current android version is 23:" + currentVersionIsM);
            boolean bContactPermission = false;
            if (!currentVersionIsM)
            {
                confirmSelection();
            }
            else
            {
                bContactPermission = (PackageManager.PERMISSION_GRANTED == this
                    .checkSelfPermission(Manifest.permission.WRITE_CONTACTS))
                    && PackageManager.PERMISSION_GRANTED == this
                        .checkSelfPermission(Manifest.permission.READ_CONTACTS);
                
                if (bContactPermission)
                {
                    
                    confirmSelection();
                }
                else
                {
                    L.infoWithTag("ContactSelectActivity-->",
                        "request contacts permission");
                    // Request code 1 is the one onRequestPermissionsResult checks before running
                    // confirmSelection again.
                    this.requestPermissions(
                        new String[] { Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CONTACTS },
                        1);
                }
            }
        }
        
    }
    
    private void confirmSelection()
    {
        
        L.logTagged("UI_CONTACT", logPrefix + "ok button click");
        if (sFlagFrom == 3)
        {
            Intent data = new Intent();
            ArrayList<ContactBD> selectedPersons = new ArrayList<ContactBD>();
            // Unmatched addresses that the user has since picked are removed first, so they aren't
            // sent twice.
            if (sLeftContacts.size() > 0)
            {
                // 未匹配联系人      unmatched contact
                showWorkerWarmPoint();
                selectedPersons.addAll(sLeftContacts);
            }
            // Calendar results list the unmatched contacts first, then the selection; removing the
            // last element drops the blank placeholder.
            selectedPersons.addAll(sSelectedContacts);
            selectedPersons.remove(selectedPersons.size() - 1);
            data.putExtra("selectedContacts", selectedPersons);
            setResult(RESULT_OK, data);
            finish();
            // selectedPersons is a separate list, so clearing the fields after setResult leaves
            // the returned extra as it was.
            sLeftContacts.clear();
            sSelectedContacts.clear();
            sPersonList.clear();
        }
        else if (sFlagFrom == 1) // 删除联系人
        {
            // The progress message stays up until the handler reports success or failure.
            sWidget.showMessage(sOKBtn, 2);
            sDeleteIds = "";
            // Joins the ids of every real selection in order; for example, ids 12 and 15 give
            // "12,15".
            for (int i = 0; i < sSelectedContacts.size() - 1; i++)
            {
                ContactBD contact = sSelectedContacts.get(i);
                if (i == 0)
                {
                    sDeleteIds = contact.getId();
                }
                else
                {
                    sDeleteIds = sDeleteIds + "," + contact.getId();
                }
            }
            
            // The delete runs on its own thread. Only the result code "0" counts as success; any
            // other code shows the offline toast. The outcome reaches the UI through handler.
            new Thread()
            {
                @Override
                public void run()
                {
                    // delete contacts
                    String ret = ContactBSImpl.getInstance().deleteContact(sDeleteIds);
                    L.infoWithTag("UI_CONTACT",
                        logPrefix + " Delete Contacts : errorcode = " + ret);
                    if (ret.equals("0"))
                    {
                        
                        handler.sendEmptyMessage(Constant.SELECT_ACTIVITY_DELETE_CONTACT_SUCCESS);
                    }
                    else
                    {
                        
                        handler.sendEmptyMessage(Constant.SELECT_ACTIVITY_DELETE_CONTACT_FAILED);
                    }
                }
            }.start();
            
        }
        else if (sFlagFrom == 0)
        {
            // The copy goes without the blank and is handed to WriteMailActivity as
            // "selectedContacts" together with from 0.
            ArrayList<ContactBD> selectedPersons = new ArrayList<ContactBD>();
            selectedPersons.addAll(sSelectedContacts);
            selectedPersons.remove(selectedPersons.size() - 1);
            Intent data = new Intent();
            data.setClass(sContext, WriteMailActivity.class);
            data.putExtra("from", 0);
            data.putExtra("selectedContacts", selectedPersons);
            startActivity(data);
            finish();
            sSelectedContacts.clear();
        }
        else if (sFlagFrom == 5)
        {
            Intent data = new Intent();
            data.putExtra("id",
                sAddCotactFlag);
            data.putExtra("select", 1);
            ArrayList<ContactBD> selectedPersons = new ArrayList<ContactBD>();
            if (sLeftContacts.size() > 0)
            {
                // 未匹配联系人      unmatched contact
                showWorkerWarmPoint();
            }
            // Unlike mode 3, the selection comes first and the pruned unmatched contacts follow
            // it.
            selectedPersons.addAll(sSelectedContacts);
            selectedPersons.remove(selectedPersons.size() - 1);
            if (sLeftContacts.size() > 0)
            {
                selectedPersons.addAll(sLeftContacts);
            }
            
            data.putExtra("selectedContacts", selectedPersons);
            setResult(RESULT_OK, data);
            finish();
            sLeftContacts.clear();
            sSelectedContacts.clear();
            sPersonList.clear();
        }
        else if (sFlagFrom == 4)
        {
            // Removes the blank before exporting. The activity finishes at once while the export
            // thread keeps sending its status messages to handler.
            sSelectedContacts.remove(sSelectedContacts.size() - 1);
            new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    handler.sendEmptyMessage(Constant.SELECT_ACTIVITY_EXPORT_TO_PHONE);
                    exportContacts(sSelectedContacts);
                    
                }
            }).start();
            
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen, request code 0, is handled; a result
        // without a "contact" extra is ignored.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            ContactBD contactBD = (ContactBD) data
                .getSerializableExtra("contact");
            if (contactBD == null)
            {
                return;
            }
            // A type "0" contact is added only if no selected entry has the same email, and the
            // first shared-list contact with that email is flagged so its row shows as selected.
            if (contactBD.getType().equals("0"))//local contact
            {
                boolean matched = false;
                // This loop also reaches the trailing blank, so the blank's email is compared too.
                for (int i = 0; i < sSelectedContacts.size(); i++)
                {
                    ContactBD selectedContact = sSelectedContacts.get(i);
                    String email = selectedContact.getEmail();
                    if (email.equals(contactBD.getEmail()))
                    {
                        matched = true;
                        break;
                    }
                }
                if (!matched)
                {
                    sSelectedContacts.add(0, contactBD);
                    for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                    {
                        ContactBD contact = MailMainActivity.getContactList().get(i);
                        if (contact.getEmail().equals(contactBD.getEmail()))
                        {
                            contact.setIsSelected("1");
                            break;
                        }
                    }
                    updateSelectionViews();
                }
                
            }
            else
            {
                // Any other type is added under the same email check but has no shared-list row to
                // flag; the views are refreshed even when nothing was added.
                boolean matched = false;
                for (int i = 0; i < sSelectedContacts.size(); i++)
                {
                    ContactBD selectedContact = sSelectedContacts.get(i);
                    String email = selectedContact.getEmail();
                    if (email.equals(contactBD.getEmail()))
                    {
                        matched = true;
                        break;
                    }
                }
                if (!matched)
                {
                    sSelectedContacts.add(0, contactBD);
                }
                updateSelectionViews();
                
            }
            
            return;
            
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        L.infoWithTag("UI_CONTACT", logPrefix + "onPause()");
        // Sends message 0 to the side bar's hide handler and cancels its pending hide, so the
        // letter overlay is dismissed before the screen pauses.
        sContactSideBar.hideHandler.sendEmptyMessage(0);
        sContactSideBar.cancelHide();
    }
    
    public void exportContacts(List<ContactBD> contactsList)
    {
        ContactExport contactExport = ContactExport.getInstance(getApplicationContext());
        // length is read once, and the loop's last index decides when success is reported.
        int length = contactsList.size();
        for (int i = 0; i < contactsList.size(); i++)
        {
            ContactBD temp = contactsList.get(i);
            String displayName = "";
            // Display name order: the name; else the email text before the first "@"; else the
            // whole email; else empty.
            if (!TextUtils.isEmpty(temp.getName()))
            {
                displayName = temp.getName();
            }
            else
            {
                if (!TextUtils.isEmpty(temp.getEmail()))
                {
                    if (temp.getEmail().contains("@"))
                    {
                        displayName = temp.getEmail()
                            .substring(0, temp.getEmail().indexOf("@"));
                    }
                    else
                    {
                        displayName = temp.getEmail();
                    }
                    
                }
                
            }
            // Writes the derived name back onto the ContactBD, which is the same object the shared
            // list holds.
            temp.setName(displayName);
            // Contacts with no email and no name are skipped with message 7. If the skipped one is
            // the last, no success message is ever sent.
            if (TextUtils.isEmpty(temp.getEmail()) && TextUtils.isEmpty(temp.getName()))
            {
                L.logTagged("UI_CONTACT", logPrefix + "mail, phone and name are all empty");
                handler.sendEmptyMessage(7);
                continue;
            }
            // The first failed export stops the loop with a single failure message; contacts
            // before it stay exported.
            boolean addResult = contactExport.exportContact(temp);
            if (!addResult)
            {
                
                handler.sendEmptyMessage(Constant.EXPORT_TO_PHONE_FAIL);
                break;
            }
            else
            {
                
                // Success is reported only when the last index exports. For example, with three
                // contacts all succeeding, one EXPORT_TO_PHONE is sent after the third.
                if (i == length - 1)
                {
                    handler.sendEmptyMessage(Constant.EXPORT_TO_PHONE);
                }
            }
        }
    }
    
    /**
     * 重置flag
     */
    public void resetSelectedFlags(List<ContactBD> contactsList)
    {
        // Clears only "1" flags; any other value is left untouched.
        int length = contactsList.size();
        for (int i = 0; i < length; i++)
        {
            ContactBD temp = contactsList.get(i);
            if (temp.getIsSelected().equals("1"))
            {
                temp.setIsSelected("0");
            }
        }
    }
    
    /**
     * Removes from sLeftContacts every unmatched person whose email now equals a real selected
     * entry's email, skipping the trailing blank.
     */
    public void showWorkerWarmPoint()
    {
        List<ContactBD> cachedList = new ArrayList<ContactBD>();
        for (int i = 0; i < sLeftContacts.size(); i++)
        {
            ContactBD contactPerson = sLeftContacts.get(i);
            String email = contactPerson.getEmail();
            for (int j = 0; j < sSelectedContacts.size() - 1; j++)
            {
                if (sSelectedContacts.get(j).getEmail().equals(email))
                {
                    cachedList.add(contactPerson);
                    break;
                }
            }
        }
        if (cachedList.size() > 0)
        {
            // Removal is deferred to a second list so sLeftContacts is not changed while it is
            // being looped over.
            sLeftContacts.removeAll(cachedList);
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        L.infoWithTag("UI_CONTACT", logPrefix + "onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key clears the selection and finishes, the same way the back view does, but
            // returns no result even in mode 5.
            isAlive = false;
            sSelectedContacts.clear();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy()
    {
        L.infoWithTag("UI_CONTACT", logPrefix + "onDestroy()");
        sWidget.hideMessage();
        isAlive = false;
        if (handler != null)
        {
            // Drops messages still queued at destroy, so they are not handled afterwards.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.info("permission result code:" + requestCode);
        switch (requestCode)
        {
            case 1:
                
                // Only the first result is checked, which is WRITE_CONTACTS in the array sent from
                // onClick; READ_CONTACTS is not checked here.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    
                    confirmSelection();
                }
                else
                {
                    Widget widget = new Widget(this);
                    widget.showWarnMessage(getResources().getString(R.string.promptc_content_contact));
                }
                break;
        }
    }
    
    /**
     * Raw AsyncTask: execute passes one List, doInBackground casts the varargs to List arrays, and
     * onPostExecute casts the result back to a List.
     */
    class ContactSelectAsyncTask extends AsyncTask
    {
        
        @Override
        protected Object doInBackground(Object... params)
        {
            return prepareContacts((List<ContactBD>[]) params);
        }
        
        @Override
        protected void onPostExecute(Object obj)
        {
            showResult((List<ContactBD>) obj);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hides the lists and side bar behind the progress bar until showResult shows them
            // again.
            sContactSideBar.setVisibility(View.GONE);
            sFirstnameListView.setVisibility(View.GONE);
            sCountryListView.setVisibility(View.GONE);
            sProgressBar.setVisibility(View.VISIBLE);
        }
        
        protected List<ContactBD> prepareContacts(List<ContactBD>... contacts)
        {
            List<ContactBD> contactsList = contacts[0];
            // Export mode starts with every contact selected, and the flags are set on the shared
            // objects. Other modes clear all "1" flags, so each pick starts empty before preset
            // persons are applied.
            if (sFlagFrom == 4)
            {
                int length = contactsList.size();
                for (int i = 0; i < length; i++)
                {
                    ContactBD bd = contactsList.get(i);
                    bd.setIsSelected("1");
                    sSelectedContacts.add(bd);
                }
            }
            else
            {
                resetSelectedFlags(contactsList);
            }
            
            try
            {
                // Waits 200 ms before returning; an interrupt is only logged and the list is still
                // returned.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                L.logWithLevel(1, "UI_CONTACT" + logPrefix + "InterruptedException happened");
            }
            return contactsList;
        }
        
        protected void showResult(List<ContactBD> contactsList)
        {
            super.onPostExecute(contactsList);
            // Refills the shared list in place from the prepared copy, so code holding a reference
            // to it sees the new contents, then builds the sections and adapters.
            MailMainActivity.getContactList().clear();
            MailMainActivity.getContactList().addAll(contactsList);
            initData();
            sContactSideBar.setVisibility(View.VISIBLE);
            sFirstnameListView.setVisibility(View.VISIBLE);
            sCountryListView.setVisibility(View.VISIBLE);
            sProgressBar.setVisibility(View.GONE);
        }
    }
}
