package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.MailScheduleBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.widget.Widget;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * 阅读邮件主界面
 *
 */
public class ReadMailFragment extends MailSuperFragment
{
    private static long lastLoadEndTime = 0L;
    
    private static int mailDetailRequestIndex;
    
    private LinearLayout calendarLayout;
    private TextView locationText;
    private ImageView replyIcon;

    private ReadMailLayout mailLayout;
    private LinearLayout contentLayout;
    
    private String accountId = "";
    private MailListItemBD mailListItem = new MailListItemBD();
    private MailDetailBD mailDetail = null;
    
    private LinearLayout attachmentLayout;
    private ImageView attachmentIcon;
    private TextView attachmentNameText;
    private TextView downloadSizeText;

    private ImageView readStateIcon;
    private TextView importanceView;
    private ImageView flagMailIcon;
    private ImageView flagIcon2;
    private ImageView forwardIcon;
    private TextView attachCountView;
    private View errorView;
    private View deleteContainer;
    private View bottomBar;
    private TextView dateView;
    private TextView bodyTitleView;
    
    private ImageDownloadBD imageDownloadResult;

    private String contentHtml = "";
    // 邮件附件
    public ArrayList<AttachmentBD> attachmentList;
    
    private Button actionButton;
    private Button replyAllButton;
    private Button forwardButton;
    private Button deleteButton;
    private Button acceptButton;
    private Button acceptButton2;
    
    // 邮件将下载的附件列表
    public ArrayList<AttachmentBD> downloadedAttachments;
    
    public ArrayList<AttachmentBD> forwardQueue;
    
    private View attachmentLayoutView;
    private View attachmentDivider;
    private GridView attachmentGrid;
    private AttachmentAdapter attachmentAdapter;
    private boolean gridVisible = false;
    private boolean isEasProtocol = false;
    private String downloadChoice = null;

    private boolean downloadConfirmed = false;
    

    private int attachmentPosition = 0;
    
    // 下载dialog
    private AlertDialog progressDialog;
    private LinearLayout attachmentDialogView;
    private AnimationDrawable loadingAnimation;

    /**
     * Volatile so a write from one thread is seen by others without locking.
     */
    private volatile boolean fileDownloaded = true;

    /**
     * Set when images arrive while the layout is hidden, so the reload can run later.
     */
    private boolean hasPendingReload = false;

    private Map<String, String> trackerParams = new HashMap<String, String>();

    private static String currentMailUid;

    private LinearLayout attachGroupLayout;

    private LinearLayout actionLayoutOne;
    private LinearLayout actionLayoutTwo;
    private LinearLayout actionLayoutThree;
    
    private SettingsCommonBD commonSettings;
    private SettingsGatewayPolicyBD gatewayPolicy;
    private View rootView;
    private static TextView subjectView;
    
    private LinearLayout secondaryLayout;
    private LinearLayout actionBarLayout;
    
    private AnyMailApplication application;
    private MailMainActivity mailActivity;
    private ReadCapsuleContainer capsuleContainer;
    
    private String folderId;
    private String readFlag;
    private String starFlag;
    private int mailPosition;
    private ArrayList<String> mailIds = new ArrayList<>();
    
    private void showAttachmentDialog(AttachmentBD attachmentBD)
    {
        // 文件名称
        attachmentNameText.setText(attachmentBD.getFileName());
        String currentSize = attachmentBD.getCurrentSize();
        String totalSize = attachmentBD.getSize();
        
        // Sizes are decimal strings parsed as long; a non-numeric value throws
        // NumberFormatException. An empty current size shows 0KB. An empty or negative total is
        // shown as undefined.
        if(TextUtils.isEmpty(currentSize) && TextUtils.isEmpty(totalSize))
        {
            downloadSizeText.setText("0KB/" + getString(R.string.undefined_size));
        }
        else if(TextUtils.isEmpty(currentSize))
        {
            downloadSizeText.setText("0KB/" + FileSizeSwitch.getInstance().formatSize(Long.parseLong(attachmentBD.getSize()), false));
        }
        else if(TextUtils.isEmpty(totalSize)	// 总大小为空，或者总大小小于0
                || 0L > Long.parseLong(totalSize))
        {
            downloadSizeText.setText(FileSizeSwitch.getInstance().formatSize(Long.parseLong(currentSize), false)
                    + "/" + getString(R.string.undefined_size));
        }
        else
        {
            // The current size is clamped to the total, so 5200 of 5000 is shown as 5000/5000.
            if(Long.parseLong(currentSize) >= Long.parseLong(totalSize))
            {
                currentSize = totalSize;
            }
            downloadSizeText.setText(FileSizeSwitch.getInstance().formatSize(Long.parseLong(currentSize), false)
                    + "/" + FileSizeSwitch.getInstance().formatSize(Long.parseLong(totalSize), false));
        }
        
        // The dialog is built once and reused. It cannot be dismissed by touch or back, so only
        // hideAttachmentDialog or the cancel method closes it.
        if(null == progressDialog)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(attachmentDialogView);
            progressDialog = builder.create();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        // Animation and show are skipped when the dialog is already up, so progress updates do not
        // restart the animation.
        if(!progressDialog.isShowing())
        {
            loadingAnimation.start();
            progressDialog.show();
        }
    }
    
    private void hideAttachmentDialog()
    {
        if(null != progressDialog && progressDialog.isShowing())
        {
            loadingAnimation.stop();
            progressDialog.dismiss();
        }
    }
    
    /**
     * 取消当前正在下载的附件
     */
    public void cancelReplyOrForwardAttachmentDownload(boolean showToast)
    {
        L.logTagged("Attachment", "ReadMailFragment -> cancelReplyOrForwardAttachmentDownload.");
        // The head of forwardQueue is taken as the current download. The queue must be non-empty
        // and the dialog already built.
        AttachmentBD currentDownload = forwardQueue.get(0);
        
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        
        MailBSImpl.getInstance().cancelDownload(currentDownload.getAttachID(), this, showToast);
    }
    
    /**
     * 更新邮件标志: 旗标、阅读标志, 或删除后更新列表
     */
    private void updateMailFlag(String flagType)
    {
        
        // "1" updates the read flag, "0" the star flag, and any other value is treated as a
        // delete.
        if (flagType.equals("1") || flagType.equals("0"))
        {
            MailListItemBD listItemBD = null;
            // mailPosition is 1-based, hence the -1 below. The check only bounds it from above, so
            // it must be at least 1.
            if (application.getMailBDList().size() >= this.mailPosition)
            {
                listItemBD = (MailListItemBD) application.getMailBDList().get(this.mailPosition - 1);
            }
            // 阅读标志
            if (flagType.equals("1"))
            {
                if (null != listItemBD)
                {
                    listItemBD.setFlag(readFlag);
                }
                toastWidget.showToastResource(
                        readFlag.equals("1") ? R.string.mail_flag_read : R.string.mail_flag_unread, 1500);
                MailMainFragment.changeMailFlag(mailIds, readFlag.equals("1"));
                // Marking a mail unread requests a refresh of the main list. Marking it read
                // clears that request.
                if (readFlag.equals("0"))
                {
                    MailMainFragment.setPendingRefresh(true);
                }
                else
                {
                    MailMainFragment.setPendingRefresh(false);
                }
            }
            else
            // 星标
            {
                if (null != listItemBD)
                {
                    listItemBD.setStarFlag(starFlag);
                }
                toastWidget.showToastResource(
                        starFlag.equals("1") ? R.string.mail_star_mark : R.string.mail_star_unmark, 1500);
                MailMainFragment.changeMailStarFlag(mailIds, starFlag.equals("1"));
            }
        }
        else
        // 删除
        {
            if (application.getMailBDList().size() >= this.mailPosition)
            {
                application.getMailBDList().remove(this.mailPosition - 1);
            }
            MailMainFragment.deleteMails(mailIds);
        }
        // The list adapter is refreshed after all three cases, so the mail list reflects the
        // change at once.
        MailMainFragment.getMailAdapter().notifyDataSetChanged();
    }
    
    /**
     * 设置按钮显示
     */
    private void setBottomBarVisible(boolean visible)
    {
        if (visible)
        {
            actionLayoutOne.setVisibility(View.VISIBLE);
            actionLayoutTwo.setVisibility(View.VISIBLE);
            actionLayoutThree.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        else
        {
            actionLayoutOne.setVisibility(View.GONE);
            actionLayoutTwo.setVisibility(View.GONE);
            actionLayoutThree.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * 设置正文中附件的显示
     */
    private void setAttachmentGridVisible(boolean visible)
    {
        gridVisible = visible;
        if (visible)
        {
            attachmentGrid.setVisibility(View.VISIBLE);
            attachmentDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            attachmentGrid.setVisibility(View.GONE);
            attachmentDivider.setVisibility(View.GONE);
        }
    }
    
    private String bccAddress;
    
    /**
     * 处理日历邮件
     */
    private void showCalendarMail(boolean showID)
    {
        setBottomBarVisible(true);

        MailScheduleBD calendar = mailDetail.getSchedule();
        if (null != calendar)
        {
            String szStartTime = "";
            String szEndTime = "";
            // bccAddress holds the schedule id. processCalendarMail later sends it with the accept
            // or decline request.
            bccAddress = calendar.getId();
            // 日程邮件处理
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                    "ReadMailFragment -> showCalendarMail CalendarMailStatus:" + calendar.getStatus());
            // A status "3" schedule whose sender is among the attendees gets its status from the
            // subject prefix: "canceled:" gives -1, "rejected:" gives 5, "accepted:" gives 4.
            // Locale.US keeps lowercasing independent of the device locale.
            if ("3".equals(calendar.getStatus())
                    && calendar.getPersons() != null
                    && calendar.getPersons().contains(mailListItem.getFrom()))
            {
                L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "Status Changed-------------");
                // related canceled mail
                if (mailListItem.getSubject().toLowerCase(Locale.US).contains("canceled:"))
                {
                    calendar.setStatus("-1");
                }
                // related rejected mail
                else if (mailListItem.getSubject().toLowerCase(Locale.US).contains("rejected:"))
                {
                    calendar.setStatus("5");
                }
                // related accepted mail
                else if (mailListItem.getSubject().toLowerCase(Locale.US).contains("accepted:"))
                {
                    calendar.setStatus("4");
                }
            }

            // Calendar actions are never shown for mails in the trash, whatever their status.
            if (folderId.startsWith(MailMainFragment.getTrashPath()))
            {
                calendarLayout.setVisibility(View.GONE);
            }
            else
            {
                // The accept buttons are offered only for status "0". They are re-enabled here
                // because a previous mail may have left them disabled.
                if (!TextUtils.isEmpty(calendar.getStatus()) && "0".equals(calendar.getStatus()))
                {
                    acceptButton.setEnabled(true);
                    acceptButton2.setEnabled(true);
                    calendarLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    calendarLayout.setVisibility(View.GONE);
                }
            }

            if (!TextUtils.isEmpty(calendar.getStart()))
            {
                // Start and end are seconds since the epoch, so they are multiplied by 1000 for
                // Date. For example, 60 becomes 60000 ms. A non-numeric value throws
                // NumberFormatException.
                long time = Long.parseLong(calendar.getStart()) * 1000;
                szStartTime = DateUtil.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
                // The start time is shown in dateView and the end time in bodyTitleView.
                dateView.setText(szStartTime);
            }
            else
            {
                dateView.setText("");
            }

            if (!TextUtils.isEmpty(calendar.getEnd()))
            {
                long time = Long.parseLong(calendar.getEnd()) * 1000;
                szEndTime = DateUtil.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
                bodyTitleView.setText(szEndTime);
            }
            else
            {
                bodyTitleView.setText("");
            }

            String location = calendar.getLocation();

            if (!TextUtils.isEmpty(location))
            {
                locationText.setText(location);
            }
            else
            {
                locationText.setText("");
            }

            // 不可修改处理
            if ("4".equals(calendar.getStatus()) || "5".equals(calendar.getStatus())
                    || "-1".equals(calendar.getStatus()))
            {
                StringBuffer content = new StringBuffer();

                if ("-1".equals(calendar.getStatus()))
                {
                    content.append(getString(R.string.reply_mail_head_cancel));
                    content.append(mailListItem.getFrom().getAddress()
                            + getString(R.string.reply_mail_canceled));
                }
                else
                {
                    content.append(getString(R.string.reply_mail_head));
                    content.append(mailListItem.getFrom().getAddress()
                            + ("4".equals(calendar.getStatus()) ? getString(R.string.reply_mail_accepted)
                                    : getString(R.string.reply_mail_declined)));
                }

                content.append(getString(R.string.reply_mail_topline));
                content.append(getString(R.string.start_time) + szStartTime + "\n");
                content.append(getString(R.string.end_time) + szEndTime + "\n");
                content.append(getString(R.string.location) + location + "\n");
                content.append(getString(R.string.reply_mail_baseline));

                contentHtml = formatMailBody(content.toString(), false);
            }
            else
            {
                if ("0".equals(mailDetail.getIshtml()))
                {
                    contentHtml = formatMailBody(calendar.getSummary(), false);
                }
                else
                {
                    contentHtml = formatMailBody(calendar.getSummary(), true);
                }
            }
            
            // formatMailBody may return null or empty, so contentHtml is normalised to "" before
            // it is stored as the mail content.
            if (TextUtils.isEmpty(contentHtml))
            {
                contentHtml = "";
            }
            
            mailDetail.setContent(contentHtml);
            mailDetail.setIsCalendar("0");
        }
        else
        {
            // Without a schedule, every calendar field is cleared so nothing is left over from a
            // previously shown mail.
            bccAddress = "";
            calendarLayout.setVisibility(View.GONE);
            dateView.setText("");
            bodyTitleView.setText("");
            locationText.setText("");
            contentHtml = "";
        }

        // 处理附件信息显示
        showAttachments(showID);
    }

    /**
     * 处理附件显示
     */
    private void showAttachments(boolean showID)
    {
        List<com.huawei.anyoffice.mail.bd.AttachmentBD> list = mailDetail.getAttachments();

        // Only an ArrayList is shown. A null list or any other List type leaves the grid, adapter
        // and buttons as they were.
        if (list instanceof ArrayList)
        {
            // 邮件详细信息中的附件列表
            attachmentList = (ArrayList<AttachmentBD>) list;
            // 列表中有附件
            if (attachmentList.size() > 0)
            {
                setAttachmentGridVisible(true);
                if (MailMainActivity.isPhone())
                {
                    attachmentGrid.setNumColumns(2);
                }
                else
                {
                    attachmentGrid.setNumColumns(3);
                }
                attachmentAdapter = new AttachmentAdapter(getActivity(), attachmentList);
                attachmentGrid.setAdapter(attachmentAdapter);
                attachmentGrid.setOnItemClickListener(attachmentClickListener);
                
                // Forward and related buttons appear only when the gateway policy value is exactly
                // "1".
                if (gatewayPolicy.getAttachmentForwardEn().equals("1"))
                {
                    // 转发按钮
                    showAttachmentButtons(showID);
                }
                else
                {
                    hideAttachmentButtons();
                }


            }
            else
            {
                setAttachmentGridVisible(false);
                hideAttachmentButtons();
            }
        }
    }
    
    /**
     * 
     * 普通邮件(非日程邮件)的显示逻辑
     */
    private void showNormalMail(boolean showID)
    {
        setBottomBarVisible(false);

        calendarLayout.setVisibility(View.GONE);
        
        // 处理附件信息显示
        showAttachments(showID);
        
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                "ReadMailFragment -> showNormalMail imageReady = " + mailDetail.getImageReady()
                + " showPicture = " + commonSettings.getShowPicture()
                + " folderPath = " + accountId);
        
        // Body images are fetched only when they are not ready ("0") and the picture setting is
        // "1". Running tasks are cancelled first so only one picture task is active at a time.
        // fileDownloaded stays false until the images arrive.
        if (mailDetail.getImageReady().equals("0") && commonSettings.getShowPicture().equals("1"))
        {
            cancelAllTasks();
            // 请求正文图片
            fileDownloaded = false;
            pictureTask = new LoadMailPictureAsyncTask(this, accountId,
                    this.mailDetail.getUid(), mailDetailRequestIndex);
            pictureTask.start();
        }

        // The body is the content, reply head and original text joined in that order. Any Ishtml
        // value other than "0" is rendered as HTML.
        contentHtml = formatMailBody(mailDetail.getContent()
                + mailDetail.getReplyHead()
                + mailDetail.getOriginalContent(), !mailDetail.getIshtml().equals("0"));
    }
    
    private void hideAttachmentButtons()
    {
        forwardButton.setVisibility(View.GONE);
        attachmentLayoutView.setVisibility(View.GONE);
        replyAllButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        deleteContainer.setVisibility(View.GONE);
    }
    
    private void showAttachmentButtons(boolean showID)
    {
        forwardButton.setVisibility(View.VISIBLE);
        attachmentLayoutView.setVisibility(View.VISIBLE);

        if (showID)
        {
            replyAllButton.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.VISIBLE);
        }
        else
        {
            replyAllButton.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }

        deleteButton.setVisibility(View.VISIBLE);
        deleteContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 根据联系人, 把名字填充到人名中
     */
    private void fillPersonDisplayName(ContactBD contact, PersonBD person, String email)
    {
        if (!TextUtils.isEmpty(contact.getName()))
        {
            person.setDisplayName(contact.getName());
        }
        else if (!TextUtils.isEmpty(contact.getDisplayName()))
        {
            person.setDisplayName(contact.getDisplayName());
        }
        else
        {
            person.setDisplayName(email.substring(0, email.indexOf("@")));
        }
    }
    
    /**
     * 处理日程邮件
     */
    private void processCalendarMail(String dealType)
    {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> processCalendarMail dealType:" + dealType);
        // currentMailUid is static, so this acts on the mail most recently set across all
        // instances.
        MailBSImpl.getInstance().processCalendarMail(accountId, currentMailUid, bccAddress, dealType,
                this, 1009);
    }
    
    /**
     * 设置是否可回复
     */
    private void setReplyAvailable()
    {
        // Content class "3" is always replyable. Otherwise reply is enabled only when
        // getnForwardDeny returns "0"; empty or any other value disables it.
        if (mailListItem.getContentClass().equals("3"))
        {
            attachmentLayout.setClickable(true);
            attachmentLayout.setEnabled(true);
            if (MailMainActivity.isPhone())
            {
                replyIcon.setImageResource(R.drawable.mail_reply);
            }
            else
            {
                replyIcon.setImageResource(R.drawable.mail_reply_pad);
            }
        }
        // 普通邮件
        else
        {
            // 是否可回复/可转发
            String mailReplyAndForwardEn = mailListItem.getnForwardDeny();
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                    "ReadMailFragment -> setAvailableOfReplyAndForward mailReplyAndForwardEn = " + mailReplyAndForwardEn);
            
            if (TextUtils.isEmpty(mailReplyAndForwardEn))
            {
                attachmentLayout.setClickable(false);
                attachmentLayout.setEnabled(false);
                replyIcon.setImageResource(R.drawable.mail_reply_gray);
            }
            else if (mailReplyAndForwardEn.equals("0"))
            {
                attachmentLayout.setClickable(true);
                attachmentLayout.setEnabled(true);
                if (MailMainActivity.isPhone())
                {
                    replyIcon.setImageResource(R.drawable.mail_reply);
                }
                else
                {
                    replyIcon.setImageResource(R.drawable.mail_reply_pad);
                }
            }
            else
            {
                attachmentLayout.setClickable(false);
                attachmentLayout.setEnabled(false);
                replyIcon.setImageResource(R.drawable.mail_reply_gray);
            }
        }
    }
    
    public void setStarState(String starFlag)
    {
        this.starFlag = starFlag;
        // "0" shows the add-star action and hides the second flag icon. Every other value is
        // treated as starred.
        if (starFlag.equals("0"))
        {
            flagMailIcon.setImageResource(R.drawable.mail_flag_add);
            attachCountView.setText(R.string.mail_mark);
            flagIcon2.setVisibility(View.GONE);
        }
        else
        {
            flagMailIcon.setImageResource(R.drawable.mail_flag_cancel);
            attachCountView.setText(R.string.mail_unmark);
            flagIcon2.setVisibility(View.VISIBLE);
        }
    }
    
    public void setReadState(String state)
    {
        this.readFlag = state;
        // "0" shows the mark-read action with a blue subject. Every other value is treated as
        // read.
        if (state.equals("0"))
        {
            readStateIcon.setImageResource(R.drawable.mail_read);
            importanceView.setText(R.string.mail_read);
            subjectView.setTextColor(getResources().getColor(R.color.list_item_blue));
        }
        else
        {
            readStateIcon.setImageResource(R.drawable.mail_unread);
            importanceView.setText(R.string.mail_unread);
            subjectView.setTextColor(getResources().getColor(R.color.text_black));
        }
    }
    
    private Widget toastWidget = null;
    
    public void setUnusableBgVisible(int visibility)
    {
        rootView.findViewById(R.id.unusable_bg).setVisibility(visibility);
        // On Android, setting even a null click listener makes the view clickable, so the overlay
        // swallows taps meant for the views beneath it while it is visible.
        rootView.findViewById(R.id.unusable_bg).setOnClickListener(null);
    }
    
    private int pictureLoadCount;
    private LoadMailPictureAsyncTask pictureTask;

    /**
     * 正文图片下载完成后刷新正文
     */
    private void reloadReadMailContent(ImageDownloadBD result)
    {
        // 结果为空时, 直接返回.
        if(null == result)
        {
            L.logWithTag(1, "UI_MAIL_WR",
                    "ReadMailFragment -> reloadReadMailContent  result is null");
            return;
        }
        
        imageDownloadResult = result;

        String errorCode = result.getErrorCode();
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                "ReadMailFragment -> reloadReadMailContent  errorCode = " + errorCode);
        // 上报一次内容加载
        this.trackerParams.clear();
        this.trackerParams.put("Errorcode", errorCode);
        // Elapsed milliseconds since lastLoadEndTime. While that field is still 0, this is the
        // full current epoch time.
        this.trackerParams.put("TimeToken", String.valueOf(System.currentTimeMillis() - lastLoadEndTime));
        if (!TextUtils.isEmpty(errorCode)
                && errorCode.equals("0"))
        {
        	TrackerSendUtil.getInstance().sendTracker(
                    "getMailPictureDetail", 
                    "AnyMail", 
                    "Get mailImages success, mailUId:" + result.getMailUid(), 
                    this.trackerParams);
        	
        	// When the layout is not on screen, the reload is deferred by setting hasPendingReload
        	// instead of being dropped.
        	if(mailLayout.isShown())
        	{
        		reloadMailContent(result);
        	}
        	else
        	{
        		this.hasPendingReload = true;
        	}
        }
        else
        {
        	TrackerSendUtil.getInstance().sendTracker(
                    "getMailPictureDetail", 
                    "AnyMail", 
                    "Get mailImages fail, mailUId:" + result.getMailUid(),
                    this.trackerParams);
        }
    }
    
    /**
     * 更新正在下载的附件对象的已下载大小
     */
    private void updateAttachmentSize(AttachmentBD attachment)
    {
        if (attachmentList != null)
        {
            String attachID = attachment.getAttachID();
            for (AttachmentBD curAttachment : attachmentList)
            {
                // Only the first attachment with a matching id is updated.
                if (curAttachment.getAttachID().equals(attachID))
                {
                    curAttachment.setCurrentSize(attachment.getCurrentSize());
                    break;
                }
            }
            
            // The head of attachmentDownloadQueue is treated as the download in progress and gets
            // the same size.
            if (null != attachmentDownloadQueue && attachmentDownloadQueue.size() > 0)
            {
                attachmentDownloadQueue.get(0).setCurrentSize(attachment.getCurrentSize());
            }
            attachmentAdapter.notifyDataSetChanged();
        }
    }
    
    public ArrayList<AttachmentBD> attachmentDownloadQueue;
    
    /**
     * 刷新转发或回复附件的下载进度
     */
    private void updateDownloadProgress(AttachmentBD nowBD)
    {
        String nowFileName = nowBD.getFileName();
        AttachmentBD attachment = forwardQueue.get(0);    							// 当前正在下载的附件
        String attachmentFileName = attachment.getFileName();  // 当前正在下载附件的文件名    
        // Progress is matched to the head of forwardQueue by file name, not by id. Two attachments
        // with the same name both match.
        if (nowFileName.equals(attachmentFileName))
        {
            // 文件大小显示更新
            String currentSize = nowBD.getCurrentSize();
            String totalSize = attachment.getSize();
            if(TextUtils.isEmpty(totalSize)
                    || 0L > Long.parseLong(totalSize))
            {
                downloadSizeText.setText(FileSizeSwitch.getInstance().formatSize(Long.parseLong(currentSize), false)
                        + "/" + getString(R.string.undefined_size));
            }
            else
            {
                if(Long.parseLong(currentSize) >= Long.parseLong(totalSize))
                {
                    currentSize = totalSize;
                }
                
                // The name label is refreshed only when the total size is known.
                attachmentNameText.setText(attachmentFileName);
                downloadSizeText.setText(FileSizeSwitch.getInstance().formatSize(Long.parseLong(currentSize), false)
                        + "/" + FileSizeSwitch.getInstance().formatSize(Long.parseLong(totalSize), false));
            }
        }
    }

    /**
     *  开启写信界面
     */
    private void startWriteActivity(int from, boolean withAttachment)
    {
        L.infoWithTag("Attachment", "ReadMailFragment -> startWriteActivity from = " + from
                + " withAttachment = " + withAttachment);
        Intent intent = new Intent();
        // When the fragment is not attached, nothing is started and attachmentPosition is not
        // reset.
        if (isAdded())
        {
            intent.setClass(getActivity(), WriteMailActivity.class);
            intent.putExtra("folderPath", folderId);
            intent.putExtra("from", from);
            
            // && binds tighter than ||, so this reloads when either the To or the Cc list holds at
            // most 10 entries and fewer than its reported count minus one. For example, 10 loaded
            // with a count of 15 gives 10 < 14 and triggers the reload. Only "from" values 10 and
            // 11 check this.
            if ((10 == from || 11 == from)
                    && (mailListItem.getTo().getList().size() <=10 && mailListItem.getTo().getList().size() < mailListItem.getTo().getMailAddrListNum()-1
                            || mailListItem.getCc().getList().size() <=10 && mailListItem.getCc().getList().size() < mailListItem.getCc().getMailAddrListNum()-1))
            {
                // 收件人或抄送列表不完整时, 重新加载地址列表
                loadMailAddressList("1");
            }
            // The detail object goes through the global params map keyed by class name, not
            // through the intent.
            AnyMailApplication.getGlobalParams().put(MailDetailBD.class.getName(), mailDetail);
            
            // Downloaded attachments are attached to the intent only for non-EAS accounts.
            if (withAttachment && !isEasProtocol)
            {
                intent.putExtra("attachments", downloadedAttachments);
    
            }
    
            attachmentPosition = 0;
            startActivity(intent);
        }
    }

    /**
     * 正文未下载时先提示用户确认下载, 否则直接继续处理
     */
    public void confirmAttachmentDownload(final int from)
    {
        L.infoWithTag("Attachment", "ReadMailFragment -> isToWriteActivityFirst from:" + from);
        // 判断是否需要加载正文
        if (!isContentDownloaded())
        {
            // 提示用户确认下载
            toastWidget.setOnButtonClickedListener(new OnButtonClickedListener()
            {

                @Override
                public void onButtonClicked(int which)
                {
                    // -2 and -1 match the Android dialog negative and positive button values. -2
                    // carries on with the detail already loaded, and -1 loads the full detail
                    // first.
                    if (which == -2)
                    {
                        buildMailDetail(from);
                        toastWidget.hideButtonDialog();
                    }
                    else if (which == -1)
                    {
                    	downloadConfirmed = true;
                    	pictureLoadCount = from;
                    	toastWidget.showMessage(actionBarLayout, 2);
                        // For EAS accounts, a download choice of "1" requests the forced load with
                        // the true flag.
                        if (isEasProtocol && !TextUtils.isEmpty(downloadChoice) && "1".equals(downloadChoice))
                        {
                            loadMailDetailForced(currentMailUid, true);
                        }
                        else
                        {
                            loadMailDetailForced(currentMailUid, false);
                        }
                        
                        toastWidget.hideButtonDialog();
                    }
                }
            });
            toastWidget.buildButtonDialog("",
                    getString(R.string.mail_content_download_confirm_text),
                    getString(R.string.download_no),
                    "",
                    getString(R.string.download_yes));
            toastWidget.showButtonDialog();
        }
        else
        {
            buildMailDetail(from);
        }
    }
}
