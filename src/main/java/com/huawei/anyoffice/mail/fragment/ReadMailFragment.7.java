package com.huawei.anyoffice.mail.fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadedBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.AttachmentUtil;
import com.huawei.anyoffice.mail.utils.JsUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.view.ReadMailScrollView;
import com.huawei.anyoffice.mail.widget.Widget;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadMailFragment extends MailSuperFragment {

    /**
     * The current loading mail's id.
     */
    private static String currentMailUid;

    /**
     * The id of the mail whose detail failed to load.
     */
    private static String failedMailUid;

    /**
     * The index number of current request mail detail.
     */
    private static int mailDetailRequestIndex;

    /**
     * Subject view.
     */
    private static TextView subjectView;

    private LinearLayout topLayout;

    private LinearLayout headerLayout;

    /**
     * Layout shown only in portrait orientation on large screens.
     */
    private LinearLayout portraitLayout;

    /**
     * Grid view showing all attachments
     */
    private GridView attachmentGrid;

    private ImageView flagIcon;

    private ImageView flagIcon2;

    private ImageView flagMailIcon;

    private ImageView attachmentIcon2;

    private ImageView previousIcon;

    private ImageView replyIcon;

    private ImageView attachmentIcon;

    private ImageView readStateIcon;

    /**
     * Animation when WebView is loading.
     */
    private AnimationDrawable loadingAnimation;

    /**
     * All of attachment list.
     */
    public ArrayList<AttachmentBD> attachmentList;

    private WebSettings webSettings;

    /**
     * The attachment selected for an operation.
     */
    private AttachmentBD selectedAttachment;

    private AttachmentAdapter attachmentAdapter;

    /**
     * Animation when WebView is loading.
     */
    private AnimationDrawable loadingAnimation2;

    private TextView fromView;

    /**
     * The web view to display mail content.
     */
    private WebView mailWebView;

    /**
     * Attachments waiting to be downloaded.
     */
    public ArrayList<AttachmentBD> attachmentDownloadQueue;

    /**
     * Load mail detail thread.
     */
    private LoadMailDetailAsyncTask detailLoadTask;

    /**
     * Load mail picture and JS thread.
     */
    private LoadMailPictureAsyncTask pictureTask;

    /**
     * Application controller.
     */
    private AnyMailApplication app;

    private Button actionButton;

    /**
     * Gateway policy settings.
     */
    private SettingsGatewayPolicyBD gatewayPolicy;

    /**
     * Common settings.
     */
    private SettingsCommonBD commonSettings;

    private ReadMailScrollView scrollView;

    public ArrayList<AttachmentBD> forwardQueue;

    public ArrayList<AttachmentBD> downloadedAttachments;

    private View rootView;

    private View bottomBar;

    private MailDetailBD mailDetail;

    /**
     * The total layout
     */
    private ReadMailLayout mailLayout;

    private ReadCapsuleContainer capsuleContainer;

    private ReadCapsuleContainer capsuleContainer2;

    private ReadCapsuleContainer bccCapsules;

    private LinearLayout ccGroupLayout;

    private LinearLayout bccGroupLayout;

    private LinearLayout actionLayout;

    private LinearLayout attachGroupLayout;

    private LinearLayout detailLayout;

    private LinearLayout ccContainer;

    /**
     * If this fragment is resumed.
     */
    private boolean resumed = true;

    private MailListItemBD mailListItem = new MailListItemBD();

    private String headerTitle = "";

    private Widget toastWidget = null;

    private String cancelText = "";

    private String openLabel = "";

    private String saveLabel = "";

    private String chooseSaveTip = "";

    private String localDiskText = "";

    private String shareLabel = "";

    /**
     * The attachment id that is downloading.
     */
    private String downloadingAttachId = "";

    /**
     * The target path of the downloaded attachment.
     */
    private String downloadedFilePath = "";

    /**
     * Unique account id.
     */
    private String accountId = "";

    /**
     * If the current account protocol is eas
     */
    private boolean isEasProtocol = false;

    /**
     * The restore flag to avoid recycling resources after recovery.
     */
    private boolean isRestoredState = false;

    /**
     * A value of "0" means the mail needs no full download. Null or any other value asks for one.
     */
    private String completeState = null;

    /**
     * The value is 1 then the complete mail content is been downloaded, else it can be downloaded.
     */
    private String downloadChoice = null;

    /**
     * If a dialog is pop up.
     */
    private boolean dialogShowing = false;

    /**
     * Set to 32 after a full clear and to 1 after a single cancel; see clearAttachmentQueue.
     */
    private int attachmentLoadCount = 0;

    /**
     * Position when clear queue.
     */
    private int attachmentPosition = 0;

    private boolean htmlMode = false;

    /**
     * Only comma or semicolon divide addresses.
     */
    private String[] addressSeparators = new String[] { ",", ";" };

    /**
     * Used to track.
     */
    private Map<String, String> trackerParams = new HashMap<String, String>();

    /**
     * The handler.
     */
    private final Handler handler = new ReadMailHandler(this);

    /**
     * Whether the complete mail is requested.
     */
    private boolean forceFullDetail = false;

    /**
     * @return if need load full content
     */
    public boolean needsFullDownload() {
        // For EAS a full download is needed unless downloadChoice is exactly "1". For example,
        // null gives true, "0" gives true, and "1" gives false.
        boolean needsFullDownload = false;

        if (isEasProtocol) {
            if (!TextUtils.isEmpty(downloadChoice)) {
                if (!"1".equals(downloadChoice)) {
                    needsFullDownload = true;
                }
            } else {
                needsFullDownload = true;
            }
        } else {
            // Other protocols read completeState instead. Only "0" means the mail needs no full
            // download, and null or empty also returns true.
            if (!TextUtils.isEmpty(completeState)) {
                if (!"0".equals(completeState)) {
                    needsFullDownload = true;
                }
            } else {
                needsFullDownload = true;
            }
        }

        return needsFullDownload;
    }

    /**
     * Net Type is wifi or not.
     * 
     * @return if it's wifi network to decide actual download operation
     */
    public boolean isWifiConnected() {
        // getActivity() must be non-null, so call this only while the fragment is attached. A
        // Wi-Fi network that is available but not connected counts as not Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) (ReadMailFragment.this.getActivity())
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((ni != null) && ni.isAvailable() && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the protocol of first mail account
     * 
     * @return if protocol is eas
     */
    private boolean isProtocolEas() {
        // Only a protocol value of exactly "0" counts as EAS. gatewayPolicy must still be set
        // here, and releaseResources clears it.
        return gatewayPolicy.getMailProtocol().equals("0");
    }

    /**
     * Get user's permission
     * 
     * @return the permission of user or the code of wrong.
     */
    private int getAttachmentPermission() {
        // 默认不可用
        int hasPermission = 4;
        String onlineBrowseEn = gatewayPolicy.getOnlineBrowseEn();
        String attachmentSaveEn = gatewayPolicy.getAttachmentSaveEn();
        L.infoWithTag("Attachment", "ReadMailFragment -> getAttachmentEnabledByGateway onlineBrowseEn = "
                + onlineBrowseEn + " attachmentSaveEn = " + attachmentSaveEn);

        // Result codes: 4 when either flag is null or empty, or when neither flag equals "1". 3
        // when both are "1", 2 for online browsing only, and 1 for saving only.
        if (TextUtils.isEmpty(onlineBrowseEn) || TextUtils.isEmpty(attachmentSaveEn)) {
            return hasPermission;
        } else {
            if (onlineBrowseEn.equals("1") && attachmentSaveEn.equals("1")) {
                hasPermission = 3;
            } else if (onlineBrowseEn.equals("1")) {
                hasPermission = 2;
            } else if (attachmentSaveEn.equals("1")) {
                hasPermission = 1;
            }
            return hasPermission;
        }
    }

    /**
     * Clear downloadingAttachId and downloadedFilePath, then cancel the first pending attachment download.
     * 
     * @param isClearAll whether to clear all the list
     * @param index position
     */
    private void clearAttachmentQueue(boolean isClearAll, int index) {
        // Drops any pending what-0 message so it cannot act on the download state cleared below.
        handler.removeMessages(0);

        downloadingAttachId = "";
        downloadedFilePath = "";
        // An index of 0 never starts a follow-up download further down, so 0 also means there is
        // no attachment to resume.
        attachmentPosition = index;

        if (attachmentDownloadQueue.size() > 0) {
            L.infoWithTag("UI_MAIL_WR",
                    "ReadMailFragment -> clearAttachmentQueue" + " attachmentDownloadQueue.size = "
                            + attachmentDownloadQueue.size());
            // Only the head of the queue is cancelled here, and the rest stays queued.
            AttachmentBD attach = attachmentDownloadQueue.get(0);

            // The count records which kind of clear was asked for: 32 for a full clear, 1 for a
            // single cancel.
            if (isClearAll) {
                attachmentLoadCount = 32;
            } else {
                attachmentLoadCount = 1;
            }

            MailBSImpl.getInstance().cancelDownload(attach.getAttachID(), ReadMailFragment.this, false);
        } else {
            L.infoWithTag("Attachment", "ReadMailFragment -> clearAttachmentQueue->attachmentDownloadQueue.size = 0");
            // With nothing queued, a full clear also sets attachmentList to null, so later readers
            // of the list must handle null.
            if (isClearAll) {
                if (attachmentList != null) {
                    attachmentList.clear();
                    attachmentList = null;
                }
            } else if ((attachmentPosition != 0)) {
                // There is nothing to cancel, so the download for the requested position is
                // confirmed straight away.
                confirmAttachmentDownload(attachmentPosition);
            }
        }
    }

    /**
     * Callback when getAttachment failed.
     * 
     */
    public void getAttachmentFailure(String errorCode) {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> getAttachmentFailure errorCode:" + errorCode);

        trackerParams.clear();
        trackerParams.put("errorcode", errorCode);
        TrackerSendUtil.getInstance().sendTracker("downloadAttachmentFailure", "AnyMail", "Download Attach failed",
                trackerParams);

        // Clearing the id makes showSaveResultToast ignore any late completion for this
        // attachment.
        downloadingAttachId = "";
        downloadedFilePath = "";
        handler.removeMessages(0);
        // The error code goes to the handler as message 3. The toast and UI update then run on the
        // handler's thread rather than the caller's.
        Message m = handler.obtainMessage(3);
        m.obj = errorCode;
        m.sendToTarget();
    }

    /**
     * Toast attachment error.
     * 
     * @param errorCode The error code
     */
    private void showAttachmentErrorToast(String errorCode) {
        // Null, empty or unlisted codes show nothing.
        if (!TextUtils.isEmpty(errorCode)) {
            if (errorCode.equals("1007")) {
                toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.offline, 0);
            } else if (errorCode.equals("7002")) {
                toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.open_attachment_disabled, 0);
            } else if (errorCode.equals("10028")) {
                toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.no_enough_space, 0);
            } else if (errorCode.equals("1")) {
                toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.download_attachment_normal_error, 0);
            } else if ("10003".equals(errorCode)) {
                toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.download_attachment_name_too_long, 0);
            }
        }
    }

    /**
     * Update attachment status in attach list.
     * 
     * @param attach then specific attachment
     * @param status value
     */
    private void updateAttachmentStatus(AttachmentBD attach, String status) {
        // attachmentList must be non-null. Only the first entry with the same id is touched, and
        // an entry already at status "1" keeps it.
        String attachId = attach.getAttachID();
        for (AttachmentBD att : attachmentList) {
            if (att.getAttachID().equals(attachId)) {
                if (!"1".equals(att.getStatus())) {
                    att.setStatus(status);
                }
                break;
            }
        }
    }

    /**
     * Show the dialog to choose where to save an attachment.
     */
    private void showShareDialog() {
        Widget dialog = new Widget(getActivity());
        dialog.setOnButtonClickedListener(saveDialogListener);
        dialog.buildButtonDialog("", chooseSaveTip, localDiskText, shareLabel, "");
        dialog.showButtonDialog();
    }

    /**
     * To judge if there exists any pending attachment download.
     * 
     * @return unfinished attachment downloading state
     */
    private boolean hasPendingOperation() {
        // A null or empty queue means nothing is pending. Otherwise any entry whose operation is
        // "0" counts, so getOperation() must not return null.
        if (attachmentDownloadQueue == null || attachmentDownloadQueue.size() == 0) {
            return false;
        }

        for (AttachmentBD att : attachmentDownloadQueue) {
            if (att.getOperation().equals("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Share a downloaded attachment to the huawei app.
     * 
     * @param userName user name
     * @param localPath local file path
     * @param cloudPath CloudPath
     * @return error code after saving
     */
    private int saveFileToCloud(String userName, String localPath, String cloudPath) {
        L.infoWithTag("UI_MAIL_WR",
                "ReadMailFragment -> saveFileToCloud" + " localPath = " + localPath + " cloudPath = " + cloudPath);

        int ret;

        // Returns 2 when the app is absent and 0 once the share chooser has been requested. A 0
        // does not mean the file reached the app.
        if (!AttachmentUtil.isHuaweiAppExist(getActivity())) {
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> saveFileToCloud" + " huawei app not exist");
            ret = 2;
        } else {
            String dirPath = app.getSdcardPath() + File.separator + "AnyMail/download/encAttachment";
            shareDataToHuaweiApp(getActivity(), getActivity().getPackageName(), userName, dirPath, localPath);
            ret = 0;
        }

        return ret;
    }

    /**
     * Share data to huawei app.
     * 
     * @param context context
     * @param appPackageName appPackageName
     * @param userName userName
     * @param fileEncDir fileEncDir
     * @param fileEnPath fileEnPath
     */
    public void shareDataToHuaweiApp(Context context, String appPackageName, String userName, String fileEncDir,
            String fileEnPath) {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> shareDataToHWITApp fileEncDir = " + fileEncDir
                + " fileEnPath = " + fileEnPath);
        Intent sharedIntent = new Intent("android.intent.action.huaweiapp.data");
        sharedIntent.setType("huaweiapp/*");
        if (AttachmentUtil.hasActivityFor(context, sharedIntent)) {
            List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(sharedIntent, 0);
            if (!resInfo.isEmpty()) {
                List<Intent> targetSharedIntents = new ArrayList<Intent>();
                for (ResolveInfo ri : resInfo) {
                    ActivityInfo activityInfo = ri.activityInfo;
                    // Targets are matched by substring. Any package or activity whose name
                    // contains this app's package name, "bluetooth", "mail" or "message" is left
                    // out.
                    if (!(activityInfo.packageName.contains(getActivity().getPackageName())
                            || activityInfo.packageName.contains("bluetooth")
                            || activityInfo.name.contains("bluetooth")
                            || activityInfo.packageName.contains("mail")
                            || activityInfo.name.contains("mail")
                            || activityInfo.packageName.contains("message") || activityInfo.name.contains("message"))) {
                        Intent intent = new Intent("android.intent.action.huaweiapp.data");
                        intent.setType("huaweiapp/*");
                        intent.putExtra("pkgName", appPackageName);
                        intent.putExtra("userName", userName);
                        intent.putExtra("fileEncDir", fileEncDir);
                        intent.putExtra("fileEnPath", fileEnPath);
                        // Each intent is pinned to one package, so the chooser lists exactly the
                        // filtered targets.
                        intent.setPackage(activityInfo.packageName);
                        targetSharedIntents.add(intent);
                    }
                }
                Intent chooserIntent = null;
                // The first target becomes the chooser's main intent and the rest go in
                // EXTRA_INITIAL_INTENTS. When no target survives the filter, nothing is started.
                if (!targetSharedIntents.isEmpty()) {
                    chooserIntent = Intent.createChooser(targetSharedIntents.remove(0), getString(
                            com.huawei.anyoffice.mail.R.string.share_tohuaweiApp));
                }
                if (chooserIntent == null) {
                    return;
                }
                try {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetSharedIntents.toArray(new Parcelable[targetSharedIntents.size()]));
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException ex) {
                    L.logWithLevel(1, "ReadMailFragment -> ActivityNotFoundException happened");
                }
            }
        }
    }

    /**
     * Show a toast to distinguish saving or opening a cloud file.
     * 
     * @param attachDownload AttachDownload
     */
    private void showSaveResultToast(AttachmentDownloadedBD attachDownload) {
        String uid = attachDownload.getUid();
        String attachId = attachDownload.getAttachID();
        // A result is shown only for the mail on screen and the attachment still being downloaded.
        // Since failures and clears reset downloadingAttachId, stale completions return here.
        if (!uid.equals(currentMailUid) || !downloadingAttachId.equals(attachId)) {
            return;
        }

        L
                .infoWithTag(
                        "UI_MAIL_WR",
                        "ReadMailFragment -> showToastOnSaveOrToCloud"
                                + " downloadedAttachFilePath = " + downloadedFilePath);

        if (downloadedFilePath.startsWith("cloudpath://")) {
            saveFileToCloud(SettingsBSImpl.getInstance().getMailServerSettings().getUserName(),
                    attachDownload.getFilePath(), "");
        } else {
            toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.attachment_save_success_tip, 0);
        }
    }

    /**
     * Show attachment operation tip dialog.
     * 
     * @param attachmentTag Attachment Tag
     * @param index Mail attachment index
     */
    private void showAttachmentOperDialog(int attachmentTag, int index) {
        L.infoWithTag("Attachment", "ReadMailFragment -> showAttachmentOperDialog operation = " + attachmentTag
                + " position = " + index);
        // index must lie within attachmentList, and the list must be non-null.
        selectedAttachment = attachmentList.get(index);
        String attachStatus = selectedAttachment.getStatus();
        String tempFileName = selectedAttachment.getFileName();

        // Statuses "2" and "3" skip the confirmation dialog and act at once.
        if (attachStatus.equals("2") || attachStatus.equals("3")) {
            handleAttachmentAction(selectedAttachment.getAttachID(), attachStatus, attachmentTag);
        } else {
            // dialogShowing stops a second dialog from stacking on the shared toastWidget. The
            // dismiss listener below is the only place that resets it.
            if (!dialogShowing) {
                dialogShowing = true;
                toastWidget.setOnButtonClickedListener(attachmentDialogListener);
                // Tag 2 offers open only, tag 1 offers save only, and any other tag offers both
                // buttons.
                if (attachmentTag == 2) {
                    toastWidget.buildButtonDialog("", openLabel + " \"" + tempFileName + "\"?", cancelText, openLabel,
                            "");
                } else if (attachmentTag == 1) {
                    toastWidget.buildButtonDialog("", saveLabel + " \"" + tempFileName + "\"?", cancelText, "",
                            saveLabel);
                } else {
                    toastWidget.buildButtonDialog("", saveLabel + " \"" + tempFileName + "\"?", cancelText, openLabel,
                            saveLabel);
                }

                toastWidget.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
                toastWidget.showButtonDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        if (getActivity() != null) {
            boolean isFinishing = getActivity().isFinishing();
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> onPause isFinishing = " + isFinishing);
            if (isFinishing) {

                // Index 0 means no download is resumed after the clear.
                clearAttachmentQueue(true, 0);

                // Moving the request index past the current one lets results of requests already
                // in flight, which carry the older index, be told apart.
                setCurrentImageRequestIndex(mailDetailRequestIndex + 1);
            }
        } else {
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> onPause getActivity is null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After a state restore the views are kept, so nothing is released.
        if (!isRestoredState) {
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> onDestroy start.");

            releaseResources(false);
        }
    }

    /**
     * Release resources.
     * 
     * @param keepWebView if true, the WebView and the other views are kept.
     */
    private void releaseResources(boolean keepWebView) {
        if (capsuleContainer != null) {
            capsuleContainer.removeAllViews();
            capsuleContainer = null;
        }

        if (capsuleContainer2 != null) {
            capsuleContainer2.removeAllViews();
            capsuleContainer2 = null;
        }

        if (bccCapsules != null) {
            bccCapsules.removeAllViews();
            bccCapsules = null;
        }

        mailDetail = null;
        mailListItem = null;
        setCurrentMailId("");
        setCurrentFolderPath("");

        // Only this path destroys the WebView, so mailWebView must be non-null when keepWebView is
        // false. Its child views are removed before destroy(), and the reference is dropped so it
        // is not used again.
        if (!keepWebView) {
            webSettings = null;
            mailWebView.removeAllViews();
            mailWebView.destroy();
            mailWebView = null;

            attachmentGrid = null;
            attachmentAdapter = null;

            if (attachGroupLayout != null) {
                attachGroupLayout.removeAllViews();
                attachGroupLayout = null;
            }

            if (detailLayout != null) {
                detailLayout.removeAllViews();
                detailLayout = null;
            }

            if (ccContainer != null) {
                ccContainer.removeAllViews();
                ccContainer = null;
            }

            scrollView = null;
            toastWidget = null;
            loadingAnimation = null;
            loadingAnimation2 = null;
            gatewayPolicy = null;
            commonSettings = null;
            // Background tasks are cancelled only when the views are released. With keepWebView
            // true they keep running.
            cancelAllTasks();
        }
    }

    /**
     * Parse string to be the recipients.
     * 
     * @param strAddress comma separated address string
     * @return the list of recipients
     */
    private ArrayList<PersonBD> parseAddresses(String strAddress) {
        ArrayList<PersonBD> persons = new ArrayList<PersonBD>();

        if (!TextUtils.isEmpty(strAddress)) {
            List<String> addresses = new ArrayList<String>();
            // Splitting starts at separator index 1, the first entry of addressSeparators.
            addresses = splitAddresses(strAddress, 1, addresses);

            for (String address : addresses) {
                if (!TextUtils.isEmpty(address)) {
                    if (address.contains("@")) {
                        address = address.trim();
                        PersonBD person = buildPerson(address);
                        persons.add(person);
                    }
                }
            }
        }
        return persons;
    }

    /**
     * split the address
     * 
     * @param strAddress the source String to be split
     * @param index index of witch split tool to use
     * @param receive the split address
     * @return the split result
     */
    private List<String> splitAddresses(String strAddress, int index, List<String> receive) {
        // index is 1-based. Each level splits on addressSeparators[index - 1] and recurses with
        // the next separator, so pieces are split on "," first and then on ";". Past the last
        // separator the piece is added unchanged.
        if (index <= addressSeparators.length) {
            if (strAddress.contains(addressSeparators[index - 1])) {
                // split() takes a regular expression, but "," and ";" have no special meaning in
                // one. Trailing empty pieces are dropped, and inner empty pieces are filtered by
                // the caller.
                String[] strAddress1 = strAddress.split(addressSeparators[index - 1]);
                for (String address : strAddress1) {
                    splitAddresses(address, index + 1, receive);
                }
            } else {
                splitAddresses(strAddress, index + 1, receive);
            }
        } else {
            receive.add(strAddress);
        }
        return receive;
    }

    /**
     * Build a sender's object.
     * 
     * @param address sender's mail address
     * @return A contact.
     */
    private PersonBD buildPerson(String address) {
        ContactBD cont = null;
        PersonBD person = new PersonBD();
        person.setAddress(address);

        // Find contacts from memory.
        for (ContactBD contact : MailMainActivity.getContactList()) {
            // The email match is exact and case-sensitive, and the first match wins.
            if (contact.getEmail().equals(address)) {
                cont = contact;
                break;
            }
        }

        // Find contacts from service only when no matches in memory.
        if (cont != null) {
            fillPersonFromContact(cont, person, address);
        } else {
            ContactBD contact = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", address);
            if (contact.getErrorCode().equals("0")) {
                fillPersonFromContact(contact, person, address);
            } else {
                if (address.contains("@")) {
                    person.setDisplayName(address.substring(0, address.indexOf("@")));
                } else {
                    person.setDisplayName(address);
                }
            }
        }

        return person;
    }

    /**
     * Hide loading approaches( Load DIV if eas and LoadDiv if imap).
     */
    private void hideLoadingIndicator() {
        // The element ids must match those in the loaded mail page. The EAS branch also clears the
        // download label's inline display so that it shows again.
        if (isEasProtocol) {
            JsUtil.executeScript(mailWebView,
                    "javascript:document.getElementById('moreMailContentId').style.display=\"none\";" +
                    "document.getElementById('downloadLable').style.display=\"\"");
        } else {
            JsUtil.executeScript(mailWebView, "document.getElementById('floatingBarsG').style.display=\"none\"");
        }
    }

    /**
     * Handle a failure when refreshing a mail detail.
     * 
     * @param errorCode error code of the failure
     */
    private void showMailDetailFailure(String errorCode) {
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> showGetMailDetailFailToast errorCode:"
                + errorCode);

        // The error codes are only logged. Whatever the code, the body is shown and the loading
        // indicator hidden.
        if (errorCode.equals("1004")) {
            if (isEasProtocol) {// EAS
                L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                        "ReadMailFragment -> showGetMailDetailFailToast refreshReadMail eas protocol is canceled");
            }
        } else if (errorCode.equals("25000") && !isEasProtocol) {// IMAP
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                    "ReadMailFragment -> showGetMailDetailFailToast refreshReadMail imap protocol is canceled");
        }

        showBody();

        hideLoadingIndicator();
    }

    /**
     * delete deleted mail from list.
     */
    private void handleDeletedMail() {

        // Current active mail has been deleted, special handling for two fragments.
        toastWidget.showToastResource(com.huawei.anyoffice.mail.R.string.read_deleted_mail, 0);
        // On a phone the reader is left. On a large screen the list refreshes and the content area
        // is blanked instead.
        if (MailMainActivity.isPhone()) {
            navigateBack();
        } else {
            ((MailMainActivity) getActivity()).refreshCurrentFragment(0, -1);
            hideMailContent();
        }
    }

    /**
     * hide the mailContent when the only one unread is deleted on the big screen
     */
    private void hideMailContent() {
        // Loading the empty page before hiding keeps the deleted mail's content from staying in
        // the WebView.
        mailWebView.loadUrl("file:///android_asset/www/empty.html");
        mailWebView.setVisibility(View.GONE);
        attachmentIcon.setVisibility(View.GONE);
        loadingAnimation2.stop();
    }

    /**
     * Reload mail detail when mail account set successful.
     * 
     */
    public static void reloadMailDetail() {
        // subjectView is static, so this check works without an instance. Null or not shown means
        // no mail is being read.
        if (subjectView == null) {
            L.infoWithTag("UI_MAIL_WR",
                    "ReadMailFragment -> getMailDetailOnLine current is not in read mail");
        } else {
            if (subjectView.isShown()) {
                if (TextUtils.isEmpty(failedMailUid)) {
                    L.infoWithTag("UI_MAIL_WR",
                            "ReadMailFragment -> getMailDetailOnLine failMailUid is empty or null");
                } else {
                    // Reload only when the mail that failed is still the one on screen.
                    if (failedMailUid.equals(currentMailUid)) {
                        L.infoWithTag("UI_MAIL_WR",
                                "ReadMailFragment -> getMailDetailOnLine start reload mail detail");
                        ReadMailActivity.getInstance().loadMailDetail(
                                currentMailUid);
                    } else {
                        L.infoWithTag("UI_MAIL_WR",
                                "ReadMailFragment -> getMailDetailOnLine failMailUid = " + failedMailUid
                                        + " mailUid = " + currentMailUid);
                    }
                }
            } else {
                L.infoWithTag("UI_MAIL_WR",
                        "ReadMailFragment -> getMailDetailOnLine current is not in read mail subject gone");
            }
        }
    }

    /**
     * Load mail detail.
     * 
     * @param mailId Mail id.
     */
    private void loadMailDetail(String mailId) {
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                "ReadMailFragment -> getMailDetail mailId = " + mailId + " isWiFiNetwork() = " + isWifiConnected()
                        + " currentMailDetailAndImageRequestIndex = " + mailDetailRequestIndex);
        // 需要先取消所有下载任务
        if (isWifiConnected()) {
            // Cancelling first keeps at most one detail task running. Each task captures
            // mailDetailRequestIndex when it is created.
            cancelAllTasks();
            if (forceFullDetail) {
                detailLoadTask = new ReadMailFragment.LoadMailDetailAsyncTask(this, accountId, mailId,
                        "0", "1", mailDetailRequestIndex);
            } else {
                detailLoadTask = new ReadMailFragment.LoadMailDetailAsyncTask(this, accountId, mailId,
                        "0", "0", mailDetailRequestIndex);
            }
            detailLoadTask.start();
        } else {
            // Off Wi-Fi the task always uses "1" and "0", so forceFullDetail has no effect on
            // these networks.
            cancelAllTasks();
            detailLoadTask = new ReadMailFragment.LoadMailDetailAsyncTask(this, accountId, mailId,
                    "1", "0", mailDetailRequestIndex);
            detailLoadTask.start();
        }
    }

    /**
     * @param mailId Mail id.
     * @param isForceGetComplete Force to get complete mail.
     */
    private void loadMailDetailForced(String mailId, boolean isForceGetComplete) {
        // The flag is kept so later loads on Wi-Fi keep asking for the complete mail. This path
        // does not check the network.
        forceFullDetail = isForceGetComplete;
        if (isForceGetComplete) {
            // 需要先取消所有下载任务
            cancelAllTasks();
            detailLoadTask = new ReadMailFragment.LoadMailDetailAsyncTask(this, accountId, mailId,
                    "0", "1", mailDetailRequestIndex);
            detailLoadTask.start();
        } else {
            // 需要先取消所有下载任务
            cancelAllTasks();
            detailLoadTask = new ReadMailFragment.LoadMailDetailAsyncTask(this, accountId, mailId,
                    "0", "0", mailDetailRequestIndex);
            detailLoadTask.start();
        }
    }

    /**
     * Cancel all the async tasks.
     */
    private void cancelAllTasks() {

        L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> cancelAllTasks");

        // Tasks are only interrupted, not awaited. Dropping the references stops later calls from
        // reaching them.
        if (detailLoadTask != null) {
            detailLoadTask.interrupt();
            detailLoadTask = null;
        }

        if (pictureTask != null) {
            pictureTask.interrupt();
            pictureTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onConfigurationChanged start.");
        // The WebView gets the new configuration before the fragment handles it.
        mailWebView.dispatchConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);

        headerTitle = buildTitle(htmlMode);
        if (TextUtils.isEmpty(headerTitle)) {
            fromView.setText("");
        } else {
            fromView.setText(headerTitle);
        }

        // portraitLayout is used only on large screens, so phones skip this.
        if (!MailMainActivity.isPhone()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitLayout.setVisibility(View.VISIBLE);
                portraitLayout.setOnClickListener(clickListener);
            } else {
                portraitLayout.setVisibility(View.INVISIBLE);
            }
        }
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onConfigurationChanged end.");
    }

    /**
     * Set the listener of switching mails by scrolling.
     */
    private void setLayoutListeners() {
        // Pulling down loads the previous mail, pulling up loads the next, and a side swipe goes
        // back.
        mailLayout.setOnHeaderLoadPreEmailListener(new ReadMailLayout.OnHeaderLoadPreEmailListener()
        {
            @Override
            public void onHeaderLoadPreEmail(ReadMailLayout refreshView) {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onHeaderLoadPreEmail getPreviousMail");
                getPreviousMail();
            }
        });
        mailLayout.setOnFooterRefreshListener(new ReadMailLayout.OnFooterLoadNextEmailListener()
        {
            @Override
            public void onFooterLoadNextEmail(ReadMailLayout refreshView) {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onFooterLoadNextEmail getNextMail");
                getNextMail();
            }
        });
        mailLayout.setOnSideslipListener(new ReadMailLayout.OnSideslipListener()
        {
            @Override
            public void onSideslip(ReadMailLayout refreshView) {
                // 从左边滑动，回退
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onSideslip back");
                navigateBack();
            }
        });

    }

    /**
     * Log time consumed
     * 
     * @param startTime startTime
     * @param methodName methodName
     */
    private void logElapsedTime(long startTime, String methodName) {
        L.infoWithTag("BitmapCompress", methodName + " consume time = "
                + (System.currentTimeMillis() - startTime) + "ms");
    }

}
