/*
 * Runs the mail home screen. onCreate has three outcomes. After a process restore it hands off to
 * StartActivity. When the network is not ready and the launch extras name a known source, it also
 * re-routes to StartActivity. Otherwise it inflates the phone or tablet layout, installs a
 * MailMainFragment, and queues the one-time dialogs, the calendar cleanup and the diagnostic log
 * upload. Updates from push broadcasts, network changes and folder edits reach the list as
 * numbered dispatchCommand calls on the most recently attached callback fragment. On tablets, a
 * rotation rebuilds the list fragment in either the left pane or the drawer and carries the
 * current mail index across. Session, folder, contact and mode state live in static fields shared
 * with other screens, and onDestroy resets part of them unless the activity is being recreated.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.fragment.FolderEditFragment;
import com.huawei.anyoffice.mail.fragment.FolderManageFragment;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.fragment.ReadMailFragment;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.service.SendDebugLogToBackerService;
import com.huawei.anyoffice.mail.service.UploadLogToWebsiteService;
import com.huawei.anyoffice.mail.utils.AccountUtil;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页界面
 */
public class MailMainActivity extends SuperActivity {

    /**
     * Tag used by most log calls in this activity. Some calls use their own tags such as
     * "UI_START", "MemRecovery" or "RefreshFolderList".
     */
    private String logTag = "UI_MAIL_LIST";

    /**
     * Contract the attached fragment implements. The activity sends an integer command code plus
     * either one payload object or a list of elements. The codes used here are 1, 2, 4, 5, 7, 8,
     * 9, 10, 11 and 12.
     */
    public interface MailActivityCallback {

        <E> void dispatchCommand(int command, Object data, List<E> elements);

    }

    /**
     * Set in onAttachFragment to the last attached fragment that implements the callback.
     * clickNewMail and refreshCurrentFragment call it without a null check, so they rely on such a
     * fragment already being attached.
     */
    private MailActivityCallback callback;
    /**
     * Created in initMailFragment. The rotation handlers install new MailMainFragment instances
     * without assigning them here, so onKeyDown and refreshFolderUnreadNum always use the instance
     * created in onCreate.
     */
    private MailMainFragment mailMainFragment;
    /**
     * Static marker of an active session. onCreate's normal path and onStart (when null) store a
     * fresh Object, and onDestroy sets it back to null unless recovery is set.
     */
    private static Object sessionToken = null;

    /**
     * Assigned in onCreate's normal path. refreshReadMail fetches it lazily because the
     * saved-state path of onCreate never sets it.
     */
    private FragmentManager fragmentManager;

    /**
     * A transaction can be committed only once. onCreate begins this one for initMailFragment, and
     * onConfigurationChanged begins a new one before each orientation switch.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Only assigned in the tablet layout and null on phones. controlDrawer and switch2Landscape
     * dereference it, so they must only run on tablets.
     */
    private DrawerLayout drawerLayout = null;

    /**
     * Static, and starts true. It is cleared for a tablet started in portrait and toggled by
     * switch2Landscape and switch2Portrait. The phone path never changes it.
     */
    private static boolean landscapeMode = true;

    /**
     * Set when onCreate receives saved state. While true, onDestroy skips all cleanup. Nothing in
     * this class resets it to false.
     */
    private static boolean recovery = false;

    /**
     * Last network status seen by setNetStatus. It starts at 1, the value that setNetStatus treats
     * as the connected state.
     */
    private int netStatus = 1;

    /**
     * Read once in onCreate and passed to handleFirstLoginDialog on every onResume.
     */
    private String sendLogFlag;

    /**
     * Reloaded on every onResume from the stored key "firstMailLogin", whose default is "0".
     */
    private String firstLoginValue;

    /**
     * Static contact list shared across screens through getContactList and setContactList. It
     * starts as an empty list.
     */
    private static ArrayList<ContactBD> contactList = new ArrayList<ContactBD>();

    /** 文件夹列表 */
    private static ArrayList<BasicBD> folderList = null;

    /**
     * Static favourite-folder list. initScreenInfo clones it, so it must be set through
     * setFavFolderList before that call.
     */
    private static ArrayList<BasicBD> favFolderList = null;

    /**
     * Application instance, assigned only on onCreate's normal path. onDestroy reads its item list
     * only when recovery is false, which matches that path.
     */
    private AnyMailApplication app;

    /**
     * Static contact selected elsewhere. It starts as an empty ContactBD instead of null.
     */
    private static ContactBD currentContact = new ContactBD();

    /**
     * Persistent key/value bridge. getValue(key, default) returns the default for a missing key,
     * and saveValue stores strings such as "0" and "1".
     */
    private MailJNIBridge jniBridge;

    /**
     * Static flag with no use in this class beyond its getter and setter.
     */
    private static boolean checking = false;

    /**
     * Static setter, so other screens can also install or clear the session marker.
     */
    public static void setSessionToken(Object obj) {
        sessionToken = obj;
    }

    /**
     * Registered in onCreate for a single action and guarded by a permission, so senders must hold
     * that permission. onDestroy unregisters it only when recovery is false.
     */
    BroadcastReceiver headImgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or an empty action are dropped before anything else is
            // read.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            L.infoWithTag(logTag,
                "MailMainActivity -> broadCastReceiver action" + intent.getAction());

            // Only the registered action is forwarded. Any other action is logged and ignored.
            if ("com.anymail.head.img".equals(intent.getAction())) {
                handlePushMessage(intent);
            }
        }
    };

    /**
     * Routes the "pushMessage" extra. Three list-refresh kinds send command 2 with "folderPath".
     * The sender update sends command 12 with "sendEmail". Each of these needs a callback and
     * returns early. Unknown values do nothing.
     */
    private void handlePushMessage(Intent intent) {
        if (intent.hasExtra("pushMessage")) {
            String pushMessage = intent.getStringExtra("pushMessage");
            // Without an attached callback, none of the four list commands can be delivered, so
            // control skips to the folder-list check.
            if (callback != null) {
                if ("refreshMailList".equals(pushMessage)) {
                    callback.dispatchCommand(2,
                        intent.getStringExtra("folderPath"), null);
                    return;
                } else if ("refreshDraft".equals(pushMessage)) {
                    callback.dispatchCommand(2,
                        intent.getStringExtra("folderPath"), null);
                    return;
                } else if ("refreshOutOrSentBox".equals(pushMessage)) {
                    callback.dispatchCommand(2,
                        intent.getStringExtra("folderPath"), null);
                    return;
                } else if ("refreshMailSender".equals(pushMessage)) {
                    callback.dispatchCommand(12,
                        intent.getStringExtra("sendEmail"), null);
                    return;
                }
            }
            // The folder-list refresh needs no callback. For example, "refreshFolderList" with a
            // callback attached fails the four string matches above and still reaches this line.
            if ("refreshFolderList".equals(pushMessage)) {
                refreshFolderListUi();
            }
        }
    }

    /**
     * 刷新未读数
     */
    private void refreshFolderListUi() {
        // A folder-management screen, when present, takes priority. It refreshes its own list, and
        // the main list is then left alone.
        FolderManageFragment folderManageFragment = (FolderManageFragment) fragmentManager.findFragmentByTag("FolderManageFragmentTag");
        L.infoWithTag("RefreshFolderList", "folderManageFragment is null ? " + (folderManageFragment == null));
        if (folderManageFragment != null) {
            // 在文件夹管理界面时刷新未读数
            folderManageFragment.refreshFolderList(true, false);
        } else {
            // Otherwise the main fragment created in onCreate refreshes. If it does not exist,
            // only a log line is written.
            if (mailMainFragment != null) {
                mailMainFragment.refreshFolderList();
            } else {
                L.infoWithTag("RefreshFolderList", "MailMainActivity -> pushRefreshFolderList mailMainFragment is null");
            }
        }
    }

    /**
     * 刷新收藏文件夹列表
     */
    public void initScreenInfo() {
        // Refreshes favourites by routing through updateFolder's "refresh_fav_folder" branch,
        // which sends command 4 with the list. The empty MailFolderBD is unused on that branch.
        // ArrayList.clone is a shallow copy, so the receiver gets a new list holding the same
        // folder objects.
        L.logWithTag(Log.DEBUG, "RefreshFolderList", "MailMainActivity -> refreshFolderList start");
        updateFolder("refresh_fav_folder", new MailFolderBD(), (ArrayList<BasicBD>) favFolderList.clone());
        L.logWithTag(Log.DEBUG, "RefreshFolderList", "MailMainActivity -> refreshFolderList end");
    }

    /**
     * 推荐邮件目录
     *
     * @param folderPath void
     */
    private void clickNewMail(String folderPath) {
        // Called when a new-mail or send-failure notification is opened. popBackStack is
        // asynchronous, so both tag lookups see the state before any pop. If both folder screens
        // are present, two pops are queued, and command 7 then carries the folder path to the
        // list.
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> clickNewMail folderPath = " + folderPath);
        // 动态布局有文件夹设置界面，返回一下
        if (fragmentManager.findFragmentByTag("FolderEditFragmentTag") != null) {
            fragmentManager.popBackStack();
        }
        // 非动态布局有文件管理界面，返回一下
        if (fragmentManager.findFragmentByTag("FolderManageFragmentTag") != null) {
            fragmentManager.popBackStack();
        }
        // 去通知mailMainfragment刷新，并显示刷新状态
        callback.dispatchCommand(7, folderPath, null);
    }

    @Override
    public void onStart() {
        L.logMethodStart();
        // Restores a session marker when onDestroy or another caller has cleared it. An existing
        // token is kept as-is.
        if (sessionToken == null) {
            synchronized (MailMainActivity.this) {
                setSessionToken(new Object());
            }
        }
        super.onStart();
        L.logMethodEnd();
    }

    @Override
    public void onTrimMemory(int level) {
        L.infoWithTag(logTag, "MailMainActivity -> onTrimMemory level:" + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs only when recovery is false. A restored instance finishes straight away and
        // must not wipe state that the relaunched screen will use.
        L.logWithTag(Log.DEBUG, "MemRecovery", "MailMainActivity -> onDestroy isRecovery = " + recovery);
        super.onDestroy();
        if (!recovery) {
            // Pairs with registerReceiver on onCreate's normal path. The saved-state path never
            // registers, and it always sets recovery, so it never reaches here.
            unregisterReceiver(headImgReceiver);
            setSessionToken(null);
            setFolderList(null);
            // Clears selection marks on every MailListItemBD in the application's shared list,
            // then resets the list mode to 0 so the next screen starts in normal mode.
            if (app.getBdList() != null) {
                for (BasicBD basic : app.getBdList()) {
                    if (basic instanceof MailListItemBD) {
                        ((MailListItemBD) basic).setSelected(false);
                    }
                }
            }
            // 恢复普通模式
            MailMainFragment.setMailMode(0);
        }
    }

    /**
     * Decides between handing off to StartActivity and building the screen. The branches are
     * checked in order: saved state, then the network-not-ready routes, then normal setup. Each
     * hand-off calls finish() and returns before any view is inflated.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        L.logWithTag(Log.DEBUG, "UI_START", "MailMainActivity -> onCreate taskId = " + this.getTaskId());
        super.onCreate(savedInstanceState);
        // 设置activity无超时操作
        SDKBaseActivity.setNotStartTimer(false);
        // Non-null saved state means the system is recreating the activity. The method marks
        // recovery, detaches this observer, and restarts via StartActivity with
        // "isFromKillProcess" instead of rebuilding fragments.
        if (savedInstanceState != null) {
            L.logWithTag(Log.DEBUG, "UI_START", "MailMainActivity -> onCreate saveInstanceState is not null");
            setRecovery(true);
            MyObservable.getInstance().deleteObserver(this);

            Intent intentToMainAct;
            // When the application's background flag is set, the relaunch carries the
            // mail-sent-failure extras so StartActivity can route to that view.
            if (((AnyMailApplication) getApplication()).isBackgroundFlag()) {
                L.infoWithTag("UI_START", "MailMainActivity -> onCreate from mail sent failure notify");
                intentToMainAct = new Intent(this, StartActivity.class);
                intentToMainAct.putExtra("fromType", "fromMailSentFail");
                intentToMainAct.putExtra("pushType", "fromMailSentFail");
            } else {
                intentToMainAct = new Intent(this, StartActivity.class);
            }

            intentToMainAct.putExtra("isFromKillProcess", true);
            startActivity(intentToMainAct);
            finish();
        } else {
            // The normal path initialises the fields that later callbacks (onResume, onDestroy,
            // setNetStatus) rely on.
            app = (AnyMailApplication) getApplicationContext();
            jniBridge = MailJNIBridge.getInstance(app);
            sendLogFlag = AnyMailApplication.getSendToBackerFlag();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.anymail.head.img");
            // Registration requires the sender to hold the named permission. The null handler
            // means onReceive runs on the main thread.
            registerReceiver(headImgReceiver, intentFilter, "com.huawei.anyoffice.mail.REGISTER_BROADCAST", null);
            if (getIntent() != null) {
                Bundle bundle = getIntent().getExtras();
                // When the network is not ready, a launch without extras just finishes. With
                // extras, fromType "fromPush", "fromMailSentFail" or "fromShare" restarts
                // StartActivity in a cleared new task. Any other fromType falls through to normal
                // setup.
                if (!app.isNetworkReady()) {
                    if (bundle == null) {
                        L.infoWithTag("MemRecovery",
                            "MailMainActivity -> onCreate app is not live and bundle is null");
                        finish();
                        return;
                    } else {
                        Intent intent = new Intent(this, StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // A missing fromType skips all three hand-offs below, and setup continues
                        // normally.
                        String fromType = bundle.getString("fromType");
                        L.infoWithTag("MemRecovery", "MailMainActivity -> onCreate fromType = " + fromType);
                        // 来自推送
                        if (!TextUtils.isEmpty(fromType) && fromType.equals("fromPush")) {
                            intent.putExtra("fromType", "fromPush");
                            intent.putExtra("pushType", bundle.getString("pushType"));
                            intent.putExtra("toDst", "toMailMain");
                            intent.putExtra("folderPath", bundle.getString("folderPath"));
                            startActivity(intent);
                            finish();
                            return;
                        } else if (!TextUtils.isEmpty(fromType)
                            && fromType.equals("fromMailSentFail")) {
                            intent.putExtra("fromType", "fromMailSentFail");
                            intent.putExtra("pushType", "fromMailSentFail");
                            intent.putExtra("toDst", "toMailMain");
                            startActivity(intent);
                            finish();
                            return;
                        } else if (!TextUtils.isEmpty(fromType) && fromType.equals("fromShare")) {
                            L.logWithTag(Log.DEBUG, logTag,
                                "MailMainActivity -> onCreate TASK_ID jump2StartActivity");
                            // A share is cloned from the whole launch intent so the shared
                            // content's data and extras survive. Only the component, flags and
                            // routing extras are replaced.
                            Intent targetIntent = (Intent) getIntent().clone();
                            targetIntent
                                .setComponent(new ComponentName(this, StartActivity.class));
                            targetIntent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            targetIntent.putExtra("fromType", "fromShare");
                            targetIntent.putExtra("toDst", "toWriteMail");
                            L.logWithTag(Log.DEBUG, logTag,
                                "MailMainActivity -> onCreate TASK_ID targetIntent:" + targetIntent.toUri(0));
                            startActivity(targetIntent);
                            finish();
                            return;
                        }
                    }
                }
                // This point is reached with the network ready, or with a fromType that has no
                // hand-off.
                MailUtil.recheckMultiFactor((AnyMailApplication) getApplication());
                // 此处为正常逻辑
                setSessionToken(new Object());
                // Extras can request two things. "toDst" = "toWriteMail" opens WriteMailActivity
                // on top, using a copy of this intent, while this screen keeps building
                // underneath. "fromType" = "mailLogin" empties the cached mail lists.
                if (bundle != null) {
					String toDstParam = bundle.getString("toDst");
					if (!TextUtils.isEmpty(toDstParam) && toDstParam.equals("toWriteMail")) {
						L.logWithTag(Log.DEBUG, "UI_START", "MailMainActivity -> onCreate jump2 WriteMailActivity");
						Intent targetIntent = (Intent) getIntent().clone();
			            targetIntent.setComponent(new ComponentName(this, WriteMailActivity.class));
			            startActivity(targetIntent);
					}
					String fromType = bundle.getString("fromType");
                    // The cache is a static map owned by MailMainFragment. Clearing it after a
                    // fresh login stops another account's cached items from being shown.
                    if (!TextUtils.isEmpty(fromType) && fromType.equals("mailLogin")) {
                        // 清除登录缓存
						HashMap<String, HashMap<String, MailListItemBD>> map = MailMainFragment.getMailListCache();
						if (map != null) {
							map.clear();
						}
                    }
                }
                // 动态布局
                if (isPhone()) {
                    // The phone layout has no drawer, so drawerLayout stays null.
                    setContentView(R.layout.fragment_mail);
                } else {
                    // 非动态布局
                    setContentView(R.layout.fragment_mail_pad);
                    drawerLayout = (DrawerLayout) findViewById(R.id.mail_fragment_main);
                    // Tablets put the list either in a left pane or in this drawer.
                    // initMailFragment picks between them from the screen shape.
                    drawerLayout.setDrawerShadow(
                        R.drawable.drawer_shadow, GravityCompat.START);
		     		drawerLayout.setDrawerListener(null);
                }

                // The transaction begun here is committed inside initMailFragment.
                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();

                // 初始化邮件列表
                initMailFragment();

                // check sd card
                String sdcardPath = app.getSdcardPath();
                // The SD-path dialog is posted at most once. The flag must be "0" and the path
                // must contain neither "emulated" nor "/storage/sdcard0". For example,
                // "/storage/emulated/0" skips it. Otherwise the flag is saved as "1" and message
                // 1009 is sent.
                if ("0".equals(jniBridge.getValue("ishowSDPathDialog", "0"))) {
                    if (sdcardPath.contains("emulated") || sdcardPath.contains("/storage/sdcard0")) {
                    } else {
                        L.logWithTag(Log.DEBUG, "MailMainActivity", "showSDPathDialog start");
                        jniBridge.saveValue("ishowSDPathDialog", "1");
                        UpdateManager.getInstance().sendDialogShowMessage(1009);
                    }
                }

                // Message 1000 is sent on every normal create while the stored "shortcutFlag" is
                // still "0".
                if (app.getJniBridge().getValue("shortcutFlag", "0").equals("0")) {
                    UpdateManager.getInstance().sendDialogShowMessage(1000);
                }
                // 已开启过日历同步功能的用户不再重复询问是否开启
				String syncIsShow = jniBridge.getValue("openSynCalendar", "0");
				L.logWithTag(Log.DEBUG,"MailMainActivity","getClearCalendarFlag = " + getClearFlag()
						+";isShowPermisson:" + syncIsShow);
				//清除日历数据
				L.logWithTag(Log.DEBUG,"MailMainActivity","getClearCalendarFlag = " + getClearFlag());
                // "clearFlag" "0" means the calendar cleanup has not yet run. clearCalendarData
                // saves "1", so a successful run is not repeated on later creates.
                if ("0".equals(getClearFlag())) {
                	// 判断版本
                	boolean androidMOrLater = AppUtil.getInstance().isAndroidMOrLater();
                	L.logWithTag(Log.DEBUG,"MailMainActivity-->","current android version is 23:" + androidMOrLater);
                	// From Android 6.0, the calendar provider needs runtime permission. Cleanup
                	// runs now only if both read and write are already granted.
                	if (androidMOrLater) {
                		//请求权限
                		int checkSelfPermission_read = checkSelfPermission(Manifest.permission.READ_CALENDAR);
                		int checkSelfPermission_write = checkSelfPermission(Manifest.permission.WRITE_CALENDAR);
                		if (checkSelfPermission_read == PackageManager.PERMISSION_GRANTED && checkSelfPermission_write == PackageManager.PERMISSION_GRANTED) {
                			// android 6.0以上处理
                			//清除陈旧的同步日历
                			clearCalendarData();
                			
                		} else {
                			L.logWithTag(Log.DEBUG,"MailMainActivity","getClearCalendarFlag = " + getClearFlag() + ";isShowPermisson:" + syncIsShow + "asdd");
                			// The request (code 2) is made only while "openSynCalendar" is "0".
                			// onRequestPermissionsResult stores "1" whatever the answer, so the
                			// user is asked at most once.
                			if ("0".equals(syncIsShow)) {
                				L.infoWithTag("MailMainActivity-->","request calerdar permission");
                    			requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 
                        				2);
                			} else {
                				L.infoWithTag("MailMainActivity-->","no show requestPermisson dialog");
                			}
                		}
                	} else {
                		//清除日历数据
                		clearCalendarData();
                	}
                }
                // 诊断日志
                sendDiagnoseLog();
            }
        }
    }
    
    /**
     * Deletes synced calendars, calls exportCalendar(false), then records "clearFlag" = "1". The
     * flag is written last, so the onCreate check sees "1" only after both calls return without
     * throwing.
     */
    private void clearCalendarData() {
        // 删除已同步的日程并记录清除标志
        CalendarContractUtil.getInstance(getApplicationContext()).deleteCalendars();
        CalendarContractUtil.getInstance(getApplicationContext()).exportCalendar(false);
        jniBridge.saveValue("clearFlag", "1");
    }

    /**
     * 检测并发送诊断日志
     */
    private void sendDiagnoseLog() {
        // Uploads diagnostics only after at least one sync. An empty sync time or "0" skips it. It
        // also needs a next zip path under <sdcard>/AnyMail/logToWebsite, and the file at that
        // path must exist. The path is computed twice.
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> sendDiagnose start");
        String syncTime = AnyMailApplication.getLastSyncTime();
        if (!TextUtils.isEmpty(syncTime) && !syncTime.equals("0")) {
            if (AccountUtil.getNextLogZipFilePath(app.getSdcardPath() + File.separator + "AnyMail" + File.separator + "logToWebsite") == null) {
                return;
            }
            File logToWebsiteZip = new File(AccountUtil.getNextLogZipFilePath(app.getSdcardPath() + File.separator + "AnyMail" + File.separator + "logToWebsite"));
            if (!logToWebsiteZip.exists()) {
                L.logWithLevel(1,
                    "MailMainActivity -> sendDianose logToWebsiteZip == null or not exists");
                return;
            } else {
                // 等待网络可用后上传诊断日志
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The background thread polls every 3 seconds until the network is ready,
                        // with no limit. It then starts the upload service once and exits. An
                        // interrupt is only logged, and the loop keeps going.
                        boolean breakFlag = false;
                        while (!breakFlag) {
                            if (AccountUtil.getInstance().isNetworkReady(MailMainActivity.this)) {
                                breakFlag = true;
                                Intent i = new Intent(MailMainActivity.this, UploadLogToWebsiteService.class);
                                i.setAction("com.huawei.anyoffice.mail.service.uploadlog");
                                startService(i);
                            } else {
                                L.infoWithTag(logTag,
                                    "MailMainActivity -> sendDianose checkUploadZipService:in while loop");
                                try {
                                    Thread.sleep(1000 * 3);
                                } catch (InterruptedException e) {
                                    L.logWithLevel(1,
                                        "MailMainActivity -> sendDianose checkUploadZipService:Thread.sleep(1000 * 3) exception");
                                }
                            }
                        }
                    }
                }).start();
                L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> sendDiagnose end");
            }
        }
    }

    /**
     * 初始化左侧邮件列表
     */
    private void initMailFragment() {
        // Chooses the list's starting arguments from the launch "pushType". "newMail" passes a
        // flag and the folder path. "fromMailSentFail" passes its own flag. Other values leave the
        // fragment with no arguments.
        mailMainFragment = new MailMainFragment();
        Intent fromNewMsg = this.getIntent();
        if (fromNewMsg != null) {
            String pushType = fromNewMsg.getStringExtra("pushType");
            if (pushType != null) {
                L.infoWithTag(logTag, "MailMainActivity -> initMail pushType = " + pushType);
                Bundle dataBundle = new Bundle();
                if ("newMail".equals(pushType)) {
                    dataBundle.putBoolean("isClickNewmailComming", true);
                    dataBundle.putString("folderPath", fromNewMsg.getStringExtra("folderPath"));
                    mailMainFragment.setArguments(dataBundle);
                } else if ("fromMailSentFail".equals(pushType)) {
                    dataBundle.putBoolean("fromMailSentFail", true);
                    mailMainFragment.setArguments(dataBundle);
                }
            }
        }
        // Phones always use the left pane. A tablet counts as landscape when width >= height, so a
        // square screen also uses the left pane. Portrait tablets hide the left pane and put the
        // list into the drawer.
        if (isPhone() || getSCREEN_WIDTH() >= getSCREEN_HEIGHT()) {
            L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> initMail phone or pad landscape");
            // commitAllowingStateLoss lets the commit go through even if the activity state has
            // already been saved.
            fragmentTransaction
                .replace(R.id.mail_fragment_main_left, mailMainFragment, "MailMainFragmentTag")
                .commitAllowingStateLoss();
        } else {
            // PAD且竖屏
            L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> initMail pad portrait)");
            landscapeMode = false;
            this.findViewById(R.id.mail_fragment_main_left).setVisibility(View.GONE);
            fragmentTransaction
                .replace(R.id.mail_fragment_drawer, mailMainFragment, "MailMainFragmentTag")
                .commitAllowingStateLoss();
        }
    }

    /**
     * @Title: setListViewHeight @Description: 设置listview高度 @param adapter
     *         适配器 @param listView void @throws
     */
    public static void setListViewHeight(Adapter adapter, ListView listView) {
        // Sets a ListView's height to fit every row. It sums each row's measured height, plus a
        // divider after every row except the last. For example, three 40px rows with a 2px divider
        // give 40+2+40+2+40 = 124.
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View listItem = adapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            int itemHeight = listItem.getMeasuredHeight();
            // The last row gets no divider, matching how a ListView draws dividers only between
            // rows.
            int dividerHeight = (i == count - 1) ? 0 : listView.getDividerHeight();
            totalHeight += (itemHeight + dividerHeight);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // This writes into the view's existing layout params, so the ListView must already have
        // them set.
        params.height = totalHeight;
        listView.setLayoutParams(params);
        // Scrolls to the first row. The last argument is a duration of 1 ms.
        listView.smoothScrollToPositionFromTop(0, 0, 1);
        listView.invalidate();
    }

    // 设置文件夹的icon
    public static int getFolderIcon(String folderPath) {
        // Picks an icon by exact string match against MailMainFragment's special folder paths and
        // names. The first match wins, and anything else gets the generic folder icon. folderPath
        // must be non-null because equals is called on it.
        int imgResId = R.drawable.folder;
        if (folderPath.equals(MailMainFragment.getInboxPath())) {
            imgResId = R.drawable.inbox;
        } else if (folderPath.equals(MailMainFragment.getDraftPath())) {
            imgResId = R.drawable.draft;
        } else if (folderPath.equals(MailMainFragment.getOutboxPath())) {
            imgResId = R.drawable.sent;
        } else if (folderPath.equals(MailMainFragment.getSentPath())) {
            imgResId = R.drawable.outbox;
        } else if (folderPath.equals(MailMainFragment.getTrashPath())) {
            imgResId = R.drawable.mail_deleted;
        } else if (folderPath.equals(MailMainFragment.getUnreadFolderName())) {
            imgResId = R.drawable.unread_box;
        } else if (folderPath.equals(MailMainFragment.getFlaggedFolderName())) {
            imgResId = R.drawable.favbox;
        }
        return imgResId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Phones ignore orientation changes here. On tablets, refreshReadMail(2, "8") is called on
        // the reading pane first, and then the list is rebuilt for the new orientation.
        super.onConfigurationChanged(newConfig);
        L.logWithTag(Log.DEBUG, logTag,
            "MailMainActivity -> onConfigurationChanged newConfig:" + newConfig);
        // PAD切换屏幕
        if (!isPhone()) {
            refreshReadMail(2, "8");
            // The transaction from onCreate was already committed, so each rotation needs a fresh
            // one.
            fragmentTransaction = fragmentManager.beginTransaction();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                switch2Landscape();
            } else {
                // 竖屏
                switch2Portrait();
            }
        }
    }

    /**
     * PAD横屏切换
     */
    private void switch2Landscape() {
        // Removes both folder screens and the old list fragment in one transaction. The current
        // mail index is read before removal and defaults to 1. A new list fragment is then placed
        // in the left pane with "isSwitchOrientation" and that index.
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> switch2Landscape start");
        landscapeMode = true;
        this.findViewById(R.id.mail_fragment_main_left).setVisibility(View.VISIBLE);

        // 1 先将各个fragment检查一遍并删除
        // 文件夹选择编辑
        Fragment fileteFragment = fragmentManager
            .findFragmentByTag("FolderEditFragmentTag");
        // 文件夹管理
        Fragment manageFragment = fragmentManager
            .findFragmentByTag("FolderManageFragmentTag");
        // 主页
        MailMainFragment mailFragment = (MailMainFragment) fragmentManager
            .findFragmentByTag("MailMainFragmentTag");
        if (fileteFragment != null) {
            fragmentTransaction.remove(fileteFragment);
        }
        if (manageFragment != null) {
            fragmentTransaction.remove(manageFragment);
        }
        // 2 如果主页存在，获取主页的当前位置并移除
        int currPosition = 1;
        if (mailFragment != null) {
            currPosition = mailFragment.getCurrentMailIndex();
            fragmentTransaction.remove(mailFragment);
        }
        L.infoWithTag(logTag, "MailMainActivity -> switch2Landscape currPosition " + currPosition);
        // The drawer is closed so the list does not appear both in it and in the now-visible left
        // pane.
        drawerLayout.closeDrawers();
        // 3 添加主页并传参currPosition
        MailMainFragment fragment = new MailMainFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSwitchOrientation", true);
        bundle.putInt("currPosition", currPosition);
        fragment.setArguments(bundle);
        fragmentTransaction
            .replace(R.id.mail_fragment_main_left, fragment, "MailMainFragmentTag")
            .commitAllowingStateLoss();
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> switch2Landscape end");
    }

    /**
     * PAD 竖屏旋转切换
     */
    private void switch2Portrait() {
        // Unlike the landscape switch, this leaves the folder screens in place and only moves the
        // list fragment. It keeps the current index (default 1) and puts the fragment into the
        // drawer.
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> switch2Portrait start");
        landscapeMode = false;
        this.findViewById(R.id.mail_fragment_main_left).setVisibility(View.GONE);
        MailMainFragment mailFragment = (MailMainFragment) fragmentManager
            .findFragmentByTag("MailMainFragmentTag");
        int currPosition = 1;
        if (mailFragment != null) {
            currPosition = mailFragment.getCurrentMailIndex();
            fragmentTransaction.remove(mailFragment);
        }
        L.infoWithTag(logTag, "MailMainActivity -> switch2Landscape currPosition " + currPosition);
        MailMainFragment fragment = new MailMainFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSwitchOrientation", true);
        bundle.putInt("currPosition", currPosition);
        fragment.setArguments(bundle);
        fragmentTransaction
            .replace(R.id.mail_fragment_drawer, fragment, "MailMainFragmentTag")
            .commitAllowingStateLoss();
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> switch2Landscape end");
    }

    /**
     * Ignored until a callback is attached. Each status goes to the list as command 1. A change
     * from any other value to 1 also pushes the flag to the bridge and may start a log upload.
     * Otherwise the status is stored in netStatus.
     */
    @Override
    public void setNetStatus(int status) {
        if (callback != null) {
            callback.dispatchCommand(1, status, null);
            L.infoWithTag(logTag,
                "MailMainActivity -> doSomething() newNetcode: " + status + ";oldNetCode:"
                    + netStatus);
            // 网络由其他状态变为1时，设置到jni并尝试发送日志
            if (netStatus != 1 && status == 1) {
                jniBridge.setNetworkFlag(status);
                sendLogIfConnected();
            } else {
                netStatus = status;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // A fragment that does not implement the callback raises ClassCastException before the
        // assignment, so the previous callback is kept. The last compatible fragment attached
        // wins.
        try {
            callback = (MailActivityCallback) fragment;
        } catch (ClassCastException e) {
            L.logWithLevel(1,
                "MailMainActivity onAttachFragment ClassCastException error.");
        }
        super.onAttachFragment(fragment);
    }

    /**
     * Accepts only "close" and "open", and ignores any other string. It needs the tablet drawer.
     */
    public void controlDrawer(String state) {
        if ("close".equals(state)) {
            drawerLayout.closeDrawers();
        }
        if ("open".equals(state)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Dispatches folder changes by op string. "del" removes a folder, "new" reloads the manage
     * list, "update" patches one item, and "refresh_fav_folder" sends command 4 with the
     * favourites. Unknown ops do nothing. mailFolderBD is used only by "del" and "update".
     */
    public void updateFolder(String op, MailFolderBD mailFolderBD, List<BasicBD> favFolderList) {
        L.infoWithTag(logTag, "MailMainActivity -> updateFolder (" + op + ") ");
        if ("del".equals(op)) {
            deleteFolder(mailFolderBD);
        } else if ("new".equals(op)) {
            FolderManageFragment manageFragment = (FolderManageFragment) fragmentManager
                .findFragmentByTag("FolderManageFragmentTag");
            if (manageFragment != null) {
                manageFragment.refreshFolderList(false, true);
            }
        } else if ("update".equals(op)) {
            FolderManageFragment manageFragment = (FolderManageFragment) fragmentManager
                .findFragmentByTag("FolderManageFragmentTag");
            if (manageFragment != null) {
                manageFragment.updateFolderItem(mailFolderBD);
            }
        } else if ("refresh_fav_folder".equals(op)) {
            // 刷新收藏文件夹
            if (callback != null) {
                L.infoWithTag(logTag, "MailMainActivity -> refreshFavFolder from FolderManage");
                callback.dispatchCommand(4, null, favFolderList);
            }
        }
    }

    /**
     * A favourite (any value other than "0") first sends command 5 so the main list drops it. The
     * folder is then removed from the manage screen, if shown, and from the first static
     * folderList entry with the same path. folderList must be non-null.
     */
    private void deleteFolder(MailFolderBD mailFolderBD) {
        // 直接删除
        L.logMethodStart();
        FolderManageFragment manageFragment = (FolderManageFragment) fragmentManager
            .findFragmentByTag("FolderManageFragmentTag");
        // 删除收藏文件夹通知主页刷新列表
        if (!"0".equals(mailFolderBD.getFavourite())) {
            if (callback != null) {
                callback.dispatchCommand(5,
                    mailFolderBD.getFolderPath(), null);
            }
        }
        if (manageFragment != null) {
            manageFragment.removeFolderItem(mailFolderBD);
        }
        // Elements are cast to MailFolderBD, so every entry in folderList must be one. The break
        // makes sure only the first matching path is removed.
        for (int i = 0; i < folderList.size(); i++) {
            MailFolderBD bd = (MailFolderBD) folderList.get(i);
            String folderPath = bd.getFolderPath();
            if (mailFolderBD.getFolderPath().equals(folderPath)) {
                folderList.remove(i);
                break;
            }
        }
        L.logMethodEnd();
    }

    /**
     * Handles a notification tap while this activity already exists. A push of type "newMail"
     * jumps to its folder, but only when a callback is attached. A send failure jumps to the sent
     * folder.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> onNewIntent start");
        if (intent == null) {
            L.logWithLevel(1, "MailMainActivity -> intent is null");
            return;
        }
        if (intent.getStringExtra("fromType") != null
            && intent.getStringExtra("fromType").equals("fromPush")) {
            L.infoWithTag(logTag, "MailMainActivity -> fromType equals fromPush");
			if ("newMail".equals(intent.getStringExtra("pushType")) && callback != null) {
				clickNewMail(intent.getStringExtra("folderPath"));
			}
        } else if (intent.getStringExtra("fromType") != null
            && intent.getStringExtra("fromType").equals("fromMailSentFail")) {
            L.infoWithTag(logTag, "MailMainActivity -> onNewIntent fromMailSentFail");
            // This branch calls clickNewMail without checking the callback, so a fragment must
            // already be attached.
            clickNewMail(MailMainFragment.getSentPath());
        }
        super.onNewIntent(intent);
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> onNewIntent end");
    }

    /**
     * onKeyDown的返回事件处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete-key presses are always consumed. The other keys are checked in order: blocked
        // while a folder-manage overlay is shown, back blocked while a folder-edit loading widget
        // exists, then back handling by screen and list mode, and finally the default.
        L.logTagged(logTag, "MailMainActivity -> onKeyDown:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            Fragment manageFragment = getFragmentManager()
                .findFragmentByTag("FolderManageFragmentTag");
            if (manageFragment instanceof FolderManageFragment) {
                View manageWidget = ((FolderManageFragment) manageFragment).getOverlapView();
                boolean state = false;
                if (manageWidget != null) {
                    state = manageWidget.isShown();
                }
                // While the manage overlay is visible, every key except the handled delete is
                // swallowed, not only back.
                if (state) {
                    return true;
                }
            }
            Fragment editFragment = getFragmentManager()
                .findFragmentByTag("FolderEditFragmentTag");
            if (editFragment instanceof FolderEditFragment) {
                if (((FolderEditFragment) editFragment).getLoadingWidget() != null
                    && keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 文件夹管理时返回
                if (!isPhone() && MailMainFragment.getMailMode() != 1) {
                    // On tablets outside mode 1, back from the manage screen (with no edit screen
                    // on top) pops it and calls refreshReadMail(2, "8"), as a rotation does.
                    if (fragmentManager
                        .findFragmentByTag("FolderManageFragmentTag") != null
                        && fragmentManager
                            .findFragmentByTag("FolderEditFragmentTag") == null) {
                        fragmentManager.popBackStack();
                        refreshReadMail(2, "8");
                        return true;
                    }
                }
                // Mode 2 leaves search. Mode 1 outside folder management returns to normal via
                // backToNormal("2", "0"). Both act on the fragment created in onCreate.
                if (MailMainFragment.getMailMode() == 2) {
                    mailMainFragment.exitSearchMode();
                    return true;
                } else if (MailMainFragment.getMailMode() == 1 && fragmentManager
                    .findFragmentByTag("FolderManageFragmentTag") == null) {
                    mailMainFragment.backToNormal("2", "0");
                    return true;
                }

            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 刷新被读邮件控件
     */
    public void refreshReadMail(int op, String content) {
        // Forwards to the reading pane if one exists. Op 0 sets the read state and op 1 sets the
        // star state. Op 2 parses content as an int, so it must be a decimal string such as "8",
        // because Integer.parseInt throws otherwise. Other ops, or a missing pane, only log.
        L.infoWithTag(logTag, "MailMainActivity -> refRead (code " + op + ", value " + content + ")");
        // The fragment manager is fetched lazily because this may run on an instance whose
        // onCreate never set the field.
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        ReadMailFragment readmail = null;
        try {
            readmail = (ReadMailFragment) fragmentManager
                .findFragmentByTag("ReadMailFragmentTag");
        } catch (Exception e) {
            L.logWithLevel(1,
                "MailMainActivity -> refRead fragmentMangaer is null");
        }

        if (null == readmail) {
            L.logWithLevel(1, "MailMainActivity -> readmail is null");
        } else {
            switch (op) {
                case 0:
                    readmail.setReadState(content);
                    break;
                case 1:
                    readmail.setStarState(content);
                    break;
                case 2:
                    readmail.setUnusableBgVisible(Integer.parseInt(content));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新主页信息
     *
     * @param cose  操作码
     * @param value
     */
    public void refreshCurrentFragment(int cose, int value) {
        // Maps operation codes to callback commands. 0 sends 8, 1 sends 9 with value, 2 sends 10
        // with value, and 3 sends 11. Other codes do nothing. value is autoboxed to Integer as the
        // payload. A callback must be attached.
        L.infoWithTag(logTag, "MailMainActivity -> refCurr (cose " + cose + ", value " + value
            + ")");
        switch (cose) {
            case 0:
                callback.dispatchCommand(8, null,
                    null);
                break;
            case 1:
                callback.dispatchCommand(9, value,
                    null);
                break;
            case 2:
                callback.dispatchCommand(10, value,
                    null);
                break;
            case 3:
                callback.dispatchCommand(11,
                    null, null);
                break;
            default:
                break;
        }
    }

    // 是否为横屏模式
    public static boolean isLandscapeMode() {
        // Static, so other screens can read the layout mode without a reference to this activity.
        return landscapeMode;
    }

    // 收藏文件夹列表
    public static ArrayList<BasicBD> getFavFolderList() {
        return favFolderList;
    }

    public static void setFavFolderList(ArrayList<BasicBD> favFolderList) {
        MailMainActivity.favFolderList = favFolderList;
    }

    /**
     * Null outside an active session (after onDestroy without recovery, or before any create or
     * start).
     */
    public static Object getSessionToken() {
        return sessionToken;
    }

    /**
     * @return 返回联系人列表
     */
    public static ArrayList<ContactBD> getContactList() {
        return contactList;
    }

    /**
     * @param contList 设置联系人列表
     */
    public static void setContactList(ArrayList<ContactBD> contList) {
        contactList = contList;
    }

    /**
     * @return 返回文件夹列表
     */
    public static ArrayList<BasicBD> getFolderList() {
        return folderList;
    }

    /**
     * @param folList 设置文件夹列表
     */
    public static void setFolderList(ArrayList<BasicBD> folList) {
        // onDestroy passes null here, so callers of getFolderList must handle null.
        folderList = folList;
    }

    public static ContactBD getCurrentContact() {
        return currentContact;
    }

    public static void setCurrentContact(ContactBD currContact) {
        currentContact = currContact;
    }

    public static boolean isChecking() {
        return checking;
    }

    public static void setChecking(boolean check) {
        checking = check;
    }

    @Override
    protected void onResume() {
        // firstLoginValue is reread on each resume so the first-login dialog sees the value saved
        // earlier. When AlertActivity.initScreenInfo() returns true, an alert about the locale
        // change is shown first.
        super.onResume();

        firstLoginValue = jniBridge.getValue("firstMailLogin", "0");

        // 语言变更时弹出提示框
        if (AlertActivity.initScreenInfo()) {
            String content = getResources().getString(R.string.locale_change);
            String rightButton = getResources().getString(R.string.affirm);
            Intent errorIntent = new Intent(this, AlertActivity.class);
            Bundle b = new Bundle();
            b.putString("content", content);
            b.putString("rightButton", rightButton);
            errorIntent.putExtras(b);
            // A new-task flag is set on the intent that starts AlertActivity.
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(errorIntent);
        }

        handleFirstLoginDialog(firstLoginValue, sendLogFlag);
    }

    /**
     * 处理第一次登录上传日志信息
     *
     * @param firstVal 是否第一次登陆
     * @param sendFlag 客户化配置，是否上传日志
     */
    @SuppressLint("NewApi")
    private void handleFirstLoginDialog(String firstVal, String sendFlag) {
        // 客户化配置，是否打开上传信息开关
        if ("1".equals(sendFlag)) {
            // Only runs when the configured send flag is "1". On the first login, "firstMailLogin"
            // is saved as "1" before the dialog is shown, so it appears once even if dismissed.
            // "Agree" stores "isUserAgree" = "1" and uploads if the network is ready and the
            // bridge reports online. "Against" stores "0".
            if ("0".equals(firstVal)) {
                jniBridge.saveValue("firstMailLogin", "1");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.create();
                builder.setTitle(this.getString(R.string.update_to_log_title));
                builder.setMessage(this.getString(R.string.update_to_log));
                builder.setPositiveButton(getString(R.string.update_to_log_agree),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            L.logWithTag(Log.DEBUG, logTag,
                                "MailMainActivity -> sendCrashLog agree");
                            jniBridge.saveValue("isUserAgree", "1");
                            boolean isWIFI = AccountUtil.getInstance().isNetworkReady(getApplicationContext());
                            boolean onLineFlag = MailJNIBridge.isOnLineFlag();
                            L.logWithTag(Log.DEBUG, logTag, "MailMainActivity ->isWIFI:" + isWIFI + "  onLineFlag:" + onLineFlag);
                            if (isWIFI && onLineFlag) {
                                sendDebugLogToBacker();
                            }
                        }
                });
                builder.setNegativeButton(
                    getString(R.string.update_to_log_against),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            L.logWithTag(Log.DEBUG, logTag,
                                "MailMainActivity-->sendCrashLog against");
                            jniBridge.saveValue("isUserAgree", "0");
                            dialog.dismiss();
                        }
                });
                builder.show();
            } else {
                // On later logins, the upload runs only if the network is ready, the bridge is
                // online, the configured flag is "1" and the stored consent is "1".
                String usercode = jniBridge.getValue("isUserAgree", "");
                String sendToBacker = AnyMailApplication.getSendToBackerFlag();
                boolean isWIFI = AccountUtil.getInstance().isNetworkReady(getApplicationContext());
                boolean onLineFlag = MailJNIBridge.isOnLineFlag();
                L.logWithTag(Log.DEBUG, logTag, "MailMainActivity ->isWIFI:" + isWIFI + ",onLineFlag:" + onLineFlag + ",usercode:" + usercode +",sendToBacker:"+ sendToBacker);
                if (isWIFI && onLineFlag && "1".equals(sendToBacker)&&"1".equals(usercode)) {
                    sendDebugLogToBacker();
                }
            }
        } else {
            // 不做任何操作，不提示用户，不上传日志
            L.logWithTag(Log.DEBUG, logTag, "MailMainActivity-->this no customize");
        }
    }
    
    /**
     * Asks the list fragment from onCreate to recount mail for one folder, using mode argument 2.
     */
    public void refreshFolderUnreadNum(String folderPath) {
        L.infoWithTag("FolderUnreadNum", "MailMainFragment -> refreshFolderListUnreadNum folderPath = " + folderPath);
        mailMainFragment.startGetMailCount(2,folderPath);
    }
    
    /**
     * On a focus change, if the top activity shows the main list and neither folder screen,
     * notification 200 is cancelled and the stored unread count is reset to 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        L.logWithTag(Log.DEBUG, "MailMainActivity", "MailMainActivity onWindowFocusChanged hasFocus = " + hasFocus);
        Activity mailMainActivit =  SDKBaseActivity.getmTopActivity();
        if (mailMainActivit != null) {
            if (mailMainActivit.getFragmentManager().findFragmentByTag("FolderManageFragmentTag") == null && 
                    mailMainActivit.getFragmentManager().findFragmentByTag("FolderEditFragmentTag") == null &&
                    mailMainActivit.getFragmentManager().findFragmentByTag("MailMainFragmentTag") != null) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(200);
                MessageService.setUnreadCount(this,0);
            }
        }
    }

    /**
     * Static, so a relaunch path elsewhere can also control whether onDestroy skips cleanup.
     */
    public static void setRecovery(boolean r) {
        recovery = r;
    }

    /**
     * 获取清除日历的标志
     * @return
     */
    private String getClearFlag() {
        // "0", the default, means the calendar cleanup is still pending.
        return jniBridge.getValue("clearFlag", "0");
    }

    /**
     * 发送日志到后台服务器
     */
    private void sendDebugLogToBacker() {
        // Re-reads the configured flag at call time and does nothing if it is empty or "0".
        // Otherwise it starts the log service with an explicit action and this app's package, so
        // the intent resolves only within this app.
        L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> sendBacker start");
        String sendToBacker = AnyMailApplication.getSendToBackerFlag();
        boolean isSend2Backer = false;
        if (TextUtils.isEmpty(sendToBacker) || "0".equals(sendToBacker)) {
            L.logWithLevel(1, "MailMainActivity -> sendDebugLogToBacker is closed");
        } else {
            isSend2Backer = true;
        }
        if (isSend2Backer) {
            Intent sendDebugLogToBacker = new Intent(MailMainActivity.this,
                SendDebugLogToBackerService.class);
            sendDebugLogToBacker.setAction("com.huawei.anyoffice.mail.service.sendDebugLog");
            sendDebugLogToBacker.setPackage(this.getPackageName());
            startService(sendDebugLogToBacker);
            L.logWithTag(Log.DEBUG, logTag, "MailMainActivity -> sendBacker end");
        }

    }

    /**
     * Called when setNetStatus detects the change to status 1. The upload needs a ready network,
     * stored consent "1" and a configured flag of "1". Unlike the resume path, it does not check
     * the online flag.
     */
    private void sendLogIfConnected() {
        String userCode = jniBridge.getValue("isUserAgree", "");
        String sendToBacker = AnyMailApplication.getSendToBackerFlag();
        boolean isWIFI = AccountUtil.getInstance().isNetworkReady(getApplicationContext());
        L.logWithTag(Log.DEBUG, logTag, "onNetChanged:,userCode:" + userCode + ",wifi:" + isWIFI);
        if (isWIFI && "1".equals(userCode) && "1".equals(sendToBacker)) {
            sendDebugLogToBacker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
    		int[] grantResults) {
    	// "openSynCalendar" is saved as "1" for every request code and every answer, so onCreate
    	// never asks again.
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	L.info("permission result code:" + requestCode);
    	//设置不再弹框
    	
    	jniBridge.saveValue("openSynCalendar", "1");
    	switch (requestCode) {
		case 2:
			// Only the first result is checked. In the request made by onCreate that is
			// READ_CALENDAR, so the write grant is not checked here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同步之前清除之前同步的日程
				CalendarContractUtil.getInstance(getApplicationContext()).deleteCalendarsByAccName();
				// On a grant, calendars are deleted by account name first, then clearCalendarData
				// runs its own delete and export and records "clearFlag".
				clearCalendarData();
			} else {
				// On a denial, a warning about the calendar permission is shown, and "clearFlag"
				// stays "0", so the cleanup is still pending on later creates.
				Widget widget = new Widget(this);
				widget.showWarnMessage(this.getResources().getString(R.string.promptc_content_calendar));
			}
			break;

		default:
			break;
		}
    }
}
