/*
 * Builds and shows the mail app's on-screen helpers: list and button dialogs, toasts, a
 * short-lived "sending" notification, loading and progress popups, a contact card popup, and a
 * timed tip dialog. A caller creates one instance per screen with a Context, and the instance
 * keeps the views and flags of what it last built. Each dialog is built first and shown second:
 * buildAlertDialog comes before showDialog or showDialogSized, and buildButtonDialog comes before
 * showButtonDialog. Sizes come from the static screen width and height, which every instance
 * shares, and from the width and height helpers near the end of the class. The card popup holds
 * its state in fields (phone flags, toggles, action type, detail rows) that its click listeners
 * read and change while it is open.
 */
package com.huawei.anyoffice.mail.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ContactDetailActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.adapter.MailAdapter;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.view.CenterTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Holds per-instance dialog, card and popup state, but the list dialog and the screen size are
 * static, so every instance reads and writes the same values.
 */
public class Widget
{
    /**
     * The Context that inflates the layouts and launches activities; the card code casts it to
     * MailMainActivity and the tip dialog casts it to Activity, so it is often an Activity.
     */
    private Context context = null;
    
    /**
     * The list dialog that buildAlertDialog creates last, from any instance; showDialog,
     * showDialogSized and the item click handler all use this single reference.
     */
    private static AlertDialog sharedDialog;
    
    /**
     * Pixel width that readScreenSize or the first constructor stores; 0 until one of them runs,
     * which makes every size helper return 0 as well.
     */
    private static int screenWidth = 0;
    
    private static int screenHeight = 0;
    
    public static void setScreenWidth(int width)
    {
        screenWidth = width;
    }
    
    public static void setScreenHeight(int height)
    {
        screenHeight = height;
    }
    
    public static void setSharedDialog(AlertDialog alertDialog)
    {
        sharedDialog = alertDialog;
    }
    
    /**
     * Addresses collected for the card: only the shown address when the lookup error code is "1",
     * otherwise the contact's non-empty email.
     */
    private List<String> contactAddresses;
    
    private PersonBD personBD;
    
    private ImageView headImage;
    
    private ImageView basicHead;
    
    private TextView firstNameText;
    
    private SimpleAdapter detailAdapter;
    
    private ListView detailsList;
    
    private LinearLayout emailLayout;
    
    private String address;
    
    private String displayName;
    
    private String homePhone;
    
    private String mobilePhone;
    
    private String businessPhone;
    
    private PopupWindow cardPopup = null;
    
    /**
     * 1 when contactBD has a non-empty mobile number, else 0; set by showCardPopupWindow and read
     * by fillDetailItems and the message button setup.
     */
    private int hasMobile = 0;
    
    private int hasHome = 0;
    
    private int hasBusiness = 0;
    
    /**
     * Number of rows resizeDetailList measured, never more than 3.
     */
    private int detailCount;
    
    private int detailHeight = 0;
    
    /**
     * Which card button was tapped last: 1 for call, 2 for text message, 0 before any tap;
     * fillDetailItems and itemClickListener branch on it.
     */
    private int actionType = 0;
    
    /**
     * True means the next tap on the call button opens the number list; false means it closes it.
     * Reset to true whenever the card closes or the message button is used.
     */
    private Boolean telToggle = true;
    
    private Boolean messageToggle = true;
    
    private ImageView telIcon;
    
    private LinearLayout telLayout;
    
    private ImageView messageIcon;
    
    private LinearLayout messageLayout;
    
    private LinearLayout detailLayout;
    
    private TextView allEmailText;
    
    private View shadowLine;
    
    private PopupWindow loadingPopup = null;
    
    private PopupWindow processCirclePopup = null;
    
    private LayoutInflater inflater = null;
    
    private TextView nameText;
    
    private TextView emailText;
    
    private ImageView remoteImage;
    
    private View listDialogView;
    
    private AlertDialog.Builder dialogBuilder;
    
    private String[] items;
    
    private String title;
    
    private OnSelectedListener selectedListener;
    
    private OnButtonClickedListener buttonClickedListener;
    
    private AlertDialog buttonDialog;
    
    private View buttonDialogView;
    
    /**
     * True when the list dialog may wrap its height to its content; buildAlertDialog decides it
     * from the item count and the device type.
     */
    private boolean shouldWrap = false;
    
    /**
     * Read from MailMainActivity at construction; the size helpers use it to choose a proportional
     * size on phones and a fixed size on tablets above 1280 px.
     */
    private boolean isPhone;
    
    private ContactBD contactBD = null;
    
    private ImageView padFlagBg;
    
    /**
     * Copies the screen size that MailMainActivity already recorded into the shared static fields,
     * so this constructor needs that activity to have stored it first.
     */
    public Widget(final Context context)
    {
        L.info("Widget - >  new Widget");
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        setScreenWidth(MailMainActivity.getSCREEN_WIDTH());
        setScreenHeight(MailMainActivity.getSCREEN_HEIGHT());
        isPhone = MailMainActivity.isPhone();
    }
    
    /**
     * Measures the screen from the given activity's default display and stores it in the shared
     * static fields, overwriting whatever another instance stored.
     */
    public Widget(final Context context, final Activity activity)
    {
        L.info("Widget - >  new Widget");
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        readScreenSize(activity);
        isPhone = MailMainActivity.isPhone();
    }
    
    /**
     * Creates the list dialog and stores it in the static sharedDialog, but does not show it. A
     * phone list with 4 or more items gets a fixed height in showDialog; any shorter list, and any
     * list on a tablet, may wrap. Tapping a row passes the row text and index to the selected
     * listener and then dismisses the dialog. That listener is called without a null check, so
     * setOnSelectedListener must run before the user can tap a row.
     */
    public AlertDialog buildAlertDialog(final String titleStr, final String[] itemArray)
    {
        L.info("Widget - >  buildAlertDialog");
        title = titleStr;
        // The array is copied, so later changes to the caller's array do not change the rows or
        // the text handed to the listener.
        items = itemArray.clone();
        shouldWrap = false;
        L.info("Widget - >  items.length = " + itemArray.length);
        if ((itemArray.length < 4) || !isPhone)
        {
            shouldWrap = true;
        }
        L.info("Widget - >  shouldWrap = " + shouldWrap);
        
        dialogBuilder = new AlertDialog.Builder(context);
        listDialogView = inflater.inflate(R.layout.calendar_selecte_menu_layout, null);
        TextView dialogTitle = (TextView)listDialogView.findViewById(R.id.calendar_dialog_title);
        dialogTitle.setText(title);
        ListView dialogListView = (ListView)listDialogView.findViewById(R.id.dialog_listview);
        
        MyArrayAdapter<String> adapter =
            new MyArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
        dialogListView.setAdapter(adapter);
        
        // The view is not set on the builder; showDialog sets it as content after show() instead,
        // because AlertDialog installs its own content when it is first shown.
        setSharedDialog(dialogBuilder.create());
        
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                L.infoWithTag("Widget - > ", "AlertDialog List select position = " + position);
                selectedListener.onSelected(items[position], position);
                sharedDialog.dismiss();
            }
        });
        sharedDialog.setCanceledOnTouchOutside(true);
        L.logMethodEnd();
        return sharedDialog;
    }
    
    /**
     * Shows the stored list dialog centred and sizes it from the screen. Nothing happens when no
     * dialog has been built or it is already showing. Width comes from getDialogWidth of the
     * shorter screen side and height from getDialogHeight of the screen height. Example on a
     * 720x1280 phone: width 720*0.8=576, height 1280*0.3=384; with shouldWrap true and 576>384 the
     * height wraps its content, otherwise it stays at 384.
     */
    public void showDialog()
    {
        L.info("Widget - >  showDialog");
        if ((sharedDialog != null) && (!sharedDialog.isShowing()))
        {
            sharedDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            LayoutParams params = sharedDialog.getWindow().getAttributes();
            sharedDialog.getWindow().setAttributes(params);
            sharedDialog.show();
            // Called after show() so the inflated list replaces the content AlertDialog created
            // during show().
            sharedDialog.setContentView(listDialogView);
            int dialogHeight = getDialogHeight(screenHeight);
            int tempScreenWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
            int dialogWidth = getDialogWidth(tempScreenWidth);
            L.info("dialog show height = " + dialogHeight);
            sharedDialog.getWindow().setLayout(dialogWidth,
                shouldWrap && dialogWidth > dialogHeight ? LayoutParams.WRAP_CONTENT : dialogHeight);
        }
        L.logMethodEnd();
    }
    
    /**
     * Same as showDialog, but the width comes from getDialogWidth of the caller's width, the
     * height argument is not used, and the height wraps whenever shouldWrap is true, whatever the
     * width.
     */
    public void showDialogSized(final int width, final int height)
    {
        
        L.info("Widget - >  showDialog");
        if ((sharedDialog != null) && (!sharedDialog.isShowing()))
        {
            sharedDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            LayoutParams params = sharedDialog.getWindow().getAttributes();
            sharedDialog.getWindow().setAttributes(params);
            sharedDialog.show();
            sharedDialog.setContentView(listDialogView);
            int dialogHeight = getDialogHeight(screenHeight);
            L.info("dialog show height = " + dialogHeight);
            sharedDialog.getWindow().setLayout(getDialogWidth(width),
                shouldWrap ? LayoutParams.WRAP_CONTENT : dialogHeight);
        }
        L.logMethodEnd();
    }
    
    public void setOnSelectedListener(final OnSelectedListener listener)
    {
        this.selectedListener = listener;
    }
    
    public void setOnButtonClickedListener(final OnButtonClickedListener listener)
    {
        this.buttonClickedListener = listener;
    }
    
    /**
     * Only reaches a dialog already made by buildButtonDialog; calling it before then does
     * nothing, and a later build creates a new dialog without this listener.
     */
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener)
    {
        if (null != buttonDialog)
        {
            buttonDialog.setOnDismissListener(listener);
        }
    }
    
    /**
     * Shows a toast with the custom toast layout; an empty or null message shows nothing. flag
     * goes straight to Toast.setDuration, so it is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(final String msg, final int flag)
    {
        L.logMethodStart();
        if (!TextUtils.isEmpty(msg))
        {
            final View toastLayout = inflater.inflate(R.layout.toast_layout, null, false);
            final TextView toastTv = (TextView)toastLayout.findViewById(R.id.toast);
            // Two trailing spaces are added to the message text before it is shown.
            toastTv.setText(msg + "  ");
            final Toast toast = new Toast(context);
            toast.setView(toastLayout);
            toast.setDuration(flag);// 显示toast的时长
            toast.show();
            L.logMethodEnd();
        }
    }
    
    public void showToastResource(final int id, final int flag)
    {
        L.info("Widget - >  showToast");
        showToast(context.getResources().getString(id), flag);
    }
    
    /**
     * Builds, but does not show, a dialog with an optional title, a message and up to three
     * buttons; an empty string hides the matching part. Left, centre and right buttons report
     * BUTTON_NEGATIVE, BUTTON_NEUTRAL and BUTTON_POSITIVE to buttonClickedListener after
     * dismissing the dialog. The listener is read when a button is tapped, so it may be set after
     * this call. Each call replaces buttonDialog, so listeners attached to the previous dialog are
     * lost.
     */
    public void buildButtonDialog(final String titleStr, final String contentStr, final String leftButtonStr,
        final String centerButtonStr, final String rightButtonStr, final boolean isContentCenter)
    {
        
        L.logMethodStart();
        dialogBuilder = new AlertDialog.Builder(context);
        buttonDialogView = inflater.inflate(R.layout.calendar_button_dialog, null);
        if (!TextUtils.isEmpty(titleStr))
        {
            L.info("Widget - > title is not empty");
            TextView buttonDialogTitle = (TextView)buttonDialogView.findViewById(R.id.calendar_button_dialog_title);
            buttonDialogTitle.setText(titleStr);
        }
        else
        {
            LinearLayout rootLayout = (LinearLayout)buttonDialogView.findViewById(R.id.button_title_root_view);
            rootLayout.setVisibility(View.GONE);
        }
        
        TextView contentTextView = (TextView)buttonDialogView.findViewById(R.id.dialog_content_text);
        Button dialogLeftButton = (Button)buttonDialogView.findViewById(R.id.leftBtn);
        Button dialogCenterButton = (Button)buttonDialogView.findViewById(R.id.centerBtn);
        Button dialogRightButton = (Button)buttonDialogView.findViewById(R.id.rightBtn);
        View verticalLine01 = buttonDialogView.findViewById(R.id.left_view);
        View verticalLine02 = buttonDialogView.findViewById(R.id.right_view);
        
        // 设置显示文字内容
        if (!TextUtils.isEmpty(contentStr))
        {
            L.info("Widget - > content is not empty");
            if (isContentCenter)
            {
                // Centring is applied only when there is content; otherwise the layout's own
                // gravity stays.
                contentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            contentTextView.setText(contentStr);
        }
        else
        {
            L.info("Widget - > content is empty");
            contentTextView.setText("");
        }
        
        // 1: 设置左边按钮内容
        if (!TextUtils.isEmpty(leftButtonStr))
        {
            L.info("Widget - > leftButton is not emptp");
            dialogLeftButton.setText(leftButtonStr);
            dialogLeftButton.setOnClickListener(new View.OnClickListener()
            {
                // 左边按钮的点击事件处理
                @Override
                public void onClick(final View v)
                {
                    L.infoWithTag("Widget - > ", " click leftButton");
                    buttonDialog.dismiss();
                    if (buttonClickedListener != null)
                    {
                        buttonClickedListener.onButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        else
        {
            L.info("Widget - > leftButton is empty");
            dialogLeftButton.setVisibility(View.GONE);
            verticalLine01.setVisibility(View.GONE);
            
        }
        
        // 2: 设置中间按钮内容
        if (!TextUtils.isEmpty(centerButtonStr))
        {
            L.info("Widget - >  centerButton is not empty");
            String mailSet = context.getResources().getString(R.string.exit);
            String remindNext = context.getResources().getString(R.string.label_remind_next_time);
            // The centre button text turns grey only when it equals the app's "exit" or "remind
            // next time" strings; any other text keeps the layout colour.
            if (centerButtonStr.equals(mailSet) || (centerButtonStr.equals(remindNext)))
            {
                dialogCenterButton.setTextColor(context.getResources().getColor(R.color.gray));
            }
            dialogCenterButton.setText(centerButtonStr);
            dialogCenterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // 中间按钮的点击事件处理
                    L.infoWithTag("Widget - > ", " click centerButton");
                    buttonDialog.dismiss();
                    if (buttonClickedListener != null)
                    {
                        buttonClickedListener.onButtonClicked(DialogInterface.BUTTON_NEUTRAL);
                    }
                }
            });
        }
        else
        {
            L.info("Widget - > centerButton is empty");
            dialogCenterButton.setVisibility(View.GONE);
            verticalLine01.setVisibility(View.GONE);
        }
        
        // 3: 设置右侧按钮内容
        if (!TextUtils.isEmpty(rightButtonStr))
        {
            L.info("Widget - > rightButton is not empty");
            String updateNow = context.getResources().getString(R.string.label_update_now);
            // The right button turns blue only when its text equals the app's "update now" string.
            if (rightButtonStr.equals(updateNow))
            {
                dialogRightButton.setTextColor(context.getResources().getColor(R.color.common_blue));
            }
            dialogRightButton.setText(rightButtonStr);
            dialogRightButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // 右边按钮的点击事件处理
                    L.infoWithTag("Widget - > ", " click rightButton");
                    buttonDialog.dismiss();
                    if (buttonClickedListener != null)
                    {
                        buttonClickedListener.onButtonClicked(DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
        else
        {
            L.info("Widget - > rightButton is empty");
            dialogRightButton.setVisibility(View.GONE);
            verticalLine02.setVisibility(View.GONE);
        }
        
        dialogBuilder.setView(buttonDialogView);
        buttonDialog = dialogBuilder.create();
        // Outside taps close this dialog by default; setCanceledOnTouchOutside or
        // setDialogCancelable can change that after the build.
        buttonDialog.setCanceledOnTouchOutside(true);
        
        L.logMethodEnd();
    }
    
    /**
     * Same as the six-argument version with the content left at the layout's own alignment.
     */
    public void buildButtonDialog(final String titleStr, final String contentStr, final String leftButtonStr,
        final String centerButtonStr, final String rightButtonStr)
    {
        
        buildButtonDialog(titleStr, contentStr, leftButtonStr, centerButtonStr, rightButtonStr, false);
    }
    
    public void setDialogCancelable(final boolean cancelable)
    {
        if (null != buttonDialog)
        {
            buttonDialog.setCancelable(false);
            buttonDialog.setCanceledOnTouchOutside(cancelable);
        }
    }
    
    public Dialog getButtonDialog()
    {
        return buttonDialog;
    }
    
    public void setCanceledOnTouchOutside(final boolean cancel)
    {
        if (null != buttonDialog)
        {
            buttonDialog.setCanceledOnTouchOutside(cancel);
        }
    }
    
    /**
     * Shows the built button dialog unless it is missing or already showing. When the context is
     * an Activity that is finishing, nothing is shown, which avoids opening a window for an
     * activity that is going away; any other context shows the dialog directly.
     */
    public void showButtonDialog()
    {
        L.logMethodStart();
        if ((buttonDialog != null) && (!buttonDialog.isShowing()))
        {
            
            L.logWithTag(3, "UI_START", "showButtonDialog");
            if (context instanceof Activity)
            {
                boolean isFinishing = ((Activity)context).isFinishing();
                L.logWithTag(3, "UI_START", "Widget -> showButtonDialog isFinishing = " + isFinishing);
                if (!isFinishing)
                {
                    showCenteredButtonDialog();
                }
            }
            else
            {
                showCenteredButtonDialog();
            }
            
        }
        L.logMethodEnd();
    }
    
    /**
     * Centres the window and shows it, then sets the width from getCardWidth of the shorter screen
     * side. Example: a 1080x1920 phone uses 1080, which is at least 1024 and below 1280, so
     * 1080*0.75=810 px wide, with the height wrapping the content. The layout is set after show()
     * so it applies to the created window.
     */
    private void showCenteredButtonDialog()
    {
        buttonDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        LayoutParams params = buttonDialog.getWindow().getAttributes();
        buttonDialog.getWindow().setAttributes(params);
        buttonDialog.show();
        int tempScreenWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
        int dialogWidth = getCardWidth(tempScreenWidth);
        buttonDialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
    }
    
    public void hideButtonDialog()
    {
        L.info("Widget - >  hideButtonDialog");
        if ((buttonDialog != null))
        {
            buttonDialog.dismiss();
        }
    }
    
    /**
     * Posts a notification with the "sending" text under id 201 and removes it about three seconds
     * later from a background thread. A second call before then replaces the first notification,
     * because both use the same id.
     */
    public void showSendingNotification()
    {
        L.infoWithTag("UI_NOTIFY", "Widget -> showSendingNotification");
        String sending = context.getResources().getString(R.string.prompt_sending);
        final NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon).setContentTitle(sending).setContentText(sending).setTicker(sending)
                .setAutoCancel(true);
        final NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = builder.build();
        notificationManager.notify(201, notification);
        
        // 在后台线程中延时，超时后取消通知
        new Thread(new RunnableImplementation(notificationManager)).start();
        
    }
    
    /**
     * Static so it does not keep the Widget or its Context alive during the three-second wait.
     */
    private static class RunnableImplementation implements Runnable
    {
        private final NotificationManager notificationManager;
        
        private RunnableImplementation(final NotificationManager notificationManager)
        {
            this.notificationManager = notificationManager;
        }
        
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(3000);
                notificationManager.cancel(201);
            }
            catch (InterruptedException e)
            {
                L.logWithLevel(1, "Widget - > showSendingNotification() : Exception happened");
            }
        }
    }
    
    /**
     * 列表对话框的适配器，每项显示一行文字
     */
    private static class MyArrayAdapter<T> extends ArrayAdapter<Object>
    {
        public MyArrayAdapter(final Context context, final int resource, final Object[] objects)
        {
            super(context, resource, objects);
            
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            
            final String item = (String)getItem(position);
            if (convertView == null)
            {
                convertView =
                    LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            
            final TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
            textView.setText(item);
            textView.setTextColor(getContext().getResources().getColor(R.color.button_text));
            return convertView;
            
        }
    }
    
    //================个人卡片===========================
    public void showCardPopupWindow(final PersonBD personBD) throws JSONException
    {
        showCardPopupWindow(null, personBD, null);
    }
    
    /**
     * Looks up the contact for the address, first with "0" and then with "-2"; if both fail, the
     * type is forced to "-2" so the detail button opens the remote lookup by email. When a card is
     * already showing, this call only closes it, so each call toggles the card. Otherwise it
     * inflates the card, fills the head, name and email, enables the call, message and detail
     * buttons that have data, and shows the card near the top of the screen. Over MailMainActivity
     * it also shows the pad_flag_bg view, and tapping that view closes the card.
     */
    @SuppressWarnings("deprecation")
    public void showCardPopupWindow(final Bitmap picBitmap, final PersonBD personBD, final String size)
        throws JSONException
    {
        L.logWithTag(3, "UI_MAIL_LIST", "Widget -> showCardPopupWindow start");
        this.personBD = personBD;
        address = personBD.getAddress();
        displayName = personBD.getDisplayName();
        contactBD = ContactBSImpl.getInstance().getLocalOrBufferContact("0", address);
        
        // The "-2" lookup is tried only when the "0" lookup does not return error code "0".
        if (!(contactBD.getErrorCode().equals("0")))
        {
            L.infoWithTag("UI_MAIL_LIST", "Widget -> get contactBD from buffer cache");
            contactBD = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", address);
            if (!(contactBD.getErrorCode().equals("0")))
            {
                contactBD.setType("-2");
            }
        }
        
        if ((cardPopup != null) && (cardPopup.isShowing()))
        {
            hideCardPopupWindow();
        }
        else
        {
            View cardLayout = LayoutInflater.from(context).inflate(R.layout.layout_digitalcard, null);
            if (context instanceof MailMainActivity)
            {
                padFlagBg = (ImageView)((MailMainActivity)context).findViewById(R.id.pad_flag_bg);
                padFlagBg.setVisibility(View.VISIBLE);
                padFlagBg.setOnClickListener(cardClickListener);
            }
            remoteImage = (ImageView)cardLayout.findViewById(R.id.ivRemoteImage);
            
            headImage = (ImageView)cardLayout.findViewById(R.id.ivCardHeadImage);
            basicHead = (ImageView)cardLayout.findViewById(R.id.card_basic_head);
            firstNameText = (TextView)cardLayout.findViewById(R.id.first_name);
            
            // A supplied photo hides the lettered badge; without one, the badge takes its colour
            // and letter from the name.
            if (picBitmap != null)
            {
                headImage.setImageBitmap(picBitmap);
                basicHead.setVisibility(View.GONE);
                firstNameText.setVisibility(View.GONE);
            }
            else
            {
                headImage.setVisibility(View.GONE);
                String nameString = displayName.trim();
                if (TextUtils.isEmpty(nameString))
                {
                    // A blank name is looked up under the key "empty", and a name with no letter
                    // entry shows "E".
                    nameString = "empty";
                }
                // A person the list has not shown (a recipient in the reader) gets the same
                // colour the list would give the name.
                Integer resId = MailAdapter.getHeadResMap().get(nameString);
                
                basicHead.setBackgroundResource(resId != null ? resId : HeadImageUtil.getInstance().getRandomDrawable(nameString));
                
                String firstName = MailAdapter.getLetterMap().get(nameString);
                if (TextUtils.isEmpty(firstName))
                {
                    firstName = "E";
                }
                firstNameText.setText(firstName);
            }
            
            nameText = (TextView)cardLayout.findViewById(R.id.tvCardName);
            
            String name = "";
            if (!TextUtils.isEmpty(displayName))
            {
                name = displayName;
            }
            else if ((address != null) && (!"".equals(address)))
            {
                int index = address.indexOf("@");
                if (index >= 0)
                {
                    name = address.substring(0, index); // 不截取@： index+1
                }
                else
                {
                    name = address;
                }
            }
            
            if ((name != null) && (!"".equals(name)))
            {
                nameText.setText(name);
                nameText.getPaint().setFakeBoldText(true);
            }
            
            emailText = (TextView)cardLayout.findViewById(R.id.tvCardEmail);
            emailText.setText(address);
            
            allEmailText = (TextView)cardLayout.findViewById(R.id.tv_card_allEmail);
            
            emailLayout = (LinearLayout)cardLayout.findViewById(R.id.iv_cardEmail_layout);
            
            telIcon = (ImageView)cardLayout.findViewById(R.id.iv_cardTel);
            telLayout = (LinearLayout)cardLayout.findViewById(R.id.iv_cardTel_layout);
            
            messageIcon = (ImageView)cardLayout.findViewById(R.id.iv_cardMessage);
            messageLayout = (LinearLayout)cardLayout.findViewById(R.id.iv_cardMessage_layout);
            
            detailLayout = (LinearLayout)cardLayout.findViewById(R.id.iv_cardDetail_layout);
            
            shadowLine = cardLayout.findViewById(R.id.cardShadowLine);
            
            // The list is created new here, so it is always empty at this point and the clear
            // below never runs.
            detailItems = new ArrayList<HashMap<String, Object>>();
            if (!detailItems.isEmpty())
            {
                detailItems.clear();
            }
            
            contactAddresses = new ArrayList<String>();
            // Error code "1" leaves only the email action: call, message and detail are disabled
            // and their icons dimmed, and the remote-image marker stays visible. Any other code
            // hides that marker and enables actions based on which phone numbers exist.
            if ("1".equals(contactBD.getErrorCode()))
            {
                contactAddresses.add(address);
                telIcon.setImageResource(R.drawable.tel_dark);
                telLayout.setEnabled(false);
                
                messageIcon.setImageResource(R.drawable.message_dark);
                messageLayout.setEnabled(false);
                
                detailLayout.setEnabled(false);
            }
            else
            {
                remoteImage.setVisibility(View.GONE);
                mobilePhone = contactBD.getMobilePhone();
                if ((mobilePhone == null) || "".equals(mobilePhone))
                {
                    hasMobile = 0;
                }
                else
                {
                    hasMobile = 1;
                    
                }
                businessPhone = contactBD.getBusinessPhone();
                
                if ((businessPhone == null) || "".equals(businessPhone))
                {
                    hasBusiness = 0;
                }
                else
                {
                    hasBusiness = 1;
                }
                
                homePhone = contactBD.getHomePhone();
                if ((homePhone == null) || "".equals(homePhone))
                {
                    hasHome = 0;
                }
                else
                {
                    hasHome = 1;
                }
                
                String remoteAddress = contactBD.getEmail();
                
                // getEmail() is called without a null check, so the contact must provide an email
                // string, which may be empty.
                if (!remoteAddress.equals(""))
                {
                    contactAddresses.add(remoteAddress);
                }
                
                // Text messages need a mobile number, while calls are enabled when any of mobile,
                // business or home is present.
                if (hasMobile == 0)
                {
                    messageIcon.setImageResource(R.drawable.message_dark);
                    messageLayout.setEnabled(false);
                }
                if ((hasMobile == 0) && (hasBusiness == 0) && (hasHome == 0))
                {
                    telIcon.setImageResource(R.drawable.tel_dark);
                    telLayout.setEnabled(false);
                }
            }
            
            // 针对不同的平台及分辨率在这里转换
            int tempScreenWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
            int width;
            
            if (MailMainActivity.isPhone())
            {
                width = tempScreenWidth * 9 / 10;
            }
            else
            {
                if (tempScreenWidth > 480)
                {
                    width = 480;
                }
                else
                {
                    width = tempScreenWidth;
                }
            }
            cardPopup = new PopupWindow(cardLayout, width, LayoutParams.WRAP_CONTENT);
            // A background is set because PopupWindow only closes on outside touches when it has
            // one; the colour is fully transparent.
            ColorDrawable cd = new ColorDrawable(0x000000);
            cardPopup.setBackgroundDrawable(cd);
            cardPopup.setFocusable(true);
            cardPopup.setOutsideTouchable(true);
            // Top centre, a quarter of the screen height down; for a 1920 px screen the card
            // starts 480 px from the top.
            cardPopup.showAtLocation(cardLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, screenHeight / 4);
            
            detailsList = (ListView)cardLayout.findViewById(R.id.lvDetails);
            detailsList.setVerticalScrollBarEnabled(false);
            
            // The list starts with the email address as its only row and stays hidden until a call
            // or message tap refills it through fillDetailItems.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("ItemContent", address);
            detailItems.add(data);
            
            detailAdapter =
                new SimpleAdapter(context, detailItems, R.layout.layout_card_detail, new String[] {"ItemContent"},
                    new int[] {R.id.tvDetail});
            detailsList.setAdapter(detailAdapter);
            detailsList.setVisibility(View.GONE);
            shadowLine.setVisibility(View.GONE);
            resizeDetailList();
            
            detailsList.setOnItemClickListener(itemClickListener);
            allEmailText.setOnClickListener(cardClickListener);
            emailLayout.setOnClickListener(cardClickListener);
            telLayout.setOnClickListener(cardClickListener);
            messageLayout.setOnClickListener(cardClickListener);
            detailLayout.setOnClickListener(cardClickListener);
            // Every way the card closes (outside touch, back, dismiss()) runs hideCardPopupWindow,
            // which hides the dim background and resets both toggles.
            cardPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    hideCardPopupWindow();
                    
                }
            });
            
        }
        L.logWithTag(3, "UI_MAIL_LIST", "Widget -> showCardPopupWindow end");
    }
    
    /**
     * Closes the card, hides the background view, and resets both toggles so the next card opens a
     * list on its first tap. It can run more than once for one close, because dismiss() also fires
     * the dismiss listener, so each step checks before acting.
     */
    public void hideCardPopupWindow() {
    	 L.info("Widget - >  hideCardPopupWindow");
    	 
    	 // Only a card over MailMainActivity has the dimmed background.
    	 if ((cardPopup != null) && (cardPopup.isShowing())){
			 if (padFlagBg != null) padFlagBg.setVisibility(View.GONE);
			 cardPopup.dismiss();
    		 cardPopup = null;
    	 }else if (padFlagBg != null){
    		 padFlagBg.setVisibility(View.GONE);
    	 }
    	 
          messageToggle = true;
          telToggle = true;
    }
    
    /**
     * Sets the list height so at most three rows show, summing measured row heights plus a divider
     * between rows but not after the last. Example: four rows of 48 px with 1 px dividers give
     * 48+1+48+1+48=146 px. An empty adapter gives height 0. Needs detailsList and detailAdapter,
     * which showCardPopupWindow creates, so it can only run after a card was built.
     */
    public void resizeDetailList()
    {
        ViewGroup.LayoutParams params = detailsList.getLayoutParams();
        detailHeight = 0;
        detailCount = detailAdapter.getCount() > 3 ? 3 : detailAdapter.getCount();
        for (int i = 0; i < detailCount; i++)
        {
            View childView = detailAdapter.getView(i, null, detailsList);
            int lastDividerheight = 0;
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            childView.measure(0, 0);
            if (i == (detailCount - 1))
            {
                lastDividerheight = 0;
            }
            else
            {
                lastDividerheight = detailsList.getDividerHeight();
            }
            detailHeight = detailHeight + childView.getMeasuredHeight() + lastDividerheight;
        }
        params.height = detailHeight;
        detailsList.setLayoutParams(params);
        // Scrolls back to the first row so a list that was scrolled for one action starts at the
        // top for the next.
        detailsList.smoothScrollToPositionFromTop(0, 0, 1);
        detailsList.invalidate();
    }
    
    /**
     * Rebuilds the rows for the current actionType: mobile numbers for both actions, and business
     * and home numbers as well when calling (actionType 1). Mobile text is split with a pattern
     * for 11-digit numbers starting with 1; text with no match is added whole as one row.
     */
    private void fillDetailItems()
    {
        detailItems.clear();
        // The match includes the character after the 11 digits unless the number ends the string,
        // so a match can be 12 characters long.
        final String regex = "1(\\d{10})(\\D|$)";
        final Pattern pattern = Pattern.compile(regex);
        
        List<String> mobiles = new ArrayList<String>();
        if (hasMobile != 0)
        {
            Matcher matcher = pattern.matcher(mobilePhone);
            while (matcher.find())
            {
                mobiles.add(matcher.group());
            }
            
            if (mobiles.size() >= 1)
            {
                for (int i = 0; i < mobiles.size(); i++)
                {
                    HashMap<String, Object> data1 = new HashMap<String, Object>();
                    String item = mobiles.get(i);
                    int length = item.length();
                    // Drops that trailing separator. Example: "10000000000,19999999999" matches
                    // "10000000000," (12 chars, trimmed to 11) and then "19999999999" (11 chars,
                    // kept), giving two rows.
                    if (length == 12)
                    {
                        item = item.substring(0, --length);
                    }
                    
                    data1.put("ItemContent", item);
                    detailItems.add(data1);
                }
            }
            else
            {
                HashMap<String, Object> data1 = new HashMap<String, Object>();
                data1.put("ItemContent", mobilePhone);
                detailItems.add(data1);
            }
            
        }
        
        if (actionType == 1)
        {
            if (hasBusiness != 0)
            {
                HashMap<String, Object> data2 = new HashMap<String, Object>();
                data2.put("ItemContent", businessPhone);
                detailItems.add(data2);
            }
            
            if (hasHome != 0)
            {
                HashMap<String, Object> data3 = new HashMap<String, Object>();
                data3.put("ItemContent", homePhone);
                detailItems.add(data3);
            }
            
        }
    }
    
    // 拨打电话
    private void dialPhone(final String phoneNumber)
    {
        Intent phoneIntent = new Intent();
        phoneIntent.setAction(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
        try
        {
            context.startActivity(phoneIntent);
        }
        catch (ActivityNotFoundException e)
        {
            L.logWithLevel(1, "Widget - > phone is not available ! ActivityNotFoundException happened!");
            Toast toast = Toast.makeText(context, R.string.phone_not_available, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    // 发送短信
    private void sendSms(final String phoneNumber)
    {
        Intent msgIntent = new Intent();
        msgIntent.setAction(Intent.ACTION_SENDTO);
        msgIntent.setData(Uri.parse("smsto:" + phoneNumber));
        try
        {
            context.startActivity(msgIntent);
        }
        catch (ActivityNotFoundException e)
        {
            L.logWithLevel(1, "Widget - > message is not available ! ActivityNotFoundException happened!");
            Toast toast = Toast.makeText(context, R.string.message_not_available, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    /**
     * Handles taps on the card's buttons and on the dim background, choosing the action by the
     * tapped view's id. Email and detail open new screens and close the card. Call and message
     * refill the number list and toggle its visibility.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            switch (v.getId())
            {
                case R.id.iv_cardEmail_layout:// 发邮件
                {
                    L.infoWithTag("UI_MAIL_LIST", "Card click to send mail.");
                    Intent mailIntent = new Intent(context, WriteMailActivity.class);
                    // The "from" value 5 and the one-person list are what WriteMailActivity
                    // receives to fill the recipient.
                    mailIntent.putExtra("from", 5);
                    List<PersonBD> personBDs = new ArrayList<PersonBD>();
                    personBDs.add(personBD);
                    mailIntent.putExtra("personBD",(java.io.Serializable)personBDs);
                    context.startActivity(mailIntent);
                    hideCardPopupWindow();
                    break;
                }
                case R.id.iv_cardTel_layout:// 打电话
                {
                    L.infoWithTag("UI_MAIL_LIST", "Card click to call phone.");
                    // Resetting messageToggle means that after the message list was open, a call
                    // tap shows the call list rather than hiding it. Example: message tap (list
                    // shown, messageToggle false), then call tap: telToggle is still true, so the
                    // list stays visible with the call numbers.
                    messageToggle = true;
                    actionType = 1;
                    fillDetailItems();
                    resizeDetailList();
                    
                    if (telToggle)
                    {
                        detailsList.setVisibility(View.VISIBLE);
                        shadowLine.setVisibility(View.VISIBLE);
                        telToggle = false;
                    }
                    else
                    {
                        detailsList.setVisibility(View.GONE);
                        shadowLine.setVisibility(View.GONE);
                        telToggle = true;
                    }
                    break;
                }
                
                case R.id.iv_cardMessage_layout:// 发短信
                {
                    L.infoWithTag("UI_MAIL_LIST", "Card click to send message.");
                    telToggle = true;
                    actionType = 2;
                    fillDetailItems();
                    resizeDetailList();
                    if (messageToggle)
                    {
                        detailsList.setVisibility(View.VISIBLE);
                        shadowLine.setVisibility(View.VISIBLE);
                        messageToggle = false;
                    }
                    else
                    {
                        detailsList.setVisibility(View.GONE);
                        shadowLine.setVisibility(View.GONE);
                        messageToggle = true;
                    }
                    break;
                }
                
                case R.id.iv_cardDetail_layout:// 获取联系人详细信息
                {
                    L.infoWithTag("UI_MAIL_LIST", "Card click to get contact detail.");
                    Intent intent = new Intent(context, ContactDetailActivity.class);
                    // Type "0" sends the local contact. Type "-2" sends the contact when its
                    // lookup succeeded, or only the email for a remote lookup when it failed. Any
                    // other type starts the screen with only the empty "from" extra.
                    if (contactBD.getType().equals("0"))
                    {
                        // 本地联系人
                        intent.putExtra("relationObject", contactBD);
                    }
                    else if (contactBD.getType().equals("-2"))
                    {
                        // RMS联系人、远程联系人
                        if (contactBD.getErrorCode().equals("0"))
                        {
                            intent.putExtra("relationObject", contactBD);
                            intent.putExtra("getRemoteContactDetail", true);
                        }
                        else
                        {
                            intent.putExtra("getRemoteContactDetail", false);
                            intent.putExtra("email", address);
                        }
                    }
                    intent.putExtra("from", "");
                    context.startActivity(intent);
                    hideCardPopupWindow();
                    break;
                }
                case R.id.tv_card_allEmail:// 查找所有邮件
                {
                    L.infoWithTag("UI_MAIL_LIST", "Card click to find all mail.");
                    // The search runs in the mail list of MailMainActivity (its fragment tagged
                    // "MailMainFragmentTag"); a card shown over the phone's reader only closes. An
                    // empty address skips the search but still closes the card.
                    if (!TextUtils.isEmpty(address) && context instanceof MailMainActivity)
                    {
                        FragmentManager fragmentManager = ((MailMainActivity)context).getFragmentManager();
                        MailMainFragment mailMainFragment =
                            (MailMainFragment)fragmentManager.findFragmentByTag("MailMainFragmentTag");
                        // The fragment is not null-checked, so this expects MailMainActivity to
                        // have that tagged fragment added.
                        mailMainFragment.searchMailByAddress(address);
                    }
                    hideCardPopupWindow();
                    break;
                }
                case R.id.pad_flag_bg:
                {
                	// Dismissing here also fires the popup's dismiss listener, so
                	// hideCardPopupWindow still resets the toggles.
                	if ((cardPopup != null) && (cardPopup.isShowing())){
               		 	cardPopup.dismiss();
                		cardPopup = null;
                	}
                	padFlagBg.setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    /**
     * 处理选择拨打，或者发短信的联系人细节的监听器
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            
            // position indexes detailItems, which is the same list the adapter shows, so the rows
            // and their indices match.
            String temp = detailItems.get(position).get("ItemContent").toString();
            
            switch (actionType)
            {
                case 1:
                    // 拨打电话操作列表
                    L.infoWithTag("UI_MAIL_LIST", "Card Item click to call phone.");
                    dialPhone(temp);
                    break;
                case 2:
                    // 发送短信操作列表
                    L.infoWithTag("UI_MAIL_LIST", "Card item click to send message.");
                    sendSms(temp);
                    break;
                default:
                    break;
            }
            
            // Choosing any row closes the card, even when actionType matches neither action.
            hideCardPopupWindow();
        }
    };
    
    /**
     * Rows for the card's list, each a map with the single key "ItemContent" that the
     * SimpleAdapter binds to the row text.
     */
    ArrayList<HashMap<String, Object>> detailItems;
    
    // ================loading 对话框、toast信息提示等========
    @SuppressWarnings("deprecation")
    public void showMessage(final View view, final int flag)
    {
        L.info("Widget - >  showMessage");
        if (loadingPopup != null)
        {
            L.info("Widget - >  loadingDlg != null");
            if (loadingPopup.isShowing())
            {
                loadingPopup.dismiss();
            }
            loadingPopup = null;
        }
        String loadMessage = "";
        
        switch (flag)
        {
            case 1:
                loadMessage = context.getResources().getString(R.string.is_log_in);
                break;
            case 2:
                loadMessage = context.getResources().getString(R.string.is_processing);
                break;
            case 5:
                loadMessage = context.getResources().getString(R.string.log_issue_log_sending);
                break;
            default:
                loadMessage = "";
                break;
        }
        View customLoadingView = inflater.inflate(R.layout.hybrid_custom_progress_dialog, null, false);
        final TextView loadmsgText = (TextView)customLoadingView.findViewById(R.id.id_tv_loadingmsg);
        loadmsgText.setText(loadMessage);
        loadmsgText.setVisibility(View.VISIBLE);
        
        if (flag == 0)
        {
            loadmsgText.setVisibility(View.GONE);
        }
        
        ImageView loadImageView = (ImageView)customLoadingView.findViewById(R.id.loadingImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable)loadImageView.getBackground();
        animationDrawable.start();
        
        loadingPopup = new PopupWindow(customLoadingView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingPopup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * Closes the loading popup if it is showing and always clears the reference, even when
     * dismiss() throws, so a later showMessage starts fresh.
     */
    public void hideMessage()
    {
        L.info("Widget - >  hideMessage");
        if (loadingPopup != null)
        {
            L.info("Widget - >  loadingDlg != null");
            if (loadingPopup.isShowing())
            {
                try
                {
                    loadingPopup.dismiss();
                    L.info("Widget - >  loadingDlg dismiss");
                }
                catch (Exception e)
                {
                    L.logWithLevel(1, "Widget - >  loadingDlg failed to invoke dismiss() method");
                }
                
            }
            
            loadingPopup = null;
        }
        else
        {
            L.infoWithTag("UI_WIDGET", "Widget - >  loadingDlg is null");
        }
    }
    
    /**
     * True only while this instance's loading popup exists and is on screen; a popup from another
     * instance is not seen.
     */
    public boolean isMessageShowing()
    {
        boolean isShowing = false;
        L.info("Widget - >  isMessageShowing");
        if (loadingPopup != null)
        {
            L.info("Widget - >  loadingDlg != null.");
            if (loadingPopup.isShowing())
            {
                L.info("Widget - >  loadingDlg isShowing.");
                isShowing = true;
            }
        }
        else
        {
            L.info("Widget - >  loadingDlg is null, so is not showing.");
        }
        return isShowing;
    }
    
    /**
     * Shows a spinner popup at the top of the anchor's window, height pixels down, replacing any
     * earlier one. When the anchor is null or its window is not attached (no window token), the
     * popup is created but not shown; isShowing then stays false and hideProcessCircle just clears
     * it.
     */
    @SuppressWarnings("deprecation")
    public void showProcessCircle(final View anchor, final int height)
    {
        L.info("Widget - >  showProcessCircle height = " + height);
        if (processCirclePopup != null)
        {
            L.info("Widget - >  processCircle != null");
            if (processCirclePopup.isShowing())
            {
                processCirclePopup.dismiss();
            }
            processCirclePopup = null;
        }
        
        View customProcessView = inflater.inflate(R.layout.custom_progress_circle, null, false);
        LinearLayout root = (LinearLayout)customProcessView.findViewById(R.id.process_circle_root);
        root.setBackgroundColor(0);
        
        ImageView loadImageView = (ImageView)customProcessView.findViewById(R.id.processImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable)loadImageView.getBackground();
        animationDrawable.start();
        
        processCirclePopup = new PopupWindow(customProcessView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        if (null != anchor)
        {
            final View parent = anchor.getRootView();
            if ((null != parent) && (null != parent.getWindowToken()))
            {
                processCirclePopup.showAtLocation(parent, Gravity.TOP, 0, height);
            }
        }
    }
    
    public void hideProcessCircle()
    {
        L.info("Widget - >  hideProcessCircle");
        if (processCirclePopup != null)
        {
            L.info("Widget - >  processCircle != null");
            if (processCirclePopup.isShowing())
            {
                processCirclePopup.dismiss();
                L.info("Widget - >  processCircle dismiss");
            }
            
            processCirclePopup = null;
        }
        else
        {
            L.info("Widget - >  processCircle is null");
        }
    }
    
    /**
     * Width for button dialogs, as a share of the given width: 90% below 480, 85% up to 768, 80%
     * below 1024, 75% below 1280, then 70% on phones or a fixed 500 on tablets. Example: 720 gives
     * 612 and 480 gives 408. The result is truncated to an int.
     */
    public int getCardWidth(final int width)
    {
        int w;
        if (width < 480)
        {
            w = (int)(width * 0.9);
        }
        else if (width <= 768)
        {
            w = (int)(width * 0.85);
        }
        else if (width < 1024)
        {
            w = (int)(width * 0.8);
        }
        else if (width < 1280)
        {
            w = (int)(width * 0.75);
        }
        else
        {
            w = isPhone ? (int)(width * 0.7) : 500;
        }
        return w;
    }
    
    /**
     * Width for list dialogs, using the same bands as getCardWidth but narrower: 90%, 80%, 70%,
     * 60%, then 60% on phones or a fixed 500 on tablets. Example: 720 gives 576 and 1080 gives
     * 648.
     */
    public int getDialogWidth(final int width)
    {
        int w;
        if (width < 480)
        {
            w = (int)(width * 0.9);
        }
        else if (width <= 768)
        {
            w = (int)(width * 0.8);
        }
        else if (width < 1024)
        {
            w = (int)(width * 0.7);
        }
        else if (width < 1280)
        {
            w = (int)(width * 0.6);
        }
        else
        {
            w = isPhone ? (int)(width * 0.6) : 500;
        }
        return w;
    }
    
    /**
     * Uses the full shared screen width, not the shorter side that showDialog uses, so in
     * landscape it gives a wider result.
     */
    public int getDefaultDialogWidth()
    {
        return getDialogWidth(screenWidth);
    }
    
    /**
     * List dialog height from the screen height: 80% up to 432, 70% up to 600, 60% up to 720, 50%
     * below 800, 40% below 1280, then 30% on phones or a fixed 400 on tablets. Example: 1280 on a
     * phone gives 384 and 800 gives 320.
     */
    public int getDialogHeight(final int height)
    {
        int h;
        if (height <= 432)
        {
            h = (int)(height * 0.8);
        }
        else if (height <= 600)
        {
            h = (int)(height * 0.7);
        }
        else if (height <= 720)
        {
            h = (int)(height * 0.6);
        }
        else if (height < 800)
        {
            h = (int)(height * 0.5);
        }
        else if (height < 1280)
        {
            h = (int)(height * 0.4);
        }
        else
        {
            h = isPhone ? (int)(height * 0.3) : 400;
        }
        return h;
    }
    
    /**
     * Popup width: 90% below 720 and 85% below 1024; above that phones use 80% or 75%, while
     * tablets use a fixed 500 below 1280 and a fixed 450 above. Example: 1080 on a phone gives
     * 864, and on a tablet gives 500.
     */
    public int getPopupWidth(final int width)
    {
        int w;
        if (width < 720)
        {
            w = (int)(width * 0.9);
        }
        else if (width < 1024)
        {
            w = (int)(width * 0.85);
        }
        else if (width < 1280)
        {
            w = isPhone ? (int)(width * 0.8) : 500;
        }
        else
        {
            w = isPhone ? (int)(width * 0.75) : 450;
        }
        return w;
    }
    /**
     * Uses the same percentages as getPopupWidth but has no tablet value: on a tablet with a width
     * of 1024 or more it returns 0, and callers must handle that result.
     */
    public int getWidthForScreen(final int width)
    {
        int w=0;
        if (width < 720)
        {
            w = (int)(width * 0.9);
        }
        else if (width < 1024)
        {
            w = (int)(width * 0.85);
        }
        else if (width < 1280)
        {
            if(isPhone){
            	 w = (int)(width * 0.8);
            }
           
        }
        else
        {
            if(isPhone){
            	  w = (int)(width * 0.75);
            }
        }
        return w;
    }
    // ==================公共方法====================
    /**
     * 获取当前屏幕大小
     * 
     * @param activity 读取屏幕大小的Activity
     */
    private void readScreenSize(final Activity activity)
    {
        L.info("Widget - >  getWidthAndHeight");
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
    
    /**
     * Shows a message-only dialog with a single centre OK button that dismisses it. Outside taps
     * do not close it, and the button's listener does nothing beyond the dismiss the button
     * already performs.
     */
    public void showWarnMessage(final String message)
    {
        buildButtonDialog(null, message, null, context.getResources().getString(R.string.ok), null);
        setCanceledOnTouchOutside(false);
        setOnButtonClickedListener(new OnButtonClickedListenerImplementation());
        showButtonDialog();
    }
    
    private static class OnButtonClickedListenerImplementation implements OnButtonClickedListener
    {
        @Override
        public void onButtonClicked(final int which)
        {
        }
    }
    
    /**
     * Shows a tip dialog with an image, a text and a title that counts down and closes the dialog
     * after six seconds; tapping the close area closes it sooner. The width is half the screen on
     * wide displays and four fifths otherwise, never more than 300 dp. Example at density 2: the
     * cap is 600 px; a 1080 px screen gives 864, capped to 600, and a 540 px screen gives 432. The
     * context is cast to Activity, so a non-Activity context would fail after the dialog is shown.
     */
    public void showWarmDialog(final Drawable imgWarm, final String content, final Context context, final int flag)
    {
        L.logWithTag(3, "UI_START", "warm dialog start");
        if (context == null)
        {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Shown before setContentView so the window exists and the custom layout replaces the
        // content AlertDialog installs on show.
        alertDialog.show();
        final Window window = alertDialog.getWindow();
        window.setContentView(R.layout.warm_point);
        RelativeLayout warmLayout = (RelativeLayout)window.findViewById(R.id.ll_btn_close);
        ImageView imageView = (ImageView)window.findViewById(R.id.warm_img);
        CenterTextView warmText = (CenterTextView)window.findViewById(R.id.warm_point_text);
        final TextView title = (TextView)window.findViewById(R.id.tv_close);
        
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        LayoutParams params = alertDialog.getWindow().getAttributes();
        params.alpha = 0.96f; // 设置透明度,1f为完全显示，0f为完全透明
        int dialogWidth = (int)(300 * dm.density);
        if (dm.widthPixels > dialogWidth * 2)
        {
            params.width = dm.widthPixels / 2;
        }
        else
        {
            params.width = dm.widthPixels * 4 / 5;
        }
        
        if (params.width > dialogWidth)
        {
            params.width = dialogWidth;
        }
        
        alertDialog.getWindow().setAttributes(params);
        
        // If the layout lacks any of these views, the dialog stays open with its layout but no
        // image, text, close action or countdown.
        if ((title == null) || (warmText == null) || (imageView == null) || (warmLayout == null))
        {
            return;
        }
        
        // Flag 0 gives the sleep title background and 1 the work one; any other flag keeps the
        // layout's background.
        if (flag == 0)
        {
            title.setBackground(context.getResources().getDrawable(R.drawable.warm_sleep));
        }
        if (flag == 1)
        {
            // 上班小帖士
            title.setBackground(context.getResources().getDrawable(R.drawable.warm_work));
        }
        
        imageView.setImageDrawable(imgWarm);
        warmText.setText(content);
        
        warmLayout.setOnClickListener(new OnClickListenerImplementation(alertDialog));
        // Closing the dialog in any way stops and clears the timer, so a countdown never runs
        // against a closed dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                
                L.logWithTag(3, "UI_START", "warm dialog miss");
                if (warmTimer != null)
                {
                    warmTimer.cancel();
                    warmTimer = null;
                }
                
            }
        });
        // The timer is per instance and is only created when none exists, so a second tip while
        // one is counting restarts the old timer, which still targets the first dialog and title.
        if (warmTimer == null)
        {
            // 起始时间和间隔时间
            L.logWithTag(3, "UI_START", "warm dialog count down");
            warmTimer = new WarmCountDownTimer(6000, 1000, title, alertDialog, context);
        }
        warmTimer.start();
        
    }
    
    private static class OnClickListenerImplementation implements View.OnClickListener
    {
        private final AlertDialog alertDialog;
        
        private OnClickListenerImplementation(final AlertDialog alertDialog)
        {
            this.alertDialog = alertDialog;
        }
        
        @Override
        public void onClick(final View v)
        {
            alertDialog.dismiss();
            
        }
    }
    
    /**
     * Timer for the open tip dialog; null when no countdown is active.
     */
    private WarmCountDownTimer warmTimer;
    
    /**
     * Static with its own references, so the countdown keeps only the title view, dialog and
     * context it was given.
     */
    private static class WarmCountDownTimer extends CountDownTimer
    {
        
        private TextView mTextView;
        
        private AlertDialog mDialog;
        
        private Context mContext;
        
        // 计时过程
        @Override
        public void onTick(final long millisUntilFinished)
        {
            // Integer division truncates, so 5400 ms left shows "(5s)"; ticks come about once a
            // second for the six-second run.
            mTextView.setText(mContext.getResources().getString(R.string.warm_comfir) + "(" + millisUntilFinished / 1000
                + "s)");
            
        }
        
        // 计时完毕的方法
        @Override
        public void onFinish()
        {
            // Dismissing fires the dialog's dismiss listener, which cancels and clears this timer.
            mDialog.dismiss();
        }
        
        public WarmCountDownTimer(final long millisInFuture, final long countDownInterval, final TextView textView,
            final AlertDialog dialog, final Context context)
        {
            super(millisInFuture, countDownInterval);
            this.mTextView = textView;
            this.mDialog = dialog;
            this.mContext = context;
        }
    }
    
}
