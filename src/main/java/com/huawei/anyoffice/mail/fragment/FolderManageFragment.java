/*
 * Shows the mailbox's folders in one of two modes: managing folders (open a folder editor, create
 * a folder, toggle favourites, then save or cancel) or choosing where to move the given mails.
 * onCreateView reads the arguments, finds the views, builds the adapter and loads folders from
 * lists cached statically on MailMainActivity, or else asks MailBSImpl for them. Every server
 * answer comes back through onCallbackResult, keyed by the request id passed with the call.
 * Favourite edits change folderList in place and are also recorded in favFolderMap and
 * notFavFolderList, so cancel can undo them and a later remote refresh can apply them again. A
 * move sends request 1000, and its success reply updates the mail caches and navigates back.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.adapter.MailboxFolderAdapter;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class used to manage foldersFragment.
 */
public class FolderManageFragment extends MailSuperFragment {

    // The flag to distinguish Fragments type.
    private String whichFragment;

    /**
     * True when the arguments ask for move mode; initArgs sets it, and initViews, bindListeners,
     * the click handlers and refreshUI branch on it.
     */
    private boolean isMoveMail = false;

    // 移动邮件的所有邮件UID
    private ArrayList<String> mailIds = new ArrayList<String>();

    /**
     * Shows the folder rows through folderAdapter; its height is recomputed by
     * MailMainActivity.setListViewHeight after every data change.
     */
    private ListView folderListView;

    private LinearLayout saveButton;

    private LinearLayout cancelButton;

    private TextView title;

    private LinearLayout newFolderLayout;

    private View rootView;

    private LinearLayout inboxLayout;

    private LinearLayout unreadLayout;

    private LinearLayout flagLayout;

    /**
     * Backing list shared with folderAdapter and published to MailMainActivity's caches; callbacks
     * clear and refill it in place so both keep the same reference.
     */
    private List<BasicBD> folderList = new ArrayList<BasicBD>();

    private MailboxFolderAdapter folderAdapter;

    /**
     * Paths of folders whose favourite flag is not "0", built by collectFavFolders and sent to the
     * server on save; null when the folder list is empty.
     */
    private List<String> favFolderList = null;

    /**
     * Folder objects matching favFolderList, handed to the activity to redraw its favourite
     * folders.
     */
    private List<BasicBD> favFolders = null;

    /**
     * Paths whose favourite was switched off in this session, mapped to the favourite value they
     * had before; restoreFavourites writes these values back on cancel.
     */
    private Map<String, String> favFolderMap = new HashMap<String, String>();

    /**
     * Paths whose favourite was switched on in this session; on cancel restoreFavourites resets
     * them to "0", and a remote refresh sets them to "1" again.
     */
    private List<String> notFavFolderList = new ArrayList<String>();

    /**
     * Cover shown while a move request is pending; the getter lets other classes reach it.
     */
    private View overlapView;

    private Widget widget;

    /**
     * Folder the mails are moved from; empty unless move mode supplied one, and compared by
     * isValidTarget and initViews.
     */
    private String srcFolderPath = "";

    /**
     * Form of srcFolderPath produced by MailMainFragment.normalizeFolder; this is the value passed
     * as the move source.
     */
    private String srcFolderId = "";

    /**
     * Set just before each move request so the 1000 callback knows where the mails went.
     */
    private String targetFolderPath = "";

    private String folderManageFrom;

    /**
     * Set from the arguments when a moved mail is unread; it is cleared after the target's unread
     * count is refreshed once.
     */
    private boolean isExistUnreadMail = false;

    private FragmentManager fragmentManager;

    private Activity activity;

    /**
     * 从阅读邮件页移动时选中邮件的位置
     */
    private int selectedMailPosition;

    /**
     * Read from the gateway policy; the value "0" makes a remote refresh reload the favourite list
     * from the server.
     */
    private String mailProtocol;

    /**
     * True when the mail server type is "1"; Notes servers also forbid the outbox as a move
     * target.
     */
    private boolean isNotes = false;

    public View getOverlapView() {
        return overlapView;
    }

    private String logTag = "UI_MAIL_FOLDER";

    private LinearLayout finishLayout;

    /**
     * 判断本次发送请求是否为刷新时的Push模式
     */
    private boolean isRefreshFolderListPush;

    /**
     * Reused for each failed-move tracker event; it is cleared before every use so an old error
     * code never leaks into the next event.
     */
    private Map<String, String> trackerParams = new HashMap<String, String>();

    private AnyMailApplication application;

    /**
     * The activity, its fragment manager and the application are captured here, before any view or
     * callback exists. Later code and server callbacks use these fields rather than calling
     * getActivity().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getActivity();
        fragmentManager = activity.getFragmentManager();
        application = (AnyMailApplication) activity.getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first because initArgs resizes rootView's layout params and findViews looks up
        // children in it. initViews then needs both the arguments and the views.
        rootView = inflater.inflate(R.layout.folder_manager, container, false);
        initArgs();
        findViews();
        initViews();
        // Setting even a null click listener makes the root clickable, so taps on empty areas are
        // used up here and do not reach fragments underneath.
        rootView.setOnClickListener(null);
        return rootView;
    }

    private void initArgs() {
        // On tablets in portrait the panel takes two thirds of the screen.
        // Integer division comes first, e.g. 1000 / 3 * 2 = 666.
        if (!MailMainActivity.isPhone() && !MailMainActivity.isLandscapeMode()) {
            FrameLayout.LayoutParams vg = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            vg.width = MailMainActivity.getSCREEN_WIDTH() / 3 * 2;
            rootView.setLayoutParams(vg);
        }
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Only the value "moveMail" switches on move mode; without arguments, or with any
            // other value, the fragment manages folders.
            folderManageFrom = bundle.getString("folderManageFrom");
            // 区分是移动邮件的文件夹管理还是点击“文件夹”按钮的文件夹管理
            if (folderManageFrom != null && folderManageFrom.equals("moveMail")) {
                isMoveMail = true;
                whichFragment = bundle.getString("whichFragment");
                srcFolderPath = bundle.getString("srcFolderPath") != null ? bundle
                        .getString("srcFolderPath") : "";

                // Mail UIDs to move. They are sent with the move request and later removed from
                // the source folder's mail cache.
                mailIds = bundle.getStringArrayList("mailIds");
                isExistUnreadMail = bundle.getBoolean("isExistUnreadMail", false);
                // 获取srcFolderId
                srcFolderId = MailMainFragment.normalizeFolder(srcFolderPath);
                // The read-mail page also sends the mail's list position, which is 1-based;
                // moveMail subtracts one when it removes that item.
                if (whichFragment.equals("ReadMailFragmentTag")) {
                    selectedMailPosition = bundle.getInt("selectedMailPosition");
                }
            }
        }
        isNotes = "1".equals(SettingsBSImpl.getInstance().getMailServerSettings().getServerType());

        mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();

        L.infoWithTag(logTag, "isNotes:" + isNotes + "mailProtocol:" + mailProtocol);
    }

    private void findViews() {
        saveButton = (LinearLayout) rootView.findViewById(R.id.new_relation_finish);
        finishLayout = (LinearLayout) rootView.findViewById(R.id.finish);
        cancelButton = (LinearLayout) rootView.findViewById(R.id.new_relation_cancel);
        title = (TextView) rootView.findViewById(R.id.new_ralation_title);
        folderListView = (ListView) rootView.findViewById(R.id.mailbox_container_folder);
        inboxLayout = (LinearLayout) rootView.findViewById(R.id.inbox);
        unreadLayout = (LinearLayout) rootView.findViewById(R.id.unread);
        flagLayout = (LinearLayout) rootView.findViewById(R.id.flag);
        newFolderLayout = (LinearLayout) rootView.findViewById(R.id.new_folder);
        overlapView = rootView.findViewById(R.id.overlap);
        widget = new Widget(activity);
    }

    /**
     * In move mode the save and new-folder controls are hidden, and the unread and flagged rows
     * are greyed out, since those views cannot take moved mail. The header is set first, then the
     * adapter is built and the folders are loaded.
     */
    private void initViews() {
        if (isMoveMail) {
            title.setText(getResources().getString(R.string.move_mail_to));
            finishLayout.setVisibility(View.INVISIBLE);
            newFolderLayout.setVisibility(View.GONE);
            TextView unreadtv = (TextView) rootView.findViewById(R.id.unreadtv);
            unreadLayout.setEnabled(false);
            unreadtv.setTextColor(getResources().getColor(R.color.text_gray));
            TextView flagTv = (TextView) rootView.findViewById(R.id.flagtv);
            flagLayout.setEnabled(false);
            flagTv.setTextColor(getResources().getColor(R.color.text_gray));

            // 从未读信件、已加星标、收件箱移动出去不能选择本来文件夹
            if (srcFolderPath.equals(MailMainFragment.getUnreadFolderPath())
                    || srcFolderPath.equals(MailMainFragment.getFlaggedFolderPath())
                    || srcFolderPath.equals(MailMainFragment.getInboxPath())) {
                inboxLayout.setEnabled(false);
                TextView inboxtv = (TextView) rootView.findViewById(R.id.inboxtv);
                inboxtv.setTextColor(getResources().getColor(R.color.text_gray));
            }
        } else {
            title.setText(getResources().getString(R.string.mailbox));
        }

        // folderList starts as an ArrayList, so the adapter is built here before loadFolderList
        // can call refreshUI.
        if (folderList instanceof ArrayList) {
            folderAdapter = new MailboxFolderAdapter(activity, (ArrayList<BasicBD>) folderList);
        }
        loadFolderList();
        bindListeners();
    }

    /**
     * 获取远端文件夹列表，需要时同时获取本地列表
     */
    public void refreshFolderList(boolean isPush, boolean isRefreshLocal) {
        // Asks for the remote list under id 1006, whose callback re-applies this session's unsaved
        // favourite edits. It also asks for the local list under id 1005 when requested, and that
        // reply only refreshes the activity's folder cache.
        L.infoWithTag(logTag, "FolderManageFragment -> refreshFolderList isRefreshFolderListPush = " + isPush
                + " needLocal = " + isRefreshLocal);
        // Read later by refreshRemoteList when the 1006 reply arrives, so it must be stored before
        // the request is sent.
        isRefreshFolderListPush = isPush;
        // 获取远端列表
        MailBSImpl.getInstance()
                .getRemoteFolderList(this, 1006,
                        System.currentTimeMillis());
        // 获取本地列表
        if (isRefreshLocal) {
            MailBSImpl.getInstance().getLocalFolderList(this, 1005,
                    System.currentTimeMillis());
        }
    }

    /**
     * 删除指定的项
     */
    public void removeFolderItem(MailFolderBD fBD) {
        // Matches by folder path and removes only the first match; it returns at once so the loop
        // never reads past the shrunken list.
        if (folderList != null) {
            int size = folderList.size();
            for (int i = 0; i < size; i++) {
                if (fBD.getFolderPath().equals(((MailFolderBD) folderList.get(i)).getFolderPath())) {
                    folderList.remove(i);
                    folderAdapter.notifyDataSetChanged();
                    MailMainActivity.setListViewHeight(folderAdapter, folderListView);
                    return;
                }
            }
        }
    }

    /**
     * 更新指定的项
     */
    public void updateFolderItem(MailFolderBD fBD) {
        // Only non-empty push and subscribe flags are copied onto the matching row, so an empty or
        // null flag in fBD keeps the current value. After a match the adapter is refreshed and the
        // favourite cache on MailMainActivity is replaced with this list.
        if (folderList != null) {
            for (int i = 0; i < folderList.size(); i++) {
                String path = ((MailFolderBD) folderList.get(i)).getFolderPath();
                if (fBD.getFolderPath().equals(path)) {
                    if (!TextUtils.isEmpty(fBD.getPushFlag())) {
                        ((MailFolderBD) folderList.get(i)).setPushFlag(fBD.getPushFlag());
                    }
                    if (!TextUtils.isEmpty(fBD.getSubscribeFlag())) {
                        ((MailFolderBD) folderList.get(i)).setSubscribeFlag(fBD.getSubscribeFlag());
                    }
                    folderAdapter.notifyDataSetChanged();
                    if (folderList instanceof ArrayList) {
                        MailMainActivity.setFavFolderList((ArrayList<BasicBD>) folderList);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The save button and the new-folder row get listeners only in manage mode. The unread and
     * flagged rows are bound in both modes, but clickListener has no case for them, so their
     * clicks do nothing.
     */
    private void bindListeners() {
        // new_relation_cancel返回邮箱列表
        cancelButton.setOnClickListener(clickListener);
        // 此时是文件夹管理,新增点击事件
        if (!isMoveMail) {
            saveButton.setOnClickListener(clickListener);
            // 新建目录请求
            newFolderLayout.setOnClickListener(clickListener);
        }
        folderListView.setOnItemClickListener(itemClickListener);

        inboxLayout.setOnClickListener(clickListener);

        unreadLayout.setOnClickListener(clickListener);

        flagLayout.setOnClickListener(clickListener);
    }

    /**
     * 判断移动邮件的目标文件夹是否有效，过滤草稿箱、已发送、源文件夹等固定文件夹
     * 
     * @param targetPath
     * @return
     */
    public boolean isValidTarget(String targetPath) {
        // Returns false for drafts, sent, the source folder itself, the Notes outbox, and the
        // inbox when the source is the unread or flagged view. Example: with source "unread",
        // target inbox gives false and target "Archive" gives true.
        boolean isValidTarget = true;
        boolean srcInUnreadFlagInbox = ((srcFolderPath.equals(MailMainFragment.getUnreadFolderPath())
                || srcFolderPath.equals(MailMainFragment.getFlaggedFolderPath()))
                && targetPath.equals(MailMainFragment.getInboxPath()));
        if (targetPath.equals(MailMainFragment.getDraftPath()) || targetPath.equals(MailMainFragment.getSentPath())

                || srcFolderPath.equals(targetPath)
                // Notes邮箱的发件箱不能作为目标
                || (isNotes && targetPath.equals(MailMainFragment.getOutboxPath())) || srcInUnreadFlagInbox) {
            isValidTarget = false;
        }
        return isValidTarget;
    }

    /**
     * Unlike showFolderEdit, this does not look for an existing editor tag first, so repeated taps
     * can stack editors. The back-stack entry lets cancel in the editor return here.
     */
    private void showNewFolderEdit() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        FolderEditFragment add = new FolderEditFragment();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.animator.fragment_right_in, R.animator.fragment_right_out,
                R.animator.fragment_right_in, R.animator.fragment_right_out);
        // Phones, and tablets in landscape, place the editor in the main left pane;
        // otherwise it goes into the drawer.
        if (MailMainActivity.isPhone() || MailMainActivity.isLandscapeMode()) {
            ft.add(R.id.mail_fragment_main_left, add, "FolderEditFragmentTag").commit();
        } else {
            ft.add(R.id.mail_fragment_drawer, add, "FolderEditFragmentTag").commit();
        }
    }

    /**
     * Only one editor at a time: a second tap while an editor with this tag exists is just logged.
     * The editor's arguments are the folder's path and flags as strings.
     */
    private void showFolderEdit(MailFolderBD fBD) {
        if (null == fragmentManager.findFragmentByTag("FolderEditFragmentTag")) {
            L.infoWithTag(logTag, "FolderManage -> toFolderEdit");
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Bundle args = new Bundle();
            args.putString("folderPath", fBD.getFolderPath());
            args.putString("isSystem", fBD.getIsSystem());
            args.putString("pushFlag", fBD.getPushFlag());
            args.putString("subscribeFlag", fBD.getSubscribeFlag());

            // A path in favFolderMap had its favourite switched off in this session, so the editor
            // is told "1" rather than the folder's current value.
            if (favFolderMap.containsKey(fBD.getFolderPath())) {
                // 如果当前是取消收藏则原来设置为不收藏，目前为收藏
                args.putString("favourite", "1");
            } else {
                args.putString("favourite", fBD.getFavourite());
            }
            FolderEditFragment detailFragment = new FolderEditFragment();
            detailFragment.setArguments(args);
            ft.setCustomAnimations(R.animator.fragment_right_in, R.animator.fragment_right_out,
                    R.animator.fragment_right_in, R.animator.fragment_right_out);
            ft.addToBackStack(null);
            if (MailMainActivity.isPhone() || MailMainActivity.isLandscapeMode()) {
                ft.add(R.id.mail_fragment_main_left, detailFragment, "FolderEditFragmentTag").commit();
            } else {
                ft.add(R.id.mail_fragment_drawer, detailFragment, "FolderEditFragmentTag").commit();
            }
        } else {
            L.infoWithTag(logTag, "FolderManage -> toFolderEdit has exist folderEditFragment");
        }
    }

    /**
     * Prefers the favourite cache filled by an earlier remote reply; it sorts that cache, writes
     * it back and shows it without a new request. Otherwise it first shows the local cache if
     * there is one, then requests the remote list under id 1002. With neither cache the list stays
     * empty until the 1002 reply arrives.
     */
    private void loadFolderList() {
        if (MailMainActivity.getFavFolderList() != null) {
            L.infoWithTag(logTag, "getRemoteFolderList cache is not null");
            folderList = MailUtil.getInstance().sortFolders(MailMainActivity.getFavFolderList());
            if (folderList instanceof ArrayList) {
                MailMainActivity.setFavFolderList((ArrayList<BasicBD>) folderList);
            }
            refreshUI();
        } else {
            L.infoWithTag(logTag, "getRemoteFolderList cache is null");
            // 进行MailActivity赋值
            if (MailMainActivity.getFolderList() != null) {
                L.infoWithTag(logTag, "getRemoteFolderList cache is null and local is not null");
                folderList = MailUtil.getInstance().sortFolders(MailMainActivity.getFolderList());
                if (folderList instanceof ArrayList) {
                    MailMainActivity.setFolderList((ArrayList<BasicBD>) folderList);
                }
                refreshUI();
            }
            MailBSImpl.getInstance().getRemoteFolderList(this, 1002,
                    System.currentTimeMillis());
        }
    }

    /**
     * 获取需要收藏文件夹列表数据
     */
    private void collectFavFolders() {
        L.logWithTag(3, logTag, "FolderManage -> getNeedFavFolderList start");
        // Reset first so save can tell an empty folder list (null) from a list with no favourites
        // (empty list). favFolders is not reset, so it keeps its previous value when the folder
        // list is empty.
        favFolderList = null;
        if (folderList != null && folderList.size() > 0) {
            favFolderList = new ArrayList<String>();
            favFolders = new ArrayList<BasicBD>();
            for (BasicBD bd : folderList) {
                // Any value other than "0", including null, counts as favourite; items that are
                // not MailFolderBD are skipped.
                if (bd instanceof MailFolderBD && !"0".equals(((MailFolderBD) bd).getFavourite())) {
                    favFolderList.add(((MailFolderBD) bd).getFolderPath());
                    favFolders.add(bd);
                }
            }
        }
        L.logWithTag(3, logTag, "FolderManage -> getNeedFavFolderList end");
    }

    /**
     * The adapter's edit mode is simply move mode. The adapter is set on the list again each time,
     * then the list height is recomputed.
     */
    public void refreshUI() {
        L.infoWithTag(logTag, "FolderManage -> refreshUI data:" + new Gson().toJson(folderList));
        folderAdapter.setEditMode(isMoveMail);
        folderAdapter.setFolders(folderList);
        folderListView.setAdapter(folderAdapter);
        MailMainActivity.setListViewHeight(folderAdapter, folderListView);
    }

    /**
     * 收藏时调用，增加一个文件夹,同时收藏上层文件夹
     * 
     * @param sBD
     */
    public void toggleFavourite(MailFolderBD sBD) {
        // Records the selected folder's change and marks every ancestor as favourite; it does not
        // set the selected folder's own flag.
        L.logWithTag(3, logTag, "FolderManage -> favFolderAdapterAddItem start");
        String sPath = sBD.getFolderPath();
        // A path already in favFolderMap was switched off in this session, so switching it on only
        // cancels that entry; otherwise the path is new and is recorded as switched on.
        if (favFolderMap.containsKey(sPath)) {
            L.infoWithTag(logTag, "remove from orgi favourite list");
            favFolderMap.remove(sPath);
        } else {
            L.infoWithTag(logTag, "put into orgi not fav list");
            notFavFolderList.add(sPath);
        }
        // 逐级判断上层文件夹
        while (sPath.contains(File.separator)) {
            sPath = sPath.substring(0, sPath.lastIndexOf(File.separator));
            for (BasicBD tBD : folderList) {
                if (tBD instanceof MailFolderBD) {
                    String tPath = ((MailFolderBD) tBD).getFolderPath();
                    if (sPath.equals(tPath)) {
                        // Ancestors that are already "1" are left out of both records, so cancel
                        // will not reset them.
                        if (!"1".equals(((MailFolderBD) tBD).getFavourite())) {
                            ((MailFolderBD) tBD).setFavourite("1");
                            if (favFolderMap.containsKey(tPath)) {
                                L.infoWithTag(logTag, "fav parent folder: remove from orgi favourite list");
                                favFolderMap.remove(tPath);
                            } else {
                                L.infoWithTag(logTag, "fav parent folder: put into orgi not fav list");
                                notFavFolderList.add(tPath);
                            }
                        }
                        break;
                    }
                }
            }
        }
        L.logWithTag(3, logTag, "FolderManage -> favFolderAdapterAddItem end");
    }

    /**
     * 取消收藏时调用，减少一个文件夹，同时取消其后紧跟的下层文件夹
     * 
     * @param sBD
     */
    public void cancelFavourite(MailFolderBD sBD) {
        L.logWithTag(3, logTag, "FolderManage -> favFolderAdapterRemoveItem start");
        // Undoes a pending switch-on if there is one. Otherwise it saves the folder's favourite
        // value at the time of the call so cancel can restore it.
        String sPath = sBD.getFolderPath();
        if (notFavFolderList.contains(sPath)) {
            L.infoWithTag(logTag, "remove from orgi not favourite list");
            notFavFolderList.remove(sPath);
        } else {
            L.infoWithTag(logTag, "put into orgi fav list");
            favFolderMap.put(sPath, sBD.getFavourite());
        }
        // Finds the selected folder's index, then switches off the rows that follow it.
        for (int i = 0; i < folderList.size(); i++) {
            BasicBD iBD = folderList.get(i);
            if (iBD instanceof MailFolderBD) {
                String iPath = ((MailFolderBD) iBD).getFolderPath();
                if (iPath.equals(sPath)) {
                    for (int j = i + 1; j < folderList.size(); j++) {
                        BasicBD jBD = folderList.get(j);
                        if (jBD instanceof MailFolderBD) {
                            String jPath = ((MailFolderBD) jBD).getFolderPath();
                            // Relies on sortFolders placing descendants right after their parent:
                            // the scan stops at the first row whose path does not contain the
                            // parent path plus a separator. Example: in [A, A/B, A/B/C, D],
                            // cancelling A resets A/B and A/B/C, then stops at D.
                            if (jPath.contains(iPath + File.separator)) {
                                if (!"0".equals(((MailFolderBD) jBD).getFavourite())) {
                                    ((MailFolderBD) jBD).setFavourite("0");
                                    if (notFavFolderList.contains(jPath)) {
                                        L.infoWithTag(logTag,
                                                "cancle parent folder: remove from orgi not favourite list");
                                        notFavFolderList.remove(jPath);
                                    } else {
                                        L.infoWithTag(logTag, "cancle parent folder: put into orgi fav list");
                                        // Descendants reset here are recorded as originally "1",
                                        // so cancel turns them back on.
                                        favFolderMap.put(jPath, "1");
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        L.logWithTag(3, logTag, "FolderManage -> favFolderAdapterRemoveItem end");
    }

    /**
     * Runs on cancel in manage mode. Switched-off folders get back their saved value, then
     * switched-on folders get "0". Every list item is cast to MailFolderBD and the first path
     * match wins.
     */
    private void restoreFavourites() {
        L.logWithTag(3, logTag, "FolderManage -> backTrackFavFolderList start");
        for (Map.Entry<String, String> entry : favFolderMap.entrySet()) {
            for (int i = 0; i < folderList.size(); i++) {
                if (((MailFolderBD) folderList.get(i)).getFolderPath().equals(entry.getKey())) {
                    ((MailFolderBD) folderList.get(i)).setFavourite(entry.getValue());
                    break;
                }
            }
        }
        for (String sPath : notFavFolderList) {
            for (int i = 0; i < folderList.size(); i++) {
                if (((MailFolderBD) folderList.get(i)).getFolderPath().equals(sPath)) {
                    ((MailFolderBD) folderList.get(i)).setFavourite("0");
                    break;
                }
            }
        }
        L.logWithTag(3, logTag, "FolderManage -> backTrackFavFolderList end");
    }

    /**
     * 处理文件夹列表获取返回结果
     * 
     * @param result
     * @param list
     */
    private void onRemoteFolderResult(BasicBD result, List<BasicBD> list) {
        L.logWithTag(3, logTag, "FolderManage -> getFolderList start");
        // A null result, or one with no items, returns early; the list and UI stay as they were
        // and the activity is not told.
        if (null == result) {
            L.logWithLevel(1, "FOLDER -> MANAGER getRemote resule is null");
            return;
        }
        // A result that is not a ListBD leaves the list unchanged but still refreshes the UI and
        // republishes the list.
        if (result instanceof ListBD) {
            if (((ListBD) result).getItems() == null || ((ListBD) result).getItems().size() <= 0) {
                L.logWithLevel(1, "FOLDER -> MANAGER getRemote resule item is null");
                return;
            }
            list.clear();
            list.addAll(MailUtil.getInstance().sortFolders(((ListBD) result).getItems()));
        }
        refreshUI();

        // The fresh list becomes MailMainActivity's favourite cache, so the next visit uses it
        // without asking the server. The favourites are then collected and pushed to the activity.
        if (list instanceof ArrayList) {
            MailMainActivity.setFavFolderList((ArrayList<BasicBD>) list);
        }
        collectFavFolders();
        if (activity instanceof MailMainActivity) {
            ((MailMainActivity) activity).updateFolder("refresh_fav_folder", new MailFolderBD(),
                    favFolders);
        }
        L.logWithTag(3, logTag, "FolderManage -> getFolderList end");
    }

    /**
     * MailFragment回调处理
     * 
     * @param requestId
     * @param resultCode
     * @param result
     */
    @Override
    protected void onCallbackResult(int requestId, int resultCode, BasicBD result) {
        // Request ids decide the branch: 1002 initial remote list, 1006 refresh, 1000 move result,
        // 1003 favourite save, 1005 local list.
        super.onCallbackResult(requestId, resultCode, result);
        switch (requestId) {
        // 返回文件夹远端
        case 1002:
            onRemoteFolderResult(result, folderList);
            break;
        case 1006:
            if (result != null) {
                if (result instanceof ListBD) {
                    // Unlike 1002, only null items are rejected here; an empty item list clears
                    // folderList and still refreshes.
                    if (((ListBD) result).getItems() == null) {
                        break;
                    }
                    folderList.clear();
                    folderList.addAll(MailUtil.getInstance().sortFolders(((ListBD) result).getItems()));
                }
                // Pending favourite edits are applied again on top of the new server data before
                // the list is republished.
                refreshRemoteList();
                if (folderList instanceof ArrayList) {
                    MailMainActivity.setFavFolderList((ArrayList<BasicBD>) folderList);
                }
            }
            break;
        case 1000:
            // Skipped when the fragment is no longer attached, because the branch needs
            // getResources and the views. The overlay and progress message are hidden first for
            // every outcome.
            if (isAdded()) {
                overlapView.setVisibility(View.GONE);
                widget.hideMessage();

                if (result == null) {
                    L.logWithLevel(1, "FolderManage -> move mail result is null");
                    widget.showToast(getResources().getString(R.string.move_mail_failed), 1000);
                    TrackerSendUtil.getInstance().sendTracker("Click moveMailBtn",
                            "AnyMail", "Move mail failed", null);
                    return;
                }
                String errorCode = result.getErrorCode();
                L.infoWithTag(logTag, "FolderManage -> move mail errorCode:" + errorCode);
                // 返回值成功时处理UI变化
                if ("0".equals(errorCode)) {
                    if (!MailMainActivity.isPhone()) {
                        ((MailMainActivity) activity).refreshCurrentFragment(0, -1);
                    }
                    // 需要标记为需要刷新的文件夹
                    MailMainFragment.getFolderRefreshState().put(srcFolderPath, true);
                    moveMail(targetFolderPath);
                } else if ("1007".equals(errorCode)) {
                    widget.showToast(getResources().getString(R.string.move_mail_failed_dueto_offline),
                            1000);
                    trackerParams.clear();
                    trackerParams.put("ErrorCode", "offline");
                    TrackerSendUtil.getInstance().sendTracker("Click moveMailBtn",
                            "AnyMail", "Move mail failed", trackerParams);

                } else {
                    widget.showToast(getResources().getString(R.string.move_mail_failed), 1000);
                    trackerParams.clear();
                    trackerParams.put("ErrorCode", errorCode);
                    TrackerSendUtil.getInstance().sendTracker("Click moveMailBtn",
                            "AnyMail", "Move mail failed", trackerParams);
                }
            }
            break;
        case 1003:
            // Every outcome clears the whole back stack. The activity's favourite folders are
            // updated only when the server reports "0".
            if (result == null) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
            String errorCode = result.getErrorCode();
            L.infoWithTag(logTag, "FolderManage -> Favourite ErrorCode: " + errorCode);
            if (errorCode.equals("0")) {
                ((MailMainActivity) activity).updateFolder("refresh_fav_folder",
                        new MailFolderBD(), favFolders);
            }
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            break;
        // This reply only refreshes MailMainActivity's local folder cache; the UI here is left as
        // it is.
        case 1005:
            // 将文件夹列表存入本地缓存
            if (result != null && result instanceof ListBD) {
                if (((ListBD) result).getItems() != null) {
                    List<BasicBD> items = ((ListBD) result).getItems();
                    if (items instanceof ArrayList) {
                        MailMainActivity.setFolderList((ArrayList<BasicBD>) items);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    private void refreshRemoteList() {
        L.logWithTag(3, logTag, "FolderManage -> refreshRemoteList start");
        // Push模式刷新或mailProtocol为"0"时重新获取收藏文件夹队列，之后保留原有收藏操作
        if (isRefreshFolderListPush || "0".equals(mailProtocol)) {
            collectFavFolders();
            ((MailMainActivity) activity).updateFolder("refresh_fav_folder", new MailFolderBD(),
                    favFolders);
        }

        // Pending edits override the server's flags so unsaved changes survive the refresh. Each
        // matching row is updated, not just the first, and every item is cast to MailFolderBD.
        for (String sPath : notFavFolderList) {
            for (int i = 0; i < folderList.size(); i++) {
                if (((MailFolderBD) folderList.get(i)).getFolderPath().equals(sPath)) {
                    ((MailFolderBD) folderList.get(i)).setFavourite("1");
                }
            }
        }
        for (String sPath : favFolderMap.keySet()) {
            for (int i = 0; i < folderList.size(); i++) {
                if (((MailFolderBD) folderList.get(i)).getFolderPath().equals(sPath)) {
                    ((MailFolderBD) folderList.get(i)).setFavourite("0");
                }
            }
        }
        folderAdapter.setFolders(folderList);
        folderAdapter.notifyDataSetChanged();
        MailMainActivity.setListViewHeight(folderAdapter, folderListView);
        L.logWithTag(3, logTag, "FolderManage -> refreshRemoteList end");
    }

    /**
     * 移动邮件成功后返回阅读邮件页或邮件列表页
     * 
     * @param targetPath
     */
    private void moveMail(String targetPath) {
        L.logWithTag(3, logTag, "FolderManage -> moveMail start");
        // From the read-mail page, the moved mail is removed from the application's list using its
        // 1-based position, and the source folder cache is pruned. Phones then finish the
        // activity, while tablets pop the reader and show a nearby mail.
        if (whichFragment.equals("ReadMailFragmentTag")) {
            L.infoWithTag("UI_MAIL_LIST", "FolderManage -> from read mail");
            // Removes the item only when the position is within the list.
            if (application.getBdList().size() >= selectedMailPosition) {
                application.getBdList().remove(selectedMailPosition - 1);
            }

            // 缓存中的邮件也需要删除
            removeMailsFromBuffer(mailIds);
            MailMainFragment.getMailAdapter().notifyDataSetChanged();
            if (MailMainActivity.isPhone()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                fragmentManager.popBackStackImmediate("ReadMailFragment",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // 移动后修正selectedMailPosition，移动的是最后一封邮件时刷新前一封
                if (application.getBdList().size() < selectedMailPosition) {
                    selectedMailPosition = application.getBdList().size() + 1;
                }
                selectedMailPosition = selectedMailPosition - 1;

                if (selectedMailPosition <= 0) {
                    selectedMailPosition = 1;
                }
                ((MailMainActivity) activity).refreshCurrentFragment(2,
                        selectedMailPosition);
            }
        } else {
            L.infoWithTag("UI_MAIL_LIST", "FolderManage -> from mail list");
            // 此时回到邮件列表页
            MailMainFragment mailListFragment = (MailMainFragment) fragmentManager
                    .findFragmentByTag("MailMainFragmentTag");
            mailListFragment.backToNormal("5", "");
            fragmentManager.popBackStackImmediate("MailMainFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (!MailMainActivity.isPhone()) {
                ((MailMainActivity) activity).refreshCurrentFragment(3, -1);
            }

            // 更新目标文件夹的未读数
            if (isExistUnreadMail) {
                isExistUnreadMail = false;
                ((MailMainActivity) activity).refreshFolderUnreadNum(targetPath);
            }
        }
        // Runs for both origins, so the target folder is always marked as changed.
        List<String> updateList = new ArrayList<String>();
        updateList.add(targetPath);
        // 标识目标路径为文件夹已发生变化要刷新
        MailMainFragment.markFoldersRefreshed(updateList);
        L.logWithTag(3, logTag, "FolderManage -> moveMail end");
        TrackerSendUtil.getInstance().sendTracker("Click moveMailBtn", "AnyMail",
                "Move mail success", null);
    }

    /**
     * 移动的邮件从缓存列表中删除
     * 
     * @param listUids 移动邮件列表的id
     */
    public void removeMailsFromBuffer(ArrayList<String> listUids) {
        L.infoWithTag("UI_MAIL_LIST", "FolderManage -> change delete buffer");
        // Works on a copy of the source folder's cached mails. For each UID, only the first
        // matching mail is removed; then the cache entry is replaced with a fresh UID map.
        // Example: cached a, b, c with mailIds [b] leaves a map of a and c. The source folder must
        // already have a cache entry.
        List<BasicBD> beforecopy = new ArrayList<BasicBD>();
        beforecopy.addAll(MailMainFragment.getMailListCache().get(srcFolderPath)
                .values());
        for (int i = 0; i < listUids.size(); i++) {
            String uid = listUids.get(i);
            // 遍历当前缓存
            for (Iterator<BasicBD> it = beforecopy.iterator(); it.hasNext();) {
                BasicBD temp = it.next();
                if (temp instanceof MailListItemBD) {
                    MailListItemBD bd = (MailListItemBD) temp;
                    // 相等删除
                    if (bd.getUid().equals(uid)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        MailMainFragment.getMailListCache().put(srcFolderPath, toUidMap((ArrayList<BasicBD>) beforecopy));
        beforecopy.clear();
    }

    /**
     * Keys each mail by UID, so a later mail with the same UID replaces an earlier one. Every item
     * is cast to MailListItemBD, and null input gives null.
     */
    private HashMap<String, MailListItemBD> toUidMap(ArrayList<BasicBD> mails) {
        HashMap<String, MailListItemBD> map = null;
        if (mails == null) {
            return map;
        } else {
            map = new HashMap<String, MailListItemBD>();
            for (int i = 0; i < mails.size(); i++) {
                MailListItemBD bd = (MailListItemBD) mails.get(i);
                map.put(bd.getUid(), bd);
            }
        }
        return map;
    }

    /**
     * pad端进行创建或者进入文件夹后右边变成一个空主页
     * 
     * @param isEdit
     */
    private void updateMainPanel(boolean isEdit) {
        // Only tablets have a second panel to reset, and only when isEdit is true.
        if (!MailMainActivity.isPhone()) {
            if (isEdit) {
                ((MailMainActivity) activity).refreshReadMail(2, "8");
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            L.logTagged(logTag, "FolderManage -> click custom folder isMoveMail:" + isMoveMail);

            // The row is read from the adapter's own list, which refreshUI and refreshRemoteList
            // set from folderList.
            MailFolderBD folderBD = (MailFolderBD) folderAdapter.getFolders().get(position);
            if (!isMoveMail) {
                showFolderEdit(folderBD);
            } else if (view.isEnabled()) {
                if (MailUtil.getInstance().isOfflineProtocol(application)) {
                    widget.showToastResource(R.string.move_mail_failed_dueto_offline, Toast.LENGTH_SHORT);
                } else {
                    showMovingOverlay(view);
                    // 记录目标文件夹路径
                    targetFolderPath = folderBD.getFolderPath();
                    MailBSImpl.getInstance().moveMail(srcFolderId, folderBD.getFolderPath(), mailIds,
                            FolderManageFragment.this, 1000);
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.new_relation_cancel:
                // 返回主页面
                L.logTagged(logTag, "FolderManager -> click the back button.");
                // Cancel pops this fragment at once. On tablets the side panel is reset unless the
                // mail mode is 1. In manage mode the session's favourite edits are then undone.
                clearNotifications();
                fragmentManager.popBackStackImmediate();
                boolean isEdit = MailMainFragment.getMailMode() != 1;
                updateMainPanel(isEdit);
                // 文件夹管理时撤销收藏操作
                if (!isMoveMail) {
                    restoreFavourites();
                }
                break;
            case R.id.new_relation_finish:
                // 返回主页面
                L.logTagged(logTag, "FolderManager -> click the save button.");
                clearNotifications();
                // 点击保存按钮获取当前收藏的文件夹列表
                collectFavFolders();
                L.infoWithTag(logTag, "FolderManage -> getNeedFavFolderList favList");

                updateMainPanel(true);
                // 将上传到服务器的收藏文件夹进行收藏
                if (favFolderList == null) {
                    L.logWithLevel(1, "FolderManage -> Remote list is null");
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                MailBSImpl.getInstance().favouriteFolder(favFolderList, FolderManageFragment.this,
                        1003);

                break;
            case R.id.new_folder:
                L.logTagged(logTag, "FolderManager -> click to create a new folder.");
                showNewFolderEdit();
                break;
            // 移动邮件到收件箱
            case R.id.inbox:
                L.logTagged(logTag, "FolderManager -> click the inbox folder.");
                // In manage mode, or when initViews disabled the inbox row, this click does
                // nothing.
                if (isMoveMail && view.isEnabled()) {

                    showMovingOverlay(view);
                    // 记录目标文件夹路径
                    targetFolderPath = MailMainFragment.getInboxPath();
                    MailBSImpl.getInstance().moveMail(srcFolderId, MailMainFragment.getInboxPath(), mailIds,
                            FolderManageFragment.this, 1000);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Setting a null click listener still makes the overlay clickable, so it takes the taps meant
     * for the rows beneath while the move is pending.
     */
    private void showMovingOverlay(View view) {
        overlapView.setVisibility(View.VISIBLE);
        overlapView.setOnClickListener(null);
        widget.showMessage(view, 2);
    }

    /**
     * 清除所有查看过的邮件的通知
     */
    private void clearNotifications() {
        // Cancels notification id 200 and resets the service's unread count to zero; it does
        // nothing when the fragment has no activity.
        if (getActivity() != null) {
            NotificationManager mNotifMan = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifMan.cancel(200);
            MessageService.setUnreadCount(getActivity(), 0);
        }
    }
}
