/*
 * Lets the user search the contact list held by MailMainActivity. It runs the adapter's filter on
 * each text change and can start a second search that shows a progress bar. The adapter receives
 * handler, and ContactSearchHandler switches the views between the hint, result, progress and
 * empty states on SEARCH_RESULT, DELETE_SEARCH and REMOTE_CONTACT. When a SEARCH_RESULT leaves the
 * list empty, a three-second Timer posts REMOTE_CONTACT_TIMER, which calls searchRemoteContacts;
 * Enter and the list footer call it too. Results, the department list, the search state and the
 * online flag are static, so other classes read and set them through the accessors at the end.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.adapter.ContactPopAdapter;
import com.huawei.anyoffice.mail.adapter.ContactSortAdapter;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for the search screen. It is also the click listener for the back, clear, filter and
 * footer views, and onClick tells them apart by view identity.
 */
public class ContactSearchActivity extends SuperActivity implements View.OnClickListener
{
    /**
     * Log prefix
     */
    private static String TAG = "ContactSearchActivity - > ";
    
    /**
     * Handler message codes. SEARCH_RESULT, DELETE_SEARCH and REMOTE_CONTACT are handled here but
     * not sent from this class; REMOTE_CONTACT_TIMER is sent only by TimerTaskExtension.
     */
    private static final int SEARCH_RESULT = 0;
    
    private static final int DELETE_SEARCH = 1;
    
    private static final int REMOTE_CONTACT = 6;
    
    private static final int REMOTE_CONTACT_TIMER = 9;
    
    // No search
    private static final int STATE_UNSEARCH = 0;
    
    // Remote search started from the keyboard or the footer
    private static final int STATE_POCKET_SEARCH = 1;
    
    // Search started from the department filter
    private static final int STATE_ONLINE_SEARCH = 2;
    
    /**
     * Result count from which the category shows the search history label
     */
    private static final int MAX_CONTACTS = 100;
    
    /**
     * Same value as Activity.RESULT_OK, used when the chosen contact is returned to a caller that
     * passed from == 1.
     */
    private static final int RESULT_OK = -1;
    
    /**
     * Department names, cloned in initListView. The pop-up treats entry 0 as the full-list choice
     * and entries from 1 on as department filters. It is wired only when there are at least two
     * entries.
     */
    private static ArrayList<String> searchHistory = new ArrayList<String>();
    
    /**
     * Rows shown by contactAdapter. The list is static and shared, so it outlives this activity.
     * It is refilled from MailMainActivity.getContactList() on each creation and edited in place
     * by the delete broadcast.
     */
    private static List<ContactBD> contacts = new ArrayList<ContactBD>();
    
    /**
     * Read but never filled in this class: choosing pop-up entry 0 copies its content into
     * contacts.
     */
    private static List<ContactBD> filteredContacts = new ArrayList<ContactBD>();
    
    /**
     * The activity itself, used as the Context for adapters, intents and toasts.
     */
    private Context context = this;
    
    /** ListView */
    private ListView listView;
    
    /** Footer View */
    private LinearLayout footerView;
    
    // clear text box button
    private LinearLayout clearButton;
    
    /**
     * Hint shown while the box is empty; every branch that changes it also flips clearButton the
     * opposite way.
     */
    private View searchHintView;
    
    /** Start the search keyword */
    private String searchText = "";
    
    /** Last filtered keyword */
    private String lastSearchText = "";
    
    /** PopupWindow Bubble Window */
    private PopupWindow popupWindow = null;
    
    /** pop-up window of the drop-down layout */
    private View popupView;
    
    /**
     * Measured in onClick just before the pop-up is shown and combined with filterButtonWidth to
     * right-align the pop-up.
     */
    private int popupWidth;
    
    /**
     * Set in initListView before initPopupWindow runs, because initPopupWindow inflates the pop-up
     * with it.
     */
    private LayoutInflater layoutInflater;
    
    // Pull down bar button
    private LinearLayout filterButton;
    
    /**
     * Measured on each filter-button click, so the pop-up offset follows the current layout.
     */
    private int filterButtonWidth;
    
    // Back button
    private LinearLayout backButton;
    
    // Caller of this screen
    private int fromSource = 0;
    
    // drop-down filter layout
    private RelativeLayout filterLayout;
    
    /**
     * Category label in filterLayout: it reads remote_contact below MAX_CONTACTS results and
     * search_history at or above it.
     */
    private TextView relationCategoryText;

    //  Whether the search text is changed  
    private boolean inputChanged = false;

    // Enter the search contact keyword
    private EditText searchEditText;
    
    // Select the current contact
    private ContactBD selectedContact;

    /**
     * Adapter over the static contacts list. It is given handler, and each search step runs its
     * filter. The delete broadcast replaces it with a new instance.
     */
    private ContactSortAdapter contactAdapter;

    // Measured height of the footer view
    private int footerHeight;
    
    /**
     * Holds one of the STATE_ constants. It is static and volatile so other classes can read and
     * set it through the accessors. REMOTE_CONTACT reads it to decide whether filterLayout stays
     * visible when nothing was found.
     */
    private static volatile int searchState = 0;

    /**
     * Its visibility also serves as the busy flag for searchRemoteContacts: a call made while it
     * is visible changes nothing.
     */
    private ProgressBar progressBar;

    /**
     * Empty-result text; it is given search_no_remote_contacts each time it is shown.
     */
    private TextView noContactsText;
    
    /**
     * Set from outside through setOnline. When false, an empty REMOTE_CONTACT result also shows
     * the not-online toast.
     */
    private static boolean online = true;

    /**
     * Delayed search started by an empty SEARCH_RESULT. A text change or a call to
     * searchRemoteContacts cancels it and sets it back to null.
     */
    private static Timer searchTimer = null;

    /**
     * Contact search results page, Message Handler push
     *
     */
    private static class ContactSearchHandler extends Handler
    {
        /**
         * Weak reference, so a queued message does not keep a finished activity reachable; get()
         * returns null once the activity has been collected.
         */
        private WeakReference<ContactSearchActivity> activityRef;

        public ContactSearchHandler(final ContactSearchActivity contactSearchActivity)
        {
            super();
            this.activityRef = new WeakReference<ContactSearchActivity>(contactSearchActivity);
        }

        /**
         * Built in a field initialiser with the no-argument Handler constructor, so it runs on the
         * thread that created the activity and may touch views. Messages for a collected activity
         * are logged and dropped.
         */
        public void handleMessage(Message msg)
        {
            if (activityRef == null)
            {
                L.logWithTag(3, TAG, "ContactSearchActivity -> handleMessage"
                    + " weakContactSearchActivity is null");
                return;
            }
            ContactSearchActivity contactSearchActivity = activityRef.get();
            if (contactSearchActivity == null)
            {
                L.logWithTag(3, TAG, "ContactSearchActivity -> handleMessage"
                    + " weakContactSearchActivity is null");
                return;
            }
            // Result of a typed search. The list and footer are shown, and the footer's zero
            // padding brings back its full height. Progress and the empty text are hidden, and the
            // adapter is refreshed.
            if (msg.what == SEARCH_RESULT)
            {
                L.logWithTag(3, "UI_CONTACT", TAG + "SEARCH_RESULT");
                
                contactSearchActivity.searchHintView.setVisibility(View.GONE);
                contactSearchActivity.clearButton.setVisibility(View.VISIBLE);
                contactSearchActivity.filterLayout.setVisibility(View.GONE);
                contactSearchActivity.footerView.setVisibility(View.VISIBLE);
                contactSearchActivity.footerView.setPadding(0, 0, 0, 0);
                contactSearchActivity.listView.setVisibility(View.VISIBLE);
                contactSearchActivity.progressBar.setVisibility(View.GONE);
                contactSearchActivity.noContactsText.setVisibility(View.GONE);
                contactSearchActivity.contactAdapter.notifyDataSetChanged();

                // No local result: start the remote search after a delay
                if (0 == contacts.size())
                {
                    // Example: text that matches nothing leaves contacts empty. After 3000 ms the
                    // task posts REMOTE_CONTACT_TIMER and searchRemoteContacts runs without
                    // further input, unless a text change cancels the timer first.
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTaskExtension(contactSearchActivity), 3000);
                }
                
                // Cleared so that the next Enter in keyListener starts searchRemoteContacts
                // instead of only hiding the keyboard.
                contactSearchActivity.inputChanged = false;
                
            }
            else if (msg.what == DELETE_SEARCH)
            {
                L.logWithTag(3, "UI_CONTACT", TAG + "DELETE_SEARCH");

                // Returns to the empty-search look: hint on, clear button off, and the footer
                // collapsed by a negative top padding equal to its measured height.
                contactSearchActivity.searchHintView.setVisibility(View.VISIBLE);
                contactSearchActivity.clearButton.setVisibility(View.GONE);
                contactSearchActivity.filterLayout.setVisibility(View.GONE);
                contactSearchActivity.footerView.setVisibility(View.GONE);
                contactSearchActivity.footerView.setPadding(0, -contactSearchActivity.footerHeight, 0, 0);
                contactSearchActivity.listView.setVisibility(View.VISIBLE);
                contactSearchActivity.noContactsText.setVisibility(View.GONE);
                contactSearchActivity.progressBar.setVisibility(View.GONE);

            }
            else if (msg.what == REMOTE_CONTACT)
            {
                L.logWithTag(3, "UI_CONTACT", TAG + "REMOTE_CONTACT");

                // Result of searchRemoteContacts or a department filter: progress off, footer
                // collapsed, list back on.
                contactSearchActivity.searchHintView.setVisibility(View.GONE);
                contactSearchActivity.clearButton.setVisibility(View.VISIBLE);
                contactSearchActivity.footerView.setVisibility(View.GONE);
                contactSearchActivity.footerView.setPadding(0, -contactSearchActivity.footerHeight, 0, 0);
                contactSearchActivity.listView.setVisibility(View.VISIBLE);
                contactSearchActivity.progressBar.setVisibility(View.GONE);

                if (contacts.size() > 0)
                {
                    contactSearchActivity.filterLayout.setVisibility(View.VISIBLE);
                    // Example: 42 results label the category remote_contact; 100 or more label it
                    // search_history.
                    if (contacts.size() < MAX_CONTACTS)
                    {
                        contactSearchActivity.relationCategoryText.setText(contactSearchActivity.getResources()
                                                                                                 .getString(R.string.remote_contact));
                    }
                    else
                    {
                        contactSearchActivity.relationCategoryText.setText(contactSearchActivity.getResources()
                                                                                                 .getString(R.string.search_history));
                    }
                    contactSearchActivity.noContactsText.setVisibility(View.GONE);
                }
                else
                {
                    // With no results, filterLayout stays visible for a department search, is
                    // hidden for a keyboard or footer search, and is left unchanged in
                    // STATE_UNSEARCH.
                    if (searchState == STATE_ONLINE_SEARCH)
                    {
                        contactSearchActivity.filterLayout.setVisibility(View.VISIBLE);
                    }
                    else if (searchState == STATE_POCKET_SEARCH)
                    {
                        contactSearchActivity.filterLayout.setVisibility(View.GONE);
                    }
                    contactSearchActivity.noContactsText.setText(contactSearchActivity.getResources()
                                                                                      .getString(R.string.search_no_remote_contacts));
                    contactSearchActivity.noContactsText.setVisibility(View.VISIBLE);

                    // The not-online toast is shown only together with an empty result.
                    if (isOnline() == false)
                    {
                        Toast.makeText(contactSearchActivity, contactSearchActivity.getString(R.string.isNotOnLine), Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            else if (msg.what == REMOTE_CONTACT_TIMER)
            {
                // Posted by TimerTaskExtension from the Timer thread; running the search here
                // keeps all view changes on this handler's thread.
                contactSearchActivity.searchRemoteContacts();
            }

        }
    }
    
    /**
     * Timer callback; it runs on the Timer's thread, so it only posts REMOTE_CONTACT_TIMER to
     * handler and touches no views itself.
     */
    private static class TimerTaskExtension extends TimerTask
    {
        /**
         * Held as passed; the task reaches the activity's handler field through it.
         */
        private final ContactSearchActivity activity;
        
        private TimerTaskExtension(ContactSearchActivity weakSearchActivity)
        {
            activity = weakSearchActivity;
        }
        
        public void run()
        {
            L.logWithTag(3, "UI_CONTACT", TAG + "REMOTE_CONTACT_TIMER");
            activity.handler.sendEmptyMessage(REMOTE_CONTACT_TIMER);
        }
    }
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Listens for the contact action on the local broadcast manager. When isDelete is set, it
     * removes each id in deleteContact from contacts and rebinds the list.
     */
    BroadcastReceiver contactReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            L.logWithTag(3, "UI_CONTACT", TAG + "BroadcastReceiver : " + "onReceive() start");
            // Null intents and empty actions are ignored; any other action only logs.
            if (intent == null || TextUtils.isEmpty(intent.getAction()))
            {
                return;
            }
            if ("com.anymail.contact".equals(intent.getAction()))
            {
                // Without isDelete, the list and adapter are left as they are.
                boolean deleteContactsFlag = intent.getBooleanExtra("isDelete", false);
                if (deleteContactsFlag)
                {
                    L.infoWithTag("UI_CONTACT", TAG + "Delete Contacts And Refresh ContactListView start");
                    String[] deleteContact = intent.getStringArrayExtra("deleteContact");
                    if (deleteContact != null)
                    {
                        // For each id, only the first matching contact is removed, and ids with no
                        // match are skipped. Example: ids {a, c} over [a, b, c] leave [b].
                        for (int i = 0; i < deleteContact.length; i++)
                        {
                            Iterator<ContactBD> it = contacts.iterator();
                            while (it.hasNext())
                            {
                                ContactBD temp = it.next();
                                if (temp.getId().equals(deleteContact[i]))
                                {
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }

                    // A new adapter is built over the trimmed list. Here context is the receiver's
                    // parameter, which shadows the activity field.
                    contactAdapter = new ContactSortAdapter(context,
                                                                      contacts,
                                                                      7,
                                                                      handler);
                    // Setting the new adapter makes the list redraw from the trimmed contacts.
                    listView.setAdapter(contactAdapter);

                    L.infoWithTag("UI_CONTACT", TAG + "Delete Contacts And Refresh ContactListView end");
                }
            }
            L.logWithTag(3, "UI_CONTACT", TAG + "BroadcastReceiver : " + "onReceive() end");
        }
    };
    
    /**
     * Registers the receiver and observer before initViews and initListView. With no launching
     * intent, it returns right after super.onCreate, before the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_CONTACT", TAG + "onCreate() start");
        super.onCreate(savedInstanceState);

        if (getIntent() == null)
        {
            return;
        }
        setContentView(R.layout.contact_search_layout);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.anymail.contact");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(contactReceiver, filter);
        // Adds this activity to the shared observable.
        MyObservable.getInstance().addObserver(this);
        initViews();

        initListView();
        L.logWithTag(3, "UI_CONTACT", TAG + "onCreate() end");
    }

    /**
     * Looks up the views, reads the caller code from the from extra (-1 when absent) and prepares
     * the footer. It must run before initListView, which uses these views.
     */
    private void initViews()
    {
        fromSource = getIntent().getIntExtra("from", -1);
        backButton = (LinearLayout)findViewById(R.id.search_back);
        searchEditText = (EditText)findViewById(R.id.searchText);
        clearButton = (LinearLayout)findViewById(R.id.search_clear_img);
        filterButton = (LinearLayout)findViewById(R.id.filter);
        relationCategoryText = (TextView)findViewById(R.id.relation_category);
        searchHintView = findViewById(R.id.search_hint);
        filterLayout = (RelativeLayout)findViewById(R.id.filter_layout);
        backButton = (LinearLayout)findViewById(R.id.search_back);
        listView = (ListView)findViewById(R.id.search_contact_listview);
        progressBar = (ProgressBar)findViewById(R.id.search_wait_progress_bar);
        noContactsText = (TextView)findViewById(R.id.search_no_local_contacts);
        initFooterView();
    }

    private void initFooterView()
    {
        // Inflate the footer view
        footerView = (LinearLayout)getLayoutInflater().inflate(R.layout.search_company_contact_layout,
                                                               null);
        footerView.setOnClickListener(this);
        // Measure to get the footer height
        footerView.measure(0, 0);
        // measure(0, 0) passes unspecified specs, so the footer reports its natural height. That
        // height later serves as the negative top padding that collapses the footer.
        footerHeight = footerView.getMeasuredHeight();
    }

    /**
     * Needs initViews first. It wires the pop-up, listeners and adapter, then applies the caller's
     * preset search key, if any.
     */
    private void initListView()
    {
        layoutInflater = getLayoutInflater();
        // ArrayList.clone gives a shallow copy, so changes to this list here do not alter the list
        // returned by ContactBSImpl. It must precede initPopupWindow, which checks its size.
        searchHistory = (ArrayList<String>)ContactBSImpl.getInstance().getDepartments()
                                                               .clone();
        initPopupWindow();
        
        backButton.setOnClickListener(this);
        
        clearButton.setOnClickListener(this);
        
        // Pulldown menu
        filterButton.setOnClickListener(this);
        
        searchEditText.addTextChangedListener(searchTextWatcher);
        
        searchEditText.setOnKeyListener(keyListener);
        
        // The static list is cleared first, so entries left by an earlier search screen do not
        // remain.
        contacts.clear();
        // Starts from every contact MailMainActivity returns.
        contacts.addAll(MailMainActivity.getContactList());
        contactAdapter = new ContactSortAdapter(context,
                                                          contacts,
                                                          7,
                                                          handler);
        // The footer is added before setAdapter, as ListView requires on older platforms, and is
        // then collapsed so it takes no space until a SEARCH_RESULT shows it.
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // Hide the footer by a negative top padding
        footerView.setPadding(0, -footerHeight, 0, 0);
        listView.setAdapter(contactAdapter);
        noContactsText.setVisibility(View.GONE);
        // Hides the keyboard first, then handles the tapped row. The footer sits at position
        // contacts.size(), so with 3 contacts position 3 is the footer and is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                L.infoWithTag("UI_CONTACT", TAG + "searchContactListView item click");
                if (getCurrentFocus() != null)
                {
                    ((InputMethodManager)ContactSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactSearchActivity.this.getCurrentFocus()
                                                                                                                                          .getWindowToken(),
                                                                                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The footer view was clicked
                if (contacts.size() == position)
                {
                    return;
                }
                // Select the current contact
                selectedContact = contacts.get(position);
                // Every chosen row is reported to the tracker before it is returned or opened.
                trackContactSelected(selectedContact);
                // Caller code 1 gets the contact back as a result and the screen closes. Any other
                // caller gets the detail screen, opened with a slide animation.
                if (fromSource == 1)
                {
                    // Return the selected contact to the caller
                    ContactMainActivity.setListMode(0);
                    Intent result = new Intent();
                    result.putExtra("contact", selectedContact);
                    setResult(RESULT_OK, result);
					finish();
                }
                else
                {
                    L.infoWithTag("UI_CONTACT", TAG + "go to Detail Contact");
                    Intent intent = new Intent(context, ContactDetailActivity.class);
                    intent.putExtra("relationObject", selectedContact);
                    context.startActivity(intent);
                    ContactSearchActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });
        
        // Caller code 8 pre-fills searchKey. setText fires searchTextWatcher, so the search starts
        // at once, and the cursor is then put after the last character.
        if (fromSource == 8)
        {
            String searchKey = getIntent().getStringExtra("searchKey");
            searchEditText.setText(searchKey);
            if (searchKey != null)
            {
                searchEditText.setSelection(searchKey.length());
            }
        }
    }
    
    /**
     * Sends the chosen contact's name, number, email and department, with the tracker's GMT time,
     * as one security-tracker event.
     */
    private void trackContactSelected(ContactBD selectedContact)
    {
        String gmtTime = TrackerSendUtil.getInstance().getGmtTime();
        StringBuffer contactDetail = new StringBuffer();
        contactDetail.append("[displayName:" + selectedContact.getDisplayName());
        contactDetail.append(",number: " + selectedContact.getNumber());
        contactDetail.append(",email:" + selectedContact.getEmail());
        contactDetail.append(",department:]" + selectedContact.getDepartment());
        
        Map<String, String> contactMessage = new HashMap<String, String>();
        contactMessage.put("GMTTime", gmtTime);
        contactMessage.put("showContactDeatil", contactDetail.toString());
        
        TrackerSendUtil.getInstance()
                       .sendSecTracker("search contact",
                                       "AnyMail-SEC",
                                       "selected serach contact show deatil",
                                       contactMessage);
    }
    
    /**
     * Builds the department filter pop-up window
     */
    private void initPopupWindow()
    {
        // Inflated with layoutInflater, which initListView must set beforehand.
        popupView = layoutInflater.inflate(R.layout.search_history_filter, null);
        ListView popListView = (ListView)popupView.findViewById(R.id.pop_listview);
        
        // With fewer than two department entries, the pop-up list gets no adapter and the filter
        // button is hidden; the window itself is still built.
        if (searchHistory.size() > 1)
        {
            popListView.setAdapter(new ContactPopAdapter(context, searchHistory));
            // Drop-down menu filter pop-up window
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    L.infoWithTag("UI_CONTACT", TAG + "popFilterView click");

                    // A department choice marks the search as STATE_ONLINE_SEARCH, which
                    // REMOTE_CONTACT reads for its empty case.
                    searchState = STATE_ONLINE_SEARCH;

                    // Entries from 1 on filter by the trimmed department name. Entry 0 runs no
                    // filter: it restores filteredContacts directly and updates the views here
                    // instead of through the handler.
                    if (position > 0)
                    {
                        String searchText = searchHistory.get(position).trim();
                        contactAdapter.getFilter().filter(searchText);
                    }
                    else
                    {
                        searchHintView.setVisibility(View.GONE);
                        clearButton.setVisibility(View.VISIBLE);
                        footerView.setVisibility(View.GONE);
                        footerView.setPadding(0, -footerHeight, 0, 0);
                        progressBar.setVisibility(View.GONE);

                        filterLayout.setVisibility(View.VISIBLE);

                        // contacts is cleared and refilled in place, then passed to the adapter
                        // through setContacts, so the static list and the adapter hold the same
                        // entries.
                        contacts.clear();
                        contacts.addAll(filteredContacts);
                        contactAdapter.setContacts(contacts);
                        contactAdapter.notifyDataSetChanged();

                        if (contacts.size() > 0)
                        {
                            if (contacts.size() < MAX_CONTACTS)
                            {
                                relationCategoryText.setText(getResources().getString(R.string.remote_contact));
                            }
                            else
                            {
                                relationCategoryText.setText(getResources().getString(R.string.search_history));
                            }
                            noContactsText.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noContactsText.setText(getResources().getString(R.string.search_no_remote_contacts));
                            noContactsText.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        
                    }
                    // The pop-up closes after either kind of choice.
                    dismissPopup();
                }
            });
        }
        else
        {
            filterButton.setVisibility(View.GONE);
        }
        
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popupView);
        
        // A transparent background drawable, together with outside touch, lets a touch outside the
        // window dismiss it.
        ColorDrawable cd = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(cd);
        // Focusable, so the pop-up list receives touch and key input while it is open.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        
        // The animation style depends on whether MailMainActivity reports a phone.
        if (MailMainActivity.isPhone())
        {
            popupWindow.setAnimationStyle(R.style.pop_department_animation_phone);
        }
        else
        {
            popupWindow.setAnimationStyle(R.style.pop_department_animation_pad);
        }
    }
    
    /**
     * On-click
     */
    @Override
    public void onClick(View v)
    {
        // Pull down the menu
        if (v == filterButton)
        {
            // Both widths are measured at click time, so the offset used in toggleFilterPopup
            // matches the current content.
            L.infoWithTag("UI_CONTACT", TAG + "filterBtn click");

            // Pulldown menu
            filterButton.measure(0, 0);
            filterButtonWidth = filterButton.getMeasuredWidth();
            popupView.measure(0, 0);
            popupWidth = popupView.getMeasuredWidth();

            toggleFilterPopup();
        }
        else if (v == clearButton)
        {
            L.infoWithTag("UI_CONTACT", TAG + "search_delete click");
            // Clearing the text fires searchTextWatcher, which runs the filter with an empty
            // string and cancels any pending timer.
            searchEditText.setText("");
            searchHintView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);

        }
        else if (v == backButton)
        {
            L.infoWithTag("UI_CONTACT", TAG + "search_back_linear click");
            if (getCurrentFocus() != null)
            {
                ((InputMethodManager)ContactSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactSearchActivity.this.getCurrentFocus()
                                                                                                                                      .getWindowToken(),
                                                                                                                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            
            ContactMainActivity.setListMode(0);
            finish();
        }
        else if (v == footerView)
        {
            L.infoWithTag("UI_CONTACT", TAG + "textLinear click");
            // The footer is the manual way to start searchRemoteContacts.
            searchRemoteContacts();
        }
    }

    /**
     * Keyboard Listener
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        
        // Enter while inputChanged is still true only hides the keyboard; once SEARCH_RESULT has
        // reset the flag, Enter starts searchRemoteContacts. Example: type ann and press Enter
        // before results arrive, and the keyboard closes; press it again after the result, and the
        // second search runs.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (inputChanged == true)
                {
                    if (ContactSearchActivity.this.getCurrentFocus() != null)
                    {
                        ((InputMethodManager)ContactSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactSearchActivity.this.getCurrentFocus()
                                                                                                                                              .getWindowToken(),
                                                                                                                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                else
                {
                    searchRemoteContacts();
                }
            }
            // Returning false leaves the key event to the EditText's own handling as well.
            return false;
        }
    };
    
    /**
     * Search text change the listener
     */
    TextWatcher searchTextWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
            // Every edit marks the input as changed and is reported. The filter runs only when the
            // trimmed text differs from the last filtered text, so adding a trailing space does
            // nothing more.
            inputChanged = true;
            // The text is trimmed, so ' ann ' and 'ann' count as the same query.
            searchText = searchEditText.getText().toString().trim();

            reportSearchInput();
            if (!searchText.equals(lastSearchText))
            {
                lastSearchText = searchText;
                // New text resets the state to STATE_UNSEARCH, and the pending delayed search is
                // dropped below.
                searchState = STATE_UNSEARCH;
                if (searchText.length() > 0)
                {
                    // show the Clear button
                    searchHintView.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // show the hint
                    searchHintView.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                }
                // Also runs for an empty string, so clearing the box filters again.
                contactAdapter.getFilter().filter(searchText);

                if (searchTimer != null)
                {
                    searchTimer.cancel();
                    searchTimer = null;
                }
               
            }
        }
    };
    
    /**
     * Reports the entered search text to the tracker
     */
    private void reportSearchInput()
    {
        // Empty text is not reported, so clearing the box sends nothing.
        if (searchText.length() == 0)
        {
            return;
        }
        // The event carries the tracker's GMT time and the trimmed text.
        String gmtTime = TrackerSendUtil.getInstance().getGmtTime();
        Map<String, String> searchMessage = new HashMap<String, String>();
        searchMessage.put("GMTTime", gmtTime);
        searchMessage.put("searchContent", searchText);
        
        TrackerSendUtil.getInstance()
                       .sendSecTracker("search contact",
                                       "AnyMail-SEC",
                                       "search contact input content",
                                       searchMessage);
    }
    
    /**
     * Search the remote contacts
     */
    private synchronized void searchRemoteContacts()
    {
        // Hides the keyboard. Unless progress is already showing, it collapses the footer, hides
        // the list, shows the progress bar, sets STATE_POCKET_SEARCH and reruns the adapter filter
        // with the current text.
        L.infoWithTag("UI_CONTACT", TAG + "search remote contact start");
        if (getCurrentFocus() != null)
        {
            ((InputMethodManager)ContactSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactSearchActivity.this.getCurrentFocus()
                                                                                                                                  .getWindowToken(),
                                                                                                                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Skip while a search is already running
        if (progressBar.getVisibility() != View.VISIBLE)
        {
            footerView.setVisibility(View.GONE);
            footerView.setPadding(0, -footerHeight, 0, 0);
            listView.setVisibility(View.GONE);
            noContactsText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Set before the filter runs, so a REMOTE_CONTACT handled afterwards sees
            // STATE_POCKET_SEARCH.
            searchState = STATE_POCKET_SEARCH;

            contactAdapter.getFilter().filter(searchText);

            // Cancels any pending delayed search, so the timer cannot start another run.
            if (searchTimer != null)
            {
                searchTimer.cancel();
                searchTimer = null;
            }
            
        }
        L.infoWithTag("UI_CONTACT", TAG + "search remote contact end");
    }
    
    /**
     * The drop-down box
     */
    private void toggleFilterPopup()
    {
        if (!popupWindow.isShowing())
        {
            // Example: a 120 px button and a 300 px pop-up give an x offset of -180, which lines
            // the pop-up's right edge up with the button's right edge.
            popupWindow.showAsDropDown(filterButton, filterButtonWidth - popupWidth, 0);
        }
        else
        {
            dismissPopup();
        }
    }
    
    /**
     * Dismiss drop-down box
     */
    private void dismissPopup()
    {
        // Only a window that is showing is dismissed, so this is harmless to call at any time.
        if (popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }
    
    /**
     * Refreshes the list on return, since the static contacts may have changed while another
     * screen was in front.
     */
    @Override
    protected void onResume()
    {
        L.logWithTag(3, "UI_CONTACT", TAG + "onResume()");
        contactAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Back key hides the keyboard and closes the search
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        L.infoWithTag("UI_CONTACT", TAG + "onKeyDown()");
        // Back is consumed: the keyboard and progress bar are hidden and the screen closes. Other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (getCurrentFocus() != null)
            {
                ((InputMethodManager)ContactSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactSearchActivity.this.getCurrentFocus()
                                                                                                                                      .getWindowToken(),
                                                                                                                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            ContactMainActivity.setListMode(0);
            progressBar.setVisibility(View.GONE);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes pending handler messages and unregisters the receiver
     */
    @Override
    protected void onDestroy()
    {
        // Removes queued messages so none reaches this activity after it is gone, then unregisters
        // the receiver registered in onCreate.
        super.onDestroy();
        L.logWithTag(3, "UI_CONTACT", TAG + "onDestroy()");
        ContactMainActivity.setListMode(0);
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
        localBroadcastManager.unregisterReceiver(contactReceiver);
    }
    
    /**
     * Static accessors give other classes direct access to the shared lists and flags. The getters
     * return the live lists, not copies.
     */
    public static ArrayList<String> getSearchHistory()
    {
        return searchHistory;
    }
    
    public static void setSearchHistory(ArrayList<String> searchHistory)
    {
        ContactSearchActivity.searchHistory = searchHistory;
    }
    
    public static List<ContactBD> getFilteredContacts()
    {
        return filteredContacts;
    }

    public static int getSearchState()
    {
        return searchState;
    }
    
    public static void setSearchState(int searchState)
    {
        ContactSearchActivity.searchState = searchState;
    }
    
    public static List<ContactBD> getContacts()
    {
        return contacts;
    }
    
    public static boolean isOnline()
    {
        return online;
    }
    
    public static void setOnline(boolean online)
    {
        ContactSearchActivity.online = online;
    }
    
    /**
     * Handles the search result messages of this screen
     */
    private final Handler handler = new ContactSearchHandler(this);
}
