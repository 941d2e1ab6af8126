package com.huawei.anyoffice.mail.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.view.ReadMailScrollView;
import com.huawei.anyoffice.mail.widget.Widget;
import java.util.ArrayList;
import java.util.List;

public class ReadMailFragment extends MailSuperFragment
{

    /**
     * Looks up every view of the read screen and builds the mail WebView in code. The other setup
     * methods read these fields, so this must run before they do.
     */
    private void bindViews()
    {
        mailLayout = (ReadMailLayout)rootView.findViewById(R.id.read_mail_content_frame);
        actionBarLayout = (LinearLayout)rootView.findViewById(R.id.back);
        moreLayout = (LinearLayout)rootView.findViewById(R.id.more);
        folderNameText = (TextView)rootView.findViewById(R.id.folder_name);
        infoLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_right);
        ccGroupLayout = (LinearLayout)rootView.findViewById(R.id.next_mail);
        bccGroupLayout = (LinearLayout)rootView.findViewById(R.id.previous_mail);
        nextIcon = (ImageView)rootView.findViewById(R.id.next_img);
        previousIcon = (ImageView)rootView.findViewById(R.id.previous_img);
        contactsLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to);
        ccLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_cc);
        attachGroupLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_from_container);
        detailLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to_container);
        ccContainer = (LinearLayout)rootView.findViewById(R.id.read_mail_cc_container);
        toDivider = rootView.findViewById(R.id.read_mail_to_divider);
        ccDivider = rootView.findViewById(R.id.read_mail_cc_divider);
        bottomMarker = rootView.findViewById(R.id.mail_subject_divider);
        hideDetailText = (TextView)rootView.findViewById(R.id.hide_detail_tv);
        hideDetailContainer = (LinearLayout)rootView.findViewById(R.id.hide_detail_container);
        pictureLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to_cc_hide);
        fromView = (TextView)rootView.findViewById(R.id.read_mail_to_cc_detail);
        encryptView = (TextView)rootView.findViewById(R.id.read_mail_to_cc_detail_label);
        setSubjectView((TextView)rootView.findViewById(R.id.read_mail_subject));
        importanceView = (ImageView)rootView.findViewById(R.id.mail_important);
        dateView = (TextView)rootView.findViewById(R.id.mail_date);
        starIcon = (ImageView)rootView.findViewById(R.id.star);
        locationText = (TextView)rootView.findViewById(R.id.start_time);
        calendarLayout = (LinearLayout)rootView.findViewById(R.id.schedule_start);
        endTimeText = (TextView)rootView.findViewById(R.id.end_time);
        actionLayoutTwo = (LinearLayout)rootView.findViewById(R.id.schedule_end);
        bodyTitleView = (TextView)rootView.findViewById(R.id.location);
        actionLayoutThree = (LinearLayout)rootView.findViewById(R.id.schedule_location);
        bottomBar = rootView.findViewById(R.id.calendar_detail_divider);
        scheduleButtonLayout = (LinearLayout)rootView.findViewById(R.id.scheduleBtn);
        acceptButton = (Button)scheduleButtonLayout.findViewById(R.id.acceptBtn);
        refuseButton = (Button)scheduleButtonLayout.findViewById(R.id.refuseBtn);
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.mail_content_webview_container);
        mailWebView = new WebView(getActivity());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the WebView fills the container's width and
        // grows to its content's height.
        Object obj = new android.view.ViewGroup.LayoutParams(-1, -2);
        mailWebView.setLayoutParams(((android.view.ViewGroup.LayoutParams) (obj)));
        bottomLayout.addView(mailWebView);
        // Runs after the WebView is added to its container.
        initWebView();
        attachmentIcon = (ImageView)rootView.findViewById(R.id.loading_content);
        contentLayout = (LinearLayout)rootView.findViewById(R.id.mail_content_loading);
        errorTextView = (TextView)rootView.findViewById(R.id.re_loading);
        errorHintView = (TextView)rootView.findViewById(R.id.loading_filed);
        errorTextView.setOnClickListener(clickListener);
        // The cast only holds while the loading_content view's background is an animation-list
        // drawable; any other drawable throws ClassCastException here.
        obj = attachmentIcon.getBackground();
        loadingAnimation = (AnimationDrawable)obj;
        attachmentGrid = (GridView)rootView.findViewById(R.id.attachment_list);
        attachmentDivider = rootView.findViewById(R.id.attachment_divider);
        infoLayout2 = (LinearLayout)rootView.findViewById(R.id.move_mail_layout);
        // infoLayout2 and attachmentArea are bound to the same view, so enabling or disabling one
        // affects the other.
        attachmentArea = (LinearLayout)rootView.findViewById(R.id.move_mail_layout);
        moveMailIcon = (ImageView)rootView.findViewById(R.id.move_mail);
        bottomBarLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_layout);
        readStateIcon = (ImageView)rootView.findViewById(R.id.read_mail);
        readMailText = (TextView)rootView.findViewById(R.id.read_mail_text);
        attachmentContainer = (LinearLayout)rootView.findViewById(R.id.flag_mail_layout);
        flagMailIcon = (ImageView)rootView.findViewById(R.id.flag_mail);
        attachCountView = (TextView)rootView.findViewById(R.id.flag_mail_text);
        deleteMailLayout = (LinearLayout)rootView.findViewById(R.id.delete_mail_layout);
        attachmentLayout = (LinearLayout)rootView.findViewById(R.id.reply_mail_layout);
        replyIcon = (ImageView)rootView.findViewById(R.id.reply_mail);
        // Inflated with no parent and not attached, so this dialog content can be placed in a
        // separate window. Its XML root layout params are not applied without a parent.
        attachmentDialogView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.imap_attachment_download_dialog, null, false);
        attachmentNameText = (TextView)attachmentDialogView.findViewById(R.id.attachment_name);
        attachmentDownloadingIcon = (ImageView)attachmentDialogView.findViewById(R.id.attachment_downloading);
        obj = attachmentDownloadingIcon.getBackground();
        downloadingAnimation = (AnimationDrawable)obj;
        downloadSizeText = (TextView)attachmentDialogView.findViewById(R.id.download_size);
        cancelDownloadButton2 = (Button)attachmentDialogView.findViewById(R.id.cancel_download);
        cancelDownloadButton2.setOnClickListener(clickListener);
        bottomBarContainer = (RelativeLayout)rootView.findViewById(R.id.read_mail_content_head);
        shadowView = rootView.findViewById(R.id.read_mail_shadow);
        loadingView2 = rootView.findViewById(R.id.read_mail_titlebar);
        scrollView = (ReadMailScrollView)rootView.findViewById(R.id.read_mail_content_scroll_view);
        contentLayout2 = (LinearLayout)rootView.findViewById(R.id.mail_content);
        scrollView.setOnTouchListener(touchListener);
        contentLayout2.setOnClickListener(clickListener);
        loadingIcon = (ImageView)rootView.findViewById(R.id.unusable_bg);
        // Consumes all touches on the unusable_bg view, so nothing beneath it reacts.
        loadingIcon.setOnTouchListener(new OnTouchListenerImplementation2());
    }

    /**
     * Fills the header from mailListItem and resets the attachment grid and bottom bar for a
     * freshly opened mail.
     */
    private void initData()
    {
        setCurrentFolderPath(mailListItem.getUid());
        mailIds.clear();
        mailIds.add(currentMailUid);
        accountId = MailMainFragment.normalizeFolder(folderId);
        if(app.getBdList() == null)
        {
            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> initViews app exception exit");
            AppUtil.getInstance().restartApp(getActivity());
        }
        // mailPosition is 1-based: position 3 maps to list index 2. The size check keeps that
        // index inside the list before the entry is marked read.
        if(app.getBdList().size() >= mailPosition)
            ((MailListItemBD)app.getBdList().get(mailPosition - 1)).setFlag("1");
        setReplyAvailable();
        setBottomBarVisible(false);
        // 8 is GONE. The schedule buttons stay hidden until a calendar mail is shown.
        scheduleButtonLayout.setVisibility(8);
        hideBody();
        if(!TextUtils.isEmpty(folderName))
            folderNameText.setText(folderName);
        if(MailMainActivity.isPhone())
            updateNavigationButtons();
        else
            infoLayout.setVisibility(4);
        updateMailViews();
        setHeaderVisible(true);
        subjectView.setText(mailListItem.getSubject());
        subjectView.setOnTouchListener(new OnTouchListenerImplementation());
        updateDownloadingIcon(mailListItem.getPriority());
        dateView.setText(formatMailDate(mailListItem.getServerDate()));
        // Opening the mail counts as reading it, matching the "1" flag set on the list entry
        // above.
        readFlag = "1";
        starFlag = mailListItem.getStarFlag();
        L.logWithTag(3, "UI_MAIL_WR", (new StringBuilder("ReadMailFragment -> initViews starFlag = ")).append(starFlag).toString());
        updateReadFlagViews(readFlag, starFlag);
        attachmentGrid.setVisibility(8);
        attachmentDivider.setVisibility(8);
        gridVisible = false;
        updateReplyButtonsState();
    }

    /**
     * In the draft and sent folders, reply, star, read-state and move do not apply. Their icons
     * switch to the gray variants, and their layouts are made neither clickable nor enabled.
     */
    private void updateReplyButtonsState()
    {
        if(folderId.equals(MailMainFragment.getDraftPath()) || folderId.equals(MailMainFragment.getSentPath()))
        {
            if(MailMainActivity.isPhone())
            {
                replyIcon.setImageResource(R.drawable.mail_reply_gray);
                flagMailIcon.setImageResource(R.drawable.star_gray);
                readStateIcon.setImageResource(R.drawable.mail_unread_gray);
                moveMailIcon.setImageResource(R.drawable.mail_move_gray);
            } else
            {
                replyIcon.setImageResource(R.drawable.mail_reply_gray_pad);
                flagMailIcon.setImageResource(R.drawable.star_gray_pad);
                readStateIcon.setImageResource(R.drawable.mail_unread_gray_pad);
                moveMailIcon.setImageResource(R.drawable.mail_move_gray_pad);
            }
            attachmentLayout.setClickable(false);
            attachmentLayout.setEnabled(false);
            attachmentContainer.setClickable(false);
            attachmentContainer.setEnabled(false);
            bottomBarLayout.setClickable(false);
            bottomBarLayout.setEnabled(false);
            attachmentArea.setClickable(false);
            attachmentArea.setEnabled(false);
        }
    }

    /**
     * On a phone the back area handles clicks. On a tablet it is hidden, and the "more" area is
     * shown and clickable only in portrait.
     */
    private void setClickListeners()
    {
        if(MailMainActivity.isPhone())
            actionBarLayout.setOnClickListener(clickListener);
        else
        {
            actionBarLayout.setVisibility(4);
            // 1 is Configuration.ORIENTATION_PORTRAIT.
            if(mailActivity.getResources().getConfiguration().orientation == 1)
            {
                moreLayout.setVisibility(0);
                moreLayout.setOnClickListener(clickListener);
            } else
            {
                moreLayout.setVisibility(4);
            }
        }
        hideDetailContainer.setOnClickListener(clickListener);
        ccGroupLayout.setOnClickListener(clickListener);
        bccGroupLayout.setOnClickListener(clickListener);
        attachmentArea.setOnClickListener(clickListener);
        bottomBarLayout.setOnClickListener(clickListener);
        attachmentContainer.setOnClickListener(clickListener);
        deleteMailLayout.setOnClickListener(clickListener);
        attachmentLayout.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);
        refuseButton.setOnClickListener(clickListener);
    }

    /**
     * Renders a loaded mail: sets up the reply popup, picks normal or calendar layout, and hands
     * the HTML body to the WebView.
     */
    private void showMailContent()
    {
        // Must come first, because actionButton and loadingView used below are only assigned
        // inside initReplyPopup.
        initReplyPopup();
        // EAS mail records whether the MIME must still be loaded. Other protocols record the
        // mail's completeness instead.
        if(isEasProtocol)
        {
            downloadChoice = mailDetail.getIsNeedLoadMIME();
        } else
        {
            completeState = mailDetail.getComplete();
        }
        contentLoaded = true;
        Object obj = mailListItem.getTo().getList();
        Object obj1 = mailListItem.getCc().getList();
        int i;
        // A missing recipient list counts as zero recipients.
        if(obj == null)
            i = 0;
        else
            i = ((List) (obj)).size();
        boolean flag;
        int j;
        if(obj1 == null)
            j = 0;
        else
            j = ((List) (obj1)).size();
        // Reply-all and its separator are shown only when To and Cc together hold more than one
        // address. For example, one To plus one Cc gives 2, so reply-all is shown; a single To
        // gives 1, so it is hidden.
        if(i + j > 1)
        {
            actionButton.setVisibility(0);
            loadingView.setVisibility(0);
            flag = true;
        } else
        {
            actionButton.setVisibility(8);
            loadingView.setVisibility(8);
            flag = false;
        }
        // Only an isCalendar value of exactly "1" selects the calendar layout. Empty, null or any
        // other value falls back to a normal mail.
        if(TextUtils.isEmpty(mailDetail.getIsCalendar()) || !mailDetail.getIsCalendar().equals("1"))
        {
            showNormalMail(flag);
        } else
        {
            showCalendarMail(flag);
        }
        // Gives every image an alt text with the loading string, so images not yet fetched show
        // that text. The match is literal and case-sensitive, so only "<img " written in lowercase
        // with a following space is changed.
        contentHtml = contentHtml.replace("<img ", (new StringBuilder("<img alt = '")).append(getActivity().getResources().getString(R.string.read_mail_loading)).append("' ").toString());
        mailWebView.loadDataWithBaseURL("http:///", contentHtml, "text/html", "utf-8", null);
        showBody();
        // Drops the reference once the HTML has been handed to the WebView.
        contentHtml = null;
        // One-shot flag: the detail is rebuilt with pictureLoadCount, the toast is hidden, and the
        // flag is cleared so this happens only once per confirmation.
        if(downloadConfirmed)
        {
            buildMailDetail(pictureLoadCount);
            toastWidget.hideMessage();
            downloadConfirmed = false;
        }
        // requestFocus only takes effect in touch mode when the view is focusable in touch mode,
        // so both flags are set first. Focus then rests on the title bar view.
        loadingView2.setFocusable(true);
        loadingView2.setFocusableInTouchMode(true);
        loadingView2.requestFocus();
    }

    /**
     * Builds a new reply/forward popup on each call and wires its buttons. Each action button
     * closes the popup after starting its action.
     */
    private void initReplyPopup()
    {
        buttonBarView = LayoutInflater.from(getActivity()).inflate(R.layout.read_mail_reply_pop, null);
        // -2 is WRAP_CONTENT for both width and height.
        replyPopup = new PopupWindow(buttonBarView, -2, -2);
        replyPopup.setFocusable(true);
        // A transparent background drawable goes with setOutsideTouchable, so a touch outside the
        // popup dismisses it.
        ColorDrawable colordrawable = new ColorDrawable(0);
        replyPopup.setBackgroundDrawable(colordrawable);
        replyPopup.setOutsideTouchable(true);
        if(MailMainActivity.isPhone())
            replyPopup.setAnimationStyle(R.style.reply_animation);
        else
            replyPopup.setAnimationStyle(R.style.reply_animation_pad);
        replyButton = (Button)buttonBarView.findViewById(R.id.mail_reply);
        replyButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyMail.");
                // Each popup action passes its own code to clearAttachmentQueue before the popup
                // closes.
                clearAttachmentQueue(false, 8);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyBtn", "AnyMail", "Click replyBtn in readMailView,Get into writeMailView", null);
            }

        });
        forwardButton = (Button)buttonBarView.findViewById(R.id.mail_reply_with_attachment);
        attachmentLayoutView = buttonBarView.findViewById(R.id.reply_with_attachment_sep);
        forwardButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("Attachment", "ReadMailFragment -> replyMailWithAttachment.");
                clearAttachmentQueue(false, 6);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyWithAttachBtn", "AnyMail", "Click replyWithAttachBtn in readMailView,Get into writeMailView", null);
            }

        });
        actionButton = (Button)buttonBarView.findViewById(R.id.mail_reply_all);
        loadingView = buttonBarView.findViewById(R.id.reply_all_sep);
        actionButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyAllMail.");
                clearAttachmentQueue(false, 10);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyAllBtn", "AnyMail", "Click replyAllBtn in readMailView,Get into writeMailView", null);
            }

        });
        replyAllButton = (Button)buttonBarView.findViewById(R.id.mail_reply_all_with_attachment);
        errorView = buttonBarView.findViewById(R.id.reply_all_with_attachment_sep);
        replyAllButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyAllWithAttachment.");
                clearAttachmentQueue(false, 11);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyAllWithAttachBtn", "AnyMail", "Click replyAllWithAttachBtn in readMailView,Get into writeMailView", null);
            }

        });
        cancelDownloadButton = (Button)buttonBarView.findViewById(R.id.mail_forward);
        cancelDownloadButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> forwardMail.");
                clearAttachmentQueue(false, 9);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click forwardBtn", "AnyMail", "Click forwardBtn in readMailView,Get into writeMailView", null);
            }

        });
        deleteButton = (Button)buttonBarView.findViewById(R.id.mail_forward_with_attachment);
        deleteContainer = buttonBarView.findViewById(R.id.forward_with_attachment_sep);
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> forwardMailWithAttachment.");
                clearAttachmentQueue(false, 7);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click forwardWithAttachBtn", "AnyMail", "Click forwardWithAttachBtn in readMailView,Get into writeMailView", null);
            }

        });
        cancelButton = (Button)buttonBarView.findViewById(R.id.mail_cancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> cancelMail.");
                dismissReplyPopup();
            }
        });
    }

    /**
     * Safe to call before the popup is built or after it has already closed.
     */
    private void dismissReplyPopup()
    {
        if(replyPopup != null && replyPopup.isShowing())
            replyPopup.dismiss();
    }

    /**
     * Both fields are static, so they are shared across all instances of this fragment. The
     * subject touch listener reads subjectView through the class rather than through an instance.
     */
    private static String currentMailUid;
    private static TextView subjectView;
    private LinearLayout attachmentArea;
    private LinearLayout bottomBarLayout;
    private LinearLayout attachmentContainer;
    private LinearLayout deleteMailLayout;
    private LinearLayout attachmentLayout;
    private LinearLayout calendarLayout;
    private LinearLayout actionLayoutTwo;
    private LinearLayout actionLayoutThree;
    private LinearLayout scheduleButtonLayout;
    private LinearLayout attachmentDialogView;
    private LinearLayout bottomLayout;
    private LinearLayout hideDetailContainer;
    private LinearLayout moreLayout;
    private LinearLayout contentLayout;
    private GridView attachmentGrid;
    private ImageView nextIcon;
    private ImageView previousIcon;
    private ImageView moveMailIcon;
    private ImageView readStateIcon;
    private ImageView flagMailIcon;
    private ImageView starIcon;
    private ImageView attachmentIcon;
    private ImageView importanceView;
    private ImageView replyIcon;
    private ImageView attachmentDownloadingIcon;
    private AnimationDrawable downloadingAnimation;
    public ArrayList<AttachmentBD> attachmentList;
    private String folderName;
    private String folderId;
    private String readFlag;
    private String starFlag;
    private int mailPosition;
    private AnimationDrawable loadingAnimation;
    private TextView hideDetailText;
    private TextView folderNameText;
    private TextView dateView;
    private TextView locationText;
    private TextView endTimeText;
    private TextView bodyTitleView;
    private TextView fromView;
    private TextView attachmentNameText;
    private TextView downloadSizeText;
    private TextView readMailText;
    private TextView attachCountView;
    private TextView encryptView;
    private TextView errorTextView;
    private TextView errorHintView;
    private View ccDivider;
    private View toDivider;
    private View attachmentDivider;
    private View attachmentLayoutView;
    private View loadingView;
    private View errorView;
    private View deleteContainer;
    private View bottomMarker;
    private WebView mailWebView;
    public ArrayList<AttachmentBD> attachmentDownloadQueue;
    private int pictureLoadCount;
    private ImageView loadingIcon;
    private AnyMailApplication app;
    private Button cancelDownloadButton;
    private Button deleteButton;
    private Button replyButton;
    private Button actionButton;
    private Button replyAllButton;
    private Button forwardButton;
    private Button cancelButton;
    private Button acceptButton;
    private Button refuseButton;
    private Button cancelDownloadButton2;
    private View buttonBarView;
    private RelativeLayout bottomBarContainer;
    private View shadowView;
    private View loadingView2;
    private ReadMailScrollView scrollView;
    private LinearLayout contentLayout2;
    public ArrayList<AttachmentBD> pendingAttachmentList;
    private View rootView;
    private View bottomBar;
    private MailDetailBD mailDetail;
    private ReadMailLayout mailLayout;
    private MailMainActivity mailActivity;
    private ReadCapsuleContainer fromCapsuleContainer;
    private ReadCapsuleContainer toCapsuleContainer;
    private ReadCapsuleContainer ccCapsuleContainer;
    private LinearLayout actionBarLayout;
    private LinearLayout ccGroupLayout;
    private LinearLayout bccGroupLayout;
    private LinearLayout attachGroupLayout;
    private LinearLayout detailLayout;
    private LinearLayout ccContainer;
    private LinearLayout contactsLayout;
    private LinearLayout ccLayout;
    private LinearLayout pictureLayout;
    private LinearLayout infoLayout;
    private LinearLayout infoLayout2;
    private boolean firstShow = true;
    private MailListItemBD mailListItem = new MailListItemBD();
    private ArrayList<String> mailIds = new ArrayList<>();
    private Widget toastWidget = null;
    private String contentHtml = "";
    private PopupWindow replyPopup = null;
    private String accountId = "";
    private boolean gridVisible = false;
    private boolean isEasProtocol = false;
    private String completeState = null;
    private String downloadChoice = null;
    private boolean downloadConfirmed = false;
    private boolean contentLoaded = false;

    // Keeps a long subject scrollable by stopping the parent from taking its touches.
    private static class OnTouchListenerImplementation
            implements android.view.View.OnTouchListener
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            L.logTagged("UI_MAIL_WR", "onTouch subject");
            // Only subjects longer than 10 lines take over scrolling. Shorter subjects leave every
            // touch to the parent.
            if(10 < ReadMailFragment.subjectView.getLineCount())
            {
                // Stops the scroll view parent from intercepting, so the long subject can scroll
                // on its own.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Masking with 0xff (ACTION_MASK) drops the pointer index, so multi-touch events
                // compare by action alone.
                switch(motionevent.getAction() & 0xff)
                {
                // 1 is ACTION_UP: when the finger lifts, the parent may intercept again.
                case 1:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                default:
                    L.logTagged("UI_MAIL_WR", "ReadMailFragment ->  onTouch default");
                    break;
                }
            }
            // Returns false so the TextView still handles the touch itself.
            return false;
        }

    }

    // Swallows every touch on the view it is set on.
    private static class OnTouchListenerImplementation2
            implements android.view.View.OnTouchListener
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            return true;
        }
    }

}
