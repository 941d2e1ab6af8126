/*
 * An address-entry field that autocompletes contacts from WriteCapsuleAdapter and lives inside a
 * WriteCapsuleContainer, the type it casts its parent to. Picking a suggestion stores the
 * ContactBD and replaces the text with the contact's name or, failing that, the part of the email
 * before the at sign. Filtering starts at two characters, counted on the pinyin form when the
 * shared contactCNSearchEnable flag is "1". The completion hint row becomes a load-more footer
 * that fetches remote contacts on a background thread. The wrapped InputConnection turns Enter
 * into a new read capsule, and turns Backspace on an empty field into focus on the previous
 * sibling.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.mail.utils.ReflectUtils;

public class WriteCapsule extends AutoCompleteTextView {

    private WriteCapsuleAdapter adapter = null;

    private boolean valid = false;

    private ContactBD contact = null;

    /**
     * The field is static, so one setting applies to every capsule. A value of "1" makes
     * enoughToFilter count the pinyin length.
     */
    private static String contactCNSearchEnable = "0";

    public WriteCapsule(Context context, double width) {
        super(context);
        adapter = new WriteCapsuleAdapter(context, this);
        this.setAdapter(adapter);
        // Phones use the full width passed in and other devices use 80% of it, so a width of 500
        // gives 500 or 400.
        if (MailMainActivity.isPhone()) {
            setDropDownWidth((int) (width));
        } else {
            setDropDownWidth((int) (width * 0.8));
        }
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A public flag set to 1 on each pick. This class never sets it back to 0.
                itemClicked = 1;
                // position indexes the adapter's current contact list, so that list must still
                // match what the drop-down shows.
                ContactBD c = (ContactBD) adapter.getContacts().get(position);
                setContact(c);
                String text = "";
                if (!TextUtils.isEmpty(c.getName())) {
                    text = c.getName();
                } else if (!TextUtils.isEmpty(c.getEmail())) {
                    // Without a name, an email that contains an at sign shows only what comes
                    // before the first at sign, and an email without one is shown whole.
                    if (c.getEmail().contains("@")) {
                        text = c.getEmail().substring(0, c.getEmail().indexOf("@"));
                    } else {
                        text = c.getEmail();
                    }
                } else {
                    text = "";
                }
                setText(text, BufferType.SPANNABLE);

                WriteCapsule.this.clearFocus();
                ((WriteCapsuleContainer) WriteCapsule.this.getParent()).clearFocus();
                WriteCapsule.this.requestFocus();
            }
        });
        // 设置下拉框背景色
        this.setDropDownBackgroundResource(R.drawable.dropdown_bg);
        // 设置单行输入
        this.setSingleLine(true);
        // 设置内边距
        this.setPadding(Constant.LEFT_RIGHT_PADDING, Constant.TOP_BOTTOM_PADDING,
                Constant.LEFT_RIGHT_PADDING,
                Constant.TOP_BOTTOM_PADDING);
        // 设置文字大小
        this.setTextSize(14);
        // 设置文字颜色
        this.setTextColor(Color.BLACK);
        // 设置光标显示
        this.setCursorVisible(true);
        // 设置可获取焦点
        this.setFocusable(true);
        // 设置点击时获取焦点
        this.setFocusableInTouchMode(true);
        // 设置背景
        this.setBackgroundResource(0);
        // 设置至少输入几个字符显示下拉框
        this.setThreshold(2);

        this.getPaint().setFakeBoldText(false);
        // Input is capped at 255 characters. setFilters replaces any filters set before.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(255);
        this.setFilters(filters);
        // The size is 160 by 40 density-independent units, scaled to pixels by the screen density.
        // At a density of 2 that is 320 by 80 pixels.
        LinearLayout.LayoutParams capsuleParems = new LinearLayout.LayoutParams(
                (int) (160 * MailMainActivity.getSCREEN_DENSITY()),
                (int) (40 * MailMainActivity.getSCREEN_DENSITY()));
        this.setLayoutParams(capsuleParems);

        MailJNIBridge mailJni = MailJNIBridge
                .getInstance((AnyMailApplication) (context.getApplicationContext()));

        // The load-more footer appears only when the bridge's network flag is 1. Otherwise the
        // hint is empty, and setCompletionHint collapses it to zero height.
        if (mailJni.getNetworkFlag() == 1) {
            this.setCompletionHint(getResources().getString(R.string.mail_reply_loadmore));
        } else {
            this.setCompletionHint("");
        }
    }

    @Override
    public boolean enoughToFilter() {

        // With pinyin search, the threshold is checked against the length of toPinyin's result
        // rather than the typed text. Otherwise the raw text must have at least getThreshold()
        // characters, which is 2 as set in the constructor.
        if ("1".equals(getContactCNSearchEnable())) {

            if (PinYinUtil.getInstance().toPinyin(getText().toString()).length() < getThreshold()) {
                return false;
            }
        } else {
            if (getText().toString().length() < getThreshold()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void showDropDown() {
        try {
            super.showDropDown();
            // The popup is read from the superclass field mPopup by reflection after
            // super.showDropDown has run. A missing or inaccessible field is caught and logged
            // below, leaving the default look.
            ListPopupWindow mPopup = (ListPopupWindow) ReflectUtils.getFieldValue(this, "mPopup");
            // 设置下拉框的位置
            mPopup.setVerticalOffset(Constant.AUTO_COMPLETE_TEXTVIEW_VERTICAL_OFFSET);
            ListView mDropDownList = mPopup.getListView();
            if (mDropDownList != null) {
                mDropDownList.setDivider(getResources().getDrawable(R.drawable.dropdown_divider));
                // 设置下拉框的分割线
                mDropDownList.setDividerHeight(1);
                mDropDownList.setFooterDividersEnabled(true);
                mDropDownList.setPadding(1, 1, 1, 1);
                mDropDownList.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A press colours the touched row. pointToPosition gives the
                                // adapter position, and subtracting the first visible position
                                // gives the child index. A touch that hits no row gives -1, which
                                // the check skips. Returning false lets the list still handle the
                                // click.
                                int firstVisiblePosition = ((ListView) v).getFirstVisiblePosition();
                                int x = (int) event.getX();
                                int y = (int) event.getY();
                                int itemPosition = ((ListView) v).pointToPosition(x, y);
                                if ((itemPosition - firstVisiblePosition) >= 0) {
                                    ((ListView) v).getChildAt(itemPosition
                                            - firstVisiblePosition)
                                            .setBackgroundColor(getResources()
                                                    .getColor(R.color.dropdown_press_color));
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
            }
        } catch (NoSuchFieldException e) {
            L.logWithLevel(1, "WriteCapsuleshowDropDown(): NoSuchFieldException happened ");
        } catch (IllegalArgumentException e) {
            L.logWithLevel(1, "WriteCapsuleshowDropDown(): IllegalArgumentException happened ");
        } catch (IllegalAccessException e) {
            L.logWithLevel(1, "WriteCapsuleshowDropDown(): IllegalAccessException happened ");
        }
    }

    @Override
    public void setCompletionHint(CharSequence completionHint) {
        try {
            // A failure in the superclass call is logged, and the hint view is styled anyway.
            super.setCompletionHint(completionHint);
        } catch (Exception e) {
            L.logWithLevel(1, "WriteCapsule super.setCompletionHint(): Exception happened ");
        }
        try {
            final TextView hintView = (TextView) ReflectUtils.getFieldValue(this, "mHintView");
            if (hintView != null) {

                // An empty hint collapses the footer row to height 0. Any other text gives it the
                // fixed hint height.
                if ("".equals(completionHint)) {
                    hintView.setHeight(0);
                } else {
                    hintView.setHeight(Constant.AUTO_COMPLETE_TEXTVIEW_HINT_VIEW_HEIGHT);
                }
                hintView.setGravity(Gravity.CENTER);
                hintView.setTextColor(Color.rgb(66, 152, 253));
                hintView.setBackgroundResource(R.drawable.more_hint_selector);
                hintView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap switches the footer to a loading label. The next page is then
                        // fetched off the UI thread using the adapter's current and typed
                        // constraints.
                        if (!"".equals(hintView.getText().toString())) {
                            hintView.setText(getResources().getString(R.string.foot_loading));
                            new Thread() {
                                @Override
                                public void run() {
                                    adapter.getRemoteContactList(adapter.getCurrentConstraint(), adapter.getSourceConstraint());
                                }
                            }.start();
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            L.logWithLevel(1, "WriteCapsulesetCompletionHint(): Exception happened ");
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public ContactBD getContact() {
        return contact;
    }

    public void setContact(ContactBD contact) {
        this.contact = contact;
    }

    public static String getContactCNSearchEnable() {
        return contactCNSearchEnable;
    }

    public static void setContactCNSearchEnable(String contactCNSearchEnable) {
        WriteCapsule.contactCNSearchEnable = contactCNSearchEnable;
    }

    public int itemClicked = 0;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        L.infoWithTag("WriteCapsule", "onCreateInputConnection target = " + conn);
        if (conn != null) {
            // The wrapper, marked not mutable, intercepts key events, deletions and editor actions
            // from the soft keyboard. A null connection from the superclass is returned unchanged.
            conn = new CapsuleInputConnection(super.onCreateInputConnection(outAttrs), false);
        } else {
            L.infoWithTag("WriteCapsule", "return null");
        }
        return conn;
    }

    private class CapsuleInputConnection extends InputConnectionWrapper {

        public CapsuleInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            // On an empty field, one space is reported as the text before the cursor instead of
            // nothing, so a keyboard reading it sees text to delete.
            if (WriteCapsule.this.getText().length() == 0) {
                return " ";
            }
            return super.getTextBeforeCursor(length, flags);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            L.infoWithTag("WriteCapsule", "sendKeyEvent:" + event.getKeyCode());
            WriteCapsuleContainer parent = (WriteCapsuleContainer) WriteCapsule.this.getParent();
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                L.infoWithTag("WriteCapsule", "KEYCODE_ENTER");
                // Enter turns the typed text into a read capsule only when there is text and this
                // field has focus. Otherwise the key goes to the default handling.
                if ((WriteCapsule.this.getText().length() > 0) && (WriteCapsule.this.isFocused())) {
                    parent.generateReadCapsule(false);
                    return true;
                }

            } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_DEL == event.getKeyCode())) {
                L.infoWithTag("WriteCapsule", "KEYCODE_DEL");
                int parentChildCount = parent.getChildCount();
                int currentTxtLen = WriteCapsule.this.getText().length();
                L.infoWithTag("WriteCapsule", "CapsuleInputConnection -> sendKeyEvent currentTxtLen = " + currentTxtLen + " parentChildCount = " + parentChildCount);
                // Backspace on an empty, focused field moves focus to the second-to-last child of
                // the container. That child is the previous capsule when this field is the
                // container's last child, and at least two children are needed.
                if ((WriteCapsule.this.isFocused()) && (currentTxtLen == 0) && (parentChildCount > 1)) {
                    parent.getChildAt(parentChildCount - 2).requestFocus();
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            L.infoWithTag("WriteCapsule", "deleteSurroundingText beforeLength = " + beforeLength + " afterLength = " + afterLength);
            // A one-character delete before the cursor is replayed as a KEYCODE_DEL down and up,
            // so it takes the empty-field path in sendKeyEvent. The up event is sent only if the
            // down event returned true.
            if ((beforeLength == 1) && (afterLength == 0)) {
                L.infoWithTag("WriteCapsule", "backspace");
                return sendKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            L.infoWithTag("WriteCapsule", "performEditorAction");
            // Any editor action, such as Done or Next, is turned into an Enter press, so it
            // creates a read capsule just as the Enter key does. The up event follows only if the
            // down event returned true.
            return sendKeyEvent(new KeyEvent(
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_ENTER));
        }
    }

}
