/*
 * Shows one mail from the application's shared mail list (app.getBdList(), read at the 1-based
 * mailPosition) and carries out the reader's actions on it. loadCurrentMail starts each mail: it
 * increments the static mailDetailRequestIndex, resets per-mail state, fills the header and starts
 * a detail thread. That thread's result reaches refreshReadMail through readMailHandler, which
 * drops stale results. Body images are fetched the same way and served to the WebView from local
 * files by shouldInterceptRequest. Open and save downloads queue in attachmentDownloadQueue, reply
 * and forward downloads in forwardQueue, and requests sent to MailBSImpl come back to
 * onCallbackResult by request id.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadedBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.MailAddresseeListBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.AttachmentUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.FileSizeSwitch;
import com.huawei.anyoffice.mail.utils.IDeskSSOUtils;
import com.huawei.anyoffice.mail.utils.JsUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailTo;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.utils.ZipCompressor;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.view.ReadMailScrollView;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.doc.OpenDocOption;
import com.huawei.anyoffice.sdk.doc.SecReader;
import com.huawei.anyoffice.sdk.exception.NoRMSAppFoundException;
import com.huawei.anyoffice.sdk.exception.NoRecommendedAppException;
import com.huawei.anyoffice.sdk.fsm.SvnFile;
import com.huawei.anyoffice.sdk.fsm.SvnFileInputStream;
import com.huawei.anyoffice.sdk.ui.SDKWebview;
import com.huawei.anyoffice.sdk.web.WebApp;
import com.huawei.svn.sdk.webview.SvnWebViewProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

    /**
     * Reads the mail to show from the arguments (folderName, folderPath and the 1-based position
     * of the mail in the application's mail list) and sets up the state the read screen needs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (AnyMailApplication)getActivity().getApplication();
        // On a phone the host is ReadMailActivity; only the tablet host is MailMainActivity.
        if(getActivity() instanceof MailMainActivity)
            mailActivity = (MailMainActivity)getActivity();
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            folderName = bundle.getString("folderName");
            folderId = bundle.getString("folderPath");
            mailPosition = bundle.getInt("position");
            // The list item from the arguments only seeds the screen. loadCurrentMail, called from
            // onActivityCreated, replaces it with the entry at mailPosition in app.getBdList().
            mailListItem = (MailListItemBD)bundle.getSerializable("mailDetail");
            // addressListType is later sent as a string to getSingleMailAddresseeList in
            // loadMailAddressList.
            addressListType = bundle.getInt("mailType");
        }
        toastWidget = new Widget(getActivity());
        // These three lists start empty here and are read without null checks by the queue and
        // download code, so they must exist before any attachment is touched.
        attachmentDownloadQueue = new ArrayList<AttachmentBD>();
        forwardQueue = new ArrayList<AttachmentBD>();
        downloadedAttachments = new ArrayList<AttachmentBD>();
        // Both settings objects are read once per fragment. The gateway policy here decides the
        // protocol, the attachment permissions and whether the with-attachment reply buttons
        // appear.
        gatewayPolicy = SettingsBSImpl.getInstance().getGatewayPolicySettings();
        commonSettings = SettingsBSImpl.getInstance().getCommonSettings();
        // isProtocolEas reads gatewayPolicy, so this line must follow the one that assigns it.
        isEasProtocol = isProtocolEas();
        // The reader fills the whole width on a phone, and shares it with the mail list on a
        // tablet.
        htmlMode = MailMainActivity.isPhone();
        // These labels are read once here and reused by the dialogs built in
        // showAttachmentOperDialog and showShareDialog.
        cancelText = getString(R.string.cancel);
        openLabel = getString(R.string.open);
        saveLabel = getString(R.string.save);
        chooseSaveTip = getString(R.string.choose_save_tip);
        localDiskText = getString(R.string.local_disk);
        shareLabel = getString(R.string.shared_to_huawei_app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without attaching (false), because the fragment manager adds the
        // returned view to the container itself.
        rootView = inflater.inflate(R.layout.fragment_read_mail, container, false);
        return rootView;
    }

    /**
     * The views exist from here on: binds them, wires their listeners and shows the mail at
     * mailPosition.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // bindViews also creates the WebView and runs initWebView, which reads folderId, so the
        // arguments must already have been read in onCreate.
        bindViews();
        // Bound outside bindViews. setBodyFullScreen and setBottomBarVisibility read it on phones
        // to size and hide the bottom bar.
        bottomLayout2 = (LinearLayout)rootView.findViewById(R.id.read_mail_bottom);
        // On tablets setClickListeners reads mailActivity's configuration, which onCreate set only
        // when the host is MailMainActivity.
        setClickListeners();
        setLayoutListeners();
        // This must come last, because initData inside loadCurrentMail writes into every view
        // bound above.
        loadCurrentMail();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause clears this flag, and openAttachmentWithSecReader opens nothing while it is
        // false.
        resumed = true;
        // Body images that arrived while the layout was hidden are shown now.
        if(hasPendingReload)
        {
            // The flag is cleared before the reload, so a second onResume does not reload the same
            // images again.
            hasPendingReload = false;
            reloadMailContent(imageDownloadResult);
        }
    }

    /**
     * Finds every view the fragment uses inside rootView, so it runs only after onCreateView. It
     * also builds the body WebView in code and the reused attachment download dialog view.
     */
    private void bindViews()
    {
        mailLayout = (ReadMailLayout)rootView.findViewById(R.id.read_mail_content_frame);
        backLayout = (LinearLayout)rootView.findViewById(R.id.back);
        moreLayout = (LinearLayout)rootView.findViewById(R.id.more);
        folderNameText = (TextView)rootView.findViewById(R.id.folder_name);
        mailNavigationLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_right);
        nextMailLayout = (LinearLayout)rootView.findViewById(R.id.next_mail);
        previousMailLayout = (LinearLayout)rootView.findViewById(R.id.previous_mail);
        nextMailIcon = (ImageView)rootView.findViewById(R.id.next_img);
        previousIcon = (ImageView)rootView.findViewById(R.id.previous_img);
        toCapsuleLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to);
        // The To row is reached through the capsule layout's parent, so showHideView and
        // showFullDetail hide the whole row and not just the capsules.
        toRowLayout = (LinearLayout)toCapsuleLayout.getParent();
        ccLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_cc);
        fromContainer = (LinearLayout)rootView.findViewById(R.id.read_mail_from_container);
        toCcSummaryLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to_container);
        ccContainer = (LinearLayout)rootView.findViewById(R.id.read_mail_cc_container);
        toDivider = rootView.findViewById(R.id.read_mail_to_divider);
        ccDivider = rootView.findViewById(R.id.read_mail_cc_divider);
        // ccLayoutView is the same view as toDivider, so showing or hiding it in showHideView and
        // showFullDetail also toggles the To divider.
        ccLayoutView = toDivider;
        subjectDivider = rootView.findViewById(R.id.mail_subject_divider);
        hideDetailText = (TextView)rootView.findViewById(R.id.hide_detail_tv);
        hideDetailContainer = (LinearLayout)rootView.findViewById(R.id.hide_detail_container);
        toCcHideLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_to_cc_hide);
        toCcSummaryText = (TextView)rootView.findViewById(R.id.read_mail_to_cc_detail);
        toCcSummaryLabel = (TextView)rootView.findViewById(R.id.read_mail_to_cc_detail_label);
        // setSubjectView stores the TextView in a static field. The static touch listeners and
        // reloadMailDetail read it without a fragment instance.
        setSubjectView((TextView)rootView.findViewById(R.id.read_mail_subject));
        importantIcon = (ImageView)rootView.findViewById(R.id.mail_important);
        dateView = (TextView)rootView.findViewById(R.id.mail_date);
        flaggedStarIcon = (ImageView)rootView.findViewById(R.id.star);
        startTimeText = (TextView)rootView.findViewById(R.id.start_time);
        scheduleStartLayout = (LinearLayout)rootView.findViewById(R.id.schedule_start);
        endTimeText = (TextView)rootView.findViewById(R.id.end_time);
        scheduleEndLayout = (LinearLayout)rootView.findViewById(R.id.schedule_end);
        locationText = (TextView)rootView.findViewById(R.id.location);
        scheduleLocationLayout = (LinearLayout)rootView.findViewById(R.id.schedule_location);
        calendarDetailDivider = rootView.findViewById(R.id.calendar_detail_divider);
        scheduleButtonLayout = (LinearLayout)rootView.findViewById(R.id.scheduleBtn);
        acceptButton = (Button)scheduleButtonLayout.findViewById(R.id.acceptBtn);
        refuseButton = (Button)scheduleButtonLayout.findViewById(R.id.refuseBtn);
        webViewContainer = (LinearLayout)rootView.findViewById(R.id.mail_content_webview_container);
        // The body WebView is created in code rather than taken from the layout, and is then added
        // to its container.
        mailWebView = new WebView(getActivity());
        // The WebView fills the container's width and grows to its content's height.
        mailWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webViewContainer.addView(mailWebView);
        // initWebView reads folderId to decide whether the body gets the double-tap listener, so
        // it depends on onCreate having read the arguments.
        initWebView();
        contentLoadingIcon = (ImageView)rootView.findViewById(R.id.loading_content);
        contentLoadingLayout = (LinearLayout)rootView.findViewById(R.id.mail_content_loading);
        errorTextView = (TextView)rootView.findViewById(R.id.re_loading);
        errorHintView = (TextView)rootView.findViewById(R.id.loading_filed);
        // errorTextView is the retry text shown after a failed detail load. Tapping it goes to the
        // re_loading branch of clickListener.
        errorTextView.setOnClickListener(clickListener);
        // The loading animation is the icon's background, so the layout must give it an
        // AnimationDrawable background or this cast throws.
        contentLoadingAnimation = (AnimationDrawable)contentLoadingIcon.getBackground();
        attachmentGrid = (GridView)rootView.findViewById(R.id.attachment_list);
        attachmentDivider = rootView.findViewById(R.id.attachment_divider);
        popupOffsetLayout = (LinearLayout)rootView.findViewById(R.id.move_mail_layout);
        // popupOffsetLayout and moveMailLayout are bound to the same view, so enabling or disabling one
        // affects the other.
        moveMailLayout = (LinearLayout)rootView.findViewById(R.id.move_mail_layout);
        moveMailIcon = (ImageView)rootView.findViewById(R.id.move_mail);
        readStateLayout = (LinearLayout)rootView.findViewById(R.id.read_mail_layout);
        readStateIcon = (ImageView)rootView.findViewById(R.id.read_mail);
        readStateText = (TextView)rootView.findViewById(R.id.read_mail_text);
        flagMailLayout = (LinearLayout)rootView.findViewById(R.id.flag_mail_layout);
        flagMailIcon = (ImageView)rootView.findViewById(R.id.flag_mail);
        flagMailText = (TextView)rootView.findViewById(R.id.flag_mail_text);
        deleteMailLayout = (LinearLayout)rootView.findViewById(R.id.delete_mail_layout);
        replyMailLayout = (LinearLayout)rootView.findViewById(R.id.reply_mail_layout);
        replyIcon = (ImageView)rootView.findViewById(R.id.reply_mail);
        // The download dialog's view is inflated once with no parent, and showAttachmentDialog
        // reuses it for every reply or forward download.
        attachmentDialogView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.imap_attachment_download_dialog, null, false);
        attachmentNameText = (TextView)attachmentDialogView.findViewById(R.id.attachment_name);
        attachmentDownloadingIcon = (ImageView)attachmentDialogView.findViewById(R.id.attachment_downloading);
        loadingAnimation = (AnimationDrawable)attachmentDownloadingIcon.getBackground();
        downloadSizeText = (TextView)attachmentDialogView.findViewById(R.id.download_size);
        cancelDownloadButton = (Button)attachmentDialogView.findViewById(R.id.cancel_download);
        // The dialog's cancel button goes through clickListener to
        // cancelReplyOrForwardAttachmentDownload.
        cancelDownloadButton.setOnClickListener(clickListener);
        contentHeadLayout = (RelativeLayout)rootView.findViewById(R.id.read_mail_content_head);
        shadowView = rootView.findViewById(R.id.read_mail_shadow);
        titleBarView = rootView.findViewById(R.id.read_mail_titlebar);
        scrollView = (ReadMailScrollView)rootView.findViewById(R.id.read_mail_content_scroll_view);
        mailContentLayout = (LinearLayout)rootView.findViewById(R.id.mail_content);
        // touchListener returns false, so the scroll view still handles its own touches.
        scrollView.setOnTouchListener(touchListener);
        // A tap on the content area opens drafts and outbox mails in the write screen (see the
        // mail_content branch of clickListener).
        mailContentLayout.setOnClickListener(clickListener);
        unusableBackground = (ImageView)rootView.findViewById(R.id.unusable_bg);
        // While visible, this overlay swallows every touch. That blocks the screen during the log
        // report and while the folder picker is open.
        unusableBackground.setOnTouchListener(new OnTouchListenerImplementation2());
    }

    /**
     * Fills the header, flags and toolbar from mailListItem before its detail arrives.
     * loadCurrentMail calls it after replacing mailListItem and before loadMailDetail.
     */
    private void initData()
    {
        // currentMailUid is static, so it names the mail of the most recently loaded reader.
        // Background results and reloadMailDetail compare against it.
        setCurrentMailUid(mailListItem.getUid());
        // mailIds holds only the current uid. The mark, star, delete and move requests send it as
        // a one-item list.
        mailIds.clear();
        mailIds.add(currentMailUid);
        // accountId is the folder path normalized by MailMainFragment, and every MailBSImpl
        // request from this screen passes it.
        accountId = MailMainFragment.normalizeFolder(folderId);
        if(app.getBdList() == null)
        {
            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> initViews app exception exit");
            AppUtil.getInstance().restartApp(getActivity());
        }
        // The list entry is marked read ("1") locally only when the position lies inside the list.
        // The server request for unread mails was already sent in loadCurrentMail.
        if(app.getBdList().size() >= mailPosition)
            ((MailListItemBD)app.getBdList().get(mailPosition - 1)).setFlag("1");
        // setReplyAvailable runs first and updateReplyButtonsState runs last, so drafts and sent
        // mails end up greyed whatever the reply policy says.
        setReplyAvailable();
        // With false this hides the schedule rows (start, end, location and their divider), not
        // the toolbar. showCalendarMail shows them again for calendar mails.
        setBottomBarVisible(false);
        // The schedule buttons stay hidden until a calendar mail is shown.
        scheduleButtonLayout.setVisibility(View.GONE);
        // hideBody blanks the WebView and starts the loading animation. They stay that way until
        // refreshReadMail renders the detail or shows the retry text.
        hideBody();
        if(!TextUtils.isEmpty(folderName))
            folderNameText.setText(folderName);
        // Previous and next arrows work only on phones. On tablets the area is made INVISIBLE, so
        // it keeps its space in the layout.
        if(MailMainActivity.isPhone())
            updateNavigationButtons();
        else
            mailNavigationLayout.setVisibility(View.INVISIBLE);
        refillCapsuleContainers();
        // The header starts collapsed, with the To/Cc summary rebuilt for this mail (true forces a
        // rebuild).
        showFullDetail(true);
        subjectView.setText(mailListItem.getSubject());
        // A new listener is set for each mail. It lets a subject longer than ten lines scroll
        // inside itself.
        subjectView.setOnTouchListener(new OnTouchListenerImplementation());
        // The mail priority is passed here. importantIcon shows only for priority "2".
        updateDownloadingIcon(mailListItem.getPriority());
        dateView.setText(formatMailDate(mailListItem.getServerDate()));
        // readFlag is set to "1" because opening the mail marks it read.
        readFlag = "1";
        starFlag = mailListItem.getStarFlag();
        L.logWithTag(3, "UI_MAIL_WR", (new StringBuilder("ReadMailFragment -> initViews starFlag = ")).append(starFlag).toString());
        updateReadFlagViews(readFlag, starFlag);
        // The attachment grid stays hidden until showAttachments finds attachments in the detail.
        attachmentGrid.setVisibility(View.GONE);
        attachmentDivider.setVisibility(View.GONE);
        gridVisible = false;
        // This runs last so that it overrides the reply state set by setReplyAvailable above.
        updateReplyButtonsState();
    }

    /**
     * In the draft and sent folders, reply, flag, read toggle and move are switched off. Their
     * icons turn grey (pad variants on tablets) and their layouts stop taking clicks. Other
     * folders keep the state set by setReplyAvailable and updateReadFlagViews.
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
            replyMailLayout.setClickable(false);
            replyMailLayout.setEnabled(false);
            flagMailLayout.setClickable(false);
            flagMailLayout.setEnabled(false);
            readStateLayout.setClickable(false);
            readStateLayout.setEnabled(false);
            moveMailLayout.setClickable(false);
            moveMailLayout.setEnabled(false);
        }
    }

    /**
     * Back is a phone-only control. On tablets the back area is hidden and a "more" button opens
     * the drawer, but only in portrait, the same rule onConfigurationChanged applies after
     * rotation.
     */
    private void setClickListeners()
    {
        if(MailMainActivity.isPhone())
            backLayout.setOnClickListener(clickListener);
        else
        {
            backLayout.setVisibility(View.INVISIBLE);
            // This reads mailActivity, which onCreate sets only when the host is MailMainActivity.
            if(mailActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                moreLayout.setVisibility(View.VISIBLE);
                moreLayout.setOnClickListener(clickListener);
            } else
            {
                moreLayout.setVisibility(View.INVISIBLE);
            }
        }
        hideDetailContainer.setOnClickListener(clickListener);
        nextMailLayout.setOnClickListener(clickListener);
        previousMailLayout.setOnClickListener(clickListener);
        moveMailLayout.setOnClickListener(clickListener);
        readStateLayout.setOnClickListener(clickListener);
        flagMailLayout.setOnClickListener(clickListener);
        deleteMailLayout.setOnClickListener(clickListener);
        replyMailLayout.setOnClickListener(clickListener);
        // Accept and refuse share one branch in clickListener, which tells them apart by view id.
        acceptButton.setOnClickListener(clickListener);
        refuseButton.setOnClickListener(clickListener);
    }

    /**
     * Renders mailDetail once refreshReadMail has accepted it. It rebuilds the reply popup,
     * records how complete the content is, lays out a calendar or normal mail, then loads
     * contentHtml into the WebView.
     */
    private void showMailContent()
    {
        // Must come first, because replyAllButton and replyAllDivider used below are only assigned
        // inside initReplyPopup.
        initReplyPopup();
        if(isEasProtocol)
        {
            // downloadChoice and completeState feed onPageFinished, which appends the load-more
            // area, and isContentDownloaded, which asks before a reply.
            downloadChoice = mailDetail.getIsNeedLoadMIME();
        } else
        {
            completeState = mailDetail.getComplete();
        }
        // contentLoaded lets the EAS branch of onPageFinished append its load-more area once for
        // this load. That branch clears it when it does.
        contentLoaded = true;
        List<PersonBD> toList = mailListItem.getTo().getList();
        List<PersonBD> ccList = mailListItem.getCc().getList();
        int toCount;
        if(toList == null)
            toCount = 0;
        else
            toCount = toList.size();
        boolean showReplyAll;
        int ccCount;
        if(ccList == null)
            ccCount = 0;
        else
            ccCount = ccList.size();
        // Reply-all needs more than one To and Cc recipient in total. For example, 1 To and 0 Cc
        // hides it, and 1 To and 1 Cc shows it. The same flag later decides the
        // reply-all-with-attachment button.
        if(toCount + ccCount > 1)
        {
            replyAllButton.setVisibility(View.VISIBLE);
            replyAllDivider.setVisibility(View.VISIBLE);
            showReplyAll = true;
        } else
        {
            replyAllButton.setVisibility(View.GONE);
            replyAllDivider.setVisibility(View.GONE);
            showReplyAll = false;
        }
        // Only an isCalendar value of exactly "1" takes the calendar path. Null, empty or any
        // other value is shown as a normal mail.
        if(TextUtils.isEmpty(mailDetail.getIsCalendar()) || !mailDetail.getIsCalendar().equals("1"))
        {
            showNormalMail(showReplyAll);
        } else
        {
            showCalendarMail(showReplyAll);
        }
        // Every "<img " gets an alt text with the loading string. For example, "<img src='a'>"
        // becomes "<img alt = '<loading text>' src='a'>", so an image not yet served shows that
        // text.
        contentHtml = contentHtml.replace("<img ", (new StringBuilder("<img alt = '")).append(getActivity().getResources().getString(R.string.read_mail_loading)).append("' ").toString());
        // Load-more may have turned JavaScript on for the previous mail; the next body loads without it.
        mailWebView.getSettings().setJavaScriptEnabled(false);
        mailWebView.loadDataWithBaseURL("http:///", contentHtml, "text/html", "utf-8", null);
        showBody();
        // The built HTML is dropped after loading. The next mail builds its own contentHtml in
        // showNormalMail or showCalendarMail.
        contentHtml = null;
        // downloadConfirmed is set when the user agreed in confirmAttachmentDownload to fetch the
        // full content before a reply or forward. With the content here, the pending action
        // continues using the from code kept in pictureLoadCount.
        if(downloadConfirmed)
        {
            buildMailDetail(pictureLoadCount);
            toastWidget.hideMessage();
            downloadConfirmed = false;
        }
        // Focus goes to the title bar after loading, which keeps focus off the newly loaded body.
        titleBarView.setFocusable(true);
        titleBarView.setFocusableInTouchMode(true);
        titleBarView.requestFocus();
    }

    /**
     * Builds a fresh reply popup for each rendered mail. Each button passes its own from code to
     * clearAttachmentQueue, which stores it in attachmentPosition. Through
     * confirmAttachmentDownload and buildMailDetail, that code becomes WriteMailActivity's "from"
     * extra.
     */
    private void initReplyPopup()
    {
        buttonBarView = LayoutInflater.from(getActivity()).inflate(R.layout.read_mail_reply_pop, null);
        replyPopup = new PopupWindow(buttonBarView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, with a transparent background and outside touch on, so a tap outside the
        // popup or the back key dismisses it.
        replyPopup.setFocusable(true);
        replyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                // 8 is the plain reply code. buildMailDetail downloads attachments first only for
                // codes 6, 7 and 11.
                clearAttachmentQueue(false, 8);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyBtn", "AnyMail", "Click replyBtn in readMailView,Get into writeMailView", null);
            }

        });
        replyWithAttachmentButton = (Button)buttonBarView.findViewById(R.id.mail_reply_with_attachment);
        replyWithAttachmentDivider = buttonBarView.findViewById(R.id.reply_with_attachment_sep);
        replyWithAttachmentButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("Attachment", "ReadMailFragment -> replyMailWithAttachment.");
                // 6 is reply with attachments. On non-EAS accounts buildMailDetail downloads every
                // attachment through forwardQueue before the write screen opens.
                clearAttachmentQueue(false, 6);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyWithAttachBtn", "AnyMail", "Click replyWithAttachBtn in readMailView,Get into writeMailView", null);
            }

        });
        replyAllButton = (Button)buttonBarView.findViewById(R.id.mail_reply_all);
        replyAllDivider = buttonBarView.findViewById(R.id.reply_all_sep);
        replyAllButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyAllMail.");
                // 10 is reply-all. startWriteActivity refetches an incomplete To or Cc list for
                // this code and for 11.
                clearAttachmentQueue(false, 10);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyAllBtn", "AnyMail", "Click replyAllBtn in readMailView,Get into writeMailView", null);
            }

        });
        replyAllWithAttachmentButton = (Button)buttonBarView.findViewById(R.id.mail_reply_all_with_attachment);
        replyAllWithAttachmentDivider = buttonBarView.findViewById(R.id.reply_all_with_attachment_sep);
        replyAllWithAttachmentButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyAllWithAttachment.");
                // 11 is reply-all with attachments, which gets both the attachment download and
                // the address-list refetch.
                clearAttachmentQueue(false, 11);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click replyAllWithAttachBtn", "AnyMail", "Click replyAllWithAttachBtn in readMailView,Get into writeMailView", null);
            }

        });
        forwardButton = (Button)buttonBarView.findViewById(R.id.mail_forward);
        forwardButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> forwardMail.");
                // 9 is a forward without attachments, so the write screen opens straight away.
                clearAttachmentQueue(false, 9);
                dismissReplyPopup();
                TrackerSendUtil.getInstance().sendTracker("Click forwardBtn", "AnyMail", "Click forwardBtn in readMailView,Get into writeMailView", null);
            }

        });
        forwardWithAttachmentButton = (Button)buttonBarView.findViewById(R.id.mail_forward_with_attachment);
        forwardWithAttachmentDivider = buttonBarView.findViewById(R.id.forward_with_attachment_sep);
        forwardWithAttachmentButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> forwardMailWithAttachment.");
                // 7 is forward with attachments, one of the three codes that download attachments
                // first on non-EAS accounts.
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
                // Cancel only closes the popup. It leaves any attachment download running.
                dismissReplyPopup();
            }
        });
    }

    private void dismissReplyPopup()
    {
        if(replyPopup != null && replyPopup.isShowing())
            replyPopup.dismiss();
    }

    /**
     * Dispatches the clicks of the read screen's views by their id.
     */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
            case R.id.back:
                // On phones handleBackKey leaves the screen, or first cancels a running reply or
                // forward download.
                handleBackKey();
                break;
            case R.id.more:
                // Only tablets in portrait show and wire the "more" button, so mailActivity is set
                // whenever this runs.
                mailActivity.controlDrawer("open");
                break;
            case R.id.hide_detail_container:
                // The summary row is shown while the To and Cc rows are collapsed.
                if(toCcSummaryLayout.getVisibility() == View.VISIBLE)
                    showHideView(true);
                else
                    showFullDetail(true);
                break;
            case R.id.next_mail:
                getNextMail();
                break;
            case R.id.previous_mail:
                getPreviousMail();
                break;
            case R.id.move_mail_layout:
                // Cancels pending downloads and opens the folder picker for this mail.
                startMoveMail();
                break;
            case R.id.read_mail_layout:
                toggleReadFlag();
                break;
            case R.id.flag_mail_layout:
                toggleStarFlag();
                break;
            case R.id.delete_mail_layout:
                // deleteMail refuses on offline accounts; otherwise the answer arrives as request
                // 1005.
                deleteMail();
                break;
            case R.id.reply_mail_layout:
                // This toggles the reply popup, and a second tap while it is shown closes it.
                replyOrForwardMail();
                break;
            case R.id.acceptBtn:
            case R.id.refuseBtn:
                // replyStatus "0" accepts and "1" refuses; handleDeleteMailResponse reads it back
                // and enables both buttons again on a failure.
                replyStatus = view.getId() == R.id.acceptBtn ? "0" : "1";
                // Both buttons stay disabled until the calendar reply answers, so a second reply
                // cannot be sent meanwhile.
                acceptButton.setEnabled(false);
                refuseButton.setEnabled(false);
                processCalendarMail(replyStatus);
                break;
            case R.id.re_loading:
                // Retry after a failed detail load. hideBody hides the error texts and restarts
                // the loading animation before the new request.
                hideBody();
                loadMailDetail(currentMailUid);
                break;
            case R.id.cancel_download:
                // This cancels the head of forwardQueue. onCancelDownload then decides whether to
                // continue the queue or open the write screen.
                cancelReplyOrForwardAttachmentDownload(true);
                break;
            case R.id.mail_content:
                // A draft or outbox mail opens in the write screen.
                if(folderId.equals(MailMainFragment.getDraftFolderId()) || folderId.equals(MailMainFragment.getOutboxFolderId()))
                    openWriteMail();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Leaves every touch to the scroll view itself; the WebView's listener in initWebView settles
     * the scrolling between the two.
     */
    private android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            return false;
        }
    };

    /**
     * A tap on an attachment offers what the gateway policy allows for it.
     */
    private android.widget.AdapterView.OnItemClickListener attachmentClickListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
        {
            // The permission code (1 save, 2 open, 3 both, 4 neither) decides which buttons the
            // dialog offers, or what processDownloading allows.
            showAttachmentOperDialog(getAttachmentPermission(), position);
        }
    };

    /**
     * Buttons of the dialog built in showAttachmentOperDialog: cancel, open, save.
     */
    private OnButtonClickedListener attachmentDialogListener = new OnButtonClickedListener() {

        @Override
        public void onButtonClicked(int which)
        {
            // Neutral opens the attachment and positive saves it. The cancel button needs no
            // action beyond the dialog closing.
            if(which == DialogInterface.BUTTON_NEUTRAL)
                processDownloadedOrNot(true);
            else if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Sharing is offered only when the huawei app is there to take the file.
                if(AttachmentUtil.isHuaweiAppExist(getActivity()))
                    showShareDialog();
                else
                    saveAttachmentToLocalDisk();
            }
        }
    };

    /**
     * Buttons of the dialog built in showShareDialog: local disk, share to the huawei app.
     */
    private OnButtonClickedListener saveDialogListener = new OnButtonClickedListener() {

        @Override
        public void onButtonClicked(int which)
        {
            // Negative keeps the file on the device and neutral shares it.
            if(which == DialogInterface.BUTTON_NEGATIVE)
                saveAttachmentToLocalDisk();
            else if(which == DialogInterface.BUTTON_NEUTRAL)
            {
                // A "cloudpath://" target makes the download end in saveFileToCloud.
                selectedAttachment.setNewPath("cloudpath://");
                // false means save, so processDownloadedOrNot sets operation "2" and either
                // fetches the file again or queues it.
                processDownloadedOrNot(false);
            }
        }
    };

    /**
     * Saves selectedAttachment to defaultSavePath under its own file name, after the save notice
     * unless the user asked not to see it again.
     */
    private void saveAttachmentToLocalDisk()
    {
        // The target is defaultSavePath under the attachment's original name.
        selectedAttachment.setNewPath(defaultSavePath);
        selectedAttachment.setNewFileName(selectedAttachment.getFileName());
        // "1" is stored by the save notice's checkbox, so once it is ticked saves start without
        // the notice.
        if("1".equals(app.getJniBridge().getValue("showPathFlag", "")))
            processDownloadedOrNot(false);
        else
            showSaveNoticeDialog(defaultSavePath);
    }

    /**
     * Used by MailJNIBridge to tell whether the attachment grid is on screen.
     */
    public GridView getAttachmentGridView()
    {
        return attachmentGrid;
    }

    /**
     * A download that failed leaves its attachment not downloaded, and the next queued download
     * starts.
     */
    private void updateAttachmentState(AttachmentBD attachment)
    {
        // ReadMailHandler removed the failed item from the queue before calling this. The status
        // write is skipped if the entry already reads "1".
        updateAttachmentStatus(attachment, "0");
        attachmentAdapter.notifyDataSetChanged();
        // Code 1 starts the next queued open or save download and marks it downloading.
        if(attachmentDownloadQueue.size() > 0)
            chooseNextAttachmentDownload(1);
    }

    /**
     * Shows the body images once they are downloaded; getSourceFileResource serves them only
     * while fileDownloaded is set. A result for another mail or an earlier request is dropped.
     */
    private void reloadMailContent(ImageDownloadBD result)
    {
        if(result.getMailUid().equals(currentMailUid) && result.getMailImageRequestIndex() == mailDetailRequestIndex)
        {
            // This must be set before the reload, because getSourceFileResource serves no image
            // bytes while it is false.
            fileDownloaded = true;
            mailWebView.reload();
        }
    }

    /**
     * The index is static and compared against the index each thread result carries. onPause sets
     * it past the current value when the activity finishes, so pending results no longer match.
     */
    private static void setCurrentImageRequestIndex(int index)
    {
        mailDetailRequestIndex = index;
    }

    /**
     * Static and shared with reloadMailDetail and the background callbacks. It is set per shown
     * mail and cleared by loadCurrentMail and releaseResources.
     */
    private static String currentMailUid;

    /**
     * 显示邮件主题
     */
    private static TextView subjectView;
    private LinearLayout moveMailLayout;
    private LinearLayout readStateLayout;
    private LinearLayout flagMailLayout;
    private LinearLayout deleteMailLayout;
    private LinearLayout replyMailLayout;
    private LinearLayout calendarLayout;
    private LinearLayout scheduleEndLayout;
    private LinearLayout scheduleLocationLayout;
    private LinearLayout scheduleButtonLayout;
    private LinearLayout attachmentDialogView;
    private LinearLayout webViewContainer;
    private LinearLayout hideDetailContainer;
    private LinearLayout moreLayout;
    private LinearLayout contentLoadingLayout;

    /**
     * 附件列表的gridview.
     */
    private GridView attachmentGrid;
    private ImageView nextIcon;
    private ImageView previousIcon;
    private ImageView moveMailIcon;

    /**
     * 显示邮件阅读状态
     */
    private ImageView readStateIcon;

    /**
     * 标记或取消标记的图标
     */
    private ImageView flagMailIcon;
    private ImageView starIcon;

    /**
     * 邮件正文加载中显示的图标
     */
    private ImageView contentLoadingIcon;

    /**
     * 显示邮件已读或未读的文字
     */
    private TextView readStateText;
    private ImageView replyIcon;
    private ImageView attachmentDownloadingIcon;
    private AnimationDrawable downloadingAnimation;

    /**
     * attachment list
     */
    public ArrayList<AttachmentBD> attachmentList;
    private String folderName;
    private String folderId;
    /**
     * "1" means read and "0" unread. toggleReadFlag flips it and updateMailFlag writes it into the
     * list entry.
     */
    private String readFlag;
    /**
     * "1" means starred. toggleStarFlag flips it and updateMailFlag writes it into the list entry.
     */
    private String starFlag;
    /**
     * A 1-based index into app.getBdList(). getNextMail and getPreviousMail keep it within
     * 1..size, and a delete clamps it to the new size.
     */
    private int mailPosition;

    /**
     * Animation when WebView is loading.
     */
    private AnimationDrawable loadingAnimation;
    private TextView hideDetailText;
    private TextView folderNameText;
    private TextView dateView;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView locationText;
    private TextView toCcSummaryText;
    private TextView attachmentNameText;
    private TextView downloadSizeText;
    private TextView readMailText;

    /**
     * 标记或取消标记的文字
     */
    private TextView flagMailText;
    private TextView toCcSummaryLabel;
    private TextView errorTextView;
    private TextView errorHintView;
    private View ccDivider;
    private View toDivider;
    private View attachmentDivider;
    private View replyWithAttachmentDivider;
    private View replyAllDivider;
    private View replyAllWithAttachmentDivider;
    private View forwardWithAttachmentDivider;

    /**
     * subject divider view
     */
    private View subjectDivider;

    /**
     * 邮件正文webview
     */
    private WebView mailWebView;

    /**
     * attachment download queue
     */
    public ArrayList<AttachmentBD> attachmentDownloadQueue;
    /**
     * Holds the reply or forward from code while a confirmed full-content download runs.
     * showMailContent passes it to buildMailDetail.
     */
    private int pictureLoadCount;
    private ImageView unusableBackground;

    /**
     * Application controller.
     */
    private AnyMailApplication app;
    private Button forwardButton;
    private Button forwardWithAttachmentButton;
    private Button replyButton;
    private Button replyAllButton;
    private Button replyAllWithAttachmentButton;
    private Button replyWithAttachmentButton;
    private Button cancelButton;
    private Button acceptButton;
    private Button refuseButton;
    private Button cancelDownloadButton;
    private View buttonBarView;
    private RelativeLayout contentHeadLayout;
    private View shadowView;
    private View titleBarView;
    private ReadMailScrollView scrollView;
    private LinearLayout mailContentLayout;
    public ArrayList<AttachmentBD> pendingAttachmentList;
    private View rootView;

    /**
     * Divider below the calendar details.
     */
    private View calendarDetailDivider;

    /**
     * 邮件数据
     */
    private MailDetailBD mailDetail;

    /**
     * 邮件显示页面
     */
    private ReadMailLayout mailLayout;
    private MailMainActivity mailActivity;
    private ReadCapsuleContainer fromCapsuleContainer;
    private ReadCapsuleContainer toCapsuleContainer;
    private ReadCapsuleContainer ccCapsuleContainer;
    private LinearLayout backLayout;
    private LinearLayout nextMailLayout;
    private LinearLayout previousMailLayout;
    private LinearLayout fromContainer;
    private LinearLayout toCcSummaryLayout;
    private LinearLayout ccContainer;
    private LinearLayout toCapsuleLayout;
    private LinearLayout ccLayout;
    private LinearLayout toCcHideLayout;
    private LinearLayout mailNavigationLayout;
    private LinearLayout popupOffsetLayout;
    private boolean firstShow = true;
    /**
     * The list entry being shown. releaseResources sets it to null between mails and
     * loadCurrentMail replaces it.
     */
    private MailListItemBD mailListItem = new MailListItemBD();
    private ArrayList<String> mailIds = new ArrayList<>();

    /**
     * 画面消息提示框对象
     */
    private Widget toastWidget = null;
    /**
     * Built by showNormalMail or showCalendarMail, loaded by showMailContent, then set to null.
     */
    private String contentHtml = "";
    private PopupWindow replyPopup = null;

    /**
     * 帐号ID
     */
    private String accountId = "";
    /**
     * Remembers whether the grid belongs on screen, so setBodyFullScreen can show it again when
     * full screen ends.
     */
    private boolean gridVisible = false;

    /**
     * 是否是Eas协议
     */
    private boolean isEasProtocol = false;

    /**
     * Non-EAS only: the detail's complete flag. A value of "0" means the mail is only partly downloaded.
     */
    private String completeState = null;

    /**
     * EAS only: the detail's isNeedLoadMIME. A value of "1" means the whole MIME content is still to be loaded.
     */
    private String downloadChoice = null;
    /**
     * Set by the "yes" answer in confirmAttachmentDownload, and cleared by showMailContent once
     * the full content has arrived.
     */
    private boolean downloadConfirmed = false;
    /**
     * Set when a detail is rendered and cleared by onPageFinished after it appends a load-more
     * area.
     */
    private boolean contentLoaded = false;

    // Keeps a long subject scrollable by stopping the parent from taking its touches.
    private static class OnTouchListenerImplementation
            implements android.view.View.OnTouchListener
    {

        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            L.logTagged("UI_MAIL_WR", "onTouch subject");
            // Only a subject longer than ten lines takes over the gesture. Shorter subjects leave
            // scrolling to the parent.
            if(10 < ReadMailFragment.subjectView.getLineCount())
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Masking with ACTION_MASK drops the pointer index, so multi-touch events
                // compare by action alone.
                switch(motionevent.getAction() & MotionEvent.ACTION_MASK)
                {
                // When the finger lifts, the parent may intercept again.
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                default:
                    L.logTagged("UI_MAIL_WR", "ReadMailFragment ->  onTouch default");
                    break;
                }
            }
            // Returning false lets the TextView still handle the touch itself.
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
            // Consuming the event keeps touches from reaching the views under the overlay.
            return true;
        }
    }

    private TextView ccView;

    private ReadCapsuleContainer ccCapsules;

    private boolean isFirstLoad = true;
    /**
     * Only logged by the body touch listener. isDetailShown holds the actual full-screen state.
     */
    private static boolean fullScreen = false;
    private WebSettings webSettings;

    /**
     * 回复或转发时已下载完成的附件
     */
    public ArrayList<AttachmentBD> downloadedAttachments;
    public ArrayList<AttachmentBD> inlineAttachments;
    public ArrayList<AttachmentBD> imageAttachments;
    private ImageView nextMailIcon;
    /**
     * True while the body is full screen with the bars hidden. The next double tap flips it.
     */
    private boolean isDetailShown = false;
    /**
     * Set by updateDoubleClickState on the second quick ACTION_DOWN, and consumed on the matching
     * ACTION_UP.
     */
    private boolean isDoubleClick = false;

    /**
     * Fallback recipient used by checkMailAddress for the log report.
     */
    private String defaultMailAddress = "maillog@support.example";
    /**
     * A plain Handler binds to the looper of the thread constructing the fragment. Posts from the
     * detail, picture and download code then run there, and it refers to the fragment only weakly.
     */
    private final Handler readMailHandler = new ReadMailHandler(this);

    /**
     * Reports the tapped link together with the mail's uid, subject and displayed date. It then
     * clears SSO state and opens the link in the SDK's web app.
     */
    private void openWebApp(String strUrl) {
        L.logTagged("ReadMailFragment -> ", "ReadMailFragment -> openWebApp strUrl = " + strUrl);

        Map<String, String> maps = new HashMap<String, String>();
        maps.put("GMTTime", TrackerSendUtil.getInstance().getGmtTime());
        maps.put("account", SettingsBSImpl.getInstance().getGatewaySettings().getGatewayAccount());
        maps.put("mailUid", mailListItem.getUid());
        maps.put("mailSubject", mailListItem.getSubject());
        // The date comes from dateView, so the report carries the formatted text, not the raw
        // server date.
        maps.put("mailServerdate", dateView.getText().toString());
        maps.put("webappUrl", strUrl);

        TrackerSendUtil.getInstance().sendEvent("openWebApp", "AnyMail-SEC", "openWebApp", maps);

        IDeskSSOUtils.clearSSO();
        WebApp.openUrl(getActivity(), strUrl);
    }

    /**
     * @description :初始化webView相关设置，以及mailBody的点击事件、触摸事件
     */
    private void initWebView() {
        webSettings = mailWebView.getSettings();

        // 禁止保存密码
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(false);// 不使用推荐窗口
        webSettings.setJavaScriptEnabled(false);// 默认不启用 JavaScript
        webSettings.setBlockNetworkImage(false);// enable display images
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);// 设置出现缩放工具
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDefaultTextEncodingName("utf-8");// 支持中文文档

        // The initial scale in percent follows screen density against the 160 dpi baseline. For
        // example, 480 dpi gives 48000 / 160 = 300, which means 300 %.
        int scaledDpi = SuperActivity.getSCREEN_DPI() * 100;
        int initialScale = scaledDpi / 160;

        L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> initWebView SuperActivity.SCREEN_DPI = "
                + scaledDpi + " initialScale = " + initialScale);

        mailWebView.setInitialScale(initialScale);

        // JavaScript interfaces with these names are removed, so content in the mail body cannot
        // call them.
        mailWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mailWebView.removeJavascriptInterface("accessibility");
        mailWebView.removeJavascriptInterface("accessibilityTraversal");
        // No vertical scrollbar on the WebView. The outer ReadMailScrollView does the page
        // scrolling.
        mailWebView.setVerticalScrollBarEnabled(false);

        // Routes the WebView's traffic through the SDK's proxy.
        SvnWebViewProxy.getInstance().setWebViewUseSVN(mailWebView);

        // Every navigation started from the body is handled natively. Each branch below returns
        // true, so the WebView itself never follows a link.
        mailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {

                // An empty user code is set to "0". The value "1" sets the SDK web view's app name
                // before any link is opened.
                if (TextUtils.isEmpty(app.getUserCode())) {
                    app.setUserCode("0");
                } else {
                    if (app.getUserCode().equals("1")) {
                        SDKWebview.setAppName(getActivity().getResources().getString(R.string.app_name));
                    }
                }

                if ("about:blank".equals(strUrl)) {
                    L.logWithLevel(1, "ReadMailFragment -> shouldOverrideUrlLoading Uniform Resoure Locator = about:blank");
                    return true;
                }

                L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Uniform Resoure Locator");
                // These two links are the targets of the load-more areas built in onPageFinished.
                // readMoreMailContent fetches the rest of a partial mail (false), and
                // loadMIMEMailContent forces the full MIME content (true).
                if (strUrl.equals("http://svnlocal/nativeMail/readMoreMailContent")) {
                    loadMailDetailForced(currentMailUid, false);
                    return true;
                } else if (strUrl.equals("http://svnlocal/nativeMail/loadMIMEMailContent")) {
                    loadMailDetailForced(currentMailUid, true);
                    return true;
                } else if (strUrl.equals("http://error.com/")) {
                    L.logWithLevel(1, "ReadMailFragment -> link format error");
                    toastWidget.showToastResource(R.string.link_error, Toast.LENGTH_SHORT);
                    return true;
                }

                else if (strUrl.contains(":")) {
                    // The scheme is the text before the first colon and is compared exactly. For
                    // example, "MAILTO:x" does not match and ends in openWebApp.
                    if (strUrl.substring(0, strUrl.indexOf(":")).equals("mailto")) {

                        String decoderURL = null;
                        try {
                            // The link is decoded first, so percent-escaped addresses, subject and
                            // body are read as plain text. A decoding error ends handling without
                            // opening anything.
                            decoderURL = URLDecoder.decode(strUrl, "utf-8");
                        } catch (Exception e) {
                            L.logWithLevel(1, "ReadMailFragment -> shouldOverrideUrlLoading UnsupportedEncodingException.");
                            return true;
                        }

                        // Every '?' becomes '&' before parsing. For example, "mailto:x?subject=Hi"
                        // becomes "mailto:x&subject=Hi"; a '?' inside the decoded subject or body
                        // is replaced too.
                        MailTo mailTo = MailTo.parse(decoderURL.replace('?', '&'));
                        String subjectMailTo = mailTo.getSubject();
                        String bodyMailTo = mailTo.getBody();
                        String addressesMailTo = mailTo.getTo();
                        String ccMailTo = mailTo.getCc();
                        String bccMailTo = mailTo.getBcc();

                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading addresses = " + addressesMailTo);

                        Intent intent = new Intent(getActivity(), WriteMailActivity.class);
                        // from 5 marks a write screen started from a link. Only non-empty parts
                        // are passed as extras.
                        intent.putExtra("from", 5);

                        if (!TextUtils.isEmpty(subjectMailTo)) {
                            intent.putExtra("subject", subjectMailTo);
                        }

                        if (!TextUtils.isEmpty(bodyMailTo)) {
                            intent.putExtra("body", bodyMailTo);
                        }

                        // Each recipient list goes into the intent only when parseAddresses found
                        // at least one entry containing '@'.
                        ArrayList<?> personBDs = parseAddresses(addressesMailTo);
                        if (personBDs.size() > 0) {
                            intent.putExtra("personBD", personBDs);
                        }

                        ArrayList<?> cc = parseAddresses(ccMailTo);
                        if (cc.size() > 0) {
                            intent.putExtra("personBDCC", cc);
                        }

                        ArrayList<?> bcc = parseAddresses(bccMailTo);
                        if (bcc.size() > 0) {
                            intent.putExtra("personBDBCC", bcc);
                        }

                        getActivity().startActivity(intent);

                        return true;
                    } else if (strUrl.substring(0, strUrl.indexOf(":")).equals("tel")) {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Phone Call ");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(strUrl));
                        getActivity().startActivity(intent);
                        return true;
                    } else if (strUrl.toLowerCase(Locale.US).startsWith("http://getanymaillog")) {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading AnyMail Log Report");
                        showLogReportView();
                        return true;
                    } else {
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Open WebApp.");

                        // Any other scheme, http included, opens in the SDK web app rather than in
                        // the mail body.
                        openWebApp(strUrl);
                        return true;
                    }
                } else {

                    // A link without any colon also opens in the web app.
                    L.logTagged("UI_MAIL_WR", "ReadMailFragment -> shouldOverrideUrlLoading Open WebApp.");
                    openWebApp(strUrl);

                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                L.logWithTag(Log.DEBUG,
                        "ReadMailFragment",
                        "ReadMailFragment -> onReceivedError errorCode = " + errorCode + " description = " + description + " failingUrl "
                                + failingUrl);
            }

            // Blocks the screen with the overlay and a message, then zips and sends the logs on a
            // new thread so the UI thread is not held up.
            private void showLogReportView() {
                unusableBackground.setVisibility(View.VISIBLE);
                toastWidget.showMessage(rootView, 2);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // null makes checkMailAddress fall back to the default recipient.
                        sendLogByEmail(null);
                    }
                };
                thread.start();
            }

            // Returns 0 when the chooser was shown, -1 when the fragment is detached, 1 when zipping the log failed
            private int sendLogByEmail(String emailReportTo) {
                String address = checkMailAddress(emailReportTo);

                // When zipping fails nothing is sent and 1 is returned.
                if (!compressLogToZip()) {
                    return 1;
                }
                // isAdded is checked after the slow compression, because the user may have left
                // the screen while it ran.
                if (isAdded()) {
                    // REFRESH_HANDLER_END hides the overlay and message on the handler's thread.
                    readMailHandler.sendEmptyMessage(REFRESH_HANDLER_END);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String[] tos = { address };

                    String androidVersion = Build.VERSION.RELEASE;

                    Date now = new Date();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String checkTime = format.format(now);

                    String updateVersion = UpdateManager.getInstance().getCurrentVersionName();

                    String title = getActivity().getString(R.string.app_name) + " "
                            + getActivity().getString(R.string.diagnose_dev_short_description);

                    String mailAddress = SettingsBSImpl.getInstance().getGatewaySettings().getGatewayAccount();
                    // The diagnostic text fills the resource's format with check time, gateway
                    // account, device model, app version and Android release, in that order.
                    String content = String.format(getResources().getString(R.string.diagnose_dev_description),
                            checkTime,
                            mailAddress,
                            Build.MODEL,
                            updateVersion,
                            "Android " + androidVersion);
                    intent.putExtra(Intent.EXTRA_EMAIL, tos);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // Attaches the zip written by compressLogToZip, which writes to the same
                    // AnyMail/log.zip path under the sdcard path.
                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(new File(app.getSdcardPath() + File.separator + "AnyMail/log.zip")));
                    intent.setType("*/*");
                    startActivity(Intent.createChooser(intent, getActivity().getString(R.string.sending_for_send_log)));
                    return 0;
                } else {
                    return -1;
                }
            }

            // Returns the given recipient when it is not empty. Otherwise it returns
            // defaultMailAddress, after overwriting it with AnyMailApplication.getLoginPassword()
            // when that is not empty; the overwrite persists for later calls.
            private String checkMailAddress(String emailReportTo) {
                if (TextUtils.isEmpty(emailReportTo)) {
                    L.logWithLevel(1, "UI_SETTINGSReadMailFragment -> checkMailAddress mail Adress is null!");
                    String userMailAddress = AnyMailApplication.getLoginPassword();
                    if (!TextUtils.isEmpty(userMailAddress)) {
                        defaultMailAddress = userMailAddress;
                    }
                    return defaultMailAddress;
                } else {
                    return emailReportTo;
                }
            }

            // Zips the AnyMail/log folder under the sdcard path into AnyMail/log.zip beside it,
            // and returns ZipCompressor's result.
            private boolean compressLogToZip() {
                String sdcardFilePath = app.getSdcardPath() + File.separator + "AnyMail" + File.separator;
                String zipFilePath = sdcardFilePath + "log.zip";
                ZipCompressor zc = new ZipCompressor(zipFilePath);
                boolean result = zc.tryCompress(sdcardFilePath + "log" + File.separator);
                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> compressLogToZip() return " + result);
                return result;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String strUrl) {
                if (!TextUtils.isEmpty(strUrl)) {
                    if (strUrl.startsWith("file:///")) {
                        // "file:///android_asset/www/html/mail/mailcontent.html"/"file:///" 长度为8
                        if (strUrl.length() > 7) {
                            String compressedFilePath = strUrl.substring(7);
                            int extIndex = compressedFilePath.lastIndexOf(".");
                            String compressedExtName = compressedFilePath.substring(extIndex + 1);
                            String sourceFilePath = compressedFilePath;
                            // The compressed copy inserts "-back" before the last extension. For
                            // example, "/sd/a.png" maps to "/sd/a-back.png", which is where
                            // CompressThread writes.
                            compressedFilePath = compressedFilePath.substring(0, extIndex)
                                    + "-back." + compressedExtName;
                            SvnFile file = new SvnFile(compressedFilePath);
                            L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressedPath = "
                                    + compressedFilePath);
                            if (file.exists()) {
                                long fileSize = file.length();
                                L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file exist fileSize = "
                                        + fileSize);

                                // A compressed copy with content is served as it is. An empty copy
                                // (0 bytes) is treated as missing, and the source file is used
                                // instead.
                                if (fileSize > 0) {
                                    WebResourceResponse webResponse = getBackFileResource(file);
                                    if (webResponse != null) {
                                        return webResponse;
                                    } else {
                                        L.infoWithTag("BitmapCompress",
                                                "ReadMailFragment -> shouldInterceptRequest back file webResponse is null");
                                        return super.shouldInterceptRequest(view, strUrl);
                                    }

                                } else {
                                    L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file exist but fileSize is less than 1");
                                    // The copy's path is passed along, so a compression started
                                    // from the source writes the next "-back" file there.
                                    WebResourceResponse webResponse = getSourceFileResource(sourceFilePath, compressedFilePath);
                                    if (webResponse != null) {
                                        return webResponse;
                                    } else {
                                        return super.shouldInterceptRequest(view, strUrl);
                                    }
                                }
                            } else {
                                L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest compressed file not exist");
                                WebResourceResponse webResponse = getSourceFileResource(sourceFilePath, compressedFilePath);
                                if (webResponse != null) {
                                    return webResponse;
                                } else {
                                    return super.shouldInterceptRequest(view, strUrl);
                                }
                            }
                        } else {
                            L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator length is less than 7");
                            return super.shouldInterceptRequest(view, strUrl);
                        }
                    } else {
                        L.infoWithTag("BitmapCompress",
                                "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator is not start with 'file:///'");
                        return super.shouldInterceptRequest(view, strUrl);
                    }
                } else {
                    L.infoWithTag("BitmapCompress", "ReadMailFragment -> shouldInterceptRequest Uniform Resoure Locator is null.");
                }
                return super.shouldInterceptRequest(view, strUrl);
            }

            @Override
            public void onPageStarted(WebView view, String strUrl, Bitmap favicon) {
                // JavaScript is off and network images are blocked while a page loads.
                // onPageFinished unblocks images and turns script on only to inject the load-more
                // area.
                view.getSettings().setJavaScriptEnabled(false);
                view.getSettings().setBlockNetworkImage(true);
                super.onPageStarted(view, strUrl, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String strUrl) {
                super.onPageFinished(view, strUrl);

                view.getSettings().setBlockNetworkImage(false);
                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished start isEasProtocol = " + isEasProtocol);
                if (isEasProtocol) {
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished easProtocolNeedLoadMore: " + downloadChoice);

                    // EAS: the area is appended only when the detail says the MIME content is
                    // still to be loaded and this page came from showMailContent. Clearing
                    // contentLoaded keeps a reload from adding a second area.
                    if (downloadChoice != null && "1".equals(downloadChoice) && contentLoaded) {
                        contentLoaded = false;

                        StringBuffer stringBuffer = new StringBuffer("");
                        // 添加“加载更多”点击文本
                        stringBuffer.append("<div style=" + "'width: 100%;height:100px !important;border-top: 3px dashed #DDD;"
                                + "margin-top:20px;font-size: 14px;z-index:10;position:absolute;left:0px;"
                                + "right:0px;text-align: center;' ><p style='margin-top:1em !important;"
                                + "margin-bottom:1em !important;margin-left:10px;'>");
                        stringBuffer.append(getString(R.string.mail_content_load_text));
                        stringBuffer.append("</p>");
                        stringBuffer.append("<img id='moreMailContentId' src='file:///android_asset/www/process.gif' "
                                + "style='line-height:30px;height:28px;margin-top:20px;vertical-align:middle;display:none'>");
                        // When tapped, the link shows the spinner image, hides itself and
                        // navigates to loadMIMEMailContent, which shouldOverrideUrlLoading turns
                        // into a forced full detail load.
                        stringBuffer.append("<a id='downloadLable' style='padding: 5px 15px 5px 15px;color: #157EFB;text-decoration:none;'"
                                + " onclick=document.getElementById('moreMailContentId').style.display='';document.getElementById('downloadLable').style.display='none';"
                                + "window.location='http://svnlocal/nativeMail/loadMIMEMailContent';>");
                        stringBuffer.append(getString(R.string.mail_content_load_more));
                        stringBuffer.append("</a></div>");

                        String loadMoreAreaContent = stringBuffer.toString();

                        // Script is turned on only so the injection below can run. showMailContent
                        // and onPageStarted turn it off again for the next page.
                        mailWebView.getSettings().setJavaScriptEnabled(true);

                        // The markup is placed inside double quotes in a javascript: URL, which is
                        // why it uses only single quotes.
                        view.loadUrl("javascript:var mydiv = document.createElement('span');" + "mydiv.innerHTML=\"" + loadMoreAreaContent
                                + "\";" + "document.body.appendChild(mydiv);");

                    }
                } else {

                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished imapProtocolNeedLoadMore: " + completeState);
                    // Non-EAS: only a partly downloaded mail ("0") with a detail present gets the
                    // continue-download area.
                    if (completeState != null && "0".equals(completeState) && mailDetail != null) {
                        contentLoaded = false;

                        StringBuffer stringBuffer = new StringBuffer("");

                        // Without a remaining size the area is not shown, and the method returns
                        // before the final log.
                        if (TextUtils.isEmpty(mailDetail.getLeftSize())) {
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished mailDetailBD.getLeftSize is null or empty");
                            return;
                        }

                        long leftSize = Long.parseLong(mailDetail.getLeftSize());

                        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished leftSize = " + leftSize);

                        // 添加“继续下载”按钮
                        stringBuffer.append("<span style='width:100%;height:100px !important;"
                                + "border-top:3px dashed #DDD;margin-top:20px !important;"
                                + "font-size: 14px;z-index:10;position:absolute;left:0px;" + "right:0px;' ><p style='margin-top:1em !important;"
                                + "margin-bottom:1em !important;margin-left:10px'>");
                        stringBuffer.append(getString(R.string.mail_content_partially_download));
                        stringBuffer.append("</p>");
                        // Tapping the box shows the spinner and navigates to readMoreMailContent,
                        // which reloads the rest of the mail.
                        stringBuffer.append("<div id='downloadLable' style='border:1px solid #BFC2C5;background-color:#EFF2F7;"
                                + "margin-left:20px;margin-right:50px;width:220px;" + "line-height:20px;padding:5px 30px 5px 15px;"
                                + "border-radius:8px;text-decoration:none;'  onclick=document.getElementById('floatingBarsG')." + "style.display='';window.location='http://svnlocal/" + "nativeMail/readMoreMailContent';>");

                        // Twelve blocks make up the spinner, styled by
                        // MAIL_CONTENT_LEFT_AREA_STYLE_CSS appended below. hideLoadingIndicator
                        // hides it again after a failed load.
                        stringBuffer.append("<a id='floatingBarsG' style='display:none;'>");
                        stringBuffer.append("<div class='blockG' id='rotateG_01'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_02'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_03'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_04'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_05'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_06'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_07'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_08'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_09'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_10'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_11'></div>");
                        stringBuffer.append("<div class='blockG' id='rotateG_12'></div>");

                        stringBuffer.append("</a><a style='margin-left:30px;'>");
                        stringBuffer.append(getString(R.string.mail_content_continue_download));
                        stringBuffer.append(" ");
                        // The remaining size is formatted for display next to the continue text.
                        stringBuffer.append(FileSizeSwitch.getInstance().formatSize(leftSize, true));
                        stringBuffer.append("</a>");

                        stringBuffer.append("</div></span>");
                        stringBuffer.append(Constant.MAIL_CONTENT_LEFT_AREA_STYLE_CSS);
                        String loadMoreAreaContent = stringBuffer.toString();

                        mailWebView.getSettings().setJavaScriptEnabled(true);
                        // The span is appended only if no downloadLable element exists yet, so a
                        // page that already has the area does not get a second one.
                        view.loadUrl("javascript:var mydiv = document.createElement('span');" + "mydiv.innerHTML=\"" + loadMoreAreaContent
                                + "\";if(!document.getElementById('downloadLable')){document.body.appendChild(mydiv);}");
                    }
                }

                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> onPageFinished end");
            }

        });

        // Drafts and outbox mails get no body touch listener, so double-tap full screen does not
        // apply to them; a tap opens them for editing instead.
        if (!folderId.equals(MailMainFragment.getDraftFolderId()) && !folderId.equals(MailMainFragment.getOutboxFolderId())) {

            mailWebView.setOnTouchListener(new View.OnTouchListener() {

                // A copy of the previous ACTION_UP, used to measure time and distance to the next
                // ACTION_DOWN.
                private MotionEvent lastDownEvent;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody ACTION_DOWN");
                            // Compares this DOWN with the previous UP to detect a double tap.
                            updateDoubleClickState(lastDownEvent, event);
                            break;
                        case MotionEvent.ACTION_UP:
                            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody ACTION_UP isFullScreen = " + fullScreen);
                            if (isDoubleClick) {
                                L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mailBody doubleClick");
                                // The second tap of a double tap flips full screen: visible bars
                                // are hidden, and hidden bars are shown again.
                                boolean nextIsDetailedShown = !isDetailShown;
                                setBodyFullScreen(nextIsDetailedShown);
                                isDoubleClick = false;
                            }
                            // MotionEvent.obtain makes a copy, because the system may recycle the
                            // original event after dispatch.
                            lastDownEvent = MotionEvent.obtain(event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // 解决 WebView 与 ScrollView 事件冲突的方法之一，在触摸事件中动态更改ScrollView及其子View是否可滚动
                            if (scrollView.getScrollY() == 0 && mailWebView.getScrollY() != 0) {
                                mailWebView.requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        default:
                            break;
                    }

                    // At the top of the outer scroll view the WebView is made non-focusable.
                    // Elsewhere it may take focus in touch mode.
                    if (scrollView.getScrollY() == 0) {
                        v.setFocusable(false);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                    }

                    // Returning false leaves the WebView's own scrolling, zoom and link handling
                    // in place.
                    return false;
                }

            });
        }
    }
	private LinearLayout bottomLayout2;
	private View ccLayoutView;
	private LinearLayout toRowLayout;

	private boolean isFirstShow = true;
	private String headerTitle = "";
	/**
	 * Target folder for saved attachments, written into newPath by saveAttachmentToLocalDisk and
	 * processDownloading.
	 */
	private String defaultSavePath = "";

    /**
     * The attachment id that is downloading.
     */
	private String downloadingAttachId = "";

    /**
     * The target path of the downloaded attachment.
     */
	private String downloadedFilePath = "";

    /**
     * 回复或转发时需要下载的附件队列
     */
	public ArrayList<AttachmentBD> forwardQueue;
	/**
	 * updateDoubleClickState uses this as a toggle: it is true after a DOWN that counts as a first
	 * tap.
	 */
	private boolean isAttachmentLoading = false;

    /**
     * attachment adapter
     */
    private AttachmentAdapter attachmentAdapter;// attachment adapter

    /**
     * 待加入下载队列的附件
     */
    private AttachmentBD selectedAttachment;
    /**
     * The save notice dialog's builder, dialog and view are created once by showSaveNoticeDialog
     * and then reused.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
	private View dialogView;
	private ImageView imageView;
	private TextView selectedView = null;
	/**
	 * Set to isPhone() in onCreate. buildHideContactText uses the full screen width when it is
	 * true.
	 */
	private boolean htmlMode = false;
	private ReadCapsuleContainer fromCapsules, toCapsules;
	
	/**
	 * down is the previous ACTION_UP copy and up is the current ACTION_DOWN. The toggle flips on
	 * each DOWN. If the toggle turns false and the pair is a double tap, isDoubleClick is set;
	 * otherwise the toggle goes back to true, so this DOWN becomes a new first tap. For example,
	 * taps 150 ms and 20 px apart form a double tap.
	 */
	private void updateDoubleClickState(MotionEvent down, MotionEvent up) {
		isAttachmentLoading = !isAttachmentLoading;
		L.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> isFirstDown " + isAttachmentLoading);
		if (isAttachmentLoading) {
			isDoubleClick = false;
		} else {
			if (down == null || !isDoubleTap(down, up)) {
				L.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> set double false and firstDown true");
				isAttachmentLoading = true;
				isDoubleClick = false;
			} else {
				L.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> set double true");
				isDoubleClick = true;
			}
		}
	}

	/**
	 * A double tap needs the second event at most 200 ms after the first and a squared distance
	 * under 10000 (100 px). For example, offsets 60 and 70 give 3600 + 4900 = 8500, which passes,
	 * while 80 and 80 give 12800, which fails. Coordinates are cut to int before subtracting.
	 */
	private boolean isDoubleTap(MotionEvent down, MotionEvent up) {

		boolean isDouble = false;
		long downTime = down.getEventTime();
		long upTime = up.getEventTime();
		if (upTime - downTime <= 200) {
			int deltaX = (int) down.getX() - (int) up.getX();
			int deltaY = (int) down.getY() - (int) up.getY();
			if (((deltaX * deltaX) + (deltaY * deltaY)) < 10000) {

				isDouble = true;
			} else {
				isDouble = false;
			}

		} else {

			isDouble = false;
		}

		return isDouble;
	}

	/**
	 * when click on the mail body, if the is full is true, then set full
	 * screen, or else exit full screen
	 */
	private void setBodyFullScreen(boolean isFull) {

		L.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> setMailBodyFullScreen isFull = "
						+ isFull);
		L
				.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> setMailBodyFullScreen isShowAttachment = "
								+ gridVisible);
		// The head, shadow, title bar and (on phones) the bottom bar are hidden in full screen and
		// shown otherwise.
		setBottomBarVisibility(isFull ? View.GONE : View.VISIBLE);

		isDetailShown = isFull;
		// New params are built on every call. Margins are 0 in full screen; otherwise the content
		// sits below the title bar and, on phones, above the bottom bar.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (isFull) {

			if (gridVisible) {

				attachmentGrid.setVisibility(View.GONE);
				attachmentDivider.setVisibility(View.GONE);
			}

			params.topMargin = 0;
			params.bottomMargin = 0;
			mailLayout.setLayoutParams(params);

		} else {

			if (gridVisible) {

				attachmentGrid.setVisibility(View.VISIBLE);
				attachmentDivider.setVisibility(View.VISIBLE);
			}

			params.topMargin = titleBarView.getMeasuredHeight();
			
			if(MailMainActivity.isPhone()){
				
				params.bottomMargin = bottomLayout2.getMeasuredHeight();
			}
			
			mailLayout.setLayoutParams(params);
		}

		// Each switch returns the page to the top.
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Applies one visibility to the content head, shadow and title bar, and on phones to the
	 * bottom bar as well.
	 */
	private void setBottomBarVisibility(int visibility) {

		contentHeadLayout.setVisibility(visibility);
		shadowView.setVisibility(visibility);
		titleBarView.setVisibility(visibility);
		
		if(MailMainActivity.isPhone()){
			
			bottomLayout2.setVisibility(visibility);
		}
	}

	/**
	 * Shows the save notice, building it only on first use. Its confirm button starts the save,
	 * and if the checkbox is ticked it stores showPathFlag "1", so saveAttachmentToLocalDisk skips
	 * this dialog from then on.
	 */
	private void showSaveNoticeDialog(String dialogContent) {

		String textContent = getActivity().getResources().getString(
				R.string.attachment_save_notice_content);
		// If any of the three pieces is missing, all are rebuilt together with the confirm
		// listener.
		if (dialogBuilder == null || dialog == null || dialogView == null) {
			dialogView = LayoutInflater.from(getActivity()).inflate(
					R.layout.attachment_save_notice, null);

			dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setView(dialogView);
			dialog = dialogBuilder.create();

			Button affirmBtn = (Button) dialogView.findViewById(R.id.rightBtn);
			final CheckBox customImg = (CheckBox) dialogView
					.findViewById(R.id.dialog_context_checkbox);

			affirmBtn.setText(getActivity().getResources().getString(
					R.string.affirm));
			customImg.setText(getActivity().getResources().getString(
					R.string.no_notice));
			affirmBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						    // Nothing is stored when the box is unticked, so the notice appears
						    // again next time.
						    if (customImg.isChecked())
						    {
						    	//do not notice next
						    	app.getJniBridge().saveValue("showPathFlag", "1");
						    }
							dialog.dismiss();

							processDownloadedOrNot(false);

						}
					});

			dialog.setCanceledOnTouchOutside(true);

		}

		if (selectedView == null)
		    selectedView = (TextView) dialogView.findViewById(R.id.dialog_content_text);
		selectedView.setText(textContent);

		// The dialog is centred by writing its window attributes before show.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		dialog.getWindow().setAttributes(params);

		dialog.show();

		// The width is set after show, from the card width for the shorter screen side, so it fits
		// in either orientation. For example, 1080×1920 uses 1080.
		dialog.getWindow().setLayout(
				toastWidget
						.getCardWidth(MailMainActivity.getSCREEN_WIDTH() > MailMainActivity
								.getSCREEN_HEIGHT() ? MailMainActivity
								.getSCREEN_HEIGHT() : MailMainActivity
								.getSCREEN_WIDTH()),
				WindowManager.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Handles a tap on an attachment that is downloading ("2") or paused ("3"). A downloading item
	 * is cancelled if it is the queue head, or dropped from the queue if it is only waiting. A
	 * paused item is queued again, provided the permission code allows the operation recorded on
	 * it.
	 */
	private void processDownloading(String attachId, String currentStatus,
			int operation) {

		L.infoWithTag("Attachment", "ReadMailFragment -> "
				+ "processDownloading current status:" + currentStatus
				+ ", operation:" + operation);

		if (currentStatus.equals("2")) { //the current status is downloading

			// With an empty queue a tap on a downloading item does nothing.
			if (attachmentDownloadQueue.size() >= 1) {
				
				//cancel the attachment downloading process
				if (!attachId.equals(attachmentDownloadQueue.get(0)
						.getAttachID())) {

					L
							.infoWithTag("Attachment",
									"ReadMailFragment -> processDownloading current attachment is not downloading");

					// isSyncEnabled decides whether partial bytes are kept. With it, a partly
					// downloaded item becomes paused ("3"); otherwise, or with an unreadable size,
					// it goes back to not downloaded ("0").
					if (MailMainFragment.isSyncEnabled())
					{
						long currentSize = 0;
						try
						{
							currentSize = Long.parseLong(selectedAttachment.getCurrentSize());
						}
						catch(NumberFormatException e)
						{
							L.logWithLevel(1, 
									"ReadMailFragment -> processDownloading throws NumberFormatException");
							currentSize = 0;
						}
						if (currentSize > 0)
							selectedAttachment.setStatus("3");
						else
							selectedAttachment.setStatus("0"); 
					}
					else
						selectedAttachment.setStatus("0");

					// to remove the attachment from queue.
					for(Iterator<AttachmentBD> it = attachmentDownloadQueue.iterator(); it.hasNext(); )
					{
						AttachmentBD att = it.next();
						if(attachId.equals(att.getAttachID()))
						{
							it.remove();
							break;
						}
					}
					attachmentAdapter.notifyDataSetChanged();
				} else {

					L.infoWithTag("Attachment",
							"ReadMailFragment -> processDownloading current attachment is downloading");

					// Cancelling the head makes onCancelDownload update its status and decide what
					// runs next.
					MailBSImpl.getInstance().cancelDownload(attachId, this,
							true);
				}

			}
		} else {

			final String savePath = selectedAttachment.getAsSavePath();
			L.infoWithTag("AttachSaveAs", "ReadMailFragment -> "
					+ "processDownloading asSavePath = " + savePath);

			// Without a save-as path, the attachment's recorded operation decides which permission
			// the resume needs.
			if (TextUtils.isEmpty(savePath)) {

				String attachOper = selectedAttachment.getOperation();
				L.infoWithTag("AttachSaveAs", "ReadMailFragment -> "
						+ "processDownloading attachOper = " + attachOper);
				if (TextUtils.isEmpty(attachOper)) {

					// 2 and 3 are the permission codes that allow opening (see
					// getAttachmentPermission). An attachment with no operation resumes as an open
					// ("0").
					if (operation == 2 || operation == 3) {
						
						selectedAttachment.setStatus("2");
						selectedAttachment.setOperation("0");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_open_authority_disable, 0);
					}
				} else if (attachOper.equals("0")) {

					if (operation == 2 || operation == 3) {
						
						selectedAttachment.setStatus("2");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_open_authority_disable, 0);
					}

				} else {

					// Any operation other than empty or "0" needs save permission (1 or 3).
					if (operation == 1 || operation == 3) {

						selectedAttachment.setStatus("2");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_save_authority_disable, 0);
					}
				}

			} else {

				// A save-as path means the paused download was a save, so it resumes into
				// defaultSavePath under the file's own name with operation "2".
				if (operation == 1 || operation == 3) {

					selectedAttachment.setStatus("2");
					selectedAttachment.setNewPath(defaultSavePath);
					selectedAttachment.setNewFileName(selectedAttachment
							.getFileName());
					selectedAttachment.setOperation("2");
					enqueueAttachment();
				} else {

					toastWidget.showToastResource(
							R.string.attachment_save_authority_disable, 0);
				}
			}

		}
	}

	/**
	 * @param isOpen, true for open attachment false for save attachment
	 */
	private void processDownloadedOrNot(boolean isOpen)
	{
		// isOpen true sets operation "0" (open) and false sets "2" (save). Items that are not yet
		// downloaded are set to "2" and queued.
		final String currentStatus = selectedAttachment.getStatus();

		if (isOpen) {

			selectedAttachment.setOperation("0"); // open
			if (currentStatus.equals("1")) {// has been downloaded.

				L
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot open attachment current status downloaded.");

				// to add it into the downloadQueue.
				enqueueAttachment();
			} else {// not downloaded.

				L
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot open attachment current status not download.");
				// Status "2" is set before queueing, so the grid shows the item downloading
				// straight away.
				selectedAttachment.setStatus("2");

				attachmentAdapter.notifyDataSetChanged();

				// to add it into the downloadQueue.
				enqueueAttachment();
			}
		} else {

			selectedAttachment.setOperation("2"); // save as
			if (currentStatus.equals("1")) {// has been downloaded.

				L
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot save attachment current status downloaded.");
				// The id and target are recorded so showSaveResultToast can match the result. The
				// file is requested again with the new path, outside the queue.
				downloadingAttachId = selectedAttachment.getAttachID();
				downloadedFilePath = selectedAttachment.getNewPath();

				MailBSImpl
						.getInstance()
						.getAttachment(
								accountId,
								currentMailUid,
								selectedAttachment.getFileName(),
								selectedAttachment.getAttachID(),
								selectedAttachment.getFileName(),
								selectedAttachment.getNewPath(),
								this, 1008);
			} else {// not downloaded.

				L
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot save attachment current status not download.");
				selectedAttachment.setStatus("2");
				attachmentAdapter.notifyDataSetChanged();

				// to add it into the downloadQueue.
				enqueueAttachment();
			}
		}
	}
	
	/**
	 * @brief refill capsule containers(for from/to/cc row)
	 */
	private void refillCapsuleContainers()
	{
		//remove old capsules
		fromContainer.removeAllViews();
		toCapsuleLayout.removeAllViews();
		ccContainer.removeAllViews();
		
		// The From row is filled only when the sender has a display name.
		if ((mailListItem.getFrom() != null) && (!TextUtils.isEmpty(mailListItem.getFrom().getDisplayName())))
		{
			ArrayList<PersonBD> personList = new ArrayList<PersonBD>();
			personList.add(mailListItem.getFrom());
	        fromCapsules = new ReadCapsuleContainer(getActivity(), personList);
	        fromContainer.addView(fromCapsules);		
		}
		
		if (mailListItem.getTo() != null)
		{
			List<PersonBD> toList = mailListItem.getTo().getList();
	        // Only an ArrayList can be handed to ReadCapsuleContainer. Any other List type leaves
	        // the row empty.
	        if (toList instanceof ArrayList)
	        {
	        	toCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>) toList);
				toCapsuleLayout.addView(toCapsules);
	        }
		}
		
		if (mailListItem.getCc() != null)
		{
			List<PersonBD> ccList = mailListItem.getCc().getList();
	        if (ccList instanceof ArrayList)
	        {
	        	ccCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>) ccList);
				ccContainer.addView(ccCapsules);
	        }
		}		
	}

	/**
	 * @brief open the draft mail to write
	 */
	private void openWriteMail() {
		
		L.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> draftToWrite start.");
		Intent intent1 = new Intent(getActivity(), WriteMailActivity.class);
		// from 1, together with the position, folder and list item, opens the mail in the write
		// screen for editing.
		intent1.putExtra("from", 1);
		intent1.putExtra("position", mailPosition);
		intent1.putExtra("folderPath", folderId);
		intent1.putExtra("mailDetail", mailListItem);
		startActivity(intent1);
		getActivity().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
		L.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> draftToWrite end.");
	}
	
	/**
	 * back to the mail box mail list
	 */
	public void handleBackKey() {
		
		L.logTagged("UI_MAIL_WR",
				"ReadMailFragment -> back.");

		// clear the webview cache
		mailWebView.clearCache(true);

		// The soft keyboard is hidden first whenever some view has focus.
		if (getActivity().getCurrentFocus() != null) {
			
			((InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		// Only phones leave the screen on back. On tablets the reader stays in its pane.
		if(MailMainActivity.isPhone()){
			
			if (forwardQueue != null && forwardQueue.size() > 0) {

				L
						.infoWithTag("UI_MAIL_WR",
								"ReadMailFragment -> back "
										+ "replyForwardQueue size = "
										+ forwardQueue.size());
				// While reply or forward downloads are queued, back cancels the current one
				// instead of leaving.
				cancelReplyOrForwardAttachmentDownload(false);

			} else {

				L
						.infoWithTag("UI_MAIL_WR",
								"ReadMailFragment -> back current replyForwardQueue is null or size is 0");
				MailMainFragment.setMailListLocked(false);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}
	}

	/**
	 * show the mail detail that is sent from
	 */
	private void showHideView(boolean showCC) {

		// Expands the header: the To row, Cc row and dividers are shown, the summary line is
		// hidden and the button text becomes "hide". showCC is not read.
		hideDetailText.setText(getString(R.string.hide));
		toRowLayout.setVisibility(View.VISIBLE);
		ccDivider.setVisibility(View.VISIBLE);
		ccLayout.setVisibility(View.VISIBLE);
		ccLayoutView.setVisibility(View.VISIBLE);
		toCcSummaryLayout.setVisibility(View.GONE);
		
			// Lists are refreshed only when a detail is loaded and To and Cc count more than 10
			// addresses. For example, 6 + 5 = 11 continues while 6 + 4 returns.
			int limitSize = mailListItem.getTo().getMailAddrListNum() + mailListItem.getCc().getMailAddrListNum();
			if (mailDetail == null || limitSize <= 10) {
				return;
			}
			// When a list holds fewer entries than its count, the full list is fetched with
			// checkDb "1", which loadMailAddressList never skips. The capsules are then rebuilt
			// from the new lists.
			if (mailListItem.getTo().getList().size() < mailListItem.getTo().getMailAddrListNum() 
					|| mailListItem.getCc().getList().size() < mailListItem.getCc().getMailAddrListNum()) {
				this.loadMailAddressList("1");
			}
			if (mailListItem.getTo() != null) {
				toCapsuleLayout.removeAllViews();
		        List<PersonBD> toList = mailListItem.getTo().getList();
		        if (toList instanceof ArrayList)
		        {
					toCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>)toList);
					toCapsuleLayout.addView(toCapsules);
		        }
			}
			
			if (mailListItem.getCc() != null) {
				ccContainer.removeAllViews();
		        List<PersonBD> ccList = mailListItem.getCc().getList();
		        if (ccList instanceof ArrayList)
		        {
		        	ccCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>)ccList);
		        	ccContainer.addView(ccCapsules);
		        }
			}
	}

	/**
	 * collapse the to/cc rows into one summary line
	 */
	private void showFullDetail(boolean isHtml) {

		hideDetailText.setText(getString(R.string.detail));
		toRowLayout.setVisibility(View.GONE);
		ccDivider.setVisibility(View.GONE);
		ccLayout.setVisibility(View.GONE);
		ccLayoutView.setVisibility(View.GONE);
		toCcSummaryLayout.setVisibility(View.VISIBLE);
		// true forces the summary to be rebuilt. false reuses the cached headerTitle and builds it
		// only when it is empty.
		if (isHtml) {
			headerTitle = buildHideContactText(htmlMode);
			if (TextUtils.isEmpty(headerTitle)) {
				toCcSummaryText.setText("");
			} else {
				toCcSummaryText.setText(headerTitle);
			}
			return;
		}

		if (TextUtils.isEmpty(headerTitle)) {
			headerTitle = buildHideContactText(htmlMode);
			if (TextUtils.isEmpty(headerTitle)) {
				toCcSummaryText.setText("");
			} else {
				toCcSummaryText.setText(headerTitle);
			}
		} else {
			toCcSummaryText.setText(headerTitle);
		}
	}

	/**
	 * Builds the one-line To/Cc summary: names in order, separated by commas, until a name plus a
	 * " N<more>" tail would be wider than viewLen. The names that do not fit are counted in the
	 * tail. It also enables the detail button only when the lists hold every address.
	 */
	private String buildHideContactText(boolean isHtml) {
		
		String extraString = getString(R.string.mail_hide_leftcount);
		StringBuffer surplusText = new StringBuffer();

		// Available width is the screen width minus the padding and summary label. For example, if
		// CCTVLen is 200: in portrait at 1080 px wide, viewLen = 880; in landscape at 1920 px wide
		// outside HTML mode, viewLen = 1920*2/3-200 = 1080.
		toCcSummaryLabel.measure(0, 0);
		int extraTextLen = toCcSummaryLabel.getMeasuredWidth()
				+ getResources().getDimensionPixelSize(
						R.dimen.read_mail_to_cc_right)
				+ getResources().getDimensionPixelSize(
						R.dimen.readMail_title_to_cc_left);
		int CCTVLen = getResources().getDimensionPixelSize(
				R.dimen.form_label_margin_r)
				+ extraTextLen;

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int viewLen = dm.widthPixels - CCTVLen;
		if (!isHtml) {

			if (dm.widthPixels > dm.heightPixels) {
				viewLen = dm.widthPixels * 2 / 3 - CCTVLen;
			}
		}
		List<PersonBD> sList = null;
		List<PersonBD> cList = null;
		// The detail's lists are used when the detail belongs to the current mail, otherwise the
		// list item's. The total count always comes from the list item.
		if (mailDetail != null && currentMailUid.equals(mailDetail.getUid())) {
			sList = mailDetail.getTo().getList();
			cList = mailDetail.getCc().getList();
		} else {
			sList = mailListItem.getTo().getList();
			cList = mailListItem.getCc().getList();
		}

		int fullSize = mailListItem.getTo().getMailAddrListNum() + mailListItem.getCc().getMailAddrListNum();

		int position = 0;
		int sSize = 0; //To's list
		if (sList != null) {
			sSize = sList.size();
		}

		int cSize = 0; //CC's list
		if (cList != null) {
			cSize = cList.size();
		}
		
		boolean isOver = false;
		// fill the to's name
		if (sSize > 0) {
			for (int i = 0; i < sSize; i++) {
				if (i != 0) {
					surplusText.append(",");
				} else {
					surplusText.append(" ");
				}
				
				final String changedSurplusText = sList.get(i).getDisplayName();
				surplusText.append(changedSurplusText);
				
				// The test text includes a worst-case tail: after name i, fullSize - i - 1
				// addresses remain. For example, with fullSize 5 and i = 1 the text tested is "
				// A,B 3<more>".
				String test = surplusText.toString() + " " + (fullSize - i - 1 ) + extraString;
				if (measureTextWidth(test) > viewLen) {
					isOver = true;
					// On overflow, the last name and the separator before it are removed, and the
					// tail also counts that name. With fullSize 5 and i = 1 the summary becomes "
					// A 4<more>".
					surplusText.delete(surplusText.length() - changedSurplusText.length() - 1, surplusText.length()); //delete the last name and ";"
					surplusText.append(" " + (fullSize - i) + extraString); //append the hide text.
					break;
				}
				position++;
			}
		}

		// fill the cc's name
		if (!isOver && cSize > 0) {
			// Cc names continue after the To names. The leading space is used only when there were
			// no To names.
			for (int i = 0; i < cSize; i++) {
				
				if (sSize == 0 && i == 0) {
					surplusText.append(" ");
				} else {
					surplusText.append(",");
				}
				
				final String changedSurplusText = cList.get(i).getDisplayName();
				surplusText.append(changedSurplusText);

				// The remaining count also subtracts the To names already shown: fullSize - sSize
				// - i - 1.
				String test = surplusText.toString() + " " + (fullSize - i - 1 - sSize) + extraString;
				if (measureTextWidth(test) > viewLen) {
					isOver = true;
					surplusText.delete(surplusText.length() - changedSurplusText.length() - 1, surplusText.length());
					surplusText.append(" " + (fullSize - i - sSize) + extraString);
					break;
				}
				position++;
			}
		}

		if (sList != null && cList != null) {
			
			// When the lists hold fewer addresses than fullSize, a tail for the missing ones is
			// added unless one was already added, and the detail button is disabled. For example,
			// 3 of 8 addresses that all fit give " A,B,C 5<more>".
			if (sList.size() + cList.size() != fullSize) {
				
				L.logTagged("UI_MAIL_WR",
						"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:false");
				if (!isOver) {
					surplusText.append(" " + (fullSize - (position)) + extraString);
				}
				hideDetailText.setEnabled(false);
			}else {
				L.logTagged("UI_MAIL_WR",
						"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:true");
				hideDetailText.setEnabled(true);
			}
		} else {
			L.logTagged("UI_MAIL_WR",
					"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:true");
			hideDetailText.setEnabled(true);
		}

		return surplusText.toString();
	}

	public int measureTextWidth(String str) {

		// This measures the bounds of the drawn text with the paint of toCcSummaryText, so the summary is
		// fitted to that view's font.
		Rect bounds = new Rect();
		Paint p = toCcSummaryText.getPaint();
		p.getTextBounds(str, 0, str.length(), bounds);
		// This is the width of the drawn bounds, which can differ slightly from the advance width
		// that measureText returns.
		return bounds.width();
	}
	
	/**
	 * Cancels pending downloads, then opens FolderManageFragment in move mode with this mail's id,
	 * folder and position. Phones add it over the reader. Tablets use the left pane in landscape
	 * and the drawer in portrait, and both block this screen with the overlay.
	 */
	private void startMoveMail() {
	    L.logTagged("UI_MAIL_WR","ReadMailFragment -> move Mail.");
	    clearAttachmentQueue(false, 0);

	    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
	    FolderManageFragment folderManageFragment = new FolderManageFragment();

	    Bundle bundle = new Bundle();

	    bundle.putString("folderManageFrom", "moveMail");
		bundle.putString("srcFolderPath", folderId);
		bundle.putInt("selectedMailPosition", mailPosition);
		bundle.putString("whichFragment", "ReadMailFragmentTag");
		bundle.putStringArrayList("mailIds", mailIds);
		folderManageFragment.setArguments(bundle);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		// Adding it to the back stack lets back return to the reader.
		transaction.addToBackStack("ReadMailFragment");
		
		if(MailMainActivity.isPhone() || MailMainActivity.isLandscapeMode()){
			
			if(MailMainActivity.isPhone()){
				
				transaction.add(R.id.read_mail_fragment_container, folderManageFragment, "FolderManageFragmentTag").commit();	
				
			}else{
				
				transaction.add(R.id.mail_fragment_main_left, folderManageFragment, "FolderManageFragmentTag").commit();
				setUnusableBgVisible(View.VISIBLE);
			}
			
		}else{
			
			transaction.add(R.id.mail_fragment_drawer, folderManageFragment, "FolderManageFragmentTag").commit();
			((MailMainActivity)getActivity()).controlDrawer("open");
			setUnusableBgVisible(View.VISIBLE);
		}
	}

    /**
     * 显示邮件已标记状态
     */
    private ImageView flaggedStarIcon;

    private View scheduleStartLayout;

    private LinearLayout headerLayout;

    /**
     * 当前是否可以打开附件
     */
    private boolean resumed = true;

    private Button acceptButton2;

    private LinearLayout.LayoutParams contentLayoutParams;

    private int addressListType;

    /**
     * 保存的Action
     */
    private int fromAction = 6;

    private String replyStatus = "";

    /**
     * 回复或转发时是否取消了队首附件的下载
     */
    private boolean isForwarded = false;

    /**
     * Holds the schedule id that showCalendarMail takes from the calendar. It is sent with the
     * calendar reply and used to delete the calendar entry after a refusal.
     */
    private String bccAddress;

    /**
     * Set by clearAttachmentQueue before a cancel: 32 when everything is being cleared, 1 when a
     * reply or forward is waiting. onCancelDownload reads it and resets it to 0.
     */
    private int attachmentLoadCount = 0;

    /**
     * Used to track.
     */
    private Map<String, String> trackerParams = new HashMap<String, String>();

    /**
     * The id of the mail whose detail failed to load.
     */
    private static String failedMailUid;

    /**
     * Written by the detail thread just before its request. refreshReadMail reports the time
     * elapsed since then.
     */
    private static long detailRequestTime = 0L;

    /**
     * Whether the complete mail is requested.
     */
    private boolean forceFullDetail = false;

    /**
     * set attachment position to remember
     * attachment index
     */
    private int attachmentPosition = 0;

    /**
     * 加载动画
     */
    private AnimationDrawable contentLoadingAnimation;

    /**
     * The index number of current request mail detail.
     */
    private static int mailDetailRequestIndex;

    /**
     * file download state
     */
    private volatile boolean fileDownloaded = true;

    /**
     * toggle mail read state
     */
    private void toggleReadFlag() {
        // Flips readFlag and updates the icon, label and subject colour at once, then sends the
        // change (1002 for read, 1001 for unread). The label always names the action the next tap
        // will perform.
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> mark Read readFlag:" + readFlag);
        // update readFlag
        if (readFlag.equals("1")) {
            // mail is read now
            // switch to unread
            readFlag = "0";
            if (MailMainActivity.isPhone()) {
                readStateIcon.setImageResource(R.drawable.mail_read);
            } else {
                readStateIcon.setImageResource(R.drawable.mail_read_pad);
            }
            readStateText.setText(R.string.mail_read);
            subjectView.setTextColor(getResources().getColor(R.color.list_item_blue));
            MailBSImpl.getInstance().markRead(accountId, mailIds,
                    readFlag, this, 1001);
            TrackerSendUtil.getInstance().sendTracker("Click markUnreadBtn", "AnyMail",
                    "Click markUnreadBtn in readMailView," + "Mark the mail unread", null);
        } else {
            // mail is unread now
            // switch to read
            readFlag = "1";
            if (MailMainActivity.isPhone()) {
                readStateIcon.setImageResource(R.drawable.mail_unread);
            } else {
                readStateIcon.setImageResource(R.drawable.mail_unread_pad);
            }
            readStateText.setText(R.string.mail_unread);
            subjectView.setTextColor(getResources().getColor(R.color.text_black));
            MailBSImpl.getInstance().markRead(accountId, mailIds,
                    readFlag, this,
                    1002);
            TrackerSendUtil.getInstance().sendTracker("Click markReadBtn in readMailView",
                    "AnyMail", "Mark the mail read", null);
        }
        // refresh mail status
        updateMailFlag("1");
    }

    /**
     * toggle mail star flag
     */
    private void toggleStarFlag() {
        // Flips starFlag and updates the icon, label and star at once, then sends the change (1004
        // for star, 1003 for unstar).
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> mark Star starFlag:" + starFlag);
        // update starFlag
        if (starFlag.equals("1")) {
            // mail is starred now
            // switch to unstarred
            starFlag = "0";
            if (MailMainActivity.isPhone()) {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add);
            } else {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add_pad);
            }
            flagMailText.setText(R.string.mail_mark);
            flaggedStarIcon.setVisibility(View.GONE);
            MailBSImpl.getInstance().markStar(accountId, mailIds,
                    starFlag, this,
                    1003);
            TrackerSendUtil.getInstance().sendTracker("Click markStarBtn", "AnyMail",
                    "Click markStarBtn in readMailView," + "Cancel the mail star", null);
        } else {
            // mail is unstarred now
            // switch to starred
            starFlag = "1";
            if (MailMainActivity.isPhone()) {
                flagMailIcon.setImageResource(R.drawable.mail_flag_cancel);
            } else {
                flagMailIcon.setImageResource(R.drawable.mail_flag_cancel_pad);
            }
            flagMailText.setText(R.string.mail_unmark);
            flaggedStarIcon.setVisibility(View.VISIBLE);
            MailBSImpl.getInstance().markStar(accountId, mailIds,
                    starFlag, this, 1004);
            TrackerSendUtil.getInstance().sendTracker("Click markStarBtn in readMailView",
                    "AnyMail", "Mark the mail star", null);
        }
        // refresh mail flag
        updateMailFlag("0");
    }

    /**
     * delete current mail
     */
    private void deleteMail() {
        // Offline accounts cannot delete. Otherwise pending downloads are cancelled first and the
        // delete goes out as 1005.
        if (MailUtil.getInstance().isOfflineProtocol(app)) {
            toastWidget.showToastResource(R.string.delete_mail_failed_dueto_offline,
                    Toast.LENGTH_SHORT);
        } else {
            L.logTagged("UI_MAIL_WR", "ReadMailFragment -> delete mail.");
            clearAttachmentQueue(true, 0);
            MailBSImpl.getInstance().deleteMail(accountId, mailIds, this, 1005);
        }
    }

    /**
     * call back after delete mail
     * 
     * @param metting
     * @param request
     */
    private void handleDeleteMailResponse(boolean metting, BasicBD request) {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> deleteMailResponse errorCode:"
                + request.getErrorCode());
        trackerParams.clear();
        trackerParams.put("ErrorCode", request.getErrorCode());
        if (request.getErrorCode().equals("0")) {
            // Success
            if (!MailMainActivity.isPhone()) {
                ((MailMainActivity) getActivity()).refreshCurrentFragment(0, -1);
            }
            // A detached fragment only updates the list.
            if (getActivity() == null) {
                updateMailFlag("3");
                return;
            }

            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager()
                    .beginTransaction();
            // A refused invitation ("1") has its calendar entry removed, keyed by bccAddress.
            // replyStatus is then cleared so this runs only once.
            if (!TextUtils.isEmpty(replyStatus) && "1".equals(replyStatus)) {
                replyStatus = "";
                CalendarContractUtil.getInstance(getActivity().getApplicationContext())
                        .deleteScheduleByUid(bccAddress);
            }

            // More than one entry before removal means another mail remains. For example, with 5
            // mails, deleting position 5 leaves 4, and the position is clamped to 4.
            if (app.getBdList().size() > 1) {
                // update mail flag
                updateMailFlag("3");
                if (app.getBdList().size() < mailPosition) {
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> mMailList size < position, to last");
                    mailPosition = app.getBdList().size();
                }
                loadCurrentMail();
            } else {
                updateMailFlag("3");
                if (MailMainActivity.isPhone()) {
                    // phone, go to list
                    MailMainFragment.setMailListLocked(false);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                } else {
                    fragmentTransaction.remove(this).commit();
                }
            }
            // Marks the folder for a refresh when the list is next shown.
            MailMainFragment.getFolderRefreshState().put(
                    MailMainFragment.initMailFragment(), true);
            TrackerSendUtil.getInstance().sendTracker("Click deleteMailBtn",
                    "AnyMail", "Delete mail success", null);
        } else {
            // Failure
            L.logWithLevel(1, "ReadMailFragment -> mail delete failure.");
            if (getActivity() == null) {
                L.logWithLevel(1, "ReadMailFragment -> deleteMailResponse getActivity() is null.");
                return;
            }
            toastWidget = new Widget(getActivity());
            // replyStatus "0" picks the accept-failed toast. Every other value picks the
            // refuse-failed toast.
            if (replyStatus.equals("0")) {
                toastWidget.showToastResource(R.string.accept_schedule_failed, Toast.LENGTH_SHORT);
            } else {
                toastWidget.showToastResource(R.string.refuse_schedule_failed, Toast.LENGTH_SHORT);
            }
            // Re-enables the calendar buttons that clickListener disabled before sending.
            acceptButton.setEnabled(true);
            refuseButton.setEnabled(true);
            TrackerSendUtil.getInstance().sendTracker("Click deleteMailBtn",
                    "AnyMail", "Delete mail failed", trackerParams);
        }
    }

    /**
     * show reply or forward popupwindown
     */
    private void replyOrForwardMail() {
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> replyOrForwardMail.");
        // if popup is null or already showing
        if (null == replyPopup || replyPopup.isShowing()) {
            dismissReplyPopup();
            return;
        } else {
            // measure(0, 0) measures unconstrained, so the offset has a height even before layout.
            popupOffsetLayout.measure(0, 0);
            if (MailMainActivity.isPhone()) {
                // On phones the popup is anchored to the bottom right, and on pads to the top
                // right, each offset by the height of the move-mail item.
                replyPopup.showAtLocation(backLayout.getRootView(), Gravity.BOTTOM
                                | Gravity.RIGHT, 0, popupOffsetLayout.getMeasuredHeight());
            } else {
                replyPopup.showAtLocation(backLayout.getRootView(),
                        Gravity.TOP | Gravity.RIGHT, 0, popupOffsetLayout.getMeasuredHeight());
            }
        }
    }

    /**
     * update navigation button
     */
    private void updateNavigationButtons() {
        // When the list has one mail, position 1 is also the last. The first branch handles that
        // case, so both directions get disabled. nextMailLayout and nextMailIcon belong to "next", and
        // previousMailLayout and previousIcon belong to "previous".
        if (mailPosition == 1) {
            // if first
            if (app.getBdList().size() > 1) {
                nextMailIcon.setImageResource(R.drawable.next);
                nextMailLayout.setEnabled(true);
                mailLayout.setEnd(false);
            } else {
                nextMailIcon.setImageResource(R.drawable.next_grey);
                nextMailLayout.setEnabled(false);
                mailLayout.setEnd(true);
            }
            previousIcon.setImageResource(R.drawable.previous_grey);
            previousMailLayout.setEnabled(false);
            mailLayout.setFirst(true);
        } else if (mailPosition == app.getBdList().size()) {
            // if last
            nextMailIcon.setImageResource(R.drawable.next_grey);
            nextMailLayout.setEnabled(false);
            mailLayout.setEnd(true);
            previousIcon.setImageResource(R.drawable.previous);
            previousMailLayout.setEnabled(true);
            mailLayout.setFirst(false);
        } else {
            // middle
            nextMailIcon.setImageResource(R.drawable.next);
            nextMailLayout.setEnabled(true);
            mailLayout.setEnd(false);
            previousIcon.setImageResource(R.drawable.previous);
            previousMailLayout.setEnabled(true);
            mailLayout.setFirst(false);
        }
    }

    /**
     * get next mail
     */
    private void getNextMail() {
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> getNextMail start.");
        // if not last
        if (mailPosition < app.getBdList().size()) {
            mailPosition++;
            loadCurrentMail();
        }
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> getNextMail end.");
    }

    /**
     * get previous mail
     */
    public void getPreviousMail() {
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> getPreviousMail start.");
        // Position 1 does nothing.
        if (mailPosition > 1) {
            // if not first
            mailPosition--;
            loadCurrentMail();
        }
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> getPreviousMail end.");
    }

    /**
     * load mail automatic download
     */
    private void loadCurrentMail() {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> gotoNext start.");
        // Also called from callbacks and swipe listeners. It does nothing once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        // Images may be served until showNormalMail starts a picture task and clears this flag.
        fileDownloaded = true;
        // Incrementing the index invalidates detail and picture results still in flight for the
        // previous mail.
        mailDetailRequestIndex++;
        forceFullDetail = false;
        // true cancels the running download and drops attachmentList.
        clearAttachmentQueue(true, 0);
        failedMailUid = "";
        currentMailUid = "";
        contentLoaded = false;
        // Each mail starts as complete (EAS "0", others "1"), so no load-more area appears until
        // the new detail says otherwise.
        if (isEasProtocol) {
            downloadChoice = "0";
        } else {
            completeState = "1";
        }
        // true drops capsules, detail, list item and uids but keeps the WebView.
        releaseResources(true);
        // get current mail position data
        mailListItem = (MailListItemBD) app.getBdList().get(mailPosition - 1);
        // An unread entry ("0") is marked read in the list fragment and on the server (1012), and
        // the list is flagged for a refresh.
        if (mailListItem.getFlag().equals(
                "0")) {
            MailMainFragment.setPendingRefresh(true);
            mailIds.clear();
            mailIds.add(mailListItem.getUid());
            MailMainFragment.changeMailFlag(mailIds, true);
            MailBSImpl.getInstance().markRead(accountId, mailIds,
                    "1", this, 1012);
        }
        Map<String, String> trackParams = new HashMap<String, String>();
        trackParams.put("GMTTime", TrackerSendUtil.getInstance().getGmtTime());
        trackParams.put("mailUid", mailListItem.getUid());
        trackParams.put("mailSubject", mailListItem.getSubject());
        TrackerSendUtil.getInstance().sendSecTracker("clickMailItem read mail", "AnyMail-SEC",
                "Get into readMailView from mailList", trackParams);
        // "0" skips the fetch when the To count is already known.
        loadMailAddressList("0");
        // refresh layout
        initData();
        loadMailDetail(currentMailUid);
        if (!MailMainActivity.isPhone()) {
            // pad, refresh second fragment
            ((MailMainActivity) getActivity())
                    .refreshCurrentFragment(1, mailPosition);
        }
        // The inbox is refetched after each mail switch.
        MailUtil.getInstance().fetchMailData(MailMainFragment.getInboxPath(), getActivity());
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> gotoNext end.");
    }

    /**
     * get mail address list
     */
    private void loadMailAddressList(String checkDb) {
        // With checkDb "0" the call is skipped once the list item knows its To count. "1" always
        // fetches, and also copies To, Cc and Bcc into the detail.
        if (mailListItem.getTo().getMailAddrListNum() != 0
                && "0".equals(checkDb)) {
            return;
        }
        // get mail address
        L.logTagged("ReadMailFragment -> ", "ReadMailFragment -> getMailAddressList.");
        // A local list that hides the field, so the field mailIds is not changed here.
        ArrayList<String> mailIds = new ArrayList<String>();
        mailIds.add(mailListItem.getUid());
        MailAddresseeListBD addresseeList = MailBSImpl.getInstance()
                .getSingleMailAddresseeList(accountId, "" + addressListType, mailIds, checkDb);
        // set addressee
        MailUtil.getInstance().applyAddresseeInfo(addresseeList, mailListItem);
        if (!"0".equals(checkDb) && null != mailDetail) {
            mailDetail.setTo(mailListItem.getTo());
            mailDetail.setBcc(mailListItem.getBcc());
            mailDetail.setCc(mailListItem.getCc());
        }
    }

    /**
     * refresh read mail content
     * 
     * @param result
     */
    private void refreshReadMail(MailDetailBD result) {
        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail start.");
        trackerParams.clear();
        trackerParams.put("errorcode", result.getErrorCode());
        trackerParams.put("getMailDetailTimeToken",String.valueOf(System.currentTimeMillis() - detailRequestTime));

        if (getActivity() == null) {
            L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail result is null");
        } else {
            String errorCode = result.getErrorCode();
            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail errorCode = " + errorCode);
            if (TextUtils.isEmpty(errorCode)) {
                L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail errorCode is null or empty string");
            } else {
                // The map is cleared again, so the trackers below carry only the error code and
                // not the elapsed time.
                trackerParams.clear();
                if (errorCode.equals("0")) {
                    // 0  request Success
                    mailWebView.setHorizontalScrollBarEnabled(true);
                    trackerParams.put("errorcode", result.getErrorCode());
                    TrackerSendUtil.getInstance().sendTracker("getMailDetail", "AnyMail",
                            "Get mailDetail success, mailId:" + result.getUid(), trackerParams);
                    if (mailListItem != null) {
                        if (result.getUid().equals(mailListItem.getUid())
                                && result.getMailDetailRequestIndex() == mailDetailRequestIndex) {
                            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail is the same email");
                            errorTextView.setVisibility(View.GONE);
                            errorHintView.setVisibility(View.GONE);
                            mailDetail = result;
                            showMailContent();
                            hideDetailText.setEnabled(true);
                        } else {
                            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail is not the same email"
                                    + " or result.getMailDetailRequestIndex = " + result.getMailDetailRequestIndex()
                                    + " currentMailDetailAndImageRequestIndex = " + mailDetailRequestIndex + " not equals");
                        }
                    } else {
                        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> mailListItemBD is null");
                    }
                } else {
                    trackerParams.put("errorcode", result.getErrorCode());
                    TrackerSendUtil.getInstance().sendTracker("getMailDetail", "AnyMail",
                            "Get mailDetail fail, mailId:" + result.getUid(), trackerParams);
                    L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail result.getUid() "
                            + " = " + result.getUid() + " mailUid = " + currentMailUid + " failMailUid = " + failedMailUid);
                    if (result.getUid().equals(currentMailUid)) {
                        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail the same email in "
                                + "error branch MailJNIBridge.onLineFlag = " + MailJNIBridge.onLineFlag);
                        // These two codes go to handleDeletedMail, which toasts and leaves the
                        // mail.
                        if ("1012".equals(errorCode)
                                || "1008".equals(errorCode)) {
                            handleDeletedMail();
                        } else {
                            adjustContentMargins();
                            mailWebView.setHorizontalScrollBarEnabled(false);
                            errorTextView.setVisibility(View.VISIBLE);
                            errorHintView.setVisibility(View.VISIBLE);
                            // set attachment icon gone
                            contentLoadingIcon.setVisibility(View.GONE);
                            contentLoadingAnimation.stop();
                            // Online, a failure is shown at once. Offline, the first failure only
                            // records failedMailUid so reloadMailDetail can retry later; a second
                            // failure for the same mail is shown. For example, A fails (A
                            // recorded), A fails again (shown), then B fails (B recorded).
                            if (MailJNIBridge.onLineFlag) {
                                showMailDetailFailure(errorCode);
                            } else {
                                if (TextUtils.isEmpty(failedMailUid)) {
                                    failedMailUid = currentMailUid;
                                } else if (failedMailUid.equals(currentMailUid)) {
                                    showMailDetailFailure(errorCode);
                                } else {
                                    L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail wait network"
                                            + " online push to get mail detail");
                                    failedMailUid = currentMailUid;
                                }
                            }
                        }
                    } else {
                        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail not the same email in error branch");
                    }
                }
            }
        }
        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail end.");
    }

    /**
     * Adjust content margins between the top layout and the subject divider
     */
    private void adjustContentMargins() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int contentLayoutTop = scheduleStartLayout.getTop();
        int contentLayoutBottom = subjectDivider.getBottom();
        int topLayoutTopMargin = 0;
        int topLayoutBottomMargin = 0;
        // Before layout the positions read 0, so a quarter of the display height is used for both
        // margins. For example, 1920 px gives 480 and 480.
        if (contentLayoutTop == 0 || contentLayoutBottom ==0) {
            topLayoutTopMargin = height / 4;
            topLayoutBottomMargin = height / 4;
        } else {
            topLayoutTopMargin = contentLayoutTop;
            // The top margin is the schedule start layout's top, and the bottom margin is half the span
            // down to the subject divider. For example, top 200 and bottom 1400 give margins of 200
            // and 600.
            topLayoutBottomMargin = (contentLayoutBottom - contentLayoutTop) / 2;
        }
        L.logWithTag(3, "UI_START", "ReadFragment position top:"
                + contentLayoutTop + ";bootom:" + contentLayoutBottom);
        int topMargin = topLayoutTopMargin;
        int bottomMargin = topLayoutBottomMargin;
        if (contentLayoutParams == null) {
            contentLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        contentLayoutParams.setMargins(0, topMargin, 0, bottomMargin);
        contentLoadingLayout.setLayoutParams(contentLayoutParams);
        contentLoadingLayout.invalidate();
    }

    /**
     * request result callback
     */
    @Override
    protected void onCallbackResult(int requestId, int resultCode, BasicBD result) {
        // The superclass runs first, then the request id picks the handling.
        super.onCallbackResult(requestId, resultCode, result);
        switch (requestId) {
            case 1001:
            case 1002:
                // On tablets (htmlMode false) the list pane is refreshed, while phones only
                // refetch the inbox.
                if (!htmlMode) {
                    mailActivity.refreshCurrentFragment(0, -1);
                }
                MailUtil.getInstance().fetchMailData(MailMainFragment.getInboxPath(), getActivity());
                break;
            case 1005:
                handleDeleteMailResponse(false, result);
                break;
            // 1008 is the request id of every getAttachment call in this class.
            case 1008:
                updateAttachmentState(result);
                break;
            case 1009:
                handleDeleteMailResponse(true, result);
                break;
            // 1024 only shows the not-online toast.
            case 1024:
                toastWidget.showToast(getString(R.string.isNotOnLine), Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the head of forwardQueue and starts the next download. When the queue is empty, it
     * closes the dialog and opens the write screen with what was downloaded.
     */
    private void continueAttachmentQueue() {
        forwardQueue.remove(0);
        if (forwardQueue.size() > 0) {
            chooseNextAttachmentDownload(2);
        } else {
            hideAttachmentDialog();
            startWriteActivity(fromAction, true);
        }
    }

    /**
     * Called after a cancelDownload. There are three cases: a reply or forward queue is running;
     * an open or save download was cancelled by clearAttachmentQueue (attachmentLoadCount set); or
     * a plain cancel, after which the new head is requested again when continueQueue is true.
     */
    public void onCancelDownload(BasicBD result, boolean continueQueue) {
        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload errorCode:"
                + result.getErrorCode());
        if (result.getErrorCode().equals("0")) {
            if (forwardQueue.size() > 0) {
                L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload cancel reply or forward attachment "
                        + "isChooseNext = " + continueQueue);
                // isForwarded marks a cancel made so the reply could take over the file. That item
                // stays at the head and is downloaded for the reply.
                if (isForwarded) {
                    isForwarded = false;
                } else {
                    // remove download item
                    forwardQueue.remove(0);
                }
                if (forwardQueue.size() > 0 && continueQueue) {
                    chooseNextAttachmentDownload(2);
                } else {
                    hideAttachmentDialog();
                    startWriteActivity(fromAction, true);
                }
            } else {
                L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload cancel open or save attachment");
                if (attachmentDownloadQueue.size() > 0) {
                    // updateAttachmentStatus(0) removes the cancelled head and marks it paused or
                    // not downloaded.
                    updateAttachmentStatus(0);
                    if (attachmentLoadCount != 0) {
                        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload leave read mail");
                        // 32 means everything is being cleared, so only the queue is emptied. Any
                        // other non-zero value is a reply or forward waiting: items still "2" are
                        // reset and confirmAttachmentDownload continues with attachmentPosition.
                        if (attachmentLoadCount != 32) {
                            for (AttachmentBD item : attachmentList) {
                                                                    if (item.getStatus().equals(
                                                                            "2")) {
                                                                        String currentSize = item.getCurrentSize();
                                                                        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload leave read mail "
                                                                                + "currentSize = " + currentSize);
                                                                        if (TextUtils.isEmpty(currentSize)) {
                                                                            item.setStatus(
                                                                                    "0");
                                                                            continue;
                                                                        }
                                                                        try {
                                                                            // A partly downloaded item becomes paused only with
                                                                            // sync enabled. Empty or unparseable sizes start
                                                                            // over at "0".
                                                                            if (Integer.parseInt(currentSize) > 0) {
                                                                                if (MailMainFragment.isSyncEnabled()) {
                                                                                    item.setStatus(
                                                                                            "3");
                                                                                } else {
                                                                                    item.setStatus(
                                                                                            "0");
                                                                                }
                                                                            } else {
                                                                                item.setStatus(
                                                                                        "0");
                                                                            }
                                                                        } catch (NumberFormatException e) {
                                                                            item.setStatus(
                                                                                    "0");
                                                                            L.logWithLevel(1, "Attachment "
                                                                                    + "current size can not parse to number");
                                                                        }
                                                                    }
                            }
                            attachmentAdapter.notifyDataSetChanged();
                            confirmAttachmentDownload(attachmentPosition);
                        }
                        attachmentLoadCount = 0;
                        attachmentDownloadQueue.clear();
                    } else {
                        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload not leave read mail");
                        if (attachmentDownloadQueue.size() > 0) {
                            // get download item
                            AttachmentBD attachmentBD = attachmentDownloadQueue.get(0);
                            // A default download ("1") that reaches the head becomes an open.
                            if (attachmentBD.getOperation().equals("1")) {
                                attachmentBD.setOperation("0");
                            }
                            if (continueQueue) {
                                MailBSImpl
                                        .getInstance()
                                        .getAttachment(
                                                accountId,
                                                currentMailUid,
                                                attachmentBD.getFileName(),
                                                attachmentBD.getAttachID(),
                                                attachmentBD.getNewFileName(),
                                                attachmentBD.getNewPath(), this,
                                                1008);
                            }
                        }
                    }
                }
            }
        }
    }

    private AttachmentDownloadedBD downloadedAttachment;

    private AttachmentBD attachmentToSave;

    /**
     * 全部的附件,下载成功后,需要把Path和status填入
     */
    private List<AttachmentBD> allAttachments = new ArrayList<AttachmentBD>();
    
    // 下载dialog
    private AlertDialog progressDialog;

    /**
     * Shown only for an important mail (priority "2"), see updateDownloadingIcon.
     */
    private ImageView importantIcon;

    private ImageView readIcon;


    /**
     * Queues selectedAttachment.clone(). An empty queue starts the download at once. Otherwise the
     * clone waits, and becomes a default download ("1") when an open is already queued. An already
     * downloaded file is opened directly.
     */
    private void enqueueAttachment() {
        String attachID = selectedAttachment.getAttachID();
        String attachName = selectedAttachment.getFileName();
        String newFileName = selectedAttachment.getNewFileName();
        String newPath = selectedAttachment.getNewPath();
        String operation = selectedAttachment.getOperation();

        AttachmentBD attBD = (AttachmentBD) selectedAttachment.clone();
        if (attachmentDownloadQueue.size() == 0) {
            attachmentDownloadQueue.add(attBD);
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> addAttachmentToQueue attachmentDownloadQueue size is = " + attachmentDownloadQueue.size());
            MailBSImpl.getInstance().getAttachment(accountId, currentMailUid, attachName, attachID, newFileName, newPath, this, 1008);
        } else {
            if (operation.equals("0") && shouldDefaultDownload()) {
                L.infoWithTag("UI_MAIL_WR",
                        "ReadMailFragment -> set addAttachmentToQueue attachmentDownloadQueue default download");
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
     * 0 means cancelled: the head is removed and marked "3" with sync or "0" without. 1 means
     * finished: the head is removed and marked "1". 2 means started: the head is kept and marked
     * "2". The grid is refreshed in every case.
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
            updateAttachmentStatus(updateAttBD, status);
        }
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Receives byte progress for a download and posts it rather than touching views, so the UI
     * work runs on the handler's thread. Only the current mail counts. With a reply or forward
     * queued it updates the dialog, or first shows it; otherwise it updates the grid while the
     * screen is visible.
     */
    public void updateAttachmentProgress(String msgUID, String attchID, long currentPostion
                                         , String status) {
        if (!TextUtils.isEmpty(currentMailUid) && !TextUtils.isEmpty(msgUID)) {
            if (msgUID.equals(currentMailUid) && !TextUtils.isEmpty(status) && forwardQueue != null) {
                if (forwardQueue.size() > 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // The object carries the attachment id and, as current size, the byte
                        // position. The other fields stay empty.
                        AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "", "", "", "");
                        Message message = readMailHandler.obtainMessage(UPDATE_TEXT_ATTACH, attachment);
                        message.obj = attachment;
                        message.sendToTarget();
                    } else {
                        L.infoWithTag("Attachment", "UPDATE_IMAP_ATTACH_PROGRESS updateAttachmentSize");
                        AttachmentBD tempAttBD = forwardQueue.get(0);
                        AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "", "", "", "");
                        // With no progress dialog showing, UPDATE_IMAP_ATTACH_PROGRESS carries both the reply/forward
                        // queue head and the progress, so the handler can tell which attachment it
                        // belongs to.
                        Message message = readMailHandler.obtainMessage(UPDATE_IMAP_ATTACH_PROGRESS);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(BUNDLE_DATA_ATTACH_BD, tempAttBD);
                        bundle.putSerializable(BUNDLE_DATA_ATTACHMENT, attachment);
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                } else if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
                    AttachmentBD attachment = new AttachmentBD(attchID, status, "", "", "", "", "", currentPostion + "",
                            "", "", "");
                    // Pending UPDATE_TEXT_ATTACH messages are dropped first, so a burst of progress callbacks
                    // collapses to the latest position.
                    readMailHandler.removeMessages(UPDATE_TEXT_ATTACH);
                    Message message = readMailHandler.obtainMessage(UPDATE_TEXT_ATTACH, attachment);
                    message.obj = attachment;
                    message.sendToTarget();

                }
            }
        }
    }

    /**
     * 2 continues the reply or forward queue. Any other value requests the open or save queue head
     * and marks it downloading.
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

    /**
     * Handles a finished getAttachment (1008). On success the file path goes into allAttachments.
     * Then either the reply or forward queue advances, or the current mail's queue head is marked
     * downloaded, opened or saved, and the next item starts. A result that does not match the head
     * is a direct save, reported by showSaveResultToast.
     */
    private void updateAttachmentState(BasicBD date) {
        if (date instanceof AttachmentDownloadedBD) {
            downloadedAttachment = (AttachmentDownloadedBD) date;
            L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded errorCode:" + downloadedAttachment.getErrorCode());
            //下载附件成功
            if (downloadedAttachment.getErrorCode().equals("0")) {
                /*|----------------------------------------------------
                 *保存全部的附件，完成下载成功后，赋值Path
                 *-----------------------------------------------------*/
                if (allAttachments != null && allAttachments.size() > 0) {
                    for (int i = 0; i < allAttachments.size(); i++) {
                        if (downloadedAttachment.getAttachID().equals(allAttachments.get(i).getAttachID())) {
                            allAttachments.get(i).setFilePath(downloadedAttachment.getFilePath());
                        }
                    }
                }

                if (forwardQueue.size() > 0) {// 回复或转发单封邮件下载全部附件
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded reply or forward.");
                    forwardQueue.remove(0);
                    markAttachmentDownloaded(downloadedAttachment);
                    if (forwardQueue.size() > 0) {
                        chooseNextAttachmentDownload(2);
                    } else {
                        hideAttachmentDialog();
                        startWriteActivity(fromAction, true);
                    }
                } else {// 阅读邮件下载附件
                    L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> attachmentDownloaded normal.");
                    if (attachmentDownloadQueue != null && attachmentDownloadQueue.size() > 0) {
                        // 正在下载的附件
                        attachmentToSave = attachmentDownloadQueue.get(0);
                        if (downloadedAttachment.getUid().equals(currentMailUid)
                                && attachmentToSave.getAttachID().equals(downloadedAttachment.getAttachID())) {
                            L.infoWithTag("UI_MAIL_WR",
                                    "ReadMailFragment -> attachmentDownloaded the same mail firstAttachInQueue fileName = *** firstAttachInQueue operation mode = "
                                            + attachmentToSave.getOperation());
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
     * Marks the grid entry downloaded and stores its file path. Non-EAS entries are also collected
     * in downloadedAttachments, which startWriteActivity attaches to the reply or forward.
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
                    L.logWithTag(3, "ReadMailFragment", "getScreenShotForbid = " + app.getPassword());
                    if ("0".equals(app.getPassword())) {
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
                // Set back even after either of the two caught exceptions.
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
        contentLoadingIcon.setVisibility(View.GONE);
        contentLoadingAnimation.stop();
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
        contentLoadingIcon.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        errorHintView.setVisibility(View.GONE);
        contentLoadingAnimation.start();
    }

    private void updateDownloadingIcon(String status) {
        if (status.equals("2")) {
            importantIcon.setVisibility(View.VISIBLE);
        } else {
            importantIcon.setVisibility(View.GONE);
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
            readStateText.setText(R.string.mail_unread);
            subjectView.setTextColor(getResources().getColor(R.color.text_black));
        } else {// 已读 -> 未读
            if (MailMainActivity.isPhone()) {
                readStateIcon.setImageResource(R.drawable.mail_read);
            } else {
                readStateIcon.setImageResource(R.drawable.mail_read_pad);
            }
            readStateText.setText(R.string.mail_read);
            subjectView.setTextColor(getResources().getColor(R.color.list_item_blue));
        }
        //未标记 -> 标记
        if (TextUtils.isEmpty(flagStatus)) {
            if (MailMainActivity.isPhone()) {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add);
            } else {
                flagMailIcon.setImageResource(R.drawable.mail_flag_add_pad);
            }
            flagMailText.setText(R.string.mail_mark);
            flaggedStarIcon.setVisibility(View.GONE);
        } else {
            // 已标记 -> 未标记
            if (flagStatus.equals("1")) {
                if (MailMainActivity.isPhone()) {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_cancel);
                } else {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_cancel_pad);
                }
                flagMailText.setText(R.string.mail_unmark);
                flaggedStarIcon.setVisibility(View.VISIBLE);
            }
            // 未标记 -> 标记
            else {
                if (MailMainActivity.isPhone()) {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_add);
                } else {
                    flagMailIcon.setImageResource(R.drawable.mail_flag_add_pad);
                }
                flagMailText.setText(R.string.mail_mark);
                flaggedStarIcon.setVisibility(View.GONE);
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
            // The input must match "yyyy-MM-dd HH:mm". A parse failure leaves weekday and time
            // empty and the calendar at the current time, so only today's date is shown.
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
            if (date != null) {
                calendar.setTime(date);
            }
            int year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, hence the +1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            // Only the "zh" language uses the year/month/day resources. Others get
            // "<weekday>,<month name> 8,2014,08:00".
            if (Locale.getDefault().getLanguage().equals("zh")) {//中文语言
                try {
                    finalDateStr = year + getString(R.string.year) + month
                            + getString(R.string.month) + day
                            + getString(R.string.day) + " " + dayStr + timeStr;
                } catch (Resources.NotFoundException e) {
                    L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> getDayStr Resources.NotFoundException");
                    finalDateStr = dayStr + "," + DateUtil.getMonthName(month) + " "
                            + day + "," + year + "," + timeStr;
                }
            } else {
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
            body = body.replace("\r\n", "<br>");
            body = body.replace("\n", "<br>");
            body = body.replace("\r", "<br>");
            body = body.replace(" ", "&nbsp;");
        }
        //图片自适应宽度
        if (body.toLowerCase(Locale.US).contains("<img ")) {
            String path = app.getSdcardPath();
            body = body.replace("src=\"" + path, "src=\"file://" + path);
            // Every "<img" gets an inline style that limits its width to the page. This replace is
            // case-sensitive, unlike the check above.
            body = body.replace("<img", "<img style=\"max-width:100%;height:auto;\"");
        }
        //适配M，空的href替换为错误页地址
        if (AppUtil.getInstance().isAndroidMOrLater()
                && body.toLowerCase(Locale.US).contains("<a href=\"  \"")) {
            L.logWithLevel(1, "href tab is emtpy, go to error page");
            // Only the exact two-space empty href form is rewritten. shouldOverrideUrlLoading
            // turns the new target into a toast.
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
                // EAS opens the write screen at once and clears the pending code.
                attachmentPosition = 0;
            } else {//imap:先下载附件再创建回复转发邮件
                downloadedAttachments.clear();
                // Recorded so the queue's end, in continueAttachmentQueue or the download
                // callbacks, can open the write screen with the same code.
                fromAction = from;
                //回复转发的附件赋值
                prepareReplyAttachments();
                //下载回复转发邮件所需的附件
                downloadReplyForwardAttachment();
            }
        }
    }

    /**
     * Rebuilds forwardQueue from attachmentList as new AttachmentBD objects. Grid items that are
     * downloading or paused are reset to "0" first.
     */
    private void prepareReplyAttachments() {
        if (forwardQueue != null) {
            forwardQueue.clear();
        } else {
            forwardQueue = new ArrayList<AttachmentBD>();
        }

        for (AttachmentBD attBD : attachmentList) {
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

    /**
     * Starts the reply or forward download of the queue head. Downloaded ("1"): the file is
     * requested with no target path. Downloading ("2"): if it is the file at the open/save head,
     * that download is cancelled and isForwarded set so onCancelDownload keeps it; otherwise a new
     * request starts with the dialog. Anything else: request and dialog.
     */
    private void downloadReplyForwardAttachment() {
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
    /**
     * Set when a picture thread starts. reloadReadMailContent reports the time elapsed since then.
     */
    private static long lastLoadEndTime = 0L;
    private ImageView forwardIcon;
    
    /**
     * The last picture result, kept so onResume can apply a reload that was deferred.
     */
    private ImageDownloadBD imageDownloadResult;

    private boolean hasPendingReload = false;

    /**
     * Common settings.
     */
    
    private SettingsCommonBD commonSettings;

    /**
     * Gateway policy settings.
     */
    private SettingsGatewayPolicyBD gatewayPolicy;
    
    private LinearLayout secondaryLayout;
    
    private AnyMailApplication application;
    
    /**
     * Fills in the name and "current/total" size, then shows the download dialog, creating it
     * once. Empty sizes show 0KB or the undefined label, a negative total counts as unknown, and
     * current is capped at total (1200 of 1000 shows 1000/1000).
     */
    private void showAttachmentDialog(AttachmentBD attachmentBD)
    {
        // 文件名称
        attachmentNameText.setText(attachmentBD.getFileName());
        String currentSize = attachmentBD.getCurrentSize();
        String totalSize = attachmentBD.getSize();
        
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
            if(Long.parseLong(currentSize) >= Long.parseLong(totalSize))
            {
                currentSize = totalSize;
            }
            downloadSizeText.setText(FileSizeSwitch.getInstance().formatSize(Long.parseLong(currentSize), false)
                    + "/" + FileSizeSwitch.getInstance().formatSize(Long.parseLong(totalSize), false));
        }
        
        if(null == progressDialog)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(attachmentDialogView);
            progressDialog = builder.create();
            // The dialog cannot be dismissed by touch or back. Only its cancel button or
            // hideAttachmentDialog closes it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        // The animation starts only when the dialog first appears, not on every progress update.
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
        
        if (flagType.equals("1") || flagType.equals("0"))
        {
            MailListItemBD listItemBD = null;
            if (app.getBdList().size() >= this.mailPosition)
            {
                listItemBD = (MailListItemBD) app.getBdList().get(this.mailPosition - 1);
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
                // An unread mark schedules a list refresh and a read mark cancels it.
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
            if (app.getBdList().size() >= this.mailPosition)
            {
                app.getBdList().remove(this.mailPosition - 1);
            }
            MailMainFragment.deleteMails(mailIds);
        }
        MailMainFragment.getMailAdapter().notifyDataSetChanged();
    }
    
    /**
     * 设置按钮显示
     */
    private void setBottomBarVisible(boolean visible)
    {
        if (visible)
        {
            scheduleStartLayout.setVisibility(View.VISIBLE);
            scheduleEndLayout.setVisibility(View.VISIBLE);
            scheduleLocationLayout.setVisibility(View.VISIBLE);
            calendarDetailDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            scheduleStartLayout.setVisibility(View.GONE);
            scheduleEndLayout.setVisibility(View.GONE);
            scheduleLocationLayout.setVisibility(View.GONE);
            calendarDetailDivider.setVisibility(View.GONE);
        }
    }
    
    /**
     * 设置正文中附件的显示
     */
    private void setAttachmentGridVisible(boolean visible)
    {
        // gridVisible is stored so setBodyFullScreen can restore the grid.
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
    
    /**
     * 处理日历邮件
     */
    private void showCalendarMail(boolean showID)
    {
        setBottomBarVisible(true);

        CalendarScheduleBD calendar = mailDetail.getSchedule();
        if (null != calendar)
        {
            String szStartTime = "";
            String szEndTime = "";
            bccAddress = calendar.getId();
            // 日程邮件处理
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                    "ReadMailFragment -> showCalendarMail CalendarMailStatus:" + calendar.getStatus());
            // Status "3" from a sender listed among the schedule's persons is refined by subject,
            // case-insensitively and in this order: "canceled:" gives "-1", "rejected:" gives "5",
            // "accepted:" gives "4".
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

            // No buttons in the trash. Elsewhere only status "0" offers accept and refuse, enabled
            // again for this mail.
            if (folderId.startsWith(MailMainFragment.getTrashPath()))
            {
                scheduleButtonLayout.setVisibility(View.GONE);
            }
            else
            {
                if (!TextUtils.isEmpty(calendar.getStatus()) && "0".equals(calendar.getStatus()))
                {
                    acceptButton.setEnabled(true);
                    refuseButton.setEnabled(true);
                    scheduleButtonLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    scheduleButtonLayout.setVisibility(View.GONE);
                }
            }

            if (!TextUtils.isEmpty(calendar.getStart()))
            {
                // Start and end are seconds since the epoch, multiplied by 1000 for Date. For
                // example, 1400000000 becomes 1400000000000 ms.
                long time = Long.parseLong(calendar.getStart()) * 1000;
                szStartTime = DateUtil.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
                // The start time is shown in startTimeText and the end time in endTimeText.
                startTimeText.setText(szStartTime);
            }
            else
            {
                startTimeText.setText("");
            }

            if (!TextUtils.isEmpty(calendar.getEnd()))
            {
                long time = Long.parseLong(calendar.getEnd()) * 1000;
                szEndTime = DateUtil.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
                endTimeText.setText(szEndTime);
            }
            else
            {
                endTimeText.setText("");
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
                // The notice names the sender's address and the outcome, then gives start, end and
                // location on their own lines. It is plain text put through formatMailBody, so the
                // newlines become <br>.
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
            
            if (TextUtils.isEmpty(contentHtml))
            {
                contentHtml = "";
            }
            
            // The built HTML replaces the detail's content, and isCalendar becomes "0".
            mailDetail.setContent(contentHtml);
            mailDetail.setIsCalendar("0");
        }
        else
        {
            // A calendar mail without a schedule clears the schedule texts and shows no buttons
            // and an empty body.
            bccAddress = "";
            scheduleButtonLayout.setVisibility(View.GONE);
            startTimeText.setText("");
            endTimeText.setText("");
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
        // Only an ArrayList is used. Any other list type leaves the grid and buttons as they were.
        List<com.huawei.anyoffice.mail.bd.AttachmentBD> list = mailDetail.getAttachments();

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
                    // Two columns on phones, three on tablets.
                    attachmentGrid.setNumColumns(2);
                }
                else
                {
                    attachmentGrid.setNumColumns(3);
                }
                attachmentAdapter = new AttachmentAdapter(getActivity(), attachmentList);
                attachmentGrid.setAdapter(attachmentAdapter);
                attachmentGrid.setOnItemClickListener(attachmentClickListener);
                
                // The with-attachment reply and forward buttons need the gateway's
                // attachmentForwardEn to be "1".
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

        scheduleButtonLayout.setVisibility(View.GONE);
        
        // 处理附件信息显示
        showAttachments(showID);
        
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                "ReadMailFragment -> showNormalMail imageReady = " + mailDetail.getImageReady()
                + " showPicture = " + commonSettings.getShowPicture()
                + " folderPath = " + accountId);
        
        if (mailDetail.getImageReady().equals("0") && commonSettings.getShowPicture().equals("1"))
        {
            // Any running detail or picture thread is interrupted before the new picture thread
            // starts.
            cancelAllTasks();
            // 请求正文图片
            fileDownloaded = false;
            pictureTask = new LoadMailPictureAsyncTask(this, accountId,
                    this.mailDetail.getUid(), mailDetailRequestIndex);
            pictureTask.start();
        }

        // The body is the content, reply head and original content joined. An ishtml of "0"
        // escapes it as plain text.
        contentHtml = formatMailBody(mailDetail.getContent()
                + mailDetail.getReplyHead()
                + mailDetail.getOriginalContent(), !mailDetail.getIshtml().equals("0"));
    }
    
    private void hideAttachmentButtons()
    {
        replyWithAttachmentButton.setVisibility(View.GONE);
        replyWithAttachmentDivider.setVisibility(View.GONE);
        replyAllWithAttachmentButton.setVisibility(View.GONE);
        replyAllWithAttachmentDivider.setVisibility(View.GONE);
        forwardWithAttachmentButton.setVisibility(View.GONE);
        forwardWithAttachmentDivider.setVisibility(View.GONE);
    }
    
    /**
     * showID comes from showReplyAll and decides only the reply-all-with-attachment button.
     */
    private void showAttachmentButtons(boolean showID)
    {
        replyWithAttachmentButton.setVisibility(View.VISIBLE);
        replyWithAttachmentDivider.setVisibility(View.VISIBLE);

        if (showID)
        {
            replyAllWithAttachmentButton.setVisibility(View.VISIBLE);
            replyAllWithAttachmentDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            replyAllWithAttachmentButton.setVisibility(View.GONE);
            replyAllWithAttachmentDivider.setVisibility(View.GONE);
        }

        forwardWithAttachmentButton.setVisibility(View.VISIBLE);
        forwardWithAttachmentDivider.setVisibility(View.VISIBLE);
    }

    /**
     * 根据联系人, 把名字填充到人名中
     */
    private void fillPersonFromContact(ContactBD contact, PersonBD person, String email)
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
        MailBSImpl.getInstance().processCalendarMail(accountId, currentMailUid, bccAddress, dealType,
                this, 1009);
    }
    
    /**
     * 设置是否可回复
     */
    private void setReplyAvailable()
    {
        // contentClass "3" can always be replied to. Other mails follow nForwardDeny: "0" allows
        // it, while empty or any other value disables it.
        if (mailListItem.getContentClass().equals("3"))
        {
            replyMailLayout.setClickable(true);
            replyMailLayout.setEnabled(true);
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
                replyMailLayout.setClickable(false);
                replyMailLayout.setEnabled(false);
                replyIcon.setImageResource(R.drawable.mail_reply_gray);
            }
            else if (mailReplyAndForwardEn.equals("0"))
            {
                replyMailLayout.setClickable(true);
                replyMailLayout.setEnabled(true);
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
                replyMailLayout.setClickable(false);
                replyMailLayout.setEnabled(false);
                replyIcon.setImageResource(R.drawable.mail_reply_gray);
            }
        }
    }
    
    public void setStarState(String starFlag)
    {
        this.starFlag = starFlag;
        // "0" shows the add-star action and hides the flagged star icon. Every other value is
        // treated as starred.
        if (starFlag.equals("0"))
        {
            flagMailIcon.setImageResource(R.drawable.mail_flag_add);
            flagMailText.setText(R.string.mail_mark);
            flaggedStarIcon.setVisibility(View.GONE);
        }
        else
        {
            flagMailIcon.setImageResource(R.drawable.mail_flag_cancel);
            flagMailText.setText(R.string.mail_unmark);
            flaggedStarIcon.setVisibility(View.VISIBLE);
        }
    }
    
    public void setReadState(String state)
    {
        this.readFlag = state;
        // "0" shows the mark-read action with a blue subject. Any other value shows mark-unread
        // with a black subject.
        if (state.equals("0"))
        {
            readStateIcon.setImageResource(R.drawable.mail_read);
            readStateText.setText(R.string.mail_read);
            subjectView.setTextColor(getResources().getColor(R.color.list_item_blue));
        }
        else
        {
            readStateIcon.setImageResource(R.drawable.mail_unread);
            readStateText.setText(R.string.mail_unread);
            subjectView.setTextColor(getResources().getColor(R.color.text_black));
        }
    }
    
    /**
     * Shows or hides the touch-swallowing overlay. Removing its click listener leaves touches to
     * the listener set in bindViews.
     */
    public void setUnusableBgVisible(int visibility)
    {
        rootView.findViewById(R.id.unusable_bg).setVisibility(visibility);
        rootView.findViewById(R.id.unusable_bg).setOnClickListener(null);
    }

    /**
     * Load mail picture and JS thread.
     */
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
        
        // Stored even for a failure. onResume uses it only when hasPendingReload was set.
        imageDownloadResult = result;

        String errorCode = result.getErrorCode();
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                "ReadMailFragment -> reloadReadMailContent  errorCode = " + errorCode);
        // 上报一次内容加载
        this.trackerParams.clear();
        this.trackerParams.put("Errorcode", errorCode);
        this.trackerParams.put("TimeToken", String.valueOf(System.currentTimeMillis() - lastLoadEndTime));
        if (!TextUtils.isEmpty(errorCode)
                && errorCode.equals("0"))
        {
        	TrackerSendUtil.getInstance().sendTracker(
                    "getMailPictureDetail", 
                    "AnyMail", 
                    "Get mailImages success, mailUId:" + result.getMailUid(), 
                    this.trackerParams);
        	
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
                if (curAttachment.getAttachID().equals(attachID))
                {
                    curAttachment.setCurrentSize(attachment.getCurrentSize());
                    break;
                }
            }
            
            if (null != attachmentDownloadQueue && attachmentDownloadQueue.size() > 0)
            {
                attachmentDownloadQueue.get(0).setCurrentSize(attachment.getCurrentSize());
            }
            attachmentAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 刷新转发或回复附件的下载进度
     */
    private void updateDownloadProgress(AttachmentBD nowBD)
    {
        String nowFileName = nowBD.getFileName();
        AttachmentBD attachment = forwardQueue.get(0);    							// 当前正在下载的附件
        String attachmentFileName = attachment.getFileName();  // 当前正在下载附件的文件名    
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
        if (isAdded())
        {
            intent.setClass(getActivity(), WriteMailActivity.class);
            intent.putExtra("folderPath", folderId);
            intent.putExtra("from", from);
            
            // For reply-all codes (10, 11), a To or Cc list of at most 10 entries that is at least
            // two short of its count is refetched. For example, 3 of 5 refetches and 4 of 5 does
            // not.
            if ((10 == from || 11 == from)
                    && (mailListItem.getTo().getList().size() <=10 && mailListItem.getTo().getList().size() < mailListItem.getTo().getMailAddrListNum()-1
                            || mailListItem.getCc().getList().size() <=10 && mailListItem.getCc().getList().size() < mailListItem.getCc().getMailAddrListNum()-1))
            {
                // 收件人或抄送列表不完整时, 重新加载地址列表
                loadMailAddressList("1");
            }
            AnyMailApplication.getGlobalParams().put(MailDetailBD.class.getName(), mailDetail);
            
            // Only non-EAS accounts put downloadedAttachments into the intent.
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
                    if (which == -2)
                    {
                        buildMailDetail(from);
                        toastWidget.hideButtonDialog();
                    }
                    else if (which == -1)
                    {
                    	downloadConfirmed = true;
                    	pictureLoadCount = from;
                    	toastWidget.showMessage(backLayout, 2);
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

    private LinearLayout topLayout;

    /**
     * Layout shown only in portrait orientation on large screens.
     */
    private LinearLayout portraitLayout;

    /**
     * Load mail detail thread.
     */
    private LoadMailDetailAsyncTask detailLoadTask;

    private LinearLayout actionLayout;

    private String cancelText = "";

    private String openLabel = "";

    private String saveLabel = "";

    private String chooseSaveTip = "";

    private String localDiskText = "";

    private String shareLabel = "";

    /**
     * The restore flag to avoid recycling resources after recovery.
     */
    private boolean isRestoredState = false;

    /**
     * If a dialog is pop up.
     */
    private boolean dialogShowing = false;

    /**
     * Only comma or semicolon divide addresses.
     */
    private String[] addressSeparators = new String[] { ",", ";" };

    /**
     * The handler.
     */
    private final Handler handler = new ReadMailHandler(this);

    /**
     * @return whether the whole content is downloaded
     */
    public boolean isContentDownloaded() {
        // For EAS the content counts as downloaded unless downloadChoice (the detail's
        // isNeedLoadMIME) is exactly "1". For example, null gives true, "0" gives true, and "1"
        // gives false.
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
            // Other protocols read completeState instead. Only "0" (a partly downloaded mail)
            // returns false, and null or empty also returns true.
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
        // "0" in the gateway policy's protocol field selects the EAS paths throughout this class.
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

        // If either flag is empty the result is 4. For example, browse "1" and save "0" give 2,
        // both "1" give 3, and both "0" give 4.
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
        // Drops any pending UPDATE_TEXT_ATTACH message so it cannot act on the download state cleared below.
        readMailHandler.removeMessages(UPDATE_TEXT_ATTACH);

        downloadingAttachId = "";
        downloadedFilePath = "";
        attachmentPosition = index;

        if (attachmentDownloadQueue.size() > 0) {
            L.infoWithTag("UI_MAIL_WR",
                    "ReadMailFragment -> clearAttachmentQueue" + " attachmentDownloadQueue.size = "
                            + attachmentDownloadQueue.size());
            AttachmentBD attach = attachmentDownloadQueue.get(0);

            if (isClearAll) {
                attachmentLoadCount = 32;
            } else {
                attachmentLoadCount = 1;
            }

            MailBSImpl.getInstance().cancelDownload(attach.getAttachID(), ReadMailFragment.this, false);
        } else {
            L.infoWithTag("Attachment", "ReadMailFragment -> clearAttachmentQueue->attachmentDownloadQueue.size = 0");
            if (isClearAll) {
                if (attachmentList != null) {
                    attachmentList.clear();
                    attachmentList = null;
                }
            } else if ((attachmentPosition != 0)) {
                confirmAttachmentDownload(attachmentPosition);
            }
        }
    }

    /**
     * Callback when getAttachment failed.
     * 
     */
    public void onAttachmentFailure(String errorCode) {
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> getAttachmentFailure errorCode:" + errorCode);

        trackerParams.clear();
        trackerParams.put("errorcode", errorCode);
        TrackerSendUtil.getInstance().sendTracker("downloadAttachmentFailure", "AnyMail", "Download Attach failed",
                trackerParams);

        // Clearing these stops showSaveResultToast from matching a late result.
        downloadingAttachId = "";
        downloadedFilePath = "";
        readMailHandler.removeMessages(UPDATE_TEXT_ATTACH);
        // The error code goes to the handler as ATTACH_ERROR_TOAST. The toast and UI update then run on the
        // handler's thread rather than the caller's.
        Message m = readMailHandler.obtainMessage(ATTACH_ERROR_TOAST);
        m.obj = errorCode;
        m.sendToTarget();
    }

    /**
     * Toast attachment error.
     * 
     * @param errorCode The error code
     */
    private void showAttachmentErrorToast(String errorCode) {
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
    private boolean shouldDefaultDownload() {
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
                        intent.setPackage(activityInfo.packageName);
                        targetSharedIntents.add(intent);
                    }
                }
                Intent chooserIntent = null;
                if (!targetSharedIntents.isEmpty()) {
                    // remove(0) takes the first target out of the list, so it is not listed twice
                    // in the chooser.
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
        selectedAttachment = attachmentList.get(index);
        String attachStatus = selectedAttachment.getStatus();
        String tempFileName = selectedAttachment.getFileName();

        if (attachStatus.equals("2") || attachStatus.equals("3")) {
            processDownloading(selectedAttachment.getAttachID(), attachStatus, attachmentTag);
        } else {
            if (!dialogShowing) {
                dialogShowing = true;
                toastWidget.setOnButtonClickedListener(attachmentDialogListener);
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
        // Cleared so no attachment viewer opens while the screen is away.
        resumed = false;

        if (getActivity() != null) {
            boolean isFinishing = getActivity().isFinishing();
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> onPause isFinishing = " + isFinishing);
            // Only when the activity is finishing: downloads are cancelled and the request index
            // is moved past the current one, so any result still in flight is dropped.
            if (isFinishing) {

                clearAttachmentQueue(true, 0);

                setCurrentImageRequestIndex(mailDetailRequestIndex + 1);
            }
        } else {
            L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "ReadMailFragment -> onPause getActivity is null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // isRestoredState stays false in this class, so onDestroy releases everything.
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
        if (fromCapsules != null) {
            fromCapsules.removeAllViews();
            fromCapsules = null;
        }

        if (toCapsules != null) {
            toCapsules.removeAllViews();
            toCapsules = null;
        }

        if (ccCapsules != null) {
            ccCapsules.removeAllViews();
            ccCapsules = null;
        }

        mailDetail = null;
        mailListItem = null;
        // The static uids are cleared too, so reloadMailDetail does not retry for a released
        // screen.
        setFailedMailUid("");
        setCurrentMailUid("");

        // false also destroys the WebView and drops views, settings and threads. Nothing may use
        // them after onDestroy.
        if (!keepWebView) {
            webSettings = null;
            mailWebView.removeAllViews();
            mailWebView.destroy();
            mailWebView = null;

            attachmentGrid = null;
            attachmentAdapter = null;

            if (fromContainer != null) {
                fromContainer.removeAllViews();
                fromContainer = null;
            }

            if (toCcSummaryLayout != null) {
                toCcSummaryLayout.removeAllViews();
                toCcSummaryLayout = null;
            }

            if (ccContainer != null) {
                ccContainer.removeAllViews();
                ccContainer = null;
            }

            scrollView = null;
            toastWidget = null;
            loadingAnimation = null;
            contentLoadingAnimation = null;
            gatewayPolicy = null;
            commonSettings = null;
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
        if (index <= addressSeparators.length) {
            if (strAddress.contains(addressSeparators[index - 1])) {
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
        if (isEasProtocol) {
            JsUtil.evaluate(mailWebView,
                    "javascript:document.getElementById('moreMailContentId').style.display=\"none\";" +
                    "document.getElementById('downloadLable').style.display=\"\"");
        } else {
            JsUtil.evaluate(mailWebView, "document.getElementById('floatingBarsG').style.display=\"none\"");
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

        // Both code branches only log. Every failure ends with the body shown and the spinner
        // hidden.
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
        if (MailMainActivity.isPhone()) {
            handleBackKey();
        } else {
            ((MailMainActivity) getActivity()).refreshCurrentFragment(0, -1);
            hideMailContent();
        }
    }

    /**
     * hide the mailContent when the only one unread is deleted on the big screen
     */
    private void hideMailContent() {
        mailWebView.loadUrl("file:///android_asset/www/empty.html");
        mailWebView.setVisibility(View.GONE);
        contentLoadingIcon.setVisibility(View.GONE);
        contentLoadingAnimation.stop();
    }

    /**
     * Reload mail detail when mail account set successful.
     * 
     */
    public static void reloadMailDetail() {
        if (subjectView == null) {
            L.infoWithTag("UI_MAIL_WR",
                    "ReadMailFragment -> getMailDetailOnLine current is not in read mail");
        } else {
            if (subjectView.isShown()) {
                if (TextUtils.isEmpty(failedMailUid)) {
                    L.infoWithTag("UI_MAIL_WR",
                            "ReadMailFragment -> getMailDetailOnLine failMailUid is empty or null");
                } else {
                    if (failedMailUid.equals(currentMailUid)) {
                        L.infoWithTag("UI_MAIL_WR",
                                "ReadMailFragment -> getMailDetailOnLine start reload mail detail");
                        ReadMailActivity.initScreenInfo().loadMailDetail(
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
        // The WebView is told first so its layout follows the new size. The To/Cc summary is then
        // rebuilt for the new width.
        mailWebView.dispatchConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);

        headerTitle = buildHideContactText(htmlMode);
        if (TextUtils.isEmpty(headerTitle)) {
            toCcSummaryText.setText("");
        } else {
            toCcSummaryText.setText(headerTitle);
        }

        // moreLayout is used only on large screens, so phones skip this.
        if (!MailMainActivity.isPhone()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                moreLayout.setVisibility(View.VISIBLE);
                moreLayout.setOnClickListener(clickListener);
            } else {
                moreLayout.setVisibility(View.INVISIBLE);
            }
        }
        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> onConfigurationChanged end.");
    }

    /**
     * Set the listener of switching mails by scrolling.
     */
    private void setLayoutListeners() {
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
                handleBackKey();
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
    private static final String STR_LOG_TAG = "ReadMailFragment -> ";
    
    /**
     * Message codes for ReadMailHandler. UPDATE_TEXT_ATTACH is also removed in bulk, which
     * collapses a burst of progress updates.
     */
    private static final int UPDATE_TEXT_ATTACH = 0;
    
    private static final int ATTACH_ACTION = 2;
    
    private static final int ATTACH_ERROR_TOAST = 3;
    
    private static final int LOAD_MAIL_DETAIL_MESSAGE = 5;
    
    private static final int LOAD_MAIL_PICTURE_MESSAGE = 6;
    
    private static final int REFRESH_HANDLER_END = 7;
    
    private static final int UPDATE_IMAP_ATTACH_PROGRESS = 8;
    
    private static final String STR_LOG_UI_MAIL_WR = "UI_MAIL_WR";
    
    /**
     * Bundle keys used by UPDATE_IMAP_ATTACH_PROGRESS: the queue head and the progress.
     */
    public static final String BUNDLE_DATA_ATTACH_BD = "attachBD";
    
    public static final String BUNDLE_DATA_ATTACHMENT = "attachment";
    
    private LinearLayout bodyLayout;
    
    private ImageView attachIcon;
    
    private View headerView;
    
    private View footerView;
    
    /**
     * Dispatches background results and download callbacks on its looper's thread. It refers to
     * the fragment weakly and drops messages once the fragment has been collected.
     */
    private static class ReadMailHandler extends Handler
    {
        private WeakReference<ReadMailFragment> weakReadMailFragment;
        
        public ReadMailHandler(ReadMailFragment readMailFragment)
        {
            weakReadMailFragment = new WeakReference<ReadMailFragment>(readMailFragment);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            if (weakReadMailFragment == null)
            {
               
                L.logWithTag(3, STR_LOG_TAG, "ReadMailHandler -> handleMessage weakReadMailFragment is null");
                return;
            }
            
            ReadMailFragment readMailFragment = weakReadMailFragment.get();
            if (readMailFragment == null)
            {
              
                L.logWithTag(3, STR_LOG_TAG, "ReadMailHandler -> handleMessage readMailFragment is null");
                return;
            }
            switch (msg.what)
            {
            case LOAD_MAIL_DETAIL_MESSAGE:
                // refresh read mail
                readMailFragment.refreshReadMail((MailDetailBD)msg.obj);
                break;
            case LOAD_MAIL_PICTURE_MESSAGE:
                // reloadReadMailContent is executed after the mail pictures are downloaded.
                readMailFragment.reloadReadMailContent((ImageDownloadBD)msg.obj);
                break;
            case REFRESH_HANDLER_END:
                // Ends the refresh by hiding the unusable background and the toast message.
                readMailFragment.unusableBackground.setVisibility(View.GONE);
                readMailFragment.toastWidget.hideMessage();
                break;
            case ATTACH_ERROR_TOAST:
                // With an open or save download queued, the failed head is removed, cancelled and
                // set back to not downloaded, the next item starts, and 1003 shows no toast.
                // Otherwise, with a reply or forward pending, 1003 continues the queue or the
                // confirmation. Any other error clears the queue and opens the write screen with
                // what was downloaded.
                if (readMailFragment.attachmentDownloadQueue != null && readMailFragment.attachmentDownloadQueue.size() > 0)
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->attachmentDownloadQueue.size = "
                        + readMailFragment.attachmentDownloadQueue.size());
                    String errorFlag = (String)msg.obj;
                    AttachmentBD failedAttachment =
                        readMailFragment.attachmentDownloadQueue.remove(0);
                    MailBSImpl.getInstance().cancelDownload(failedAttachment.getAttachID(),readMailFragment, true);
                    if (errorFlag.equals("1003"))
                    {    
                            readMailFragment.updateAttachmentState(failedAttachment);
                    }
                    else
                    {
                        readMailFragment.updateAttachmentState(failedAttachment);
                        readMailFragment.showAttachmentErrorToast((String)msg.obj);
                    }
                }
                else if (readMailFragment.attachmentPosition != 0
                    || (readMailFragment.forwardQueue != null && readMailFragment.forwardQueue.size() > 0))
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->replyForwardQueue size = "
                        + readMailFragment.forwardQueue.size() + " replyForwardFromFlag = "
                        + readMailFragment.attachmentPosition);
                    if (((String)msg.obj).equals("1003"))
                    {

                        if (readMailFragment.attachmentPosition != 0)
                        {
                            if (readMailFragment.forwardQueue.size() > 0)
                            {
                                readMailFragment.continueAttachmentQueue();
                            }
                            else
                            {
                                readMailFragment.confirmAttachmentDownload(readMailFragment.attachmentPosition);
                            }                            
                        }
                        
                    }
                    else
                    {
                        readMailFragment.attachmentPosition = 0;
                        if (readMailFragment.progressDialog != null
                            && readMailFragment.progressDialog.isShowing())
                        {
                            readMailFragment.forwardQueue.clear();
                            readMailFragment.hideAttachmentDialog();
                            readMailFragment.startWriteActivity(readMailFragment.fromAction, true);
                        }
                    }
                }
                else
                {
                    L.infoWithTag("Attachment", "attachUpdateHandler->do nothing");
                }
                break;
                // send a request to download attachments
            case ATTACH_ACTION:
                readMailFragment.continueAttachmentQueue();
                break;
            case UPDATE_TEXT_ATTACH:
                AttachmentBD updateAttachment = (AttachmentBD)msg.obj;
                // Progress goes to the dialog while a reply or forward queue exists, and to the
                // grid otherwise.
                if (readMailFragment.forwardQueue.size() > 0)
                {
                    readMailFragment.updateDownloadProgress(updateAttachment);
                }
                else
                {
                    readMailFragment.updateAttachmentSize(updateAttachment);
                }
                break;

            case UPDATE_IMAP_ATTACH_PROGRESS:
                L.infoWithTag("Attachment", "UPDATE_IMAP_ATTACH_PROGRESS ReadMailHandler");
                AttachmentBD dialogAttachment = null;
                dialogAttachment = (AttachmentBD)msg.getData().getSerializable(BUNDLE_DATA_ATTACH_BD);
                if (dialogAttachment == null)
                {
                    L.logWithLevel(1, "attachment bd is null");
                    return;
                }
                // Shows or refreshes the dialog for the head, then re-posts the progress as
                // UPDATE_TEXT_ATTACH so updateDownloadProgress fills it in.
                readMailFragment.showAttachmentDialog(dialogAttachment);

                AttachmentBD imapAttachBD = (AttachmentBD) msg.getData()
                    .getSerializable(BUNDLE_DATA_ATTACHMENT);
                Message updateMsg =
                    readMailFragment.readMailHandler.obtainMessage(UPDATE_TEXT_ATTACH, imapAttachBD);
                updateMsg.obj = imapAttachBD;
                updateMsg.sendToTarget();
                break;
                
            default:
                break;
            }
        }
    };
    
    /**
     * Reads the whole source image into memory and returns it as an image response, but only while
     * fileDownloaded is set. A large image also starts a CompressThread that writes a smaller copy
     * to path for later requests. Missing, empty or unread files return null.
     */
    private WebResourceResponse getSourceFileResource(String fileName, String path)
    {
        SvnFile sourceFile = new SvnFile(fileName);
        WebResourceResponse remoteResourceResponse = null;
        if (!sourceFile.exists())
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource source file not exist");
            return remoteResourceResponse;
        }
        if (sourceFile.length() <= 0)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource source file length < 0");
            return remoteResourceResponse;
        }
        byte[] byteArr = new byte[(int)sourceFile.length()];
        ByteArrayInputStream inputStream = null;
        SvnFileInputStream fileInputStream = null;
        try
        {
            long startTime = System.currentTimeMillis();
            fileInputStream = new SvnFileInputStream(fileName);

            // Before the picture result arrives nothing is served, and the WebView's default
            // handling applies.
            if (!fileDownloaded)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource file is not downloaded");
            }
            else if (fileInputStream.read(byteArr) != -1)
            {
                L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource read file success");
                inputStream = new ByteArrayInputStream(byteArr);
                remoteResourceResponse = new WebResourceResponse("image/*", "utf-8", inputStream);
                BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();
                // canCompressFile also fills mDecodeOptions with the sample size the thread then
                // uses.
                if (canCompressFile(byteArr, mDecodeOptions))
                {
                    // 异步压缩
                    CompressThread compressThread = new CompressThread(byteArr, path, mDecodeOptions);
                    compressThread.start();

                }
                else
                {
                    L.infoWithTag("BitmapCompress",
                        "ReadMailFragment->getSourceFileResource source file need not compress");
                }
            }
            else
            {
                L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource read file failure");
            }
            logElapsedTime(startTime, "getPicture");
        }
        catch (FileNotFoundException e)
        {
            L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource FileNotFoundException");
        }
        catch (Throwable e)
        {
            L.infoWithTag("BitmapCompress", "ReadMailFragment->getSourceFileResource Throwable");
        }
        finally
        {
            try
            {
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getSourceFileResource close resources IOException ");
            }
        }
        return remoteResourceResponse;
    }

    /**
     * Reads the whole compressed copy into memory and wraps it as an image response. Returns null
     * when it cannot be opened or read.
     */
    private WebResourceResponse getBackFileResource(SvnFile fileBack)
    {
        byte[] backByteArr = new byte[(int)fileBack.length()];
        ByteArrayInputStream backInputStream = null;
        SvnFileInputStream backFileInputStream = null;
        WebResourceResponse localResourceResponse = null;
        try
        {
            backFileInputStream = new SvnFileInputStream(fileBack);
            backFileInputStream.read(backByteArr);
            backInputStream = new ByteArrayInputStream(backByteArr);
            localResourceResponse = new WebResourceResponse("image/*", "utf-8", backInputStream);
        }
        catch (FileNotFoundException e)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getBackFileResource read fileBack throw FileNotFoundException");
            return null;
        }
        catch (IOException e)
        {
            L.infoWithTag("BitmapCompress", STR_LOG_TAG + "getBackFileResource read fileBack throw IOException");
            return null;
        }
        finally
        {
            try
            {
                if (backFileInputStream != null)
                {
                    backFileInputStream.close();
                }
                if (backInputStream != null)
                {
                    backInputStream.close();
                }
            }
            catch (IOException e)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG
                    + "getBackFileResource read fileBack close resource throw IOException");
            }
        }
        return localResourceResponse;
        
    }
    
    /**
     * Decodes a thumbnail with the prepared options and writes it to originPictureName, the
     * "-back" path. Returns true only if the write succeeded.
     */
    private boolean compressFile(byte[] byteArr, String originPictureName, BitmapFactory.Options mDecodeOptions)
    {
        Bitmap mBitmap;
        boolean isSuccess = false;
        if (byteArr != null && mDecodeOptions != null)
        {
            mBitmap = MailUtil.getInstance().createImageThumbnail(byteArr, mDecodeOptions);
            if (mBitmap != null)
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile after width = "
                    + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
                // 压缩图片，并写入本地
                long startTime = System.currentTimeMillis();
                isSuccess = MailUtil.getInstance().compressBitmapToFile(mBitmap, originPictureName);
                logElapsedTime(startTime, "decodeBitmapToInputStream");
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile result = " + isSuccess);
            }
            else
            {
                L.infoWithTag("BitmapCompress", STR_LOG_TAG + "compressFile bitmap is null");
            }
        }
        return isSuccess;
    }
    
    /**
     * Decodes the bounds only first, with no pixels. Compression is needed when the sample size
     * for the screen area is above 1. At size 1 it is also needed when the image exceeds 1024×1024
     * pixels and four times its byte size is more than the free heap; that case sets inDensity to
     * 10.
     */
    private boolean canCompressFile(byte[] bitmapBytes, BitmapFactory.Options mDecodeOptions)
    {
        boolean isCanCompressed = false;
        if (mDecodeOptions == null)
        {
            return isCanCompressed;
        }
        BitmapFactory.Options opts = null;
        long startTime;
        int initWidth = 0;
        int initHeight = 0;

        startTime = System.currentTimeMillis();
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, opts);
        logElapsedTime(startTime, "getOutWidthAndHeight");
        initWidth = opts.outWidth;
        initHeight = opts.outHeight;
        // The target is the screen's pixel count. For example, a 4000×3000 image on a 1080×1920
        // screen gives ceil(sqrt(12000000 / 2073600)) = 6, rounded to 8.
        int inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, -1,
            SuperActivity.getSCREEN_WIDTH() * SuperActivity.getSCREEN_HEIGHT());
        L.infoWithTag("BitmapCompress", STR_LOG_TAG + "isCanCompressFile" + " inSampleSize = " + inSampleSize
            + " origWidth = " + opts.outWidth + " origHeight = " + opts.outHeight);

        // 值越大，图片尺寸越小
        if (inSampleSize > 1)
        {
            mDecodeOptions.inSampleSize = inSampleSize;
            isCanCompressed = true;
        }
        else
        {
            mDecodeOptions.inSampleSize = 1;
            // For example, 1200×1000 = 1.2M pixels is above 1,048,576, and a 3 MB file needs 12 MB
            // of free heap to avoid this branch.
            if (initWidth * initHeight > 1024 * 1024 && bitmapBytes.length * 4 > getAvailableMemory())
            {
                mDecodeOptions.inDensity = 10;
                isCanCompressed = true;
            }
        }
        mDecodeOptions.inJustDecodeBounds = false;
        L.infoWithTag("BitmapCompress", STR_LOG_TAG + "isCanCompressFile" + " isCanCompressed = "
            + isCanCompressed);
        return isCanCompressed;
    }
    
    private int computeSampleSize(int origWidth, int origHeight, int targetWidth, int targetHeight)
    {
        // Rounds the base size to a power of two up to 8, then to multiples of 8. For example, 3
        // gives 4, 6 gives 8 and 10 gives 16.
        int initialSize = computeBaseSampleSize(origWidth, origHeight, targetWidth, targetHeight);
        int roundedSize = 1;
        if (initialSize <= 8)
        {
            // 返回从1开始，大于或者等于initialSize的第一个2的方幂值
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        }
        else
        {
            // 将initialSize向上取整为8的倍数
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * With no target (-1) the result is 1. Otherwise it is ceil(sqrt(pixels / target)); for
     * example, 8,000,000 / 2,000,000 = 4 gives 2.
     */
    private int computeBaseSampleSize(int origWidth, int origHeight, int targetWidth, int targetHeight)
    {
        int sampleSize;
        if (targetHeight == -1)
        {
            sampleSize = 1;
        }
        else
        {
            double sqrt = Math.ceil(Math.sqrt((origWidth * origHeight) / (double)targetHeight));
            sampleSize = (int)sqrt;
        }

        return ((128 >= sampleSize) && (targetHeight == -1)) ? 1 : sampleSize;
    }

    private long getAvailableMemory()
    {
        // 虚拟机堆尚可增长的内存
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
        return availableMemory;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        L.logWithTag(3, "MemRecovery", "ReadMailFragment -> onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Static setters let code without a fragment instance reach these fields, and the most recent
     * caller's value wins.
     */
    public static void setFailedMailUid(String failedMailUid)
    {
        ReadMailFragment.failedMailUid = failedMailUid;
    }
    
    public static void setCurrentMailUid(String currentMailUid)
    {
        ReadMailFragment.currentMailUid = currentMailUid;
    }
    
    public static void setSubjectView(TextView subjectView)
    {
        ReadMailFragment.subjectView = subjectView;
    }
    
    /**
     * Background thread that fetches one detail through MailBSImpl and posts it as
     * LOAD_MAIL_DETAIL_MESSAGE. The weak reference lets the fragment be collected while the
     * request runs.
     */
    private static class LoadMailDetailAsyncTask extends Thread
    {
        private WeakReference<ReadMailFragment> fragmentRef;
        
        private String folderPath;
        
        private String mailId;
        
        private String fastFetch;
        
        private String loadMIME;
        
        private int mailDetailIndex;
        
        public LoadMailDetailAsyncTask(ReadMailFragment fragment, String folderPath, String mailId, String fastFetch,
            String loadMIME, int mailDetailIndex)
        {
            this.fragmentRef = new WeakReference<ReadMailFragment>(fragment);
            this.folderPath = folderPath;
            this.mailId = mailId;
            this.fastFetch = fastFetch;
            this.loadMIME = loadMIME;
            this.mailDetailIndex = mailDetailIndex;
        }
        
        @Override
        public void run()
        {
            L
                .logWithTag(3, STR_LOG_UI_MAIL_WR,
                ("ReadMailFragment -> LoadMailDetailAsyncTask run folderPath = " + folderPath + " mailId = " + mailId
                    + " fastFetch = " + fastFetch + " loadMIME = " + loadMIME + " mailDetailIndex = " + mailDetailIndex));
            
            // Writes the static start time that refreshReadMail reads to report the elapsed time.
            detailRequestTime = System.currentTimeMillis();
            MailDetailBD mailDetailBD =
                MailBSImpl.getInstance().getMailDetailBD(folderPath, mailId, fastFetch, loadMIME, mailDetailIndex,
                    detailRequestTime);
            if (null == fragmentRef)
            {
              
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailDetailWeakRef is null");
                return;
            }
            
            ReadMailFragment loadMailDetailFragment = fragmentRef.get();
            if (null != loadMailDetailFragment)
            {
                // removeCallbacksAndMessages(null) clears every pending message, progress and
                // picture results included, before the detail is posted.
                loadMailDetailFragment.readMailHandler.removeCallbacksAndMessages(null);
                Message msg = loadMailDetailFragment.readMailHandler.obtainMessage(LOAD_MAIL_DETAIL_MESSAGE, mailDetailBD);
                msg.obj = mailDetailBD;
                msg.sendToTarget();
            }
            else
            {
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailDetailFragment is null");
            }
        }
    }
    
    /**
     * Background thread that fetches the body images of one mail and posts the result as
     * LOAD_MAIL_PICTURE_MESSAGE, carrying the request index for the stale check.
     */
    private static class LoadMailPictureAsyncTask extends Thread
    {
        
        private WeakReference<ReadMailFragment> fragmentRef;
        
        private String folderPath;
        
        private String mailId;
        
        private int mailImageRequestIndex;
        
        public LoadMailPictureAsyncTask(ReadMailFragment fragment, String path, String mailId,
            int mailImageRequestIndex)
        {
            this.fragmentRef = new WeakReference<ReadMailFragment>(fragment);
            this.folderPath = path;
            this.mailId = mailId;
            this.mailImageRequestIndex = mailImageRequestIndex;
        }
        
        @Override
        public void run()
        {
            L
                .logWithTag(3, STR_LOG_UI_MAIL_WR,
                ("ReadMailFragment -> LoadMailPictureAsyncTask doInBackground folderPath = " + folderPath + " mailId = "
                    + mailId + " mailImageRequestIndex = " + mailImageRequestIndex));
            
            // Writes the static start time that reloadReadMailContent reports against.
            lastLoadEndTime = System.currentTimeMillis();
            ImageDownloadBD imageDownloadBD =
                MailBSImpl.getInstance().getMailImageBD(folderPath, mailId, mailImageRequestIndex, lastLoadEndTime);
            if (null == fragmentRef)
            {
                
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadMailPicWeakRef is null");
                return;
            }
            
            ReadMailFragment loadPicFragment = fragmentRef.get();
            if (null != loadPicFragment)
            {
                
                // Clears every pending message on the handler before posting the picture result.
                loadPicFragment.readMailHandler.removeCallbacksAndMessages(null);
                Message msg = loadPicFragment.readMailHandler.obtainMessage(LOAD_MAIL_PICTURE_MESSAGE, imageDownloadBD);
                msg.obj = imageDownloadBD;
                msg.sendToTarget();
            }
            else
            {
                L.logWithTag(3, STR_LOG_UI_MAIL_WR, "ReadMailFragment -> LoadMailDetailAsyncTask loadPicFragment is null");
            }
        }
    }
    
    /**
     * An inner class, because it calls compressFile on the fragment. Each instance runs one
     * compression off the WebView's request thread.
     */
    private class CompressThread extends Thread
    {
        private byte[] bitmapBytes;
        
        private String fileName;
        
        private BitmapFactory.Options decodeOptions;
        
        public CompressThread(byte[] byteArr, String originPictureName, BitmapFactory.Options mDecodeOptions)
        {
            this.bitmapBytes = byteArr;
            this.fileName = originPictureName;
            this.decodeOptions = mDecodeOptions;
        }
        
        @Override
        public void run()
        {
            L.infoWithTag("BitmapCompress", "CompressThread -> run start");
            long startTime = System.currentTimeMillis();
            // 压缩图片，并写入本地
            compressFile(bitmapBytes, fileName, decodeOptions);
            L.infoWithTag("BitmapCompress", "CompressThread -> run end consume time "
                + (System.currentTimeMillis() - startTime));
            
        }
        
    };
    
    /**
     * Swallows every touch, the same as OnTouchListenerImplementation2.
     */
    private static class BlankTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    }

    /**
     * The same rule as OnTouchListenerImplementation: a subject longer than ten lines keeps the
     * parent from intercepting until the finger lifts.
     */
    private static class SubjectTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            L.logTagged("UI_MAIL_WR", "onTouch subject");
            if (10 < subjectView.getLineCount())
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        L.logTagged("UI_MAIL_WR", "ReadMailFragment -> " + " onTouch default");
                }
            }
            return false;
        }
    }
}
