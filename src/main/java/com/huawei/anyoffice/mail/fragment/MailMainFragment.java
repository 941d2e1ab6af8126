/*
 * A folder loads in three steps. showFolder fills the list at once from the static per-folder
 * cache, the engine's stored list then replaces it, and startSync asks for the server's uids
 * before fetching new mails and changed states; summaries, recipients and counts follow. Every
 * engine call is asynchronous, and its reply reaches onCallbackResult by request id. List replies
 * also carry loadIndex, so replies for a folder no longer shown are dropped. The shown mails live
 * in the application's shared list, which MailAdapter draws and a phone reader indexes by
 * position, so while that reader is open, changes wait for onResume.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.adapter.FolderAdapter;
import com.huawei.anyoffice.mail.adapter.MailAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadPolicyBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.MailAddresseeListBD;
import com.huawei.anyoffice.mail.bd.MailCountBD;
import com.huawei.anyoffice.mail.bd.MailDefaultFoldersBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailFolderTypeBD;
import com.huawei.anyoffice.mail.bd.MailListBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.MailStatusBD;
import com.huawei.anyoffice.mail.bd.MailSummaryBD;
import com.huawei.anyoffice.mail.bd.MailUidListBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.view.MyMailListView;
import com.huawei.anyoffice.mail.view.SetPopupWindow;
import com.huawei.anyoffice.mail.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The mail list. It shows one folder, or the unread or flagged view of the inbox, through
 * MailAdapter and keeps it in step with the engine. It also holds the list state that the reader,
 * the composer and the folder screens share: the default folder paths, the per-folder cache, the
 * refresh flags and the list mode (0 normal, 1 batch edit, 2 search).
 */
public class MailMainFragment extends MailSuperFragment implements MailMainActivity.MailActivityCallback,
        MyMailListView.OnRefreshListener {

    private static final String TAG = "UI_MAIL_LIST";

    /** The unread and flagged views are views of the inbox, not folders on the server. */
    private static final String UNREAD_FOLDER = "Unread";
    private static final String FLAG_FOLDER = "Flag";
    private static final int MODE_NORMAL = 0;
    private static final int MODE_EDIT = 1;
    private static final int MODE_SEARCH = 2;
    /**
     * Request ids: each engine call passes one, and onCallbackResult routes the reply by it. Ids
     * 1001 to 1004 and 1016 are the list replies whose result code is checked against loadIndex,
     * so the numbering of these constants decides which replies can be dropped as stale.
     */
    private static final int REQ_MAILBOX_INFO = 1000;
    private static final int REQ_CACHED_LIST = 1001;
    private static final int REQ_UID_LIST = 1002;
    private static final int REQ_SPECIFIC_LIST = 1003;
    private static final int REQ_UPDATE_STATUS = 1004;
    private static final int REQ_ELDER_LIST = 1005;
    private static final int REQ_SUMMARY = 1006;
    private static final int REQ_ADDRESSEE = 1007;
    private static final int REQ_MAIL_COUNT = 1008;
    private static final int REQ_FOLDER_COUNT = 1009;
    private static final int REQ_SEARCH = 1010;
    private static final int REQ_MARK_READ = 1011;
    private static final int REQ_MARK_STAR = 1012;
    private static final int REQ_DELETE = 1013;
    private static final int REQ_FOLDER_LIST = 1014;
    private static final int REQ_DOWNLOAD_POLICY = 1015;
    private static final int REQ_SUMMARY_ITEM = 1016;

    // Default folder paths until getMailboxInfo names the mailbox's own.
    private static String inboxPath = "INBOX";
    private static String draftPath = "Drafts";
    private static String sentPath = "Sent";
    private static String outboxPath = "Outbox";
    private static String trashPath = "Trash";
    /**
     * Set only when getMailboxInfo answered without error. The rotation branch of
     * onActivityCreated reuses the static state only while it is true.
     */
    private static boolean mailboxInfoLoaded = false;
    /**
     * The shown path, which may be the unread or flagged view name rather than a server folder;
     * normalizeFolder maps it before it goes to the engine. Being static, it survives a rebuilt
     * fragment.
     */
    private static String currentFolderPath;

    /** Folder path (as shown, views included) to the mails of that folder by uid. */
    private static HashMap<String, HashMap<String, MailListItemBD>> mailListCache =
            new HashMap<String, HashMap<String, MailListItemBD>>();

    /** Folder path to true while that folder has changed and its list must be synced again. */
    private static HashMap<String, Boolean> folderRefreshState = new HashMap<String, Boolean>();

    /**
     * Static like the flags below, so it outlives a fragment rebuilt on rotation, and other
     * screens read and set it through the static accessors.
     */
    private static int mailMode = MODE_NORMAL;
    private static boolean syncEnabled = false;
    /**
     * True from startSync until finishSync or a folder switch; startSync ignores calls while it is
     * set, so only one sync runs.
     */
    private static boolean mailSyncing = false;
    /**
     * Set while a batch mark or delete is in flight, so a long press cannot open a new batch edit
     * before its reply.
     */
    private static boolean editModeDisabled = false;
    /**
     * True while a phone reader shows a mail by its position in the shared list. Replies that
     * would add or remove mails are held back and set refreshNeeded instead.
     */
    private static boolean mailListLocked = false;
    private static boolean pendingRefresh = false;
    /**
     * Makes onResume sync the shown folder. Other screens set it through markRefreshNeeded, and
     * holdWhileReading sets it when a reply was held back.
     */
    private static boolean refreshNeeded = false;
    /**
     * Replaced each time a view is created; the static getter and notifyAdapter use whichever
     * adapter is newest.
     */
    private static MailAdapter mailAdapter;
    /**
     * The latest created fragment, cleared only by its own onDestroy; getReadMailFragment looks up
     * the reader through its activity.
     */
    private static MailMainFragment current;
    private static AnyMailApplication app;
    private View rootView;
    private DrawerLayout drawerLayout;
    private View headLayout;
    private View editHeadLayout;
    private View searchLayout;
    private TextView titleText;
    private TextView editTitleText;
    private View networkLayout;
    private TextView networkText;
    private View noResultLayout;
    private MyMailListView listView;
    private View moreContainer;
    private View updateContainer;
    private TextView moreNumText;
    private View editBottom;
    private TextView readText;
    private TextView flagText;
    private EditText searchText;
    private TextView searchTypeText;
    private FolderAdapter folderAdapter;

    /**
     * Rows of the slide list. buildFolderItems rebuilds this list in place because folderAdapter
     * keeps this same list object.
     */
    private List<BasicBD> folderItems = new ArrayList<BasicBD>();

    /**
     * Folders marked favourite, filled by the folder list reply or by command 4, shown after the
     * default folders.
     */
    private List<BasicBD> favFolders = new ArrayList<BasicBD>();

    /**
     * Server folder path to its unread number, filled by the folder list and by count replies of
     * type 2.
     */
    private HashMap<String, Integer> unreadCounts = new HashMap<String, Integer>();

    private Widget widget;

    /** Raised on every folder switch; replies tagged with an older value are dropped. */
    private int loadIndex = 0;
    /**
     * Total mails of the shown folder or view as the engine counts them. It is 0 until a count or
     * list reply parses, and updateFooter compares it with the shown number to offer older mails.
     */
    private int maxCount = 0;
    /**
     * Sync replies still due, 0 to 2; onUidList sets it and onSyncPartDone counts it down.
     */
    private int pendingSyncParts = 0;
    /**
     * The folder whose older mails are being fetched, or null. While it is set, a second request
     * is refused and the footer shows loading.
     */
    private String elderFolder;
    /**
     * Sent to the engine as is: searchMailByAddress sets "1", and chooseSearchType sets the chosen
     * row index.
     */
    private String searchType = "0";

    /** The folder's list while a search shows its results instead. */
    private List<BasicBD> normalItems = new ArrayList<BasicBD>();

    private MailListItemBD selectedMail;
    /**
     * 1-based, so 1 is the first mail. A value outside 1 to the list size leaves selectedMail
     * null.
     */
    private int selectedPosition = 1;
    /**
     * Folder named by a new-mail push, held until the mailbox info reply picks the first folder to
     * open.
     */
    private String pendingFolder;
    /**
     * Set when the fragment starts after a failed send; initialFolder then opens the sent folder
     * ahead of any other.
     */
    private boolean openSentFolder = false;
    /**
     * False until a folder has been shown, so onResume starts no sync before the first load.
     */
    private boolean listShown = false;
    /**
     * Uids of the batch mark or delete in flight. While it is non-empty, runBatch refuses another
     * batch.
     */
    private ArrayList<String> pendingOpUids = new ArrayList<String>();
    /**
     * The flag value the running batch sets; it is applied locally only once the reply succeeds.
     */
    private String pendingOpFlag;
    /**
     * Uids handed to the folder screen for a move; backToNormal removes them from the list and
     * cache when it gets from "5".
     */
    private ArrayList<String> movingUids = new ArrayList<String>();
    private SetPopupWindow setPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application owns the shared mail list; the static app reference lets the static
        // helpers reach it without a fragment.
        app = (AnyMailApplication) getActivity().getApplicationContext();
        current = this;
        widget = new Widget(getActivity());
        // The mail list is the mail start's main screen: network status pushes may go on now.
        MailUtil.getInstance().init(app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mail_main, container, false);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        headLayout = rootView.findViewById(R.id.mail_head_layout);
        editHeadLayout = rootView.findViewById(R.id.mail_edit_head_layout);
        searchLayout = rootView.findViewById(R.id.mail_search_layout);
        titleText = (TextView) rootView.findViewById(R.id.barLogoTitle);
        editTitleText = (TextView) rootView.findViewById(R.id.title);
        networkLayout = rootView.findViewById(R.id.head_nwLayout);
        networkText = (TextView) rootView.findViewById(R.id.nw_text);
        noResultLayout = rootView.findViewById(R.id.search_no_found_layout);
        listView = (MyMailListView) rootView.findViewById(R.id.mailListView);
        editBottom = rootView.findViewById(R.id.mail_edit_bottom);
        readText = (TextView) rootView.findViewById(R.id.read_mail_text);
        flagText = (TextView) rootView.findViewById(R.id.flag_mail_text);
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchTypeText = (TextView) rootView.findViewById(R.id.search_type);

        View footerView = inflater.inflate(R.layout.hybrid_maillist_foot, null);
        moreContainer = footerView.findViewById(R.id.moreContainer);
        updateContainer = footerView.findViewById(R.id.updateContainer);
        moreNumText = (TextView) footerView.findViewById(R.id.moreMailNumText);
        // The footer goes in before the adapter, so the list counts it from the start.
        listView.addFooterView(footerView, null, false);
        // The adapter draws the application's shared list directly, so every change below edits
        // that list and then notifies the adapter.
        mailAdapter = new MailAdapter(app.getBdList(), getActivity());
        listView.setAdapter(mailAdapter);
        listView.setOnRefreshListener(this);

        ListView folderListView = (ListView) rootView.findViewById(R.id.folder_list);
        folderAdapter = new FolderAdapter(getActivity(), folderItems);
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnItemClickListener(folderClickListener);

        bindListeners();
        return rootView;
    }

    private void bindListeners() {
        listView.setOnItemClickListener(mailClickListener);
        listView.setOnItemLongClickListener(mailLongClickListener);
        // All bar, edit and search buttons share clickListener, which tells them apart by view id.
        int[] clickIds = {R.id.barSlideArea, R.id.head_search, R.id.folder_edit_btn, R.id.head_write,
            R.id.head_set, R.id.mail_cancel, R.id.read_mail_layout, R.id.flag_mail_layout,
            R.id.delete_mail_layout, R.id.move_mail_layout, R.id.search_back, R.id.search_type};
        for (int id : clickIds) {
            rootView.findViewById(id).setOnClickListener(clickListener);
        }
        moreContainer.setOnClickListener(clickListener);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search runs when the keyboard's search or enter key is pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long now = System.currentTimeMillis();
        // The policy reply sets syncEnabled. It is asked for on every creation, rotation included.
        MailBSImpl.getInstance().getAttachDownloadPolicy(this, REQ_DOWNLOAD_POLICY, now);
        refreshFolderList();
        Bundle args = getArguments();
        // Only a rebuild after the mailbox info has loaded can reuse the static folder state;
        // otherwise the full start below runs.
        if (args != null && args.getBoolean("isSwitchOrientation", false) && mailboxInfoLoaded) {
            // A rotation on a pad rebuilds the fragment; the folder and the opened mail stay, and
            // a search or batch edit of the old fragment ends.
            mailSyncing = false;
            if (mailMode != MODE_NORMAL) {
                mailMode = MODE_NORMAL;
                showFolder(currentFolderPath);
                return;
            }
            listShown = true;
            // Reselects the mail position that the old fragment handed over in its arguments, 1
            // when none was given.
            setSelectedPosition(args.getInt("currPosition", 1));
            updateTitle();
            buildFolderItems();
            updateFooter();
            return;
        }
        // A new-mail push names its folder, and a failed send asks for the sent folder. Both are
        // only recorded here and take effect when the mailbox info reply chooses the first folder.
        if (args != null && args.getBoolean("isClickNewmailComming", false)) {
            pendingFolder = args.getString("folderPath");
        } else if (args != null && args.getBoolean("fromMailSentFail", false)) {
            openSentFolder = true;
        }
        mailMode = MODE_NORMAL;
        // The mailbox's own folder paths come first; the list is loaded once they are known.
        MailBSImpl.getInstance().getMailboxInfo(this, REQ_MAILBOX_INFO, now);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reader is not in front while the list is, so the list may change again.
        mailListLocked = false;
        if (mailAdapter != null) {
            mailAdapter.notifyDataSetChanged();
        }
        // A search or batch edit keeps its own list, and before the first folder has shown there
        // is nothing to refresh.
        if (mailMode != MODE_NORMAL || !listShown) {
            return;
        }
        // The reader changed a read state: the unread view drops mails now read, and the inbox's
        // unread number is asked for again for the folder list.
        if (pendingRefresh) {
            pendingRefresh = false;
            dropMailsOutsideView();
            startGetMailCount(2, inboxPath);
        }
        // A refresh mark may sit under the shown path or under the server folder behind a view,
        // because markFoldersRefreshed and onFolderChanged store whichever path they receive.
        if (refreshNeeded || Boolean.TRUE.equals(folderRefreshState.get(currentFolderPath))
                || Boolean.TRUE.equals(folderRefreshState.get(normalizeFolder(currentFolderPath)))) {
            refreshNeeded = false;
            startSync();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the fragment still registered clears the static reference, so an older instance
        // destroyed after a newer one was created leaves the newer one in place.
        if (current == this) {
            current = null;
        }
    }

    // ======================== static state shared with the other screens ========================

    /**
     * The server folder behind a shown path: the unread and flagged views live in the inbox.
     */
    public static String normalizeFolder(String folderPath) {
        // Example: "Unread" or "Flag" gives the inbox path, and any other path, null included,
        // comes back unchanged.
        if (UNREAD_FOLDER.equals(folderPath) || FLAG_FOLDER.equals(folderPath)) {
            return inboxPath;
        }
        return folderPath;
    }

    public static MailAdapter getMailAdapter() {
        return mailAdapter;
    }

    public static String getInboxPath() {
        return inboxPath;
    }

    public static String getDraftPath() {
        return draftPath;
    }

    public static String getSentPath() {
        return sentPath;
    }

    public static String getOutboxPath() {
        return outboxPath;
    }

    public static String getTrashPath() {
        return trashPath;
    }

    /**
     * Returns the same value as getDraftPath, since folders are identified by their path.
     */
    public static String getDraftFolderId() {
        return draftPath;
    }

    public static String getOutboxFolderId() {
        return outboxPath;
    }

    /**
     * For the two views, the shown name and the path are the same constant.
     */
    public static String getUnreadFolderName() {
        return UNREAD_FOLDER;
    }

    public static String getFlaggedFolderName() {
        return FLAG_FOLDER;
    }

    public static String getUnreadFolderPath() {
        return UNREAD_FOLDER;
    }

    public static String getFlaggedFolderPath() {
        return FLAG_FOLDER;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes what showFolder shows
     * next.
     */
    public static HashMap<String, HashMap<String, MailListItemBD>> getMailListCache() {
        return mailListCache;
    }

    public static String getCurrentFolderPath() {
        return currentFolderPath;
    }

    public static void setCurrentFolderPath(String folderPath) {
        currentFolderPath = folderPath;
    }

    public static HashMap<String, Boolean> getFolderRefreshState() {
        return folderRefreshState;
    }

    /**
     * The shown folder, set from the default folder setting (else the inbox) when none is yet.
     */
    public static String initMailFragment() {
        if (TextUtils.isEmpty(currentFolderPath)) {
            // Read only while no path is set. A later change of the default folder setting applies
            // only once the path is empty again.
            String defaultPath = SettingsBSImpl.getInstance().getCommonSettings().getDefaultFldPath();
            currentFolderPath = TextUtils.isEmpty(defaultPath) ? inboxPath : defaultPath;
        }
        return currentFolderPath;
    }

    /**
     * Marks folders whose content changed, so their lists are synced when shown again.
     */
    public static void markFoldersRefreshed(List<String> folders) {
        // Null means nothing changed. Repeated folders just set true again.
        if (folders == null) {
            return;
        }
        for (String folder : folders) {
            folderRefreshState.put(folder, true);
        }
    }

    public static void markRefreshNeeded() {
        refreshNeeded = true;
    }

    /** Whether an interrupted attachment download is kept and resumed (download policy "1"). */
    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    public static boolean isMailSyncing() {
        return mailSyncing;
    }

    public static void setMailMode(int mode) {
        mailMode = mode;
    }

    public static int getMailMode() {
        return mailMode;
    }

    public static void setEditModeDisabled(boolean disabled) {
        editModeDisabled = disabled;
    }

    public static void setMailListLocked(boolean locked) {
        mailListLocked = locked;
    }

    /** Set when a mail's read state changed in the reader, so the unread view drops read mails. */
    public static void setPendingRefresh(boolean pending) {
        pendingRefresh = pending;
    }

    public static ReadMailFragment getReadMailFragment() {
        // Null when no fragment is live or attached, or when no fragment carries the tag, as on a
        // phone where openMail starts ReadMailActivity instead.
        if (current == null || current.getActivity() == null) {
            return null;
        }
        Fragment fragment = current.getActivity().getFragmentManager().findFragmentByTag("ReadMailFragmentTag");
        return fragment instanceof ReadMailFragment ? (ReadMailFragment) fragment : null;
    }

    public static void changeMailFlag(ArrayList<String> uids, boolean read) {
        // Edits every copy that findMails returns, so the shown row and each cached folder holding
        // the mail agree. Uids that are not found are ignored.
        for (MailListItemBD item : findMails(uids)) {
            item.setFlag(read ? Constant.READ_FLAG : Constant.UNREAD_FLAG);
        }
        notifyAdapter();
    }

    public static void changeMailStarFlag(ArrayList<String> uids, boolean star) {
        for (MailListItemBD item : findMails(uids)) {
            item.setStarFlag(star ? Constant.STAR_FLAG : Constant.UNSTAR_FLAG);
        }
        notifyAdapter();
    }

    public static void changeMailReplyFlag(String uid, String replyFlag) {
        // Wraps the single uid in a list so findMails can be reused.
        ArrayList<String> uids = new ArrayList<String>();
        uids.add(uid);
        for (MailListItemBD item : findMails(uids)) {
            item.setMailReplyState(replyFlag);
        }
        notifyAdapter();
    }

    /**
     * Removes the mails from the shown list and from every cached folder.
     */
    public static void deleteMails(ArrayList<String> uids) {
        if (uids == null) {
            return;
        }
        if (app != null) {
            // An iterator is needed to remove items while walking the shared list.
            for (Iterator<BasicBD> it = app.getBdList().iterator(); it.hasNext();) {
                BasicBD bd = it.next();
                if (bd instanceof MailListItemBD && uids.contains(((MailListItemBD) bd).getUid())) {
                    it.remove();
                }
            }
        }
        for (HashMap<String, MailListItemBD> folder : mailListCache.values()) {
            if (folder != null) {
                // Removing keys from the key set removes those entries from each folder map. The
                // views' caches are cleaned the same way as server folders.
                folder.keySet().removeAll(uids);
            }
        }
        notifyAdapter();
    }

    /** Every copy of the mails, in the shown list and in the cached folders. */
    private static List<MailListItemBD> findMails(ArrayList<String> uids) {
        List<MailListItemBD> found = new ArrayList<MailListItemBD>();
        if (uids == null) {
            return found;
        }
        if (app != null) {
            for (BasicBD bd : app.getBdList()) {
                if (bd instanceof MailListItemBD && uids.contains(((MailListItemBD) bd).getUid())) {
                    found.add((MailListItemBD) bd);
                }
            }
        }
        for (HashMap<String, MailListItemBD> folder : mailListCache.values()) {
            for (String uid : uids) {
                MailListItemBD item = folder == null ? null : folder.get(uid);
                // The cached maps usually hold the very objects of the shown list, since
                // saveCurrentFolder stores them, so the contains check keeps each object in the
                // result only once.
                if (item != null && !found.contains(item)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    private static void notifyAdapter() {
        if (mailAdapter != null) {
            mailAdapter.notifyDataSetChanged();
        }
    }

    // ============================== calls from MailMainActivity ==============================

    public MailListItemBD getSelectedMail() {
        return selectedMail;
    }

    /** 1-based position of the mail opened from this list. */
    public int getCurrentMailIndex() {
        return selectedPosition;
    }

    /**
     * Asks the engine for a folder's counts: type 2 updates the unread number in the folder list,
     * any other type the total of the shown folder.
     */
    public void startGetMailCount(int type, String folderPath) {
        // Example: startGetMailCount(2, "Unread") asks about the inbox and routes the reply to
        // REQ_FOLDER_COUNT, so only the folder list's unread number changes.
        MailBSImpl.getInstance().getMailCountAsync(normalizeFolder(folderPath), "",
                this, type == 2 ? REQ_FOLDER_COUNT : REQ_MAIL_COUNT, System.currentTimeMillis());
    }

    /** Reloads the folders for the slide list, with their unread numbers. */
    public void refreshFolderList() {
        MailBSImpl.getInstance().getLocalFolderList(this, REQ_FOLDER_LIST, System.currentTimeMillis());
    }

    public void searchMailByAddress(String address) {
        // Search mode must start first, because it saves the folder's list before the results
        // replace it.
        enterSearchMode();
        searchType = "1";
        searchTypeText.setText(R.string.search_from);
        searchText.setText(address);
        startSearch();
    }

    public void exitSearchMode() {
        mailMode = MODE_NORMAL;
        listView.setSearchMode(false);
        List<BasicBD> list = app.getBdList();
        // The search results are dropped, and the list saved by enterSearchMode comes back.
        list.clear();
        list.addAll(normalItems);
        normalItems.clear();
        searchText.setText("");
        updateModeViews();
        mailAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves batch edit. from "5" means the selected mails were moved away, so they leave the list
     * and the cache.
     */
    public void backToNormal(String from, String extra) {
        L.infoWithTag(TAG, "MailMainFragment -> backToNormal from = " + from + " extra = " + extra);
        if ("5".equals(from)) {
            deleteMails(movingUids);
            movingUids.clear();
        }
        // Every shown mail loses its selection, whichever way the edit ended.
        for (BasicBD bd : app.getBdList()) {
            ((MailListItemBD) bd).setSelected(false);
        }
        mailMode = MODE_NORMAL;
        updateModeViews();
        updateFooter();
        mailAdapter.notifyDataSetChanged();
    }

    @Override
    public <E> void dispatchCommand(int command, Object data, List<E> elements) {
        L.infoWithTag(TAG, "MailMainFragment -> dispatchCommand " + command + " data = " + data);
        // Commands can arrive before the view exists or after the fragment is detached; they are
        // dropped then.
        if (!isAdded() || rootView == null) {
            return;
        }
        // Commands 3 and 6, and any other unknown number, are ignored. The data type depends on
        // the command: Integer for 1, 9 and 10; a folder path for 2, 5 and 7; folder items in
        // elements for 4.
        switch (command) {
            case 1:
                showNetworkState((Integer) data);
                break;
            case 2:
                onFolderChanged((String) data);
                break;
            case 4:
                favFolders.clear();
                if (elements != null) {
                    for (E element : elements) {
                        favFolders.add((BasicBD) element);
                    }
                }
                buildFolderItems();
                break;
            case 5:
                removeFavFolder((String) data);
                break;
            case 7:
                // An empty path opens the inbox, and true shows the refresh indicator as for a
                // push.
                openFolder(TextUtils.isEmpty((String) data) ? inboxPath : (String) data, true);
                break;
            case 8:
                mailAdapter.notifyDataSetChanged();
                updateFooter();
                break;
            case 9:
                setSelectedPosition((Integer) data);
                mailAdapter.notifyDataSetChanged();
                // selectedPosition is 1-based, and the list counts its header rows first: position
                // 3 with one header gives row 3 - 1 + 1 = 3.
                listView.setSelection(selectedPosition - 1 + listView.getHeaderViewsCount());
                break;
            case 10:
                // Opens only a position that exists: with 20 mails, positions 1 to 20 open indexes
                // 0 to 19, while 0 and 21 are ignored.
                if ((Integer) data >= 1 && app.getBdList().size() >= (Integer) data) {
                    openMail((Integer) data - 1);
                }
                break;
            case 11:
                closeReader();
                break;
            case 12:
                loadCachedList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        startSync();
    }

    // ================================== loading the list ==================================

    private void openFolder(String path, boolean sync) {
        // Search and batch edit end first, so showFolder loads into a normal-mode list and
        // onCachedList does not refuse its reply.
        if (mailMode == MODE_SEARCH) {
            exitSearchMode();
        } else if (mailMode == MODE_EDIT) {
            backToNormal("0", "");
        }
        showFolder(path);
        if (sync) {
            // A push opened the folder: its refresh shows at once, before the sync starts.
            listView.setRefreshState(true);
        }
    }

    /**
     * Shows a folder from the cache at once and asks the engine for its stored list; the sync
     * with the server follows that reply.
     */
    private void showFolder(String path) {
        // Raising the index first turns every reply still due for the previous folder into a stale
        // one.
        loadIndex++;
        listShown = true;
        currentFolderPath = TextUtils.isEmpty(path) ? inboxPath : path;
        L.infoWithTag(TAG, "MailMainFragment -> showFolder " + currentFolderPath);
        selectedMail = null;
        // The previous folder's total, elder guard and sync flag are reset, so the new folder can
        // start its own sync.
        maxCount = 0;
        elderFolder = null;
        mailSyncing = false;
        listView.onRefreshComplete();
        List<BasicBD> list = app.getBdList();
        list.clear();
        // The cache is keyed by the shown path, so the unread and flagged views keep entries apart
        // from the inbox.
        HashMap<String, MailListItemBD> cached = mailListCache.get(currentFolderPath);
        if (cached != null) {
            list.addAll(cached.values());
            sortMails(list);
        }
        mailAdapter.notifyDataSetChanged();
        updateTitle();
        buildFolderItems();
        updateFooter();
        closeDrawer();
        loadCachedList();
    }

    private void loadCachedList() {
        // The reply carries the loadIndex of this moment; command 12 reloads the same folder this
        // way.
        MailBSImpl.getInstance().getCachedMailList(normalizeFolder(currentFolderPath),
                getMailType(currentFolderPath), getDisplayCount(), this, REQ_CACHED_LIST, loadIndex,
                System.currentTimeMillis());
    }

    /**
     * Syncs the shown folder with the server: the server's newest uids, then the new mails and the
     * states of the ones shown.
     */
    private void startSync() {
        // Only one sync runs at a time, and only in normal mode once a folder is set.
        if (mailSyncing || mailMode != MODE_NORMAL || currentFolderPath == null) {
            return;
        }
        mailSyncing = true;
        listView.setRefreshState(true);
        // Sends the uids shown now and the page size; onUidList gets the server's uid list back.
        MailBSImpl.getInstance().getUidList(normalizeFolder(currentFolderPath), getMailType(currentFolderPath),
                shownUids(), getDisplayCount(), this, REQ_UID_LIST, loadIndex, System.currentTimeMillis());
    }

    private void onUidList(MailUidListBD result) {
        // An error code, or a missing uid list, ends the sync as failed.
        if (!"0".equals(result.getErrorCode()) || result.getUids() == null) {
            finishSync(false);
            return;
        }
        // Example: shown a, b, c and server d, a, b give newUids d. One call fetches d and one
        // asks for the states of a, b and c, so pendingSyncParts becomes 2, and the sync ends
        // after both replies.
        ArrayList<String> localUids = shownUids();
        ArrayList<String> newUids = new ArrayList<String>();
        for (String uid : result.getUids()) {
            if (!localUids.contains(uid)) {
                newUids.add(uid);
            }
        }
        String folder = normalizeFolder(currentFolderPath);
        String mailType = getMailType(currentFolderPath);
        long now = System.currentTimeMillis();
        pendingSyncParts = 0;
        if (!newUids.isEmpty()) {
            pendingSyncParts++;
            MailBSImpl.getInstance().getSpecificMailList(folder, mailType, newUids, this, REQ_SPECIFIC_LIST,
                    loadIndex, now);
        }
        if (!localUids.isEmpty()) {
            pendingSyncParts++;
            MailBSImpl.getInstance().getUpdateStatus(folder, mailType, localUids, this, REQ_UPDATE_STATUS,
                    loadIndex, now);
        }
        // Nothing new and nothing shown means the sync succeeds at once.
        if (pendingSyncParts == 0) {
            finishSync(true);
        }
    }

    private void onSyncPartDone() {
        // Each fetch or status reply counts down once, even if it was empty or held back; at 0 or
        // below, the sync ends.
        pendingSyncParts--;
        if (pendingSyncParts <= 0) {
            finishSync(true);
        }
    }

    private void finishSync(boolean success) {
        mailSyncing = false;
        listView.onRefreshComplete();
        L.infoWithTag(TAG, "MailMainFragment -> sync of " + currentFolderPath + " done, success = " + success);
        // On failure the refresh marks stay, so the folder syncs again on the next resume or
        // change.
        if (!success) {
            widget.showToastResource(R.string.refresh_fail, Toast.LENGTH_SHORT);
            return;
        }
        // Both the shown path and its server folder are cleared, matching the two keys that
        // onResume checks.
        folderRefreshState.put(currentFolderPath, false);
        folderRefreshState.put(normalizeFolder(currentFolderPath), false);
        loadMailDetails();
        startGetMailCount(1, currentFolderPath);
        refreshFolderList();
    }

    /**
     * Asks for the summaries not fetched yet and, in drafts, sent and the outbox, for the
     * recipients that the list shows instead of the sender.
     */
    private void loadMailDetails() {
        String folder = normalizeFolder(currentFolderPath);
        // A summary rows setting of "0" turns summaries off.
        boolean showSummary = !"0".equals(SettingsBSImpl.getInstance().getCommonSettings().getMailSummaryRowsNum());
        boolean showRecipients = folder.equals(draftPath) || folder.equals(sentPath) || folder.equals(outboxPath);
        ArrayList<String> noRecipients = new ArrayList<String>();
        for (BasicBD bd : app.getBdList()) {
            MailListItemBD item = (MailListItemBD) bd;
            // One summary request goes out per mail not yet summarised, and each reply leads to
            // onSummary.
            if (showSummary && "0".equals(item.getSummaryFlag())) {
                MailBSImpl.getInstance().getMailSummary(folder, item.getUid(), this, REQ_SUMMARY,
                        System.currentTimeMillis());
            }
            // These folders list recipients instead of the sender, so mails with no recipients
            // loaded are gathered for one batch request.
            if (showRecipients && item.getTo().getMailAddrListNum() == 0) {
                noRecipients.add(item.getUid());
            }
        }
        if (!noRecipients.isEmpty()) {
            MailBSImpl.getInstance().getMailAddresseeList(folder, currentFolderPath, getMailType(currentFolderPath),
                    noRecipients, this, REQ_ADDRESSEE, loadIndex, "0");
        }
    }

    private void loadElderMails() {
        List<BasicBD> list = app.getBdList();
        // A set elderFolder means a request is already in flight, and an empty list has no last
        // mail to continue from.
        if (elderFolder != null || list.isEmpty()) {
            return;
        }
        elderFolder = currentFolderPath;
        moreContainer.setVisibility(View.GONE);
        updateContainer.setVisibility(View.VISIBLE);
        // The engine continues from the oldest shown mail, sorted last, and the shown count goes
        // along as text.
        MailListItemBD last = (MailListItemBD) list.get(list.size() - 1);
        MailBSImpl.getInstance().getElderMailList(normalizeFolder(currentFolderPath), getMailType(currentFolderPath),
                last.getUid(), getDisplayCount(), String.valueOf(list.size()), this, REQ_ELDER_LIST);
    }

    /** Replaces the shown mails with the same uid and adds the others, newest first. */
    private void mergeMails(List<BasicBD> items) {
        if (items == null) {
            return;
        }
        List<BasicBD> list = app.getBdList();
        for (BasicBD bd : items) {
            MailListItemBD item = (MailListItemBD) bd;
            int index = indexOfMail(item.getUid());
            if (index >= 0) {
                // A replaced mail keeps its batch selection.
                item.setSelected(((MailListItemBD) list.get(index)).isSelected());
                list.set(index, item);
            } else {
                // New mails are appended, and the sort below puts them in place.
                list.add(item);
            }
        }
        sortMails(list);
        // The merged list becomes the shown folder's cache.
        saveCurrentFolder();
        mailAdapter.notifyDataSetChanged();
    }

    private void applyStatus(List<MailStatusBD> states) {
        if (states == null) {
            return;
        }
        List<BasicBD> list = app.getBdList();
        for (MailStatusBD state : states) {
            int index = indexOfMail(state.getUid());
            // States for mails no longer shown are ignored.
            if (index < 0) {
                continue;
            }
            MailListItemBD item = (MailListItemBD) list.get(index);
            // A mail with deleted "1" leaves the list. The index is looked up again for each
            // state, so a removal cannot make a later lookup point at the wrong mail.
            if ("1".equals(state.getDeleted())) {
                list.remove(index);
                continue;
            }
            // A null field in a state means unchanged.
            if (state.getFlag() != null) {
                item.setFlag(state.getFlag());
            }
            if (state.getStarFlag() != null) {
                item.setStarFlag(state.getStarFlag());
            }
            if (state.getMailReplyState() != null) {
                item.setMailReplyState(state.getMailReplyState());
            }
            if (state.getIcon() != null) {
                item.setIcon(state.getIcon());
            }
        }
        saveCurrentFolder();
        mailAdapter.notifyDataSetChanged();
    }

    /** In the unread and flagged views, drops the mails that no longer belong there. */
    private void dropMailsOutsideView() {
        boolean unreadView = UNREAD_FOLDER.equals(currentFolderPath);
        if (!unreadView && !FLAG_FOLDER.equals(currentFolderPath)) {
            return;
        }
        for (Iterator<BasicBD> it = app.getBdList().iterator(); it.hasNext();) {
            MailListItemBD item = (MailListItemBD) it.next();
            // The unread view drops mails carrying the read flag; the flagged view drops any mail
            // without the star flag.
            if (unreadView ? Constant.READ_FLAG.equals(item.getFlag()) : !Constant.STAR_FLAG.equals(item.getStarFlag())) {
                it.remove();
            }
        }
        saveCurrentFolder();
        mailAdapter.notifyDataSetChanged();
    }

    private void onFolderChanged(String folderPath) {
        if (folderPath == null) {
            return;
        }
        // The mark stays even when the sync runs now; only finishSync clears it, and only on
        // success.
        folderRefreshState.put(folderPath, true);
        boolean shown = folderPath.equals(currentFolderPath) || folderPath.equals(normalizeFolder(currentFolderPath));
        // While the reader indexes into the list or another mode shows, the sync waits for onResume.
        if (shown && !mailListLocked && mailMode == MODE_NORMAL) {
            startSync();
        }
        // The folder list's unread number is refreshed whether or not the folder is shown.
        startGetMailCount(2, folderPath);
    }

    private void saveCurrentFolder() {
        // Search results are not the folder's content.
        if (mailMode == MODE_SEARCH) {
            return;
        }
        // A LinkedHashMap keeps the sorted order. The map is rebuilt on each save, so mails gone
        // from the list also leave the cache.
        HashMap<String, MailListItemBD> folder = new LinkedHashMap<String, MailListItemBD>();
        for (BasicBD bd : app.getBdList()) {
            folder.put(((MailListItemBD) bd).getUid(), (MailListItemBD) bd);
        }
        mailListCache.put(currentFolderPath, folder);
    }

    private void updateFooter() {
        int size = app.getBdList().size();
        // Example: 20 shown of 57 shows the more row with 20/57. It is hidden while searching,
        // while older mails load, on an empty list and once all 57 show.
        boolean more = mailMode != MODE_SEARCH && elderFolder == null && size > 0 && size < maxCount;
        moreContainer.setVisibility(more ? View.VISIBLE : View.GONE);
        updateContainer.setVisibility(elderFolder != null ? View.VISIBLE : View.GONE);
        moreNumText.setText(size + "/" + maxCount);
    }

    @Override
    protected void onCallbackResult(int requestId, int resultCode, BasicBD result) {
        super.onCallbackResult(requestId, resultCode, result);
        if (!isAdded()) {
            return;
        }
        // The list replies carry the load index; those of an earlier folder are dropped.
        boolean indexed = requestId >= REQ_CACHED_LIST && requestId <= REQ_UPDATE_STATUS
                || requestId == REQ_SUMMARY_ITEM;
        // For these requests resultCode is the loadIndex passed with the call, not a status.
        if (indexed && resultCode != loadIndex) {
            L.infoWithTag(TAG, "MailMainFragment -> drop stale reply " + requestId);
            return;
        }
        // A null reply must still release what its request holds, such as the sync count, the
        // batch lock, the elder guard or the first folder, so onEmptyReply handles it by request
        // id.
        if (result == null) {
            L.logWithLevel(1, "MailMainFragment -> reply " + requestId + " is null");
            onEmptyReply(requestId);
            return;
        }
        switch (requestId) {
            case REQ_MAILBOX_INFO:
                onMailboxInfo(result);
                break;
            case REQ_CACHED_LIST:
                onCachedList((MailListBD) result);
                break;
            case REQ_UID_LIST:
                onUidList((MailUidListBD) result);
                break;
            case REQ_SPECIFIC_LIST:
                // Held while the reader is open but still counted, so the sync ends and
                // refreshNeeded brings the change back on resume.
                if (!holdWhileReading()) {
                    mergeMails(((MailListBD) result).<BasicBD>getItems());
                }
                onSyncPartDone();
                break;
            case REQ_UPDATE_STATUS:
                if (!holdWhileReading()) {
                    applyStatus(((MailListBD) result).<MailStatusBD>getItems());
                }
                onSyncPartDone();
                break;
            case REQ_ELDER_LIST:
                onElderList((MailListBD) result);
                break;
            case REQ_SUMMARY:
                onSummary((MailSummaryBD) result);
                break;
            case REQ_SUMMARY_ITEM:
                mergeMails(((MailListBD) result).<BasicBD>getItems());
                break;
            case REQ_ADDRESSEE:
                // Each shown mail is passed to applyAddresseeInfo together with the whole reply.
                for (BasicBD bd : app.getBdList()) {
                    MailUtil.getInstance().applyAddresseeInfo((MailAddresseeListBD) result, (MailListItemBD) bd);
                }
                mailAdapter.notifyDataSetChanged();
                break;
            case REQ_MAIL_COUNT:
                onMailCount((MailCountBD) result, false);
                break;
            case REQ_FOLDER_COUNT:
                onMailCount((MailCountBD) result, true);
                break;
            case REQ_SEARCH:
                onSearchResult((MailListBD) result);
                break;
            case REQ_MARK_READ:
            case REQ_MARK_STAR:
            case REQ_DELETE:
                onBatchResult(requestId, result.getErrorCode());
                break;
            case REQ_FOLDER_LIST:
                onFolderList((ListBD) result);
                break;
            case REQ_DOWNLOAD_POLICY:
                // Any value other than "1", null included, leaves syncEnabled false.
                syncEnabled = "1".equals(((AttachmentDownloadPolicyBD) result).getDownloadBrokenPolicy());
                break;
            default:
                break;
        }
    }

    private void onEmptyReply(int requestId) {
        if (requestId == REQ_MAILBOX_INFO) {
            // Without mailbox info the default paths stay, but a folder is still shown.
            showFolder(initialFolder());
        } else if (requestId == REQ_UID_LIST) {
            finishSync(false);
        } else if (requestId == REQ_SPECIFIC_LIST || requestId == REQ_UPDATE_STATUS) {
            onSyncPartDone();
        } else if (requestId == REQ_MARK_READ || requestId == REQ_MARK_STAR || requestId == REQ_DELETE) {
            // A null error code takes the failure path of onBatchResult, which also releases the
            // batch lock.
            onBatchResult(requestId, null);
        } else if (requestId == REQ_ELDER_LIST) {
            elderFolder = null;
            updateFooter();
        }
    }

    private void onMailboxInfo(BasicBD result) {
        if ("0".equals(result.getErrorCode()) && result instanceof MailDefaultFoldersBD
                && ((MailDefaultFoldersBD) result).getFolders() != null) {
            for (MailFolderTypeBD folder : ((MailDefaultFoldersBD) result).getFolders()) {
                String path = folder.getFolderPath();
                // Empty paths and unknown types leave the default path in place.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                if (Constant.INBOX_TYPE.equals(folder.getType())) {
                    inboxPath = path;
                } else if (Constant.DRAFT_TYPE.equals(folder.getType())) {
                    draftPath = path;
                } else if (Constant.SENT_TYPE.equals(folder.getType())) {
                    sentPath = path;
                } else if (Constant.OUTBOX_TYPE.equals(folder.getType())) {
                    outboxPath = path;
                } else if (Constant.TRASH_TYPE.equals(folder.getType())) {
                    trashPath = path;
                }
            }
            mailboxInfoLoaded = true;
        } else {
            L.logWithLevel(1, "MailMainFragment -> getMailboxInfo errorCode = " + result.getErrorCode());
        }
        // The first folder is chosen before the push flags are cleared, because initialFolder
        // reads them. An error reply still opens that folder, using the default paths.
        String path = initialFolder();
        // Only a new-mail push shows the refresh indicator at once.
        boolean sync = pendingFolder != null;
        pendingFolder = null;
        openSentFolder = false;
        openFolder(path, sync);
    }

    /** The folder a push opened (new mail, or sent after a send failure), else the shown one. */
    private String initialFolder() {
        if (openSentFolder) {
            return sentPath;
        }
        // A send-failure start wins over a new-mail folder; with neither set, the shown or default
        // folder opens.
        return TextUtils.isEmpty(pendingFolder) ? initMailFragment() : pendingFolder;
    }

    /**
     * While the reader indexes into the shown list, a reply that would add or drop mails waits:
     * the list syncs again once it is back.
     */
    private boolean holdWhileReading() {
        if (mailListLocked) {
            // The held change is not lost, because refreshNeeded makes onResume sync the folder
            // again.
            refreshNeeded = true;
        }
        return mailListLocked;
    }

    private void onCachedList(MailListBD result) {
        List<BasicBD> items = result.getItems();
        // A batch edit keeps its list and selection until it ends.
        if ("0".equals(result.getErrorCode()) && items != null && mailMode == MODE_NORMAL && !holdWhileReading()) {
            List<BasicBD> list = app.getBdList();
            list.clear();
            list.addAll(items);
            sortMails(list);
            saveCurrentFolder();
            mailAdapter.notifyDataSetChanged();
        }
        // A missing or unparsable count keeps the earlier total.
        maxCount = parseCount(result.getMaxCount(), maxCount);
        updateFooter();
        // The server sync follows the stored list unless the reader holds the list; onResume syncs
        // in that case.
        if (!mailListLocked) {
            startSync();
        }
    }

    private void onElderList(MailListBD result) {
        // The user may have switched folders meanwhile; then the reply only clears the guard.
        boolean sameFolder = currentFolderPath != null && currentFolderPath.equals(elderFolder);
        elderFolder = null;
        if (sameFolder && mailMode != MODE_SEARCH) {
            List<BasicBD> items = result.getItems();
            if (items == null || items.isEmpty()) {
                // Nothing older is left, so the footer goes away.
                maxCount = app.getBdList().size();
            } else {
                mergeMails(items);
            }
        }
        updateFooter();
    }

    /** A summary has been fetched: the mail is read again to show it. */
    private void onSummary(MailSummaryBD result) {
        // Ignored in search mode, when no uid came back, or when the mail has left the list.
        if (mailMode == MODE_SEARCH || result.getUid() == null || indexOfMail(result.getUid()) < 0) {
            return;
        }
        ArrayList<String> uids = new ArrayList<String>();
        uids.add(result.getUid());
        // Tagged with loadIndex, the reply is merged by mergeMails, replacing the row with the
        // summarised item.
        MailBSImpl.getInstance().getSpecificMailList(normalizeFolder(currentFolderPath),
                getMailType(currentFolderPath), uids, this, REQ_SUMMARY_ITEM, loadIndex, System.currentTimeMillis());
    }

    private void onMailCount(MailCountBD result, boolean folderList) {
        if (!"0".equals(result.getErrorCode())) {
            return;
        }
        if (folderList) {
            // The folder list keeps one number per server path, and a reply without a path is
            // skipped.
            if (result.getFolderPath() != null) {
                unreadCounts.put(result.getFolderPath(), parseCount(result.getUnreadCount(), 0));
                buildFolderItems();
            }
        } else if (result.getFolderPath() == null
                || result.getFolderPath().equals(normalizeFolder(currentFolderPath))) {
            // In the views of the inbox, the unread and flagged numbers are their totals.
            String count = UNREAD_FOLDER.equals(currentFolderPath) ? result.getUnreadCount()
                    : FLAG_FOLDER.equals(currentFolderPath) ? result.getFlagCount() : result.getMaxCount();
            // Example: in the flagged view with a flag count of 7, maxCount becomes 7; an
            // unparsable count keeps the old total.
            maxCount = parseCount(count, maxCount);
            updateFooter();
        }
    }

    private void onFolderList(ListBD result) {
        List<BasicBD> items = result.getItems();
        if (!"0".equals(result.getErrorCode()) || items == null) {
            return;
        }
        // MailMainActivity gets its own copy of the item list.
        MailMainActivity.setFolderList(new ArrayList<BasicBD>(items));
        favFolders.clear();
        for (BasicBD bd : items) {
            MailFolderBD folder = (MailFolderBD) bd;
            // Counts are stored for every folder, favourite or not, but only favourites reach the
            // slide list.
            unreadCounts.put(folder.getFolderPath(), folder.getUnreadNum());
            // Any favourite value other than "0" counts as favourite, null included.
            if (!"0".equals(folder.getFavourite())) {
                favFolders.add(folder);
            }
        }
        buildFolderItems();
    }

    // ================================= folders (slide list) =================================

    /**
     * The slide list: the inbox with its unread and flagged views, the other default folders, and
     * then the favourite folders. Type 1 rows are spacers.
     */
    private void buildFolderItems() {
        // Example order: inbox, Unread, Flag, spacer, drafts, outbox, sent, trash, then a spacer
        // and the favourites in MailUtil's order.
        folderItems.clear();
        MailFolderBD inbox = folderItem(inboxPath, 0);
        inbox.setFixedFolder(true);
        folderItems.add(inbox);
        folderItems.add(folderItem(UNREAD_FOLDER, 0));
        folderItems.add(folderItem(FLAG_FOLDER, 0));
        folderItems.add(folderItem("", 1));
        String[] defaults = {draftPath, outboxPath, sentPath, trashPath};
        for (String path : defaults) {
            folderItems.add(folderItem(path, 0));
        }
        List<String> shown = new ArrayList<String>(Arrays.asList(defaults));
        shown.add(inboxPath);
        boolean spacer = false;
        for (BasicBD bd : MailUtil.getInstance().sortFolders(new ArrayList<BasicBD>(favFolders))) {
            String path = ((MailFolderBD) bd).getFolderPath();
            // A favourite that is already listed, as a default folder or an earlier favourite, is
            // skipped, and so is one without a path.
            if (path == null || shown.contains(path)) {
                continue;
            }
            // The second spacer appears only when at least one favourite remains.
            if (!spacer) {
                folderItems.add(folderItem("", 1));
                spacer = true;
            }
            shown.add(path);
            folderItems.add(folderItem(path, 0));
        }
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
    }

    private MailFolderBD folderItem(String path, int type) {
        MailFolderBD folder = new MailFolderBD();
        folder.setFolderPath(path);
        folder.setType(type);
        // The unread view counts the inbox's unread mails.
        Integer unread = unreadCounts.get(UNREAD_FOLDER.equals(path) ? inboxPath : path);
        folder.setUnreadNum(FLAG_FOLDER.equals(path) || unread == null ? 0 : unread);
        // Spacer rows are never selected; a view row is selected when its name is the shown path.
        folder.setSelectedFolder(type == 0 && path.equals(currentFolderPath));
        return folder;
    }

    private void removeFavFolder(String folderPath) {
        for (Iterator<BasicBD> it = favFolders.iterator(); it.hasNext();) {
            if (((MailFolderBD) it.next()).getFolderPath().equals(folderPath)) {
                it.remove();
            }
        }
        // The removed folder's cache goes too, and if that folder is shown, the inbox opens in its
        // place.
        mailListCache.remove(folderPath);
        if (folderPath != null && folderPath.equals(currentFolderPath)) {
            openFolder(inboxPath, false);
        } else {
            buildFolderItems();
        }
    }

    private void updateTitle() {
        String name;
        if (UNREAD_FOLDER.equals(currentFolderPath)) {
            name = getString(R.string.unread);
        } else if (FLAG_FOLDER.equals(currentFolderPath)) {
            name = getString(R.string.flag);
        } else {
            // The two views take their names from resources, and other paths go through MailUtil's
            // display name.
            name = MailUtil.getInstance().getFolderDisplayName(getActivity(), currentFolderPath);
        }
        titleText.setText(name);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    private void showFolderManage(Bundle args) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        FolderManageFragment folderManageFragment = new FolderManageFragment();
        folderManageFragment.setArguments(args);
        transaction.setCustomAnimations(R.animator.fragment_right_in, R.animator.fragment_right_out,
                R.animator.fragment_right_in, R.animator.fragment_right_out);
        // Back returns from the folder screen to the list.
        transaction.addToBackStack("MailMainFragment");
        // Phones and landscape pads cover the list pane; portrait pads use the drawer, opened.
        if (MailMainActivity.isPhone() || MailMainActivity.isLandscapeMode()) {
            transaction.add(R.id.mail_fragment_main_left, folderManageFragment, "FolderManageFragmentTag").commit();
        } else {
            transaction.add(R.id.mail_fragment_drawer, folderManageFragment, "FolderManageFragmentTag").commit();
            ((MailMainActivity) getActivity()).controlDrawer("open");
        }
    }

    // ===================================== opening mails =====================================

    /**
     * Opens the mail at a list index: in ReadMailActivity on a phone, in the right pane on a pad.
     */
    private void openMail(int index) {
        MailListItemBD mail = (MailListItemBD) app.getBdList().get(index);
        setSelectedPosition(index + 1);
        Bundle bundle = new Bundle();
        bundle.putString("folderName", titleText.getText().toString());
        bundle.putString("folderPath", currentFolderPath);
        bundle.putInt("position", index + 1);
        // The mail item itself goes into the bundle as a Serializable, together with its 1-based
        // position and the shown path.
        bundle.putSerializable("mailDetail", mail);
        bundle.putInt("mailType", Integer.parseInt(getMailType(currentFolderPath)));
        if (MailMainActivity.isPhone()) {
            // The reader indexes into the shown list, so it stays as it is until the list is back.
            mailListLocked = true;
            Intent intent = new Intent(getActivity(), ReadMailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            ReadMailFragment readMailFragment = new ReadMailFragment();
            readMailFragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.mail_fragment_main_right, readMailFragment, "ReadMailFragmentTag")
                    .commitAllowingStateLoss();
            if (!MailMainActivity.isLandscapeMode()) {
                ((MailMainActivity) getActivity()).controlDrawer("close");
            }
            mailAdapter.notifyDataSetChanged();
        }
    }

    private void closeReader() {
        selectedMail = null;
        // On a phone no reader fragment is found, so only the list state and footer change.
        ReadMailFragment readMailFragment = getReadMailFragment();
        if (readMailFragment != null) {
            getFragmentManager().beginTransaction().remove(readMailFragment).commitAllowingStateLoss();
        }
        mailAdapter.notifyDataSetChanged();
        updateFooter();
    }

    private void setSelectedPosition(int position) {
        List<BasicBD> list = app.getBdList();
        selectedPosition = position;
        // Example: position 1 picks index 0. Position 0, or 21 with 20 mails, leaves selectedMail
        // null while selectedPosition still records the value.
        selectedMail = position >= 1 && position <= list.size() ? (MailListItemBD) list.get(position - 1) : null;
    }

    // ================================== batch edit and search ==================================

    private void enterEditMode(int index) {
        // A batch call in flight or another mode blocks the edit; otherwise the long-pressed mail
        // starts selected.
        if (editModeDisabled || mailMode != MODE_NORMAL) {
            return;
        }
        mailMode = MODE_EDIT;
        ((MailListItemBD) app.getBdList().get(index)).setSelected(true);
        updateModeViews();
        updateFooter();
        mailAdapter.notifyDataSetChanged();
    }

    private void toggleSelection(int index) {
        MailListItemBD mail = (MailListItemBD) app.getBdList().get(index);
        mail.setSelected(!mail.isSelected());
        updateModeViews();
        mailAdapter.notifyDataSetChanged();
    }

    private ArrayList<String> selectedUids() {
        ArrayList<String> uids = new ArrayList<String>();
        for (BasicBD bd : app.getBdList()) {
            if (((MailListItemBD) bd).isSelected()) {
                uids.add(((MailListItemBD) bd).getUid());
            }
        }
        return uids;
    }

    /** True when any selected mail has the flag off, so the batch action turns it on. */
    private boolean anySelectedWithout(boolean star) {
        for (BasicBD bd : app.getBdList()) {
            MailListItemBD mail = (MailListItemBD) bd;
            String flag = star ? mail.getStarFlag() : mail.getFlag();
            // Example: three selected with one lacking "1" gives true, so the batch turns the flag
            // on for all three. With every selected flag on it gives false, and the batch turns
            // them off.
            if (mail.isSelected() && !"1".equals(flag)) {
                return true;
            }
        }
        return false;
    }

    private void runBatch(int requestId) {
        ArrayList<String> uids = selectedUids();
        // Nothing selected, or a batch still running, does nothing.
        if (uids.isEmpty() || !pendingOpUids.isEmpty()) {
            return;
        }
        String folder = normalizeFolder(currentFolderPath);
        // Delete is refused at once under an offline protocol, while marking read or star goes on.
        if (requestId == REQ_DELETE && MailUtil.getInstance().isOfflineProtocol(app)) {
            widget.showToastResource(R.string.delete_mail_failed_dueto_offline, Toast.LENGTH_SHORT);
            return;
        }
        // The uids are kept for the reply, and editModeDisabled blocks a new batch edit until
        // onBatchResult.
        pendingOpUids.addAll(uids);
        editModeDisabled = true;
        widget.showMessage(rootView, 2);
        if (requestId == REQ_MARK_READ) {
            pendingOpFlag = anySelectedWithout(false) ? Constant.READ_FLAG : Constant.UNREAD_FLAG;
            MailBSImpl.getInstance().markRead(folder, uids, pendingOpFlag, this, REQ_MARK_READ);
        } else if (requestId == REQ_MARK_STAR) {
            pendingOpFlag = anySelectedWithout(true) ? Constant.STAR_FLAG : Constant.UNSTAR_FLAG;
            MailBSImpl.getInstance().markStar(folder, uids, pendingOpFlag, this, REQ_MARK_STAR);
        } else {
            MailBSImpl.getInstance().deleteMail(folder, uids, this, REQ_DELETE);
        }
    }

    private void onBatchResult(int requestId, String errorCode) {
        widget.hideMessage();
        editModeDisabled = false;
        // A copy is taken before clearing, so the batch lock is released before the result is
        // applied.
        ArrayList<String> uids = new ArrayList<String>(pendingOpUids);
        pendingOpUids.clear();
        if (!"0".equals(errorCode)) {
            // Error "1007" shows the offline text. Any other error, or none from an empty reply,
            // shows the failure text and leaves the list as it was.
            widget.showToastResource("1007".equals(errorCode) ? R.string.offline : R.string.failed, Toast.LENGTH_SHORT);
            return;
        }
        if (requestId == REQ_MARK_READ) {
            changeMailFlag(uids, Constant.READ_FLAG.equals(pendingOpFlag));
            // A read change alters the unread number, so the folder list asks for it again.
            startGetMailCount(2, currentFolderPath);
        } else if (requestId == REQ_MARK_STAR) {
            changeMailStarFlag(uids, Constant.STAR_FLAG.equals(pendingOpFlag));
        } else {
            // If the open mail is among the deleted ones, its reader closes first.
            if (selectedMail != null && uids.contains(selectedMail.getUid())) {
                closeReader();
            }
            deleteMails(uids);
            // The trash is marked to sync when it is next shown.
            folderRefreshState.put(trashPath, true);
        }
        if (mailMode == MODE_EDIT) {
            backToNormal("0", "");
        }
        // In the unread and flagged views, mails the batch took out of the view leave it now, and
        // the cache is saved after that.
        dropMailsOutsideView();
        saveCurrentFolder();
    }

    private void moveSelectedMails() {
        ArrayList<String> uids = selectedUids();
        if (uids.isEmpty()) {
            return;
        }
        // Kept until the folder screen returns through backToNormal with from "5".
        movingUids = uids;
        Bundle bundle = new Bundle();
        bundle.putString("folderManageFrom", "moveMail");
        bundle.putString("srcFolderPath", currentFolderPath);
        bundle.putString("whichFragment", "MailMainFragmentTag");
        bundle.putStringArrayList("mailIds", uids);
        // Tells the folder screen whether any moving mail is unread, meaning its flag is not "1".
        bundle.putBoolean("isExistUnreadMail", anySelectedWithout(false));
        showFolderManage(bundle);
    }

    private void enterSearchMode() {
        if (mailMode == MODE_EDIT) {
            backToNormal("0", "");
        }
        // Calling it again while searching changes nothing, so search results never overwrite the
        // saved list.
        if (mailMode == MODE_SEARCH) {
            return;
        }
        mailMode = MODE_SEARCH;
        // Replies still due for the folder's list are dropped; its sync ends here.
        loadIndex++;
        mailSyncing = false;
        listView.onRefreshComplete();
        normalItems.clear();
        // The folder's list is saved for exitSearchMode.
        normalItems.addAll(app.getBdList());
        listView.setSearchMode(true);
        updateModeViews();
        updateFooter();
        searchText.requestFocus();
    }

    private void startSearch() {
        // Blank or whitespace-only input starts nothing.
        String key = searchText.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        List<String> keys = new ArrayList<String>();
        keys.add(key);
        // One keyword only; the search runs in the server folder behind the shown path, with that
        // path's mail type.
        MailBSImpl.getInstance().searchLocalMail(normalizeFolder(currentFolderPath), getMailType(currentFolderPath),
                searchType, keys, null, this, REQ_SEARCH);
    }

    private void onSearchResult(MailListBD result) {
        // A reply arriving after search mode ended is ignored, so it cannot replace the restored
        // list.
        if (mailMode != MODE_SEARCH) {
            return;
        }
        List<BasicBD> list = app.getBdList();
        list.clear();
        if ("0".equals(result.getErrorCode()) && result.getItems() != null) {
            list.addAll(result.<BasicBD>getItems());
            sortMails(list);
        } else {
            // On error the list stays empty, and the no-result view shows beside the toast.
            widget.showToastResource(R.string.searching_fail, Toast.LENGTH_SHORT);
        }
        noResultLayout.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        mailAdapter.notifyDataSetChanged();
    }

    private void chooseSearchType() {
        final String[] types = {getString(R.string.search_all), getString(R.string.search_from),
            getString(R.string.search_to), getString(R.string.search_subject)};
        widget.buildAlertDialog(getString(R.string.search_label), types);
        widget.setOnSelectedListener(new OnSelectedListener() {
            @Override
            public void onSelected(String content, int position) {
                // Search types: 0 all fields, 1 sender, 2 recipients, 3 subject.
                searchType = String.valueOf(position);
                searchTypeText.setText(content);
                startSearch();
            }
        });
        widget.showDialog();
    }

    /** Shows the title bar, the edit bar or the search bar for the mode. */
    private void updateModeViews() {
        headLayout.setVisibility(mailMode == MODE_NORMAL ? View.VISIBLE : View.GONE);
        editHeadLayout.setVisibility(mailMode == MODE_EDIT ? View.VISIBLE : View.GONE);
        editBottom.setVisibility(mailMode == MODE_EDIT ? View.VISIBLE : View.GONE);
        searchLayout.setVisibility(mailMode == MODE_SEARCH ? View.VISIBLE : View.GONE);
        if (mailMode != MODE_SEARCH) {
            noResultLayout.setVisibility(View.GONE);
        }
        if (drawerLayout != null) {
            // The drawer is locked closed outside normal mode, so no folder switch can start
            // during an edit or a search.
            drawerLayout.setDrawerLockMode(mailMode == MODE_NORMAL ? DrawerLayout.LOCK_MODE_UNLOCKED
                    : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (mailMode == MODE_EDIT) {
            // The edit labels follow the selection: if any selected mail lacks the flag, the
            // button offers to set it.
            editTitleText.setText(getString(R.string.mail_selected) + "(" + selectedUids().size() + ")");
            readText.setText(anySelectedWithout(false) ? R.string.mail_read : R.string.mail_unread);
            flagText.setText(anySelectedWithout(true) ? R.string.mail_mark : R.string.mail_unmark);
        }
    }

    private void showNetworkState(int status) {
        // 1 online, 2 connecting, 0 offline.
        networkLayout.setVisibility(status == 1 ? View.GONE : View.VISIBLE);
        networkText.setText(status == 2 ? R.string.net_warn_network_connecting : R.string.net_warn_no_network);
    }

    private void showSetPopup(View anchor) {
        // Created once and reused; a tap while it is showing does nothing.
        if (setPopup == null) {
            setPopup = new SetPopupWindow(getActivity(), LayoutInflater.from(getActivity()), 0);
            setPopup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            setPopup.setFocusable(true);
            setPopup.setOutsideTouchable(true);
        }
        if (!setPopup.isShowing()) {
            setPopup.showAsDropDown(anchor, 0, 0);
        }
    }

    // ======================================== helpers ========================================

    private static String getMailType(String folderPath) {
        // Mail type 0 is a folder, 1 the unread view and 2 the flagged view of the inbox.
        if (UNREAD_FOLDER.equals(folderPath)) {
            return String.valueOf(Constant.UNREAD_MAIL_TYPE);
        }
        return FLAG_FOLDER.equals(folderPath) ? "2" : String.valueOf(Constant.NORMAIL_MAIL_TYPE);
    }

    private static String getDisplayCount() {
        String count = SettingsBSImpl.getInstance().getCommonSettings().getMailNumPerPage();
        // The page size comes from settings as text, or "20" when unset.
        return TextUtils.isEmpty(count) ? "20" : count;
    }

    private static int parseCount(String count, int fallback) {
        // Integer.parseInt throws NumberFormatException on null as well, so null and non-numbers
        // both give the fallback.
        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private ArrayList<String> shownUids() {
        // A fresh list of uids each call, in shown order.
        ArrayList<String> uids = new ArrayList<String>();
        for (BasicBD bd : app.getBdList()) {
            uids.add(((MailListItemBD) bd).getUid());
        }
        return uids;
    }

    private int indexOfMail(String uid) {
        List<BasicBD> list = app.getBdList();
        // Linear scan by uid, -1 when absent; every list item needs a non-null uid, since equals
        // is called on it.
        for (int i = 0; i < list.size(); i++) {
            if (((MailListItemBD) list.get(i)).getUid().equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    /** Newest first: server dates ("yyyy-MM-dd HH:mm:ss") sort as text. */
    private static void sortMails(List<BasicBD> list) {
        Collections.sort(list, new Comparator<BasicBD>() {
            @Override
            public int compare(BasicBD first, BasicBD second) {
                // Comparing second against first gives descending order, with the newest on top.
                return ((MailListItemBD) second).getServerDate().compareTo(((MailListItemBD) first).getServerDate());
            }
        });
    }

    /** List position to list index, or -1 for the header, the footer and the empty-list row. */
    private int toIndex(int position) {
        // Example: with one header, position 1 is index 0, while the footer, at the list size plus
        // the headers, gives -1.
        int index = position - listView.getHeaderViewsCount();
        return index >= 0 && index < app.getBdList().size() ? index : -1;
    }

    private AdapterView.OnItemClickListener mailClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = toIndex(position);
            if (index < 0) {
                return;
            }
            if (mailMode == MODE_EDIT) {
                toggleSelection(index);
            } else {
                openMail(index);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mailLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            int index = toIndex(position);
            // A long press starts a batch edit only from normal mode; returning false leaves the
            // event unconsumed.
            if (index < 0 || mailMode != MODE_NORMAL) {
                return false;
            }
            enterEditMode(index);
            return true;
        }
    };

    private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MailFolderBD folder = (MailFolderBD) folderItems.get(position);
            // Spacer rows, type 1, ignore taps.
            if (folder.getType() == 0) {
                openFolder(folder.getFolderPath(), false);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.barSlideArea:
                    drawerLayout.openDrawer(GravityCompat.START);
                    break;
                case R.id.head_search:
                    enterSearchMode();
                    break;
                case R.id.folder_edit_btn:
                    showFolderManage(null);
                    break;
                case R.id.head_write:
                    Intent intent = new Intent(getActivity(), WriteMailActivity.class);
                    intent.putExtra("from", 0);
                    startActivity(intent);
                    break;
                case R.id.head_set:
                    showSetPopup(view);
                    break;
                case R.id.mail_cancel:
                    // Cancel ends the edit without removing mails; only from "5" removes them.
                    backToNormal("2", "0");
                    break;
                case R.id.read_mail_layout:
                    runBatch(REQ_MARK_READ);
                    break;
                case R.id.flag_mail_layout:
                    runBatch(REQ_MARK_STAR);
                    break;
                case R.id.delete_mail_layout:
                    runBatch(REQ_DELETE);
                    break;
                case R.id.move_mail_layout:
                    moveSelectedMails();
                    break;
                case R.id.search_back:
                    exitSearchMode();
                    break;
                case R.id.search_type:
                    chooseSearchType();
                    break;
                case R.id.moreContainer:
                    loadElderMails();
                    break;
                default:
                    break;
            }
        }
    };
}
