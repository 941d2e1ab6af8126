/*
 * Lays out mail recipients as a row of capsule views: one ReadCapsule per committed recipient,
 * followed by a single editable WriteCapsule kept as the last child. Typed or picked input becomes
 * a ReadCapsule when the WriteCapsule loses focus, and a new capsule replaces any existing one
 * with the same address. With more than two recipients the row can collapse to the first recipient
 * plus one summary capsule, and it expands again on a click or when a capsule gains focus. The
 * ellipsis flag decides whether addView records capsules in contactCapsules, so it must be set
 * before the views are rebuilt.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WriteCapsuleContainer extends BaseCapsuleContainer {
    private Context context;

    /**
     * Indicator and divider are only set by the custom constructors; the XML constructors leave
     * them null, which is why the write focus handler checks for null.
     */
    private ImageView indicatorImage = null;
    private View dividerView = null;
    /**
     * Null until a WriteCapsule passes through addView; the click and focus handlers and
     * generateReadCapsule use it, so one must be added before they run.
     */
    private WriteCapsule writeCapsule = null;
    private boolean containValid = false;
    /**
     * True while the row is collapsed to the first recipient plus a summary capsule.
     */
    private boolean ellipsis = false;

    /**
     * What setEllipsisContacts last put on screen: the first recipient and the summary while
     * collapsed, or a copy of contactCapsules while expanded.
     */
    private List<ReadCapsule> visibleCapsules = new ArrayList<ReadCapsule>();
    /**
     * Full recipient list in display order. It is filled through addView while not collapsed, and
     * by generateReadCapsule while collapsed, so the summary capsule never enters it.
     */
    private List<ReadCapsule> contactCapsules = new ArrayList<ReadCapsule>();

    private String uid = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public WriteCapsuleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WriteCapsuleContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Makes the divider focusable so the read focus handler can park focus on it while the
     * capsules are rebuilt.
     */
    public WriteCapsuleContainer(Context context, ImageView indicatorImage, View dividerView) {
        super(context);
        this.context = context;
        this.indicatorImage = indicatorImage;
        this.dividerView = dividerView;
        this.dividerView.setFocusable(true);
        this.dividerView.setFocusableInTouchMode(true);

        this.setOnClickListener(writeClickListener);
    }

    /**
     * Creates a read capsule for each given recipient.
     */
    public WriteCapsuleContainer(Context context, ImageView indicatorImage, View dividerView, List<PersonBD> receiptList) {
        this(context, indicatorImage, dividerView);
        if (receiptList != null && receiptList.size() > 0) {
            Iterator<PersonBD> iterator = receiptList.iterator();
            while (iterator.hasNext()) {
                PersonBD person = iterator.next();
                // skip recipients without address and display name
                if (!TextUtils.isEmpty(person.getAddress()) || !TextUtils.isEmpty(person.getDisplayName())) {
                    // Recipients passed in get no contact id; the address decides validity and the
                    // fallback label, and a non-empty display name overrides the label.
                    ReadCapsule readCapsule = new ReadCapsule(this.context, 6);
                    readCapsule.setContactId("");
                    String mailAddress = person.getAddress();
                    readCapsule.setEmailAddress(mailAddress);
                    // For an address "ab@cd" with no display name, the text is "ab"; an address
                    // without '@' is shown whole and marked invalid.
                    String name = mailAddress;
                    if ((person.getAddress()).contains("@")) {
                        int index = mailAddress.indexOf("@");
                        name = mailAddress.substring(0, index);

                        readCapsule.setValid(true);
                        readCapsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
                    } else {
                        readCapsule.setValid(false);
                        readCapsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                    }

                    if (!TextUtils.isEmpty(person.getDisplayName())) {
                        name = person.getDisplayName();
                    }
                    readCapsule.setDisplayName(person.getDisplayName());
                    readCapsule.setText(name, TextView.BufferType.SPANNABLE);
                    readCapsule.setFocusable(true);
                    readCapsule.setFocusableInTouchMode(true);
                    readCapsule.setClickable(true);

                    // Drops an earlier capsule with the same address, so a repeated recipient
                    // appears once, at its latest position.
                    removeDuplicateCapsule(readCapsule);
                    this.addView(readCapsule);
                }
            }
        }
    }

    /**
     * Replaces the shown capsules with the given ones, followed by the write capsule.
     * @param readCapsules
     */
    private void setEllipsisContacts(List<ReadCapsule> readCapsules) {
        L.logTagged("WriteMailCapsuleContainer", "setEllipsisContacts isEllipsis:" + ellipsis);

        // Once expanded, addView refills contactCapsules from the capsules re-added below, so it
        // is cleared first to avoid duplicates; while collapsed it is kept intact.
        if (!ellipsis) {
            contactCapsules.clear();
        }

        this.removeAllViews();
        if (readCapsules != null && readCapsules.size() > 0) {
            Iterator<ReadCapsule> iterator = readCapsules.iterator();
            while (iterator.hasNext()) {
                ReadCapsule capsule = iterator.next();
                this.addView(capsule);
            }
            // The WriteCapsule is re-added last; generateReadCapsule and hasValidReadCapsule rely
            // on it being the final child.
            this.addView(writeCapsule);
        }
    }

    /**
     * ViewGroup.addView(View) goes through addView(View, int) with index -1, so every capsule
     * added by this class passes here. Each ReadCapsule gets the read focus handler and white
     * text, and is recorded in contactCapsules only when not collapsed.
     */
    @Override
    public void addView(View child, int index) {
        if (child instanceof WriteCapsule) {
            L.logTagged("WriteMailCapsuleContainer", "add WriteCapsule");
            writeCapsule = (WriteCapsule) child;
            writeCapsule.setOnFocusChangeListener(writeFocusListener);
        } else if (child instanceof ReadCapsule) {
            ReadCapsule readCapsule = (ReadCapsule) child;
            readCapsule.setOnFocusChangeListener(readFocusListener);
            readCapsule.setTextColor(context.getResources().getColor(R.color.white));

            if (!ellipsis) {
                contactCapsules.add(readCapsule);
            }
        }
        super.addView(child, index);

        // Lets the hosting write screen recompute its layout after each insertion.
        if (context instanceof WriteMailActivity) {
            ((WriteMailActivity) context).initScreenInfo();
        }
    }

    /**
     * Removes at most one capsule, the first with an equal email address, from both the view tree
     * and contactCapsules. Returning right after the removal keeps the iterator from being
     * advanced after the list changed.
     */
    private void removeDuplicateCapsule(ReadCapsule readCapsule) {
        if (contactCapsules != null && contactCapsules.size() > 0) {
            Iterator<ReadCapsule> iterator = contactCapsules.iterator();
            while (iterator.hasNext()) {
                ReadCapsule capsule = iterator.next();
                if (readCapsule.getEmailAddress().equals(capsule.getEmailAddress())) {
                    this.removeView(capsule);
                    contactCapsules.remove(capsule);
                    return;
                }
            }
        }
    }

    // click write layer
    private View.OnClickListener writeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expands first so the editor is shown with the full list, then gives the WriteCapsule
            // focus and forces the soft keyboard.
            L.logTagged("WriteMailCapsuleContainer", "mWriteCapsuleContainerClickListener onClick");
            //展开
            WriteCapsuleContainer.this.releaseContacts(visibleCapsules, contactCapsules);

            // If the editor already has focus and holds text, clearing focus fires its focus-loss
            // handler, which turns the text into a capsule before focus returns.
            if (writeCapsule.isFocused() && writeCapsule.getText().toString().length() > 0) {
                writeCapsule.clearFocus();
                writeCapsule.requestFocus();
            } else {
                writeCapsule.requestFocus();
            }
            // SHOW_FORCED keeps the keyboard visible even though focus came from a click on the
            // container.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(writeCapsule, InputMethodManager.SHOW_FORCED);
        }
    };

    // write focus listener
    private View.OnFocusChangeListener writeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Refreshes the field from the view that changed focus.
            writeCapsule = (WriteCapsule) v;
            if (hasFocus) {
                L.infoWithTag("WriteCapsule", "mWriteOnFocusChangeListener has focus");
                writeCapsule.setPadding(Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING,
                        Constant.WRITE_CAPSULE_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING);
                if (indicatorImage != null) {
                    indicatorImage.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setBackgroundResource(R.drawable.focus_divider_color);
                }
                // On focus the editor is widened and shows the indicator and focused divider; on
                // focus loss its width drops to 0.
                writeCapsule.setWidth(android.view.View.MeasureSpec.getSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                L.infoWithTag("WriteCapsule", "mWriteOnFocusChangeListener lost focus");
                // item click to capsule
                if (writeCapsule.itemClicked == 1) {
                    // A picked suggestion keeps the focused look; generateReadCapsule(false) puts
                    // focus back on the editor for the next recipient.
                    L.infoWithTag("WriteCapsule", "mWriteOnFocusChangeListener mClickItem");
                    if (indicatorImage != null) {
                        indicatorImage.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setBackgroundResource(R.drawable.focus_divider_color);
                    }
                    // Leaving without a picked item restores the default look, and
                    // generateReadCapsule(true) commits the typed text without taking focus back.
                    generateReadCapsule(false);
                } else {
                    L.infoWithTag("WriteCapsule", "mWriteOnFocusChangeListener not mClickItem");
                    if (indicatorImage != null) {
                        indicatorImage.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setBackgroundResource(R.drawable.default_divider_color);
                    }
                    // convert write capsule to read capsule
                    generateReadCapsule(true);
                }
                writeCapsule.setWidth(0);
            }
        }
    };

    // read focus listener
    private View.OnFocusChangeListener readFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The background shows selection and validity; validity also counts an '@' in the
            // address, see isCapsuleValid.
            ReadCapsule capsule = (ReadCapsule) v;
            if (hasFocus) {
                L.infoWithTag("WriteCapsule", "mReadOnFocusChangeListener has focus");
                // set background selected
                if (isCapsuleValid(capsule)) {
                    capsule.setBackgroundResource(R.drawable.write_mail_selected_capsule_bg);
                } else {
                    capsule.setBackgroundResource(R.drawable.write_mail_invalid_selected_capsule_bg);
                }
                // expand collapsed contacts
                if (ellipsis) {
                    // When collapsed, focus moves to the divider before all capsules are removed
                    // and re-added, then goes to the editor so the user can keep typing.
                    dividerView.requestFocus();
                    WriteCapsuleContainer.this.releaseContacts(visibleCapsules, contactCapsules);
                    writeCapsule.requestFocus();
                }

            } else {
                L.infoWithTag("WriteCapsule", "mReadOnFocusChangeListener lost focus");
                if (isCapsuleValid(capsule)) {
                    capsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
                } else {
                    capsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                }
            }
        }
    };

    /**
     * A capsule counts as valid if flagged valid or its address contains '@'. The summary capsule
     * is flagged invalid, so its address alone decides: "@" gives the valid look and "" the
     * invalid one.
     */
    private boolean isCapsuleValid(ReadCapsule readCapsule) {
        return readCapsule.isValid() || readCapsule.getEmailAddress().contains("@");
    }

    /**
     * convert write capsule to read capsule
     */
    private ReadCapsule convertToReadCapsule(WriteCapsule writeCapsule) {
        L.infoWithTag("WriteCapsule", "getReadMailCapsule start");
        ReadCapsule readCapsule = null;
        // Empty text yields null, which generateReadCapsule treats as nothing to commit.
        String typedText = writeCapsule.getText().toString();
        if (typedText.length() > 0) {
            // item click to capsule
            if (writeCapsule.itemClicked == 1) {
                // A picked suggestion takes id, type and email from the contact chosen in the
                // WriteCapsule; itemClicked is reset so the next commit counts as typed.
                readCapsule = new ReadCapsule(context, 5);
                // back to default
                writeCapsule.itemClicked = 0;
                ContactBD contact = writeCapsule.getContact();
                readCapsule.setReadCapsuleContact(contact);
                readCapsule.setContactId(contact.getId());
                readCapsule.setType(contact.getType());

                String email = contact.getEmail();
                // The contact email is valid only with an '@' that is not its first character;
                // "@cd" is marked invalid and the address is not stored.
                if (email.contains("@") && email.indexOf("@") != 0 && email.indexOf("@") < email.length()) {
                    readCapsule.setEmailAddress(email);
                    readCapsule.setValid(true);
                    readCapsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
                } else {
                    readCapsule.setValid(false);
                    readCapsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                }

                String displayName = getContactDisplayName(contact);
                readCapsule.setDisplayName(displayName);
                readCapsule.setText(displayName, TextView.BufferType.SPANNABLE);
                readCapsule.setFocusable(true);
                readCapsule.setFocusableInTouchMode(true);
                readCapsule.setClickable(true);
            } else {


                readCapsule = new ReadCapsule(context, 6);
                readCapsule.setContactId("");
                String displayName;
                // An '@' after the first character makes typed text valid. Lookup order: the main
                // contact list (type "0"), then getLocalOrBufferContact with an error code of "0"
                // (type "-2"), else the local part, so "ab@cd" shows "ab" with type "-3".
                if (typedText.indexOf("@") > 0) {
                    ContactBD contactBD = findContactByEmail(typedText);
                    if (null != contactBD) {
                        displayName = getContactDisplayName(contactBD);
                        readCapsule.setContactId(contactBD.getId());
                        readCapsule.setType("0");
                    } else {
                        // The result's error code is read directly, so this call has to return a
                        // contact object here, not null.
                        contactBD = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", typedText);
                        if (contactBD.getErrorCode().equals("0")) {
                            displayName = getContactDisplayName(contactBD);
                            readCapsule.setContactId(contactBD.getId());
                            readCapsule.setType("-2");
                        } else {
                            // Text like "abc" or "@cd" skips this branch and becomes an invalid
                            // capsule labelled with the raw text.
                            int index = typedText.indexOf("@");
                            displayName = typedText.substring(0, index);
                            readCapsule.setContactId("");
                            readCapsule.setType("-3");
                        }
                    }

                    readCapsule.setValid(true);
                    readCapsule.setEmailAddress(typedText);
                    readCapsule.setDisplayName(displayName);
                    readCapsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
                } else {
                    readCapsule.setValid(false);
                    readCapsule.setEmailAddress(typedText);
                    displayName = typedText;
                    readCapsule.setDisplayName(displayName);
                    readCapsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                }
                readCapsule.setText(displayName, TextView.BufferType.SPANNABLE);
                readCapsule.setFocusable(true);
                readCapsule.setFocusableInTouchMode(true);
                readCapsule.setClickable(true);
            }
            // The editor is emptied only after a capsule was built, so the next recipient starts
            // blank.
            writeCapsule.setText("", TextView.BufferType.SPANNABLE);
        }
        L.infoWithTag("WriteCapsule", "getReadMailCapsule end");
        return readCapsule;
    }

    /**
     * convert write capsule to read capsule
     */
    public void generateReadCapsule(boolean isLast) {
        L.infoWithTag("WriteCapsule", "generateReadMailCapsule isLast = " + isLast);

        // Works on the current WriteCapsule, so one must have been added.
        ReadCapsule readCapsule = convertToReadCapsule(writeCapsule);

        if (readCapsule != null) {
            this.removeDuplicateCapsule(readCapsule);
            // Inserts just before the last child, the WriteCapsule, so new recipients stay ahead
            // of the input field.
            this.addView(readCapsule, this.getChildCount() - 1);
            // While collapsed, addView does not record the capsule, so it is added to the full
            // list here.
            if (ellipsis) {
                contactCapsules.add(readCapsule);
            }
            // focus next capsule
            if (!isLast) {
                // Taking focus back lets the user type another recipient after a suggestion was
                // picked.
                writeCapsule.requestFocus();
            }

            if (context instanceof WriteMailActivity) {
                ((WriteMailActivity) context).initScreenInfo();
            }
        } else {
            // clear write capsule focus
            writeCapsule.clearFocus();
        }
    }

    // true if any read capsule before the write capsule is valid
    public boolean hasValidReadCapsule() {
        int count = this.getChildCount();
        // The last child is skipped as the WriteCapsule, and only capsules on screen are checked;
        // while collapsed the summary is flagged invalid, so the first recipient and any capsule
        // added since decide the result.
        for (int i = 0; i < (count - 1); i++) {
            View myView = this.getChildAt(i);
            if (myView instanceof ReadCapsule) {
                if (((ReadCapsule) myView).isValid()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setContainValid(boolean isValid) {
        this.containValid = isValid;
    }

    // finds a contact in the main contact list by its email
    private ContactBD findContactByEmail(String email) {
        // Linear scan with exact, case-sensitive equality; the first match wins and null means
        // none matched.
        Iterator<ContactBD> iterator = MailMainActivity.getContactList().iterator();
        while (iterator.hasNext()) {
            ContactBD contactBD = iterator.next();
            if (contactBD.getEmail().equals(email)) {
                return contactBD;
            }
        }
        return null;
    }

    private String getContactDisplayName(ContactBD contact) {
        String displayName = "";
        if (!TextUtils.isEmpty(contact.getName())) {
            displayName = contact.getName();
        } else if (!TextUtils.isEmpty(contact.getEmail())) {
            int index = contact.getEmail().indexOf("@");
            if (index >= 0) {
                displayName = contact.getEmail().substring(0, index);
            } else {
                displayName = contact.getEmail();
            }
        } else {
            L.logWithLevel(1, "Email Address is null.");
        }
        return displayName;
    }
    
    /*************************************联系人收起与展开***********************************************************/
    private void ellipsisContacts(List<ReadCapsule> visibleList, List<ReadCapsule> contactList) {

        // Collapses only with three or more recipients; with two or fewer nothing changes and the
        // flag stays as it was.
        L.logTagged("WriteMailCapsuleContainer", "ellipsisContacts oldContacts.size():" + contactList.size());

        if (contactList.size() > 2) {
            visibleList.clear();
            // first contact plus a summary capsule for the others
            visibleList.add(contactList.get(0));

            ReadCapsule readCapsule = new ReadCapsule(context, 6);
            readCapsule.setContactId("");
            // The summary starts with "@" so isCapsuleValid shows the valid background unless a
            // hidden recipient is invalid.
            readCapsule.setEmailAddress("@");
            readCapsule.setValid(false);
            readCapsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);

            // The first invalid recipient after index 0 switches the summary to an empty address
            // and the invalid background; index 0 is skipped because it stays visible with its own
            // colour.
            Iterator<ReadCapsule> iterator = contactList.iterator();
            while (iterator.hasNext()) {
                ReadCapsule element = iterator.next();
                if (element.isValid() == true) {
                    continue;
                } else {
                    if (contactList.indexOf(element) != 0) {
                        readCapsule.setEmailAddress("");
                        readCapsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
                        break;
                    }
                }
            }

            // Counts every hidden recipient: with 5 recipients the text is the localized prefix,
            // 4, then the localized suffix.
            String displayText = getResources().getString(R.string.and_the_other) + (contactList.size() - 1)
                    + getResources().getString(R.string.people);
            readCapsule.setDisplayName(displayText);
            readCapsule.setText(displayText, TextView.BufferType.SPANNABLE);
            readCapsule.setFocusable(true);
            readCapsule.setFocusableInTouchMode(true);
            readCapsule.setClickable(true);
            visibleList.add(readCapsule);
            // Set before the rebuild so the re-added capsules, including the summary, stay out of
            // contactCapsules and the list is not cleared.
            ellipsis = true;

            setEllipsisContacts(visibleList);
        }

    }

    /**
     * expanding page
     */
    private void releaseContacts(List<ReadCapsule> visibleList, List<ReadCapsule> contactList) {

        L.logTagged("WriteMailCapsuleContainer", "isEllipsis:" + ellipsis + ",releaseContacts oldContact.size():" + contactList.size());

        // expand page
        if (ellipsis && contactList.size() > 2) {
            // Shows a copy of the full list; clearing the flag first makes setEllipsisContacts
            // clear contactCapsules and addView refill it in the same order.
            visibleList.clear();
            visibleList.addAll(contactList);
            ellipsis = false;

            setEllipsisContacts(visibleList);
        }
    }

    /******************************************************************************************
     ***************** private method to other class method **********************************
     ******************************************************************************************/
    public void initAppNames() {
        // Collapses the recipient row if it holds more than two recipients.
        ellipsisContacts(visibleCapsules, contactCapsules);
    }

    public void releaseContactList() {
        // Expands the row only if it is collapsed and holds more than two recipients.
        releaseContacts(visibleCapsules, contactCapsules);
    }

    public List<ReadCapsule> getContactCapsuleList() {
        // Returns the list itself, not a copy, so changes by callers alter the state used to
        // collapse and expand.
        return contactCapsules;
    }

    public boolean isEllipsis() {
        return ellipsis;
    }
}
