/*
 * Holds one recipient's data on a TextView. The owning container writes the address, display name,
 * validity and contact through the setters, and reads the address, name and validity back through
 * the getters. The constructor only fixes the look: single line, centred, 14 sp, and fixed
 * padding.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;

/**
 * One recipient shown as a capsule: the shown text is the display name, and the capsule keeps the
 * address, the contact it came from and whether the address is valid. The caller sets the text
 * and the background that matches the validity.
 */
public class ReadCapsule extends TextView {
    private String contactId = "";

    private String type = "";

    private String emailAddress = "";

    private String displayName = "";

    private boolean valid;

    private ContactBD contact;

    /**
     * @param scene Constant.WRITE_MAIL_SCENE or Constant.READ_MAIL_SCENE; capsules of both
     *            scenes look the same
     */
    public ReadCapsule(Context context, int scene) {
        super(context);
        setSingleLine(true);
        // Long names are cut off at the end with an ellipsis rather than wrapping, since the
        // capsule is one line.
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        // The top and bottom padding is twice the constant, while the left and right padding uses
        // LEFT_RIGHT_PADDING as it is.
        setPadding(Constant.LEFT_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING * 2,
                Constant.LEFT_RIGHT_PADDING, Constant.WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING * 2);
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * A null address is kept as "", since capsules are compared by address.
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress == null ? "" : emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setReadCapsuleContact(ContactBD contact) {
        this.contact = contact;
    }
}
