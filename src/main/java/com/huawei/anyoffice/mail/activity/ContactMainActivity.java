/*
 * Shows the user's contacts and the actions on them. An AsyncTask loads local contacts into the
 * list shared through MailMainActivity.getContactList(); that list is then sorted and split by
 * first pinyin letter into sectionMap for the letter side bar. On phones, list taps and menu items
 * start separate activities; on tablets one layout holds every step and the code switches
 * visibility among its main, search, select, add, detail and selected-contacts panes. Add, edit,
 * delete, export and sync run on worker threads that call ContactBSImpl or ContactExport and post
 * integer codes to contactHandler or mainHandler, which update the shared list and the panes on
 * the UI thread. A local broadcast, onResume and the needSync flag decide when the list is
 * reloaded or synced again.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.adapter.ContactFirstNameAdapter;
import com.huawei.anyoffice.mail.adapter.ContactGridViewAdapter;
import com.huawei.anyoffice.mail.adapter.ContactPagerAdapter;
import com.huawei.anyoffice.mail.adapter.ContactPopAdapter;
import com.huawei.anyoffice.mail.adapter.ContactSortAdapter;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.SearchBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactComparator;
import com.huawei.anyoffice.mail.bs.impl.ContactExport;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.ContactMyOnPageChangeListener;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.view.ContactGridView;
import com.huawei.anyoffice.mail.view.ContactSideBar;
import com.huawei.anyoffice.mail.view.SetPopupWindow;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMainActivity extends SuperActivity
        implements View.OnClickListener
{
    /** 日志前缀 */
    private static String logPrefix = "ContactMainActivity -> ";

    private static int currentTab = 0;

    /** 区域字母数组 */
    private static String[] sectionLetters =
            {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                    "U", "V", "W", "X", "Y", "Z"};

    /** 联系人按区域分类map */
    private static HashMap<String, List> sectionMap = new HashMap<String, List>();

    /** 联系人头像背景缓存 */
    private static HashMap<String, Integer> headBgCache = new HashMap<String, Integer>();

    /**
     * Tells the back key and the save and delete handlers which list is active: showSearchPage and
     * the phone search button set 1, hideSearchPage sets 0. In 0, onKeyDown finishes the activity;
     * in 1 it closes the search pane. ContactHandler codes 5 and 7 also update the search results
     * while it is 1. The field is static, so other screens reach the same value through
     * getListMode and setListMode.
     */
    private static int listMode = 0;

    /** 当前列表宽度（手机为屏幕宽度，Pad为中间栏宽度） */
    private static int listWidth = 0;

    /** 需要传递给下一界面的数据 */
    private static Object pendingData = null;

    /**
     * Header search button; onClick opens ContactSearchActivity on phones and the search pane on
     * tablets.
     */
    private LinearLayout searchButton;

    /**
     * Header bar; save and delete progress messages are anchored to it through widget.showMessage.
     */
    private LinearLayout headLayout;

    /**
     * Bar above the search results that holds the category label and the filter button; it is
     * shown after remote or filtered searches and hidden while the user types.
     */
    private RelativeLayout filterLayout;

    /**
     * Opens filterPopup; initFilterPopup hides it when the search history has fewer than two
     * entries.
     */
    private LinearLayout filterButton;

    /**
     * Label in the filter bar: remote contacts for fewer than 100 results, search history for 100
     * or more.
     */
    private TextView categoryText;

    private LinearLayout addRelationItem;

    private LinearLayout sendEmailsItem;

    private LinearLayout exportItem;

    private LinearLayout deleteItem;

    private LinearLayout importantItem;

    /**
     * Back button of the tablet search pane; onClick returns to the select pane or the main list,
     * depending on searchMode.
     */
    private LinearLayout searchBack;

    private LayoutInflater inflater;

    /**
     * List page that is inflated on its own and placed in the pager; it holds the main list, the
     * side bar, the quick bar and the letter overlay.
     */
    private View listPage;

    private View firstNameLine;

    private View selectFirstNameLine;

    private View selectBottom;

    /**
     * Main contact list; its row positions index the shared contact list directly, because
     * sortAdapter is built over that list.
     */
    private ListView countryList;

    /**
     * Quick-bar list of first characters; each side-bar touch hides it before the side bar gets
     * the new choices.
     */
    private ListView firstNameList;

    /**
     * Tablet search result list; searchCompanyFooter is attached to it as a footer.
     */
    private ListView searchList;

    /**
     * Adapter of the main list, bound to the same List object that
     * MailMainActivity.getContactList() returns, so in-place changes to that list show after
     * notifyDataSetChanged. refreshContactList creates it on the first load and only notifies it
     * after that; ContactHandler code 1001 checks it for null because a sync can finish before
     * that first load.
     */
    private ContactSortAdapter sortAdapter;

    /**
     * Adapter of the tablet select pane, rebuilt by initSelectAdapter each time the pane opens. It
     * wraps the same shared contact list, so the isSelected flags set through it are the ones the
     * main list and the ok handler later read and reset.
     */
    private ContactSortAdapter selectSortAdapter;

    /**
     * Adapter of the search results, built over ContactSearchActivity.getContacts() in
     * showSearchPage and given mainHandler. The text watcher, the filter popup and
     * startRemoteSearch all run its filter, and mainHandler codes 0, 1 and 6 redraw the search
     * pane around it.
     */
    private ContactSortAdapter searchAdapter;

    /**
     * Clear button of the search box. searchWatcher shows it when the trimmed query is non-empty
     * and hides it otherwise; tapping it empties the box.
     */
    public LinearLayout searchClear;

    private View operationDivider;

    private View familyDivider;

    private View emailDivider;

    private View departmentDivider;

    // 联系人详情相关
    private String contactType;

    /**
     * Display name for the detail header, set by showDetail. When the contact has no name it falls
     * back to the email text before '@', or to the whole email when there is no '@'.
     */
    private String contactName;

    private String contactNumber;

    private String contactDepartment;

    /**
     * Trimmed mobile number of the shown contact; the message and call buttons pass it to
     * callOrMessage, which may split it into several numbers.
     */
    private String mobilePhone;

    /**
     * Trimmed business number; unlike mobilePhone it goes straight to dialNumber without number
     * extraction.
     */
    private String businessPhone;

    /**
     * Trimmed home number, dialed directly by the family call button through dialNumber.
     */
    private String homePhone;

    /**
     * Trimmed email of the shown contact. In edit mode, saveContact compares the edited email with
     * it, ignoring case, and skips the duplicate check when the address has not changed.
     */
    private String contactEmail;

    private String contactAddress;

    private ImageView collectionIcon;

    /**
     * Remote marker, shown by showDetail for contacts whose type is not "0".
     */
    private ImageView remoteIcon;

    private LinearLayout messageButton;

    private LinearLayout emailButton;

    private LinearLayout callButton;

    private LinearLayout operationCallButton;

    private LinearLayout familyCallButton;

    /**
     * Contact that the detail pane shows and that the context menu, edit, export and add-to-local
     * actions work on. Worker threads read it when they run, and some of them reassign it. On
     * tablets, its isSelected value "1" marks the highlighted row, so listeners reset the old
     * contact to "0" before they replace it.
     */
    private ContactBD currentContact;

    /**
     * Local contact with the same email, found by saveContactLocal when overwriting;
     * onContactMerged removes it from the shared list before adding currentContact in its place.
     */
    private ContactBD existingContact;

    /**
     * First of the detail card's rows; showDetail shows or hides each row and divider from the
     * contact's fields.
     */
    private View phoneLayout;

    private View operationLayout;

    private View familyLayout;

    private View departmentLayout;

    /**
     * Quick-bar adapter; the side-bar touch listener replaces it on every touch with one built
     * over firstNameLetters.
     */
    private ContactFirstNameAdapter firstNameAdapter;

    /**
     * Letter side bar of the main list; onPause hides its overlay and cancels its pending hide.
     */
    private ContactSideBar sideBar;

    /**
     * Content of addPopup; onClick measures it to place the popup.
     */
    private View addPopView;

    /**
     * Content of filterPopup, inflated by initFilterPopup and measured by onClick before the popup
     * is shown.
     */
    private View filterPopView;

    /**
     * Sorts the shared contact list in showWorkerWarmPoint and, after an edit in search mode, the
     * search results too.
     */
    private ContactComparator comparator;

    /**
     * Search-list footer that starts a remote search when tapped. It stays hidden until
     * mainHandler code 0 reports a local search result.
     */
    private LinearLayout searchCompanyFooter;

    /**
     * Detail back button, which showDetail hides in the tablet layout.
     */
    private LinearLayout detailBack;

    /**
     * Edit button of the detail pane, shown only for local contacts (type "0").
     */
    private LinearLayout detailEdit;

    /**
     * Picture head; headImageNo together with firstNameText form the coloured-initial head used
     * instead when there is no picture.
     */
    private ImageView headImage;

    private ImageView headImageNo;

    private TextView nameIdText;

    private TextView firstNameText;

    private TextView phoneText;

    private TextView operationText;

    private TextView familyPhoneText;

    private TextView emailText;

    private TextView departmentText;

    private TextView addressText;

    /**
     * Saves a contact whose type is not "0" into local contacts; it is hidden for local ones.
     */
    private Button addToLocalButton;

    /**
     * Exports the shown contact to the phone's address book on a worker thread.
     */
    private Button exportPhoneButton;

    private View phoneDivider;

    private View emailLayout;

    private View addressLayout;

    /**
     * Detail-sized head background chosen by the last showDefaultHead call, or -1 before the first
     * call. showEditHead reuses it so the edit pane matches the last colour shown, and shows the
     * not_head image while it is still -1.
     */
    private int headBgRes = -1;

    private LinearLayout addressClear;

    /**
     * Id of the contact opened for editing, captured by showAddPage; saveEditedContact uses it to
     * find the list entry, both to back it up and to restore it after a failure.
     */
    private String editingId;

    /**
     * Original name captured by showAddPage. The cancel button compares the name field with it,
     * and showEditHead takes its first character for the initial.
     */
    private String editName;

    private String editNumber;

    private String editDepartment;

    private String editMobile;

    private String editBusiness;

    private String editHome;

    private String editEmail;

    private String editAddress;

    /**
     * Icon key captured by showAddPage in edit mode; saveEditedContact and saveNewContact copy it
     * onto the contact they save.
     */
    private String editIcon;

    private TextView addTitle;

    private TextView addFirstNameText;

    private LinearLayout finishButton;

    private LinearLayout cancelButton;

    private ImageView addHeadNo;

    /**
     * Delete button of the add pane; showAddPage hides it in new mode and shows it in edit mode.
     */
    private Button deleteContactButton;

    /** 添加联系人类型（0=新建，2=编辑） */
    private int addMode;

    /**
     * Where the search pane was opened from: 0 from the main list, 1 from the select pane's search
     * icon. With 1, tapping a result adds it to selectedContacts and the back button returns to
     * the select pane. With 0, a result opens its detail and back returns to the main list.
     */
    private int searchMode;

    /**
     * Shows the selected count; every update subtracts one from selectedContacts.size() for the
     * trailing placeholder.
     */
    private TextView selectedCountText;

    /**
     * Confirms the select pane's pending action (send, delete or export).
     */
    private View okLayout;

    /**
     * Grid of picked contacts; initSelectGridPage sets its column count from the screen width.
     */
    private ContactGridView selectedGrid;

    /**
     * Contacts picked in the tablet select pane, newest first, with the blank ContactBD that
     * initSelectGridAdapter appends kept as the last element. Counts subtract one for it, the id
     * and email loops stop before it, and the grid ignores taps on its last cell. Example: picking
     * A then B gives [B, A, placeholder] and a count of 2.
     */
    private List<ContactBD> selectedContacts;

    /**
     * Grid adapter over selectedContacts; because it holds the same list object,
     * refreshSelectedCount only has to notify it after adds and removes.
     */
    private ContactGridViewAdapter selectedGridAdapter;

    /** 待执行操作（0=发送邮件，1=删除，2=加入重要联系人，3=导出） */
    private int pendingAction;

    /**
     * Cancels the selection and returns to the main list.
     */
    private LinearLayout selectBack;

    /**
     * Tablet panes looked up in onCreate from relation_main_pad; on phones they stay null, which
     * is why refreshOnPush checks mainPad before reading its visibility.
     */
    private View mainPad;

    private View searchPad;

    private View selectPad;

    private View addPad;

    private View detailPad;

    private View selectContactsPad;

    // 添加联系人相关
    private EditText nameEdit;

    /**
     * First of the eight add-pane fields; each is watched by editWatcher and paired with a clear
     * button that onClick handles.
     */
    private EditText numberEdit;

    private EditText phoneEdit;

    private EditText operationEdit;

    private EditText familyEdit;

    private EditText emailEdit;

    private EditText departmentEdit;

    private EditText addressEdit;

    private ImageView addHeadImage;

    private LinearLayout nameClear;

    private LinearLayout numberClear;

    private LinearLayout phoneClear;

    private LinearLayout operationClear;

    private LinearLayout familyClear;

    private LinearLayout emailClear;

    private LinearLayout departmentClear;

    // 选择联系人相关
    private TextView selectTitle;

    /**
     * Spinner of the remote search. startRemoteSearch skips a new request while it is visible, so
     * repeated Enter events, or the timer firing during a search, do not start a second request.
     */
    private ProgressBar searchProgress;

    /**
     * Message shown in the search pane when a filter or a remote search finds nothing.
     */
    private TextView noLocalText;

    /**
     * Distinct first characters under the letter touched on the select pane's side bar; unlike
     * firstNameLetters it has no size limit.
     */
    private List<String> selectFirstNames = new ArrayList<String>();

    /**
     * Select-pane list, given a new selectSortAdapter each time the pane opens.
     */
    private ListView selectCountryList;

    private ListView selectFirstNameList;

    private ContactFirstNameAdapter selectFirstNameAdapter;

    /**
     * Side bar of the select pane, wired in bindSelectListeners.
     */
    private ContactSideBar selectSideBar;

    /**
     * Width of the popup about to be shown, measured in onClick. The show methods pass anchorWidth
     * - popupWidth as the x offset, so the popup's right edge lines up with the anchor's. Example:
     * an anchor of 120 px and a popup of 300 px give an offset of -180.
     */
    private int popupWidth;

    private int anchorWidth;

    /**
     * Background drawable id from HeadImageUtil.getHeadBackground for the current contact's name,
     * or from headBgCache; showDefaultHead maps it to the detail-sized drawable.
     */
    private int headColorIndex;

    /**
     * Long-press menu dialog, built once in initContextMenu; only its title changes, set to
     * currentContact's name.
     */
    private Dialog contextDialog;

    private View contextView;

    private TextView contextTitle;

    private Button contextSendButton;

    private Button contextGroupButton;

    private Button contextExportButton;

    private Button contextImportantButton;

    private Button contextDeleteButton;

    /**
     * Contact built from the add pane by saveNewContact. The worker sets its id from the response
     * and makes it currentContact before code 0 adds it to the list.
     */
    private ContactBD newContact;

    /**
     * Field-by-field copy of the contact being edited, taken before the edit is applied so that a
     * failed save can put the old values back.
     */
    private ContactBD backupContact;

    /**
     * Points at the list entry being edited, not at a copy, so the new values appear in the shared
     * list as soon as they are set.
     */
    private ContactBD updatedContact;

    /**
     * Set by the message and call buttons just before callOrMessage. The phone chooser dialog
     * reads it again when an item is tapped, so it has to keep its value while the dialog is open.
     */
    private int callType = 0; // 0=短信，1=电话

    /**
     * Chooser dialog built by initCallDialog; callOrMessage fills phoneList and shows it when a
     * number field holds several numbers or an irregular one.
     */
    private Dialog phoneDialog;

    /**
     * List inside phoneDialog; callOrMessage gives it a fresh adapter before each show.
     */
    private ListView phoneList;

    /**
     * Choices listed in phoneDialog. The dialog's item listener reads this same list by position,
     * so callOrMessage clears and refills it before each show.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<String>();

    /**
     * Empty-list message; showEmptyState shows it in place of the side bar, the pager and the
     * list.
     */
    private TextView noContactText;

    /**
     * Spinner shown while ContactListAsyncTask runs.
     */
    private ProgressBar progressBar;

    /**
     * Search icon of the select pane; updateSelectTitle shows it only when sending mail.
     */
    private LinearLayout selectSearchIcon;

    /**
     * Shows and hides the progress message during saves and deletes, and builds the overwrite
     * confirmation dialog.
     */
    private Widget widget;

    /**
     * True until the first onResume, which skips the refresh because onCreate has just started the
     * initial load.
     */
    private boolean firstResume = true;

    /**
     * Comma-joined ids of the contacts being deleted in a batch. The delete thread writes it and
     * ContactHandler code 4 splits it again to remove those contacts from the list.
     */
    private String selectedIds;

    // 收到推送后需要同步联系人
    private boolean needSync = false;

    /**
     * Cleared before a child activity starts on phones, so that a push arriving meanwhile only
     * sets needSync; onResume sets it back to true once this screen returns.
     */
    private boolean refreshOnResume = true;

    /**
     * Pending delayed remote search, created by mainHandler code 0 when the local filter finds
     * nothing; typing and startRemoteSearch cancel it and set it to null.
     */
    private Timer searchTimer = null;

    /** 远程搜索开始时间 */
    private long searchStartTime = 0;

    /** 广播处理 */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the local "com.anymail.contact" broadcast. With isDelete true it removes the listed
     * ids from the shared list and redraws; otherwise it treats the broadcast as a push and lets
     * refreshOnPush decide whether to refresh now.
     */
    BroadcastReceiver contactReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + "BroadcastReceiver : onReceive() start");
            // Only this action is handled; any other intent that reaches the receiver is ignored.
            if ((intent != null) && !TextUtils.isEmpty(intent.getAction())
                    && "com.anymail.contact".equals(intent.getAction()))
            {
                // A missing isDelete extra counts as false, so such a broadcast is treated as a
                // push.
                if (intent.getBooleanExtra("isDelete", false))
                {
                    L.infoWithTag("UI_CONTACT", logPrefix + "Delete Contacts And Refresh ContactListView start");
                    String[] deleteContact = intent.getStringArrayExtra("deleteContact");
                    // When the id array is missing, nothing is removed, but the list is still
                    // redrawn.
                    if (deleteContact != null)
                    {
                        for (int i = 0; i < deleteContact.length; i++)
                        {
                            // Iterator.remove drops the entry during iteration without a
                            // ConcurrentModificationException; the break stops at the first
                            // contact with that id, so each id removes at most one entry.
                            Iterator<ContactBD> it = MailMainActivity.getContactList().iterator();
                            while (it.hasNext())
                            {
                                if (it.next().getId().equals(deleteContact[i]))
                                {
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }
                    // This redraw uses the adapter that the first load creates.
                    sortAdapter.notifyDataSetChanged();
                    L.infoWithTag("UI_CONTACT", logPrefix + "Delete Contacts And Refresh ContactListView end");
                }
                else
                {
                    L.infoWithTag("UI_CONTACT", logPrefix + "Get Contacts By push From Sercver And Refresh ContactListView start");
                    // A push refresh may sync now or later, depending on which screen is in front.
                    refreshOnPush(intent);
                    L.infoWithTag("UI_CONTACT", logPrefix + "Get Contacts By push From Sercver And Refresh ContactListView end");
                }
                L.logWithTag(3, "UI_CONTACT", logPrefix + "BroadcastReceiver : onReceive() end");
            }
        }
    };

    TextWatcher searchWatcher = new TextWatcher()
    {

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        // Only afterTextChanged does work; it sees the final text of each edit.
        public void afterTextChanged(Editable s)
        {
            searchKey = searchEdit.getText()
                    .toString()
                    .trim();
            // The search state is 0 here, 1 after startRemoteSearch and 2 after a filter-popup
            // choice. mainHandler code 6 keeps the filter bar for 2 and hides it for 1 when a
            // search finds nothing.
            ContactSearchActivity.setSearchState(0);
            // The length is checked on the trimmed text: a box holding only spaces shows the hint
            // and hides the clear button.
            if (searchKey.length() > 0)
            {
                searchHint.setVisibility(View.GONE);
                searchClear.setVisibility(View.VISIBLE);
            }
            else
            {
                searchHint.setVisibility(View.VISIBLE);
                searchClear.setVisibility(View.GONE);
            }
            // Local filtering runs on every change; the remote search waits for Enter, the footer,
            // a filter choice or the timer.
            searchAdapter.getFilter()
                        .filter(searchKey);
            // Cancelling drops the remote search that mainHandler code 0 scheduled three seconds
            // after an empty local result, so each keystroke restarts the wait.
            if (null != searchTimer)
            {
                searchTimer.cancel();
                searchTimer = null;
            }
        }
    };

    /**
     * Handler for search, export and sync results; ContactMainHandler lists its message codes.
     */
    private final Handler mainHandler = new ContactMainHandler(this);

    /**
     * Any change in the eight add-pane fields refreshes which clear buttons are visible; the
     * setText calls in showAddPage fire it too.
     */
    TextWatcher editWatcher = new TextWatcher()
    {

        public void afterTextChanged(Editable editable)
        {
            updateAddButtons();
        }

        public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
        {
        }

        public void onTextChanged(CharSequence charsequence, int i, int j, int k)
        {
        }
    };

    /** 消息句柄 */
    private final Handler contactHandler = new ContactHandler(this);

    /**
     * Pager whose adapter holds only listPage; the tab click listeners set its current item.
     */
    private ViewPager viewPager;

    /** Tab页面列表 */
    private List<View> pageViews;

    /** 三个Tab选项卡 */
    private TextView contactTab, groupTab, frequentTab;

    /** 动画图片 */
    private ImageView cursorImage;

    private EditText searchEdit;

    /** A-Z显示层 */
    private TextView seekOverlay;

    /** 选择页面A-Z显示层 */
    private TextView selectSeekOverlay;

    /** 自定义侧边字母导航条 */
    private LinearLayout quickBar;

    /** 选择页面自定义侧边字母导航条 */
    private LinearLayout selectQuickBar;

    /** PopupWidnow对象 */
    private SetPopupWindow setPopup = null;

    /**
     * Header button that opens the settings popup.
     */
    private LinearLayout setButton;

    /**
     * Header button that opens the add popup.
     */
    private LinearLayout addButton;

    /**
     * Anchor view below which the add and settings popups drop down.
     */
    private LinearLayout popLocation;

    /**
     * Add menu popup, built once by initAddPopup.
     */
    private PopupWindow addPopup = null;

    /**
     * Search-history filter popup, built by initFilterPopup when the search pane is set up.
     */
    private PopupWindow filterPopup = null;

    /**
     * Up to five distinct first characters of the contacts under the touched side-bar letter,
     * shown in the quick bar.
     */
    private List<String> firstNameLetters = new ArrayList<String>();

    public List<ContactBD> contacts = new ArrayList<ContactBD>();

    /**
     * Hint over the empty search box, toggled by searchWatcher and by the mainHandler search
     * codes.
     */
    private View searchHint;

    /**
     * Trimmed current query; startRemoteSearch reruns the filter with it, and mainHandler code 6
     * reports it to the tracker.
     */
    private String searchKey = "";

    /**
     * The activity itself, kept in a field for anonymous listeners that need a Context.
     */
    private Context context = this;

    public static int getCurrentTab()
    {
        return currentTab;
    }

    public static void setCurrentTab(int currentTab)
    {
        ContactMainActivity.currentTab = currentTab;
    }

    /**
     * 
     * 方法作用:返回需要传递给下一个Activity的数据 方法参数: @return 方法返回类型： Object 方法异常：
     * 
     */
    public static Object initScreenInfo()
    {
        // Returns what setPendingData last stored: a new Object from onCreate, or null after
        // onDestroy.
        return pendingData;
    }

    /**
     * 
     * 方法作用:保存需要传递给下一个Activity传递的数据 方法参数: @param data 方法返回类型： void 方法异常：
     * 
     */
    public static void setPendingData(Object data)
    {
        pendingData = data;
    }

    /**
     * 
     * 方法作用:刷新联系人 方法参数: @param intent 方法返回类型： void 方法异常：
     * 
     */
    private void refreshOnPush(Intent intent)
    {
        // Marks that the next refresh must sync first. On phones onResume is called directly only
        // while this screen is in front; while a child activity is open, the flag waits for the
        // real onResume. On tablets the refresh runs only when the main pane is visible; otherwise
        // refreshLocalListPad picks up the flag later.
        needSync = true;
        if (MailMainActivity.isPhone())
        {
            if (refreshOnResume)
            {
                // Calling onResume here also runs super.onResume, not just the refresh.
                onResume();
            }
        }
        else if ((null != mainPad) && (mainPad.getVisibility() == View.VISIBLE))
        {
            onResume();
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onCreate() start");
        super.onCreate(savedInstanceState);
        SDKBaseActivity.setNotStartTimer(false);
        // 注册广播接收相关变量
        IntentFilter contactFilter = new IntentFilter();
        contactFilter.addAction("com.anymail.contact");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so pushes and delete notices arrive for
        // as long as the activity exists, even while it is in the background.
        broadcastManager.registerReceiver(contactReceiver, contactFilter);
        // Phones get the single-list layout; tablets get the multi-pane layout, whose panes must
        // be looked up before the init methods below use them.
        if (MailMainActivity.isPhone())
        {
            setContentView(R.layout.relation_main);
            initMainPage();
        }
        else
        {
            setContentView(R.layout.relation_main_pad);
            // These pane ids exist only in the tablet layout.
            mainPad = findViewById(R.id.contact_main_pad);
            searchPad = findViewById(R.id.contact_search_pad);
            selectPad = findViewById(R.id.contact_select_pad);
            addPad = findViewById(R.id.contact_add_pad);
            detailPad = findViewById(R.id.contact_detail_pad);
            selectContactsPad = findViewById(R.id.contact_select_contacts);
            // initMainPage runs first because it sets inflater, which initSearchPage's filter
            // popup needs, and it starts the load.
            initMainPage();
            // 初始化搜索页面
            initSearchPage();
            // 初始化选择页面
            initSelectPage();
            // The async load started in initMainPage has not finished yet, so this takes the first
            // entry of whatever the shared list already holds.
            if (MailMainActivity.getContactList().size() > 0)
            {
                currentContact = MailMainActivity.getContactList().get(0);
                // Flags that contact so the tablet list shows it highlighted.
                currentContact.setIsSelected("1");
            }
            else
            {
                L.logWithTag(3, "UI_CONTACT", logPrefix + " getLocalContacts size is null");
                // A blank contact gives showDetail an object to read when there is nothing to
                // show.
                currentContact = new ContactBD();
            }
            // 初始化详情页面
            initDetailPage();
            // 初始化添加页面
            initAddPage();
            // 初始化已选联系人页面
            initSelectedPage();
        }
        MailUtil.getInstance()
                .init((AnyMailApplication)getApplicationContext());
        AnyMailApplication application = (AnyMailApplication)getApplicationContext();
        // When the stored shortcutFlag is "0", UpdateManager is asked to send its dialog-show
        // message.
        if (application.getJniBridge()
                .getValue("shortcutFlag", "0")
                .equals("0"))
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + " shortcutFlag is 0");
            UpdateManager.getInstance()
                    .sendDialogShowMessage(1000);
        }
        // A fresh Object marks pending data as present until onDestroy sets it back to null.
        setPendingData(new Object());
        MailUtil.getInstance()
                .applyUserLogLevel((AnyMailApplication)this.getApplication());
        MailUtil.recheckMultiFactor((AnyMailApplication)this.getApplication());
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onCreate() end");
    }

    /**
     * 初始化主页面
     */
    private void initMainPage()
    {
        // Sets up the main list for both layouts: widget and comparator, tab colours, list width,
        // view lookup and listeners, and finally ContactListAsyncTask to load the contacts.
        widget = new Widget(context);
        // 初始化排序比较器
        comparator = new ContactComparator();
        // 设置Tab选定颜色
        setSelectedColor(context.getResources()
                .getColor(R.color.text_color));
        // 设置Tab正常颜色
        setNormalColor(context.getResources()
                .getColor(R.color.text_color));
        // The inflater must be set before showProtocolChangedDialog inflates listPage and
        // initAddPopup inflates the add popup.
        inflater = getLayoutInflater();
        // 设置自定义listview宽度
        if (!MailMainActivity.isPhone())
        {
            // Tablets give the list two fifths of the screen, so a 1600 px wide screen gives 640
            // px; phones use the full width.
            listWidth = (MailMainActivity.getSCREEN_WIDTH() * 2) / 5;
        }
        else
        {
            listWidth = MailMainActivity.getSCREEN_WIDTH();
        }
        // 查找主页面控件
        showProtocolChangedDialog();
        // 初始化主页面弹出窗口与监听器
        initAppNames();
        // 加载联系人列表
        new ContactListAsyncTask().execute();
    }

    /**
     * 查找主页面控件
     * 
     */
    public void showProtocolChangedDialog()
    {
        // Looks up the main page's views. The list, side bar and quick bar are in listPage, which
        // is inflated here on its own and later handed to the pager; the empty message and the
        // progress bar come from the activity layout.
        headLayout = (LinearLayout) findViewById(R.id.head_layout);
        searchHint = findViewById(R.id.search_hint);
        filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        // PopupWindow显示位置
        popLocation = (LinearLayout) findViewById(R.id.add_set_pop_location);
        // 初始化控件
        searchButton = (LinearLayout) findViewById(R.id.head_search);
        addButton = (LinearLayout) findViewById(R.id.head_add);
        setButton = (LinearLayout) findViewById(R.id.head_set);
        cursorImage = (ImageView) findViewById(R.id.cursor);
        // 重置动画参宽度
        LinearLayout.LayoutParams helperParams = new LinearLayout.LayoutParams(listWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The tab cursor spans one third of the list width, one third per tab; with listWidth 640
        // it is 213 px.
        cursorImage.setLayoutParams(helperParams);
        contactTab = (TextView) findViewById(R.id.contact_tv);
        groupTab = (TextView) findViewById(R.id.group_tv);
        frequentTab = (TextView) findViewById(R.id.frequent_tv);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        // 初始化自定义listview
        listPage = inflater.inflate(R.layout.relation_main_list, null);
        // The side bar, quick bar and overlay are looked up inside listPage, not in the activity
        // layout.
        sideBar = (ContactSideBar) listPage.findViewById(R.id.sidebar);
        quickBar = (LinearLayout) listPage.findViewById(R.id.quick_bar_layout);
        seekOverlay = (TextView) listPage.findViewById(R.id.contact_seek_overlay);
        firstNameLine = listPage.findViewById(R.id.firstname_line);
        firstNameList = (ListView) listPage.findViewById(R.id.firstname_listview);
        countryList = (ListView) listPage.findViewById(R.id.country_lvcountry);
        // These two are found in the activity layout, outside listPage.
        noContactText = (TextView) findViewById(R.id.no_contact_at_current);
        progressBar = (ProgressBar) findViewById(R.id.contact_main_progress_bar);
        // The search footer is prepared now so the search pane can attach it later.
        initHeadAddView();
    }

    /**
     * 初始化远程搜索公司联系人Footer
     */
    private void initHeadAddView()
    {
        // Footer inflated without a parent; showSearchPage attaches it to the search list.
        searchCompanyFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.search_company_contact_layout, null);
        // This activity's onClick recognises the footer by identity and starts a remote search.
        searchCompanyFooter.setOnClickListener(this);
    }

    /**
     * 初始化页面1
     */
    @SuppressWarnings("unchecked")
    public void initAppNames()
    {
        // 初始化上下文菜单
        initContextMenu();
        // 初始化Tab按钮添加PopupWindow
        initAddPopup();
        // 初始化设置按钮PopupWindow
        initSetPopup();
        // 绑定点击事件
        // 搜索按钮点击事件
        searchButton.setOnClickListener(this);
        // 添加按钮点击事件
        addButton.setOnClickListener(this);
        // 设置按钮点击事件
        setButton.setOnClickListener(this);
        // 初始化网络状态
        setNetStatus(MailJNIBridge.getInstance((AnyMailApplication) getApplication())
                                  .getNetworkFlag());
        // 三个menu文本点击事件
        // 联系人
        contactTab.setOnClickListener(new MyOnClickListener(0));
        // 群组
        groupTab.setOnClickListener(new MyOnClickListener(1));
        // 最近联系人
        frequentTab.setOnClickListener(new MyOnClickListener(2));
        // 将要分页显示的View装入数组中
        pageViews = new ArrayList<View>();
        // The pager holds a single page, the contact list.
        pageViews.add(listPage);
        // 给ViewPager设置适配器
        viewPager.setAdapter(new ContactPagerAdapter(pageViews));
        // 设置当前显示标签页为第一页
        viewPager.setCurrentItem(0);
        // 页面更改时响应，主要用于改变Tab选定状态
        viewPager.setOnPageChangeListener(new ContactMyOnPageChangeListener(this));
        // 设置点击、长按事件
        // 列表点击
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "relationListView item click start");
                if (MailMainActivity.isPhone())
                {
                    refreshOnResume = false;
                    // Positions map straight into the shared list because sortAdapter is built
                    // over it. On phones refreshOnResume is cleared, so pushes wait until the
                    // detail activity closes.
                    currentContact = MailMainActivity.getContactList().get(position);
                    Intent intent = new Intent(context, ContactDetailActivity.class);
                    intent.putExtra("relationObject", currentContact);
                    intent.putExtra("from", 0);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                else
                {
                    // On tablets the highlight moves from the old contact to the tapped one, and
                    // the detail pane replaces any open add pane.
                    currentContact.setIsSelected("0");
                    currentContact = MailMainActivity.getContactList().get(position);
                    currentContact.setIsSelected("1");
                    // The redraw shows the highlight change.
                    sortAdapter.notifyDataSetChanged();
                    addPad.setVisibility(View.GONE);
                    detailPad.setVisibility(View.VISIBLE);
                    showDetail();
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "relationListView item click end");
                TrackerSendUtil.getInstance().sendTracker("clickContactItem", "AnyMail", "Click contact in contactList, show contactDetail", null);
            }
        });
        // 列表长按
        countryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "relationListView item long click start");
                // A long press stores the contact and opens the context menu, whose buttons then
                // act on currentContact.
                currentContact = MailMainActivity.getContactList().get(position);
                contextTitle.setText(currentContact.getName());
                contextDialog.show();
                L.infoWithTag("UI_CONTACT", logPrefix + "relationListView item long click end");
                return true;
            }
        });
        // 侧边栏点击更改
        sideBar.setOnTouchingLetterChangedListener(new ContactSideBar.OnTouchingLetterChangedListener()
        {

            @Override
            public void onLetterTouched(String s)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "sideBar letter click start");
                // Rebuilds the quick-bar choices for the touched letter from its sectionMap
                // bucket, which showWorkerWarmPoint fills; the bucket exists only for "#" and A-Z.
                firstNameLetters.clear();
                firstNameList.setVisibility(View.GONE);
                List<ContactBD> currentSortList = sectionMap.get(s.trim().toUpperCase(Locale.US));
                String firstName = "";
                for (int k = 0; k < currentSortList.size(); k++)
                {
                    // Takes the first character of the trimmed name, or else of the trimmed email.
                    // Case is kept, so "Anna", "alex" and "Andy" give "A" and "a". When both are
                    // empty, the previous contact's character is reused.
                    String name = currentSortList.get(k)
                            .getName()
                            .trim();
                    if (!TextUtils.isEmpty(name))
                    {
                        firstName = name.substring(0, 1);
                    }
                    else
                    {
                        String email = currentSortList.get(k)
                                .getEmail()
                                .trim();
                        if (!TextUtils.isEmpty(email))
                        {
                            firstName = email.substring(0, 1);
                        }
                    }
                    // The size check runs before the add, so the list stops at five entries and
                    // the loop ends on the next contact after the fifth is added.
                    if (firstNameLetters.size() == 5)
                    {
                        break;
                    }
                    else if (firstNameLetters.size() < 5)
                    {
                        if (!firstNameLetters.contains(firstName))
                        {
                            firstNameLetters.add(firstName);
                        }
                    }
                }
                // 该字母首次出现的位置
                int position = sortAdapter.getPositionForSection(s.charAt(0));
                // -1 means the adapter has no row for that letter; "#" then falls back to the top
                // row.
                if (position != -1)
                {
                    if (!MailMainActivity.isPhone())
                    {
                        // On tablets a jump also selects the first contact of that letter and
                        // shows its detail.
                        currentContact.setIsSelected("0");
                        currentContact = MailMainActivity.getContactList().get(position);
                        currentContact.setIsSelected("1");
                        sortAdapter.notifyDataSetChanged();
                        addPad.setVisibility(View.GONE);
                        detailPad.setVisibility(View.VISIBLE);
                        showDetail();
                    }
                    // Scrolls so the first contact of the letter is at the top.
                    countryList.setSelection(position);
                }
                else if (s.trim()
                        .equals("#"))
                {
                    if (!MailMainActivity.isPhone())
                    {
                        currentContact.setIsSelected("0");
                        currentContact = MailMainActivity.getContactList().get(0);
                        currentContact.setIsSelected("1");
                        sortAdapter.notifyDataSetChanged();
                        addPad.setVisibility(View.GONE);
                        detailPad.setVisibility(View.VISIBLE);
                        showDetail();
                    }
                    // "#" with no adapter position goes to the first row.
                    countryList.setSelection(0);
                }
                // A new adapter is built for every touch and handed, with the quick-bar views, to
                // the side bar, which displays them.
                firstNameAdapter = new ContactFirstNameAdapter(ContactMainActivity.this, firstNameLetters);
                sideBar.setTextView(context, quickBar, seekOverlay, firstNameLine, firstNameLetters, firstNameList, firstNameAdapter);
                L.infoWithTag("UI_CONTACT", logPrefix + "sideBar letter click end");
            }
        });
        // 侧边字母栏点击跳转到某联系人
        sideBar.setOnClickCharChangedListener(new ContactSideBar.OnClickCharListener()
        {

            @Override
            public void onClickChar(String s)
            {
                // Finds the first contact whose name starts with exactly the tapped character
                // (case-sensitive), skipping unnamed contacts. A hit scrolls to it, selects it on
                // tablets and hides the quick bar; no hit leaves the list unchanged.
                L.infoWithTag("UI_CONTACT", logPrefix + "sideBar char click start");
                // 该字母首次出现的位置
                for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                {
                    ContactBD contact = MailMainActivity.getContactList().get(i);
                    String name = contact.getName();
                    if (TextUtils.isEmpty(name))
                    {
                        continue;
                    }
                    if (s.equals(name.substring(0, 1)))
                    {
                        if (!MailMainActivity.isPhone())
                        {
                            currentContact.setIsSelected("0");
                            currentContact = MailMainActivity.getContactList().get(i);
                            currentContact.setIsSelected("1");
                            sortAdapter.notifyDataSetChanged();
                            addPad.setVisibility(View.GONE);
                            detailPad.setVisibility(View.VISIBLE);
                            showDetail();
                        }
                        countryList.setSelection(i);
                        // The quick bar closes once a character has been chosen.
                        quickBar.setVisibility(View.GONE);
                        break;
                    }
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "sideBar char click end");
            }
        });
    }

    /**
     * 初始化上下文菜单
     */
    private void initContextMenu()
    {
        // Builds the long-press menu once; all its buttons report to onClick, which tells them
        // apart by identity.
        contextDialog = new Dialog(this, R.style.CustomDialog);
        getLayoutInflater();
        contextView = LayoutInflater.from(this)
                .inflate(R.layout.context_menu_layout, null);
        contextTitle = (TextView) contextView.findViewById(R.id.context_menu_title_tv);
        contextSendButton = (Button) contextView.findViewById(R.id.context_menu_send_emails);
        contextGroupButton = (Button) contextView.findViewById(R.id.context_menu_add_to_Group);
        contextExportButton = (Button) contextView.findViewById(R.id.context_menu_export_to_phone);
        contextImportantButton = (Button) contextView.findViewById(R.id.context_menu_add_to_important);
        contextDeleteButton = (Button) contextView.findViewById(R.id.context_menu_delete_relation);
        LinearLayout.LayoutParams contextSendLayout = (LinearLayout.LayoutParams) contextSendButton.getLayoutParams();
        // Example: on a 1080 px wide screen the send button is 864 px wide and centred.
        contextSendLayout.width = (int) (0.8 * MailMainActivity.getSCREEN_WIDTH());
        contextSendLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        contextSendLayout.gravity = Gravity.CENTER;
        contextSendButton.setLayoutParams(contextSendLayout);
        // The five menu buttons share this activity's onClick.
        contextSendButton.setOnClickListener(this);
        contextGroupButton.setOnClickListener(this);
        contextExportButton.setOnClickListener(this);
        contextImportantButton.setOnClickListener(this);
        contextDeleteButton.setOnClickListener(this);
        contextDialog.setContentView(contextView);
    }

    /**
     * 初始化Tab页面添加联系人按钮弹出窗口
     * 
     */
    private void initAddPopup()
    {
        // 初始化自定义PopupWindow
        addPopView = inflater.inflate(R.layout.add_pop, null);
        // Focusable, with a background and outside touch enabled, so a tap outside or the back key
        // closes the popup.
        addPopup = new PopupWindow(addPopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addPopup.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x0);
        // PopupWindow needs a background drawable to close on outside touches; this one is fully
        // transparent.
        addPopup.setBackgroundDrawable(dw);
        addPopup.setOutsideTouchable(true);
        addPopup.setAnimationStyle(R.style.Add_contact_animation);
        // 添加联系人
        addRelationItem = (LinearLayout) addPopView.findViewById(R.id.add_relation);
        addRelationItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "enter add Contact start");
                // Mode 0 makes the add pane start empty and makes saveContact create a new
                // contact.
                addMode = 0;
                // Phones open ContactNewActivity; tablets show the add pane in place.
                if (MailMainActivity.isPhone())
                {
                    refreshOnResume = false;
                    Intent intent = new Intent(context, ContactNewActivity.class);
                    intent.putExtra("from", 0);
                    startActivity(intent);
                    dismissAddPopup();
                }
                else
                {
                    // 弹出添加界面
                    showAddPage();
                    dismissAddPopup();
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "enter add Contact end");
            }
        });
        // 发送邮件
        sendEmailsItem = (LinearLayout) addPopView.findViewById(R.id.send_emails);
        sendEmailsItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "enter send Emails start");
                // Action 0 means the select pane's ok button opens the mail composer with the
                // picked contacts.
                pendingAction = 0;
                if (MailMainActivity.isPhone())
                {
                    refreshOnResume = false;
                    Intent intent = new Intent(context, ContactSelectActivity.class);
                    intent.putExtra("from", 0);
                    context.startActivity(intent);
                    dismissAddPopup();
                }
                else
                {
                    // The order matters: the adapters are rebuilt before the count is set, and
                    // initSelectGridAdapter appends the placeholder, which is why the count
                    // subtracts one.
                    currentContact.setIsSelected("0");
                    mainPad.setVisibility(View.GONE);
                    selectPad.setVisibility(View.VISIBLE);
                    detailPad.setVisibility(View.GONE);
                    addPad.setVisibility(View.GONE);
                    selectContactsPad.setVisibility(View.VISIBLE);
                    // The title and the search icon depend on pendingAction, set above.
                    updateSelectTitle();
                    // 初始化列表
                    initSelectAdapter();
                    // 初始化已选GridView
                    initSelectGridAdapter();
                    // 设置已选联系人个数
                    selectedCountText.setText(getResources().getString(R.string.mail_selected) + (selectedContacts.size() - 1)
                            + getResources().getString(R.string.contact_selected));
                    dismissAddPopup();
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "enter send Emails end");
            }
        });
        // 批量导出
        exportItem = (LinearLayout) addPopView.findViewById(R.id.export_to_phone);
        exportItem.setOnClickListener(new View.OnClickListener()
        {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View arg0)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "enter export contacts start");
                dismissAddPopup();
                // Action 3 means ok exports the picked contacts to the phone's address book; with
                // no contacts a toast is shown instead of the select pane.
                pendingAction = 3;
                if (MailMainActivity.getContactList().size() > 0)
                {
                    L.logWithTag(3, "UI_CONTACT", logPrefix + " getLocalContacts size > 0 ");
                    if (MailMainActivity.isPhone())
                    {
                        // refreshOnResume is cleared as for every child screen, so pushes wait
                        // until this screen returns.
                        refreshOnResume = false;
                        Intent intent = new Intent(context, ContactSelectActivity.class);
                        intent.putExtra("from", 4);
                        context.startActivity(intent);
                    }
                    else
                    {
                        // Tablets start with every contact picked: each one is flagged and added
                        // before the placeholder is appended, so 12 contacts show a count of 12.
                        for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                        {
                            ContactBD contact = MailMainActivity.getContactList().get(i);
                            contact.setIsSelected("1");
                            selectedContacts.add(contact);
                        }
                        mainPad.setVisibility(View.GONE);
                        selectPad.setVisibility(View.VISIBLE);
                        detailPad.setVisibility(View.GONE);
                        addPad.setVisibility(View.GONE);
                        selectContactsPad.setVisibility(View.VISIBLE);
                        updateSelectTitle();
                        // 初始化列表
                        initSelectAdapter();
                        // 初始化已选GridView
                        initSelectGridAdapter();
                        // 设置已选联系人个数
                        selectedCountText.setText(getResources().getString(R.string.mail_selected) + (selectedContacts.size() - 1)
                                + getResources().getString(R.string.contact_selected));
                    }
                }
                else
                {
                    Toast.makeText(context, getResources().getString(R.string.no_contact_at_current), Toast.LENGTH_SHORT)
                            .show();
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "enter export contacts end");
            }
        });
        // 批量删除
        deleteItem = (LinearLayout) addPopView.findViewById(R.id.delete_contact);
        deleteItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "enter delete contacts start");
                // Action 1 means ok deletes the picked contacts through
                // ContactBSImpl.deleteContact.
                pendingAction = 1;
                if (MailMainActivity.isPhone())
                {
                    refreshOnResume = false;
                    Intent intent = new Intent(context, ContactSelectActivity.class);
                    intent.putExtra("from", 1);
                    context.startActivity(intent);
                    dismissAddPopup();
                }
                else
                {
                    currentContact.setIsSelected("0");
                    mainPad.setVisibility(View.GONE);
                    selectPad.setVisibility(View.VISIBLE);
                    detailPad.setVisibility(View.GONE);
                    addPad.setVisibility(View.GONE);
                    selectContactsPad.setVisibility(View.VISIBLE);
                    updateSelectTitle();

                    // 初始化列表
                    initSelectAdapter();
                    // 初始化已选GridView
                    initSelectGridAdapter();
                    // 设置已选联系人个数
                    selectedCountText.setText(getResources().getString(R.string.mail_selected) + (selectedContacts.size() - 1)
                            + getResources().getString(R.string.contact_selected));
                    dismissAddPopup();
                }
                L.infoWithTag("UI_CONTACT", logPrefix + "enter delete contacts end");
            }
        });
        // 加入重要联系人
        importantItem = (LinearLayout) addPopView.findViewById(R.id.add_to_important);
        importantItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                pendingAction = 2;
            }
        });
    }

    /**
     * 
     * 方法作用:初始化设置PopupWindow 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void initSetPopup()
    {
        // Settings popup, configured like the add popup so a tap outside closes it.
        setPopup = new SetPopupWindow(this, inflater, 2);
        ColorDrawable dw = new ColorDrawable(0x0);
        setPopup.setBackgroundDrawable(dw);
        setPopup.setFocusable(true);
        setPopup.setOutsideTouchable(true);
        setPopup.setAnimationStyle(R.style.Set_animation);
    }

    /**
     * 
     * 方法作用:初始化搜索历史筛选窗口 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void initFilterPopup()
    {
        // Builds the search-history filter popup. It gets items and a listener only when the
        // history has more than one entry; otherwise the filter button is hidden. The history is
        // read once, when the search pane is set up.
        filterPopView = inflater.inflate(R.layout.search_history_filter, null);
        ListView popListView = (ListView) filterPopView.findViewById(R.id.pop_listview);
        // 搜索历史多于一条时才可筛选
        if (ContactSearchActivity.getSearchHistory().size() > 1)
        {
            // Row 0 of the history list is treated below as "all results".
            popListView.setAdapter(new ContactPopAdapter(context, ContactSearchActivity.getSearchHistory()));
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    L.infoWithTag("UI_CONTACT", logPrefix + "filter item click start");
                    // State 2 tells mainHandler code 6 to keep the filter bar visible even when a
                    // filtered search is empty.
                    ContactSearchActivity.setSearchState(2);
                    // Row 0 restores the full remote result set; any other row filters by that
                    // history keyword.
                    if (position > 0)
                    {
                        String keyword = ContactSearchActivity.getSearchHistory().get(position).trim();
                        searchAdapter.getFilter()
                                    .filter(keyword);
                    }
                    else
                    {
                        searchHint.setVisibility(View.GONE);
                        searchClear.setVisibility(View.VISIBLE);
                        searchCompanyFooter.setVisibility(View.GONE);
                        searchList.setVisibility(View.VISIBLE);
                        searchProgress.setVisibility(View.GONE);
                        filterLayout.setVisibility(View.VISIBLE);
                        // Replaces the shown results with the full filtered set that
                        // ContactSearchActivity keeps.
                        ContactSearchActivity.getContacts().clear();
                        ContactSearchActivity.getContacts().addAll(ContactSearchActivity.getFilteredContacts());
                        searchAdapter.setContacts(ContactSearchActivity.getContacts());
                        searchAdapter.notifyDataSetChanged();
                        if (ContactSearchActivity.getContacts().size() > 0)
                        {
                            // Fewer than 100 results are labelled as remote contacts, 100 or more
                            // as search history; 40 results show the remote label.
                            if (ContactSearchActivity.getContacts().size() < 100)
                            {
                                categoryText.setText(getResources().getString(R.string.remote_contact));
                            }
                            else
                            {
                                categoryText.setText(getResources().getString(R.string.search_history));
                            }
                            noLocalText.setVisibility(View.GONE);
                            searchList.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noLocalText.setText(getResources().getString(R.string.search_no_remote_contacts));
                            noLocalText.setVisibility(View.VISIBLE);
                            searchList.setVisibility(View.GONE);
                        }
                    }
                    // The popup closes after either kind of choice.
                    dismissFilterPopup();
                    L.infoWithTag("UI_CONTACT", logPrefix + "filter item click end");
                }
            });
        }
        else
        {
            // With one history entry or none there is nothing to filter between.
            filterButton.setVisibility(View.GONE);
        }
        // Sized to its content.
        filterPopup = new PopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        filterPopup.setContentView(filterPopView);
        ColorDrawable dw = new ColorDrawable(0x0);
        filterPopup.setBackgroundDrawable(dw);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setAnimationStyle(R.style.pop_department_animation_phone);
        filterPopup.setOutsideTouchable(true);
        // The phone or tablet animation replaces the style set a few lines above.
        if (MailMainActivity.isPhone())
        {
            filterPopup.setAnimationStyle(R.style.pop_department_animation_phone);
        }
        else
        {
            filterPopup.setAnimationStyle(R.style.pop_department_animation_pad);
        }
    }

    /**
     * 
     * 方法作用:刷新联系人列表 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void refreshContactList()
    {
        // Redraws the main list from the shared contacts: it shows the empty message or the list,
        // regroups the letter sections only when contacts exist, and creates the adapter on the
        // first call. Later calls only notify, since the adapter already holds the same list
        // object.
        boolean isExistLocalContactList = MailMainActivity.getContactList().size() > 0;
        L.logWithTag(3, "UI_CONTACT", logPrefix + "initList start isExistLocalContactList = " + isExistLocalContactList);
        showEmptyState(isExistLocalContactList);
        if (isExistLocalContactList)
        {
            // Sorting and grouping happen before the redraw so section positions match the rows.
            showWorkerWarmPoint();
            if (null == sortAdapter)
            {
                sortAdapter = new ContactSortAdapter(context, MailMainActivity.getContactList(), 0, null);
                countryList.setAdapter(sortAdapter);
            }
            else
            {
                sortAdapter.notifyDataSetChanged();
            }
        }
        else if (null == sortAdapter)
        {
            sortAdapter = new ContactSortAdapter(context, MailMainActivity.getContactList(), 0, null);
            countryList.setAdapter(sortAdapter);
        }
        else
        {
            sortAdapter.notifyDataSetChanged();
        }
        L.logWithTag(3, "UI_CONTACT", logPrefix + "initList end");
    }

    /**
     * 
     * 方法作用:排序联系人并按首字母分组 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void showWorkerWarmPoint()
    {
        // Sorts the shared list in place, then rebuilds all 27 sectionMap buckets, "#" first, each
        // in sorted order. Every bucket scans the whole list, so 200 contacts cost 27 × 200 = 5400
        // checks.
        Collections.sort(MailMainActivity.getContactList(), comparator);
        for (int i = 0; i < sectionLetters.length; i++)
        {
            ArrayList<ContactBD> sectionContact = new ArrayList<ContactBD>();
            fillSection(sectionContact, sectionLetters[i].toUpperCase(Locale.US));
            // Keys are the uppercased sectionLetters entries that the side-bar listeners look up.
            sectionMap.put(sectionLetters[i].toUpperCase(Locale.US), sectionContact);
        }
    }

    /**
     * 
     * 方法作用:分段加载联系人 方法参数: @param sectionContact 方法返回类型： void 方法异常：
     * 
     */
    public void fillSection(ArrayList<ContactBD> sectionContact, String currentSection)
    {
        // Letter sections take the contacts whose trimmed, uppercased pinyin starts with that
        // letter; the "#" section takes those whose first character is not A-Z. Example: pinyin
        // "li si" goes to "L" and "3d studio" to "#".
        if (currentSection.matches("[A-Z]"))
        {
            for (int j = 0; j < MailMainActivity.getContactList().size(); j++)
            {
                ContactBD bd = MailMainActivity.getContactList().get(j);
                String pinyin = bd.getPingyin();
                // Contacts with blank pinyin are logged with their email and name and left out of
                // every bucket.
                if (TextUtils.isEmpty(pinyin.trim()))
                {
                    L.infoWithTag("UI_CONTACT", "ContactMainActivity -> getContactMap pinyin is null or empty 1 email address = "
                            + bd.getEmail() + " name = " + bd.getName());
                }
                else if (currentSection.equals(pinyin.trim()
                        .toUpperCase(Locale.US)
                        .substring(0, 1)))
                {
                    sectionContact.add(bd);
                }
            }
        }
        else
        {
            for (int k = 0; k < MailMainActivity.getContactList().size(); k++)
            {
                ContactBD bd = MailMainActivity.getContactList().get(k);
                String pingyin = bd.getPingyin();
                if (TextUtils.isEmpty(pingyin.trim()))
                {
                    L.infoWithTag("UI_CONTACT", "ContactMainActivity -> getContactMap pinyin is null or empty 2 email address = "
                            + bd.getEmail() + " name = " + bd.getName());
                }
                else if (!pingyin.trim()
                        .toUpperCase(Locale.US)
                        .substring(0, 1)
                        .matches("[A-Z]"))
                {
                    sectionContact.add(bd);
                }
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View arg0)
    {
        // 菜单按钮点击事件
        if (arg0 == setButton)
        {
            // onClick is four separate if-chains: header, search and context menu; select pane;
            // detail pane; add pane. Each view is a distinct object, so one click matches only one
            // branch.
            L.infoWithTag("UI_CONTACT", logPrefix + "setBtn click");
            // measure(0, 0) uses unspecified specs to get the anchor's natural width even before
            // it has been laid out.
            popLocation.measure(0, 0);
            anchorWidth = popLocation.getMeasuredWidth();
            popupWidth = setPopup.measureWidth();
            showSetPopup();
            TrackerSendUtil.getInstance().sendTracker("clickContactSet", "AnyMail", "Click menuBtn in contactList, show menuView", null);
        }
        else if (arg0 == addButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "addBtn click");
            popLocation.measure(0, 0);
            anchorWidth = popLocation.getMeasuredWidth();
            addPopView.measure(0, 0);
            popupWidth = addPopView.getMeasuredWidth();
            showAddPopup();
            TrackerSendUtil.getInstance().sendTracker("clickContactAdd", "AnyMail", "Click addContactBtn in contactList, show addContactView", null);
        }
        else if (arg0 == searchButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "searchBtn click");
            if (MailMainActivity.isPhone())
            {
                refreshOnResume = false;
                // Phones set list mode 1 before starting ContactSearchActivity, so ContactHandler
                // codes 5 and 7 treat the list as in search.
                setListMode(1);
                Intent intent = new Intent();
                intent.setClass(context, ContactSearchActivity.class);
                startActivity(intent);
            }
            else
            {
                searchMode = 0;
                showSearchPage();
            }
            TrackerSendUtil.getInstance().sendTracker("clickContactSearch", "AnyMail", "Click contactSearchBtn in contactList, show contactSearchView", null);
        }
        // 搜索页面返回按钮
        else if (arg0 == searchBack)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "search_back_linear click");
            // From the select pane (mode 1) the search closes back to it with an updated count;
            // from the main list (mode 0) it reselects the first contact and shows its detail.
            if (searchMode == 1)
            {
                // 返回选择页面
                hideSearchPage();
                mainPad.setVisibility(View.GONE);
                selectPad.setVisibility(View.VISIBLE);
                detailPad.setVisibility(View.GONE);
                addPad.setVisibility(View.GONE);
                selectContactsPad.setVisibility(View.VISIBLE);
                // 更新选择列表
                selectSortAdapter.notifyDataSetChanged();
                refreshSelectedCount();
            }
            else if (searchMode == 0)
            {
                // refreshLocalListPad syncs and regroups only when a push has set needSync.
                currentContact.setIsSelected("0");
                // 展示主页面数据
                refreshLocalListPad();
                if (MailMainActivity.getContactList().size() > 0)
                {
                    currentContact = MailMainActivity.getContactList().get(0);
                    currentContact.setIsSelected("1");
                }
                hideSearchPage();
                showDetail();
            }
        }
        else if (arg0 == filterButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "filterBtn click");
            // Same offset rule as the header popups, anchored on the filter button itself.
            filterButton.measure(0, 0);
            anchorWidth = filterButton.getMeasuredWidth();
            filterPopView.measure(0, 0);
            popupWidth = filterPopView.getMeasuredWidth();
            showFilterPopup();
        }
        else if (arg0 == contextGroupButton)
        {
            contextDialog.dismiss();
        }
        else if (arg0 == contextImportantButton)
        {
            contextDialog.dismiss();
        }
        else if (arg0 == contextDeleteButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "context_delete_contact click");
            contextDialog.dismiss();
            // Shows the progress message over the header while the delete runs.
            widget.showMessage(headLayout, 2);
            // The delete runs on a worker thread; code 8 removes currentContact from the list and
            // picks a new one, and code 2 shows the offline toast.
            new Thread()
            {

                @Override
                public void run()
                {
                    // The id is read when the thread runs, after the dialog has closed.
                    String contactId = currentContact.getId();
                    String errorcode = ContactBSImpl.getInstance()
                            .deleteContact(contactId);
                    L.infoWithTag("UI_CONTACT", logPrefix + " Delete Contacts : errorcode = " + errorcode);
                    // The service returns the error code as a string; "0" means success.
                    if (errorcode.equals("0"))
                    {
                        Message msg = new Message();
                        msg.what = 8;
                        contactHandler.sendMessage(msg);
                    }
                    else
                    {
                        contactHandler.sendEmptyMessage(2);
                    }
                }
            }.start();
        }
        else if (arg0 == contextExportButton)
        {
            contextDialog.dismiss();
            L.infoWithTag("UI_CONTACT", logPrefix + "context_export_to_phone click");

            // On Android M or later the contacts permissions are granted at run time. If either is
            // missing, both are requested with code 1, and onRequestPermissionsResult exports once
            // they are granted.
            boolean isAboveM = AppUtil.getInstance().isAndroidMOrLater();
            L.logWithTag(3, "ContactMainActivity-->", "current android version is 23:" + isAboveM);

            if (isAboveM)
            {
                if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                {
                    exportCurrentContact();
                }
                else
                {
                    L.infoWithTag("ContactMainActivity-->", "request contacts permission");
                    // The result arrives in onRequestPermissionsResult with request code 1.
                    requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CONTACTS}, 1);
                }
            }
            else
            {
                // Below Android M the permissions come with installation, so the export starts at
                // once.
                exportCurrentContact();
            }
        }
        else if (arg0 == contextSendButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "context_send_mails click");
            // The composer receives a one-element list under "selectedContacts" with "from" 0, the
            // same extras used by the detail email button and the batch send.
            ArrayList<ContactBD> selected = new ArrayList<ContactBD>();
            selected.add(currentContact);
            Intent mintent = new Intent();
            mintent.setClass(context, WriteMailActivity.class);
            mintent.putExtra("from", 0);
            mintent.putExtra("selectedContacts", selected);
            startActivity(mintent);
            contextDialog.dismiss();
        }
        else if (arg0 == searchCompanyFooter)
        {
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is closed before the
            // remote search replaces the list.
            if (getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 2);
            }
            // 开始远程搜索
            startRemoteSearch();
        }
        else if (arg0 == searchClear)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "search_delete click");
            // Emptying the box fires searchWatcher, which refilters with an empty query.
            searchEdit.setText("");
            searchHint.setVisibility(View.VISIBLE);
            searchClear.setVisibility(View.GONE);
        }
        // 选择列表页面返回按钮
        if (arg0 == selectBack)
        {
            // Cancelling the selection unflags every contact, empties selectedContacts including
            // the placeholder, and returns to the main list with the first contact selected.
            L.infoWithTag("UI_CONTACT", logPrefix + "select_head_back click");
            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
            {
                ContactBD contact = MailMainActivity.getContactList().get(i);
                if (contact.getIsSelected()
                        .equals("1"))
                {
                    // isSelected carries both the selection ticks and the tablet highlight, so all
                    // flags are cleared before the first contact is highlighted again.
                    contact.setIsSelected("0");
                }
            }
            selectedContacts.clear();
            // 展示对应数据
            refreshLocalListPad();
            if (MailMainActivity.getContactList().size() > 0)
            {
                currentContact = MailMainActivity.getContactList().get(0);
                currentContact.setIsSelected("1");
            }
            sortAdapter.notifyDataSetChanged();
            mainPad.setVisibility(View.VISIBLE);
            selectPad.setVisibility(View.GONE);
            detailPad.setVisibility(View.VISIBLE);
            addPad.setVisibility(View.GONE);
            selectContactsPad.setVisibility(View.GONE);
            showDetail();
        }
        else if (arg0 == selectSearchIcon)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "select_head_search click");
            mainPad.setVisibility(View.VISIBLE);
            selectPad.setVisibility(View.GONE);
            if (MailMainActivity.getContactList().size() > 0)
            {
                currentContact = MailMainActivity.getContactList().get(0);
            }
            showDetail();
            // Mode 1 makes a tapped result join the selection and makes back return to the select
            // pane.
            searchMode = 1;
            showSearchPage();
        }
        else if (arg0 == okLayout)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "ok_layout click");
            // More than one element means at least one real pick besides the placeholder.
            if (selectedContacts.size() > 1)
            {
                // 删除联系人
                if (pendingAction == 1)
                {
                    // The progress message is anchored on addToLocalButton here.
                    widget.showMessage(addToLocalButton, 2);
                    new Thread()
                    {

                        @Override
                        public void run()
                        {
                            // Joins the ids of every pick except the trailing placeholder: [A with
                            // id 7, B with id 9, placeholder] becomes "7,9". The field keeps the
                            // string for ContactHandler code 4, which splits it again.
                            selectedIds = "";
                            // 拼接待删除联系人ID
                            for (int i = 0; i < (selectedContacts.size() - 1); i++)
                            {
                                ContactBD contact = selectedContacts.get(i);
                                if (i == 0)
                                {
                                    selectedIds = contact.getId();
                                }
                                else
                                {
                                    selectedIds = selectedIds + "," + contact.getId();
                                }
                            }
                            String result = ContactBSImpl.getInstance()
                                    .deleteContact(selectedIds);
                            L.logWithLevel(3, logPrefix + " Delete Contacts : errorcode = " + result);
                            if (result.equals("0"))
                            {
                                // Code 4 removes the deleted contacts from the list and returns to
                                // the main pane.
                                contactHandler.sendEmptyMessage(4);
                            }
                            else
                            {
                                contactHandler.sendEmptyMessage(2);
                            }
                        }
                    }
                            .start();
                }
                else if (pendingAction == 0)
                {
                    // The composer gets a copy without the placeholder; afterwards the selection
                    // is reset and the tablet returns to the main list showing the first contact.
                    ArrayList<ContactBD> selected = new ArrayList<ContactBD>();
                    selected.addAll(selectedContacts);
                    selected.remove(selected.size() - 1);
                    Intent mintent = new Intent();
                    mintent.setClass(context, WriteMailActivity.class);
                    mintent.putExtra("from", 0);
                    mintent.putExtra("selectedContacts", selected);
                    startActivity(mintent);
                    for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                    {
                        ContactBD contact = MailMainActivity.getContactList().get(i);
                        if (contact.getIsSelected()
                                .equals("1"))
                        {
                            contact.setIsSelected("0");
                        }
                    }
                    // Clearing also drops the placeholder; the next initSelectGridAdapter call
                    // appends a new one.
                    selectedContacts.clear();
                    mainPad.setVisibility(View.VISIBLE);
                    selectPad.setVisibility(View.GONE);
                    detailPad.setVisibility(View.VISIBLE);
                    addPad.setVisibility(View.GONE);
                    selectContactsPad.setVisibility(View.GONE);
                    currentContact = MailMainActivity.getContactList().get(0);
                    showDetail();
                }
                else if (pendingAction == 3)
                {
                    // 删除选择列表中的最后一条记录（List VIEW 选择的空联系人记录）
                    selectedContacts.remove(selectedContacts.size() - 1);
                    // The placeholder has been removed before the worker starts; the worker posts
                    // code 4 for the "exporting" toast, then exportContacts posts 3 or 11 when it
                    // ends.
                    new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mainHandler.sendEmptyMessage(4);
                            // exportContacts runs on this worker thread and reports through
                            // mainHandler.
                            exportContacts(selectedContacts);
                        }
                    }).start();
                }
            }
            else
            {
                Toast.makeText(context, getResources().getString(R.string.no_contact_selected), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // 详情页面编辑联系人按钮
        if (arg0 == detailEdit)
        {
            // Mode 2 makes showAddPage load the current contact into the fields and show the
            // delete button.
            L.infoWithTag("UI_CONTACT", logPrefix + "edit_layout_detail click");
            // 加载编辑页面
            addMode = 2;
            showAddPage();
        }
        else if (arg0 == collectionIcon)
        {
        }
        // 输入号码短信
        else if (arg0 == messageButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "message_img_detail click");
            // callType must be set before callOrMessage, which reads it to choose between the
            // messaging app and the dialer.
            callType = 0;
            callOrMessage(mobilePhone);
        }
        else if (arg0 == callButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "mobile_phone_call_img_detail click");
            callType = 1;
            // Same number as for messages, opened in the dialer instead.
            callOrMessage(mobilePhone);
        }
        else if (arg0 == operationCallButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "business_phone_call_img_detail click");
            // Business and home numbers skip number extraction and open the dialer with the raw
            // text.
            dialNumber(businessPhone);
        }
        else if (arg0 == familyCallButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "home_phone_call_img_detail click");
            dialNumber(homePhone);
        }
        else if (arg0 == emailButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "email_img_detail click");
            // 发送邮件
            ArrayList<ContactBD> selected = new ArrayList<ContactBD>();
            selected.add(currentContact);
            Intent mintent = new Intent();
            mintent.setClass(context, WriteMailActivity.class);
            mintent.putExtra("from", 0);
            mintent.putExtra("selectedContacts", selected);
            startActivity(mintent);
        }
        else if (arg0 == exportPhoneButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "export_pbone_tv_detail click");
            // The export runs off the UI thread; exportContacts reports through mainHandler codes.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    ArrayList<ContactBD> contactList = new ArrayList<ContactBD>();
                    contactList.add(currentContact);
                    exportContacts(contactList);
                }
            }).start();
        }
        else if (arg0 == addToLocalButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "add_to_local_tv_detail click");
            // A contact with neither email nor name is rejected. When ContactUtils.isContactExist
            // reports the email as existing, the user is first asked whether to overwrite;
            // otherwise the contact is added.
            if (TextUtils.isEmpty(currentContact.getEmail())
                    && TextUtils.isEmpty(currentContact.getName()))
            {
                Toast.makeText(context, getResources().getString(R.string.contact_not_legal), Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                if (ContactUtils.getInstance()
                        .isContactExist(currentContact.getEmail()))
                {
                    showCoverDialog();
                }
                else
                {
                    saveContactLocal(false);
                }
            }
        }
        // 添加编辑联系人页面完成按钮
        if (arg0 == finishButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "finish_tv_add click");
            // Closes the keyboard, then saveContact validates and saves.
            if (getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 2);
            }
            // 保存联系人
            saveContact();
        }
        // 添加编辑联系人页面取消按钮
        else if (arg0 == cancelButton)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "cancel_tv_add click");
            if (getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 2);
            }
            // In edit mode, cancel compares each field, untrimmed, with the value captured by
            // showAddPage. No change goes back to the detail; any change first asks whether to
            // save. New mode goes straight back.
            if (addMode == 2)
            {
                // 判断是提示保存对话框还是直接返回详情界面
                if (nameEdit.getText()
                        .toString()
                        .equals(editName)
                        && numberEdit.getText()
                                .toString()
                                .equals(editNumber)
                        && phoneEdit.getText()
                                .toString()
                                .equals(editMobile)
                        && operationEdit.getText()
                                .toString()
                                .equals(editBusiness)
                        && familyEdit.getText()
                                .toString()
                                .equals(editHome)
                        && emailEdit.getText()
                                .toString()
                                .equals(editEmail)
                        && departmentEdit.getText()
                                .toString()
                                .equals(editDepartment)
                        && addressEdit.getText()
                                .toString()
                                .equals(editAddress))
                {
                    // 跳转到详情界面，显示修改前的内容
                    showDetail();
                }
                else
                {
                    // Yes saves through saveContact; no returns to the detail without saving.
                    new AlertDialog.Builder(context).setMessage(R.string.contact_save)
                            .setPositiveButton(getResources().getString(R.string.message_export_yes),
                                    new DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            // saveContact validates again, so an invalid edit
                                            // stays on the add pane with a toast.
                                            saveContact();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.message_export_no),
                                    new DialogInterface.OnClickListener()
                                    {

                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            // 取消页面显示详情
                                            showDetail();
                                        }
                                    })
                            .create()
                            .show();
                }
            }
            else
            {
                // 取消页面显示详情
                showDetail();
            }
        }
        else if (arg0 == nameClear)
        {
            nameEdit.setText("");
            nameClear.setVisibility(View.INVISIBLE);
        }
        else if (arg0 == numberClear)
        {
            numberEdit.setText("");
            numberClear.setVisibility(View.GONE);
        }
        else if (arg0 == phoneClear)
        {
            phoneEdit.setText("");
            phoneClear.setVisibility(View.GONE);
        }
        else if (arg0 == operationClear)
        {
            operationEdit.setText("");
            operationClear.setVisibility(View.GONE);
        }
        else if (arg0 == familyClear)
        {
            familyEdit.setText("");
            familyClear.setVisibility(View.GONE);
        }
        else if (arg0 == emailClear)
        {
            emailEdit.setText("");
            emailClear.setVisibility(View.GONE);
        }
        else if (arg0 == departmentClear)
        {
            departmentEdit.setText("");
            departmentClear.setVisibility(View.GONE);
        }
        else if (arg0 == addressClear)
        {
            addressEdit.setText("");
            addressClear.setVisibility(View.GONE);
        }
        // 添加编辑页面删除联系人
        else if (arg0 == deleteContactButton)
        {
            // Deletes from the edit pane; code 7 removes the contact from the main list or, in
            // search mode, from the results.
            L.infoWithTag("UI_CONTACT", logPrefix + "delete_contact_add click");
            widget.showMessage(headLayout, 2);
            new Thread()
            {

                @Override
                public void run()
                {
                    String result = ContactBSImpl.getInstance()
                            .deleteContact(currentContact.getId());
                    // The reply is trimmed before it is compared with "0".
                    if (result.trim()
                            .equals("0"))
                    {
                        Message msg = new Message();
                        msg.what = 7;
                        contactHandler.sendMessage(msg);
                    }
                    else
                    {
                        contactHandler.sendEmptyMessage(2);
                    }
                }
            }
                    .start();
        }
    }

    /**
     * Exports only currentContact; the context menu calls it when the permissions are present, and
     * onRequestPermissionsResult calls it after they are granted.
     */
    private void exportCurrentContact()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<ContactBD> contactList = new ArrayList<ContactBD>();
                contactList.add(currentContact);
                exportContacts(contactList);
            }
        }).start();
    }

    /**
     * 
     * 方法作用:检查并保存联系人
     * 
     * 方法返回类型： void 方法异常：
     * 
     */
    private void saveContact()
    {
        // Validates in order: name not empty, email not empty, email contains '@'; the first
        // failure shows its toast and stops. Then mode 0 refuses an email that already exists
        // locally, and mode 2 accepts the unchanged email (ignoring case) or any email not in use.
        L.infoWithTag("UI_CONTACT", logPrefix + "save contact start");
        // 获取编辑后联系人信息
        String name = nameEdit.getText()
                .toString()
                .trim();
        // mobile holds the trimmed email field, not a phone number.
        String mobile = emailEdit.getText()
                .toString()
                .trim();
        // 检查邮箱地址是否合法
        String notEmpty = context.getResources()
                .getString(R.string.not_empty);
        String tip1 = context.getResources()
                .getString(R.string.name) + notEmpty;
        String tip2 = context.getResources()
                .getString(R.string.email) + notEmpty;
        String tip3 = context.getResources()
                .getString(R.string.email_form);
        // indexOf gives -1 without '@', so an entry such as "li.example" fails with the
        // email-format toast.
        int index = mobile.indexOf("@");
        if (TextUtils.isEmpty(name))
        {
            Toast.makeText(context, tip1, Toast.LENGTH_SHORT)
                    .show();
        }
        else if (TextUtils.isEmpty(mobile))
        {
            Toast.makeText(context, tip2, Toast.LENGTH_SHORT)
                    .show();
        }
        else if (index < 0)
        {
            Toast.makeText(context, tip3, Toast.LENGTH_SHORT)
                    .show();
        }
        // 新建联系人
        else if (addMode == 0)
        {
            // New contacts may not reuse an email that already exists locally.
            if (ContactUtils.getInstance()
                    .isContactExist(mobile))
            {
                Toast.makeText(context, getResources().getString(R.string.email_address_exist), Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                saveNewContact();
            }
        }
        // 编辑已有联系人
        else if (addMode == 2)
        {
            // Keeping the same address while editing must not count as a duplicate of the contact
            // itself.
            if (contactEmail.trim()
                    .equalsIgnoreCase(mobile))
            {
                saveEditedContact();
            }
            else if (ContactUtils.getInstance()
                    .isContactExist(mobile))
            {
                Toast.makeText(context, getResources().getString(R.string.email_address_exist), Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                saveEditedContact();
            }
        }
        L.infoWithTag("UI_CONTACT", logPrefix + "save contact start");
    }

    /**
     * 
     * 方法作用:发短信或打电话 方法参数: @param phoneNumber 方法返回类型： void 方法异常：
     * 
     */
    public void callOrMessage(String phoneNumber)
    {
        // Uses the number directly only when extraction finds exactly one number equal to the
        // whole string; otherwise it shows the chooser with every extracted number plus the raw
        // text last. Example: "13800000000" is used at once; "13800000000 ext 5" lists
        // "13800000000" and the raw text; "010-1234" finds none and lists only the raw text. The
        // argument must not be null.
        if (!TextUtils.isEmpty(phoneNumber.trim()))
        {
            phoneNumbers.clear();
            // 获取号码列表
            ArrayList<String> tmp = extractPhoneNumbers(phoneNumber);
            if (tmp.size() == 1)
            {
                // 电话号码为单一标准格式
                if (phoneNumber.equals(tmp.get(0)))
                {
                    // 发短信
                    if (callType == 0)
                    {
                        // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the
                        // number; when no app handles it, a toast is shown.
                        Uri uri = Uri.parse("smsto:" + phoneNumber);
                        Intent mintent = new Intent(Intent.ACTION_SENDTO, uri);
                        try
                        {
                            context.startActivity(mintent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(context, "Can Not Send Message", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        catch (Exception e3)
                        {
                            // Other failures are only logged.
                            L.logWithLevel(1, "UI_CONTACT" + logPrefix + "failed to Send Message");
                        }
                    }
                    // 打电话
                    else if (callType == 1)
                    {
                        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        try
                        {
                            context.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(context, "Can Not Call", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        catch (Exception e)
                        {
                            L.logWithLevel(1, "UI_CONTACT" + logPrefix + "failed to call");
                        }
                    }
                    // Returning here skips the chooser dialog below.
                    return;
                }
                // 不是，传到对话框显示
                else
                {
                    // Extracted numbers come first and the raw text last, so the original string
                    // can still be picked.
                    phoneNumbers.addAll(tmp);
                    phoneNumbers.add(phoneNumber);
                }
            }
            else
            {
                phoneNumbers.addAll(tmp);
                phoneNumbers.add(phoneNumber);
            }
            // Each string is shown in the phone_number view of call_phone_list_layout.
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context,
                    R.layout.call_phone_list_layout,
                    R.id.phone_number,
                    phoneNumbers);
            phoneList.setAdapter(listAdapter);
            phoneDialog.show();
        }
    }

    /**
     * 
     * 方法作用:初始化Call对话框 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void initCallDialog()
    {
        // 创建对话框
        phoneDialog = new Dialog(context, R.style.CustomDialog);
        getLayoutInflater();
        // The dialog is built once from call_dialog_layout; callOrMessage only swaps the list
        // adapter before showing it.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.call_dialog_layout, null);
        TextView title = (TextView) view.findViewById(R.id.call_dialog_title_tv);
        phoneList = (ListView) view.findViewById(R.id.call_dialog_phone_listview);
        LinearLayout.LayoutParams contextSendLayout = (LinearLayout.LayoutParams) title.getLayoutParams();
        // The title is sized to 80% of the screen width, as in the context menu.
        contextSendLayout.width = (int) (0.8 * MailMainActivity.getSCREEN_WIDTH());
        contextSendLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        contextSendLayout.gravity = Gravity.CENTER;
        title.setLayoutParams(contextSendLayout);
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position indexes phoneNumbers, the same list the adapter was built
                // from.
                phoneDialog.dismiss();
                // 短信
                if (callType == 0)
                {
                    Uri uri = Uri.parse("smsto:" + phoneNumbers.get(position));
                    Intent mintent = new Intent(Intent.ACTION_SENDTO, uri);
                    try
                    {
                        context.startActivity(mintent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(context, "Can Not Send Message", Toast.LENGTH_SHORT)
                                .show();
                    }
                    catch (Exception e3)
                    {
                        L.logWithLevel(1, "UI_CONTACT" + logPrefix + "failed to Send Message");
                    }
                }
                // 打电话
                else if (callType == 1)
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumbers.get(position)));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(context, "Can Not Call", Toast.LENGTH_SHORT)
                                .show();
                    }
                    catch (Exception e)
                    {
                        L.logWithLevel(1, "UI_CONTACT" + logPrefix + "failed to call");
                    }
                }
            }
        });
        phoneDialog.setContentView(view);
    }

    /**
     * 
     * 方法作用:从字符串中解析号码并组成集合
     * 
     * 方法参数: @param originNumber 方法返回类型： ArrayList<String> 方法异常：
     * 
     */
    public ArrayList<String> extractPhoneNumbers(String originNumber)
    {
        // Matches a "1" followed by ten digits and then a non-digit or the end. A match that ends
        // in a non-digit is 12 characters long and loses that character. Example:
        // "13800000000,13900000000" gives "13800000000," (cut to 11) and "13900000000".
        Pattern pattern = Pattern.compile("1(\\d{10})(\\D|$)");
        ArrayList<String> numbers = new ArrayList<String>();
        Matcher m = pattern.matcher(originNumber);
        while (m.find())
        {
            // group() is the whole match, including the trailing separator when there is one.
            numbers.add(m.group());
        }
        if (numbers.size() >= 1)
        {
            for (int i = 0; i < numbers.size(); i++)
            {
                String temp = numbers.get(i);
                int length = temp.length();
                // 过滤掉11位电话中的最后一位特殊字符
                if (length > 11)
                {
                    // Drops that separator, keeping the 11 digits.
                    temp = temp.substring(0, length - 1);
                    numbers.set(i, temp);
                }
            }
        }
        return numbers;
    }

    /**
     * 
     * 方法作用:打电话 方法返回类型： void 方法异常：
     * 
     */
    public void dialNumber(String phoneNumber)
    {
        // Blank numbers are only logged; otherwise the dialer opens with the number, and any
        // failure to start it is logged.
        if (TextUtils.isEmpty(phoneNumber.trim()))
        {
            L.logWithLevel(1, "UI_CONTACT" + logPrefix + "phoneNumber is empty ");
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            try
            {
                context.startActivity(intent);
            }
            catch (Exception e)
            {
                L.logWithLevel(1, "UI_CONTACT" + logPrefix + "failed to call ");
            }
        }
    }

    /**
     * 
     * 方法作用:切换到搜索界面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void showSearchPage()
    {
        // 搜索模式
        setListMode(1);
        // 加载数据至搜索列表
        ContactSearchActivity.getContacts().clear();
        // Opens the tablet search pane: list mode 1, results reset to a copy of all local contacts
        // so the local filter narrows them, header widgets in their empty-query state, and a fresh
        // adapter.
        searchList.setVisibility(View.VISIBLE);
        searchHint.setVisibility(View.VISIBLE);
        searchClear.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        searchCompanyFooter.setVisibility(View.GONE);
        noLocalText.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        // The search list has its own highlight, so the main selection is cleared.
        currentContact.setIsSelected("0");
        ContactSearchActivity.getContacts().addAll(MailMainActivity.getContactList());
        searchAdapter = new ContactSortAdapter(context, ContactSearchActivity.getContacts(), 0, mainHandler);
        // 远程搜索item
        if (searchList.getFooterViewsCount() == 0)
        {
            // The footer is added once; the count check keeps a reopened pane from adding a second
            // copy.
            searchList.addFooterView(searchCompanyFooter);
        }
        searchCompanyFooter.setVisibility(View.GONE);
        // setAdapter comes after addFooterView, which older Android versions require for a
        // ListView footer.
        searchList.setAdapter(searchAdapter);
        mainPad.setVisibility(View.GONE);
        searchPad.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        // Shows the keyboard 500 ms later from a Timer thread, after the focus request has taken
        // effect.
        new Timer().schedule(new TimerTask()
        {

            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
            }
        }, 500);
    }

    private void hideSearchPage()
    {
        // Closes the search pane: keyboard hidden, list mode 0, query cleared (which fires
        // searchWatcher), main list redrawn and shown.
        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 2);
        }
        setListMode(0);
        // Clearing the box also resets the hint and clear button through searchWatcher.
        searchEdit.setText("");
        searchPad.setVisibility(View.GONE);
        // 更新本地数据列表
        sortAdapter.notifyDataSetChanged();
        mainPad.setVisibility(View.VISIBLE);
    }

    /**
     * 
     * 方法作用:显示添加Popup 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void showAddPopup()
    {
        // Toggles: a second tap on the add button closes the open popup.
        if (!addPopup.isShowing())
        {
            addPopup.showAsDropDown(popLocation, anchorWidth - popupWidth, 0);
        }
        else
        {
            dismissAddPopup();
        }
    }

    /**
     * 
     * 方法作用:隐藏添加Popup 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void dismissAddPopup()
    {
        // Does nothing when the popup is already closed, so the menu item listeners can call it
        // unconditionally.
        if (addPopup.isShowing())
        {
            addPopup.dismiss();
        }
    }

    /**
     * 
     * 方法作用:打开Set Popup 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void showSetPopup()
    {
        // Toggles like the add popup, anchored at the same location.
        if (!setPopup.isShowing())
        {
            setPopup.showAsDropDown(popLocation, anchorWidth - popupWidth, 0);
        }
        else
        {
            dismissSetPopup();
        }
    }

    /**
     * 
     * 方法作用:隐藏Set Popup 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void dismissSetPopup()
    {
        if (setPopup.isShowing())
        {
            setPopup.dismiss();
        }
    }

    /**
     * 
     * 方法作用:显示过滤窗口 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void showFilterPopup()
    {
        // Drops below the filter button with the offset measured in onClick.
        if (!filterPopup.isShowing())
        {
            filterPopup.showAsDropDown(filterButton, anchorWidth - popupWidth, 0);
        }
        else
        {
            dismissFilterPopup();
        }
    }

    /**
     * 
     * 方法作用:隐藏过滤窗口 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void dismissFilterPopup()
    {
        if (filterPopup.isShowing())
        {
            filterPopup.dismiss();
        }
    }

    /**
     * Tab text colours, set once by initMainPage; both currently come from R.color.text_color.
     */
    private static int selectedColor;

    private static int normalColor;

    /**
     * Colours the tab named by currentTab; values outside 0-2 change nothing.
     */
    public void updateTabColors()
    {
        switch (currentTab)
        {
            case 0:
                contactTab.setTextColor(selectedColor);
                groupTab.setTextColor(normalColor);
                frequentTab.setTextColor(normalColor);
                break;
            case 1:
                groupTab.setTextColor(selectedColor);
                contactTab.setTextColor(normalColor);
                frequentTab.setTextColor(normalColor);
                break;
            case 2:
                frequentTab.setTextColor(selectedColor);
                contactTab.setTextColor(normalColor);
                groupTab.setTextColor(normalColor);
                break;
            default:
                break;
        }
    }

    /**
     * 
     * 方法作用:初始化搜索页面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    @SuppressWarnings("unchecked")
    public void initSearchPage()
    {
        // 设置远程搜索历史公司列表
        ContactSearchActivity.setSearchHistory((ArrayList<String>) ContactBSImpl.getInstance().getDepartments()
                .clone());
        // 获取控件
        searchBack = (LinearLayout) searchPad.findViewById(R.id.search_back);
        // The search history was seeded just above with a shallow clone of ContactBSImpl's
        // department list, so adding or removing history entries leaves that list unchanged.
        searchEdit = (EditText) searchPad.findViewById(R.id.searchText);
        searchClear = (LinearLayout) searchPad.findViewById(R.id.search_clear_img);
        // filterButton must be found before initFilterPopup runs below, since that method may hide
        // it.
        filterButton = (LinearLayout) searchPad.findViewById(R.id.filter);
        categoryText = (TextView) searchPad.findViewById(R.id.relation_category);
        searchList = (ListView) searchPad.findViewById(R.id.search_contact_listview);
        searchProgress = (ProgressBar) searchPad.findViewById(R.id.search_wait_progress_bar);
        noLocalText = (TextView) searchPad.findViewById(R.id.search_no_local_contacts);
        // 初始化过滤窗口
        initFilterPopup();
        // 页面点击事件
        searchBack.setOnClickListener(this);
        searchClear.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        // 搜索框输入监听
        searchEdit.addTextChangedListener(searchWatcher);
        // Enter starts a remote search after hiding the keyboard. Returning false keeps the key's
        // default handling; Enter arrives as both a down and an up event, and startRemoteSearch
        // ignores the second one while its spinner is showing.
        searchEdit.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    L.infoWithTag("UI_CONTACT", logPrefix + "search remote contact start");
                    if (getCurrentFocus() != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(), 2);
                    }
                    // 开始远程搜索
                    startRemoteSearch();
                }
                return false;
            }
        });
        // 设置点击事件
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The footer sits after the last result, so a position equal to the result count
                // is the footer row, which this listener ignores.
                L.infoWithTag("UI_CONTACT", logPrefix + "searchContactListView item clik start");
                if (!(ContactSearchActivity.getContacts().size() == position))
                {
                    currentContact.setIsSelected("0");
                    // Reads from ContactSearchActivity's shared result list, which searchAdapter
                    // shows.
                    currentContact = ContactSearchActivity.getContacts().get(position);
                    currentContact.setIsSelected("1");
                    // From the select pane, the result joins the selection at the front, keeping
                    // the placeholder last.
                    if (searchMode == 1)
                    {
                        // 设置已选列表
                        selectedContacts.add(0, currentContact);
                        // 如果是本地联系人，则设置本地数据列表选中状态，便于取消时更新本地数据列表
                        if (currentContact.getType()
                                .equals("0"))
                        {
                            // For a local result, the matching main-list entry is flagged by
                            // email, so the select list shows it ticked and cancelling clears it.
                            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                            {
                                ContactBD contact = MailMainActivity.getContactList().get(i);
                                if (contact.getEmail()
                                        .trim()
                                        .equals(currentContact.getEmail()
                                                .trim()))
                                {
                                    // Only the first contact with that email is flagged.
                                    contact.setIsSelected("1");
                                    break;
                                }
                            }
                        }
                        // 展示选择页面
                        hideSearchPage();
                        mainPad.setVisibility(View.GONE);
                        selectPad.setVisibility(View.VISIBLE);
                        detailPad.setVisibility(View.GONE);
                        addPad.setVisibility(View.GONE);
                        selectContactsPad.setVisibility(View.VISIBLE);
                        selectSortAdapter.notifyDataSetChanged();
                        // 设置已选联系人个数
                        refreshSelectedCount();
                    }
                    else if (searchMode == 0)
                    {
                        // From the main list, a result only shows its detail beside the search
                        // pane.
                        searchAdapter.notifyDataSetChanged();
                        addPad.setVisibility(View.GONE);
                        detailPad.setVisibility(View.VISIBLE);
                        showDetail();
                    }
                }
            }
        });
    }

    /**
     * 
     * 方法作用:初始化选择页面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void initSelectPage()
    {
        // The list is created here and keeps its identity; other code clears it instead of
        // replacing it, so the grid adapter stays bound to it.
        selectedContacts = new ArrayList<ContactBD>();
        // 查找View
        findSelectViews();
        // 设置监听器
        bindSelectListeners();
    }

    /**
     * 
     * 方法作用:查找View 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void findSelectViews()
    {
        // Looks up the select pane's views in the activity layout.
        selectBack = (LinearLayout) findViewById(R.id.select_contact_back);
        selectTitle = (TextView) findViewById(R.id.select_contact_title);
        selectSearchIcon = (LinearLayout) findViewById(R.id.select_search_icon);
        selectSideBar = (ContactSideBar) findViewById(R.id.sidebar);
        selectQuickBar = (LinearLayout) findViewById(R.id.quick_bar_layout);
        selectSeekOverlay = (TextView) findViewById(R.id.contact_seek_overlay);
        selectFirstNameLine = findViewById(R.id.firstname_line);
        selectFirstNameList = (ListView) findViewById(R.id.firstname_listview);
        selectCountryList = (ListView) findViewById(R.id.country_lvcountry);
        selectBottom = findViewById(R.id.select_bottom);
        // The bottom bar of the select layout starts hidden.
        selectBottom.setVisibility(View.GONE);
    }

    /**
     * 
     * 方法作用:绑定监听器 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void bindSelectListeners()
    {
        // 返回
        selectBack.setOnClickListener(this);
        // 搜索
        selectSearchIcon.setOnClickListener(this);
        // 列表点击
        selectCountryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping toggles the contact. A selected one is unflagged, and the first pick
                // with the same email is removed (the scan skips the placeholder); an unselected
                // one is flagged and added at the front. A contact with an empty email is
                // unflagged but stays in selectedContacts.
                L.infoWithTag("UI_CONTACT", logPrefix + "selectRelationListView item clik start");
                // 获取当前条目对象
                ContactBD contact = MailMainActivity.getContactList().get(position);
                // 如果该条目之前已被选中，则取消选中并从已选列表移除
                if (!contact.getIsSelected()
                        .equals("0"))
                {
                    // 取消该条目选择状态
                    contact.setIsSelected("0");
                    // 取出选中条目邮箱地址，供下文比较
                    String destAddress = contact.getEmail();
                    // 删除已选列表中对应条目
                    for (int i = 0; i < selectedContacts.size() - 1; i++)
                    {
                        if (!TextUtils.isEmpty(destAddress))
                        {
                            ContactBD current = selectedContacts.get(i);
                            if (current.getEmail()
                                    .equals(destAddress))
                            {
                                selectedContacts.remove(i);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    contact.setIsSelected("1");
                    // Adding at index 0 keeps the placeholder at the end.
                    selectedContacts.add(0, contact);
                }
                // 更新已选联系人布局
                refreshSelectedCount();
            }
        });
        // listview字母栏
        selectSideBar.setOnTouchingLetterChangedListener(new ContactSideBar.OnTouchingLetterChangedListener()
        {

            @Override
            public void onLetterTouched(String s)
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "selectSideBar letter clik start");
                // Works like the main side bar, but collects every distinct first character under
                // the letter, with no limit of five.
                selectFirstNames.clear();
                selectFirstNameList.setVisibility(View.GONE);
                // Same bucket lookup as the main side bar; the letter must be "#" or A-Z.
                List<ContactBD> currentSortList = sectionMap.get(s.trim()
                        .toUpperCase(Locale.US));
                String firstName = "";
                for (int k = 0; k < currentSortList.size(); k++)
                {
                    String name = currentSortList.get(k)
                            .getName()
                            .trim();
                    if (!TextUtils.isEmpty(name))
                    {
                        firstName = name.substring(0, 1);
                    }
                    else
                    {
                        String email = currentSortList.get(k)
                                .getEmail()
                                .trim();
                        if (!TextUtils.isEmpty(email))
                        {
                            firstName = email.substring(0, 1);
                        }
                    }
                    if (!selectFirstNames.contains(firstName))
                    {
                        selectFirstNames.add(firstName);
                    }
                }
                // 该字母首次出现的位置
                int position = selectSortAdapter.getPositionForSection(s.charAt(0));
                if (position != -1)
                {
                    selectCountryList.setSelection(position);
                    // On tablets the detail pane follows the jump; the highlight flags are not
                    // changed here.
                    if (!MailMainActivity.isPhone())
                    {
                        currentContact = MailMainActivity.getContactList().get(position);
                        addPad.setVisibility(View.GONE);
                        detailPad.setVisibility(View.VISIBLE);
                        showDetail();
                    }
                }
                else if (s.trim()
                        .equals("#"))
                {
                    selectCountryList.setSelection(0);
                    if (!MailMainActivity.isPhone())
                    {
                        currentContact = MailMainActivity.getContactList().get(0);
                        addPad.setVisibility(View.GONE);
                        detailPad.setVisibility(View.VISIBLE);
                        showDetail();
                    }
                }
                // A new adapter over selectFirstNames is handed to the select side bar for
                // display.
                selectFirstNameAdapter = new ContactFirstNameAdapter(ContactMainActivity.this, selectFirstNames);
                selectSideBar.setTextView(context,
                        selectQuickBar,
                        selectSeekOverlay,
                        selectFirstNameLine,
                        selectFirstNames,
                        selectFirstNameList,
                        selectFirstNameAdapter);
            }
        });
        // 侧边栏点击跳转
        selectSideBar.setOnClickCharChangedListener(new ContactSideBar.OnClickCharListener()
        {

            @Override
            public void onClickChar(String s)
            {
                // Same search as the main side bar's character listener, but it only scrolls.
                L.infoWithTag("UI_CONTACT", logPrefix + "selectSideBar char clik start");
                // 该字母首次出现的位置
                for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                {
                    ContactBD contact = MailMainActivity.getContactList().get(i);
                    String name = contact.getName();
                    if (TextUtils.isEmpty(name))
                    {
                        continue;
                    }
                    if (s.equals(name.substring(0, 1)))
                    {
                        selectCountryList.setSelection(i);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 
     * 方法作用:刷新已选联系人布局
     * 
     * 方法返回类型： void 方法异常：
     * 
     */
    private void refreshSelectedCount()
    {
        // Count example: [B, A, placeholder] shows 2.
        selectSortAdapter.notifyDataSetChanged();
        // 更新已选GridView
        selectedGridAdapter.notifyDataSetChanged();
        // 设置已选联系人个数
        selectedCountText.setText(getResources().getString(R.string.mail_selected) + (selectedContacts.size() - 1)
                + getResources().getString(R.string.contact_selected));
    }

    /**
     * 
     * 方法作用:初始化选择列表适配器 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void initSelectAdapter()
    {
        // Built over the same shared list as sortAdapter, so flags set in this pane show in the
        // main list until they are reset.
        selectSortAdapter = new ContactSortAdapter(context, MailMainActivity.getContactList(), 1, null);
        selectCountryList.setAdapter(selectSortAdapter);
    }

    /**
     * 
     * 方法作用:初始化已选GridView列表 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void initSelectGridAdapter()
    {
        // Appends the blank placeholder that the counts, the id loop and the grid's last cell
        // treat as not picked; the grid adapter holds this same list object.
        selectedContacts.add(new ContactBD());
        selectedGridAdapter = new ContactGridViewAdapter(context, selectedContacts);
        selectedGrid.setAdapter(selectedGridAdapter);
    }

    /**
     * 
     * 方法作用:根据待执行操作设置选择页面标题
     * 
     * 方法返回类型： void 方法异常：
     * 
     */
    private void updateSelectTitle()
    {
        // The select-pane search icon appears only for sending mail; the other actions hide it.
        if (pendingAction == 0)
        {
            selectTitle.setText(getResources().getString(R.string.send_email_by_group));
            selectSearchIcon.setVisibility(View.VISIBLE);
        }
        else if (pendingAction == 2)
        {
            selectTitle.setText(getResources().getString(R.string.add_to_important));
            selectSearchIcon.setVisibility(View.GONE);
        }
        else if (pendingAction == 1)
        {
            selectTitle.setText(getResources().getString(R.string.delete_relation));
            selectSearchIcon.setVisibility(View.GONE);
        }
        else if (pendingAction == 3)
        {
            selectTitle.setText(getResources().getString(R.string.export));
            selectSearchIcon.setVisibility(View.GONE);
        }
    }

    /* 详情页面相关 */
    /**
     * 
     * 方法作用:初始化详情页面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void initDetailPage()
    {
        // 查找View
        findDetailViews();
        // 设置监听器
        bindDetailListeners();
        // 展示当前联系人详情
        showDetail();
    }

    /**
     * 
     * 方法作用:查找控件 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void findDetailViews()
    {
        // 头布局
        detailBack = (LinearLayout) findViewById(R.id.contact_detail_back);
        // Detail views are found by id in the whole activity layout.
        detailEdit = (LinearLayout) findViewById(R.id.contact_detail_edit);
        headImage = (ImageView) findViewById(R.id.relation_info_head_img);
        headImageNo = (ImageView) findViewById(R.id.relation_info_head_img_no);
        firstNameText = (TextView) findViewById(R.id.relation_info_first_name);
        // 图标
        collectionIcon = (ImageView) findViewById(R.id.relation_info_collection);
        remoteIcon = (ImageView) findViewById(R.id.relation_info_remote_contact);
        // 信息卡片
        messageButton = (LinearLayout) findViewById(R.id.relation_info_phone_message);
        callButton = (LinearLayout) findViewById(R.id.relation_info_phone_call);
        operationCallButton = (LinearLayout) findViewById(R.id.relation_info_operation_call);
        familyCallButton = (LinearLayout) findViewById(R.id.relation_info_family_call);
        emailButton = (LinearLayout) findViewById(R.id.relation_info_email_email);
        // 姓名、电话
        nameIdText = (TextView) findViewById(R.id.relation_info_name_id);
        phoneText = (TextView) findViewById(R.id.relation_info_phone);
        phoneLayout = findViewById(R.id.relation_info_phone_layout);
        phoneDivider = findViewById(R.id.relation_info_phone_layout_divider);
        operationText = (TextView) findViewById(R.id.relation_info_operation);
        operationLayout = findViewById(R.id.relation_info_operation_layout);
        operationDivider = findViewById(R.id.relation_info_operation_layout_divider);
        familyPhoneText = (TextView) findViewById(R.id.relation_info_family_phone);
        familyLayout = findViewById(R.id.relation_info_family_layout);
        familyDivider = findViewById(R.id.relation_info_family_layout_divider);
        // 邮箱
        emailText = (TextView) findViewById(R.id.relation_info_email);
        emailLayout = findViewById(R.id.relation_info_email_layout);
        emailDivider = findViewById(R.id.relation_info_email_layout_divider);
        // 部门
        departmentText = (TextView) findViewById(R.id.relation_info_department);
        departmentLayout = findViewById(R.id.relation_info_department_layout);
        departmentDivider = findViewById(R.id.relation_info_department_layout_divider);
        // 地址
        addressText = (TextView) findViewById(R.id.relation_info_address);
        addressLayout = findViewById(R.id.relation_info_address_layout);
        // 电话本按钮
        exportPhoneButton = (Button) findViewById(R.id.relation_info_export_pbone);
        // 添加至本地按钮
        addToLocalButton = (Button) findViewById(R.id.relation_info_add_to_localcontact);
    }

    /**
     * 
     * 方法作用:绑定事件 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void bindDetailListeners()
    {
        // 初始化打电话对话框
        initCallDialog();
        // 编辑按钮
        detailEdit.setOnClickListener(this);
        collectionIcon.setOnClickListener(this);
        // 信息卡片
        messageButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        operationCallButton.setOnClickListener(this);
        familyCallButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        // 电话簿
        exportPhoneButton.setOnClickListener(this);
        // 添加至本地通讯录
        addToLocalButton.setOnClickListener(this);
    }

    /**
     * 
     * 方法作用:展示联系人详情信息 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void showDetail()
    {
        // Makes the detail pane visible and fills it from currentContact. Head: an icon key loads
        // the bitmap from ParseJsonUtil's cache or from HeadImageUtil and caches it. Without a
        // bitmap, a contact with neither name nor email gets the round default head, and any other
        // contact gets a coloured initial from showDefaultHead.
        selectContactsPad.setVisibility(View.GONE);
        addPad.setVisibility(View.GONE);
        detailPad.setVisibility(View.VISIBLE);
        detailBack.setVisibility(View.GONE);
        // 头像
        String iconKey = currentContact.getIcon();
        if (!TextUtils.isEmpty(iconKey))
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + " head_key is not null");
            // The cache is keyed by the icon string itself.
            Bitmap bitmap = ParseJsonUtil.getCache()
                    .get(iconKey);
            if (bitmap == null)
            {
                bitmap = HeadImageUtil.getInstance()
                        .getHeadBitmap(iconKey);
                ParseJsonUtil.getCache()
                        .put(iconKey, bitmap);
            }
            if (bitmap == null)
            {
                if (TextUtils.isEmpty(currentContact.getName()) && TextUtils.isEmpty(currentContact.getEmail()))
                {
                    L.logWithTag(3, "UI_CONTACT", logPrefix + " the name and email is null");
                    Bitmap circleBitmap = HeadImageUtil.getInstance()
                            .toCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
                    headImage.setImageBitmap(circleBitmap);
                    headImage.setVisibility(View.VISIBLE);
                    headImageNo.setVisibility(View.GONE);
                    firstNameText.setVisibility(View.GONE);
                }
                else
                {
                    showDefaultHead();
                }
            }
            else
            {
                L.logWithTag(3, "UI_CONTACT", logPrefix + " the icon get successful");
                Bitmap circleBitmap = HeadImageUtil.getInstance()
                        .toCircleBitmap(bitmap);
                headImage.setImageBitmap(circleBitmap);
                headImage.setVisibility(View.VISIBLE);
                headImageNo.setVisibility(View.GONE);
                firstNameText.setVisibility(View.GONE);
            }
        }
        else if (TextUtils.isEmpty(currentContact.getName()) && TextUtils.isEmpty(currentContact.getEmail()))
        {
            Bitmap circleBitmap = HeadImageUtil.getInstance()
                    .toCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
            headImage.setImageBitmap(circleBitmap);
            headImage.setVisibility(View.VISIBLE);
            headImageNo.setVisibility(View.GONE);
            firstNameText.setVisibility(View.GONE);
        }
        else
        {
            showDefaultHead();
        }
        // 获取当前联系人信息
        contactType = currentContact.getType();
        // These getters are trimmed without null checks, so every contact shown here needs
        // non-null strings in these fields.
        contactName = currentContact.getName();
        contactNumber = currentContact.getNumber();
        mobilePhone = currentContact.getMobilePhone()
                .trim();
        businessPhone = currentContact.getBusinessPhone()
                .trim();
        homePhone = currentContact.getHomePhone()
                .trim();
        contactEmail = currentContact.getEmail()
                .trim();
        contactDepartment = currentContact.getDepartment()
                .trim();
        contactAddress = currentContact.getAddress()
                .trim();
        // 姓名为空使用邮箱地址
        if (TextUtils.isEmpty(contactName.trim()))
        {
            // Example: with no name, an email whose part before '@' is "ann" shows as "ann"; an
            // email without '@' is shown whole.
            if (!TextUtils.isEmpty(contactEmail))
            {
                if (contactEmail.indexOf("@") < 0)
                {
                    contactName = contactEmail;
                }
                else if (contactEmail.indexOf("@") >= 0)
                {
                    contactName = contactEmail.substring(0, contactEmail.indexOf("@"));
                }
            }
        }
        // 显示名称
        String filterNumber = ContactUtils.getInstance()
                .filterDigitString(contactNumber);
        // The name and the digits ContactUtils filters from the contact number, two spaces apart.
        nameIdText.setText(contactName + "  " + filterNumber);

        // Type "0" marks a local contact, which can be edited; other types show the remote icon
        // and offer "add to local".
        if (contactType.equals("0"))
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + "contact is local contact");
            // 本地联系人
            remoteIcon.setVisibility(View.GONE);
            detailEdit.setVisibility(View.VISIBLE);
            addToLocalButton.setVisibility(View.GONE);
        }
        else
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + "contact is not local contact");
            // 远程联系人
            remoteIcon.setVisibility(View.VISIBLE);
            detailEdit.setVisibility(View.GONE);
            addToLocalButton.setVisibility(View.VISIBLE);
        }
        // 设置信息卡片
        // 显示号码
        if (!TextUtils.isEmpty(mobilePhone))
        {
            phoneText.setText(mobilePhone);
            phoneLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            phoneLayout.setVisibility(View.GONE);
        }
        // phoneDivider appears with the business row, but is hidden again below when the mobile
        // row is missing.
        if (!TextUtils.isEmpty(businessPhone))
        {
            operationText.setText(businessPhone);
            operationLayout.setVisibility(View.VISIBLE);
            phoneDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            operationLayout.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mobilePhone))
        {
            phoneDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(homePhone))
        {
            familyPhoneText.setText(homePhone);
            familyLayout.setVisibility(View.VISIBLE);
            operationDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            familyLayout.setVisibility(View.GONE);
            operationDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(businessPhone))
        {
            // With neither mobile nor business, nothing sits above the home row, so its divider is
            // hidden.
            operationDivider.setVisibility(View.GONE);
        }
        // 邮箱信息
        if (!TextUtils.isEmpty(contactEmail))
        {
            emailText.setText(contactEmail);
            emailLayout.setVisibility(View.VISIBLE);
            familyDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            emailLayout.setVisibility(View.GONE);
            familyDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(businessPhone) && TextUtils.isEmpty(homePhone))
        {
            familyDivider.setVisibility(View.GONE);
        }
        // 部门信息
        if (!TextUtils.isEmpty(contactDepartment))
        {
            departmentText.setText(contactDepartment);
            departmentLayout.setVisibility(View.VISIBLE);
            emailDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            departmentLayout.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(businessPhone) && TextUtils.isEmpty(homePhone) && TextUtils.isEmpty(contactEmail))
        {
            emailDivider.setVisibility(View.GONE);
        }
        // 地址信息
        if (!TextUtils.isEmpty(contactAddress))
        {
            addressText.setText(contactAddress);
            addressLayout.setVisibility(View.VISIBLE);
            departmentDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            addressLayout.setVisibility(View.GONE);
            departmentDivider.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(businessPhone) && TextUtils.isEmpty(homePhone) && TextUtils.isEmpty(contactEmail)
                && TextUtils.isEmpty(contactDepartment))
        {
            departmentDivider.setVisibility(View.GONE);
        }
    }

    /*
     * 添加编辑联系人页面相关
     */
    /**
     * 
     * 方法作用:初始化添加联系人页面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void initAddPage()
    {
        // 查找控件
        findAddViews();
        // 绑定监听器
        bindAddListeners();
    }

    /**
     * 
     * 方法作用:查找控件 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void findAddViews()
    {
        // Add-pane views are found by id in the whole activity layout.
        addTitle = (TextView) findViewById(R.id.new_ralation_title);
        cancelButton = (LinearLayout) findViewById(R.id.new_relation_cancel);
        finishButton = (LinearLayout) findViewById(R.id.new_relation_finish);
        addHeadImage = (ImageView) findViewById(R.id.relation_add_head_img);
        addHeadNo = (ImageView) findViewById(R.id.relation_add_head_img_no);
        addFirstNameText = (TextView) findViewById(R.id.relation_add_first_name);
        nameEdit = (EditText) findViewById(R.id.relation_add_name);
        numberEdit = (EditText) findViewById(R.id.relation_add_number);
        phoneEdit = (EditText) findViewById(R.id.relation_add_phone);
        operationEdit = (EditText) findViewById(R.id.relation_add_operation);
        familyEdit = (EditText) findViewById(R.id.relation_add_family_phone);
        emailEdit = (EditText) findViewById(R.id.relation_add_email);
        departmentEdit = (EditText) findViewById(R.id.relation_add_department);
        addressEdit = (EditText) findViewById(R.id.relation_add_address);
        nameClear = (LinearLayout) findViewById(R.id.relation_add_name_clear_img_layout);
        numberClear = (LinearLayout) findViewById(R.id.relation_add_number_clear_img_layout);
        phoneClear = (LinearLayout) findViewById(R.id.relation_add_phone_clear_img_layout);
        operationClear = (LinearLayout) findViewById(R.id.relation_add_operation_clear_img_layout);
        familyClear = (LinearLayout) findViewById(R.id.relation_add_family_clear_img_layout);
        emailClear = (LinearLayout) findViewById(R.id.relation_add_email_clear_img_layout);
        departmentClear = (LinearLayout) findViewById(R.id.relation_add_department_clear_img_layout);
        addressClear = (LinearLayout) findViewById(R.id.relation_add_address_clear_img_layout);
        // 删除按钮
        deleteContactButton = (Button) findViewById(R.id.delete_contact);
    }

    /**
     * 
     * 方法作用:绑定监听器 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    private void bindAddListeners()
    {
        // 页面点击事件
        finishButton.setOnClickListener(this);
        // All eight fields share editWatcher, so any edit refreshes every clear button.
        cancelButton.setOnClickListener(this);
        nameEdit.addTextChangedListener(editWatcher);
        numberEdit.addTextChangedListener(editWatcher);
        phoneEdit.addTextChangedListener(editWatcher);
        operationEdit.addTextChangedListener(editWatcher);
        familyEdit.addTextChangedListener(editWatcher);
        emailEdit.addTextChangedListener(editWatcher);
        departmentEdit.addTextChangedListener(editWatcher);
        addressEdit.addTextChangedListener(editWatcher);
        nameClear.setOnClickListener(this);
        numberClear.setOnClickListener(this);
        phoneClear.setOnClickListener(this);
        operationClear.setOnClickListener(this);
        familyClear.setOnClickListener(this);
        emailClear.setOnClickListener(this);
        departmentClear.setOnClickListener(this);
        addressClear.setOnClickListener(this);
        // 删除按钮点击事件
        deleteContactButton.setOnClickListener(this);
    }

    /**
     * 
     * 方法作用:初始化已选联系人页面 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void initSelectedPage()
    {
        initSelectGridPage();
    }

    /**
     * 
     * 方法作用:初始化群组列表和已选列表布局 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void initSelectGridPage()
    {
        // 查找控件
        okLayout = findViewById(R.id.selected_contacts_ok_layout);
        selectedCountText = (TextView) findViewById(R.id.selected_contacts_numbers_tv);
        selectedGrid = (ContactGridView) findViewById(R.id.selected_contacts_gridview);
        // 绑定事件
        okLayout.setOnClickListener(this);
        // 初始化已选布局
        selectedCountText.setText(getResources().getString(R.string.mail_selected) + "(" + 0 + ")");
        // 设置GridView列数
        // GridView宽度为3/5屏幕宽度，头像宽度45dp
        int numColumns = (int) (MailMainActivity.getSCREEN_WIDTH() * 3 / 5.0f / (45.0f * MailMainActivity.getSCREEN_DENSITY()));
        // Columns fit 45 dp heads into three fifths of the screen: 1080 px at density 3 gives 648
        // / 135 = 4.8, truncated to 4.
        selectedGrid.setNumColumns(numColumns);
        // 已选头像点击删除事件
        selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // The last cell is the placeholder and does nothing. Any other cell removes that
                // pick and unflags the first selected list contact with the same email.
                L.infoWithTag("UI_CONTACT", logPrefix + "mGridView item click");
                // 最后一项为空占位，不做处理
                if (!(position == selectedContacts.size() - 1))
                {
                    ContactBD contact = selectedContacts.get(position);
                    for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                    {
                        ContactBD listContact = MailMainActivity.getContactList().get(i);
                        if (listContact.getEmail()
                                .equals(contact.getEmail())
                                && listContact.getIsSelected()
                                        .equals("1"))
                        {
                            listContact.setIsSelected("0");
                            break;
                        }
                    }
                    selectedContacts.remove(position);
                    refreshSelectedCount();
                }
            }
        });
    }

    /**
     * 
     * 方法作用:展示添加页面 方法返回类型： void 方法异常：
     * 
     */
    private void showAddPage()
    {
        // Opens the add pane. New mode clears every field and shows the default head. Edit mode
        // captures the current contact's values for the cancel comparison and for
        // saveEditedContact, picks a head the same way showDetail does, then fills the fields.
        detailPad.setVisibility(View.GONE);
        addPad.setVisibility(View.VISIBLE);
        // 新建模式
        Bitmap circleBitmap;
        if (addMode == 0)
        {
            addTitle.setText(getResources().getString(R.string.new_relation));
            // Deleting makes no sense for a contact that does not exist yet, so the button is
            // hidden.
            deleteContactButton.setVisibility(View.GONE);
            // 清除原内容
            nameEdit.setText("");
            numberEdit.setText("");
            phoneEdit.setText("");
            operationEdit.setText("");
            familyEdit.setText("");
            emailEdit.setText("");
            departmentEdit.setText("");
            addressEdit.setText("");
            // 默认头像
            circleBitmap = HeadImageUtil.getInstance()
                    .toCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
            addHeadImage.setImageBitmap(circleBitmap);
            addHeadImage.setVisibility(View.VISIBLE);
            addHeadNo.setVisibility(View.GONE);
        }
        // 编辑模式
        else if (addMode == 2)
        {
            addTitle.setText(getResources().getString(R.string.edit_relation));
            deleteContactButton.setVisibility(View.VISIBLE);
            // 取出原内容
            editingId = currentContact.getId();
            // The captured values are untrimmed, matching what the fields will hold, so the cancel
            // comparison sees no change until the user edits.
            editName = currentContact.getName();
            editNumber = currentContact.getNumber();
            editMobile = currentContact.getMobilePhone();
            editBusiness = currentContact.getBusinessPhone();
            editHome = currentContact.getHomePhone();
            editEmail = currentContact.getEmail();
            editDepartment = currentContact.getDepartment();
            editAddress = currentContact.getAddress();
            editIcon = currentContact.getIcon();
            // 设置头像
            if (!TextUtils.isEmpty(editIcon))
            {
                // Same cache-then-load lookup as showDetail, keyed by the icon string.
                Bitmap bitmap = ParseJsonUtil.getCache()
                        .get(editIcon);
                if (bitmap == null)
                {
                    bitmap = HeadImageUtil.getInstance()
                            .getHeadBitmap(editIcon);
                    ParseJsonUtil.getCache()
                            .put(editIcon, bitmap);
                }
                if (bitmap == null)
                {
                    // 邮箱、姓名为空
                    if (TextUtils.isEmpty(currentContact.getName()) && TextUtils.isEmpty(currentContact.getEmail()))
                    {
                        circleBitmap = HeadImageUtil.getInstance()
                                .toCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
                        addHeadImage.setImageBitmap(circleBitmap);
                        addHeadImage.setVisibility(View.VISIBLE);
                        addHeadNo.setVisibility(View.GONE);
                        addFirstNameText.setVisibility(View.GONE);
                    }
                    // 有姓名或者邮箱
                    else
                    {
                        showEditHead();
                    }
                }
                // 自制头像图片
                else
                {
                    circleBitmap = HeadImageUtil.getInstance()
                            .toHeadBitmap(bitmap);
                    addHeadImage.setImageBitmap(circleBitmap);
                    addHeadImage.setVisibility(View.VISIBLE);
                    addHeadNo.setVisibility(View.GONE);
                    addFirstNameText.setVisibility(View.GONE);
                }
            }
            else
            {
                // 邮箱、姓名为空
                if (TextUtils.isEmpty(currentContact.getName()) && TextUtils.isEmpty(currentContact.getEmail()))
                {
                    circleBitmap = HeadImageUtil.getInstance()
                            .toHeadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head));
                    addHeadImage.setImageBitmap(circleBitmap);
                    addHeadImage.setVisibility(View.VISIBLE);
                    addHeadNo.setVisibility(View.GONE);
                    addFirstNameText.setVisibility(View.GONE);
                }
                else
                {
                    showEditHead();
                }
            }
            // 显示用内容
            nameEdit.setText(editName);
            numberEdit.setText(editNumber);
            phoneEdit.setText(editMobile);
            operationEdit.setText(editBusiness);
            familyEdit.setText(editHome);
            emailEdit.setText(editEmail);
            departmentEdit.setText(editDepartment);
            addressEdit.setText(editAddress);
            updateAddButtons();
        }
    }

    /**
     * 
     * 方法作用:根据输入内容确定删除内容按钮可见性 方法参数: 方法返回类型： void 方法异常：
     * 
     */
    public void updateAddButtons()
    {
        // Shows each clear button only when its field has text; an empty phone field hides
        // phoneClear.
        boolean isValueExist;
        isValueExist = nameEdit.getText()
                .toString()
                .length() > 0;
        nameClear.setVisibility(getVisibility(isValueExist));
        isValueExist = numberEdit.getText()
                .toString()
                .length() > 0;
        numberClear.setVisibility(getVisibility(isValueExist));
        isValueExist = phoneEdit.getText()
                .toString()
                .length() > 0;
        phoneClear.setVisibility(getVisibility(isValueExist));
        isValueExist = operationEdit.getText()
                .toString()
                .length() > 0;
        operationClear.setVisibility(getVisibility(isValueExist));
        isValueExist = familyEdit.getText()
                .toString()
                .length() > 0;
        familyClear.setVisibility(getVisibility(isValueExist));
        isValueExist = emailEdit.getText()
                .toString()
                .length() > 0;
        emailClear.setVisibility(getVisibility(isValueExist));
        isValueExist = departmentEdit.getText()
                .toString()
                .length() > 0;
        departmentClear.setVisibility(getVisibility(isValueExist));
        isValueExist = addressEdit.getText()
                .toString()
                .length() > 0;
        addressClear.setVisibility(getVisibility(isValueExist));
    }

    /**
     * Maps true to VISIBLE and false to GONE, not INVISIBLE.
     */
    private int getVisibility(boolean isVisibility)
    {
        return isVisibility ? View.VISIBLE : View.GONE;
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume()
    {
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onResume() start");
        Resources contactResource = getResources();
        Configuration contactConfig = contactResource.getConfiguration();
        // Sets the font scale to 1.0 in this activity's resources, so the system font-size setting
        // does not change this screen's layout.
        contactConfig.fontScale = 1.0f;
        contactResource.updateConfiguration(contactConfig, contactResource.getDisplayMetrics());
        // 首次进入不刷新
        if (!firstResume)
        {
            // The first resume skips this block because onCreate has just started the load. Phones
            // sync if a push set needSync, redraw, and allow push refreshes again; tablets refresh
            // only while the main pane is visible.
            if (MailMainActivity.isPhone())
            {
                syncAndRefresh();
                refreshOnResume = true;
                sortAdapter.notifyDataSetChanged();
            }
            else if (mainPad.getVisibility() == View.VISIBLE)
            {
                refreshLocalListPad();
                sortAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            firstResume = false;
        }
        // super.onResume runs last, after the refresh.
        super.onResume();
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onResume() end");
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the side bar's letter overlay and cancels its scheduled hide.
        sideBar.hideHandler.sendEmptyMessage(0);
        sideBar.cancelHide();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity in list mode 0 and closes the search pane in mode 1; in any
        // other mode it is consumed with no action. Other keys get the default handling.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            L.infoWithTag("UI_CONTACT", logPrefix + "key back");
            if (listMode == 0)
            {
                finish();
            }
            // 搜索页面返回
            else if (listMode == 1)
            {
                // 展示对应数据
                refreshLocalListPad();
                // Picks up a pending push sync before the main list is shown again.
                hideSearchPage();
            }
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Loads local contacts off the UI thread: onPreExecute shows the spinner, doInBackground
     * queries type "0" contacts from ContactBSImpl, and onPostExecute fills the shared list, then
     * starts a sync when push is off.
     */
    class ContactListAsyncTask extends AsyncTask<Void, Void, List<ContactBD>>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ContactBD> doInBackground(Void... params)
        {
            L.logWithTag(3, "UI_CONTACT", logPrefix + "ContactListAsyncTask doInBackground start");
            SearchBD searchBD = new SearchBD();
            // Type "0" is the same value that showDetail treats as a local contact.
            searchBD.setType("0");
            ListBD listBD = ContactBSImpl.getInstance()
                    .getLocalContacts(searchBD);
            ArrayList<ContactBD> contactBDList = new ArrayList<ContactBD>();
            // Copies the first count items; the count comes from ListBD rather than from
            // items.size().
            int count = listBD.getCount();
            List items = listBD.getItems();
            for (int i = 0; i < count; i++)
            {
                // Items come untyped from ListBD and are cast to ContactBD.
                ContactBD contactBD = (ContactBD) items.get(i);
                contactBDList.add(contactBD);
            }
            L.logWithTag(3, "UI_CONTACT", logPrefix + "ContactListAsyncTask doInBackground end");
            return contactBDList;
        }

        @Override
        protected void onPostExecute(final List<ContactBD> contacts)
        {
            super.onPostExecute(contacts);
            // The push setting is read on the UI thread once the load has finished.
            String pushTag = SettingsBSImpl.getInstance()
                    .getCommonSettings()
                    .getIsPushEnable();
            L.logWithTag(3, "UI_CONTACT", logPrefix + "ContactListAsyncTask onPostExecute start isPushEnable = " + pushTag);
            progressBar.setVisibility(View.GONE);
            // Clears and refills the shared list in place, keeping its identity, so sortAdapter
            // and every other holder of the list see the new contents.
            MailMainActivity.getContactList()
                    .clear();
            MailMainActivity.getContactList()
                    .addAll(contacts);
            refreshContactList();
            // 推送未开启时主动同步联系人
            if (pushTag.equals("0"))
            {
                // With push disabled ("0"), contacts are synced here; on errorCode "0",
                // mainHandler code 10 reloads and regroups.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        L.logWithTag(3, "UI_CONTACT", logPrefix + "syncLocalContact start ");
                        String bdJson = ContactBSImpl.getInstance()
                                .syncLocalContacts();
                        Gson gson = new Gson();
                        // Parses the sync reply into BasicBD for its error code.
                        BasicBD bdObject = gson.fromJson(bdJson, BasicBD.class);
                        String errorCode = bdObject.getErrorCode();
                        L.infoWithTag("UI_CONTACT", logPrefix + "syncLocalContact end  errorCode  = " + errorCode);
                        if (errorCode.equals("0"))
                        {
                            mainHandler.sendEmptyMessage(10);
                        }
                    }
                }).start();
            }
            L.logWithTag(3, "UI_CONTACT", logPrefix + "onPostExecute end");
        }
    }

    /**
     * True shows the side bar, pager and list; false hides them and shows the empty message.
     */
    private void showEmptyState(boolean fillContactsLayout)
    {
        if (fillContactsLayout)
        {
            noContactText.setVisibility(View.GONE);
            sideBar.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            countryList.setVisibility(View.VISIBLE);
        }
        else
        {
            noContactText.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            countryList.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on worker threads. Each contact gets its display name written into its name field
     * before export. A contact with an empty display name posts code 7 and is skipped; a failed
     * export posts 11 and stops; code 3 is posted only when the final element is exported.
     * Example: exporting [A, B] shows one success toast; a failure on A shows the failure toast
     * and B is never tried.
     */
    public void exportContacts(List<ContactBD> exportList)
    {
        L.infoWithTag("UI_CONTACT", logPrefix + "exportContactToPhone start");
        // 批量导入到系统通讯录
        ContactExport contactExport = ContactExport.getInstance(getApplicationContext());
        for (int i = 0; i < exportList.size(); i++)
        {
            ContactBD bd = exportList.get(i);
            // 设置联系人名称
            String displayName = ContactUtils.getInstance().getContactDisplayName(bd);
            // Changes the contact object itself, so a contact taken from the shared list keeps the
            // new name.
            bd.setName(displayName);
            // 姓名，电话号码，邮箱都为空
            if (TextUtils.isEmpty(displayName))
            {
                L.infoWithTag("UI_CONTACT", logPrefix + "mail, phone and name are all empty");
                mainHandler.sendEmptyMessage(7);
            }
            else
            {
                boolean exportFlag = contactExport.exportContact(bd);
                if (!exportFlag)
                {
                    mainHandler.sendEmptyMessage(11);
                    // Stops at the first failure; the remaining contacts are not exported.
                    return;
                }
                // The success code goes out only after the final element.
                if (i == (exportList.size() - 1))
                {
                    mainHandler.sendEmptyMessage(3);
                }
            }
        }
        L.infoWithTag("UI_CONTACT", logPrefix + "exportContactToPhone end");
    }

    /**
     * Code 0 handler: adds currentContact, which the worker set to the new contact, re-sorts and
     * regroups, then selects whichever contact now sorts first.
     */
    public void onContactAdded()
    {
        widget.hideMessage();
        MailMainActivity.getContactList()
                .add(currentContact);
        // 更新本地列表
        refreshContactList();
        currentContact = MailMainActivity.getContactList()
                .get(0);
        // That first contact gets the tablet highlight before its detail is shown.
        currentContact.setIsSelected("1");
        showDetail();
    }

    /**
     * Code 1 handler: replaces the local contact with the same email by the overwritten
     * currentContact, then re-sorts.
     */
    public void onContactMerged()
    {
        widget.hideMessage();
        MailMainActivity.getContactList()
                .remove(existingContact);
        currentContact.setIsSelected("0");
        MailMainActivity.getContactList()
                .add(currentContact);
        refreshContactList();
    }

    /**
     * Picks a coloured head for contacts without a picture. The colour depends only on the name
     * and is cached by name in headBgCache, then mapped from the list-sized drawable to the
     * detail-sized one; ids that match no case fall back to detail_head_bg_one. The initial is the
     * first character of the trimmed name, or else of the trimmed email, or else blank.
     */
    public void showDefaultHead()
    {
        if (headBgCache.containsKey(currentContact.getName()))
        {
            // Equal names share a cache entry and so share a colour.
            headColorIndex = headBgCache.get(currentContact.getName()).intValue();
        }
        else
        {
            headColorIndex = HeadImageUtil.getInstance()
                    .getHeadBackground(currentContact.getName());
            headBgCache.put(currentContact.getName(),
                    HeadImageUtil.getInstance()
                            .getHeadBackground(currentContact.getName()));
        }
        switch (headColorIndex)
        {
            case R.drawable.main_head_bg_two:
                headBgRes = R.drawable.detail_head_bg_two;
                break;
            case R.drawable.main_head_bg_three:
                headBgRes = R.drawable.detail_head_bg_three;
                break;
            case R.drawable.main_head_bg_four:
                headBgRes = R.drawable.detail_head_bg_four;
                break;
            case R.drawable.main_head_bg_five:
                headBgRes = R.drawable.detail_head_bg_five;
                break;
            case R.drawable.main_head_bg_six:
                headBgRes = R.drawable.detail_head_bg_six;
                break;
            case R.drawable.main_head_bg_seven:
                headBgRes = R.drawable.detail_head_bg_seven;
                break;
            case R.drawable.main_head_bg_eight:
                headBgRes = R.drawable.detail_head_bg_eight;
                break;
            case R.drawable.main_head_bg_nine:
                headBgRes = R.drawable.detail_head_bg_nine;
                break;
            case R.drawable.main_head_bg_ten:
                headBgRes = R.drawable.detail_head_bg_ten;
                break;
            default:
                headBgRes = R.drawable.detail_head_bg_one;
                break;
        }
        headImage.setVisibility(View.GONE);
        headImageNo.setImageResource(headBgRes);
        headImageNo.setVisibility(View.VISIBLE);
        // The initial keeps its case here; showEditHead uppercases it.
        if (!TextUtils.isEmpty(currentContact.getName()
                .trim()))
        {
            firstNameText.setText(currentContact.getName()
                    .trim()
                    .substring(0, 1));
        }
        else if (!TextUtils.isEmpty(currentContact.getEmail()
                .trim()))
        {
            firstNameText.setText(currentContact.getEmail()
                    .trim()
                    .substring(0, 1));
        }
        else
        {
            firstNameText.setText("");
        }
        firstNameText.setVisibility(View.VISIBLE);
    }

    /**
     * Uses headBgRes from the last showDefaultHead call, or the not_head image if there has been
     * none yet; the initial is uppercased.
     */
    public void showEditHead()
    {
        if (headBgRes != -1)
        {
            addHeadImage.setImageResource(headBgRes);
            addHeadImage.setVisibility(View.VISIBLE);
            addHeadNo.setVisibility(View.GONE);
        }
        else
        {
            addHeadImage.setVisibility(View.GONE);
            addHeadNo.setImageResource(R.drawable.not_head);
            addHeadNo.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(editName.trim()))
        {
            addFirstNameText.setText(editName.trim()
                    .substring(0, 1)
                    .toUpperCase(Locale.US));
        }
        else if (!TextUtils.isEmpty(editEmail.trim()))
        {
            addFirstNameText.setText(editEmail.trim()
                    .substring(0, 1)
                    .toUpperCase(Locale.US));
        }
        else
        {
            addFirstNameText.setText("");
        }
        addFirstNameText.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the add pane's values to the list entry with editingId after copying its old fields
     * into backupContact. The save itself runs on a worker only for a local contact (contactType
     * "0"). Code 5 re-sorts and redraws; any errorCode other than "0", or an unreadable reply,
     * restores the old values and posts code 6.
     */
    public void saveEditedContact()
    {
        widget.showMessage(headLayout, 2);
        // 用来保存联系人原字段内容，以便更新失败时恢复
        backupContact = new ContactBD();
        // 用来保存修改的联系人
        updatedContact = new ContactBD();
        // 遍历本地联系人列表
        for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
        {
            // After the loop this points at the matched list element, so the setters below edit
            // the shared list directly.
            updatedContact = MailMainActivity.getContactList().get(i);
            // 取出原始联系人
            if (updatedContact.getId()
                    .equals(editingId))
            {
                // 保存当前联系人
                backupContact.setId(updatedContact.getId());
                backupContact.setNumber(updatedContact.getNumber());
                backupContact.setName(updatedContact.getName());
                backupContact.setClientDisplayName(updatedContact.getClientDisplayName());
                backupContact.setPingyin(updatedContact.getPingyin());
                backupContact.setMobilePhone(updatedContact.getMobilePhone());
                backupContact.setBusinessPhone(updatedContact.getBusinessPhone());
                backupContact.setHomePhone(updatedContact.getHomePhone());
                backupContact.setEmail(updatedContact.getEmail());
                backupContact.setDepartment(updatedContact.getDepartment());
                backupContact.setAddress(updatedContact.getAddress());
                backupContact.setIcon(updatedContact.getIcon());
                backupContact.setType(updatedContact.getType());
                break;
            }
        }
        // 将修改保存到当前联系人对象
        updatedContact.setNumber(numberEdit.getText()
                .toString());
        updatedContact.setName(nameEdit.getText()
                .toString());
        updatedContact.setClientDisplayName(nameEdit.getText()
                .toString());
        // Pinyin is recomputed from the new name so sorting and letter grouping follow the edit.
        updatedContact.setPingyin(PinYinUtil.getInstance()
                .toPinyin(nameEdit.getText()
                        .toString()));
        updatedContact.setMobilePhone(phoneEdit.getText()
                .toString());
        updatedContact.setBusinessPhone(operationEdit.getText()
                .toString());
        updatedContact.setHomePhone(familyEdit.getText()
                .toString());
        updatedContact.setEmail(emailEdit.getText()
                .toString());
        updatedContact.setDepartment(departmentEdit.getText()
                .toString());
        updatedContact.setAddress(addressEdit.getText()
                .toString());
        // The icon key captured by showAddPage is kept.
        updatedContact.setIcon(editIcon);
        // 本地联系人保存修改后联系人信息
        if (contactType.equals("0"))
        {
            // The server call runs off the UI thread; results come back as ContactHandler codes.
            new Thread()
            {

                @Override
                public void run()
                {
                    String result = ContactBSImpl.getInstance()
                            .editContact(updatedContact);
                    try
                    {
                        // The reply is JSON with an errorCode string; "0" means success.
                        JSONObject json = new JSONObject(result);
                        String errorcode = json.getString("errorCode")
                                .trim();
                        L.infoWithTag("UI_CONTACT", logPrefix + " Edit Contacts : errorcode = " + errorcode);
                        // On failure, the entry with editingId gets the backed-up values back
                        // before code 6 shows the toast.
                        if (!errorcode.equals("0"))
                        {
                            // 更新失败，还原编辑前数据
                            for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                            {
                                currentContact = MailMainActivity.getContactList().get(i);
                                // 查找到原始联系人
                                if (editingId.equals(currentContact.getId()))
                                {
                                    // 还原联系人原先的设定
                                    currentContact.setNumber(backupContact.getNumber());
                                    currentContact.setName(backupContact.getName());
                                    currentContact.setClientDisplayName(backupContact.getClientDisplayName());
                                    currentContact.setPingyin(backupContact.getPingyin());
                                    currentContact.setMobilePhone(backupContact.getMobilePhone());
                                    currentContact.setBusinessPhone(backupContact.getBusinessPhone());
                                    currentContact.setHomePhone(backupContact.getHomePhone());
                                    currentContact.setEmail(backupContact.getEmail());
                                    currentContact.setDepartment(backupContact.getDepartment());
                                    currentContact.setAddress(backupContact.getAddress());
                                    currentContact.setIcon(backupContact.getIcon());
                                    break;
                                }
                            }
                            contactHandler.sendEmptyMessage(6);
                            return;
                        }
                        // Assigned on the worker thread; the handler then reads it on the UI
                        // thread.
                        currentContact = updatedContact;
                        // 更新成功,更新联系人列表
                        contactHandler.sendEmptyMessage(5);
                    }
                    catch (JSONException e)
                    {
                        L.logWithLevel(1, "UI_CONTACT" + logPrefix + "JSONException happended");
                        contactHandler.sendEmptyMessage(6);
                    }
                }
            }
                    .start();
        }
    }

    /**
     * Builds a local contact (type "0") from the fields and adds it on a worker. On errorCode "0"
     * the reply's id is set on it and it becomes currentContact before code 0; otherwise, or when
     * the reply is not valid JSON, code 2 shows the offline toast.
     */
    public void saveNewContact()
    {
        widget.showMessage(headLayout, 2);
        // 用来保存新建的联系人
        newContact = new ContactBD();
        newContact.setNumber(numberEdit.getText()
                .toString());
        newContact.setName(nameEdit.getText()
                .toString());
        newContact.setClientDisplayName(nameEdit.getText()
                .toString());
        newContact.setPingyin(PinYinUtil.getInstance()
                .toPinyin(nameEdit.getText()
                        .toString()));
        newContact.setMobilePhone(phoneEdit.getText()
                .toString());
        newContact.setBusinessPhone(operationEdit.getText()
                .toString());
        newContact.setHomePhone(familyEdit.getText()
                .toString());
        newContact.setEmail(emailEdit.getText()
                .toString());
        newContact.setDepartment(departmentEdit.getText()
                .toString());
        newContact.setAddress(addressEdit.getText()
                .toString());
        newContact.setIcon(editIcon);
        // Type "0" marks the new contact as local, so its detail allows editing.
        newContact.setType("0");
        new Thread()
        {

            @Override
            public void run()
            {
                String result = ContactBSImpl.getInstance()
                        .addContact(newContact);
                try
                {
                    JSONObject json = new JSONObject(result);
                    String errorcode = json.getString("errorCode")
                            .trim();
                    L.infoWithTag("UI_CONTACT", logPrefix + " Add Contacts : errorcode = " + errorcode);
                    if (errorcode.equals("0"))
                    {
                        String contactId = json.getString("id")
                                .trim();
                        newContact.setId(contactId);
                        // The old contact's highlight is cleared before the new one replaces it.
                        currentContact.setIsSelected("0");
                        currentContact = newContact;
                        contactHandler.sendEmptyMessage(0);
                    }
                    else
                    {
                        contactHandler.sendEmptyMessage(2);
                    }
                }
                catch (JSONException e)
                {
                    L.logWithLevel(1, "UI_CONTACT" + logPrefix + "JSONException happened");
                    contactHandler.sendEmptyMessage(2);
                }
            }
        }
                .start();
    }

    /**
     * Asks whether to overwrite the local contact with the same email; yes calls
     * saveContactLocal(true), no only closes the dialog.
     */
    public void showCoverDialog()
    {
        widget.setOnButtonClickedListener(new OnButtonClickedListener()
        {

            @Override
            public void onButtonClicked(int which)
            {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    widget.hideButtonDialog();
                }
                else if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    widget.hideButtonDialog();
                    saveContactLocal(true);
                }
            }
        });
        widget.buildButtonDialog("", getString(R.string.cover_contact), getString(R.string.message_export_no), "",
                getString(R.string.message_export_yes));
        widget.showButtonDialog();

    }

    /**
     * 增加名片到本地通讯录
     * 
     * @param isCover 是否覆盖已存在的同邮箱联系人
     */
    public void saveContactLocal(final boolean isCover)
    {
        // Saves a contact whose type is not "0" into local contacts on a worker. Its type is set
        // to "0" for the save and put back on failure. With isCover it takes the id of the local
        // contact with the same email and edits that one, then posts code 1; otherwise it adds a
        // new contact, takes the returned id and posts code 0.
        widget.showMessage(addToLocalButton, 2);
        // 添加联系人
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // Kept so that a failed save can restore the contact's original type.
                String type = currentContact.getType();
                // 设置clientDisplayName为要保存的名称
                String clientDisplayName = ContactUtils.getInstance()
                        .getContactDisplayName(currentContact);
                currentContact.setClientDisplayName(clientDisplayName);
                // 设置当前联系人类型为0，用于标志保存联系人功能
                currentContact.setType("0");
                String result;
                if (isCover)
                {
                    existingContact = ContactUtils.getInstance()
                            .findContactByEmail(currentContact.getEmail());
                    // Taking the existing contact's id makes editContact overwrite it instead of
                    // creating a second contact with the same email.
                    currentContact.setId(existingContact.getId());
                    result = ContactBSImpl.getInstance()
                            .editContact(currentContact);
                }
                else
                {
                    result = ContactBSImpl.getInstance()
                            .addContact(currentContact);
                }
                try
                {
                    JSONObject json = new JSONObject(result);
                    String errorcode = json.getString("errorCode")
                            .trim();
                    L.infoWithTag("UI_CONTACT", logPrefix + " Add Contacts : errorcode = " + errorcode);
                    if (errorcode.equals("0"))
                    {
                        // 更新联系人列表
                        if (isCover)
                        {
                            contactHandler.sendEmptyMessage(1);
                        }
                        else
                        {
                            // 更新联系人列表
                            String contactId = json.getString("id")
                                    .trim();
                            currentContact.setId(contactId);
                            currentContact.setIsSelected("0");
                            contactHandler.sendEmptyMessage(0);
                        }
                    }
                    else
                    {
                        // Restores the type so the detail pane still treats the contact as not
                        // local.
                        currentContact.setType(type);
                        contactHandler.sendEmptyMessage(2);
                    }
                }
                catch (JSONException e)
                {
                    L.logWithLevel(1, "UI_CONTACT" + logPrefix + "JSONException happened");
                    currentContact.setType(type);
                    contactHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Phone refresh: starts a sync only when a push set needSync, clearing the flag so one push
     * gives one sync, then redraws with the current data at once; a successful sync redraws again
     * through code 1001.
     */
    public void syncAndRefresh()
    {
        if (needSync)
        {
            new Thread(new SyncLocalContactRunnable(contactHandler)).start();
            needSync = false;
        }
        refreshContactList();
    }

    /**
     * Tablet refresh: acts only when needSync is set, starting a sync and regrouping the current
     * data; the synced data arrive later through code 1001.
     */
    private void refreshLocalListPad()
    {
        L.logWithTag(3, "UI_CONTACT", logPrefix + "refreshLocalContactsListPad start");
        if (needSync)
        {
            new Thread(new SyncLocalContactRunnable(contactHandler)).start();
            needSync = false;
            // 获取当前本地数据是否存在
            boolean hasLocalContacts = MailMainActivity.getContactList().size() > 0;
            // 设置无本地联系人情况下提示
            showEmptyState(hasLocalContacts);
            // 重新分组联系人
            showWorkerWarmPoint();
        }
        L.logWithTag(3, "UI_CONTACT", logPrefix + "refreshLocalContactsListPad end");
    }

    /**
     * Runs on the Timer's thread, so it only posts code 9 and lets mainHandler start the remote
     * search on the UI thread.
     */
    private static class TimerTaskExtension extends TimerTask
    {

        private final ContactMainActivity activity;

        private TimerTaskExtension(ContactMainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.mainHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Starts a remote search unless one is already showing its spinner: hides the footer, list and
     * empty message, records the start time for the tracker, sets search state 1 and reruns the
     * filter with searchKey. Any delayed search timer is cancelled.
     */
    private void startRemoteSearch()
    {
        if (searchProgress.getVisibility() != View.VISIBLE)
        {
            // The search list has its own highlight, so the current contact is unmarked.
            currentContact.setIsSelected("0");
            searchCompanyFooter.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            noLocalText.setVisibility(View.GONE);
            searchProgress.setVisibility(View.VISIBLE);
            searchStartTime = System.currentTimeMillis();
            // State 1 tells mainHandler code 6 to hide the filter bar when nothing is found.
            ContactSearchActivity.setSearchState(1);
            searchAdapter.getFilter()
                        .filter(searchKey);
            if (null != searchTimer)
            {
                searchTimer.cancel();
                searchTimer = null;
            }
        }
    }

    /**
     * Handles add, edit, delete and sync results on the UI thread, holding the activity through a
     * WeakReference so queued messages do not keep it alive. Codes: 0 added, 1 merged, 2 and 6
     * failure, 4 batch delete, 5 edit saved, 7 delete from the edit pane, 8 delete from the
     * context menu, 1001 sync finished.
     */
    private static class ContactHandler extends Handler
    {

        private WeakReference<ContactMainActivity> activityRef;

        public ContactHandler(ContactMainActivity activity)
        {
            this.activityRef = new WeakReference<ContactMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (activityRef == null)
            {
                L.logWithTag(3, logPrefix, "ContactMainActivity -> handleMessage weakContactActivity is null");
            }
            else
            {
                ContactMainActivity contactActivity = activityRef.get();
                if (contactActivity == null)
                {
                    L.logWithTag(3, logPrefix, "ContactMainActivity -> handleMessage weakContactMainActivity is null");
                }
                else
                {
                    switch (msg.what)
                    {
                        case 0:
                            contactActivity.onContactAdded();
                            break;

                        case 1:
                            contactActivity.onContactMerged();
                            break;

                        case 2:
                        case 6:
                            // Both failure codes show the offline toast and hide the progress
                            // message.
                            Toast.makeText(contactActivity, contactActivity.getResources().getString(R.string.isNotOnLine), Toast.LENGTH_LONG)
                                    .show();
                            contactActivity.widget.hideMessage();
                            break;

                        case 4:
                            // 删除成功,更新联系人列表
                            String[] temDeleteIds = contactActivity.selectedIds.split(",");
                            // Each id removes its first match in the shared list: "7,9" removes
                            // the contacts with ids 7 and 9.
                            for (int i = 0; i < temDeleteIds.length; i++)
                            {
                                for (int j = 0; j < MailMainActivity.getContactList().size(); j++)
                                {
                                    if (MailMainActivity.getContactList().get(j)
                                            .getId()
                                            .equals(temDeleteIds[i]))
                                    {
                                        MailMainActivity.getContactList().remove(j);
                                        break;
                                    }
                                }
                            }
                            contactActivity.selectedContacts.clear();
                            // The first remaining contact becomes current; an empty list gets a
                            // blank contact and the empty message.
                            if (MailMainActivity.getContactList().size() > 0)
                            {
                                contactActivity.currentContact = MailMainActivity.getContactList().get(0);
                                // 设置无本地联系人情况下提示
                                contactActivity.showEmptyState(true);
                            }
                            else
                            {
                                // 设置无本地联系人情况下提示
                                contactActivity.showEmptyState(false);
                                contactActivity.currentContact = new ContactBD();
                            }
                            // The redraw reflects the removals, since the adapter holds the shared
                            // list.
                            contactActivity.sortAdapter.notifyDataSetChanged();
                            // 展示主页面数据
                            contactActivity.mainPad.setVisibility(View.VISIBLE);
                            contactActivity.selectPad.setVisibility(View.GONE);
                            contactActivity.detailPad.setVisibility(View.VISIBLE);
                            contactActivity.addPad.setVisibility(View.GONE);
                            contactActivity.selectContactsPad.setVisibility(View.GONE);
                            contactActivity.showDetail();
                            contactActivity.widget.hideMessage();
                            break;

                        // 编辑保存成功
                        case 5:
                            // 刷新列表
                            Collections.sort(MailMainActivity.getContactList(), contactActivity.comparator);
                            contactActivity.sortAdapter.notifyDataSetChanged();
                            // In search mode the results are re-sorted too, since the edit may
                            // change a name.
                            if (getListMode() == 1)
                            {
                                Collections.sort(ContactSearchActivity.getContacts(), contactActivity.comparator);
                                contactActivity.searchAdapter.notifyDataSetChanged();
                            }
                            contactActivity.showDetail();
                            contactActivity.widget.hideMessage();
                            break;

                        case 7:
                            // 删除成功,更新联系人列表
                            MailMainActivity.getContactList()
                                    .remove(contactActivity.currentContact);
                            // The list mode decides which list is redrawn and where the next
                            // current contact comes from.
                            if (getListMode() == 0)
                            {
                                contactActivity.sortAdapter.notifyDataSetChanged();
                                if (MailMainActivity.getContactList().size() > 0)
                                {
                                    contactActivity.currentContact = MailMainActivity.getContactList().get(0);
                                    // 设置无本地联系人情况下提示
                                    contactActivity.showEmptyState(true);
                                }
                                else
                                {
                                    // 设置无本地联系人情况下提示
                                    contactActivity.showEmptyState(false);
                                    contactActivity.currentContact = new ContactBD();
                                }
                            }
                            else if (getListMode() == 1)
                            {
                                for (int i = 0; i < ContactSearchActivity.getContacts().size(); i++)
                                {
                                    ContactBD contact = ContactSearchActivity.getContacts().get(i);
                                    if (contact.getId()
                                            .equals(contactActivity.currentContact.getId()))
                                    {
                                        ContactSearchActivity.getContacts().remove(i);
                                        break;
                                    }
                                }
                                contactActivity.searchAdapter.notifyDataSetChanged();
                                if (ContactSearchActivity.getContacts().size() > 0)
                                {
                                    contactActivity.currentContact = ContactSearchActivity.getContacts().get(0);
                                }
                                else
                                {
                                    // An empty result list shows the no-results text.
                                    contactActivity.noLocalText.setVisibility(View.VISIBLE);
                                    contactActivity.currentContact = new ContactBD();
                                }
                            }
                            contactActivity.showDetail();
                            contactActivity.widget.hideMessage();
                            break;

                        // 删除成功 用于Pad手机通用
                        case 8:
                            MailMainActivity.getContactList()
                                    .remove(contactActivity.currentContact);
                            contactActivity.sortAdapter.notifyDataSetChanged();
                            if (MailMainActivity.getContactList().size() > 0)
                            {
                                contactActivity.currentContact = MailMainActivity.getContactList().get(0);
                                // 设置无本地联系人情况下提示
                                contactActivity.showEmptyState(true);
                            }
                            else
                            {
                                // 设置无本地联系人情况下提示
                                contactActivity.showEmptyState(false);
                                contactActivity.currentContact = new ContactBD();
                            }
                            // Phones have no detail pane here, so only tablets redraw it.
                            if (!MailMainActivity.isPhone())
                            {
                                contactActivity.showDetail();
                            }
                            contactActivity.widget.hideMessage();
                            break;

                        // 同步完成后刷新列表
                        case 1001:
                            // A sync can finish before the first load creates the adapter; then
                            // there is nothing to redraw yet.
                            if (null != contactActivity.sortAdapter)
                            {
                                contactActivity.refreshContactList();
                                contactActivity.sortAdapter.notifyDataSetChanged();
                            }
                            break;

                        default:
                            break;
                    }

                    // Passes the message on to the base Handler after it has been handled.
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Handles search, export and sync updates on the UI thread through a WeakReference to the
     * activity. Codes: 0 local result, 1 search cleared, 2 hide quick bar, 3 and 11 export
     * finished or failed, 4 export started, 6 remote result, 7 blank contact, 8 query forbidden, 9
     * timer fired, 10 sync after load.
     */
    private static class ContactMainHandler extends Handler
    {

        private WeakReference<ContactMainActivity> activityRef;

        public ContactMainHandler(ContactMainActivity activity)
        {
            this.activityRef = new WeakReference<ContactMainActivity>(activity);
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
                ContactMainActivity contactMainActivity = activityRef.get();
                if (contactMainActivity == null)
                {
                    L.logWithTag(3, logPrefix, "ContactMainActivity -> handleMessage weakContactMainActivity is null");
                }
                else
                {
                    // 搜索结果
                    if (msg.what == 0)
                    {
                        L.infoWithTag("UI_CONTACT", logPrefix + "SEARCH_RESULT start");
                        contactMainActivity.searchHint.setVisibility(View.GONE);
                        contactMainActivity.searchClear.setVisibility(View.VISIBLE);
                        contactMainActivity.filterLayout.setVisibility(View.GONE);
                        contactMainActivity.searchCompanyFooter.setVisibility(View.VISIBLE);
                        contactMainActivity.searchList.setVisibility(View.VISIBLE);
                        contactMainActivity.searchProgress.setVisibility(View.GONE);
                        contactMainActivity.noLocalText.setVisibility(View.GONE);
                        // 本地无结果时延时发起远程搜索
                        if (ContactSearchActivity.getContacts().size() == 0)
                        {
                            // No local match schedules a remote search three seconds later;
                            // searchWatcher cancels it when the user keeps typing.
                            contactMainActivity.searchTimer = new Timer();
                            contactMainActivity.searchTimer.schedule(new TimerTaskExtension(contactMainActivity), 3000L);
                        }
                        L.infoWithTag("UI_CONTACT", logPrefix + "SEARCH_RESULT end");
                    }
                    // 删除搜索结果
                    else if (msg.what == 1)
                    {
                        L.infoWithTag("UI_CONTACT", logPrefix + "DELETE_SEARCH start");
                        // Code 1 puts the search pane back into its empty-query state.
                        contactMainActivity.searchHint.setVisibility(View.VISIBLE);
                        contactMainActivity.searchClear.setVisibility(View.GONE);
                        contactMainActivity.filterLayout.setVisibility(View.GONE);
                        contactMainActivity.searchCompanyFooter.setVisibility(View.GONE);
                        contactMainActivity.searchList.setVisibility(View.VISIBLE);
                        contactMainActivity.noLocalText.setVisibility(View.GONE);
                        contactMainActivity.searchProgress.setVisibility(View.GONE);
                        L.infoWithTag("UI_CONTACT", logPrefix + "DELETE_SEARCH end");
                    }
                    // 隐藏快速定位栏
                    else if (msg.what == 2)
                    {
                        // The quick bar may not exist yet, so it is checked before hiding.
                        if (null != contactMainActivity.quickBar)
                        {
                            contactMainActivity.quickBar.setVisibility(View.GONE);
                        }
                    }
                    else if (msg.what == 3 || msg.what == 11)
                    {
                        L.infoWithTag("UI_CONTACT", logPrefix + "EXPORT_TO_PHONE start");
                        if (msg.what == 3)
                        {
                            // 提示导入成功
                            Toast.makeText(contactMainActivity,
                                    contactMainActivity.getResources().getString(R.string.succeed_export),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else if (msg.what == 11)
                        {
                            Toast.makeText(contactMainActivity,
                                    contactMainActivity.getResources().getString(R.string.failed_export),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // After any export every selection flag is reset; tablets also return to
                        // the main list with the first contact highlighted.
                        for (int i = 0; i < MailMainActivity.getContactList().size(); i++)
                        {
                            ContactBD contact = MailMainActivity.getContactList().get(i);
                            if (contact.getIsSelected()
                                    .equals("1"))
                            {
                                contact.setIsSelected("0");
                            }
                        }
                        if (!MailMainActivity.isPhone())
                        {
                            contactMainActivity.selectedContacts.clear();
                            contactMainActivity.mainPad.setVisibility(View.VISIBLE);
                            contactMainActivity.selectPad.setVisibility(View.GONE);
                            contactMainActivity.detailPad.setVisibility(View.VISIBLE);
                            contactMainActivity.addPad.setVisibility(View.GONE);
                            contactMainActivity.selectContactsPad.setVisibility(View.GONE);
                            contactMainActivity.refreshLocalListPad();
                            contactMainActivity.currentContact = MailMainActivity.getContactList().get(0);
                            contactMainActivity.currentContact.setIsSelected("1");
                            contactMainActivity.sortAdapter.notifyDataSetChanged();
                            contactMainActivity.showDetail();
                        }
                        L.infoWithTag("UI_CONTACT", logPrefix + "EXPORT_TO_PHONE end");
                    }
                    else if (msg.what == 4)
                    {
                        Toast.makeText(contactMainActivity,
                                contactMainActivity.getResources().getString(R.string.is_export),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    // 远程搜索结果
                    else if (msg.what == 6)
                    {
                        L.infoWithTag("UI_CONTACT", logPrefix + "REMOTE_CONTACT start");
                        contactMainActivity.searchHint.setVisibility(View.GONE);
                        contactMainActivity.searchClear.setVisibility(View.VISIBLE);
                        contactMainActivity.searchCompanyFooter.setVisibility(View.GONE);
                        contactMainActivity.searchList.setVisibility(View.VISIBLE);
                        contactMainActivity.searchProgress.setVisibility(View.GONE);
                        if (ContactSearchActivity.getContacts().size() > 0)
                        {
                            contactMainActivity.filterLayout.setVisibility(View.VISIBLE);
                            // Same 100-result threshold as the filter popup: 99 results are
                            // labelled as remote contacts, 100 as search history.
                            if (ContactSearchActivity.getContacts().size() < 100)
                            {
                                contactMainActivity.categoryText.setText(contactMainActivity.getResources()
                                        .getString(R.string.remote_contact));
                            }
                            else
                            {
                                contactMainActivity.categoryText.setText(contactMainActivity.getResources()
                                        .getString(R.string.search_history));
                            }
                            contactMainActivity.noLocalText.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Filtered searches (state 2) keep the filter bar so another history
                            // entry can be chosen; plain remote searches (state 1) hide it.
                            if (ContactSearchActivity.getSearchState() == 2)
                            {
                                contactMainActivity.filterLayout.setVisibility(View.VISIBLE);
                            }
                            else if (ContactSearchActivity.getSearchState() == 1)
                            {
                                contactMainActivity.filterLayout.setVisibility(View.GONE);
                            }
                            contactMainActivity.noLocalText.setText(contactMainActivity.getResources()
                                    .getString(R.string.search_no_remote_contacts));
                            contactMainActivity.noLocalText.setVisibility(View.VISIBLE);
                            // The offline toast appears only when the search found nothing and
                            // ContactSearchActivity reports no connection.
                            if (!ContactSearchActivity.isOnline())
                            {
                                Toast.makeText(contactMainActivity, contactMainActivity.getString(R.string.isNotOnLine), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        L.infoWithTag("UI_CONTACT", logPrefix + "REMOTE_CONTACT end");
                        // 上报远程搜索打点
                        Map<String, String> content = new HashMap<String, String>();
                        // Milliseconds since startRemoteSearch; a search answered 1500 ms after it
                        // began reports "1500".
                        content.put("searchRemoteContactTimeToken", String.valueOf(System.currentTimeMillis() - contactMainActivity.searchStartTime));
                        TrackerSendUtil.getInstance().sendTracker("searchRemoteContact", "AnyMail", "searchKey:" + contactMainActivity.searchKey, content);
                    }
                    // 导出基础联系人信息为空
                    else if (msg.what == 7)
                    {
                        Toast.makeText(contactMainActivity, contactMainActivity.getResources().getString(R.string.contact_not_legal), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (msg.what == 8)
                    {
                        // Shown when the query was refused.
                        Toast.makeText(contactMainActivity, contactMainActivity.getResources().getString(R.string.query_contact_forbided), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (msg.what == 9)
                    {
                        // The timer from code 0 has fired; the search starts here on the UI
                        // thread.
                        contactMainActivity.startRemoteSearch();
                    }
                    else if (msg.what == 10)
                    {
                        L.infoWithTag("UI_CONTACT", logPrefix + "handler SyncContact start");
                        // Reloads the local list from storage after the sync started in
                        // onPostExecute, regroups it and invalidates the adapter so every row is
                        // rebuilt.
                        ContactUtils.getInstance().initLocalContactList();
                        contactMainActivity.showWorkerWarmPoint();
                        contactMainActivity.sortAdapter.notifyDataSetInvalidated();
                        L.infoWithTag("UI_CONTACT", logPrefix + "handler SyncContact end");
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the pending data, unregisters the receiver and drops queued messages from both
        // handlers, so none of them run after the activity is gone.
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onDestroy() start");
        setPendingData(null);
        widget.hideMessage();
        // 反注册广播接收相关变量
        broadcastManager.unregisterReceiver(contactReceiver);
        if (contactHandler != null)
        {
            contactHandler.removeMessages(1001);
            contactHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null)
        {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        L.logWithTag(3, "UI_CONTACT", logPrefix + "onDestroy() end");
    }

    public static String[] getSectionLetters()
    {
        // Returns a copy, so callers cannot change the shared array.
        return sectionLetters.clone();
    }

    public static HashMap<String, List> getSectionMap()
    {
        // Returns the live map that showWorkerWarmPoint refills in place.
        return sectionMap;
    }

    public ImageView getCursorImage()
    {
        return cursorImage;
    }

    public static HashMap<String, Integer> getHeadBgCache()
    {
        return headBgCache;
    }

    public static int getListMode()
    {
        // 0 for the main list, 1 while searching.
        return listMode;
    }

    public static void setListMode(int listMode)
    {
        ContactMainActivity.listMode = listMode;
    }

    /**
     * Tab click listener that moves the pager to the tab's index.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        private int tabIndex = 0;

        public MyOnClickListener(int tabIndex)
        {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v)
        {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    public static int getListWidth()
    {
        return listWidth;
    }

    private static void setSelectedColor(int selectedColor2)
    {
        selectedColor = selectedColor2;
    }

    private static void setNormalColor(int normalColor2)
    {
        normalColor = normalColor2;
    }

    /**
     * 同步本地联系人，成功后通知刷新列表
     * 
     */
    static class SyncLocalContactRunnable implements Runnable
    {

        /**
         * May be null; the sync then runs without notifying anyone.
         */
        private Handler handler;

        public SyncLocalContactRunnable(Handler handler)
        {
            this.handler = handler;
        }

        @Override
        public void run()
        {
            // Calls ContactBSImpl's sync on the thread that runs it and parses the reply with
            // Gson. On errorCode "0" it reloads the local list and posts code 1001 to the handler;
            // otherwise it only logs.
            L.logWithTag(3, "UI_CONTACT", logPrefix + "syncLocalContact start ");
            String bdJson = ContactBSImpl.getInstance()
                    .syncLocalContacts();
            Gson gson = new Gson();
            BasicBD bdObject = gson.fromJson(bdJson, BasicBD.class);
            L.infoWithTag("UI_CONTACT", logPrefix + "syncLocalContact end  bd errorCode = " + bdObject.getErrorCode());
            String errorCode = bdObject.getErrorCode();
            if (errorCode.equals("0"))
            {
                // 更新本地存储的联系人对象
                ContactUtils.getInstance()
                        .initLocalContactList();
                if (null != handler)
                {
                    // 同步成功通知刷新当前列表界面
                    Message msg = handler.obtainMessage();
                    msg.what = 1001;
                    msg.sendToTarget();
                }
            }
            else
            {
                L.logWithTag(1, "UI_CONTACT", logPrefix + "syncLocalContact failed");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 comes from the context-menu export. Only the first result, for
        // WRITE_CONTACTS, which was requested first, is checked. When it is granted the current
        // contact is exported; otherwise the menu closes and a warning message is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.info("permission result code:" + requestCode);
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    exportCurrentContact();
                    break;
                }
                contextDialog.dismiss();
                new Widget(this).showWarnMessage(getResources().getString(R.string.promptc_content_contact));
                break;
            default:
                break;
        }
    }

}
