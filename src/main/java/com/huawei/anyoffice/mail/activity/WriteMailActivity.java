/*
 * Composes and sends mail. The screen has To, Cc and Bcc capsule rows, a subject, a plain-text
 * body, an attachment grid and, for replies and forwards, an editable WebView that holds the
 * quoted original. onCreate either restarts share launches through StartActivity or calls
 * initAppNames, which binds the views and branches on the "from" extra; some branches finish later
 * in initDetailViews when the mail detail arrives. Sending, draft saves, downloads and image
 * fetches go through MailBSImpl and come back by invoke ID in onBusinessResult. Page script
 * reports through prompt() into JavaScriptInterface and two weakly held Handlers. Edits are
 * compared against the values loaded at start, so the exit dialog, onStop, onDestroy and a
 * one-minute timer can decide whether to save a draft.
 */
package com.huawei.anyoffice.mail.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.huawei.anyoffice.mail.adapter.WriteMailAttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadedBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.MailSendBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SaveDraftBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.FileHandle;
import com.huawei.anyoffice.mail.utils.JsUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.AttachmentGridView;
import com.huawei.anyoffice.mail.view.MyWebView;
import com.huawei.anyoffice.mail.view.ReadCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsule;
import com.huawei.anyoffice.mail.view.WriteCapsuleContainer;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.doc.SecReader;
import com.huawei.anyoffice.sdk.exception.NoRMSAppFoundException;
import com.huawei.anyoffice.sdk.exception.NoRecommendedAppException;
import com.huawei.anyoffice.sdk.fsm.SvnFile;
import com.huawei.anyoffice.sdk.fsm.SvnFileInputStream;
import com.huawei.anyoffice.sdk.fsm.SvnFileTool;
import com.huawei.anyoffice.sdk.web.WebApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteMailActivity extends MailSuperActivity {
    /**
     * Intent extra key for the source folder path; the draft-refresh broadcasts reuse it to name
     * the folder that changed.
     */
    private static final String MAIL_FOLDER_PATH = "folderPath";

    /**
     * Intent extra key whose int value becomes fromType. onCreate finishes when neither this extra
     * nor a share intent is present. openContactPicker sends 5 under the same key to the contact
     * picker.
     */
    private static final String MAIL_FROM = "from";

    /**
     * Full-screen overlay shown while the attachment popup is open. Its touch listener consumes
     * every touch, and the popup's dismiss listener hides it again.
     */
    private View overlapView;

    private LayoutInflater inflater;

    private LinearLayout toContainer;

    private LinearLayout ccCapsuleLayout;

    private LinearLayout bccCapsuleLayout;

    private LinearLayout ccLayout;

    private LinearLayout bccLayout;

    private TextView ccBccHideLabel;

    private TextView sendText;

    private WebView replyWebView;

    private WriteCapsuleContainer toCapsuleContainer;

    private WriteCapsuleContainer ccCapsuleContainer;

    private WriteCapsuleContainer bccCapsuleContainer;

    private WriteCapsule toCapsule;

    private WriteCapsule ccCapsule;

    private WriteCapsule bccCapsule;

    private ImageView toImageView;

    private ImageView ccImageView;

    private ImageView bccImageView;

    private View toDivider;

    private View ccDivider;

    private View bccDivider;

    private ImageView importantImage;

    private ImageView attachmentImage;

    private EditText subjectEdit;

    private EditText bodyEditText;

    private RelativeLayout importantLayout;

    private LinearLayout attachmentsContainer;

    private View attachmentsDivider;

    private LinearLayout backButton;

    private LinearLayout sendButton;

    private AttachmentGridView attachmentGrid;

    private LinearLayout attachmentDialogLayout;

    private PopupWindow attachmentPopup;

    private MailListItemBD mailListItem;

    private MailDetailBD mailDetail;

    /**
     * Set from the isFromOutBox extra for fromType 1. While it is true, Send first calls
     * leaveEditMail with invoke ID 2000 and sends only when that call succeeds. onDestroy calls
     * leaveEditMail again if no send succeeded.
     */
    private boolean isFromOutbox = false;

    /**
     * Set only after the outbox path (invoke 2000) has sent, so onDestroy does not call
     * leaveEditMail a second time.
     */
    private boolean sendSucceeded = false;

    /**
     * Launch mode from the "from" extra (-1 when missing), replaced by 13 for share intents.
     * Setup, subjects, recipients, exit animations, change checks and reply-state updates all
     * switch on it.
     */
    private int fromType;

    private Intent launchIntent;

    /**
     * Gateway policy values read in initAppNames. Empty or "1" allows the feature; any other value
     * hides the control in applySendPolicy. The "0" defaults hold only until the policy is read.
     */
    private String attachmentSendEnabled = "0";

    private String sendMailEnabled = "0";

    /**
     * HTML of the quoted-header block that onPageFinished inserts above the original mail. It is
     * empty when no header is used. getHtmlReplyHead replaces it with the edited version read back
     * from the page.
     */
    private String replyHead;

    /**
     * Quoted original as it will be sent. formatReplyContent overwrites it with its formatted
     * HTML, and getHtmlReplyContent replaces it with the edited page content.
     */
    private String replyContent;

    /**
     * Uid of the mail being answered or forwarded. It is "0" for draft and outbox edits. It is
     * used to match image reloads, to update the reply state after sending, and in leaveEditMail
     * calls.
     */
    private String replyUid;

    /**
     * Uid of the draft being edited. When it starts empty, the first successful save fills it, so
     * later saves carry the same uid through buildSendMail.
     */
    private String uid;

    private String folderPath;

    private String folderName;

    /**
     * True only while a contact-picker result is handled, so a focus change on subject or body
     * during that time skips its collapse-and-refocus step.
     */
    private boolean isReturningFromActivity = false;

    /**
     * When true, collectPersons leaves out capsules marked invalid. buildSendMail sets it; the
     * widget's dismiss listener clears it.
     */
    private boolean isSuppressingInvalidContacts = false;

    /**
     * The following flags record whether subject, importance and body differ from their loaded
     * values. Together with the recipient and attachment checks they decide the exit dialog, the
     * onDestroy save and the first auto-save.
     */
    private boolean subjectChanged;

    /**
     * Current importance toggle; wasImportant holds the value loaded from the source mail.
     */
    private boolean isImportant;

    private boolean wasImportant;

    private boolean importantChanged;

    private boolean bodyChanged;

    /**
     * True when the gateway protocol is "0". Attachments are then matched by attach id instead of
     * file name, and status "2" or "3" clicks go to processAttachmentDownloading.
     */
    private boolean usesAttachmentIds;

    /**
     * Mail type sent with the mail. It is chosen at setup, upgraded in buildSendMail when the
     * history was edited, and switched to the draft value after the first auto-save.
     */
    private String mailType;

    /**
     * Full path that the camera app was told to write to; onActivityResult for request 4
     * compresses this file.
     */
    private String cameraImagePath;

    /**
     * Handler message sent once the quoted history has been read back from the page: 2 continues
     * sending, 3 opens the exit dialog. It is -1 until Send or Back sets it.
     */
    private int historyCheckWhat = -1;

    /**
     * Becomes true once the quoted history may have been edited: by a long press, by a key, cut or
     * paste reported from the page, or by MyWebView.isChanged. Buildsendmail then upgrades the
     * mail type.
     */
    private boolean isHistoryChanged = false;

    /**
     * Objects that onJsPrompt may dispatch to, keyed by the "obj" field of the prompt JSON.
     * loadReplyHtml registers "jsInterface".
     */
    private HashMap<String, Object> jsInterfaces = new HashMap<String, Object>();

    /**
     * Attachment last tapped in the grid; the download and open helpers all act on it.
     */
    private AttachmentBD currentAttachment;

    /**
     * Set while a picker or the camera is in front, so onStop does not treat that as going to
     * background and auto-save. onResume clears it.
     */
    private boolean isAddingAttachment = false;

    /**
     * currentDraft is the mail built by the latest auto-save attempt. lastSavedDraft is a clone of
     * it, taken when an auto-save succeeds, and later ticks compare against it. Both are accessed
     * under this activity's monitor.
     */
    private MailSendBD currentDraft;

    private MailSendBD lastSavedDraft;

    /**
     * Fires autoSaveDraft every 60000 ms on the Timer's own thread. It is cancelled in onStop when
     * the app goes to background and in onDestroy.
     */
    private Timer autoSaveTimer;

    private WriteMailAttachmentAdapter currentAdapter;

    /**
     * Camera file name. compressPictureToFile reuses it for the compressed copy at the external
     * storage root.
     */
    private String cameraImageName;

    /**
     * Uid of the mail whose attachments are downloaded: the draft uid for fromType 1, otherwise
     * replyUid (see getCurrentMailUid).
     */
    private String currentMailUid;

    /**
     * Mail type values. "3" marks a new mail and becomes "4" after the first successful auto-save.
     * "1" goes with forwards and "2" with replies; they become "5" and "6" when the content class
     * is "3" or the quoted history was edited.
     */
    private static final String MAIL_TYPE_NEW = "3";

    private static final String MAIL_TYPE_OLD = "1";
    private static final String MAIL_TYPE_OLD2 = "5";
    private static final String MAIL_TYPE_OLD3 = "6";

    private static final String MAIL_TYPE_REPLY = "2";

    private static final String MAIL_TYPE_DRAFT_NEW = "4";

    /**
     * Set by clearAttachmentQueue, so the next successful cancel result empties the whole queue
     * instead of starting the next download.
     */
    private boolean isClearingQueue;

    /**
     * When a tap asks to open an attachment that is not downloaded while another is downloading,
     * that download is cancelled. A clone of the tapped attachment waits here, and the cancel
     * result puts it at the head of the queue.
     */
    private boolean openPendingAttachment;

    private AttachmentBD pendingAttachment;
    /**
     * True when the instance was recreated from saved state and finished at once; onDestroy then
     * skips all cleanup and any draft save.
     */
    private boolean isMemRecovery;

    private Resources resources = null;

    private SettingsGatewayPolicyBD gatewayPolicy;

    private SettingsMailServerBD mailServerSettings;

    private SettingsCommonBD commonSettings;

    private SoundPool soundPool;

    /**
     * True only after the layout is built in onCreate. Every deliberate exit (send, discard, save
     * from the dialog, exit with no changes) clears it, so onDestroy auto-saves only when the
     * screen goes away some other way.
     */
    private boolean shouldSaveDraftOnDestroy = false;

    /**
     * Fields that buildSendMail records for the send tracker; entries are added and overwritten by
     * key.
     */
    private Map<String, String> trackerParams = new HashMap<String, String>();

    /**
     * Path of the last compressed camera image, which compressPictureToFile returns.
     */
    private String savedPicturePath = "";

    /**
     * Delivers attachment download progress (what 0) and failures (what 3) to the activity on the
     * looper of the thread that created it. It holds the activity weakly, so queued messages do
     * not keep a finished activity alive; messages arriving after the activity is collected are
     * only logged.
     */
    private static class HandlerExtensionHandler extends Handler {
        private WeakReference<WriteMailActivity> activityRef;

        public HandlerExtensionHandler(WriteMailActivity writeMailActivity) {
            activityRef = new WeakReference<WriteMailActivity>(writeMailActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                L.logWithTag(Log.DEBUG, "WriteMailActivity -> ", "WriteMailActivity -> handleMessage weakWriteMailActivity is null");
            } else {
                WriteMailActivity writeMainActivity = activityRef.get();

                if (writeMainActivity == null) {
                    L.logWithTag(Log.DEBUG, "WriteMailActivity -> ", "WriteMainActivity -> handleMessage writeMainActivity is null");
                } else {
                    switch (msg.what) {
                        case 0:
                            // Progress messages carry an AttachmentBD built by
                            // postAttachmentSizeUpdate.
                            writeMainActivity.updateAttachmentProgress((AttachmentBD) msg.obj);
                            break;
                        case 3:
                            // Failure messages carry the error code string from
                            // postAttachmentFailure.
                            writeMainActivity.handleAttachmentDownloadFailure(msg);
                            break;
                        default:
                            break;
                    }

                    super.handleMessage(msg);
                }
            }

        }

    }

    /**
     * Runs the read-back of the edited quoted history and the step that follows it. What 0 and 1
     * run JavaScript that prompt()s the header or content HTML back to onJsPrompt. What 2 applies
     * Send's checks and sends; what 3 opens the exit dialog. JavaScriptInterface posts these
     * messages after each read-back.
     */
    private static class WriteMailHandler extends Handler {
        private WeakReference<WriteMailActivity> activityRef;

        public WriteMailHandler(WriteMailActivity writeMailActivity) {
            activityRef = new WeakReference<WriteMailActivity>(writeMailActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                L.logWithTag(Log.DEBUG, "WriteMailActivity -> ", "WriteMailActivity -> handleMessage weakWriteMailActivity is null");
            } else {
                WriteMailActivity writeMainActivity = activityRef.get();

                if (writeMainActivity == null) {
                    L.logWithTag(Log.DEBUG, "WriteMailActivity -> ", "WriteMainActivity -> handleMessage writeMainActivity is null");
                } else {
                    switch (msg.what) {
                        case 0:
                            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> handler CHECK_HISTORY_HEAD");
                            // Asks the page for the innerHTML of the first element named as the
                            // header div, or '' when it is absent. onJsPrompt routes the resulting
                            // JSON to getHtmlReplyHead.
                            writeMainActivity.replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyHead',args:document" +
                                            ".getElementsByName('AnyOffice-Background-Image')[0]?document.getElementsByName('AnyOffice-Background-Image')[0]" +
                                            ".innerHTML:''}));");
                            break;
                        case 1:
                            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> handler CHECK_HISTORY_CONTENT");
                            // Same as above for the first element named 'content'; the answer
                            // reaches getHtmlReplyContent.
                            writeMainActivity.replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyContent',args:document" +
                                            ".getElementsByName('content')[0]?document" +
                                            ".getElementsByName('content')[0].innerHTML:''}));");
                            break;

                        case 2:
                            // Same decision as a direct Send tap. An outbox mail goes through
                            // leaveEditMail (result 2000) first. Other mails are refused with more
                            // than 32 attachments or more than 20971520 bytes (20 × 1024 × 1024)
                            // in total.
                            if (writeMainActivity.isFromOutbox) {
                                MailBSImpl.getInstance()
                                        .leaveEditMail(writeMainActivity.folderPath, writeMainActivity.replyUid, writeMainActivity,
                                                2000);
                            } else {
                                if (writeMainActivity.attachments.size() > 32) {
                                    Toast.makeText(writeMainActivity, writeMainActivity.getResources().getString(
                                            R.string.mail_attachments_exceed_max_number), Toast.LENGTH_SHORT).show();
                                } else {
                                    long totalSize = 0;
                                    for (AttachmentBD attachmentBD : writeMainActivity.attachments) {
                                        String attSize = attachmentBD.getSize();
                                        // Sizes are decimal byte strings, and blank sizes count as
                                        // zero. For example, "1048576", "" and "2097152" add up to
                                        // 3145728, which is under the limit.
                                        if (!TextUtils.isEmpty(attSize)) totalSize += Long.parseLong(attSize);
                                    }
                                    if (totalSize > 20971520L) {
                                        Toast.makeText(writeMainActivity, writeMainActivity.getResources().getString(
                                                        R.string.mail_attachments_exceed_size),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        writeMainActivity.sendMail();
                                    }
                                }
                            }
                            break;

                        case 3:
                            L.infoWithTag("UI_MAIL_WR",
                                    "WriteMailActivity -> handler SAVE_DRAFT isHistoryChanged = " + writeMainActivity.isHistoryChanged);
                            // The history is read back at this point, so showExitDialog sees
                            // isHistoryChanged and the updated reply fields.
                            writeMainActivity.showExitDialog();
                            break;
                        default:
                            break;
                    }

                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Both handlers are created during construction, so they are bound to the main looper and
     * their callbacks may touch views.
     */
    private final Handler writeMailHandler = new WriteMailHandler(this);

    private final Handler extensionHandler = new HandlerExtensionHandler(this);

    /**
     * Recipients loaded at start for each field. They seed the capsule containers and are the
     * baseline that hasRecipientsChanged compares the live capsules against.
     */
    private List<PersonBD> toPersons = new ArrayList<PersonBD>();

    private List<PersonBD> ccPersons = new ArrayList<PersonBD>();

    private List<PersonBD> bccPersons = new ArrayList<PersonBD>();

    /**
     * Subject and body as loaded; the text watchers compare the editors against these values to
     * set the change flags.
     */
    private String subject = "";

    private String body = "";

    /**
     * HTML loaded into the quoted-history WebView by loadReplyHtml. When it and replyHead are both
     * empty, the WebView is hidden.
     */
    private String webHtml = "";

    private Widget widget = null;

    /**
     * Attachments that came with the source mail. They are the baseline for
     * hasAttachmentCountChanged and hasAttachmentContentChanged.
     */
    private ArrayList<AttachmentBD> originalAttachments = new ArrayList<AttachmentBD>();

    /**
     * Download queue. Index 0 is the attachment being fetched. Each entry's operation is "0" (open
     * when finished) or "1" (download only). Results always act on the head.
     */
    private ArrayList<AttachmentBD> attachmentDownloadQueue = new ArrayList<AttachmentBD>();

    // display on screen
    private ArrayList<AttachmentBD> attachments = new ArrayList<AttachmentBD>();

    /**
     * Keeps subjectChanged in step with the editor and refreshes the Send button on every edit.
     */
    private TextWatcher subjectEditWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            initScreenInfo();
            // The comparison is against the loaded subject, so typing and then restoring the
            // original text clears the flag again.
            if (!subject.equals(s.toString())) {
                subjectChanged = true;
            }else {
                subjectChanged = false;
            }
        }
    };

    /**
     * Keeps bodyChanged in step with the editor. When the baseline body is non-empty, the first
     * callback is treated as the loaded text being written and does not set the flag.
     */
    private TextWatcher bodyEditWatcher = new TextWatcher() {
        private boolean isFirstChange = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            initScreenInfo();
            // With an empty baseline every callback is compared. Otherwise the first callback only
            // clears isFirstChange and later ones compare against body.
            if (!isFirstChange || TextUtils.isEmpty(body)) {
                isFirstChange = false;
                if (!body.equals(s.toString())) {
                    bodyChanged = true;
                }else {
                    bodyChanged = false;
                }
            } else {
                isFirstChange = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.logWithTag(Log.DEBUG, "UI_START", "WriteMailActivity -> onCreate isShowMultiFactor = "
                + MultiFactorActivity.showProtocolChangedDialog());
        // When the protocol-changed dialog is due, the screen closes before any layout is built.
        if (MultiFactorActivity.showProtocolChangedDialog()) {
            finish();
            return;
        }
        if (getIntent() == null) {
            return;
        }
        // A restored instance is not rebuilt. It is marked as memory recovery and finished, and
        // onDestroy then skips its cleanup and draft saving.
        if (savedInstanceState != null) {
            L.logWithTag(Log.DEBUG, "MemRecovery", "WriteMailActivity -> onCreate savedInstanceState is not null");
            isMemRecovery = true;
            finish();
            return;
        }
        // Returns early, with no layout, when isSDOS accepts the intent.
        if (isSDOS(getIntent())) {
            return;
        }
        L.logWithTag(Log.DEBUG, "UI_START", "WriteMailActivity -> onCreate TASK_ID:" + getTaskId());
        // Only share intents, or launches that carry the "from" extra, are handled.
        if (!MailUtil.getInstance().isSendIntent(getIntent()) && !getIntent().hasExtra(MAIL_FROM)) {
            finish();
            return;
        }
        // No live state in any of the listed screens and a share launch: restart through
        // StartActivity with a clone of this intent, so the share is replayed after startup. Given
        // the guard above, the last clause is true only for share intents.
        if (MailMainActivity.getSessionToken() == null
                && CalendarMonthActivity.getSharedObject() == null
                && CalendarListActivity.getAvailable() == null
                && ContactMainActivity.initScreenInfo() == null
                && (MailUtil.getInstance().isSendIntent(getIntent()) || !getIntent().hasExtra(MAIL_FROM))) {
            L.infoWithTag("UI_START", "WriteMailActivity -> onCreate jump2 MailMainActivity");

            // Clears notification id 200 and sets the unread count to 0 before restarting.
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(200);
            MessageService.setUnreadCount(this, 0);

            ((AnyMailApplication) getApplication()).setStartFromShare(true);

            Intent targetIntent = (Intent) getIntent().clone();
            targetIntent.setComponent(new ComponentName(this, StartActivity.class));
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // These markers let the start flow send the user on to this screen after startup.
            targetIntent.putExtra("fromType", "fromShare");
            targetIntent.putExtra("toDst", "toWriteMail");

            L.infoWithTag("UI_START",
                    "WriteMailActivity -> onCreate TASK_ID targetIntent:" + targetIntent.toUri(0));

            startActivity(targetIntent);
            finish();
            return;
        }

        getWindow().setBackgroundDrawableResource(R.color.white);
        setContentView(R.layout.write_mail);

        // Set only now that the views exist, because onDestroy may call buildSendMail, which reads
        // them.
        shouldSaveDraftOnDestroy = true;

        // Registers this instance with the bridge; onDestroy calls destroyWriteMailActivity to
        // undo it.
        MailJNIBridge.setWriteMailActivity(this);

        // initAppNames binds the views and fills the screen for the launch mode. An exception is
        // logged and does not stop the steps below.
        try {
            initAppNames();
        } catch (Exception e) {
            L.logWithLevel(1, "WriteMailActivity -> showMailContent exception.");
        }
        // Sets the first enabled state of Send from the recipients, subject and body now on
        // screen.
        initScreenInfo();

        MyObservable.getInstance().addObserver(WriteMailActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onNewIntent start.");
        super.onNewIntent(intent);
        // Only replaces the stored intent; the compose content is not rebuilt. Code that calls
        // getIntent() later (folder path, attachments extra, share action check) sees the new
        // intent.
        setIntent(intent);
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onNewIntent end.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onResume start.");

        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> setFixedTimeSaveDraft.");
        // Restarted on every resume because onStop may have cancelled it; the first tick comes 60
        // seconds after resuming.
        startAutoSaveTimer();
        isAddingAttachment = false;

        // Reopens the suggestion dropdown for any recipient field that still holds typed,
        // uncommitted text.
        if (!TextUtils.isEmpty(toCapsule.getEditableText())) {
            toCapsule.showDropDown();
        }

        if (!TextUtils.isEmpty(ccCapsule.getEditableText())) {
            ccCapsule.showDropDown();
        }

        if (!TextUtils.isEmpty(bccCapsule.getEditableText())) {
            bccCapsule.showDropDown();
        }

        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onResume end.");
    }

    /**
     * Main setup. It reads the launch intent and settings, binds views and applies the send
     * policy, then fills recipients, subject, body, quoted history and attachments according to
     * fromType. Modes 1, 2, 3 and 14 request the full detail (invoke 1000) and finish in
     * initDetailViews. The text watchers are attached only at the end, so the synchronous fill
     * here does not count as editing.
     */
    private void initAppNames() {
        launchIntent = getIntent();
        fromType = launchIntent.getIntExtra(MAIL_FROM, -1);
        widget = new Widget(this);
        resources = getResources();

        gatewayPolicy = SettingsBSImpl.getInstance().getGatewayPolicySettings();
        mailServerSettings = SettingsBSImpl.getInstance().getMailServerSettings();
        commonSettings = SettingsBSImpl.getInstance().getCommonSettings();

        // A missing policy or protocol restarts the app (else branch at the end) instead of
        // showing a half-configured screen.
        if (gatewayPolicy != null && !TextUtils.isEmpty(gatewayPolicy.getMailProtocol())) {
            usesAttachmentIds = isAttachmentIdProtocol();

            attachmentSendEnabled = gatewayPolicy.getAttachmentSendEn();
            sendMailEnabled = gatewayPolicy.getSendMailEn();

            L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                    "WriteMailActivity -> showMailContent from = " + fromType + " attachmentSendEn = " + attachmentSendEnabled
                            + " sendMailEn = " + sendMailEnabled);
            // Binds all views; everything after this touches them.
            showWorkerWarmPoint();

            applySendPolicy();

            if (MailUtil.getInstance().isSendIntent(launchIntent)) {
                L.logTagged("UI_MAIL_WR", "WriteMailActivity -> showMailContent isFromOtherAppsOrSys");
                // A share intent is turned into a MailDetailBD and handled as mode 13 whatever the
                // "from" extra said.
                mailDetail = MailUtil.getInstance().buildDetailFromIntent(this, launchIntent);
                fromType = 13;
            }

            // Mode 5: subject, body and three recipient lists come from extras; missing ones stay
            // empty.
            if (fromType == 5) {
                mailType = MAIL_TYPE_NEW;
                if (launchIntent.getStringExtra("subject") != null) {
                    subject = launchIntent.getStringExtra("subject");
                } else {
                    subject = "";
                }

                if (launchIntent.getStringExtra("body") != null) {
                    body = launchIntent.getStringExtra("body");
                    if (body == null) {
                        body = "";
                    }
                } else {
                    body = "";
                }

                if (launchIntent.getSerializableExtra("personBD") != null) {
                    // A serialized list replaces the empty default list and becomes that field's
                    // baseline.
                    toPersons = (ArrayList<PersonBD>) launchIntent.getSerializableExtra("personBD");
                }

                if (launchIntent.getSerializableExtra("personBDCC") != null) {
                    ccPersons = (ArrayList<PersonBD>) launchIntent.getSerializableExtra("personBDCC");
                }

                if (launchIntent.getSerializableExtra("personBDBCC") != null) {
                    bccPersons = (ArrayList<PersonBD>) launchIntent.getSerializableExtra("personBDBCC");
                }

                wasImportant = false;

                restoreComposeFields();

                // With no signature, 6 gives five blank lines (see fillBodyWithSignature).
                fillBodyWithSignature(6);

                if (!TextUtils.isEmpty(body)) {
                    // Puts the cursor at the end of the prefilled body, before the appended
                    // signature.
                    bodyEditText.setSelection(body.length());
                }
            } else if (fromType == 0) {
                mailType = MAIL_TYPE_NEW;
                // Mode 0: To capsules are built from the selected contacts, and the contacts also
                // become the To baseline.
                addContactCapsules((ArrayList<ContactBD>) launchIntent.getSerializableExtra("selectedContacts"));

                fillBodyWithSignature(6);
            } else if (fromType == 1) { // launch from draft or outbox
                // Recipients for mode 1 come from the list item in setupRecipientContainers. The
                // body, quoted part and attachments wait for the detail result.
                isFromOutbox = launchIntent.getBooleanExtra("isFromOutBox", false);
                Bundle bundleExt = launchIntent.getExtras();
                if (bundleExt != null) {
                    Object mailObj = bundleExt.get("mailDetail");
                    if (mailObj == null) {
                        L.logWithLevel(1, "WriteMailActivity -> mail list bd is null");
                        return;
                    }
                    mailListItem = (MailListItemBD) mailObj;
                }

                if (mailListItem == null) {
                    L.logWithLevel(1, "WriteMailActivity -> mail list bd is null");
                    return;
                }
                mailType = mailListItem.getMailType();
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> showMailContent from draft or outbox mailType = " + mailType);
                folderPath = launchIntent.getStringExtra(MAIL_FOLDER_PATH);
                folderName = MailMainFragment.normalizeFolder(folderPath);
                uid = mailListItem.getUid();
                // A draft is edited in place, so there is no original mail; uid holds the draft's
                // own id.
                replyUid = "0";
                setupRecipientContainers();
                // The detail result (invoke 1000) runs initDetailViews, which fills the body,
                // quoted history and attachments for this mode.
                MailBSImpl.getInstance().getMailDetail(folderPath, mailListItem.getUid(), "0", "0", this, 1000);
            } else if (fromType != 6 && fromType != 7 && fromType != 9 && fromType != 10 && fromType != 11
                    && fromType != 8) {
                if (fromType != 2 && fromType != 14 && fromType != 3) {
                    // Mode 12: optional subject and one To recipient from extras.
                    if (fromType == 12) {
                        mailType = MAIL_TYPE_NEW;
                        if (launchIntent.getStringExtra("subject") != null) {
                            subject = launchIntent.getStringExtra("subject");
                        }
                        body = "";
                        if (launchIntent.getSerializableExtra("personBD") != null) {
                            toPersons.add((PersonBD) launchIntent.getSerializableExtra("personBD"));
                        }
                        wasImportant = false;
                        restoreComposeFields();
                        fillBodyWithSignature(6);
                    } else if (fromType == 13) {
                        mailType = MAIL_TYPE_NEW;
                        // Mode 13 (share): recipients, subject, body and attachments come from
                        // mailDetail.
                        restoreFromMailDetail();
                        fillBodyWithSignature(6);
                        // A stored check result of -1 is reported once as a name-too-long toast
                        // and then reset to 0.
                        if (-1 == MailUtil.getInstance().getAttachmentNameCheckResult()) {
                            MailUtil.getInstance().setAttachmentNameCheckResult(0);
                            widget.showToastResource(R.string.mail_attachments_name_exceed_length, Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Any other mode (including -1) is a blank new mail in the folder given by
                        // the extra.
                        mailType = MAIL_TYPE_NEW;
                        folderPath = getIntent().getStringExtra(MAIL_FOLDER_PATH);
                        folderName = MailMainFragment.normalizeFolder(folderPath);
                        setupRecipientContainers();
                        fillBodyWithSignature(6);
                    }
                } else { // launch from mail list
                    if (launchIntent.getSerializableExtra("mailDetail") != null) {
                        Object mailObj = launchIntent.getSerializableExtra("mailDetail");
                        if (mailObj == null) {
                            L.logWithLevel(1, "WriteMailActivity -> mail list bd is null");
                            return;
                        }
                        mailListItem = (MailListItemBD) mailObj;
                    }

                    if (mailListItem == null) {
                        L.logWithLevel(1, "WriteMailActivity -> mail list bd is null");
                        return;
                    }

                    // 2 and 14 get reply subjects and 3 a forward subject (see setSubjectText).
                    // Content class "3" picks the "6" or "5" variant instead of "2" or "1".
                    String contentClass = mailListItem.getContentClass();
                    if (fromType != 2 && fromType != 14) {
                        if (contentClass.equals("3")) {
                            mailType = MAIL_TYPE_OLD2;
                        } else {
                            mailType = MAIL_TYPE_OLD;
                        }
                    } else {
                        if (contentClass.equals("3")) {
                            mailType = MAIL_TYPE_OLD3;
                        } else {
                            mailType = MAIL_TYPE_REPLY;
                        }
                    }
                    replyUid = mailListItem.getUid();
                    // The quoted header for list launches is built from the list item; the detail
                    // request below supplies the body.
                    replyHead = buildReplyHead(mailListItem);
                    folderPath = getIntent().getStringExtra(MAIL_FOLDER_PATH);
                    folderName = MailMainFragment.normalizeFolder(folderPath);
                    setupRecipientContainers();
                    // Protocol "0" on server type "1" requests the detail with "1" as the last
                    // flag; every other combination uses "0".
                    if (usesAttachmentIds && isServerTypeOne()) {
                        MailBSImpl.getInstance().getMailDetail(folderName, mailListItem.getUid(), "0", "1", this, 1000);
                    } else {
                        MailBSImpl.getInstance().getMailDetail(folderName, mailListItem.getUid(), "0", "0", this, 1000);
                    }
                    // With no signature, 2 leaves a single blank line above the quoted history.
                    fillBodyWithSignature(2);
                }
            } else { // launch from read mail
                // The read screen hands its MailDetailBD over through the global params map. The
                // entry is cleared below so a later launch cannot pick it up.
                mailDetail = (MailDetailBD) AnyMailApplication.getGlobalParams().get(MailDetailBD.class.getName());
                String dstContentClass = mailDetail.getContentClass();
                // 7 and 9 are forwards ("1", or "5" for content class "3"); 6, 8, 10 and 11 are
                // replies ("2", or "6").
                if (fromType != 6 && fromType != 8 && fromType != 10 && fromType != 11) {
                    if (dstContentClass.equals("3")) {
                        mailType = MAIL_TYPE_OLD2;
                    } else {
                        mailType = MAIL_TYPE_OLD;
                    }
                } else {
                    if (dstContentClass.equals("3")) {
                        mailType = MAIL_TYPE_OLD3;
                    } else {
                        mailType = MAIL_TYPE_REPLY;
                    }
                }

                AnyMailApplication.getGlobalParams().put(MailDetailBD.class.getName(), null);
                replyUid = mailDetail.getUid();
                replyHead = buildReplyHead(mailDetail);
                // A calendar mail quotes its schedule summary instead of its content.
                replyContent = mailDetail.getIsCalendar().equals("1") ? mailDetail.getSchedule().getSummary() : mailDetail.getContent();
                folderPath = getIntent().getStringExtra(MAIL_FOLDER_PATH);
                folderName = MailMainFragment.normalizeFolder(folderPath);
                initDetailViews();
                fillBodyWithSignature(2);
            }
            // Computed only after uid and replyUid are final for this mode.
            currentMailUid = getCurrentMailUid();

            subjectEdit.addTextChangedListener(subjectEditWatcher);
            bodyEditText.addTextChangedListener(bodyEditWatcher);
            // Any dialog dismissal lets invalid capsules show again, undoing the filter that
            // buildSendMail switched on.
            widget.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    isSuppressingInvalidContacts = false;
                }
            });
        } else {
            L.logWithLevel(1,
                    "WriteMailActivity -> showMailContent gatewayPolicy is null or gateway mail protocol is null");
            // No usable policy: the whole app restarts instead of composing.
            AppUtil.getInstance().restartApp(this);
        }

    }

    /**
     * Binds every view of the compose layout and wires the shared click and focus listeners;
     * initWebView configures the quoted-history WebView. Everything else in this class assumes
     * this has run.
     */
    private void showWorkerWarmPoint() {
        inflater = LayoutInflater.from(this);

        backButton = (LinearLayout) findViewById(R.id.back);
        sendButton = (LinearLayout) findViewById(R.id.send);
        sendText = (TextView) findViewById(R.id.send_tv);
        toContainer = (LinearLayout) findViewById(R.id.to_capsule_container);
        ccCapsuleLayout = (LinearLayout) findViewById(R.id.cc_capsule_container);
        bccCapsuleLayout = (LinearLayout) findViewById(R.id.bcc_capsule_container);
        toImageView = (ImageView) findViewById(R.id.to_img);
        ccImageView = (ImageView) findViewById(R.id.cc_img);
        bccImageView = (ImageView) findViewById(R.id.bcc_img);
        toDivider = findViewById(R.id.to_divider);
        ccDivider = findViewById(R.id.cc_divider);
        bccDivider = findViewById(R.id.bcc_divider);
        ccBccHideLabel = (TextView) findViewById(R.id.cc_bcc_hide_label);
        ccLayout = (LinearLayout) findViewById(R.id.cc_container);
        bccLayout = (LinearLayout) findViewById(R.id.bcc_container);
        importantLayout = (RelativeLayout) findViewById(R.id.important_attachment_layout);
        importantImage = (ImageView) findViewById(R.id.important_img);
        attachmentImage = (ImageView) findViewById(R.id.attachment_img);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);
        attachmentsDivider = findViewById(R.id.attachments_divider);
        attachmentGrid = (AttachmentGridView) findViewById(R.id.write_mail_attchments);
        attachmentGrid.setOnItemClickListener(attachmentClickListener);
        subjectEdit = (EditText) findViewById(R.id.subject);
        bodyEditText = (EditText) findViewById(R.id.write_mail_body);
        replyWebView = (WebView) findViewById(R.id.reply_forward_bar_container);

        initWebView();

        backButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        toImageView.setOnClickListener(clickListener);
        ccImageView.setOnClickListener(clickListener);
        bccImageView.setOnClickListener(clickListener);
        ccBccHideLabel.setOnClickListener(clickListener);
        importantLayout.setOnClickListener(clickListener);
        importantImage.setOnClickListener(clickListener);
        attachmentImage.setOnClickListener(clickListener);
        subjectEdit.setOnFocusChangeListener(focusListener);
        subjectEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Beyond 10 lines the subject scrolls inside itself. The parent is told not to
                // intercept the gesture until ACTION_UP, and returning false keeps normal EditText
                // handling.
                if (10 < subjectEdit.getLineCount()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity ->  onTouch default");
                            break;

                    }
                }

                return false;
            }
        });
        bodyEditText.setOnFocusChangeListener(focusListener);

        overlapView = findViewById(R.id.overlap);
        // The overlay consumes all touches while it is visible, blocking the form behind the
        // attachment popup.
        overlapView.setOnTouchListener(new OnTouchListenerImplementation());
    }

    /**
     * For list launches, seeds the recipient baselines from the list item and builds the
     * containers, subject and importance. Without a list item it creates three empty containers
     * and resets the subject, body and importance baselines.
     */
    private void setupRecipientContainers() {
        if (mailListItem == null) {
            toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider);
            ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, ccDivider);
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
            initCapsules();
            subject = "";
            wasImportant = false;
            body = "";
        } else {
            // 2 answers the sender only, 14 builds reply-all recipients, 3 starts with none, and
            // any other mode (fromType 1) copies To, Cc and Bcc as stored.
            if (fromType == 2) {
                toPersons.add(mailListItem.getFrom());
                body = "";
            } else if (fromType == 14) {
                addReplyRecipients();
                body = "";
            } else if (fromType == 3) {
                body = "";
            } else {
                toPersons.addAll(mailListItem.getTo().getList());
                ccPersons.addAll(mailListItem.getCc().getList());
                bccPersons.addAll(mailListItem.getBcc().getList());
            }
            // Type codes 3, 4 and 5 select the To, Cc and Bcc container in
            // createRecipientContainer.
            createRecipientContainer(3, toPersons);
            createRecipientContainer(4, ccPersons);
            createRecipientContainer(5, bccPersons);
            initCapsules();
            // With false, Cc and Bcc open only when they already hold a valid capsule.
            showCcBccContainers(false);
            setSubjectText(mailListItem.getSubject());
            setBodyMinLines(2);
            // Priority "2" is the important value, the same code that buildSendMail writes.
            wasImportant = mailListItem.getPriority().equals("2") ? true : false;
            isImportant = wasImportant;
            if (wasImportant) {
                importantImage.setImageResource(R.drawable.important_select);
            } else {
                importantImage.setImageResource(R.drawable.important);
            }
        }

        requestInitialFocus();
    }

    /**
     * Fills the screen from mailDetail. It runs directly for read-view modes 6 to 11 and from
     * onBusinessResult (1000) for modes 1, 2, 3 and 14. The first part builds recipients or the
     * quoted HTML. The second part is skipped for 1, 2, 3 and 14, whose capsules
     * setupRecipientContainers already made; it adds the typing capsules, importance, attachments
     * and subject, then loads the quoted page.
     */
    private void initDetailViews() {
        // 6 and 8 answer the sender only, 10 and 11 the sender plus the other recipients, and 7
        // and 9 start with no recipients.
        if (fromType == 6 || fromType == 8) {
            toPersons.add(mailDetail.getFrom());
            createRecipientContainer(3, toPersons);
            ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, ccDivider);
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
        } else if (fromType == 10 || fromType == 11) {
            addReplyRecipients();
            createRecipientContainer(3, toPersons);
            createRecipientContainer(4, ccPersons);
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
        } else if (fromType == 7 || fromType == 9) {
            toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider);
            ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, ccDivider);
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
        } else {
            // Only fromType 1 (draft or outbox) reaches this branch, because 2, 3 and 14 take the
            // else below.
            if (fromType != 2 && fromType != 3 && fromType != 14) {
                showAttachments(false);
                body = mailDetail.getContent();
                // Protocol "0" delivers the header and the original separately.
                if (gatewayPolicy.getMailProtocol().equals("0")) {
                    replyHead = mailDetail.getReplyHead();
                    replyContent = mailDetail.getOriginalContent();
                    webHtml = formatReplyContent(replyContent, !mailDetail.getIshtml().equals("0"));
                } else {
                    // Otherwise the stored body contains the header div inline. Text before it is
                    // the user's part, and everything from it onward becomes the quoted page.
                    // Example: "Hi" followed by the div splits into body "Hi" and history starting
                    // at the div; without the div there is no quoted part.
                    int headIndex = body.indexOf("<div name=\"AnyOffice-Background-Image\" style=\"border-top:1px solid #B5C4DF;font-size:14px;line-height:20px;padding:8px; background-image:url(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAABBCAYAAAAQTc7lAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAN0lEQVR42mJ48u7PfyYGBoZ/cOIvKgsb8QeVhZ/4jYX7GwsXpxh+gghTcLoFJ4HmS2wEUlgBBgAjPkNRQlGPfAAAAABJRU5ErkJggg==); background-repeat: repeat-x;\">");
                    if (headIndex >= 0) {
                        webHtml = body.substring(headIndex);
                        replyHead = "";
                        replyContent = webHtml;
                        webHtml = "<div name=\"content\" style=\"word-wrap:break-word;\">" + webHtml + "</div>";
                        body = body.substring(0, headIndex);
                    } else {
                        replyHead = "";
                        replyContent = "";
                        webHtml = "";
                    }
                }
                if (!isFromOutbox) {
                    // Drafts strip simple markup and entities back to plain text for the EditText;
                    // "a&amp;b<br>c" becomes "a&b", a newline, then "c". Outbox mails go through
                    // Html.fromHtml instead.
                    body = body.replace("<div>", "").replace("</div>", "").replace("&amp;", "&").replace("&lt;", "<")
                            .replace("&gt;", ">").replace("&quot;", "\"").replace("<br>", "\n").replace("&nbsp;", " ");
                    bodyEditText.setText(body);
                } else {
                    bodyEditText.setText(Html.fromHtml(body));
                }
            } else {
                L.infoWithTag("UI_MAIL_WR",
                        "WriteMailActivity -> initDetailViews reply\u3001forward\u3001reply_all imageReady = "
                                + mailDetail.getImageReady() + " showPicture = " + commonSettings.getShowPicture()
                                + " folderPath = " + folderPath);
                // Requests the original's images when they are not ready and showing pictures is
                // on; result 1005 reloads the quoted page.
                if (mailDetail.getImageReady().equals("0") && commonSettings.getShowPicture().equals("1")) {
                    MailBSImpl.getInstance().getMailImage(MailMainFragment.normalizeFolder(folderPath), mailDetail.getUid(),
                            this, 1005);
                }
                replyContent = mailDetail.getIsCalendar().equals("1") ? mailDetail.getSchedule().getSummary() : mailDetail.getContent();
                webHtml = formatReplyContent(replyContent, !mailDetail.getIshtml().equals("0"));
            }
            loadReplyHtml();
        }
        // Only the read-view modes 6 to 11 continue here.
        if (fromType != 2 && fromType != 14 && fromType != 3 && fromType != 1) {
            initCapsules();
            showCcBccContainers(false);

            wasImportant = mailDetail.getPriority().equals("2");
            isImportant = wasImportant;
            if (wasImportant) {
                importantImage.setImageResource(R.drawable.important_select);
            } else {
                importantImage.setImageResource(R.drawable.important);
            }

            // Modes 6, 7 and 11 load the original's attachments; 8, 9 and 10 start with none.
            if (fromType != 9 && fromType != 8 && fromType != 10) {
                showAttachments(false);
            } else {
                originalAttachments.clear();
            }

            setSubjectText(mailDetail.getSubject());
            setBodyMinLines(2);

            // formatReplyContent also stores its output back into replyContent, so the page and
            // the later read-back compare like with like.
            webHtml = formatReplyContent(replyContent, mailDetail.getIshtml().equals("0") ? false : true);

            loadReplyHtml();

            toCapsuleContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A tap on the To row expands the container, collapses empty Cc and Bcc, and
                    // moves focus to the To input. A focused field with text is cleared and
                    // refocused so its focus handling runs again.
                    toCapsuleContainer.releaseContactList();
                    hideCcBccContainers();
                    if (toCapsule.isFocused() && toCapsule.getText().toString().length() > 0) {
                        toCapsule.clearFocus();
                        toCapsule.requestFocus();
                    } else {
                        toCapsule.requestFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED raises the keyboard even though the tap landed on the container,
                    // not on the input.
                    imm.showSoftInput(toCapsule, InputMethodManager.SHOW_FORCED);

                }
            });
            toCapsuleContainer.setOnFocusChangeListener(focusListener);
            requestInitialFocus();
        }
    }

    /**
     * Builds the quoted header block: the header div, then bold From, To, optional Cc, Date and
     * Subject lines with HTML-encoded values, then an empty line. A MailDetailBD is read directly;
     * any other object is cast to MailListItemBD. Example: To "Ann" and "Bob" with no Cc gives
     * four lines, with To reading "Ann,Bob".
     */
    public String buildReplyHead(Object obj) {
        StringBuffer header = new StringBuffer("");

        header.append(
                "<div name=\"AnyOffice-Background-Image\" style=\"border-top:1px solid #B5C4DF;font-size:14px;line-height:20px;padding:8px; background-image:url(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAABBCAYAAAAQTc7lAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAN0lEQVR42mJ48u7PfyYGBoZ/cOIvKgsb8QeVhZ/4jYX7GwsXpxh+gghTcLoFJ4HmS2wEUlgBBgAjPkNRQlGPfAAAAABJRU5ErkJggg==); background-repeat: repeat-x;\">");

        String from, to, cc, date, subject;
        if (obj instanceof MailDetailBD) {
            MailDetailBD mailDetail = (MailDetailBD) obj;
            from = mailDetail.getFrom().getDisplayName();
            to = joinDisplayNames(mailDetail.getTo().getList());
            cc = joinDisplayNames(mailDetail.getCc().getList());
            date = mailDetail.getDate();
            subject = mailDetail.getSubject();
        } else {
            MailListItemBD mailListItem = (MailListItemBD) obj;
            from = mailListItem.getFrom().getDisplayName();
            to = joinDisplayNames(mailListItem.getTo().getList());
            cc = joinDisplayNames(mailListItem.getCc().getList());
            date = mailListItem.getDate();
            subject = mailListItem.getSubject();
        }

        String fromLabel = resources.getString(R.string.from_label);
        String toLabel = resources.getString(R.string.to_label);
        String ccLabel = resources.getString(R.string.cc_label);
        String dateLabel = resources.getString(R.string.mail_date);
        String subjectLabel = resources.getString(R.string.mail_subject);

        header.append("<div style=\"word-break:break-all;\">").append("<b>").append(fromLabel).append("</b>").append(encodeHeaderValue(from)).append("</div>");
        header.append("<div style=\"word-break:break-all;\">").append("<b>").append(toLabel).append("</b>").append(encodeHeaderValue(to)).append("</div>");
        // The Cc line is omitted when no Cc display names are found.
        if (!TextUtils.isEmpty(cc)) {
            header.append("<div style=\"word-break:break-all;\">").append("<b>").append(ccLabel).append("</b>").append(encodeHeaderValue(cc)).append("</div>");
        }
        header.append("<div style=\"word-break:break-all;\">").append("<b>").append(dateLabel).append("</b>").append(encodeHeaderValue(date)).append("</div>");
        header.append("<div style=\"word-break:break-all;\">").append("<b>").append(subjectLabel).append("</b>").append(encodeHeaderValue(subject)).append("</div>");
        header.append("<div><br/></div>").append("</div>");
        return header.toString();
    }

    private String encodeHeaderValue(String value) {
        // TextUtils.htmlEncode escapes <, >, &, and quotes, so a name such as "A <b>" appears as
        // text instead of markup. A null value stays null.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Comma-joins the non-empty display names. Example: "Ann", "" and "Bob" give "Ann,Bob"; a null
     * or empty list gives "".
     */
    private String joinDisplayNames(List<PersonBD> list) {
        StringBuffer sb = new StringBuffer();
        String result = "";
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                PersonBD person = list.get(i);
                String personString = person.getDisplayName();
                if (!TextUtils.isEmpty(personString)) {
                    sb.append(personString + ",");
                }
            }
            result = sb.toString();
            if (!TextUtils.isEmpty(result)) {
                // Drops the trailing comma that the loop leaves behind.
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Turns the original mail into the HTML shown in the quoted WebView, wrapped in a div named
     * content that the read-back script looks for. Plain text is escaped, with newlines turned
     * into <br> and spaces into &nbsp;. HTML is wrapped as described below. Image sources are
     * adjusted per protocol. Empty input returns "" and leaves replyContent untouched.
     */
    private String formatReplyContent(String content, boolean isHtml) {
        String rst;
        if (TextUtils.isEmpty(content)) {
            rst = "";
        } else {
            if (!isHtml) {
                rst = "<div name=\"content\" style=\"word-wrap:break-word;\">"
                        + TextUtils.htmlEncode(content).replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>")
                        .replace(" ", "&nbsp;") + "</div>";
            } else {
                // Only a full document with a body element, and no header div already inside, gets
                // the content div inside its body; anything else is wrapped whole.
                if (content.toLowerCase(Locale.US).contains("<body") && content.toLowerCase(Locale.US).contains("</body>")
                        && !content.toLowerCase(Locale.US).contains("anyoffice-background-image")) {
                    // The content div goes in right after <body, and the original body attributes
                    // move to an inner div. Example: "<html><body>Hi</body></html>" becomes
                    // "<html><body><div name="content" …><div>Hi</div></div></body></html>".
                    String bodyWrapped = content.replaceFirst("<body", "<body><div name=\"content\" style=\"word-wrap:break-word\";><div");

                    // The end tag is searched in lower case, so "</BODY>" is found as well.
                    int indexOfBodyEndTag = bodyWrapped.toLowerCase(Locale.US).lastIndexOf("</body>");

                    StringBuffer wrappedHtml = new StringBuffer();
                    if (indexOfBodyEndTag > 0) {
                        wrappedHtml.append(bodyWrapped.substring(0, indexOfBodyEndTag));
                    }
                    wrappedHtml.append("</div></div></body>");
                    wrappedHtml.append(bodyWrapped.substring(indexOfBodyEndTag + "</body>".length()));

                    rst = wrappedHtml.toString();
                } else {
                    rst = "<div name=\"content\" style=\"word-wrap:break-word;\">" + content + "</div>";
                }
            }

            if (rst.toLowerCase(Locale.US).contains("<img ")) {
                if (gatewayPolicy.getMailProtocol().equals(
                        "0")) {
                    String rootPath = ((AnyMailApplication) getApplication()).getSdcardPath();
                    rst = rst.replace("src=\"" + rootPath, "src=\"file://" + rootPath);
                } else {
                    // Other protocols replace every src attribute with the fixed name "test.jpg",
                    // matching up to the nearest closing quote; src='a.png' becomes
                    // src="test.jpg".
                    rst = rst.replaceAll("src=[\"'](.*?)[\"']", "src=\"test.jpg\"");
                }
                // Scales images down to the WebView's width while keeping their aspect ratio.
                rst = rst.replace("<img", "<img style=\"max-width:100%;height:auto;\"");
            }
            // Side effect: replyContent now holds the formatted HTML that callers also use for the
            // page.
            replyContent = rst;
        }

        return rst;
    }

    /**
     * Builds the three containers from the loaded recipient lists, adds the input capsules, then
     * writes subject and body. The body is treated as HTML here, so "a<br>b" shows on two lines.
     */
    private void restoreComposeFields() {
        createRecipientContainer(3, toPersons);
        createRecipientContainer(4, ccPersons);
        createRecipientContainer(5, bccPersons);
        showCcBccContainers(false);
        initCapsules();
        if (!TextUtils.isEmpty(subject)) {
            subjectEdit.setText(subject);
        }
        if (!TextUtils.isEmpty(body)) {
            bodyEditText.setText(Html.fromHtml(body));
        }
        requestInitialFocus();
    }

    /**
     * Builds To capsules from picked contacts and appends each to toPersons, which makes them the
     * To baseline. Cc and Bcc start empty, and subject, body and importance reset.
     */
    private void addContactCapsules(ArrayList<ContactBD> contacts) {
        toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider);

        if (contacts != null && contacts.size() > 0) {
            for (ContactBD contactBD : contacts) {
                ReadCapsule contactRadius = new ReadCapsule(this, 5);
                contactRadius.setContactId(contactBD.getId());
                contactRadius.setType(contactBD.getType());

                String mail = contactBD.getEmail();
                String displayName = mail;

                contactRadius.setEmailAddress(mail);
                if (mail.contains("@")) {
                    displayName = mail.substring(0, mail.indexOf("@"));
                    contactRadius.setValid(true);
                    contactRadius.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
                } else {
                    contactRadius.setValid(false);
                    contactRadius.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                }
                if (!TextUtils.isEmpty(contactBD.getName())) {
                    displayName = contactBD.getName();
                }
                contactRadius.setDisplayName(displayName);
                contactRadius.setText(displayName, TextView.BufferType.SPANNABLE);
                contactRadius.setFocusable(true);
                contactRadius.setFocusableInTouchMode(true);
                contactRadius.setClickable(true);
                toCapsuleContainer.addView(contactRadius);

                PersonBD personBD = new PersonBD();
                personBD.setAddress(mail);
                personBD.setDisplayName(displayName);
                toPersons.add(personBD);
            }
        }
        ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, ccDivider);
        bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
        initCapsules();
        subject = "";
        wasImportant = false;
        body = "";

        requestInitialFocus();
    }

    /**
     * Creates the three typing capsules, appends each as the last child of its container, and
     * attaches the containers to their layouts. The containers must exist and must not already
     * have a parent, since adding a view that has a parent throws.
     */
    private void initCapsules() {

        toCapsule = new WriteCapsule(this, MailMainActivity.getSCREEN_WIDTH());
        ccCapsule = new WriteCapsule(this, MailMainActivity.getSCREEN_WIDTH());
        bccCapsule = new WriteCapsule(this, MailMainActivity.getSCREEN_WIDTH());

        toCapsuleContainer.addView(toCapsule);
        toCapsule.setPadding(Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING,
                Constant.WRITE_CAPSULE_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING);
        ccCapsuleContainer.addView(ccCapsule);
        ccCapsule.setPadding(Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING,
                Constant.WRITE_CAPSULE_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING);
        bccCapsuleContainer.addView(bccCapsule);
        bccCapsule.setPadding(Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING,
                Constant.WRITE_CAPSULE_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING);

        toContainer.addView(toCapsuleContainer);
        ccCapsuleLayout.addView(ccCapsuleContainer);
        bccCapsuleLayout.addView(bccCapsuleContainer);
    }

    /**
     * Chooses where focus starts. Modes 2, 6, 8, 10, 11, 12 and 14 already have To recipients;
     * they call initAppNames on each container and start in the body. Mode 5 starts in the body.
     * Every other mode starts in the To input.
     */
    private void requestInitialFocus() {
        switch (fromType) {
            case 2:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
                toCapsuleContainer.initAppNames();
                ccCapsuleContainer.initAppNames();
                bccCapsuleContainer.initAppNames();
                bodyEditText.requestFocus();
                break;

            case 5:
                bodyEditText.requestFocus();
                break;
            default:
                toCapsule.requestFocus();
                break;
        }
    }

    /**
     * Counts sends made between 07:00 and 22:59 when the app device id is "1", keeping the count
     * and timestamps in the bridge's key-value store. On the same day as the last counted tap, a
     * stored count of 9 resets to 1. If at least 61200000 ms (17 hours) have passed since the
     * stored send time, that time is updated and auto-login is switched on. The first tap of a new
     * day resets the count to 1.
     */
    private void checkSendLimit() {
        boolean isShowWarmPoint = false;
        AnyMailApplication anyMailApp = (AnyMailApplication) getApplication();
        if ("1".equals(anyMailApp.getAppDeviceId())) {
            MailJNIBridge bridge = MailJNIBridge.getInstance(anyMailApp);
            String oldSendMailTimeMillis = bridge.getValue("oldSendMailTimeMillis", "0");
            long oldClickTimeMillis = Long.parseLong(bridge.getValue("oldClickTimeMillis", "0"));
            String sendedMailCount = bridge.getValue("sendedMailCount", "0");
            int currentSendedMailCount = Integer.parseInt(sendedMailCount);
            long currentTimeMillis = System.currentTimeMillis();
            Date currentDate = new Date(currentTimeMillis);
            String currentTime = new SimpleDateFormat("HH:mm").format(currentDate);
            String currentDayTime = new SimpleDateFormat("yyyy-MM-dd").format(currentTimeMillis);
            String oldClikDayTime = new SimpleDateFormat("yyyy-MM-dd").format(oldClickTimeMillis);
            int currentTimeInt = Integer.parseInt(currentTime.substring(0, 2));
            L.logTagged("WriteMailActivity -> ", "WriteMailActivity ->send mail currentTime = " + currentTimeInt
                    + " hour;haved to send mailCount=" + sendedMailCount);
            if (currentTimeInt >= 7 && currentTimeInt < 23) {
                // Saved before the day check, so a same-day count of 9 is written as 10 and then
                // replaced by 1 below.
                bridge.saveValue("sendedMailCount", "" + (currentSendedMailCount + 1));
                L.logTagged("WriteMailActivity -> ", "WriteMailActivity ->send mail currentTime dayTime= " + currentDayTime
                        + " oldClikDayTime:" + oldClikDayTime);
                if (currentDayTime.equals(oldClikDayTime)) {

                    bridge.saveValue("oldClickTimeMillis", "" + currentTimeMillis);
                    if (currentSendedMailCount == 9) {
                        bridge.saveValue("sendedMailCount", "1");
                        if (currentTimeMillis - Long.parseLong(oldSendMailTimeMillis) >= 61200000L) {
                            isShowWarmPoint = true;
                        }
                        L.logTagged("WriteMailActivity -> ", "WriteMailActivity ->send mail isShowWarmPoint = "
                                + isShowWarmPoint);
                        if (isShowWarmPoint) {

                            bridge.saveValue("oldSendMailTimeMillis", "" + currentTimeMillis);
                            anyMailApp.setAutoLogin(true);
                        }
                    }
                } else {
                    bridge.saveValue("oldClickTimeMillis", "" + currentTimeMillis);
                    bridge.saveValue("sendedMailCount", "1");
                }
            }
        }
    }

    /**
     * Shared click handler for the compose toolbar, the recipient add buttons, the importance
     * toggle and the rows of the attachment popup.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean bool;
            switch (v.getId()) {
                case R.id.add_file:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add file attachment.");
                    addAttachment(1);
                    attachmentPopup.dismiss();
                    break;
                case R.id.add_video:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add video attachment.");
                    addAttachment(2);
                    attachmentPopup.dismiss();
                    break;
                case R.id.add_picture:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add img attachment.");
                    addAttachment(3);
                    attachmentPopup.dismiss();
                    break;
                case R.id.take_picture:

                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add camara img attachment.");
                    attachmentPopup.dismiss();
                    // From Android M on, the camera needs a runtime grant. Request code 1 is
                    // answered in onRequestPermissionsResult, which opens the camera when the
                    // first permission was granted.
                    boolean isAndroidMOrLater = AppUtil.getInstance().isAndroidMOrLater();
                    L.logWithTag(Log.DEBUG, "WriteMailActivitys-->", "current android version is 23:" + isAndroidMOrLater);
                    if (isAndroidMOrLater) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            L.infoWithTag("WriteMailActivitys-->", "request camera permission");
                            String[] moreStrings = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                            requestPermissions(moreStrings, 1);
                        } else {
                            addAttachment(4);
                        }
                    } else {
                        addAttachment(4);
                    }
                    break;
                case R.id.cancel:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> cancel attachment.");
                    attachmentPopup.dismiss();
                    break;
                case R.id.to_img:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add to constant.");
                    openContactPicker(v, toCapsuleContainer);
                    break;
                case R.id.back:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> back.");
                    // If the quoted history may have been edited, it is read back from the page
                    // first. historyCheckWhat 3 makes that chain end in showExitDialog. With a
                    // header, the head is read first and its callback then asks for the content;
                    // otherwise the content is read directly.
                    if (!isHistoryChanged) {
                        // The layout's WebView is a MyWebView, whose isChanged reports edits to
                        // the page.
                        bool = ((MyWebView) replyWebView).isChanged();
                    } else {
                        bool = true;
                    }
                    isHistoryChanged = bool;

                    if (isHistoryChanged) {
                        historyCheckWhat = 3;
                        if (!replyHead.isEmpty()) {
                            replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyHead',args:document" +
                                            ".getElementsByName('AnyOffice-Background-Image')[0]?document.getElementsByName('AnyOffice" +
                                            "-Background-Image')[0].innerHTML:''}));");
                        } else {
                            replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyContent',args:document" +
                                            ".getElementsByName('content')?document" +
                                            ".getElementsByName('content')[0].innerHTML:''}));");
                        }
                    } else {
                        showExitDialog();
                    }
                    break;
                case R.id.cc_bcc_hide_label:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> show cc bcc container.");
                    showCcBccContainers(true);
                    break;
                case R.id.cc_img:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add cc constant.");
                    openContactPicker(v, ccCapsuleContainer);
                    break;
                case R.id.bcc_img:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add bcc constant.");
                    openContactPicker(v, bccCapsuleContainer);
                    break;
                case R.id.important_attachment_layout:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> subject requestFocus.");
                    if (!subjectEdit.isFocused()) {
                        subjectEdit.requestFocus();
                    }
                    break;
                case R.id.important_img:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> set important img.");
                    toggleImportant();
                    break;
                case R.id.attachment_img:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> add attachment.");
                    hideKeyboard(attachmentImage);
                    overlapView.setVisibility(View.VISIBLE);
                    showAttachmentDialog();
                    break;
                case R.id.send:
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> send mail.");
                    // Set before the check, so a read-back chain that starts here ends in the
                    // handler's send step (message 2).
                    historyCheckWhat = 2;
                    if (!isHistoryChanged) {
                        bool = ((MyWebView) replyWebView).isChanged();
                    } else {
                        bool = true;
                    }
                    isHistoryChanged = bool;

                    if (isHistoryChanged) {
                        if (!replyHead.isEmpty()) {
                            replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyHead',args:document" +
                                            ".getElementsByName('AnyOffice-Background-Image')[0]?document.getElementsByName('AnyOffice" +
                                            "-Background-Image')[0].innerHTML:''}));");
                        } else {
                            replyWebView.loadUrl(
                                    "javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyContent',args:document" +
                                            ".getElementsByName('content')?document" +
                                            ".getElementsByName('content')[0].innerHTML:''}));");
                        }
                    } else {
                        // No history edit: apply the same outbox and limit checks as
                        // WriteMailHandler case 2 right away.
                        if (isFromOutbox) {
                            MailBSImpl.getInstance()
                                    .leaveEditMail(folderPath, replyUid, WriteMailActivity.this, 2000);
                        } else {
                            if (attachments.size() > 32) {
                                Toast.makeText(WriteMailActivity.this, getResources().getString(
                                                R.string.mail_attachments_exceed_max_number),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                long totalSize = 0;
                                for (AttachmentBD attachmentBD : attachments) {
                                    String attSize = attachmentBD.getSize();
                                    if (!TextUtils.isEmpty(attSize)) totalSize += Long.parseLong(attSize);
                                }
                                if (totalSize > 20971520L) {
                                    Toast.makeText(WriteMailActivity.this, getResources().getString(
                                                    R.string.mail_attachments_exceed_size),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    sendMail();
                                }
                            }
                        }
                    }

                    // Counted on every Send tap, including taps that the limits block or that are
                    // still waiting for the history read-back.
                    checkSendLimit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Collapses empty Cc and Bcc rows when the To input, subject or body gains focus. For subject
     * and body it also calls initAppNames on each container and requests focus on the view again,
     * unless a contact-picker result is being handled.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view == toCapsule && hasFocus) {
                hideCcBccContainers();
            } else {
                switch (view.getId()) {
                    case R.id.subject:
                    case R.id.write_mail_body:
                        if (hasFocus) {
                            hideCcBccContainers();
                            if (!isReturningFromActivity) {
                                toCapsuleContainer.initAppNames();
                                ccCapsuleContainer.initAppNames();
                                bccCapsuleContainer.initAppNames();
                                view.requestFocus();
                            }
                            // Cleared here as well, so the next focus on subject or body behaves
                            // normally even when onActivityResult returned early.
                            isReturningFromActivity = false;
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    };

    /**
     * Exit dialog buttons: -1 saves to drafts, -3 discards, and other indexes do nothing. finish()
     * takes effect later, so clearing shouldSaveDraftOnDestroy after it still comes before
     * onDestroy; the explicit saveDraft takes the place of the automatic one.
     */
    private OnButtonClickedListener buttonListener = new OnButtonClickedListener() {

        @Override
        public void onButtonClicked(int buttonIndex) {
            L.logTagged("UI_MAIL_WR", "WriteMailActivity -> onButtonClicked buttonId:" + buttonIndex);
            if (buttonIndex == -1) {
                WriteMailActivity.this.finish();
                shouldSaveDraftOnDestroy = false;
                saveDraft();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            } else if (buttonIndex == -3) {
                finish();
                shouldSaveDraftOnDestroy = false;
                overrideExitAnimation();
            }
        }
    };

    /**
     * With true (the "show Cc/Bcc" tap), opens both rows and focuses Cc when they are hidden. With
     * false (setup), opens them only when Cc or Bcc already holds a valid capsule.
     */
    private void showCcBccContainers(boolean isAddBtnClick) {
        if (isAddBtnClick) {
            if (ccLayout.getVisibility() == View.GONE) {
                ccBccHideLabel.setVisibility(View.GONE);
                ccDivider.setVisibility(View.VISIBLE);
                ccLayout.setVisibility(View.VISIBLE);
                bccLayout.setVisibility(View.VISIBLE);
                ccCapsule.requestFocus();
            }
        } else {
            if (hasValidContacts(ccCapsuleContainer) || hasValidContacts(bccCapsuleContainer)) {
                ccBccHideLabel.setVisibility(View.GONE);
                ccDivider.setVisibility(View.VISIBLE);
                ccLayout.setVisibility(View.VISIBLE);
                bccLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collapses the Cc and Bcc rows back to the label only when neither holds a valid capsule, so
     * rows with recipients stay visible.
     */
    private void hideCcBccContainers() {
        if (ccLayout.getVisibility() == View.VISIBLE && !hasValidContacts(ccCapsuleContainer) && !hasValidContacts(bccCapsuleContainer)) {
            ccBccHideLabel.setVisibility(View.VISIBLE);
            ccDivider.setVisibility(View.GONE);
            ccLayout.setVisibility(View.GONE);
            bccLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as one capsule in the container's list is valid; an empty list gives false.
     */
    private boolean hasValidContacts(WriteCapsuleContainer container) {
        List<ReadCapsule> contactCapsuleList = container.getContactCapsuleList();
        boolean isValid = false;
        for (ReadCapsule readCapsule : contactCapsuleList) {
            if (readCapsule.isValid()) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    /**
     * Inflates a fresh popup layout on every open and wires its rows to clickListener. The
     * PopupWindow itself is created once and reused, with its size taken from the screen when it
     * is first created.
     */
    private void showAttachmentDialog() {
        hideCcBccContainers();

        attachmentDialogLayout = (LinearLayout) inflater.inflate(R.layout.attachment_dialog, null);
        LinearLayout addFileLayout = (LinearLayout) attachmentDialogLayout.findViewById(R.id.add_file);
        LinearLayout addVideoLayout = (LinearLayout) attachmentDialogLayout.findViewById(R.id.add_video);
        LinearLayout addPictureLayout = (LinearLayout) attachmentDialogLayout.findViewById(R.id.add_picture);
        LinearLayout camaraLayout = (LinearLayout) attachmentDialogLayout.findViewById(R.id.take_picture);
        TextView cancelTextView = (TextView) attachmentDialogLayout.findViewById(R.id.cancel);

        addFileLayout.setOnClickListener(clickListener);
        addVideoLayout.setOnClickListener(clickListener);
        addPictureLayout.setOnClickListener(clickListener);
        camaraLayout.setOnClickListener(clickListener);
        cancelTextView.setOnClickListener(clickListener);

        if (attachmentPopup == null) {
            attachmentPopup = new PopupWindow(this);
            attachmentPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Tall screens get a third of the height, others a half. Example: 1920 px at density
            // 3.0 is over 1800, so the popup is 640 px high.
            if (MailMainActivity.getSCREEN_HEIGHT() > 600.0F * MailMainActivity.getSCREEN_DENSITY()) {
                attachmentPopup.setHeight((int) (MailMainActivity.getSCREEN_HEIGHT() / 3.0));
            } else {
                attachmentPopup.setHeight((int) (MailMainActivity.getSCREEN_HEIGHT() / 2.0));
            }

            AnimationDrawable animationDrawable = new AnimationDrawable();
            // A non-null background is set so the popup receives outside touches and back presses
            // on platform versions that need one.
            attachmentPopup.setBackgroundDrawable(animationDrawable);

            attachmentPopup.setFocusable(true);
            attachmentPopup.setOutsideTouchable(true);

        }
        attachmentPopup.setContentView(attachmentDialogLayout);
        attachmentPopup.setAnimationStyle(R.style.AnimBottom);
        attachmentPopup.showAtLocation(cancelTextView, Gravity.BOTTOM, 0, 0);

        attachmentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // The overlay shown by the attachment button goes away with the popup.
                overlapView.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Starts the picker for each source. 1 opens the file manager (request 1), 2 and 3 open
     * MainPhotoActivity for video or pictures (requests 2 and 3), and 4 launches the camera
     * (request 4). Results come back through onActivityResult.
     */
    private void addAttachment(int fromWhere) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachment from:" + fromWhere);

        switch (fromWhere) {
            case 1:
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachment ADD_FILE");
                // The file manager needs mounted external storage; without it only a toast is
                // shown.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getApplicationContext(), R.string.sd_no, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        openFileManager(Environment.getExternalStorageDirectory().getCanonicalPath());
                    } catch (IOException e) {
                        L.logWithLevel(1, "WriteMailActivity -> IOException");
                    }
                }
                break;
            case 2:
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachment ADD_VIDEO");
                // Marks the coming onStop as caused by the picker, so no auto-save happens on the
                // way out.
                isAddingAttachment = true;
                Intent intent = new Intent(this, MainPhotoActivity.class);
                // The picker gets the number of attachments already present.
                intent.putExtra("existAttachments", attachments.size());
                intent.putExtra("addType", 2);
                startActivityForResult(intent, 2);
                break;
            case 3:
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachment ADD_PICTURE");
                isAddingAttachment = true;
                intent = new Intent(this, MainPhotoActivity.class);
                intent.putExtra("addType", 3);
                intent.putExtra("existAttachments", attachments.size());
                startActivityForResult(intent, 3);
                break;
            case 4:
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachment ADD_CAMARA");
                Date nowDate = new Date();
                // Produces names of the form IMG_yyyy_MM_dd_HHmmss.jpg from the current time.
                String timeStamp = new SimpleDateFormat("'IMG'_yyyy_MM_dd_HHmmss", Locale.getDefault()).format(nowDate);
                cameraImageName = timeStamp + ".jpg";

                final File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                // The public Pictures directory is created when missing; if that fails the camera
                // is not started.
                if (!path.exists() && !path.mkdirs()) {
                    L.logWithLevel(1, "WriteMailActivity -> addAttachment ADD_CAMARA create dir failure");
                    return;
                }

                isAddingAttachment = true;
                File imageFile = new File(path, cameraImageName);
                try {
                    cameraImagePath = path.getCanonicalPath() + File.separator + cameraImageName;
                } catch (IOException e) {
                    L.logWithLevel(1, "WriteMailActivity ->ADD_CAMARA IOException");
                }
                Uri uri = Uri.fromFile(imageFile);
                Intent intentCamara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to this file; request code 4 then reads it back
                // from cameraImagePath.
                intentCamara.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intentCamara, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Flips importance and its icon. importantChanged is true only while the toggle differs from
     * the loaded value, so toggling twice clears it.
     */
    private void toggleImportant() {
        hideCcBccContainers();

        if (isImportant) {
            importantImage.setImageResource(R.drawable.important);
            isImportant = false;
        } else {
            importantImage.setImageResource(R.drawable.important_select);
            isImportant = true;
        }

        if (isImportant != wasImportant) {
            importantChanged = true;
        }else {
            importantChanged = false;
        }
        L.infoWithTag("WriteMailActivity -> ", "WriteMailActivity isImportantChanged flag = " + importantChanged);
    }

    /**
     * Opens the contact picker for one field. The tapped button's id comes back in the result to
     * pick the target container. The field's current capsules are passed along, without invalid
     * ones while the send filter is on.
     */
    private void openContactPicker(View view, WriteCapsuleContainer container) {
        Intent intent = new Intent(this, ContactSelectActivity.class);
        intent.putExtra(MAIL_FROM, 5);
        intent.putExtra("id", view.getId());

        intent.putExtra("contacts", collectPersons(container));

        startActivityForResult(intent, 5);
    }

    /**
     * Dispatches results by request code: 5 contacts, 1 to 3 file and media pickers, 4 camera.
     * Results other than RESULT_OK only reset isReturningFromActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> OnActivityResult start requestCode:" + requestCode + ", resultCode:"
                + resultCode);

        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                isReturningFromActivity = true;

                // A missing id falls back to the To field.
                int existCapsules = data.getIntExtra("id", R.id.to_img);

                int select = data.getIntExtra("select", 0);
                // select 1 means the picker returned a contact list that replaces the field;
                // anything else only refocuses the field's input.
                if (select == 1) {
                    WriteCapsuleContainer container;
                    WriteCapsule capsule;
                    switch (existCapsules) {
                        case R.id.cc_img:
                            container = ccCapsuleContainer;
                            capsule = ccCapsule;
                            break;
                        case R.id.bcc_img:
                            container = bccCapsuleContainer;
                            capsule = bccCapsule;
                            break;
                        default:
                            container = toCapsuleContainer;
                            capsule = toCapsule;
                            break;
                    }

                    ArrayList<ContactBD> contacts = (ArrayList<ContactBD>) data.getSerializableExtra("selectedContacts");

                    if (contacts == null) {
                        L.logWithLevel(1, "WriteMailActivity -> contact list is null");
                        // Returning here skips the reset and the super call below, so
                        // isReturningFromActivity stays set until the focus listener clears it.
                        return;
                    }

                    replaceCapsules(container, capsule, contacts);
                } else {

                    switch (existCapsules) {
                        case R.id.to_img: {
                            toCapsule.requestFocus();
                            break;
                        }
                        case R.id.cc_img: {
                            ccCapsule.requestFocus();
                            break;
                        }
                        case R.id.bcc_img: {
                            bccCapsule.requestFocus();
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (requestCode == 2 || requestCode == 3 || requestCode == 1) {
                if (data == null) {
                    return;
                }
                // The flag defaults to true, so a result without it is read as a file-manager
                // result (flag 2 with FILE_PATH).
                boolean isFileManager = data.getBooleanExtra("isFileManager", true);
                if (isFileManager) {
                    handleFileManagerResult(data);
                } else {
                    handleSysAppResult(data);
                }
            } else if (requestCode == 4) {
                // The camera result carries no data; the image is read from the path chosen when
                // the camera was launched.
                File fileName = new File(cameraImagePath);
                long picSize = FileHandle.getInstance().getFileSize(fileName);
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> OnActivityResult ;before fileSize =" + picSize);

                // Returns "" when decoding fails, which addAttachmentFromFile ignores.
                String pathName = compressPictureToFile(cameraImagePath, picSize);

                File f = new File(pathName);
                picSize = FileHandle.getInstance().getFileSize(f);
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> OnActivityResult f ;after fileSize =" + picSize);

                addAttachmentFromFile(pathName, picSize);
            }
        }
        isReturningFromActivity = false;
        super.onActivityResult(requestCode, resultCode, data);
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> OnActivityResult end.");
    }

    /**
     * Rebuilds a recipient container from the picker's contacts. It clears the typed text, the
     * child views and the capsule list, adds one capsule per contact, and adds the input capsule
     * back last with focus.
     */
    private void replaceCapsules(WriteCapsuleContainer container, WriteCapsule capsule, ArrayList<ContactBD> contacts) {
        // Expanded first: while collapsed, addView does not record the capsules as recipients.
        container.releaseContactList();
        capsule.setText("", TextView.BufferType.SPANNABLE);
        container.removeAllViews();
        container.getContactCapsuleList().clear();

        for (ContactBD contactBD : contacts) {
            ReadCapsule contactRadius = new ReadCapsule(WriteMailActivity.this, 5);
            contactRadius.setContactId(contactBD.getId());
            contactRadius.setType(contactBD.getType());

            String mail = contactBD.getEmail();

            contactRadius.setEmailAddress(mail);
            String displayName;
            // The display text is the contact's name, otherwise the part before '@', otherwise the
            // whole address.
            if (!TextUtils.isEmpty(contactBD.getName())) {
                displayName = contactBD.getName();
            } else if (mail.contains("@")) {
                displayName = mail.substring(0, mail.indexOf("@"));
            } else {
                displayName = mail;
            }
            if (mail.contains("@")) {
                contactRadius.setValid(true);
                contactRadius.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
            } else {
                contactRadius.setValid(false);
                contactRadius.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
            }
            contactRadius.setDisplayName(displayName);
            contactRadius.setText(displayName, TextView.BufferType.SPANNABLE);
            contactRadius.setFocusable(true);
            contactRadius.setFocusableInTouchMode(true);
            contactRadius.setClickable(true);
            // Each capsule goes in at index 0, so the shown order is reversed: contacts A, B, C
            // end up as C, B, A, then the input.
            container.addView(contactRadius, 0);
        }

        container.addView(capsule);
        capsule.requestFocus();
    }

    /**
     * Builds the MailSendBD for sending (true) or for a draft (false) from the current screen.
     * Invalid capsules are left out, and mailType is upgraded when the quoted history was edited.
     * It is called from the UI thread and from the auto-save timer.
     */
    private MailSendBD buildSendMail(boolean isSendBtnClick) {
        // From here until a dialog dismissal, every collectPersons call drops invalid capsules,
        // including later change checks and the list passed to the contact picker.
        isSuppressingInvalidContacts = true;
        MailSendBD mail = new MailSendBD();
        // Reply and forward modes, and edits in the draft or sent folder, send the normalized
        // source folder; other new mails leave it unset.
        if (fromType == 6 || fromType == 7 || fromType == 9 || fromType == 10 || fromType == 11 || fromType == 8
                || fromType == 2 || fromType == 14 || fromType == 3 || isDraftOrOutboxFolder()) {
            mail.setFolderPath(MailMainFragment.normalizeFolder(folderPath));
        }

        ArrayList<PersonBD> toList = collectPersons(toCapsuleContainer);
        mail.setTo(joinAddresses(toList));
        if (toList.size() != 0) {
            trackerParams.put("to", "TO");
        }

        ArrayList<PersonBD> ccList = collectPersons(ccCapsuleContainer);
        mail.setCc(joinAddresses(ccList));
        if (ccList.size() != 0) {
            trackerParams.put("cc", "CC");
        }

        ArrayList<PersonBD> bccList = collectPersons(bccCapsuleContainer);
        mail.setBcc(joinAddresses(bccList));
        if (bccList.size() != 0) {
            trackerParams.put("bcc", "BCC");
        }

        mail.setSubject(subjectEdit.getText().toString());
        if (!TextUtils.isEmpty(subjectEdit.getText().toString()) && !"".equals(subjectEdit.getText().toString())) {
            trackerParams.put("subject", "SUBJECT");
        }
        // "2" marks important and "0" normal, matching the value setupRecipientContainers and
        // initDetailViews read back.
        if (isImportant) {
            mail.setPriority("2");
            trackerParams.put("important", "IMPORTANT");
        } else {
            mail.setPriority("0");
            trackerParams.put("important", "NORMAL_IMPORTANT");
        }

        // Attachment strings depend on the protocol; see setAttachmentFields.
        setAttachmentFields(mail, gatewayPolicy.getMailProtocol());
        if (!TextUtils.isEmpty(gatewayPolicy.getMailProtocol())) {
            trackerParams.put("attachment", "ATTACHMENT");
        }

        String replaceStr = bodyEditText.getText().toString();
        // Sending lets MailUtil linkify the text, while drafts are HTML-escaped by hand (see
        // joinMailContent).
        joinMailContent(isSendBtnClick, mail, replaceStr);

        if (!TextUtils.isEmpty(replyHead)) {
            mail.setReplyHead(replyHead);
        } else {
            mail.setReplyHead("");
        }

        // Reads mailDetail, which every path that sets replyContent has already loaded. A
        // plain-text original gets its line breaks and spaces turned into HTML and is wrapped in
        // document markup.
        if (!TextUtils.isEmpty(this.replyContent)) {
            String sendReplyContent = this.replyContent;
            if (mailDetail.getIshtml().equals("0")) {
                sendReplyContent = sendReplyContent.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>").replace(" ",
                        "&nbsp;");
                sendReplyContent = "<div><!DOCTYPE html><body>" + sendReplyContent + "</body></html></div>";
            }
            mail.setReplyContent(sendReplyContent);
        } else {
            mail.setReplyContent("");
        }

        if (!TextUtils.isEmpty(replyUid)) {
            mail.setReplyUid(replyUid);
        }

        if (!TextUtils.isEmpty(uid)) {
            mail.setUid(uid);
        } else {
            mail.setUid("");
        }

        // An edited history turns a forward ("1") into "5" and a reply ("2") into "6". Other types
        // stay as they are.
        if (isHistoryChanged) {
            if (mailType.equals(MAIL_TYPE_OLD)) {
                mailType = MAIL_TYPE_OLD2;
            } else if (mailType.equals(MAIL_TYPE_REPLY)) {
                mailType = MAIL_TYPE_OLD3;
            }
        }
        mail.setMailType(mailType);

        TrackerSendUtil.getInstance().sendTracker("Send mail", "AnyMail", "Send mail begin", trackerParams);
        return mail;
    }

    /**
     * Wraps the body text in a div. For drafts, & is escaped first so the entities added
     * afterwards are not escaped twice. Example: "a<b", a newline, then "c d" becomes
     * "<div>a&lt;b<br>c&nbsp;d</div>".
     */
    private void joinMailContent(boolean isSendBtnClick, MailSendBD mail, String replaceStr) {
        if (isSendBtnClick) {
            String linkStr = MailUtil.getInstance().linkify(replaceStr);
            mail.setContent("<div>" + linkStr + "</div>");
        } else {
            String linkStr = replaceStr.replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;").replace("\"", "&quot;")
                    .replace("\n\r", "<br>").replace("\n", "<br>").replace("\r", "<br>").replace(" ", "&nbsp;");
            mail.setContent("<div>" + linkStr + "</div>");
        }
    }

    /**
     * Comma-joins addresses without spaces. Example: x@a and y@b give "x@a,y@b"; null or empty
     * gives "".
     */
    private String joinAddresses(ArrayList<PersonBD> capsules) {
        String list = "";
        StringBuffer sb = new StringBuffer();
        if (capsules != null && capsules.size() > 0) {
            for (PersonBD personBD : capsules) {
                sb.append(personBD.getAddress() + ",");
            }
            list = sb.toString();
            if (!TextUtils.isEmpty(list)) {
                list = list.substring(0, list.length() - 1);
            }
        }
        return list;
    }

    /**
     * Turns the container's capsules into PersonBDs in list order. Invalid capsules are skipped
     * only while isSuppressingInvalidContacts is set.
     */
    private ArrayList<PersonBD> collectPersons(WriteCapsuleContainer container) {
        List<ReadCapsule> contactCapsuleList = container.getContactCapsuleList();
        ArrayList<PersonBD> personBDList = new ArrayList<PersonBD>();
        for (ReadCapsule contactCapsule : contactCapsuleList) {

            if (contactCapsule.isValid() || !isSuppressingInvalidContacts) {
                PersonBD personBD = new PersonBD();
                personBD.setDisplayName(contactCapsule.getDisplayName());
                personBD.setAddress(contactCapsule.getEmailAddress());
                personBDList.add(personBD);
            }
        }
        return personBDList;
    }

    /**
     * Re-encodes the camera image as JPEG at half width and height (a quarter of the pixels).
     * Quality is 90 at most; above 2048 up to 3072 it is 80, above 3072 up to 4096 it is 70, and
     * above 4096 it is 50. The copy is written to the external storage root under cameraImageName.
     * It returns that path, or "" when decoding fails or runs out of memory.
     */
    public String compressPictureToFile(String fileFullName, long picSize) {
        int compressQuality = 90;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        if (picSize > 2048L && picSize <= 3072L) {
            compressQuality = 80;
        } else if (picSize > 3072L && picSize <= 4096L) {
            compressQuality = 70;
        } else if (picSize > 4096L) {
            compressQuality = 50;
        }
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getBitmapInfo options.inSampleSize = " + options.inSampleSize + "; fileLength = "
                + picSize);

        options.inJustDecodeBounds = false;
        // These options let the decoder use memory the system can reclaim, which lowers the chance
        // of OutOfMemoryError on large photos.
        options.inPurgeable = true;
        options.inInputShareable = true;
        FileOutputStream fos = null;
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(fileFullName, options);
            if (bm == null) {
                L.logWithLevel(1, "WriteMailActivity -> getBitmapInfo :decodeFile failed!");
                return "";
            }
        } catch (OutOfMemoryError e) {
            L.logWithLevel(1, "WriteMailActivity -> OutOfMemoryError happened");
            new Widget(this).showToast(getString(R.string.decode_image_failed), Toast.LENGTH_SHORT);
            return "";
        }
        // The original in the Pictures directory is left in place; only this copy is attached.
        savedPicturePath = Environment.getExternalStorageDirectory() + File.separator + cameraImageName;
        try {
            fos = new FileOutputStream(savedPicturePath);
            bm.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        } catch (FileNotFoundException e) {
            L.logWithLevel(1, "FileNotFoundException happened");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    L.logWithLevel(1, "IOException happened when colosing FileOutputStream");
                }
            }
        }
        return savedPicturePath;
    }

    /**
     * The screen is finished first and the send runs on, its result arriving as invoke 1001.
     * shouldSaveDraftOnDestroy is cleared so onDestroy does not also save a draft. buildSendMail
     * still reads the views, which stay valid until onDestroy.
     */
    private void sendMail() {
        L.logTagged("UI_MAIL_WR", "WriteMailActivity -> sendMail start.");
        finish();
        shouldSaveDraftOnDestroy = false;
        hideKeyboard(sendButton);
        overrideExitAnimation();
        widget.showSendingNotification();
        MailSendBD mailSend = buildSendMail(true);
        trackSendMail(mailSend);
        MailBSImpl.getInstance().sendMail(mailSend, this, 1001);
        // Marks the source mail as answered or forwarded in the list cache right away, before the
        // send result arrives.
        trackSendMailResult();
    }

    /**
     * Reports the send with a readable type: "1" forward mail, "2" reply mail, "4" update draft,
     * and every other value (including "5" and "6") new mail.
     */
    private void trackSendMail(MailSendBD mailSend) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("GMTTime", TrackerSendUtil.getInstance().getGmtTime());
        params.put("mailSubject", mailSend.getSubject());
        String mailType = mailSend.getMailType();
        mailType = MAIL_TYPE_OLD.equals(mailType) ? "forward mail" : //
                MAIL_TYPE_REPLY.equals(mailType) ? "reply mail" : MAIL_TYPE_DRAFT_NEW.equals(mailType) ? "update draft"
                        : "new mail";
        params.put("mailSendType", mailType);
        TrackerSendUtil.getInstance().sendSecTracker("send mail", "AnyMail-SEC", "click send mail", params);
    }

    /**
     * A manual save (auto flag false), so the result in handleSaveDraftResult shows a success
     * toast instead of updating lastSavedDraft.
     */
    private void saveDraft() {
        L.logTagged("UI_MAIL_WR", "WriteMailActivity -> saveDraft start.");
        overrideExitAnimation();
        MailSendBD mailSend = buildSendMail(false);

        MailBSImpl.getInstance().saveDraft(mailSend, this, 1002, false);
    }

    /**
     * Adds a local file as an attachment. Empty paths are ignored. A name-length result of -1 is
     * silent, -2 shows a toast. A file whose path or name matches an existing attachment is not
     * added again.
     */
    public void addAttachmentFromFile(String path, long picSize) {
        if (TextUtils.isEmpty(path)) {
            L.logWithLevel(1, "filePath is null");
            return;
        }

        int fileNameLengthValidation = MailUtil.getInstance().checkFileNameLength(path);
        if (fileNameLengthValidation == -1) {
            return;
        } else if (fileNameLengthValidation == -2) {
            widget.showToastResource(R.string.mail_attachments_name_exceed_length, Toast.LENGTH_SHORT);
            return;
        }

        AttachmentBD att = new AttachmentBD();
        // The name is everything after the last '/', so "/sdcard/a.jpg" gives "a.jpg".
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        att.setFileName(fileName);
        att.setFilePath(path);
        att.setSize(String.valueOf(picSize));
        // An empty attach id marks the file as local, so setAttachmentFields sends its path.
        // Status "1" means it is already present on the device.
        att.setAttachID("");
        att.setStatus("1");

        if (!isSameAttachmentExists(path, fileName)) {
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> addAttachmentFromAddImg setAttachmentProperty does not have same filename attachment.");
            attachments.add(att);
            showAttachments(true);
        }
    }

    /**
     * Duplicate if either the full path or just the file name matches, so two different folders'
     * "a.jpg" count as the same.
     */
    private boolean isSameAttachmentExists(String path, String fileName) {
        if (attachments != null) {
            List<AttachmentBD> currentAttachments = attachments;
            int size = currentAttachments.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    AttachmentBD attachmentBD = currentAttachments.get(i);
                    String currentPath = attachmentBD.getFilePath();
                    String currentFileName = attachmentBD.getFileName();
                    if ((currentPath != null && currentPath.equals(path)) || (currentFileName != null && currentFileName.equals(fileName))) {
                        return true;
                    }
                }
            } else {
                L.infoWithTag("UI_MAIL_WR",
                        "isExistSameFileNameAttachment setAttachmentProperty currentAttachments size = "
                                + size);
            }
        } else {
            L.logWithLevel(1,
                    "isExistSameFileNameAttachment setAttachmentProperty currentAttachments is null.");
        }
        return false;
    }

    /**
     * Handles the file manager result. Only flag 2 with a FILE_PATH list is processed; each file
     * is added in order.
     */
    private void handleFileManagerResult(Intent data) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getContentFromFileManager start.");
        int path = data.getIntExtra("flag", -1);
        if (path == 2) {
            ArrayList<String> filePaths = data.getStringArrayListExtra("FILE_PATH");
            if (filePaths == null) {
                return;
            }
            int size = filePaths.size();
            long fileSize;
            for (int i = 0; i < size; i++) {
                String filePath = filePaths.get(i);
                fileSize = SvnFileTool.getFileLength(filePath);
                // A negative length from SvnFileTool is recorded as size 0, and the file is still
                // added.
                if (fileSize < 0) {
                    L.logWithLevel(1, "getContentFromFileManager getFileLength error");
                    fileSize = 0;
                }
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getContentFromFileManager fileSize:" + fileSize);
                addAttachmentFromFile(filePath, fileSize);
            }
        }
    }

    /**
     * Handles the photo and video picker result, a picPathList of paths or file URLs.
     */
    private void handleSysAppResult(Intent data) {
        Bundle bundleExt = data.getExtras();
        if (bundleExt != null) {
            ArrayList<String> filePaths = bundleExt.getStringArrayList("picPathList");

            if (filePaths == null) {
                L.logWithTag(1, "WriteMailActivity -> ", "getContentFromSysApp getStringArrayList null");
                return;
            }

            String path;
            int size = filePaths.size();
            for (int i = 0; i < size; i++) {
                path = filePaths.get(i);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                if (path.startsWith("file:///")) {
                    try {
                        path = URLDecoder.decode(path.substring(7), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        L.logWithLevel(1, "WriteMailActivity ->  getContentFromSysApp(): " +
                                "UnsupportedEncodingException happened ");
                        return;
                    }
                }

                long picSize = 0;
                File picFile = new File(path);
                // A path that does not exist is still added, with size 0.
                if (picFile.exists()) {
                    picSize = FileHandle.getInstance().getFileSize(picFile);
                } else {
                    L.logWithLevel(1, "WriteMailActivity -> getContentFromSysApp the file is not exist");
                }

                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getContentFromSysApp   fileSize = " + picSize);

                addAttachmentFromFile(path, picSize);
            }
        }
    }

    /**
     * Decides whether recipients differ from what the screen started with. Mode -1 has no
     * baseline, so any added capsule counts. The listed modes compare against the baselines. Modes
     * not listed (such as 4, 12 and 13) never report recipient edits.
     */
    private boolean hasRecipientsEdited() {
        boolean edited = false;

        switch (fromType) {
            case -1:
                edited = hasAddedCapsules();
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
                edited = hasRecipientsChanged();
                break;
            default:
                break;
        }

        return edited;
    }

    private boolean hasAddedCapsules() {
        boolean hasAddedCapsules = false;
        // Each container always holds the input capsule, so more than one child means at least one
        // recipient capsule.
        if (toCapsuleContainer.getChildCount() > 1 || ccCapsuleContainer.getChildCount() > 1 || bccCapsuleContainer.getChildCount() > 1) {
            hasAddedCapsules = true;
        }
        return hasAddedCapsules;
    }

    private boolean hasRecipientsChanged() {
        boolean hasChanged = false;
        // Count first; only when every count matches are the addresses compared.
        if (hasRecipientCountChanged()) {
            hasChanged = true;
        } else {
            hasChanged = hasRecipientAddressChanged();
        }
        return hasChanged;
    }

    /**
     * Compares each baseline size with the container's children minus the input capsule. When the
     * container is collapsed (isEllipsis), the visible children do not show every recipient, so
     * the full capsule list must differ as well. Example: baseline 5 with a collapsed row of 2
     * capsules plus the input is unchanged if the list still holds 5.
     */
    private boolean hasRecipientCountChanged() {
        boolean toCountChanged;
        if (toPersons != null) {
            toCountChanged = toPersons.size() != toCapsuleContainer.getChildCount() - 1
                    && (!toCapsuleContainer.isEllipsis()
                    || toPersons.size() != toCapsuleContainer.getContactCapsuleList().size());
        } else {
            toCountChanged = toCapsuleContainer.getChildCount() > 1;
        }
        if (toCountChanged) {
            return true;
        }

        boolean ccCountChanged;
        if (ccPersons != null) {
            ccCountChanged = ccPersons.size() != ccCapsuleContainer.getChildCount() - 1
                    && (!ccCapsuleContainer.isEllipsis()
                    || ccPersons.size() != ccCapsuleContainer.getContactCapsuleList().size());
        } else {
            ccCountChanged = ccCapsuleContainer.getChildCount() > 1;
        }
        if (ccCountChanged) {
            return true;
        }

        boolean bccCountChanged;
        if (bccPersons != null) {
            bccCountChanged = bccPersons.size() != bccCapsuleContainer.getChildCount() - 1
                    && (!bccCapsuleContainer.isEllipsis()
                    || bccPersons.size() != bccCapsuleContainer.getContactCapsuleList().size());
        } else {
            bccCountChanged = bccCapsuleContainer.getChildCount() > 1;
        }

        return bccCountChanged;
    }

    /**
     * True if any baseline address is missing from the current capsules of the same field.
     * Addresses that were only added are caught by the count check instead.
     */
    private boolean hasRecipientAddressChanged() {
        boolean recipientAddressChanged = false;

        ArrayList<PersonBD> toList = collectPersons(toCapsuleContainer);
        if (hasAddressNotIn(toPersons, toList)) {
            return true;
        }

        ArrayList<PersonBD> ccList = collectPersons(ccCapsuleContainer);
        if (hasAddressNotIn(ccPersons, ccList)) {
            return true;
        }

        ArrayList<PersonBD> bccList = collectPersons(bccCapsuleContainer);
        if (hasAddressNotIn(bccPersons, bccList)) {
            return true;
        }

        return recipientAddressChanged;
    }

    /**
     * Scans the original list for an address with no exact, case-sensitive match among the current
     * ones. Example: originals a and b against current a and c gives true; a null original list
     * gives false.
     */
    private boolean hasAddressNotIn(List<PersonBD> origin, ArrayList<PersonBD> currentPersons) {
        boolean hasChanged = false;

        if (origin != null) {
            for (PersonBD originPersonBD : origin) {
                String originAddress = originPersonBD.getAddress();

                boolean hasSame = false;
                for (PersonBD currentPerson : currentPersons) {
                    String currentAddress = currentPerson.getAddress();
                    if (currentAddress.equals(originAddress)) {
                        hasSame = true;
                        break;
                    }
                }

                if (!hasSame) {
                    hasChanged = true;
                    break;
                }
            }
        }

        return hasChanged;
    }

    /**
     * True when the number of attachments or any attachment itself differs from the originals.
     */
    private boolean hasAttachmentChanges() {
        boolean hasAttachmentChanges = false;

        if (hasAttachmentCountChanged() || hasAttachmentContentChanged()) {
            hasAttachmentChanges = true;
        }

        return hasAttachmentChanges;
    }

    /**
     * Compares the grid's count with the original list. With no originals, any grid item is a
     * change; example: 2 originals and 3 grid items give true.
     */
    private boolean hasAttachmentCountChanged() {
        boolean countChanged = false;

        if (originalAttachments != null) {
            if (originalAttachments.size() == 0) {
                if (attachmentGrid.getCount() > 0) {
                    countChanged = true;
                }
            } else {
                if (attachmentGrid.getCount() != originalAttachments.size()) {
                    countChanged = true;
                }
            }
        } else {
            if (attachmentGrid.getCount() > 0) {
                countChanged = true;
            }
        }
        return countChanged;

    }

    /**
     * With true, refreshes the grid after an attachment is added, creating the adapter when the
     * grid was hidden. With false, loads originalAttachments for the launch mode and copies them
     * into the shown list. A share launch without attachment permission gets none and a toast.
     */
    private void showAttachments(boolean isFromAddedAtt) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> showAttachments isFromAddedAtt:" + isFromAddedAtt);
        if (isFromAddedAtt) {
            if (attachmentsContainer.getVisibility() == View.VISIBLE) {
                currentAdapter.notifyDataSetChanged();
            } else {
                currentAdapter = new WriteMailAttachmentAdapter(this, attachments);
                attachmentGrid.setAdapter(currentAdapter);
                setAttachmentsVisible(true);
            }
        } else {
            if (gatewayPolicy.getMailProtocol().equals("0")) {
                if (fromType == 13) {
                    if (attachmentSendEnabled.equals("1")) {
                        List<AttachmentBD> detailAttachments = mailDetail.getAttachments();
                        if (detailAttachments instanceof ArrayList) {
                            originalAttachments = (ArrayList<AttachmentBD>) detailAttachments;
                        }
                    } else {
                        originalAttachments.clear();
                        widget.showToastResource(R.string.not_permit_send_attachment, Toast.LENGTH_SHORT);
                    }
                } else {
                    List<AttachmentBD> detailAttachments = mailDetail.getAttachments();
                    if (detailAttachments instanceof ArrayList) {
                        originalAttachments = (ArrayList<AttachmentBD>) detailAttachments;
                    }
                }
            } else if (fromType == 13) {
                if (attachmentSendEnabled.equals("1")) {
                    List<AttachmentBD> detailAttachments = mailDetail.getAttachments();
                    if (detailAttachments instanceof ArrayList) {
                        originalAttachments = (ArrayList<AttachmentBD>) detailAttachments;
                    }
                } else {
                    originalAttachments.clear();
                    widget.showToastResource(R.string.not_permit_send_attachment, Toast.LENGTH_SHORT);
                }
            } else if (fromType == 1) {
                List<AttachmentBD> detailAttachments = mailDetail.getAttachments();
                if (detailAttachments instanceof ArrayList) {
                    originalAttachments = (ArrayList<AttachmentBD>) detailAttachments;
                }
            } else {
                // Modes that do not take attachments from mailDetail read them from the intent's
                // "attachments" extra, which may be absent.
                originalAttachments = (ArrayList<AttachmentBD>) getIntent().getSerializableExtra("attachments");
            }

            if (originalAttachments != null && originalAttachments.size() > 0) {
                // ArrayList.clone is shallow. The shown list can grow and shrink on its own, but
                // it shares the AttachmentBD objects with the originals, so status and path
                // changes show in both.
                attachments = (ArrayList<AttachmentBD>) originalAttachments.clone();
                currentAdapter = new WriteMailAttachmentAdapter(this, attachments);
                attachmentGrid.setAdapter(currentAdapter);
                setAttachmentsVisible(true);
            } else {
                if (attachments != null) {
                    attachments.clear();
                }
                if (originalAttachments != null) {
                    originalAttachments.clear();
                }
                setAttachmentsVisible(false);
            }
        }
    }

    /**
     * For each shown attachment, looks for an original with the same path. Without a path it
     * compares attach ids under protocol "0" and file names otherwise. Example: a newly picked
     * "/sdcard/x.jpg" has a path that no original has, so the result is true.
     */
    private boolean hasAttachmentContentChanged() {
        if (originalAttachments != null && attachments != null) {
            for (AttachmentBD mailAttachment : attachments) {
                String currentPath = mailAttachment.getFilePath();
                String currentAttachId = mailAttachment.getAttachID();
                String currentFileName = mailAttachment.getFileName();

                boolean hasChanged = true;

                for (AttachmentBD oldAttachment : originalAttachments) {
                    if (!TextUtils.isEmpty(currentPath)) {
                        if (currentPath.equals(oldAttachment.getFilePath())) {
                            hasChanged = false;
                            break;
                        }
                    } else {
                        // Ids are compared only when both sides have one; a blank id never
                        // matches.
                        if (gatewayPolicy.getMailProtocol().equals(
                                "0")) {
                            if (!TextUtils.isEmpty(currentAttachId) && !TextUtils.isEmpty(oldAttachment.getAttachID())) {
                                if (currentAttachId.equals(oldAttachment.getAttachID())) {
                                    hasChanged = false;
                                    break;
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(currentFileName) && !TextUtils.isEmpty(oldAttachment.getFileName())) {
                                if (currentFileName.equals(oldAttachment.getFileName())) {
                                    hasChanged = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (hasChanged) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds reply-all recipients. The account's own address is removed from To and Cc. The sender
     * is added to To unless already there or it is the account itself, then the remaining To
     * follow. When To is empty the sender alone is used, and Cc carries over.
     */
    private void addReplyRecipients() {
        String accountAddress = SettingsMainActivity.getMailServerBD().getMailAddress();

        if (fromType == 14) {
            List<PersonBD> toList = mailListItem.getTo().getList();
            List<PersonBD> ccList = mailListItem.getCc().getList();

            // The lists come straight from the source mail object and are changed in place.
            removeSelfAddress(toList);
            removeSelfAddress(ccList);

            if (toList != null && toList.size() > 0) {
                // contains relies on PersonBD's equality, while the self check compares the
                // address string exactly.
                if (!toList.contains(mailListItem.getFrom()) && !accountAddress.equals(mailListItem.getFrom().getAddress())) {
                    toPersons.add(mailListItem.getFrom());
                }
                toPersons.addAll(toList);
            } else {
                toPersons.add(mailListItem.getFrom());
            }

            if (ccList != null && ccList.size() > 0) {
                ccPersons.addAll(ccList);
            }
        } else {
            List<PersonBD> toList = mailDetail.getTo().getList();
            List<PersonBD> ccList = mailDetail.getCc().getList();

            removeSelfAddress(toList);
            removeSelfAddress(ccList);

            PersonBD fromPerson = mailDetail.getFrom();
            if (toList != null && toList.size() > 0) {
                if (fromPerson != null) {
                    if (!toList.contains(fromPerson) && !accountAddress.equals(fromPerson.getAddress())) {
                        toPersons.add(fromPerson);
                    }
                } else {
                    L.logWithTag(1, "UI_MAIL_WR",
                            "WriteMailActivity -> addContactFromReplyAll fromPerson is null on to is not null");
                }
                toPersons.addAll(toList);
            } else {
                if (fromPerson != null) {
                    toPersons.add(fromPerson);
                } else {
                    L
                            .logWithTag(1, "UI_MAIL_WR", "WriteMailActivity -> addContactFromReplyAll fromPerson is null on to is null");
                }
            }

            if (ccList != null && ccList.size() > 0) {
                ccPersons.addAll(ccList);
            }
        }

    }

    private void removeSelfAddress(List<PersonBD> recipients) {
        if (recipients != null && recipients.size() != 0 && SettingsMainActivity.getMailServerBD() != null) {
            String accountAddress = SettingsMainActivity.getMailServerBD().getMailAddress();
            if (!TextUtils.isEmpty(accountAddress)) {
                Iterator<PersonBD> iterator = recipients.iterator();
                while (iterator.hasNext()) {
                    PersonBD recipient = iterator.next();
                    if (recipient.getAddress().toLowerCase(Locale.US).equals(accountAddress.toLowerCase(Locale.US))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private boolean isAttachmentIdProtocol() {
        // Protocol "0" identifies existing attachments by attach id; see setAttachmentFields.
        return gatewayPolicy.getMailProtocol().equals("0");
    }

    private boolean isServerTypeOne() {
        return mailServerSettings.getServerType().equals("1");
    }

    /**
     * Type 3 builds the To container and 4 the Cc container; any other value builds Bcc. A
     * non-empty list becomes that container's capsules.
     */
    private void createRecipientContainer(int type, List<PersonBD> persons) {
        if (type == 3) {
            if (persons != null && persons.size() > 0) {
                toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider, persons);
            } else {
                toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider);
            }
        } else if (type == 4) {
            if (persons != null && persons.size() > 0) {
                ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, toDivider, persons);
            } else {
                ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, toDivider);
            }
        } else if (persons != null && persons.size() > 0) {
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, toDivider, persons);
        } else {
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, toDivider);
        }
    }

    /**
     * Sets the subject field for the mode and stores it as the baseline. Replies (2, 14, 6, 8, 10,
     * 11) get the reply prefix, forwards (3, 7, 9) the forward prefix, and 1 keeps the subject as
     * it is. If the original already starts with any known prefix, as many leading characters as
     * the new prefix has are removed first. With a 4-character prefix "Re: Hi" becomes the prefix
     * plus "Hi".
     */
    private void setSubjectText(String originSubject) {
        String replyPrefix = getResources().getString(R.string.replayPre);
        String forwardPrefix = getResources().getString(R.string.forwardPre);
        int subjectLength = originSubject.length();
        int replyPrefixLength = replyPrefix.length();
        int forwardPrefixLength = forwardPrefix.length();
        switch (fromType) {
            case 1:
                subject = originSubject;
                subjectEdit.setText(subject);
                break;
            case 2:
            case 14:
                subject = replyPrefix + (hasSubjectPrefix(originSubject) && subjectLength >= replyPrefixLength
                        ? originSubject.substring(replyPrefixLength) : originSubject);
                subjectEdit.setText(subject);
                break;
            case 3:
                subject = forwardPrefix + (hasSubjectPrefix(originSubject) && subjectLength >= forwardPrefixLength
                        ? originSubject.substring(forwardPrefixLength) : originSubject);
                subjectEdit.setText(subject);
                break;
            case 6:
            case 8:
            case 10:
            case 11:
                // The watcher is detached while the prefixed subject is written, so this
                // programmatic change does not run initScreenInfo or touch subjectChanged.
                subjectEdit.removeTextChangedListener(subjectEditWatcher);
                subject = replyPrefix + (hasSubjectPrefix(originSubject) && subjectLength >= replyPrefixLength
                        ? originSubject.substring(replyPrefixLength) : originSubject);
                subjectEdit.setText(subject);
                subjectEdit.addTextChangedListener(subjectEditWatcher);
                break;
            case 7:
            case 9:
                subjectEdit.removeTextChangedListener(subjectEditWatcher);
                subject = forwardPrefix + (hasSubjectPrefix(originSubject) && subjectLength >= forwardPrefixLength
                        ? originSubject.substring(forwardPrefixLength) : originSubject);
                subjectEdit.setText(subject);
                subjectEdit.addTextChangedListener(subjectEditWatcher);
                break;
            default:
                break;
        }
    }

    /**
     * True when the subject starts with any of the six reply or forward prefix resources, checked
     * case-sensitively as stored.
     */
    private boolean hasSubjectPrefix(String originSubject) {
        boolean hasReplyPrefix = originSubject.startsWith(getResources().getString(R.string.replay_prefix))
                || originSubject.startsWith(getResources().getString(R.string.replay_prefix_zh))
                || originSubject.startsWith(getResources().getString(R.string.replay_prefix_upper));
        boolean hasForwardPrefix = originSubject.startsWith(getResources().getString(R.string.forward_prefix))
                || originSubject.startsWith(getResources().getString(R.string.forward_prefix_zh))
                || originSubject.startsWith(getResources().getString(R.string.forward_prefix_upper));
        return hasForwardPrefix || hasReplyPrefix;
    }

    /**
     * Writes body plus signature into the editor. With an empty body and no signature the editor
     * gets blankLineCount - 1 newlines (6 gives five, 2 gives one). With a signature it gets two
     * newlines, the signature and a trailing newline, after the body if there is one.
     */
    private void fillBodyWithSignature(int blankLineCount) {
        StringBuffer buffer = new StringBuffer("");
        String signature = SettingsBSImpl.getInstance().getCommonSettings().getMailSignature();
        if (TextUtils.isEmpty(body)) {
            if (TextUtils.isEmpty(signature)) {
                for (int i = 0; i < blankLineCount - 1; i++) {
                    buffer.append("\n");
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    buffer.append("\n");
                }
                buffer.append(signature + "\n");
            }
        } else {
            buffer.append(body);
            if (!TextUtils.isEmpty(signature)) {
                for (int i = 0; i < 2; i++) {
                    buffer.append("\n");
                }
                buffer.append(signature + "\n");
            }
        }
        bodyEditText.setText(buffer.toString());
    }

    /**
     * Opens the file manager at the given root with flag 2 (the only flag handleFileManagerResult
     * reads) and the current attachment count; the result comes back as request 1.
     */
    private void openFileManager(String path) {
        Intent intent = new Intent(this, FileManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);
        bundle.putInt("flag", 2);
        intent.putExtras(bundle);
        intent.putExtra("existAttachments", attachments.size());

        startActivityForResult(intent, 1);
    }

    /**
     * Hides the keyboard through the window token of the given view; nothing happens when the
     * input method is not active.
     */
    private void hideKeyboard(View target) {
        InputMethodManager inputMethodManager = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(target.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Makes sure all three containers exist, then enables Send only when some container has a
     * valid capsule and the subject is not blank or the body holds more than the signature.
     * Example: an empty subject with a body that trims to exactly the signature leaves Send
     * disabled. The text watchers call it on every edit.
     */
    public void initScreenInfo() {
        if (toCapsuleContainer == null) {
            toCapsuleContainer = new WriteCapsuleContainer(this, toImageView, toDivider);
        }
        if (ccCapsuleContainer == null) {
            ccCapsuleContainer = new WriteCapsuleContainer(this, ccImageView, ccDivider);
        }
        if (bccCapsuleContainer == null) {
            bccCapsuleContainer = new WriteCapsuleContainer(this, bccImageView, bccDivider);
        }
        String temp = SettingsBSImpl.getInstance().getCommonSettings().getMailSignature();
        if (!toCapsuleContainer.hasValidReadCapsule() && !ccCapsuleContainer.hasValidReadCapsule() && !bccCapsuleContainer.hasValidReadCapsule()) {
            sendButton.setClickable(false);
            sendButton.setEnabled(false);
            sendText.setEnabled(false);
        } else if (TextUtils.isEmpty(subjectEdit.getText().toString().trim())
                && (TextUtils.isEmpty(bodyEditText.getText().toString().trim()) || bodyEditText.getText().toString().trim().equals(temp))) {
            sendButton.setClickable(false);
            sendButton.setEnabled(false);
            sendText.setEnabled(false);
        } else {
            sendButton.setClickable(true);
            sendButton.setEnabled(true);
            sendText.setEnabled(true);
        }
    }

    /**
     * Mode 13 setup: the recipient lists, subject and body come from the mail built from the share
     * intent. The layouts are emptied first because initCapsules adds the containers again.
     */
    private void restoreFromMailDetail() {
        toPersons = mailDetail.getTo().getList();
        ccPersons = mailDetail.getCc().getList();
        bccPersons = mailDetail.getBcc().getList();

        toContainer.removeAllViews();
        ccCapsuleLayout.removeAllViews();
        bccCapsuleLayout.removeAllViews();
        createRecipientContainer(3, toPersons);
        createRecipientContainer(4, ccPersons);
        createRecipientContainer(5, bccPersons);
        initCapsules();

        subjectEdit.setText(mailDetail.getSubject());
        body = mailDetail.getContent();

        showAttachments(false);
    }

    /**
     * Shows Send and the attachment button when their policy value is empty or "1", and hides them
     * otherwise.
     */
    private void applySendPolicy() {
        if (TextUtils.isEmpty(sendMailEnabled)) {
            sendButton.setVisibility(View.VISIBLE);
        } else if (sendMailEnabled.equals("1")) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(attachmentSendEnabled)) {
            attachmentImage.setVisibility(View.VISIBLE);
        } else if (attachmentSendEnabled.equals("1")) {
            attachmentImage.setVisibility(View.VISIBLE);
        } else {
            attachmentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the attachment fields as '|'-separated strings. Under protocol "0" attachments with an
     * attach id go to the ids string and the rest to the paths string (path, else file name).
     * Example: ids A1 and A2 only give ids "A1|A2" and paths "". Other protocols use only the
     * paths string; "/a.jpg" and "/b.pdf" give "/a.jpg|/b.pdf".
     */
    private void setAttachmentFields(MailSendBD mailSend, String protocol) {
        if (this.attachments == null || attachments.size() <= 0) {
            if (protocol.equals("0")) {
                mailSend.setAttachmentIds("");
            }
            mailSend.setAttachments("");
        } else {
            int size = attachments.size();
            StringBuffer sb = new StringBuffer();
            StringBuffer sb1 = new StringBuffer();
            if (protocol.equals("0")) {
                for (int i = 0; i < size; i++) {
                    AttachmentBD currentAttachment = attachments.get(i);
                    String currentAttachId = currentAttachment.getAttachID();
                    String currentFilePath = currentAttachment.getFilePath();
                    String currentFileName = currentAttachment.getFileName();
                    // The separator is chosen by position in the whole list, not in each output
                    // string.
                    if (i != size - 1) {
                        if (!TextUtils.isEmpty(currentAttachId)) {
                            sb1.append(currentAttachId + "|");
                        } else if (!TextUtils.isEmpty(currentFilePath)) {
                            sb.append(currentFilePath + "|");
                        } else {
                            if (!TextUtils.isEmpty(currentFileName)) {
                                sb.append(currentFileName + "|");
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(currentAttachId)) {
                            sb1.append(currentAttachId);
                        } else if (!TextUtils.isEmpty(currentFilePath)) {
                            sb.append(currentFilePath);
                        } else {
                            if (!TextUtils.isEmpty(currentFileName)) {
                                sb.append(currentFileName);
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(sb.toString())) {
                    mailSend.setAttachments(sb.toString());
                } else {
                    mailSend.setAttachments("");
                }

                if (!TextUtils.isEmpty(sb1.toString())) {
                    mailSend.setAttachmentIds(sb1.toString());
                } else {
                    mailSend.setAttachmentIds("");
                }
            } else {
                for (int i = 0; i < size; i++) {
                    AttachmentBD currentAttachment = attachments.get(i);
                    String currentFilePath = currentAttachment.getFilePath();
                    String currentFileName = currentAttachment.getFileName();
                    if (i != size - 1) {
                        if (!TextUtils.isEmpty(currentFilePath)) {
                            sb.append(currentFilePath + "|");
                        } else if (!TextUtils.isEmpty(currentFileName)) {
                            sb.append(currentFileName + "|");
                        }
                    } else {
                        if (!TextUtils.isEmpty(currentFilePath)) {
                            sb.append(currentFilePath);
                        } else if (!TextUtils.isEmpty(currentFileName)) {
                            sb.append(currentFileName);
                        }
                    }
                }

                if (!TextUtils.isEmpty(sb.toString())) {
                    mailSend.setAttachments(sb.toString());
                } else {
                    mailSend.setAttachments("");
                }
            }
        }
    }

    /**
     * Records in the list cache how the source mail was answered. Under protocol "0", 6, 8 and 2
     * store "1", 10, 11 and 14 store "2", and 7, 9 and 3 store "3"; other protocols store "1" for
     * all nine. New mails change nothing.
     */
    private void trackSendMailResult() {
        if (gatewayPolicy.getMailProtocol().equals("0")) {
            if (fromType == 6 || fromType == 8 || fromType == 2) {
                updateMailReplyState("1");
            } else if (fromType == 10 || fromType == 11 || fromType == 14) {
                updateMailReplyState("2");
            } else if (fromType == 7 || fromType == 9 || fromType == 3) {
                updateMailReplyState("3");
            }
        } else {
            if (fromType == 6 || fromType == 8 || fromType == 2 || fromType == 14 || fromType == 10
                    || fromType == 11 || fromType == 7 || fromType == 9 || fromType == 3) {
                updateMailReplyState("1");
            }
        }
    }

    /**
     * The mail with replyUid must be in the list cache. The adapter is refreshed and the fragment
     * is told of the new flag.
     */
    private void updateMailReplyState(String replyFlag) {
        MailListItemBD mailListItem = MailUtil.getInstance().getMailListItemById((AnyMailApplication) getApplication(), replyUid);
        mailListItem.setMailReplyState(replyFlag);
        MailMainFragment.getMailAdapter().notifyDataSetChanged();

        MailMainFragment.changeMailReplyFlag(replyUid, replyFlag);
    }

    /**
     * Closes the screen, asking first only when something changed. Edited subject, importance,
     * body or history always ask. Otherwise recipient or attachment changes ask. A share launch
     * asks when attachments may be sent, or when it did not come from a SEND or SEND_MULTIPLE
     * action. It shares the activity's lock with autoSaveDraft.
     */
    private synchronized void showExitDialog() {
        hideKeyboard(backButton);
        widget.setOnButtonClickedListener(buttonListener);
        widget.buildButtonDialog("", resources.getString(R.string.save_to_draft), resources.getString(R.string.cancel),
                resources.getString(R.string.discard), resources.getString(R.string.save));
        boolean showWarnDialog = true;
        if (!subjectChanged && !importantChanged && !bodyChanged && !isHistoryChanged) {
            if (hasRecipientsEdited()) {
                showWarnDialog = true;
            } else if (hasAttachmentChanges()) {
                showWarnDialog = true;
            } else if (fromType == 13) {
                if ("1".equals(attachmentSendEnabled)) {
                    showWarnDialog = true;
                } else {
                    String action = getIntent().getAction();
                    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        showWarnDialog = true;
                    } else {
                        showWarnDialog = false;
                    }
                }
            } else {
                showWarnDialog = false;
            }
        } else {
            showWarnDialog = true;
        }

        if (showWarnDialog) {
            widget.showButtonDialog();
        } else {
            finish();
            shouldSaveDraftOnDestroy = false;
            overrideExitAnimation();
        }
    }

    private void overrideExitAnimation() {
        // Modes -1, 1, 2, 3, 5 and 14 leave with a slide to the right; every other mode leaves
        // without animation.
        if (fromType != 2 && fromType != 3 && fromType != 14 && fromType != -1 && fromType != 5 && fromType != 1) {
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * Plays the sent sound at the music stream's current level relative to its maximum. Example:
     * volume 9 of 15 plays at 0.6. The pool is created once and the sample is loaded on every
     * call.
     */
    private void playSentSound() {
        if (soundPool == null) {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        final int soundId = soundPool.load(this, R.raw.mail_sent, 1);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }

    /**
     * Handles the replies to MailBSImpl calls by invoke ID. 1000 is the mail detail, 1001 the
     * send, 1002 a draft save, 1005 the image fetch, 1007 and 1008 attachment cancel and download,
     * and 2000 the leaveEditMail call made before an outbox send.
     */
    @Override
    protected void onBusinessResult(int invokeID, BasicBD result) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onGetResult invokeID:" + invokeID);
        super.onBusinessResult(invokeID, result);
        switch (invokeID) {
            case 1000:
                if (result instanceof MailDetailBD) {
                    mailDetail = (MailDetailBD) result;
                }

                // The detail may be missing; initDetailViews then works with whatever mailDetail
                // already held.
                initDetailViews();

                break;
            case 1001:
                // "0" and "10013" both count as a successful send; any other code shows a failure
                // toast.
                if (!result.getErrorCode().equals("0") && !result.getErrorCode().equals("10013")) {
                    widget.showToastResource(R.string.mail_send_fail, Toast.LENGTH_LONG);
                } else {
                    // A sent draft or re-sent mail is taken out of that folder's cache, and the
                    // refresh broadcast reaches only receivers that hold the named permission.
                    if ((fromType == 1 || fromType == -1)
                            && (folderPath.equals(MailMainFragment.getDraftPath()) || folderPath.equals(MailMainFragment.getSentPath()))) {
                        L.infoWithTag("UI_MAIL_WR", "from draft folder or outbox");
                        if (mailDetail != null) {
                            L.infoWithTag("UI_MAIL_WR", "fromdraft uid:" + mailDetail.getUid());
                            ((HashMap) MailMainFragment.getMailListCache().get(folderPath)).remove(mailDetail.getUid());
                        }

                        Intent intent = new Intent("com.anymail.head.img");
                        intent.putExtra(MAIL_FOLDER_PATH, folderPath);
                        intent.putExtra("pushMessage", "refreshDraft");
                        getBaseContext().sendBroadcast(intent, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
                    }

                }
                break;
            case 1002:
                handleSaveDraftResult(result);
                break;
            case 1004:
                if (result.getErrorCode().equals("0")) {
                    // A successful 1004 closes the screen the same way as other deliberate exits.
                    finish();
                    shouldSaveDraftOnDestroy = false;
                    overrideExitAnimation();
                }
                break;
            case 1005:
                reloadWriteMailContent(result);
                break;
            case 1007:
                onCancelAttachmentDownloaded(result);
                break;
            case 1008:
                attachmentDownloaded(result);
                break;
            case 1024:
                widget.showToast(getString(R.string.isNotOnLine), Toast.LENGTH_SHORT);
                break;
            // leaveEditMail succeeded, so the outbox mail can now be sent; both flags keep
            // onDestroy from calling leaveEditMail again.
            case 2000:
                if (result.getErrorCode().equals("0")) {
                    playSentSound();
                    sendMail();
                    isFromOutbox = false;
                    sendSucceeded = true;
                }

                break;
            default:
                break;

        }
    }

    /**
     * Saves that report "0" and return a SaveDraftBD go on to saveDraftResponseProcess; everything
     * else shows a failure toast.
     */
    private void handleSaveDraftResult(BasicBD result) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponse start");
        if (result.getErrorCode().equals("0")) {
            if (result instanceof SaveDraftBD) {
                saveDraftResponseProcess((SaveDraftBD) result);
            } else {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponse result is not a instance of MailListBD");
                widget.showToastResource(R.string.save_draft_fail, Toast.LENGTH_LONG);
            }
        } else {
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> saveDraftResponse save draft error,errorCode is "
                            + result.getErrorCode());
            widget.showToastResource(R.string.save_draft_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * After an auto-save, snapshots the draft it sent so later ticks compare against it, and turns
     * a new mail ("3") into the draft type "4". A manual save only shows a toast. Both kinds adopt
     * the returned uid when none was set, then refresh the folder caches.
     */
    private void saveDraftResponseProcess(SaveDraftBD result) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponse start");
        if (result.isAutoSaveDraft()) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponseProcess auto save draft");
            synchronized (this) {
                // Taken under the same monitor as autoSaveDraft, which writes currentDraft.
                lastSavedDraft = (MailSendBD) currentDraft.clone();
            }
            if (mailType.equals(MAIL_TYPE_NEW)) {
                mailType = MAIL_TYPE_DRAFT_NEW;
            }
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponseProcess manual save draft");
            widget.showToastResource(R.string.save_draft_success, Toast.LENGTH_LONG);
        }

        String uidString = result.getUid();
        // Only the first returned uid is kept; later saves send it back through buildSendMail.
        if (TextUtils.isEmpty(uid)) {
            uid = uidString;
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftResponseProcess autoSaveDraftResponse uid = "
                    + uid);
        }
        refreshFolderAfterSave(uidString);
    }

    /**
     * Invalidates cached mail lists after a draft save, based on the folder the main list shows
     * (the default folder when none is set). In the sent folder this draft's old entries are
     * dropped and the draft folder is marked for refresh. In the draft folder the entry is removed
     * and a refresh broadcast is sent. In any other folder the draft folder is only marked.
     */
    private void refreshFolderAfterSave(String uidFromResult) {
        if (MailMainFragment.getCurrentFolderPath() == null) {
            SettingsCommonBD settings = SettingsBSImpl.getInstance().getCommonSettings();
            MailMainFragment.setCurrentFolderPath(settings.getDefaultFldPath());
        }
        String path = MailMainFragment.getCurrentFolderPath();
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> refreshFolder current folderPath = " + path);
        if (!TextUtils.isEmpty(path)) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> refreshFolder folderPath is not null");
            if (path.equals(MailMainFragment.getSentPath())) {
                HashMap<String, MailListItemBD> mailList = (HashMap) MailMainFragment.getMailListCache().get(path);
                if (mailList != null) {
                    mailList.remove(uid);
                }

                if (MailMainFragment.getMailListCache().get(MailMainFragment.getDraftPath()) != null) {
                    ((HashMap) MailMainFragment.getMailListCache().get(MailMainFragment.getDraftPath())).remove(uidFromResult);
                }
                MailMainFragment.getFolderRefreshState().put(MailMainFragment.getDraftPath(), true);
            } else if (path.equals(MailMainFragment.getDraftPath())) {
                removeDraftFromFolder(path);
            } else {
                MailMainFragment.getFolderRefreshState().put(MailMainFragment.getDraftPath(), true);
            }
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> refreshFolder folderPath is null");
        }

    }

    /**
     * Removes this draft's uid from the folder's cache and broadcasts refreshDraft for that folder
     * to receivers holding the named permission. The folder must already have a cache entry.
     */
    private void removeDraftFromFolder(String path) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> refreshDraftFolder start");
        ((HashMap) MailMainFragment.getMailListCache().get(path)).remove(uid);
        Intent intent = new Intent("com.anymail.head.img");
        intent.putExtra(MAIL_FOLDER_PATH, path);
        intent.putExtra("pushMessage", "refreshDraft");
        getBaseContext().sendBroadcast(intent, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
    }

    /**
     * Releases the screen. An outbox edit that was never sent leaves edit mode, the timer stops,
     * and a draft is saved when the exit was not deliberate and something changed. The bridge
     * registration ends, pending downloads are cancelled, and views, listeners and handler
     * messages are dropped. None of this runs for a recovered instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.logWithTag(Log.DEBUG, "WriteMailActivity", "WriteMailActivity -> onDestroy start isMemRecovery = " + isMemRecovery);
        if (!isMemRecovery) {
            L.logMethodStart();
            if (!sendSucceeded && isFromOutbox) {
                MailBSImpl.getInstance()
                        .leaveEditMail(folderPath, replyUid, this, -1);
            }

            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
            }

            // Still safe to build the mail here because the views are nulled only below.
            if (shouldSaveDraftOnDestroy && hasUnsavedChanges()) {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity ->  onDestroy saveDraft");
                MailSendBD mailSend = buildSendMail(false);
                MailBSImpl.getInstance().saveDraft(mailSend, this, 1002, false);
            }

            MailJNIBridge.getInstance((AnyMailApplication) getApplication()).destroyWriteMailActivity();

            // Cancels the active download and sets the flag so its cancel result empties the
            // queue.
            clearAttachmentQueue();

            toCapsuleContainer = null;
            ccCapsuleContainer = null;
            bccCapsuleContainer = null;
            toCapsule = null;
            ccCapsule = null;
            bccCapsule = null;
            if (replyWebView != null) {
                replyWebView.removeAllViews();
                replyWebView.destroy();
                replyWebView = null;
            }
            soundPool = null;
            clickListener = null;
            focusListener = null;
            attachmentClickListener = null;
            mailListItem = null;
            mailDetail = null;
            if (writeMailHandler != null) {
                // Drops pending read-back steps so no send or exit dialog runs after destruction.
                writeMailHandler.removeCallbacksAndMessages(null);
            }
            L.logMethodEnd();
        }
        L.logWithTag(Log.DEBUG, "WriteMailActivity", "WriteMailActivity -> onDestroy end.");
    }

    /**
     * Opening an attachment from the grid needs the online-browse policy to be "1"; an empty or
     * other value shows the disabled toast.
     */
    private AdapterView.OnItemClickListener attachmentClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String attachOpenAuth = gatewayPolicy.getOnlineBrowseEn();
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onItemClick attachOpenAuth = " + attachOpenAuth);
            if (!TextUtils.isEmpty(attachOpenAuth)) {
                if (attachOpenAuth.equals("1")) {
                    hideKeyboard(attachmentGrid);
                    handleAttachmentClick(position);
                } else {
                    widget.showToast(resources.getString(R.string.open_attachment_disabled),
                            Toast.LENGTH_SHORT);
                }
            } else {
                widget.showToast(resources.getString(R.string.open_attachment_disabled),
                        Toast.LENGTH_SHORT);
            }
        }

    };

    /**
     * Replaces any running timer with one that first fires after 60000 ms and then every 60000 ms.
     */
    private void startAutoSaveTimer() {
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
        }

        autoSaveTimer = new Timer();
        autoSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                autoSaveDraft();
            }
        }, 60000L, 60000L);
    }

    /**
     * Auto-save tick; it runs on the timer thread and from onStop. Before any successful auto-save
     * it saves only when hasUnsavedChanges is true. After that it saves only when the new draft
     * differs from lastSavedDraft. Every tick rebuilds currentDraft, which
     * saveDraftResponseProcess snapshots on success.
     */
    private synchronized void autoSaveDraft() {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftWithBackground start");
        currentDraft = buildSendMail(false);

        if (lastSavedDraft == null) {
            if (hasUnsavedChanges()) {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftWithBackground isMailChanged");
                MailBSImpl.getInstance().saveDraft(currentDraft, this, 1002, true);
            }
        } else if (isDraftChanged(currentDraft)) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> saveDraftWithBackground isLatestMailHasChange");
            MailBSImpl.getInstance().saveDraft(currentDraft, this, 1002, true);
        }
    }

    /**
     * True when any tracked field differs from its loaded value. A share launch counts as changed
     * until its first auto-save succeeds.
     */
    private boolean hasUnsavedChanges() {
        return subjectChanged || importantChanged || bodyChanged || hasRecipientsEdited() || hasAttachmentChanges()
                || (fromType == 13 && lastSavedDraft == null);
    }

    /**
     * Compares the new draft with the last saved one field by field with String.equals:
     * recipients, subject, body, attachment paths and priority. Attachment ids are compared only
     * under protocol "0".
     */
    private boolean isDraftChanged(MailSendBD currentDraft) {
        boolean rst = false;

        if (!currentDraft.getTo().equals(lastSavedDraft.getTo()) || !currentDraft.getCc().equals(lastSavedDraft.getCc())
                || !currentDraft.getBcc().equals(lastSavedDraft.getBcc()) //
                || !currentDraft.getSubject().equals(lastSavedDraft.getSubject()) //
                || !currentDraft.getContent().equals(lastSavedDraft.getContent())
                || !currentDraft.getAttachments().equals(lastSavedDraft.getAttachments()) //
                || !currentDraft.getPriority().equals(lastSavedDraft.getPriority())) {
            rst = true;
        }

        if (!rst && isAttachmentIdProtocol()) {
            rst = !currentDraft.getAttachmentIds().equals(lastSavedDraft.getAttachmentIds());
        }

        return rst;
    }

    @Override
    protected void onStop() {
        // Saves at once when the whole app goes to background, but not when a picker or the camera
        // was opened from here; onResume starts the timer again.
        boolean isAppBackground = isApplicationBroughtToBackground();
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onStop isAppBackground = " + isAppBackground
                + " isSwitchToBgByAddAttachment = " + isAddingAttachment);
        if (isAppBackground && !isAddingAttachment) {
            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
            }
            autoSaveDraft();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // mailDetail is stored, but onCreate finishes any recreated instance without reading it.
        outState.putSerializable("mailDetail", mailDetail);
        super.onSaveInstanceState(outState);
    }

    public void setAttachmentsVisible(boolean visible) {
        if (visible) {
            attachmentsContainer.setVisibility(View.VISIBLE);
            attachmentsDivider.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
            attachmentsDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Routes a grid tap by attachment status. Under the attach-id protocol, "2" (downloading or
     * queued) and "3" (partly downloaded) go to processAttachmentDownloading. Everything else goes
     * to processAttachmentByStatus.
     */
    private void handleAttachmentClick(int position) {
        currentAttachment = attachments.get(position);
        String attachmentStatus = currentAttachment.getStatus();

        if (usesAttachmentIds) {
            if (attachmentStatus.equals("2") || attachmentStatus.equals("3")) {
                processAttachmentDownloading(attachmentStatus);
            } else {
                processAttachmentByStatus(attachmentStatus);
            }
        } else {
            processAttachmentByStatus(attachmentStatus);
        }
    }

    /**
     * For status "2": an attachment that is only waiting is removed from the queue and reset to
     * "0". The one at the head is cancelled, and the cancel result moves the queue on. For status
     * "3": it is set back to "2" and queued again. The queue must not be empty when status is "2".
     */
    private void processAttachmentDownloading(String attachOperation) {
        String currentAttachId = currentAttachment.getAttachID();

        if (attachOperation.equals("2")) {
            if (!currentAttachId.equals(attachmentDownloadQueue.get(0).getAttachID())) {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> processDownloading current attachment is not downloading");
                Iterator<AttachmentBD> iterator = attachmentDownloadQueue.iterator();
                while (iterator.hasNext()) {
                    AttachmentBD attachmentBD = iterator.next();
                    if (currentAttachId.equals(attachmentBD.getAttachID())) {
                        iterator.remove();
                        break;
                    }
                }

                currentAttachment.setStatus("0");
                currentAdapter.notifyDataSetChanged();
                return;
            }
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> processDownloading current attachment is downloading");
            MailBSImpl.getInstance().cancelDownload(currentAttachId, this, false);
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> processDownloading current attachment is pause");
            currentAttachment.setStatus("2");
            queueAttachmentDownload();
        }
    }

    /**
     * Status "0" marks the attachment "2" and queues it. Otherwise a file with a path is opened at
     * once, and one without a path is queued. When another download is at the head with operation
     * "0", an open request takes its place: it is cancelled and the tapped attachment waits as
     * pendingAttachment. If the tapped file has a path, the head is switched to download-only
     * instead.
     */
    private void processAttachmentByStatus(String attachmentStatus) {
        if (attachmentStatus.equals("0")) {
            currentAttachment.setStatus("2");
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> processDownloadedOrNot currentClickedAttachment = " + currentAttachment);
            currentAdapter.notifyDataSetChanged();
            queueAttachmentDownload();
        } else {
            boolean isAttachPathEmpty = TextUtils.isEmpty(currentAttachment.getFilePath()) ? true : false;
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> processDownloadedOrNot isAttachPathEmpty = " + isAttachPathEmpty);
            if (attachmentDownloadQueue == null) {
                attachmentDownloadQueue = new ArrayList<AttachmentBD>();
                openOrQueueAttachment(isAttachPathEmpty);
            } else if (attachmentDownloadQueue.size() == 0) {
                L.infoWithTag("UI_MAIL_WR",
                        "WriteMailActivity -> processDownloadedOrNot attachmentDownloadQueue size is 0");
                openOrQueueAttachment(isAttachPathEmpty);
            } else {
                AttachmentBD attachmentBD = attachmentDownloadQueue.get(0);
                String attachOper = attachmentBD.getOperation();
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> processDownloadedOrNot attachOper = " + attachOper);
                if (attachOper.equals("0")) {
                    if (isAttachPathEmpty) {
                        // Consumed by onCancelAttachmentDownloaded, which puts this clone at the
                        // head of the queue and starts it.
                        openPendingAttachment = true;
                        pendingAttachment = (AttachmentBD) currentAttachment.clone();
                        MailBSImpl.getInstance().cancelDownload(attachmentBD.getAttachID(), this, false);
                    } else {
                        // The running download will no longer open itself when it finishes,
                        // because the tapped file is opened now.
                        attachmentBD.setOperation("1");
                        openDownloadedAttachment(currentAttachment.getFilePath());
                    }
                } else {
                    openDownloadedAttachment(currentAttachment.getFilePath());
                }
            }
        }
    }

    /**
     * Opens the attachment when it has a local path, otherwise queues it for download.
     */
    private void openOrQueueAttachment(boolean isAttachPathEmpty) {
        if (isAttachPathEmpty) {
            queueAttachmentDownload();
        } else {
            openDownloadedAttachment(currentAttachment.getFilePath());
        }
    }

    /**
     * Appends a clone of currentAttachment to the queue. If it is the only entry, its download
     * starts at once and it will open when finished (operation "0"). Otherwise it waits as
     * download-only (operation "1"). Results arrive as invoke 1008.
     */
    private void queueAttachmentDownload() {
        String currentAttachId = currentAttachment.getAttachID();
        String currentFileName = currentAttachment.getFileName();
        String currentNewFileName = currentAttachment.getNewFileName();
        String currentNewPath = currentAttachment.getNewPath();

        AttachmentBD attachmentDownloading = (AttachmentBD) currentAttachment.clone();
        attachmentDownloadQueue.add(attachmentDownloading);
        int size = attachmentDownloadQueue.size();
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> addAttachmentToQueue size is = " + size);
        if (size == 1) {
            attachmentDownloading.setOperation("0");
            MailBSImpl.getInstance().getAttachment(folderName,
                    currentMailUid,
                    currentFileName, currentAttachId, currentNewFileName, currentNewPath, this,
                    1008);
        } else {
            attachmentDownloading.setOperation("1");
        }
    }

    /**
     * Progress callback, possibly called from another thread. Reports for another mail, or without
     * a file name, are ignored. Older pending progress messages are dropped, so only the newest
     * size reaches updateAttachmentProgress on the handler's thread.
     */
    public void postAttachmentSizeUpdate(String mailUid, String attachId, long currentSize, String fileName) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> updateAttachmentSize mailId = " + mailUid
                + " currentMailUid = " + currentMailUid + " attachId = " + attachId
                + " currentSize = " + currentSize + " fileName = " + fileName);
        if (!TextUtils.isEmpty(mailUid) && !TextUtils.isEmpty(fileName) && mailUid.equals(currentMailUid)) {
            AttachmentBD attachment = new AttachmentBD(attachId, fileName, "", "",
                    "", "",
                    "", "" + currentSize, "", "", "");
            extensionHandler.removeMessages(0);
            Message msg = extensionHandler.obtainMessage(0, attachment);
            msg.obj = attachment;
            msg.sendToTarget();
        }
    }

    /**
     * Copies the reported size to the first shown attachment with the same attach id, or the same
     * file name when ids are not used, then redraws the grid.
     */
    private void updateAttachmentProgress(AttachmentBD attachment) {
        if (attachments != null) {
            if (usesAttachmentIds) {
                String currentAttachId = attachment.getAttachID();
                for (AttachmentBD attachmentBD : attachments) {
                    if (attachmentBD.getAttachID().equals(currentAttachId)) {
                        attachmentBD.setCurrentSize(attachment.getCurrentSize());
                        break;
                    }
                }
            } else {
                String currentFileName = attachment.getFileName();
                for (AttachmentBD attachmentBD : attachments) {
                    if (attachmentBD.getFileName().equals(currentFileName)) {
                        attachmentBD.setCurrentSize(attachment.getCurrentSize());
                        break;
                    }
                }
            }

            currentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles a download result (1008). On success it must be for the current mail and the head of
     * the queue. It stores the file path, marks the attachment "1" and removes it from the queue.
     * While the grid is shown it opens the file if the head's operation was "0" and starts the
     * next queued download.
     */
    private void attachmentDownloaded(BasicBD result) {
        L.infoWithTag("Attachment", "attachmentDownloaded start");
        if (result == null) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded result is null");
        } else {
            if (result instanceof AttachmentDownloadedBD) {
                AttachmentDownloadedBD attachmentDownloaded = (AttachmentDownloadedBD) result;

                String errorCode = attachmentDownloaded.getErrorCode();
                if (TextUtils.isEmpty(errorCode)) {
                    L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded errorCode is null");
                } else {
                    if (errorCode.equals("0")) {
                        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded attachment download success");
                        if (attachmentDownloadQueue == null || attachmentDownloadQueue.size() <= 0) {
                            L.infoWithTag("UI_MAIL_WR",
                                    "WriteMailActivity -> attachmentDownloaded attachmentDownloadQueue is null");
                        } else {
                            AttachmentBD firstAttachment = attachmentDownloadQueue.get(0);
                            if (attachmentDownloaded.getUid().equals(currentMailUid)
                                    && firstAttachment.getAttachID().equals(attachmentDownloaded.getAttachID())) {
                                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded the same mail.");
                                firstAttachment.setFilePath(attachmentDownloaded.getFilePath());
                                updateAttachmentStatus(1);

                                if (attachmentGrid == null || !attachmentGrid.isShown()) {
                                    L.infoWithTag("UI_MAIL_WR",
                                            "WriteMailActivity -> attachmentDownloaded current activity is not write mail " +
                                                    "activity");
                                } else {
                                    if (firstAttachment.getOperation().equals("0")) {
                                        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded open attachment");
                                        openDownloadedAttachment(attachmentDownloaded.getFilePath());
                                    } else {
                                        L.infoWithTag("UI_MAIL_WR",
                                                "WriteMailActivity -> attachmentDownloaded default download attachment");
                                    }

                                    if (attachmentDownloadQueue.size() > 0) {
                                        // The next download is started only inside this branch,
                                        // when the grid is shown.
                                        downloadNextAttachment();
                                    }
                                }
                            } else {
                                L.infoWithTag("UI_MAIL_WR",
                                        "WriteMailActivity -> attachmentDownloaded attachment is not the same mail");
                            }
                        }
                    } else {
                        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> attachmentDownloaded attachment download failure");
                    }
                }
            }
        }
    }

    /**
     * Opens the file through the SDK reader; the two "no app" exceptions are only logged. An empty
     * path does nothing.
     */
    private void openDownloadedAttachment(String currentFilePath) {
        if (!TextUtils.isEmpty(currentFilePath)) {
            try {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> openDownloadedAttachment open attachment file");
                new SecReader().openDocWithSDK(this, currentFilePath, null, null);
            } catch (NoRMSAppFoundException e) {
                L.infoWithTag("UI_MAIL_WR",
                        "WriteMailActivity -> NoRMSAppFoundException e.getMessage() ");
            } catch (NoRecommendedAppException e) {
                L.infoWithTag("UI_MAIL_WR",
                        "WriteMailActivity -> NoRecommendedAppException e.getMessage() ");
            }
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> openDownloadedAttachment filePath is null");
        }
    }

    /**
     * Updates the head of the queue. Flag 0 (cancelled) removes it and marks it "3" when sync is
     * enabled, else "0". Flag 1 (finished) removes it and marks it "1". Flag 2 (started) keeps it
     * and marks it "2". The new status is copied to the shown attachment with the same id.
     */
    private void updateAttachmentStatus(int flag) {
        String attachmentStatus = "1";
        AttachmentBD attachment = null;

        if (flag == 0) {
            attachment = attachmentDownloadQueue.remove(0);
            boolean isSupportBrokenPolicy = MailMainFragment.isSyncEnabled();
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> updateAttachmentStatus isSupportBrokenPolicy = "
                    + isSupportBrokenPolicy);
            attachmentStatus = isSupportBrokenPolicy ? "3" : "0";
        } else if (flag == 1) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> updateAttachmentStatus ATTACHMENT_DOWNLOAD_SUCCESS");
            attachment = attachmentDownloadQueue.remove(0);
            attachmentStatus = "1";
        } else if (flag == 2) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> updateAttachmentStatus ATTACHMENT_START_DOWNLOAD");
            attachment = attachmentDownloadQueue.get(0);
            attachmentStatus = "2";
        }

        if (attachment != null) {
            setAttachmentStatusById(attachment.getAttachID(), attachmentStatus, attachment.getFilePath());
            currentAdapter.notifyDataSetChanged();
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> updateAttachmentStatus attachment is null");
        }
    }

    /**
     * Only the first attachment with a matching id is updated, and a blank filePath keeps the
     * stored path.
     */
    private void setAttachmentStatusById(String attachId, String status, String filePath) {
        List<AttachmentBD> attachments = this.attachments;
        for (AttachmentBD attachmentBD : attachments) {
            if (attachmentBD.getAttachID().equals(attachId)) {
                attachmentBD.setStatus(status);
                if (!TextUtils.isEmpty(filePath)) {
                    attachmentBD.setFilePath(filePath);
                }
                break;
            }
        }
    }

    /**
     * Starts the download of the head of the queue (result 1008) and marks it "2"; the queue must
     * not be empty.
     */
    private void downloadNextAttachment() {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> chooseNextAttachmentDownload start");
        AttachmentBD nextAttachment = attachmentDownloadQueue.get(0);
        String nextAttachId = nextAttachment.getAttachID();
        String nextFileName = nextAttachment.getFileName();
        String nextNewFileName = nextAttachment.getNewFileName();
        String nextNewPath = nextAttachment.getNewPath();
        MailBSImpl.getInstance().getAttachment(folderName, currentMailUid, nextFileName, nextAttachId, nextNewFileName, nextNewPath,
                this, 1008);
        updateAttachmentStatus(2);
    }

    /**
     * Handles a successful cancel by moving the queue on. The cancelled head is removed and marked
     * "3" or "0". Then the queue is emptied if clearAttachmentQueue asked for it, or the pending
     * open request goes to the front and starts. Otherwise the next entry starts and is set to
     * open when finished. A failed cancel changes nothing.
     */
    public void onCancelAttachmentDownloaded(BasicBD result) {
        if (result == null) {
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> cancelAttachmentDownload cancel attachment download failure result is null");
        } else {
            String errorCode = result.getErrorCode();
            if (TextUtils.isEmpty(errorCode)) {
                L.infoWithTag("UI_MAIL_WR",
                        "WriteMailActivity -> cancelAttachmentDownload cancel attachment download failure errorCode is null");
            } else {
                if (errorCode.equals("0")) {
                    L.infoWithTag("UI_MAIL_WR",
                            "WriteMailActivity -> cancelAttachmentDownload cancel attachment download success");
                    if (attachmentDownloadQueue.size() > 0) {
                        updateAttachmentStatus(0);
                        if (isClearingQueue) {
                            isClearingQueue = false;
                            attachmentDownloadQueue.clear();
                        } else if (openPendingAttachment) {
                            // The pending request is started only if other entries are still
                            // waiting after the cancelled head was removed.
                            if (attachmentDownloadQueue.size() > 0) {
                                attachmentDownloadQueue.add(0, pendingAttachment);
                                downloadNextAttachment();
                            } else {
                                L.infoWithTag("UI_MAIL_WR",
                                        "WriteMailActivity -> cancelAttachmentDownload open downloaded attachment " +
                                                "attachmentDownloadQueue is empty");
                            }
                        } else {
                            if (attachmentDownloadQueue.size() > 0) {
                                AttachmentBD nextAttachment = attachmentDownloadQueue.get(0);
                                nextAttachment.setOperation("0");
                                downloadNextAttachment();
                            } else {
                                L.infoWithTag("UI_MAIL_WR",
                                        "WriteMailActivity -> cancelAttachmentDownload attachmentDownloadQueue is empty");
                            }
                        }
                    } else {
                        L.infoWithTag("UI_MAIL_WR",
                                "WriteMailActivity -> cancelAttachmentDownload attachmentDownloadQueue is empty");
                    }
                } else {
                    L.infoWithTag("UI_MAIL_WR",
                            "WriteMailActivity -> cancelAttachmentDownload cancel attachment download failure");
                }
            }
        }
    }

    /**
     * When the images of the quoted original are ready (1005 with "0") and belong to replyUid, the
     * quoted page is loaded again so they appear.
     */
    private void reloadWriteMailContent(BasicBD result) {
        if (result == null) {
            L.logWithLevel(1, "WriteMailActivity -> reloadWriteMailContent result is null.");
        } else {
            String errorCode = result.getErrorCode();
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> reloadWriteMailContent errorCode = " + errorCode);
            if (!TextUtils.isEmpty(errorCode) && errorCode.equals("0")) {
                if (result instanceof ImageDownloadBD) {
                    ImageDownloadBD imageDownload = (ImageDownloadBD) result;
                    String getMailUid = imageDownload.getMailUid();
                    L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> reloadWriteMailContent mailUid = "
                            + getMailUid + " replyUid = " + replyUid);
                    if (!TextUtils.isEmpty(getMailUid)) {
                        if (replyUid.equals(getMailUid)) {
                            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> reloadWriteMailContent reload");
                            loadReplyHtml();
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures the quoted-history WebView: zoom without on-screen controls, UTF-8 text, no
     * password saving, scale set from the screen DPI, and no scroll bars. It installs the prompt
     * bridge, the editing scripts and the URL and image handlers.
     */
    private void initWebView() {
        WebSettings webSettings = replyWebView.getSettings();
        // The original mail loads without JavaScript; onPageFinished enables it for the editing
        // scripts.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSavePassword(false);

        // Scale in percent relative to 160 dpi. For example, 480 dpi gives 48000 / 160 = 300.
        int scaledDpi = SuperActivity.getSCREEN_DPI() * 100;
        int initialScale = scaledDpi / 160;
        L.logWithTag(Log.DEBUG, "UI_MAIL_WR", "WriteMailActivity -> initWebView SuperActivity.SCREEN_DPI = " + scaledDpi
                + " initialScale = " + initialScale);
        replyWebView.setInitialScale(initialScale);
        replyWebView.setVerticalScrollBarEnabled(false);
        replyWebView.setHorizontalScrollBarEnabled(false);

        replyWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        replyWebView.removeJavascriptInterface("accessibility");
        replyWebView.removeJavascriptInterface("accessibilityTraversal");

        replyWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p1) {
                // A long press may start a selection edit, so the history counts as changed;
                // returning false keeps the default long-press behaviour.
                isHistoryChanged = true;
                return false;
            }
        });

        // Page script talks to Java through prompt() with JSON {obj, func, args}. obj picks an
        // entry in jsInterfaces, func is one of three known names, and args is passed as text. The
        // prompt is always cancelled and consumed, so no dialog appears.
        replyWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

                try {
                    JSONObject json = new JSONObject(message);
                    String objStr = json.optString("obj");
                    L.infoWithTag("UI_CALENDAR", "WriteMailActivity -> objStr = " + objStr);
                    Object obj = jsInterfaces.get(objStr);
                    if (obj instanceof JavaScriptInterface) {
                        JavaScriptInterface jsi = (JavaScriptInterface) obj;
                        String methodName = json.optString("func");
                        String params = json.optString("args");
                        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> JavaScriptInterface methodName = " + methodName);
                        if (!TextUtils.isEmpty(methodName)) {
                            if (methodName.equals("getHtmlReplyHead")) {
                                jsi.getHtmlReplyHead(params);
                            } else if (methodName.equals("getHtmlReplyContent")) {
                                jsi.getHtmlReplyContent(params);
                            } else if (methodName.equals("isHistoryChanged")) {
                                jsi.isHistoryChanged();
                            }
                        } else {
                            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> onJsPrompt methodName is empty or null");
                        }
                    } else {
                        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> obj is not a instance of JavaScriptInterface");
                    }
                } catch (JSONException e) {
                    L.logWithLevel(1, "WriteMailActivity -> onJsPrompt JSONException");
                }

                result.cancel();
                return true;
            }
        });

        replyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.getSettings().setJavaScriptEnabled(true);
                if (!TextUtils.isEmpty(replyHead)) {
                    // The header HTML goes into a double-quoted JS string, so its double quotes
                    // become single quotes. The header is placed before the body's first child, or
                    // appended when the body is empty.
                    JsUtil.evaluate(view,
                            "javascript:var mydiv = document.createElement('div');mydiv.innerHTML=\""
                                    + replyHead.replace("\"", "'")
                                    + "\";if(document.body.firstChild == null){document.body.appendChild(mydiv);}else{document.body" +
                                    ".insertBefore(mydiv,document.body.firstChild);}");
                }

                // From API 16 on, the body and the header become editable, and key presses, cuts
                // and pastes report isHistoryChanged through the prompt bridge.
                if (Build.VERSION.SDK_INT > 15) {
                    JsUtil.evaluate(view,
                            "javascript:document.body.contentEditable='true';");
                    if (!TextUtils.isEmpty(replyHead)) {
                        JsUtil.evaluate(view,
                                "document.getElementsByName('AnyOffice-Background-Image')[0].contentEditable='true';");

                    }
                    JsUtil.evaluate(view,
                            " var foo = function() {prompt(JSON.stringify({obj:'jsInterface'," +
                                    "func:'isHistoryChanged'}));};document.body" +
                                    ".onkeydown=foo.bind(this);document.body.oncut=foo.bind(this);document.body" +
                                    ".onpaste=foo.bind(this);");

                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL is decoded before its scheme is read. mailto links are ignored, tel
                // links open the dialer, and anything else opens in WebApp. Returning true always
                // stops the WebView from navigating itself.
                String decodedUrl = "";
                try {
                    decodedUrl = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    L.logWithLevel(1, "WriteMailActivity -> shouldOverrideUrlLoading UnsupportedEncodingException");
                    return true;
                }
                boolean flag = decodedUrl.contains(":");
                if (flag) {
                    if (decodedUrl.substring(0, decodedUrl.indexOf(":")).equals("mailto")) {
                        return true;

                    } else if (decodedUrl.substring(0, decodedUrl.indexOf(":")).equals("tel")) {
                        L.logTagged("UI_MAIL_WR", "WriteMailActivity -> shouldOverrideUrlLoading Phone Call.");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(decodedUrl));
                        startActivity(intent);
                    } else {
                        L.logTagged("UI_MAIL_WR", "WriteMailActivity -> shouldOverrideUrlLoading Open WebApp");
                        WebApp.openUrl(WriteMailActivity.this, decodedUrl);
                    }
                } else {
                    L.logTagged("UI_MAIL_WR", "WriteMailActivity -> shouldOverrideUrlLoading Open WebApp");
                    WebApp.openUrl(WriteMailActivity.this, decodedUrl);
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("file:///")) {
                        if (url.length() > 7) {
                            String filePath = url.substring(7);

                            SvnFile picFile = new SvnFile(filePath);
                            SvnFileInputStream mFileInputStream = null;

                            if (picFile.exists()) {
                                try {
                                    mFileInputStream = new SvnFileInputStream(picFile);

                                    // The buffer is sized to the whole file and filled with a
                                    // single read call.
                                    byte[] data = new byte[(int) picFile.length()];

                                    if (mFileInputStream.read(data) != -1) {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                        return new WebResourceResponse("image/*", "utf-8", stream);
                                    } else {
                                        L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                                                "WriteMailActivity -> shouldInterceptRequest picture file read failed.");
                                    }
                                } catch (FileNotFoundException e) {
                                    L.logWithLevel(1, "EncPicture : FileNotFoundException happened ");
                                } catch (IOException e) {
                                    L.logWithLevel(1, "EncPicture: IOException happened");
                                } catch (Throwable e) {
                                    L.logWithLevel(1, "EncPicture: Exception happened ");
                                } finally {
                                    if (mFileInputStream != null) {
                                        try {
                                            mFileInputStream.close();
                                        } catch (IOException e) {
                                            L.logWithLevel(1, "IOException happened when closing InputStream");
                                        }
                                    }
                                }
                            } else {
                                L.logWithTag(Log.DEBUG, "UI_MAIL_WR",
                                        "WriteMailActivity -> shouldInterceptRequest picture file open failed.");
                            }
                        } else {
                            L.infoWithTag("UI_MAIL_WR",
                                    "WriteMailActivity -> shouldInterceptRequest Uniform Resoure Locator length is less " +
                                            "than 7");
                        }
                    } else {
                        L.infoWithTag("UI_MAIL_WR",
                                "WriteMailActivity -> shouldInterceptRequest Uniform Resoure Locator is not start with " +
                                        "'file:///'");
                    }
                } else {
                    L.infoWithTag("UI_MAIL_WR",
                            "WriteMailActivity -> shouldInterceptRequest Uniform Resoure Locator is null.");
                }
                return super.shouldInterceptRequest(view, url);
            }

        });

    }

    private void setBodyMinLines(int lineCount) {
        bodyEditText.setMinLines(lineCount);
    }

    /**
     * Hides the WebView when there is neither quoted content nor a header. Otherwise it registers
     * the bridge object and loads webHtml; the header is added in onPageFinished.
     */
    private void loadReplyHtml() {
        if (TextUtils.isEmpty(webHtml) && TextUtils.isEmpty(replyHead)) {
            replyWebView.setVisibility(View.GONE);
        } else {
            jsInterfaces.put("jsInterface", new JavaScriptInterface());
            replyWebView.loadDataWithBaseURL("http://null", webHtml, "text/html", "utf-8", null);
            replyWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uid used for attachment downloads: the draft's own uid for mode 1, otherwise the mail being
     * answered or forwarded, or "" when there is none.
     */
    private String getCurrentMailUid() {
        String uid;
        if (fromType == 1) {
            uid = this.uid;
        } else if (!TextUtils.isEmpty(replyUid)) {
            uid = replyUid;
        } else {
            uid = "";
        }
        return uid;
    }

    /**
     * True only when folderPath equals the draft or the sent path; empty paths give false.
     */
    private boolean isDraftOrOutboxFolder() {
        boolean isDraftOrOutboxFolder;
        if (TextUtils.isEmpty(folderPath) || (!folderPath.equals(MailMainFragment.getDraftPath())
                && !folderPath.equals(MailMainFragment.getSentPath()))) {
            isDraftOrOutboxFolder = false;
        } else {
            isDraftOrOutboxFolder = true;
        }
        return isDraftOrOutboxFolder;
    }

    /**
     * Returns the attachment grid view.
     */
    public GridView showProtocolChangedDialog() {
        return attachmentGrid;
    }

    /**
     * Receives the read-back of the edited history through onJsPrompt. Each call updates replyHead
     * or replyContent when the page differs from the stored value, then posts the next step to
     * writeMailHandler: content after head, then historyCheckWhat.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void getHtmlReplyHead(String params) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getHtmlReplyHead start");

            // Compared case-insensitively after wrapping the innerHTML in the same header div, so
            // only a real change in content replaces replyHead.
            if (!replyHead.toLowerCase(Locale.US).equals(
                    "<div name=\"AnyOffice-Background-Image\" style=\"border-top:1px solid #B5C4DF;font-size:14px;line-height:20px;padding:8px; background-image:url(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAABBCAYAAAAQTc7lAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAN0lEQVR42mJ48u7PfyYGBoZ/cOIvKgsb8QeVhZ/4jYX7GwsXpxh+gghTcLoFJ4HmS2wEUlgBBgAjPkNRQlGPfAAAAABJRU5ErkJggg==); background-repeat: repeat-x;\">".toLowerCase(Locale.US)
                            + params.toLowerCase(Locale.US) + "</div>")) {
                L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getHtmlReplyHead replayHead has changed");
                replyHead = "<div name=\"AnyOffice-Background-Image\" style=\"border-top:1px solid #B5C4DF;font-size:14px;line-height:20px;padding:8px; background-image:url(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAABBCAYAAAAQTc7lAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAN0lEQVR42mJ48u7PfyYGBoZ/cOIvKgsb8QeVhZ/4jYX7GwsXpxh+gghTcLoFJ4HmS2wEUlgBBgAjPkNRQlGPfAAAAABJRU5ErkJggg==); background-repeat: repeat-x;\">"
                        + params + "</div>";
            }

            // When there is quoted content, its read-back (message 1) comes next; otherwise the
            // chain ends with historyCheckWhat.
            if (!TextUtils.isEmpty(replyContent)) {
                writeMailHandler.sendEmptyMessage(1);
            } else {
                writeMailHandler.sendEmptyMessage(historyCheckWhat);
            }
        }

        @JavascriptInterface
        public void getHtmlReplyContent(String params) {
            // For a draft under protocol "1" the stored content is the raw tail of the body, so it
            // is compared unwrapped. Elsewhere the innerHTML is wrapped in the content div first,
            // matching what formatReplyContent stored.
            if ((fromType == 1) && (gatewayPolicy.getMailProtocol().equals("1"))) {
                if (!replyContent.toLowerCase(Locale.US).equals(params.toLowerCase(Locale.US))) {
                    L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getHtmlReplyContent replyContent has changed");
                    replyContent = params;
                }
            } else {
                String params1 = "<div name=\"content\" style=\"word-wrap:break-word;\">" + params + "</div>";
                if (!replyContent.toLowerCase(Locale.US).equals(params1.toLowerCase(Locale.US))) {
                    L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getHtmlReplyContent replyContent has changed");
                    replyContent = params1;
                }
            }
            // The final step: 2 sends after the limit checks, 3 opens the exit dialog.
            writeMailHandler.sendEmptyMessage(historyCheckWhat);
        }

        @JavascriptInterface
        public void isHistoryChanged() {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> isHistoryChanged");
            isHistoryChanged = true;
        }
    }

    /**
     * Removes an attachment from the shown list. If it is downloading or is the head of the queue,
     * its download is cancelled first, and the cancel result moves the queue on.
     */
    public void removeAttachment(AttachmentBD attachment) {
        if (attachmentDownloadQueue != null && attachmentDownloadQueue.size() > 0) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> removeAttachment status = "
                    + attachment.getStatus() + " attachmentBD attachID = " + attachment.getAttachID()
                    + " attachmentDownloadQueue first element attachID = "
                    + attachmentDownloadQueue.get(0).getAttachID());
            if (attachment.getStatus().equals("2")
                    || attachment.getAttachID().equals(attachmentDownloadQueue.get(0).getAttachID())) {
                MailBSImpl.getInstance().cancelDownload(attachment.getAttachID(), this, false);
            }
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> removeAttachment attachmentDownloadQueue is null or size <= 0");
        }

        if (attachments != null && attachments.contains(attachment)) {
            attachments.remove(attachment);
        }
    }

    /**
     * Drops pending progress messages and cancels the head download. The isClearingQueue flag
     * makes the cancel result empty the rest of the queue; an empty queue needs nothing.
     */
    private void clearAttachmentQueue() {
        extensionHandler.removeMessages(0);
        if (attachmentDownloadQueue.size() > 0) {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> clearAttachmentQueue attachmentDownloadQueue.size = "
                    + attachmentDownloadQueue.size());
            isClearingQueue = true;
            AttachmentBD attach = attachmentDownloadQueue.get(0);
            MailBSImpl.getInstance().cancelDownload(attach.getAttachID(), this, false);
        } else {
            L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> clearAttachmentQueue attachmentDownloadQueue.size is 0");
        }
    }

    /**
     * Failure callback, possibly from another thread. Pending progress is dropped, and the error
     * code goes to the handler's thread as what 3.
     */
    public void postAttachmentFailure(String errorCode) {
        L.infoWithTag("UI_MAIL_WR", "WriteMailActivity -> getAttachmentFailure errorCode = " + errorCode);
        extensionHandler.removeMessages(0);
        Message msg = extensionHandler.obtainMessage(3);
        msg.obj = errorCode;
        msg.sendToTarget();
    }

    /**
     * Removes the failed head from the queue. It becomes "3" when some bytes arrived and sync is
     * enabled, else "0". A toast maps known error codes, and the next queued download starts.
     * Example: current size "1024" with sync on gives "3"; "0" or unparsable text gives "0".
     */
    private void handleAttachmentDownloadFailure(Message msg) {
        if (attachmentDownloadQueue != null && attachmentDownloadQueue.size() > 0) {
            AttachmentBD attachment = attachmentDownloadQueue.remove(0);
            String currentSize = attachment.getCurrentSize();
            String attachId = attachment.getAttachID();
            String status = "0";
            if (!TextUtils.isEmpty(currentSize)) {
                int size = 0;
                try {
                    size = Integer.parseInt(currentSize);
                    if (size > 0) {
                        status = MailMainFragment.isSyncEnabled() ? "3" : "0";
                    }
                } catch (NumberFormatException e) {
                    L.infoWithTag("UI_MAIL_WR",
                            "WriteMailActivity -> attachmentDownloadFailure attachment current size can not parse");
                }
            }

            setAttachmentStatusById(attachId, status, "");
            currentAdapter.notifyDataSetChanged();
            showAttachmentErrorToast((String) msg.obj);

            if (attachmentDownloadQueue.size() > 0) {
                downloadNextAttachment();
            }
        } else {
            L.infoWithTag("UI_MAIL_WR",
                    "WriteMailActivity -> attachmentDownloadFailure attachmentDownloadQueue is null");
        }

    }

    /**
     * Maps known download error codes to messages: 1007 offline, 7002 opening disabled, 10028 not
     * enough space, 10003 name too long. Other codes show nothing.
     */
    private void showAttachmentErrorToast(String errorCode) {
        if (!TextUtils.isEmpty(errorCode)) {
            if (errorCode.equals("1007")) {
                widget.showToastResource(R.string.offline, Toast.LENGTH_SHORT);
            } else if (errorCode.equals("7002")) {
                widget.showToastResource(R.string.open_attachment_disabled, Toast.LENGTH_SHORT);
            } else if (errorCode.equals("10028")) {
                widget.showToastResource(R.string.no_enough_space, Toast.LENGTH_SHORT);
            } else if (errorCode.equals("10003")) {
                widget.showToastResource(R.string.download_attachment_name_too_long, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.logWithTag(Log.DEBUG, "WriteMailActivity", "requestCode " + requestCode + ";grantResults.length:" + grantResults.length);
        switch (requestCode) {
            case 1:
                // Only the first result, the camera permission, is checked before the camera
                // opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addAttachment(4);
                } else {
                    widget.showWarnMessage(getResources().getString(R.string.promptc_content_camera));
                }
                break;
            default:
                break;
        }


    }

    /**
     * Consumes every touch so the overlay blocks the form behind the attachment popup.
     */
    private static class OnTouchListenerImplementation implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key follows the same read-back-then-exit path as the back button, and
        // is always consumed so the activity never closes directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            L.logTagged("UI_MAIL_WR", "click the keycode_back button");
            if (!isHistoryChanged) {
                isHistoryChanged = ((MyWebView) replyWebView).isChanged();
            }
            if (isHistoryChanged) {
                historyCheckWhat = 3;
                if (!replyHead.isEmpty()) {
                    replyWebView.loadUrl("javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyHead',args:document" +
                            ".getElementsByName('AnyOffice-Background-Image')[0]?document.getElementsByName('AnyOffice-Background-Image')" +
                            "[0].innerHTML:''}));");
                } else {
                    replyWebView.loadUrl("javascript:prompt(JSON.stringify({obj:'jsInterface',func:'getHtmlReplyContent',args:document" +
                            ".getElementsByName('content')?document.getElementsByName('content')[0].innerHTML:''}));");
                }
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
