/*
 * Manages contact data on top of ContactBSImpl: syncing contacts at login, keeping
 * MailMainActivity's in-memory contact list current, exporting unsynced contacts to the phone and
 * filling in client display names. syncLocalContact drives the main path on a background thread.
 * It syncs, reloads the shared list through initLocalContactList, optionally calls
 * exportContactToPhone and then starts the repeating task from scheduleDisplayNameUpdate.
 * buildDisplayContacts and getContactDisplayName derive display names from a contact's name,
 * display name or e-mail local part. The class is a process-wide singleton whose context and timer
 * are reused across calls.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.DisplayContactBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.SearchBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactExport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ContactUtils {

    private static ContactUtils instance;

    /**
     * Drives the periodic display-name task; scheduleDisplayNameUpdate replaces it each time it
     * runs, after syncLocalContact has cancelled the previous one.
     */
    private Timer timer;

    private TimerTask timerTask;

    private String logTag = "ContactUtils - > ";

    /**
     * Set only by getInstanceWithContext and used by exportContactToPhone; it stays null if only
     * getInstance has been called.
     */
    private Context context = null;

    public boolean isContactSynced() {
        return contactSynced;
    }

    /**
     * Becomes true once a login sync returns error code "0"; nothing in this class resets it.
     */
    private boolean contactSynced = false;

    private static final String UI_CONTACT = "UI_CONTACT";

    /**
     * Number of exported contacts whose ids are marked as synced in one setContactSyncStatus call.
     */
    private final static int GROUP_CONTACT_SYNC = 5;

    public static synchronized ContactUtils getInstance() {
        if (instance == null) {
            instance = new ContactUtils();
        }
        return instance;
    }

    /**
     * Every call replaces the stored context, even when the instance already exists, so exporting
     * uses the context of the last caller.
     */
    public static synchronized ContactUtils getInstanceWithContext(Context context) {
        if (instance == null) {
            instance = new ContactUtils();
        }
        instance.context = context;
        return instance;
    }

    /**
     * 根据邮箱地址，返回对应的在客户端显示的联系人名称
     * 
     * @param email
     * @return
     */
    public String getDisplayNameByEmail(String email) {
        String displayName = null;
        if (email == null) {
            L.logWithTag(1, logTag, "null input");
            return displayName;
        }
        // 更新之前需要把这个人找出来
        // 用 email + type 去查找
        ArrayList<BasicBD> contactList = new ArrayList<BasicBD>();
        final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
        // buildDisplayContacts casts this lookup result to ContactBD, so the lookup must return a
        // ContactBD.
        contactList.add(contactBSImpl.getLocalOrBufferContact("-2", email));
        ArrayList<DisplayContactBD> displayNameList = buildDisplayContacts(contactList);
        // 只有一个元素，所以直接用0索引即可
        DisplayContactBD displayContactBD = displayNameList.get(0);
        displayName = displayContactBD.getClientDisplayName();
        // 更新之后更新数据库
        contactBSImpl.updateDisplayNames(displayNameList);
        return displayName;
    }

    /**
     * 登录联系人同步，完成后加载本地联系人并启动显示名更新任务
     */
    public void syncLocalContact(int i) {
        // The sync runs on its own thread and this method returns at once; results show up only in
        // the shared contact list, contactSynced and the current contact.
        Thread t = new Thread() {
            @Override
            public void run() {
                Gson gson = new Gson();
                L.logWithTag(3, UI_CONTACT, logTag + "syncLocalContact start ");
                final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
                String ret = contactBSImpl.syncLocalContacts();
                BasicBD bd = gson.fromJson(ret, BasicBD.class);
                L.infoWithTag(UI_CONTACT, logTag + "syncLocalContact end " + " bd errorCode = " + bd.getErrorCode());
                // Error code "0" means the sync succeeded. On failure, the local list is still
                // loaded unless StartActivity.showWorkerWarmPoint() returns true.
                if (bd.getErrorCode().equals("0")) {
                    contactSynced = true;
                    initLocalContactList();
                } else {
                    if (!StartActivity.showWorkerWarmPoint()) {
                        initLocalContactList();
                    }
                }

                if ("1".equals(AnyMailApplication.getUserState())) {
                    exportContactToPhone();
                }
                // Cancelling first stops any task left over from an earlier sync, so only one
                // display-name task repeats at a time.
                if (timer != null) {
                    timer.cancel();
                }
                scheduleDisplayNameUpdate();
                // Only when i is 1 is the current contact refreshed after the sync.
                if (i == 1) {
                    MailMainActivity.setCurrentContact(AccountUtil.getInstance().getSyncContact(1));
                }
            }
        };
        t.start();
    }

    /**
     * 联系人导出到手机.
     */
    public void exportContactToPhone() {
        String ids = "";
        L.logWithTag(4, UI_CONTACT, logTag + "exportContactToPhone start");
        final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
        final ListBD unSyncContactList = contactBSImpl.getUnSyncContacts();
        // A count of 0 means there is nothing to export; a non-zero count with null items is
        // logged as an error.
        if (unSyncContactList.getCount() == 0) {
            L.logWithTag(4, UI_CONTACT, logTag + "there is no unsync contact");
            return;
        }
        List unSyncContactItems = unSyncContactList.getItems();
        if (unSyncContactItems == null) {
            L.logWithTag(1, UI_CONTACT, logTag + "exportContactToPhone unSyncContactItems is null");
            return;
        }
        L.logWithTag(4, UI_CONTACT, logTag + "unsync contact number:" + unSyncContactItems.size());
        ContactExport contactExport = ContactExport.getInstance(context);
        int count = 0;
        for (int i = 0; i < unSyncContactItems.size(); i++) {
            ContactBD contactBD = (ContactBD) unSyncContactItems.get(i);
            // 设置name属性
            String displayName = getInstance().getContactDisplayName(contactBD);
            contactBD.setName(displayName);

            boolean isExportSuccess = false;
            // A contact with no usable name is skipped: it is not exported and not marked as
            // synced.
            if (TextUtils.isEmpty(displayName)) {
                L.infoWithTag(UI_CONTACT, logTag + "mail, phone and name are all empty");
            } else {
                isExportSuccess = contactExport.exportContact(contactBD);
                if (!isExportSuccess) {
                    // A failed export does not add the id to the batch that gets marked as synced.
                    continue;
                }
                // Ids are joined with commas, for example "3,7,9".
                if (count == 0) {
                    ids = contactBD.getId();
                } else {
                    ids += "," + contactBD.getId();
                }
                count++;
            }

            // 5个作为一个事务来处理，找到数据库中相应的联系人改成已同步
            if (GROUP_CONTACT_SYNC == count) {
                contactBSImpl.setContactSyncStatus(ids);
                ids = "";
                count = 0;
            }

        }
        // Flushes the final partial batch; without this, up to four exported contacts would never
        // be marked.
        if (count != 0) {
            contactBSImpl.setContactSyncStatus(ids);
        }
        L.logWithTag(4, UI_CONTACT, logTag + "exportContactToPhone end");

    }

    /**
     * 加载本地联系人.
     */
    public synchronized void initLocalContactList() {
        // Synchronized on the singleton, like findContactByEmail, so these two methods never work
        // on the shared list at the same time.
        L.logWithTag(3, UI_CONTACT, logTag + "initLocalContactList start ");
        final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
        SearchBD searchBD = new SearchBD();
        searchBD.setType("0");
        final ListBD localContactList = contactBSImpl.getLocalContacts(searchBD);
        final int count = localContactList.getCount();
        // The shared list is cleared before the null check, so a null item list leaves it empty
        // rather than stale.
        MailMainActivity.getContactList().clear();
        List localContactItems = localContactList.getItems();
        if (localContactItems == null) {
            L.logWithTag(1, UI_CONTACT, logTag + "initLocalContactList localContactItems is null");
            return;
        }
        // The loop bound is the reported count, which must not exceed the size of the item list.
        for (int i = 0; i < count; i++) {
            MailMainActivity.getContactList().add((ContactBD) localContactItems.get(i));
        }
        L.logWithTag(3, UI_CONTACT, logTag + "initLocalContactList end ");
    }

    /**
     * The task runs immediately and then every 600000 ms (10 minutes) on the timer's own thread.
     */
    private void scheduleDisplayNameUpdate() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Expected batch size: a batch of exactly 100 means another pass follows, and any
                // other size ends this run.
                int count = 100;
                ArrayList<BasicBD> contactList = new ArrayList<BasicBD>();
                // 直到所有联系人名称更新释义才停止
                while (AnyMailApplication.isFirstRunFlag()) {
                    // 每次获取一定数目的联系人
                    final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
                    // Each pass fetches contacts that still lack a client display name; the loop
                    // also ends once isFirstRunFlag() turns false.
                    ListBD listBD = contactBSImpl.getNoDisplayNameContacts();

                    // 如果返回空，直接退出
                    if (listBD.getItems() == null) {
                        break;
                    }

                    // 转存，防止类型转换错误
                    contactList.addAll(listBD.getItems());

                    // 生成释义
                    ArrayList<DisplayContactBD> displayNameList = buildDisplayContacts(contactList);

                    // 更新之后更新数据库
                    final ContactBSImpl contactBSImpl2 = ContactBSImpl.getInstance();
                    String ret = contactBSImpl2.updateDisplayNames(displayNameList);
                    L.infoWithTag(UI_CONTACT, logTag + "updateDisplayNameList(): errorCode = " + ret);

                    // Clearing the reused list keeps the next batch from sending this one again.
                    contactList.clear();

                    // 如果没有获取满，那么就退出
                    if (listBD.getCount() != count) {
                        break;
                    }
                }
            }
        };
        long delayTime = 0L;
        timer.schedule(timerTask, delayTime, 600000L);
    }

    /**
     * @function 生成联系人描述名
     * @param contactList
     * @return
     */
    private ArrayList<DisplayContactBD> buildDisplayContacts(ArrayList<BasicBD> contactList) {
        // Each entry keeps the contact's id and type so updateDisplayNames can match it; a contact
        // with neither name nor e-mail gets an empty name.
        ContactBD contactBD;
        ArrayList<DisplayContactBD> displayNameList = new ArrayList<DisplayContactBD>();
        DisplayContactBD displayContactBD;
        for (int cIndex = 0 ; cIndex < contactList.size() ; cIndex ++) {
            contactBD = (ContactBD) contactList.get(cIndex);
            String clientDisplayName = "";
            displayContactBD = new DisplayContactBD();
            displayContactBD.setId(contactBD.getId());
            displayContactBD.setType(contactBD.getType());
            // 需要更新客户端的 DisplayName
            // 名字非空，就按照 Name
            if (!TextUtils.isEmpty(contactBD.getName())) {
                clientDisplayName = contactBD.getName();
            } else if (!TextUtils.isEmpty(contactBD.getEmail())) {
                // 如果Name为空，Email不为空，取Email地址的"@"之前的部分作为展示名
                clientDisplayName = contactBD.getEmail();
                // The local part is used only when "@" appears after index 0: "user@host" gives
                // "user", while "@host" is kept whole.
                if (clientDisplayName.contains("@") && clientDisplayName.indexOf("@") != 0) {
                    clientDisplayName = clientDisplayName.substring(0, clientDisplayName.indexOf("@"));
                }
            }
            displayContactBD.setClientDisplayName(clientDisplayName);
            displayNameList.add(displayContactBD);
        }
        return displayNameList;
    }

    /**
     * 如果联系人存在姓名就显示姓名,否则显示显示名,如果都不存在，显示联系人邮箱地址的“@”左边部分.
     * 
     * @param contactBD
     * @return
     */
    public String getContactDisplayName(ContactBD contactBD) {
        // 显示名称
        String contactName = "";
        // Unlike buildDisplayContacts, this also tries the display name and cuts at "@" even at
        // index 0, so "@host" yields an empty string.
        if (!TextUtils.isEmpty(contactBD.getName())) {
            // 姓名
            contactName = contactBD.getName();
        } else if (!TextUtils.isEmpty(contactBD.getDisplayName())) {
            // 显示名
            contactName = contactBD.getDisplayName();
        } else if (!TextUtils.isEmpty(contactBD.getEmail())) {
            // 邮件地址
            contactName = contactBD.getEmail();
            if (contactName.contains("@")) {
                contactName = contactName.substring(0, contactName.indexOf("@"));
            }
        }
        return contactName;
    }

    /**
     * 联系人名称第一个字符.
     * 
     * @param contactBD
     * @return
     */
    public String getContactDisplayNameFirstChar(ContactBD contactBD) {
        String displayName = getContactDisplayName(contactBD);
        // 获取名字第一个字符
        String firstChar = "";
        // Trimming first keeps leading spaces from becoming the initial; an all-blank name returns
        // an empty string.
        if (displayName.trim().length() > 0) {
            firstChar = displayName.trim().substring(0, 1);
            try {
                byte[] bytePerCh = firstChar.getBytes("UTF-8");
                // One UTF-8 byte means an ASCII character, which is upper-cased with Locale.US so
                // the result does not depend on the device locale. For example "bob" gives "B",
                // while a Chinese character is returned as is.
                if (bytePerCh.length <= 1) {
                    // 如果是英文，转化为大写
                    firstChar = firstChar.toUpperCase(Locale.US);
                }
            } catch (UnsupportedEncodingException exception) {
                L.logWithLevel(1, "ContactUtils -> getContactDisplayNameFirstChar " + "UnsupportedEncodingException");
            }
        }
        return firstChar;
    }

    /**
     * 判断联系人输入是否存在.
     * 
     * @param contactInput
     *            邮箱或者电话号码
     * @return
     */
    public boolean isContactExist(String contactInput) {
        // contactInput must not be null; trim removes spaces around the address or number.
        contactInput = contactInput.trim();
        final ContactBSImpl contactBSImpl = ContactBSImpl.getInstance();
        BasicBD contactTarget = contactBSImpl.getLocalOrBufferContact("0", contactInput);
        // Only error code "0" from the lookup counts as found.
        if (!contactTarget.getErrorCode().equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * 从本地联系人列表查询对应邮箱地址的联系人信息
     * 
     * @param str
     * @return 联系人信息
     */
    public synchronized ContactBD findContactByEmail(String str) {
        // 从本地联系人列表中找邮箱地址，如果有，直接返回该联系人信息
        ContactBD targetContact = null;
        // Both sides are trimmed and compared ignoring case; the first match is returned, or null
        // if none matches. Every listed contact must have a non-null e-mail.
        String compareString = str.trim();
        Iterator<ContactBD> iterator = MailMainActivity.getContactList().iterator();
        while (iterator.hasNext()) {
            ContactBD localContact = iterator.next();
            if (localContact.getEmail().trim().equalsIgnoreCase(compareString)) {
                targetContact = localContact;
                break;
            }
        }
        return targetContact;
    }

    public String filterDigitString(String str) {
        // Returns the input when it contains at least one digit: "ab1" stays "ab1", while "abc"
        // becomes an empty string.
        if (str.matches(".*\\d+.*")) {
            return str;
        }
        return "";
    }
}
