package com.huawei.anyoffice.mail.fragment;

import android.app.FragmentTransaction;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailAddresseeListBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.widget.Widget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReadMailFragment extends MailSuperFragment {

    private ImageView readStateIcon;

    private ImageView flagMailIcon;

    private TextView importanceView;

    private ImageView flagIcon;

    private ImageView previousIcon;

    private LinearLayout deleteMailLayout;

    private LinearLayout bccGroupLayout;

    private LinearLayout ccGroupLayout;

    private ImageView flagIcon2;

    private LinearLayout attachGroupLayout;

    private TextView attachCountView;

    private ImageView attachmentIcon;

    private ReadMailLayout mailLayout;

    private LinearLayout actionBarLayout;

    private LinearLayout infoLayout;

    private LinearLayout infoLayout2;

    private LinearLayout pictureLayout;

    private WebView mailWebView;

    private TextView hideDetailText;

    private TextView errorTextView;

    private TextView errorHintView;

    private LinearLayout attachmentLayout;

    private LinearLayout contentLayout;

    private LinearLayout bottomBarLayout;

    private View actionLayoutOne;

    private View rootView;

    private LinearLayout attachmentArea;

    private LinearLayout headerLayout;

    private LinearLayout attachmentContainer;

    /**
     * bottom marker view
     */
    private View bottomMarker;

    private boolean resumed = true;

    private MailMainActivity mailActivity;

    private Button actionButton;

    private Button acceptButton;

    private Button acceptButton2;

    private MailDetailBD mailDetail;

    private MailListItemBD mailListItem = new MailListItemBD();

    private LinearLayout.LayoutParams contentLayoutParams;

    private int addressListType;

    private AnyMailApplication app;

    private int fromAction = 6;

    private String accountId = "";

    private ArrayList<String> mailIds = new ArrayList<String>();

    private Widget toastWidget = null;

    private boolean isEasProtocol = false;

    private PopupWindow replyPopup = null;

    private ReadCapsuleContainer capsuleContainer;

    private String readFlag;

    private String starFlag;

    private int mailPosition;

    private String completeState = null;

    private String downloadChoice = null;

    private String replyStatus = "";

    private boolean contentLoaded = false;

    private boolean isForwarded = false;

    private String bccAddress;

    private int attachmentLoadCount = 0;

    private Map<String, String> trackerParams = new HashMap<String, String>();

    /**
     * These statics are shared by every instance of this fragment. loadCurrentMail resets them for
     * each new mail.
     */
    private static String currentMailUid;

    private static String failedMailUid;

    private static long detailRequestTime = 0L;

    private boolean forceFullDetail = false;

    /**
     * set attachment position to remember
     * attachment index
     */
    private int attachmentPosition = 0;

    /**
     * attachment list
     */
    public ArrayList<AttachmentBD> attachmentList;

    /**
     * attachment adapter
     */
    private AttachmentAdapter attachmentAdapter;

    public ArrayList<AttachmentBD> forwardQueue;

    private boolean htmlMode = false;

    private AnimationDrawable loadingAnimation2;

    private static int mailDetailRequestIndex;

    private static TextView subjectView;

    /**
     * attachment download queue
     */
    public ArrayList<AttachmentBD> attachmentDownloadQueue;

    /**
     * file download state
     */
    private volatile boolean fileDownloaded = true;

    /**
     * toggle mail read state
     */
    private void toggleReadFlag() {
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
            importanceView.setText(R.string.mail_read);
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
            importanceView.setText(R.string.mail_unread);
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
            attachCountView.setText(R.string.mail_mark);
            flagIcon2.setVisibility(View.GONE);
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
            attachCountView.setText(R.string.mail_unmark);
            flagIcon2.setVisibility(View.VISIBLE);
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
        // Offline protocols get a toast and no delete request is sent.
        if (MailUtil.getInstance().isOfflineProtocol(app)) {
            toastWidget.showToastResource(R.string.delete_mail_failed_dueto_offline,
                    Toast.LENGTH_SHORT);
        } else {
            L.logTagged("UI_MAIL_WR", "ReadMailFragment -> delete mail.");
            // Attachment downloads are cleared before the delete is issued, so none keep running
            // for a mail that is being removed.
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
            if (getActivity() == null) {
                updateMailFlag("3");
                return;
            }

            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager()
                    .beginTransaction();
            // An accepted invitation ("1") has its calendar entry removed, keyed by bccAddress.
            // replyStatus is then cleared so this runs only once.
            if (!TextUtils.isEmpty(replyStatus) && "1".equals(replyStatus)) {
                replyStatus = "";
                CalendarContractUtil.getInstance(getActivity().getApplicationContext())
                        .deleteScheduleByUid(bccAddress);
            }

            // With more than one mail, the reader stays open and moves on. With a single mail,
            // phones finish the activity and slide back to the list, and pads remove this
            // fragment.
            if (app.getBdList().size() > 1) {
                // update mail flag
                updateMailFlag("3");
                // This clamps a position past the end to the last entry. For example, with 4
                // entries left and position 5, it reads mail 4. A smaller position is kept, so the
                // mail that followed the deleted one is shown next.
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
            // This marks the folder for a refresh, so the list shows the deletion when it is seen
            // again.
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
            // On failure, replyStatus "0" shows the accept-schedule message and any other value
            // shows the refuse message. Both accept buttons are enabled again so the user can
            // retry.
            if (replyStatus.equals("0")) {
                toastWidget.showToastResource(R.string.accept_schedule_failed, Toast.LENGTH_SHORT);
            } else {
                toastWidget.showToastResource(R.string.refuse_schedule_failed, Toast.LENGTH_SHORT);
            }
            acceptButton.setEnabled(true);
            acceptButton2.setEnabled(true);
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
            // Measuring with 0 specs (UNSPECIFIED) gives a measured height before the view is
            // drawn. That height is used as the popup's y offset from the anchored edge.
            infoLayout2.measure(0, 0);
            if (MailMainActivity.isPhone()) {
                // On phones the popup is anchored to the bottom right, and on pads to the top
                // right, each offset by the info bar height.
                replyPopup.showAtLocation(actionBarLayout.getRootView(), Gravity.BOTTOM
                                | Gravity.RIGHT, 0, infoLayout2.getMeasuredHeight());
            } else {
                replyPopup.showAtLocation(actionBarLayout.getRootView(),
                        Gravity.TOP | Gravity.RIGHT, 0, infoLayout2.getMeasuredHeight());
            }
        }
    }

    /**
     * update navigation button
     */
    private void updateNavigationButtons() {
        // When the list has one mail, position 1 is also the last. The first branch handles that
        // case, so both directions get disabled. ccGroupLayout and flagIcon belong to "next", and
        // bccGroupLayout and previousIcon belong to "previous".
        if (mailPosition == 1) {
            // if first
            if (app.getBdList().size() > 1) {
                flagIcon.setImageResource(R.drawable.next);
                ccGroupLayout.setEnabled(true);
                mailLayout.setEnd(false);
            } else {
                flagIcon.setImageResource(R.drawable.next_grey);
                ccGroupLayout.setEnabled(false);
                mailLayout.setEnd(true);
            }
            previousIcon.setImageResource(R.drawable.previous_grey);
            bccGroupLayout.setEnabled(false);
            mailLayout.setFirst(true);
        } else if (mailPosition == app.getBdList().size()) {
            // if last
            flagIcon.setImageResource(R.drawable.next_grey);
            ccGroupLayout.setEnabled(false);
            mailLayout.setEnd(true);
            previousIcon.setImageResource(R.drawable.previous);
            bccGroupLayout.setEnabled(true);
            mailLayout.setFirst(false);
        } else {
            // middle
            flagIcon.setImageResource(R.drawable.next);
            ccGroupLayout.setEnabled(true);
            mailLayout.setEnd(false);
            previousIcon.setImageResource(R.drawable.previous);
            bccGroupLayout.setEnabled(true);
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
        // A fragment that is not attached returns before any state is reset.
        if (!isAdded()) {
            return;
        }
        fileDownloaded = true;
        // This must happen before any new request is sent. refreshReadMail compares the result's
        // index with this one and ignores replies to requests made before this load.
        mailDetailRequestIndex++;
        forceFullDetail = false;
        clearAttachmentQueue(true, 0);
        failedMailUid = "";
        currentMailUid = "";
        contentLoaded = false;
        // Only one of the two flags is reset, depending on the protocol: downloadChoice for EAS,
        // completeState otherwise.
        if (isEasProtocol) {
            downloadChoice = "0";
        } else {
            completeState = "1";
        }
        releaseResources(true);
        // get current mail position data
        mailListItem = (MailListItemBD) app.getBdList().get(mailPosition - 1);
        // Unread mail ("0") is marked read both locally and on the server (request 1012). The list
        // is also flagged for a refresh.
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
        loadMailAddressList("0");
        // refresh layout
        initReadMailViews();
        if (!MailMainActivity.isPhone()) {
            // pad, refresh second fragment
            ((MailMainActivity) getActivity())
                    .refreshCurrentFragment(1, mailPosition);
        }
        // A refresh of inbox data is started after every navigation.
        MailUtil.getInstance().fetchMailData(MailMainFragment.getInboxPath(), getActivity());
        L.infoWithTag("UI_MAIL_WR", "ReadMailFragment -> gotoNext end.");
    }

    /**
     * get mail address list
     */
    private void loadMailAddressList(String checkDb) {
        // With checkDb "0", an already filled "to" list means the lookup is skipped. Any other
        // value always queries again and copies to/cc/bcc into mailDetail if it exists.
        if (mailListItem.getTo().getMailAddrListNum() != 0
                && "0".equals(checkDb)) {
            return;
        }
        // get mail address
        L.logTagged("ReadMailFragment -> ", "ReadMailFragment -> getMailAddressList.");
        // This local list hides the field of the same name, so the lookup never changes the
        // fragment's mailIds.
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
        // This is the elapsed time since detailRequestTime. That value is static, so it is shared
        // by all instances.
        trackerParams.put("getMailDetailTimeToken",String.valueOf(System.currentTimeMillis() - detailRequestTime));

        // With no activity attached, nothing is touched. The tracker parameters built above are
        // still reset.
        if (getActivity() == null) {
            L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail result is null");
        } else {
            String errorCode = result.getErrorCode();
            L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail errorCode = " + errorCode);
            // An empty error code is only logged, and the view is left unchanged.
            if (TextUtils.isEmpty(errorCode)) {
                L.logWithTag(1, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail errorCode is null or empty string");
            } else {
                trackerParams.clear();
                if (errorCode.equals("0")) {
                    // 0  request Success
                    mailWebView.setHorizontalScrollBarEnabled(true);
                    trackerParams.put("errorcode", result.getErrorCode());
                    TrackerSendUtil.getInstance().sendTracker("getMailDetail", "AnyMail",
                            "Get mailDetail success, mailId:" + result.getUid(), trackerParams);
                    if (mailListItem != null) {
                        // A result is shown only if it matches both the current uid and the
                        // current mailDetailRequestIndex. loadCurrentMail bumps the index on every
                        // navigation, so a late response for an earlier view of the same mail is
                        // dropped.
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
                    // Errors are only shown for the mail currently requested. A failure for any
                    // other uid is logged and ignored.
                    if (result.getUid().equals(currentMailUid)) {
                        L.logWithTag(3, "UI_MAIL_WR", "ReadMailFragment -> refreshReadMail the same email in "
                                + "error branch MailJNIBridge.onLineFlag = " + MailJNIBridge.onLineFlag);
                        // These two codes go to handleDeletedMail instead of the inline error
                        // view.
                        if ("1012".equals(errorCode)
                                || "1008".equals(errorCode)) {
                            handleDeletedMail();
                        } else {
                            adjustContentMargins();
                            mailWebView.setHorizontalScrollBarEnabled(false);
                            errorTextView.setVisibility(View.VISIBLE);
                            errorHintView.setVisibility(View.VISIBLE);
                            // set attachment icon gone
                            attachmentIcon.setVisibility(View.GONE);
                            loadingAnimation2.stop();
                            if (MailJNIBridge.onLineFlag) {
                                showMailDetailFailure(errorCode);
                            } else {
                                // When offline, the first failure for a mail only records its uid
                                // in failedMailUid and shows no failure message. A second failure
                                // for that same uid shows it. A failure for a different uid
                                // replaces the recorded uid and waits for a later push to fetch
                                // the detail again.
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
     * Adjust content margins between the top layout and the bottom marker
     */
    private void adjustContentMargins() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int contentLayoutTop = actionLayoutOne.getTop();
        int contentLayoutBottom = bottomMarker.getBottom();
        int topLayoutTopMargin = 0;
        int topLayoutBottomMargin = 0;
        // A top or bottom of 0 means the views have not been laid out yet. In that case each
        // margin falls back to a quarter of the screen height, for example 480 and 480 on a screen
        // 1920 high.
        if (contentLayoutTop == 0 || contentLayoutBottom ==0) {
            topLayoutTopMargin = height / 4;
            topLayoutBottomMargin = height / 4;
        } else {
            topLayoutTopMargin = contentLayoutTop;
            // The top margin is the action layout's top, and the bottom margin is half the span
            // down to the bottom marker. For example, top 200 and bottom 1400 give margins of 200
            // and 600.
            topLayoutBottomMargin = (contentLayoutBottom - contentLayoutTop) / 2;
        }
        L.logWithTag(3, "UI_START", "ReadFragment position top:"
                + contentLayoutTop + ";bootom:" + contentLayoutBottom);
        int topMargin = topLayoutTopMargin;
        int bottomMargin = topLayoutBottomMargin;
        // The params are created once and reused on later calls. Only the margins are changed each
        // time.
        if (contentLayoutParams == null) {
            contentLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        contentLayoutParams.setMargins(0, topMargin, 0, bottomMargin);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.invalidate();
    }

    /**
     * request result callback
     */
    @Override
    protected void onCallbackResult(int i, int j, BasicBD result) {
        super.onCallbackResult(i, j, result);
        switch (i) {
            case 1001:
            case 1002:
                if (!htmlMode) {
                    mailActivity.refreshCurrentFragment(0, -1);
                }
                MailUtil.getInstance().fetchMailData(MailMainFragment.getInboxPath(), getActivity());
                break;
            // Requests 1005 and 1009 share one handler and differ only in the flag they pass.
            case 1005:
                handleDeleteMailResponse(false, result);
                break;
            case 1008:
                updateAttachmentState(result);
                break;
            case 1009:
                handleDeleteMailResponse(true, result);
                break;
            case 1024:
                // Request 1024 only shows a not-online toast. It needs toastWidget to be set.
                toastWidget.showToast(getString(R.string.isNotOnLine), Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    private void continueAttachmentQueue() {
        // The caller must ensure forwardQueue is non-empty, because remove(0) throws on an empty
        // list. Once the queue is drained, the write screen opens.
        forwardQueue.remove(0);
        if (forwardQueue.size() > 0) {
            chooseNextAttachmentDownload(2);
        } else {
            hideAttachmentDialog();
            startWriteActivity(fromAction, true);
        }
    }

    public void cancelAttachmentDownload(BasicBD result, boolean continueQueue) {
        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload errorCode:"
                + result.getErrorCode());
        // Only a successful cancel ("0") changes queues or state. Any other error code leaves
        // everything as it was.
        if (result.getErrorCode().equals("0")) {
            if (forwardQueue.size() > 0) {
                L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload cancel reply or forward attachment "
                        + "isChooseNext = " + continueQueue);
                // When isForwarded is set, the head of forwardQueue is kept and the flag is
                // cleared. Otherwise the head item is dropped before deciding whether to continue.
                if (isForwarded) {
                    isForwarded = false;
                } else {
                    // remove download item
                    forwardQueue.remove(0);
                }
                // The next forward attachment is only taken when items remain and the caller asked
                // to continue. Otherwise the write screen opens with whatever has been gathered.
                if (forwardQueue.size() > 0 && continueQueue) {
                    chooseNextAttachmentDownload(2);
                } else {
                    hideAttachmentDialog();
                    startWriteActivity(fromAction, true);
                }
            } else {
                L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload cancel open or save attachment");
                if (attachmentDownloadQueue.size() > 0) {
                    updateAttachmentStatus(0);
                    // A non-zero attachmentLoadCount leads to the leave-read-mail path. Both the
                    // counter and the download queue are reset afterwards in every case.
                    if (attachmentLoadCount != 0) {
                        L.infoWithTag("Attachment", "ReadMailFragment -> cancelAttachmentDownload leave read mail");
                        // With the value 32, the status reset below is skipped, but the counter
                        // and queue are still cleared.
                        if (attachmentLoadCount != 32) {
                            for (AttachmentBD item : attachmentList) {
                                                                    // Only items in status "2" are reset. An empty,
                                                                    // unparsable or non-positive currentSize gives "0".
                                                                    // A positive size gives "3" when sync is enabled and
                                                                    // "0" otherwise. For example, "1024" with sync gives
                                                                    // "3", and "abc" gives "0".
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
                            // An operation of "1" is turned back into "0" before the download is
                            // issued again.
                            if (attachmentBD.getOperation().equals("1")) {
                                attachmentBD.setOperation("0");
                            }
                            if (continueQueue) {
                                // The request code 1008 routes the response to
                                // updateAttachmentState in onCallbackResult.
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

}
