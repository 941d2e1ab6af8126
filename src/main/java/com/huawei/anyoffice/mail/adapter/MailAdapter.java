/*
 * Builds the rows of the mail list: one row per mail, or a single placeholder row when there are
 * no mails. getCount decides emptiness and stores it in the empty field, which getItemViewType and
 * getView then read, so getCount has to run before them whenever the list changes. For each mail
 * row, getView re-reads the common settings (summary rows, portrait display) and checks whether
 * the current folder is draft, sent or outbox, which decides whether recipients or the sender are
 * shown. It then fills in the head image, text colours, flags, subject, summary, date and reply
 * icon. Head bitmaps are cached by icon code in ParseJsonUtil's cache. The letters and drawables
 * chosen for contacts without an icon are recorded in two static maps that other code can read.
 */
package com.huawei.anyoffice.mail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.DateTime;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.widget.Widget;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * mail listview Adapter
 */
public class MailAdapter extends BaseAdapter
{
    /** mail list items */
    private List<BasicBD> items = new ArrayList<BasicBD>();
    
    /** reply state */
    private String replyState;
    
    /** mail protocol */
    private String mailProtocol;
    
    /** show portrait setting, "1" means show */
    private String showPortrait;
    
    /** inflater */
    private LayoutInflater inflater = null;
    
    /** context */
    private Context context = null;
    
    /** summary flag of the current mail */
    private String summaryFlag = "";
    
    /** If current device is phone, this value is true, other wise, it's false */
    private Boolean isPhone = MailMainActivity.isPhone();
    
    /** number of line for mail content */
    private int summaryRows = 0;
    
    /** if there is no mail in mail list */
    private Boolean empty;
    
    /** screen width */
    private int screenWidth = 0;
    
    /** height of the empty view */
    private int listHeight = 0;
    
    /** the count of item view type*/
    private int viewTypeCount = 2;
    
    /** view type mail */
    private int viewTypeMail = 0;
    
    /** view type empty */
    private int viewTypeEmpty = 1;
    
    /** setting common bussiness data */
    private SettingsCommonBD settings;
    
    /** layoutParams for head image */
    private LinearLayout.LayoutParams headParams;
    
    /** layoutParams for head image which has zero line of item */
    private LinearLayout.LayoutParams headParamsZero;
    
    /** layoutParams for empty layout */
    private RelativeLayout.LayoutParams emptyParams;
    
    /** summary text of the current mail */
    private String summary;
    
    /** display name of contact */
    private String displayName;
    
    /** icon value of the contact */
    private String icon;
    
    /** drawable resource of the default head image */
    private Integer headRes;
    
    /** main fragment*/
    private MailMainFragment mainFragment;
    
    /** resources */
    private Resources resources;
    
    /** title text color */
    private int titleColor;
    
    /** title text color of unread mail */
    private int unreadColor;
    
    /** text for no subject mail */
    private String noSubject;
    
    /** text for no content mail */
    private String noContent;
    
    /** text for attach text */
    private String attachText;
    
    /** display name to its first letter */
    private static HashMap<String, String> letterMap = new HashMap<String, String>();
    
    /** display name to its head drawable resource */
    private static HashMap<String, Integer> headResMap = new HashMap<String, Integer>();
    
    /** whether is special folders , like draft, sent, outbox */
    private boolean isSpecialFolder;
    
    /**
     * Holds the placeholder row's container; a new one is made on every call because the
     * placeholder view is always inflated fresh.
     */
    static class ViewHolderNoMail
    {
        RelativeLayout container;
    }
    
    /**
     * Caches the child views of a mail row so a recycled row skips the findViewById lookups; it is
     * kept as the row view's tag.
     */
    static class ViewHolder
    {
        LinearLayout itemLayout;
        
        ImageView basicHead;
        
        ImageView definedHead;
        
        TextView firstName;
        
        TextView receiver;
        
        ImageView importantFlag;
        
        ImageView attachFlag;
        
        ImageView replyFlag;
        
        TextView title;
        
        TextView content;
        
        TextView date;
        
        ImageView flag;
        
        RelativeLayout headContainer;
    }
    
    /**
     * constructor
     * 
     * @param items mail list item bussiness data
     * @param context context
     */
    public MailAdapter(List<BasicBD> items, Context context)
    {
        // Kept by reference; a null or empty list is allowed, because getCount then reports the
        // single placeholder row.
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        
        // get title color from resources
        resources = context.getResources();
        // Colours and strings are read once here, so getView does not look up resources for every
        // row.
        titleColor = resources.getColor(R.color.title_text);
        unreadColor = resources.getColor(R.color.unread_text);
        noSubject = resources.getString(R.string.no_subject);
        noContent = resources.getString(R.string.no_content);
        attachText = resources.getString(R.string.mail_list_attach);
        
        // init the head picture layout parameters
        headParams = new LinearLayout.LayoutParams(Constant.HEAD_IMAGE_SIZE_NORMAL, Constant.HEAD_IMAGE_SIZE_NORMAL);
        headParams.setMargins(Constant.HEAD_IMAGE_LAYOUT_MARGIN, Constant.HEAD_IMAGE_LAYOUT_MARGIN_TOP, 0, 
            Constant.HEAD_IMAGE_LAYOUT_MARGIN);
        // Smaller head image parameters, used when the summary row setting is 0 and the row has no
        // summary lines.
        headParamsZero =
            new LinearLayout.LayoutParams(Constant.HEAD_IMAGE_SIZE_ZERO_LINE, Constant.HEAD_IMAGE_SIZE_ZERO_LINE);
        headParamsZero.setMargins(Constant.HEAD_IMAGE_LAYOUT_MARGIN, Constant.HEAD_IMAGE_LAYOUT_MARGIN_TOP, 0, 
            Constant.HEAD_IMAGE_LAYOUT_MARGIN);
        
        screenWidth = MailMainActivity.getSCREEN_WIDTH();
        
        // The placeholder height is 85% of the screen height; for example, a 1280-pixel-high
        // screen gives 1088.
        listHeight = (int)(MailMainActivity.getSCREEN_HEIGHT() * 0.85);
        // On tablets the placeholder size is fixed here. On phones emptyParams stays null until
        // getView rebuilds it for an empty list.
        if (!this.isPhone)
        {
            // empty view takes 1/3 of the screen width in one state, otherwise 2/3
            if (MailMainActivity.isLandscapeMode())
            {
                // In landscape the placeholder is a third of the screen width; for example, 2400
                // pixels gives 800.
                emptyParams = new RelativeLayout.LayoutParams(screenWidth / 3, listHeight);
            }
            else
            {
                // In portrait it is two thirds; for example, 1200 pixels gives 800.
                emptyParams = new RelativeLayout.LayoutParams(screenWidth * 2 / 3, listHeight);
            }
            
            emptyParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        
        // get mail protocol, loading the settings first if needed
        this.mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        // If the protocol is still null after reloading the settings, neither protocol branch in
        // getView matches, so the reply icon is hidden.
        if (null == this.mailProtocol)
        {
            SettingsBSImpl.getInstance().loadSettings();
            this.mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();
        }
        
        // The context must be an Activity. The fragment found here is used only to highlight the
        // selected mail on tablets.
        mainFragment = (MailMainFragment)((Activity)context).getFragmentManager().findFragmentByTag("MailMainFragmentTag");
    }
    
    @Override
    public int getCount()
    {
        // Starts at 1 so an empty list still produces one row, the placeholder. For example, 0
        // items gives 1 with empty set to true, and 5 items gives 5 with empty set to false.
        int count = 1;
        if (items == null || items.size() == 0)
        {
            empty = true;
        }
        else
        {
            empty = false;
            count = items.size();
        }
        
        return count;
    }
    
    @Override
    public Object getItem(int position)
    {
        // Reads the list directly, so only positions of real mails should be passed.
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Only position 0 of an empty list is the placeholder; every other position is a mail row.
        return (empty && position == 0) ? viewTypeEmpty : viewTypeMail;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // Two types let the ListView keep separate recycle pools, so a placeholder view is never
        // passed back as convertView for a mail row.
        return viewTypeCount;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        ViewHolderNoMail viewHolderNoMail = null;
        View view = convertView;
        MailListItemBD mailBD = null;
        // On phones the placeholder size is rebuilt on each call from the current screen size, at
        // full width and 80% of the height.
        if (isPhone && empty)
        {
            emptyParams =
                new RelativeLayout.LayoutParams(MailMainActivity.getSCREEN_WIDTH(),
                    (int)(MailMainActivity.getSCREEN_HEIGHT() * 0.80));
            emptyParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        
        // get view type
        int viewType = getItemViewType(position);
        
        // get mail bd from listview
        if (this.items != null && this.items.size() > position)
        {
            // mailBD stays null for the placeholder position, and the filling block below is then
            // skipped.
            mailBD = (MailListItemBD)this.items.get(position);
        }
        
        // get settings common
        settings = SettingsBSImpl.getInstance().getCommonSettings();
        
        // get summaryRows
        summaryRows = Integer.parseInt(settings.getMailSummaryRowsNum());
        
        // show_portrait
        showPortrait = settings.getShowPortrait();
        
        // Re-evaluated on every call because the current folder is static state that can change
        // between list refreshes.
        isSpecialFolder = isSpecialFolder();
        
        if (viewType == viewTypeMail)
        {
            if (view == null)
            {
                viewHolder = new ViewHolder();
                if (isPhone)
                {
                    view = inflater.inflate(R.layout.hybrid_phone_mailitem, null);
                }
                else
                {
                    view = inflater.inflate(R.layout.hybrid_pad_mailitem, null);
                }
                viewHolder.itemLayout = (LinearLayout)view.findViewById(R.id.listview_item);
                viewHolder.headContainer = (RelativeLayout)view.findViewById(R.id.head_img);
                viewHolder.basicHead = (ImageView)view.findViewById(R.id.basic_head);
                viewHolder.definedHead = (ImageView)view.findViewById(R.id.defined_head);
                viewHolder.firstName = (TextView)view.findViewById(R.id.first_name);
                viewHolder.receiver = (TextView)view.findViewById(R.id.receiverName);
                viewHolder.importantFlag = (ImageView)view.findViewById(R.id.importantFlag);
                viewHolder.attachFlag = (ImageView)view.findViewById(R.id.attchmnetFlag);
                viewHolder.replyFlag = (ImageView)view.findViewById(R.id.replyOrForward);
                viewHolder.title = (TextView)view.findViewById(R.id.title);
                viewHolder.content = (TextView)view.findViewById(R.id.content);
                viewHolder.date = (TextView)view.findViewById(R.id.date);
                viewHolder.flag = (ImageView)view.findViewById(R.id.flag);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)view.getTag();
            }
        }
        else
        {
            // The placeholder is inflated on every call instead of reusing convertView, and its
            // container gets no click or long-click handler.
            viewHolderNoMail = new ViewHolderNoMail();
            view = inflater.inflate(R.layout.hybrid_nomailitem, null);
            viewHolderNoMail.container = (RelativeLayout)view.findViewById(R.id.noMailContainer);
            viewHolderNoMail.container.setOnClickListener(null);
            viewHolderNoMail.container.setOnLongClickListener(null);
            viewHolderNoMail.container.setLayoutParams(emptyParams);
        }
        
        // if the mailBD is not nuLL, extract the bussiness data to fill into view
        if (viewType != viewTypeEmpty && mailBD != null && viewHolder != null)
        {
            // set selected background for mail list item
            if (1 == MailMainFragment.getMailMode())
            {
                // In mail mode 1, each row's background follows the mail's own selected flag, so
                // several rows can appear selected at once.
                if (mailBD.isSelected())
                {
                    viewHolder.itemLayout.setBackgroundResource(R.drawable.listview_item_selected_selector);
                }
                else
                {
                    viewHolder.itemLayout.setBackgroundResource(R.drawable.listview_item_selector);
                }
            }
            else
            {
                // select state for phone
                viewHolder.itemLayout.setBackgroundResource(R.drawable.listview_item_selector);
                
                // select state for pad
                if (!isPhone && mainFragment.getSelectedMail() != null
                    && mainFragment.getSelectedMail().getUid().equals(mailBD.getUid()))
                {
                    // On tablets, the row whose uid matches the fragment's selected mail overrides
                    // the default selector with the selected colour.
                    viewHolder.itemLayout.setBackgroundResource(R.color.item_selected);
                }
            }
            
            // get contact display name
            // in draft, sent and outbox show the receivers' names, otherwise the sender's name
            displayName = getPersonNames(mailBD, isSpecialFolder);
            
            icon = mailBD.getIcon();
            // Portraits are shown when the setting is missing or "1"; any other value hides the
            // whole head container.
            if (TextUtils.isEmpty(showPortrait) || "1".equals(showPortrait))
            {
                viewHolder.headContainer.setVisibility(View.VISIBLE);
                
                if (!TextUtils.isEmpty(icon))
                {
                    // head bitmaps are cached by icon code
                    Bitmap bmp;
                    
                    // Looks up the bitmap by icon code. On a miss it builds a circular bitmap and
                    // stores it, so other rows from the same contact reuse it.
                    bmp = ParseJsonUtil.getCache().get(icon);
                    
                    if (bmp == null)
                    {
                        bmp = HeadImageUtil.getInstance().loadCircleBitmap(icon);
                        ParseJsonUtil.getCache().put(icon, bmp);
                    }
                    
                    viewHolder.definedHead.setImageBitmap(bmp);
                    viewHolder.definedHead.setVisibility(View.VISIBLE);
                    viewHolder.basicHead.setVisibility(View.GONE);
                    viewHolder.firstName.setVisibility(View.GONE);
                }
                else
                {
                    // set background resource for imageView
                    headRes = HeadImageUtil.getInstance().getRandomDrawable(displayName);
                    // Without an icon, a drawable is picked from the display name, and the first
                    // letter is drawn over it.
                    viewHolder.basicHead.setBackgroundResource(headRes);
                    // Empty names are stored under the key "empty" so that all nameless contacts
                    // share one entry.
                    headResMap.put(TextUtils.isEmpty(displayName) ? "empty" : displayName, headRes);
                    viewHolder.basicHead.setVisibility(View.VISIBLE);
                    viewHolder.definedHead.setVisibility(View.GONE);
                    
                    // set first letter to textView
                    if (displayName.trim().length() > 0)
                    {
                        // get the first character of contact name
                        String firstLetter = displayName.trim().substring(0, 1);
                        
                        try
                        {
                            // A first character that takes one UTF-8 byte is ASCII and is
                            // upper-cased; for example, "bob" gives "B". A CJK character takes
                            // three bytes and is kept as it is.
                            if (firstLetter.getBytes("UTF-8").length <= 1)
                            {
                                // change 'abcdef...' to 'ABCDEF'
                                firstLetter = firstLetter.toUpperCase(Locale.US);
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            L.logWithLevel(1, "MailAdapter -> getView UnsupportedEncodingException");
                        }
                        
                        viewHolder.firstName.setText(firstLetter);
                        viewHolder.firstName.setVisibility(View.VISIBLE);
                        letterMap.put(TextUtils.isEmpty(displayName) ? "empty" : displayName, firstLetter);
                    }
                    else
                    {
                        // A blank name gets the generic head drawable in the defined-head view
                        // instead of a letter.
                        viewHolder.definedHead.setImageResource(R.drawable.head);
                        viewHolder.definedHead.setVisibility(View.VISIBLE);
                        viewHolder.basicHead.setVisibility(View.GONE);
                        viewHolder.firstName.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                viewHolder.headContainer.setVisibility(View.GONE);
            }
            
            // The contact card is offered only outside draft, sent and outbox, and only in mail
            // modes 0 and 2. Otherwise both head views lose their click handlers, which clears any
            // handler left from a recycled row.
            if (isSpecialFolder
                || (MailMainFragment.getMailMode() != 0 && MailMainFragment.getMailMode() != 2))
            {
                viewHolder.basicHead.setOnClickListener(null);
                viewHolder.definedHead.setOnClickListener(null);
            }
            else
            {
                // The final copy lets both listeners capture this row's mail, even after the
                // recycled view is bound to another mail.
                final MailListItemBD listItem = mailBD;
                // click to show person card
                View.OnClickListener imgViewOnClickListener1 = new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        // The card shows the sender. Because these listeners exist only outside
                        // the special folders, this matches the name shown in the row.
                        PersonBD personBD = listItem.getFrom();
                        if (!TextUtils.isEmpty(personBD.getAddress()))
                        {
                            Widget widget = new Widget(context);
                            L.logTagged("UI_MAIL_LIST", "click to show DigitalCard.");
                            try
                            {
                                widget.showCardPopupWindow(personBD);
                            }
                            catch (JSONException e)
                            {
                                L.logWithLevel(1, "MailAdapter - > basicHeadImg JSONException happened"); 
                            }
                        }
                        // The tracking event is sent even when the sender has no address and no
                        // card is shown.
                        TrackerSendUtil.getInstance().sendTracker("clickMailImg", "AnyMail",
                            "Click userHeadImgBtn, show bussinessCard", null);
                    }
                };
                
                viewHolder.basicHead.setOnClickListener(imgViewOnClickListener1);
                View.OnClickListener imgViewOnClickListener2 = new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        PersonBD personBD = listItem.getFrom();
                        Bitmap bmp;
                        // Takes the bitmap currently shown in the defined-head view, either the
                        // cached circle bitmap or the generic head, and passes it to the card.
                        bmp = ((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
                        if (!TextUtils.isEmpty(personBD.getAddress()))
                        {
                            Widget widget = new Widget(context);
                            try
                            {
                                widget.showCardPopupWindow(bmp, personBD, listItem.getIcon());
                            }
                            catch (JSONException e)
                            {
                                L.logWithLevel(1, "MailAdapter - > definedHeadImg JSONException happened");
                            }
                        }
                        TrackerSendUtil.getInstance().sendTracker("clickMailImg", "AnyMail", "", null);
                    }
                };
                viewHolder.definedHead.setOnClickListener(imgViewOnClickListener2);
            }
            
            // set state colour to textview content
            Boolean mailFlag = mailBD.getFlag().equals("1") ? true : false;
            // mails whose flag is not "1" use the unread text color
            if (!mailFlag)
            {
                // Any flag value other than "1", including an empty one, draws the name and
                // subject in the unread colour.
                viewHolder.receiver.setTextColor(unreadColor);
                viewHolder.title.setTextColor(unreadColor);
            }
            else
            {
                viewHolder.receiver.setTextColor(titleColor);
                viewHolder.title.setTextColor(titleColor);
            }
            
            // set sent to person's name
            viewHolder.receiver.setText(displayName);
            
            // set the flag to important if priority == 2
            viewHolder.importantFlag.setVisibility(mailBD.getPriority().equals("2") ? View.VISIBLE
                : View.GONE);
            
            // show the attach icon if there is an attach file, else hide it if there is no attch file
            viewHolder.attachFlag.setVisibility(toVisibility(mailBD.getHasAttachment()));
            
            // set subject to title
            String subject = mailBD.getSubject();
            if (TextUtils.isEmpty(subject))
            {
                // An empty or null subject shows the "no subject" text.
                viewHolder.title.setText(noSubject);
            }
            else
            {
                viewHolder.title.setText(subject);
            }
            
            // set content to the textView
            summary =
                TextUtils.isEmpty(mailBD.getSummary()) ? "" : mailBD.getSummary().trim();
            // The summary flag decides below what the content line shows.
            summaryFlag = mailBD.getSummaryFlag();
            // A value of 1 uses single-line mode. Any other value, including 0, sets that exact
            // number of lines, so 0 leaves no visible summary.
            if (summaryRows == 1)
            {
                viewHolder.content.setSingleLine(true);
            }
            else
            {
                viewHolder.content.setSingleLine(false);
                viewHolder.content.setLines(summaryRows);
            }
            
            // With at least one summary line, the normal head size is used; with 0 lines, the
            // smaller head size below is used.
            if (summaryRows != 0)
            {
                viewHolder.headContainer.setLayoutParams(headParams);
                
                // Flag "0" blanks the content, and flag "1" with an empty trimmed summary shows
                // "no content".
                if ("0".equals(summaryFlag))
                {
                    // no tip
                    viewHolder.content.setText("");
                }
                else if ("1".equals(summaryFlag) && "".equals(summary))
                {
                    // set tip 'No Content'
                    viewHolder.content.setText(noContent);
                }
                else if (!"1".equals(summaryFlag) && !"null".equals(summaryFlag))
                {
                    // Flag "2" prefixes the attachment text; for example, "Attachment" plus "a\n
                    // b" gives "Attachment a b".
                    if ("2".equals(summaryFlag))
                    {
                        viewHolder.content.setText(attachText + " "
                            + collapseWhitespace(summary));
                    }
                    else if ("3".equals(summaryFlag))
                    {
                        // Flag "3" shows only an ellipsis character.
                        viewHolder.content.setText("\u2026");
                    }
                }
                else
                {
                    // Reached for flag "1" with text and for the literal string "null"; the
                    // summary is shown with its whitespace collapsed.
                    viewHolder.content.setText(collapseWhitespace(summary));
                }
            }
            else
            {
                viewHolder.headContainer.setLayoutParams(headParamsZero);
            }
            
            // set date to date
            String date = mailBD.getServerDate().trim();
            // The trimmed server date string is turned into a time, "yesterday", a weekday or
            // month-day by formatDate.
            viewHolder.date.setText(formatDate(date));
            
            // set flag to the flagView
            String starFlag = mailBD.getStarFlag();
            // The star is shown unless the star flag is empty or "0".
            viewHolder.flag.setVisibility(toVisibility(starFlag));
            
            // protocol "0": reply state 1 or 2 shows reply_flag, 3 shows forward_flag, otherwise nothing
            // protocol "1": any non-empty reply state other than 0 shows reply_flag, otherwise nothing
            // other protocols: display nothing
            replyState = mailBD.getMailReplyState();
            // The reply icon depends on the protocol. For "0", states 1 and 2 show the reply icon,
            // 3 shows the forward icon and anything else hides it. For "1", any non-empty state
            // other than "0" shows the reply icon. Any other protocol hides it.
            if ("0".equals(mailProtocol))
            {
                if (replyState.equals("1") || replyState.equals("2"))
                {
                    viewHolder.replyFlag.setBackgroundResource(R.drawable.reply_flag);
                    viewHolder.replyFlag.setVisibility(View.VISIBLE);
                }
                else if (replyState.equals("3"))
                {
                    viewHolder.replyFlag.setBackgroundResource(R.drawable.forward_flag);
                    viewHolder.replyFlag.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.replyFlag.setVisibility(View.GONE);
                }
            }
            else if ("1".equals(mailProtocol))
            {
                if (TextUtils.isEmpty(replyState))
                {
                    viewHolder.replyFlag.setVisibility(View.GONE);
                }
                else if (!replyState.equals("0"))
                {
                    viewHolder.replyFlag.setBackgroundResource(R.drawable.reply_flag);
                    viewHolder.replyFlag.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.replyFlag.setVisibility(View.GONE);
                }
            }
            else
            {
                viewHolder.replyFlag.setVisibility(View.GONE);
            }
        }
        
        return view;
    }
    
    /**
     * Change the string value to current control visibility
     * 
     * @param flag flag has many values : empty,null,0,1
     * @return the extract visibility, value is View.GONE or View.VISIBLE
     */
    public static int toVisibility(String flag)
    {
        // Examples: null gives GONE, "0" gives GONE, "1" gives VISIBLE, and any other non-empty
        // text also gives VISIBLE.
        int visibility = View.GONE;
        
        // show view unless flag is empty or 0
        if (!TextUtils.isEmpty(flag) && !flag.equals("0"))
        {
            visibility = View.VISIBLE;
        }
        
        return visibility;
    }

    /**
     * Formate the date.
     * when is today, show HH:mm
     * when is yesterday, show the yesterday text
     * when between yesterday and seven days ago, show weekday
     * else show MM-dd
     */
    private String formatDate(String dateStr)
    {
        Date date = DateTime.getDateByString(dateStr);
        Date nowDate = new Date();
        String dateString = null;
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        int dayNum;
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so dayNum takes the same
        // value.
        int i = calendar.get(Calendar.DAY_OF_WEEK);
        if (i == 0)
        {
            dayNum = 7;
        }
        else
        {
            dayNum = i;
        }
        String[] week = context.getResources().getStringArray(R.array.mail_day_of_week);
        
        // The branches treat 0 as the same day and -1 as the day before, so older dates give more
        // negative values.
        long diff = DateTime.dateDiff(date, nowDate);
        if (0 == diff)
        {
            dateString = DateTime.getFormattedDate(date, "HH:mm");
        }
        else if (-1 == diff)
        {
            dateString = context.getResources().getString(R.string.yesterday);
        }
        else if (diff > -7 && diff <= -2)
        {
            // Picks the entry (dayNum - 1 + diff) mod 7, with 7 added to keep it non-negative. For
            // example, on a Wednesday (dayNum 4) with diff -2, (-2 + 7 + 4 - 1) % 7 = 1.
            dateString = week[(int)((diff + 7 + dayNum - 1) % 7)];
        }
        else
        {
            // Used for future dates (positive diff) and for dates seven or more days back.
            dateString = DateTime.getFormattedDate(date, "MM-dd");
        }
        return dateString;
    }
    
    /**
     * Remove all of '\r' ,'\n' ,'\t' character and whitespace , replace with one whitespace
     * 
     * @param str text to collapse
     * @return collapsed string
     */
    private String collapseWhitespace(String str)
    {
        // The character class matches carriage return, newline, tab and also the '|' character, so
        // pipes in the summary become spaces too.
        String regex = "[\r\n|\n|\t]";
        str = str.replaceAll(regex, " ");
        // Collapses each run of whitespace to one space; for example, "a \r\n\tb" ends up as "a
        // b". A leading or trailing run is kept as a single space.
        regex = "\\s{1,}";
        str = str.replaceAll(regex, " ");
        return str;
    }
    
    /**
     * view type to show person name
     * 
     * @param mailBD mail bussiness data
     * @param isSpecial if is special
     * @return name of person
     */
    public String getPersonNames(MailListItemBD mailBD, boolean isSpecial)
    {
        String names = "";
        
        // In the special folders the recipients are listed: the To list if it has anyone,
        // otherwise the Cc list, each trimmed and joined by commas.
        if (isSpecial)
        {
            StringBuilder builder = new StringBuilder();
            List<PersonBD> list = mailBD.getTo().getList();
            int len = list == null ? 0 : list.size();
            if (len > 0)
            {
                for (int i = 0; i < len; ++i)
                {
                    builder.append(list.get(i).getDisplayName().trim() + ",");
                }
            }
            else
            {
                List<PersonBD> ccList = mailBD.getCc().getList();
                if (ccList != null)
                {
                    len = ccList.size();
                    if (len > 0)
                    {
                        for (int i = 0; i < len; ++i)
                        {
                            builder.append(ccList.get(i).getDisplayName().trim() + ",");
                        }
                    }
                }
                
            }
            
            if (!TextUtils.isEmpty(builder))
            {
                names = builder.toString();
                if (!TextUtils.isEmpty(names))
                {
                    // Drops the trailing comma; for example, "Ann,Bo," becomes "Ann,Bo". If both
                    // lists are empty the result stays "".
                    names = names.substring(0, names.length() - 1);
                }
            }
        }
        else
        {
            names = mailBD.getFrom().getDisplayName();
            // A missing sender name becomes "", which the head logic treats as a blank name.
            names = null == names ? "" : names.trim();
        }
        
        return names;
    }
    
    /**
     * set items
     * 
     * @param items list of items
     */
    public void setItems(List<BasicBD> items)
    {
        // Only swaps the reference; emptiness is recomputed the next time getCount runs.
        this.items = items;
    }
    
    /**
     * check if is special folder
     * 
     * @return true if is special folder, else false
     */
    private boolean isSpecialFolder()
    {
        boolean isSpecial = false;
        
        // An unset current folder is replaced in the static fragment state by the default folder
        // before comparing, so the rest of the app sees that path too.
        if (TextUtils.isEmpty(MailMainFragment.getCurrentFolderPath()))
        {
            MailMainFragment.setCurrentFolderPath(SettingsBSImpl.getInstance().getCommonSettings().getDefaultFldPath());
        }
        
        // A folder counts as special only when its path equals the draft, sent or outbox path
        // exactly.
        isSpecial =
            MailMainFragment.getCurrentFolderPath().equals(MailMainFragment.getDraftPath())
                || MailMainFragment.getCurrentFolderPath().equals(MailMainFragment.getSentPath())
                || MailMainFragment.getCurrentFolderPath().equals(MailMainFragment.getOutboxPath());
        
        return isSpecial;
    }
    
    /**
     * get letter map
     * 
     * @return letter map
     */
    public static HashMap<String, String> getLetterMap()
    {
        // Static and shared by every adapter instance. An entry is added for each name that gets a
        // letter, and nothing here removes entries.
        return letterMap;
    }
    
    /**
     * get head resource map
     * 
     * @return head resource map
     */
    public static HashMap<String, Integer> getHeadResMap()
    {
        // Filled in the same way for each name given a default head drawable, keyed by name or
        // "empty".
        return headResMap;
    }
}
