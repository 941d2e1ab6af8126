package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadedBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.doc.OpenDocOption;
import com.huawei.anyoffice.sdk.doc.SecReader;
import com.huawei.anyoffice.sdk.exception.NoRMSAppFoundException;
import com.huawei.anyoffice.sdk.exception.NoRecommendedAppException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReadMailFragment extends MailSuperFragment {

    /**
     * 画面消息提示框对象
     */
    private Widget toastWidget = null;

    /**
     * 帐号ID
     */
    private String accountId = "";

    /**
     * 是否是Eas协议
     */
    private boolean isEasProtocol = false;

    /**
     * 回复或转发时是否取消了队首附件的下载
     */
    private boolean isForwarded = false;

    /**
     * 当前邮件ID
     */
    private static String currentMailUid;

    /**
     * 邮件的全部附件
     */
    public ArrayList<AttachmentBD> attachmentList;

    /**
     * 待加入下载队列的附件
     */
    private AttachmentBD selectedAttachment;

    /**
     * 附件下载队列
     */
    public ArrayList<AttachmentBD> attachmentDownloadQueue;

    /**
     * 邮件数据
     */
    private MailDetailBD mailDetail;

    private AttachmentDownloadedBD downloadedAttachment;

    private AttachmentBD attachmentToSave;

    /**
     * 邮件显示页面
     */
    private ReadMailLayout mailLayout;

    private View rootView;

    private MailListItemBD mailListItem = new MailListItemBD();

    /**
     * 保存的Action
     */
    private int fromAction = 6;

    /**
     * 回复或转发时需要下载的附件队列
     */
    public ArrayList<AttachmentBD> forwardQueue;

    /**
     * 回复或转发时已下载完成的附件
     */
    public ArrayList<AttachmentBD> downloadedAttachments;

    /**
     * 全部的附件,下载成功后,需要把Path和status填入
     */
    private List<AttachmentBD> allAttachments = new ArrayList<AttachmentBD>();

    /**
     * 显示邮件已读或未读的文字
     */
    private TextView importanceView;

    /**
     * 显示邮件主题
     */
    private static TextView subjectView;

    /**
     * 显示邮件阅读状态
     */
    private ImageView readStateIcon;

    /**
     * 显示邮件已标记状态
     */
    private ImageView flagIcon2;

    /**
     * 标记或取消标记的文字
     */
    private TextView attachCountView;

    /**
     * 标记或取消标记的图标
     */
    private ImageView flagMailIcon;

    /**
     * 邮件正文webview
     */
    private WebView mailWebView;

    private TextView errorTextView;

    private TextView errorHintView;

    private Button actionButton;

    /**
     * 加载动画
     */
    private AnimationDrawable loadingAnimation2;

    private AlertDialog progressDialog;

    private int attachmentPosition = 0;

    /**
     * 附件下载中时显示的图标
     */
    private ImageView attachmentIcon2;

    private LinearLayout attachmentDialogView;

    private LinearLayout bottomLayout;

    private LinearLayout calendarLayout;

    private AnyMailApplication app;

    private LinearLayout actionLayoutTwo;

    private LinearLayout actionLayoutThree;

    /**
     * 附件列表的gridview.
     */
    private GridView attachmentGrid;

    /**
     * 邮件正文加载中显示的图标
     */
    private ImageView attachmentIcon;

    /**
     * 附件对应的适配器
     */
    private AttachmentAdapter attachmentAdapter;

    /**
     * 底部栏View
     */
    private View bottomBar;

    private ImageView readIcon;

    /**
     * 当前是否可以打开附件
     */
    private boolean resumed = true;

    private Map<String, String> trackerParams = new HashMap<String,String>();

    private final Handler handler6 = new ReadMailHandler(this);


    private void enqueueAttachment() {
        String attachID = selectedAttachment.getAttachID();
        String attachName = selectedAttachment.getFileName();
        String newFileName = selectedAttachment.getNewFileName();
        String newPath = selectedAttachment.getNewPath();
        String operation = selectedAttachment.getOperation();

        AttachmentBD attBD = (AttachmentBD) selectedAttachment.clone();
        // The head of attachmentDownloadQueue is always the attachment being downloaded. A
        // download is started here only when the queue was empty. Otherwise the entry waits until
        // chooseNextAttachmentDownload reaches it.
        if (attachmentDownloadQueue.size() == 0) {
            attachmentDownloadQueue.add(attBD);
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> addAttachmentToQueue attachmentDownloadQueue size is = " + attachmentDownloadQueue.size());
            MailBSImpl.getInstance().getAttachment(accountId, currentMailUid, attachName, attachID, newFileName, newPath, this, 1008);
        } else {
            if (operation.equals("0") && shouldDefaultDownload()) {
                L.infoWithTag("UI_MAIL_WR",
                        "ReadMailFragment -> set addAttachmentToQueue attachmentDownloadQueue default download");
                // Only the queued entry attBD gets operation "1". On completion,
                // handleDownloadResult then matches neither its "0" (open) branch nor its "2"
                // (save) branch, so a default download finishes without opening anything.
                attBD.setOperation("1");
            }

            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> addAttachmentToQueue attachmentDownloadQueue status = "
                    + selectedAttachment.getStatus() + ";filePath:" + selectedAttachment.getFilePath());
            attachmentDownloadQueue.add(attBD);
            //if Msg is downloaded ,attachment of msg should be (filePath != null&& status.equals("1"))
            if (selectedAttachment.getFilePath() != null && selectedAttachment.getStatus().equals("1")) {
                openAttachmentWithSecReader(selectedAttachment.getFilePath(), selectedAttachment.getSize());
            }
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> addAttachmentToQueue attachmentDownloadQueue size is = " + attachmentDownloadQueue.size());
        }
    }

    /**
     * isOperate 0 means cancelled, 1 means downloaded, and 2 means downloading. Cases 0 and 1
     * remove the queue head; case 2 only reads it. Every case needs a non-empty queue. Any other
     * value changes no entry and only refreshes the grid.
     */
    private void updateAttachmentStatus(int isOperate) {
        L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus from:" + isOperate);
        String status = "1";
        AttachmentBD updateAttBD = null;
        if (isOperate == 0) {
            L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus MailMainActivity.isSupportBrokenPolicy = " + MailMainFragment.isSyncEnabled());
            updateAttBD = attachmentDownloadQueue.remove(0);
            if (MailMainFragment.isSyncEnabled()) {
                L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus ATTACHMENT_CANCEL_DOWNLOAD to ATTACHMENT_PAUSE");
                // A cancelled download becomes "3" (paused) when sync is enabled, and "0" (not
                // downloaded) otherwise.
                status = "3";
            } else {
                L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus ATTACHMENT_CANCEL_DOWNLOAD to ATTACHMENT_NOT_DOWNLOAD");
                status = "0";
            }
        } else if (isOperate == 1) {
            L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus ATTACHMENT_DOWNLOADED");
            updateAttBD = attachmentDownloadQueue.remove(0);
            status = "1";
        } else if (isOperate == 2) {
            L.infoWithTag("Attachment", "ReadMailFragment -> updateAttachmentStatus ATTACHMENT_DOWNLOADING");
            updateAttBD = attachmentDownloadQueue.get(0);
            status = "2";
        }
        if (updateAttBD != null) {
            applyAttachmentStatus(updateAttBD, status);
        }
        attachmentAdapter.notifyDataSetChanged();
    }

    public void updateAttachmentProgress(String msgUID, String attchID, long currentPostion
                                         , String status) {
        // Progress is used only for the mail currently shown, and only after forwardQueue exists.
        // Before the first reply or forward, forwardQueue is null, so every update is dropped.
        if (!TextUtils.isEmpty(currentMailUid) && !TextUtils.isEmpty(msgUID)) {
            if (msgUID.equals(currentMailUid) && !TextUtils.isEmpty(status) && forwardQueue != null) {
                if (forwardQueue.size() > 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // The byte position travels as a string in the eighth constructor
                        // argument.
                        AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "", "", "", "");
                        Message message = handler6.obtainMessage(0, attachment);
                        message.obj = attachment;
                        message.sendToTarget();
                    } else {
                        L.infoWithTag("Attachment", "UPDATE_IMAP_ATTACH_PROGRESS updateAttachmentSize");
                        AttachmentBD tempAttBD = forwardQueue.get(0);
                        AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "", "", "", "");
                        // With no progress dialog showing, what 8 carries both the reply/forward
                        // queue head and the progress, so the handler can tell which attachment it
                        // belongs to.
                        Message message = handler6.obtainMessage(8);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("attachBD", tempAttBD);
                        bundle.putSerializable("attachment", attachment);
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                } else if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
                    AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "",
                            "", "", "");
                    // Pending what 0 messages are dropped first, so a burst of progress callbacks
                    // collapses to the latest position.
                    handler6.removeMessages(0);
                    Message message = handler6.obtainMessage(0, attachment);
                    message.obj = attachment;
                    message.sendToTarget();

                }
            }
        }
    }

    /**
     * currentSatus 2 continues the reply/forward downloads. Any other value starts the head of
     * attachmentDownloadQueue, which must then be non-empty.
     */
    private void chooseNextAttachmentDownload(int currentSatus) {
        L.infoWithTag("Attachment", "ReadMailFragment -> chooseNextAttachmentDownload from:" + currentSatus);
        if (currentSatus == 2) {
            downloadReplyForwardAttachment();
        } else {
            AttachmentBD attBD = attachmentDownloadQueue.get(0);
            L.infoWithTag("Attachment", "ReadMailFragment ->  chooseNextAttachmentDownload fileName = " + attBD.getFileName());
            MailBSImpl.getInstance().getAttachment(accountId, currentMailUid, attBD.getFileName(), attBD.getAttachID(),
                    attBD.getNewFileName(), attBD.getNewPath(),
                    this, 1008);
            //将对应的附件标志成ATTACHMENT_DOWNLOADING
            updateAttachmentStatus(2);
        }
    }

    private void handleDownloadResult(BasicBD date) {
        if (date instanceof AttachmentDownloadedBD) {
            downloadedAttachment = (AttachmentDownloadedBD) date;
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded errorCode:" + downloadedAttachment.getErrorCode());
            //下载附件成功
            if (downloadedAttachment.getErrorCode().equals("0")) {
                /*|----------------------------------------------------
                 *保存全部的附件，完成下载成功后，赋值Path
                 *-----------------------------------------------------*/
                if (allAttachments != null && allAttachments.size() > 0) {
                    // There is no break here, so every entry with this attachID gets the path.
                    for (int i = 0; i < allAttachments.size(); i++) {
                        if (downloadedAttachment.getAttachID().equals(allAttachments.get(i).getAttachID())) {
                            allAttachments.get(i).setFilePath(downloadedAttachment.getFilePath());
                        }
                    }
                }

                // A non-empty forwardQueue means this result belongs to the reply/forward flow,
                // not to reading. forwardQueue must be non-null by now.
                if (forwardQueue.size() > 0) {// 回复或转发单封邮件下载全部附件
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded reply or forward.");
                    // The head is removed before the next download starts, so
                    // downloadReplyForwardAttachment always sees the next attachment at index 0.
                    forwardQueue.remove(0);
                    markAttachmentDownloaded(downloadedAttachment);
                    if (forwardQueue.size() > 0) {
                        chooseNextAttachmentDownload(2);
                    } else {
                        hideAttachmentDialog();
                        // fromAction was saved in buildMailDetail because the write screen opens
                        // only after the last download finishes.
                        startWriteActivity(fromAction, true);
                    }
                } else {// 阅读邮件下载附件
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded normal.");
                    if (attachmentDownloadQueue != null && attachmentDownloadQueue.size() > 0) {
                        // 正在下载的附件
                        attachmentToSave = attachmentDownloadQueue.get(0);
                        // Both the mail uid and the attachID must match the queue head. A result
                        // for another mail or attachment leaves the queue alone and only shows the
                        // save toast.
                        if (downloadedAttachment.getUid().equals(currentMailUid)
                                && attachmentToSave.getAttachID().equals(downloadedAttachment.getAttachID())) {
                            L.infoWithTag("UI_MAIL_WR",
                                    "ReadMailFragment -> attachmentDownloaded the same mail firstAttachInQueue fileName = *** firstAttachInQueue operation mode = "
                                            + attachmentToSave.getOperation());
                            // This removes the head, so it must come before
                            // chooseNextAttachmentDownload starts the new head.
                            updateAttachmentStatus(1);
                            // 如果仍然显示的当前邮件
                            if (attachmentGrid != null && attachmentGrid.isShown()) {
                                if (attachmentToSave.getOperation()
                                        .equals("0")) // 打开展示
                                {
                                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded operation mode is OPEN_ATTACHMENT.");
                                    openAttachmentWithSecReader(downloadedAttachment.getFilePath(), attachmentToSave.getSize());

                                } else if (attachmentToSave.getOperation()
                                        .equals("2")) // 保存显示
                                {
                                    L.infoWithTag("AttachSaveAs",
                                            "ReadMailFragment -> attachmentDownloaded operation mode is SAVE_ATTACHMENT newPath = ***"
                                                    + " asSavePath = ***");
                                    trackerParams.clear();
                                    trackerParams.put("newPath", attachmentToSave.getNewPath());
                                    trackerParams.put("savePath", downloadedAttachment.getAsSavePath());
                                    // 云盘路径则保存到云盘，否则提示保存成功
                                    if (attachmentToSave.getNewPath().trim().startsWith("cloudpath://")) {
                                        String accountID = SettingsBSImpl.getInstance().getMailServerSettings().getUserName();
                                        saveFileToCloud(accountID, downloadedAttachment.getFilePath(), "");
                                    } else {
                                        toastWidget.showToastResource(R.string.attachment_save_success_tip, 0);
                                    }
                                }
                            }
                            // updateAttachmentStatus(1) has already removed the finished entry.
                            // This check keeps chooseNextAttachmentDownload from reading an empty
                            // queue.
                            if (attachmentDownloadQueue.size() > 0) {
                                chooseNextAttachmentDownload(1);
                            }
                        } else {
                            L.infoWithTag("UI_MAIL_WR",
                                    "ReadMailFragment -> attachmentDownloaded save attachment success while attachmentDownloadQueue size > 0");
                            showSaveResultToast(downloadedAttachment);
                        }
                    } else {
                        L.infoWithTag("UI_MAIL_WR",
                                "ReadMailFragment -> attachmentDownloaded save attachment success while attachmentDownloadQueue size <= 0");
                        showSaveResultToast(downloadedAttachment);
                    }
                }
            } else {
                //下载附件失败
                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded failured");
            }
        }
    }

    /**
     * Only the first attachment with a matching ID is updated. For IMAP it is also collected for
     * the write screen. EAS does not need the local files.
     */
    private void markAttachmentDownloaded(AttachmentDownloadedBD updateAttBD) {
        String attachID = updateAttBD.getAttachID();
        for (AttachmentBD attBD : attachmentList) {
            if (attBD.getAttachID().equals(attachID)) {//设置附件的文件路径和状态
                attBD.setFilePath(updateAttBD.getFilePath());
                attBD.setStatus("1");
                if (!isEasProtocol) {
                    downloadedAttachments.add(attBD);
                }
                break;
            }
        }
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * 打开附件，判断是否有相应打开方式就打开附件
     *
     * @param filePath 待打开的文件路径
     */
    private void openAttachmentWithSecReader(String filePath, String attachmentSize) {

        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> addAttachmentToQueue attachmentDownloadQueue isOpenAttachmentAndShow:"
                + resumed);
        // resumed stays false while a document is being opened, so a second open request during
        // that time is ignored. A null filePath does nothing.
        if (resumed) {
            if (filePath != null) {

                try {
                    resumed = false;
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> open attachment");
                    trackOpenAttachment(filePath, attachmentSize);
                    SecReader secReader = new SecReader();
                    OpenDocOption option = new OpenDocOption();
                    option.setContext(getActivity());
                    option.setFilePath(filePath);
                    L.logWithTag(3, "ReadMailFragment", "getScreenShotForbid = " + app.getScreenShotForbid());
                    // Screenshots are allowed only when the value is exactly "0". Any other value,
                    // null included, forbids them.
                    if ("0".equals(app.getScreenShotForbid())) {
                        option.setIsScreenshotForbid(false);
                    } else {
                        option.setIsScreenshotForbid(true);
                    }
                    secReader.openDocWithSDK(option);

                } catch (NoRMSAppFoundException e) {
                    L.logWithLevel(1, "ReadMailFragment -> NoRMSAppFoundException happened");
                } catch (NoRecommendedAppException e) {
                    L.logWithLevel(1, "ReadMailFragment -> NoRecommendedAppException happened ");
                }
                resumed = true;
            }

        }
    }

    /**
     * 打开阅读，保存邮件中的附件统计
     *
     * @param filePath 文件路径，获取文件名
     */
    private void trackOpenAttachment(String filePath, String size) {
        Map<String, String> map = new HashMap<>();
        // The attachment name is the last path segment. For example, "/sdcard/mail/a.pdf" gives
        // "a.pdf", and a path without "/" is used whole.
        String[] pathList = filePath.split("/");
        map.put("GMTTime", TrackerSendUtil.getInstance().getGmtTime());
        map.put("mailUid", mailListItem.getUid());
        map.put("mailSubject", mailListItem.getSubject());
        map.put("attachName", pathList[pathList.length - 1]);
        map.put("attachmentSize", size);

        TrackerSendUtil.getInstance()
                .sendSecTracker("open attachment", "AnyMail-SEC",
                        "openDownloadedAttachment", map);
    }

    /*|----------------------------------------------------------------
     * 显示邮件正文，隐藏加载图标
     *-----------------------------------------------------------------*/
    private void showBody() {
        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> showBody.");
        mailWebView.setVisibility(View.VISIBLE);
        attachmentIcon.setVisibility(View.GONE);
        loadingAnimation2.stop();
    }

    private void hideBody() {
        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> hideBody.");
        //加载正文为空
        mailWebView.loadUrl("file:///android_asset/www/empty.html");
        if (Build.VERSION.SDK_INT > 19) {
            mailWebView.zoomOut();
            mailWebView.zoomIn();
        }
        mailWebView.setVisibility(View.GONE);
        attachmentIcon.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        errorHintView.setVisibility(View.GONE);
        loadingAnimation2.start();
    }

    private void updateDownloadingIcon(String status) {
        if (status.equals("2")) {
            attachmentIcon2.setVisibility(View.VISIBLE);
        } else {
            attachmentIcon2.setVisibility(View.GONE);
        }
    }

    /*|----------------------------------------------------------------
     * 根据阅读状态和标记状态刷新对应的图标和文字
     *-----------------------------------------------------------------*/
    private void updateReadFlagViews(String readStatus, String flagStatus) {
        // 未读 ->已读
        if (readStatus.equals("1")) {
            if (MailMainActivity.isPhone()) {
                readStateIcon.setImageResource(R.drawable.mail_unread);
            } else {
                readStateIcon.setImageResource(R.drawable.mail_unread_pad);
            }
            importanceView.setText(R.string.mail_unread);
            subjectView.setTextColor(getResources().getColor(R.color.text_black));
        } else {// 已读 -> 未读
            if (MailMainActivity.isPhone()) {
                readStateIcon.setImageResource(R.drawable.mail_read);
            } else {
                readStateIcon.setImageResource(R.drawable.mail_read_pad);
            }
            importanceView.setText(R.string.mail_read);
            subjectView.setTextColor(getResources().getColor(R.color.list_item_blue));
        }
        //未标记 -> 标记
        if (TextUtils.isEmpty(flagStatus)) {
            if (MailMainActivity.isPhone()) {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add);
            } else {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add_pad);
            }
            attachCountView.setText(R.string.mail_mark);
            flagIcon2.setVisibility(View.GONE);
        } else {
            // 已标记 -> 未标记
            if (flagStatus.equals("1")) {
                if (MailMainActivity.isPhone()) {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_cancel);
                } else {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_cancel_pad);
                }
                attachCountView.setText(R.string.mail_unmark);
                flagIcon2.setVisibility(View.VISIBLE);
            }
            // 未标记 -> 标记
            else {
                if (MailMainActivity.isPhone()) {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_add);
                } else {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_add_pad);
                }
                attachCountView.setText(R.string.mail_mark);
                flagIcon2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 转换日期,如 2014-08-08 08:00,中文环境转换成2014年8月8日 周五08:00,其他语言转换成"星期,月份 日,年,时间".
     */
    public String formatMailDate(String strDate) {
        //如果后台返回空值,直接显示空串
        String finalDateStr = "";
        if (!TextUtils.isEmpty(strDate)) {
            // These formats use the default locale and time zone. A date that does not parse
            // leaves date null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat weekDayFormat = new SimpleDateFormat("E");
            String timeStr = "";
            String dayStr = "";
            Date date = null;
            try {
                date = format.parse(strDate);
                dayStr = weekDayFormat.format(date);
                timeStr = simpleDateFormat.format(date);
            } catch (Exception e) {
                L.logWithLevel(1, "ReadMailFragment ->  ParseException happened");
            }
            Calendar calendar = Calendar.getInstance();
            // When parsing fails, the calendar keeps the current time. Year, month and day then
            // come from today, while the weekday and time stay empty.
            if (date != null) {
                calendar.setTime(date);
            }
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so August comes back as 7 and becomes 8.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            if (Locale.getDefault().getLanguage().equals("zh")) {//中文语言
                try {
                    // "2014-08-08 08:00" becomes 2014, the year string, 8, the month string, 8,
                    // the day string, a space, the weekday, then "08:00". Month and day are not
                    // zero-padded.
                    finalDateStr = year + getString(R.string.year) + month
                            + getString(R.string.month) + day
                            + getString(R.string.day) + " " + dayStr + timeStr;
                } catch (Resources.NotFoundException e) {
                    L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> getDayStr Resources.NotFoundException");
                    finalDateStr = dayStr + "," + DateUtil.getMonthName(month) + " "
                            + day + "," + year + "," + timeStr;
                }
            } else {
                // Example: "Fri,", then the month name for 8, then " 8,2014,08:00". The weekday
                // name follows the default locale.
                finalDateStr = dayStr + "," + DateUtil.getMonthName(month) + " "
                        + day + "," + year + "," + timeStr;
            }
        }
        return finalDateStr;
    }

    /**
     * 防止HTML解析错误
     */
    private String formatMailBody(String body, boolean isHtml) {
        if (!isHtml) {
            // Plain text is escaped first, so its characters cannot be read as markup. This must
            // also come before the &nbsp; step, or that ampersand would be escaped as well.
            body = TextUtils.htmlEncode(body);
            // "\r\n" is replaced before the single characters, so a Windows line break gives one
            // <br> instead of two.
            body = body.replace("\r\n", "<br>");
            body = body.replace("\n", "<br>");
            body = body.replace("\r", "<br>");
            body = body.replace(" ", "&nbsp;");
        }
        //图片自适应宽度
        if (body.toLowerCase(Locale.US).contains("<img ")) {
            String path = app.getSdcardPath();
            body = body.replace("src=\"" + path, "src=\"file://" + path);
            body = body.replace("<img", "<img style=\"max-width:100%;height:auto;\"");
        }
        //适配M，空的href替换为错误页地址
        if (AppUtil.getInstance().isAndroidMOrLater()
                && body.toLowerCase(Locale.US).contains("<a href=\"  \"")) {
            L.logWithLevel(1, "href tab is emtpy, go to error page");
            // Only an href of exactly two spaces, in lowercase "a href", is replaced, and only on
            // Android M or later.
            body = body.replace("a href=\"  \"", "a href=\"http://error.com\"");
        }
        return body;
    }

    /*|--------------------------------------------------------
     * 构建邮件详情,如果是转发或回复那么先需要下载附件
     *
     * @para from 点击的回复按钮，转发或发件箱重新编辑按钮
     *-------------------------------------------------------*/
    private void buildMailDetail(int from) {
        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> buildMailDetail from = " + from +
                " isEasProtocol = " + isEasProtocol);
        boolean isNullDetailBD = false;
        if (mailDetail == null) {
            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> buildMailDetail mailDetailBD is null.");
            isNullDetailBD = true;
            mailDetail = new MailDetailBD();
        }

        // The header fields always come from the list item, even when mailDetail already existed.
        mailDetail.setTo(mailListItem.getTo());
        mailDetail.setCc(mailListItem.getCc());
        mailDetail.setUid(mailListItem.getUid());
        mailDetail.setFrom(mailListItem.getFrom());
        mailDetail.setSubject(mailListItem.getSubject());
        mailDetail.setDate(mailListItem.getDate());
        mailDetail.setServerDate(mailListItem.getServerDate());
        mailDetail.setPriority(mailListItem.getPriority());
        mailDetail.setFlag(mailListItem.getFlag());
        mailDetail.setStarFlag(mailListItem.getStarFlag());
        mailDetail.setHasAttachment(mailListItem.getHasAttachment());
        mailDetail.setContentClass(mailListItem.getContentClass());
        //其他入口，或邮件详情原本为空时，直接进入写邮件界面
        if ((from != 6 && from != 11 && from != 7)
                || isNullDetailBD) {
            startWriteActivity(from, false);
        } else {
            //点击createReply/Forward按钮,进入Write编辑界面
            if (isEasProtocol) {
                startWriteActivity(from, true);
                attachmentPosition = 0;
            } else {//imap:先下载附件再创建回复转发邮件
                // This is cleared before the downloads start, so results from an earlier reply or
                // forward are not carried over.
                downloadedAttachments.clear();
                fromAction = from;
                //回复转发的附件赋值
                prepareReplyAttachments();
                //下载回复转发邮件所需的附件
                downloadReplyForwardAttachment();
            }
        }
    }

    private void prepareReplyAttachments() {
        if (forwardQueue != null) {
            forwardQueue.clear();
        } else {
            forwardQueue = new ArrayList<AttachmentBD>();
        }

        for (AttachmentBD attBD : attachmentList) {
            // Downloading ("2") and paused ("3") entries in attachmentList are reset to "0" before
            // copying, so the copies in forwardQueue never start as "2". Every attachment is
            // queued, including ones that are already downloaded.
            if (attBD.getStatus().equals("2")
                    || attBD.getStatus().equals("3")) {
                attBD.setStatus("0");
            }
            AttachmentBD tempAttBD = new AttachmentBD(attBD.getAttachID(), attBD.getFileName(),
                    attBD.getNewFileName(), attBD.getFilePath(), attBD.getNewPath(),
                    attBD.getStatus(), attBD.getSize(), attBD.getCurrentSize(),
                    attBD.getPercent(), attBD.getOperation(), attBD.getFlag()
            );
            forwardQueue.add(tempAttBD);
        }
        attachmentAdapter.notifyDataSetChanged();
    }

    private void downloadReplyForwardAttachment() {
        // forwardQueue must be non-empty here. Its head is the next attachment to fetch.
        AttachmentBD attBD = forwardQueue.get(0);
        String attachID = attBD.getAttachID();
        String status = attBD.getStatus();
        String fileName = attBD.getFileName();
        L.infoWithTag("Attachment", "ReadMailFragment -> replyForwardDownloadAttachment status = "
                + status + " attachName = " + fileName);
        // 附件已经下载
        if (status.equals("1")) {
            MailBSImpl.getInstance().getAttachment(accountId, currentMailUid, fileName, attachID,
                    "", "", this, 1008);
        } else if (status.equals("2")) // 附件正在下载时，判断是当前附件还是其他附件
        {
            AttachmentBD firstAttBD = attachmentDownloadQueue.get(0);
            // Entries are matched by file name, not ID. If the attachment is the one being
            // read-downloaded right now, that download is cancelled and isForwarded records that
            // the queue head was given up.
            if (fileName.equals(firstAttBD.getFileName())) {
                isForwarded = true;
                MailBSImpl.getInstance().cancelDownload(attachID, this, true);
            } else {
                MailBSImpl.getInstance().getAttachment(accountId, currentMailUid,
                        fileName, attachID, "", "", this,
                        1008);
                showAttachmentDialog(attBD);
            }
        } else {
            MailBSImpl.getInstance().getAttachment(accountId, currentMailUid, fileName, attachID,
                    "", "", this, 1008);
            showAttachmentDialog(attBD);
        }
    }

}
