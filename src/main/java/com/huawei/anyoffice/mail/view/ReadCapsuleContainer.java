/*
 * Builds read-only recipient capsules from a list of people when it is constructed. For each
 * person it derives the shown text and the validity from the address and display name, styles the
 * capsule to match, and adds a click handler that opens that person's contact card through Widget.
 * The wrapping layout comes from BaseCapsuleContainer.
 */
package com.huawei.anyoffice.mail.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.widget.Widget;

import org.json.JSONException;

import java.util.List;

/**
 * The sender or recipients of a mail being read, one capsule each, wrapped over as many rows as
 * needed. The capsules are not edited; a tap on one shows that person's contact card.
 */
public class ReadCapsuleContainer extends BaseCapsuleContainer {

    /**
     * People with neither address nor display name are left out. A capsule shows the display
     * name, else the part of the address before "@", else the whole address; an address without
     * "@" is marked invalid.
     */
    public ReadCapsuleContainer(final Activity activity, List<PersonBD> persons) {
        super(activity);
        // A null list leaves the container empty, with no capsules.
        if (persons == null) {
            return;
        }
        for (final PersonBD person : persons) {
            // A null address is treated as empty, so the indexOf below never sees null.
            String address = person.getAddress() == null ? "" : person.getAddress();
            String displayName = person.getDisplayName();
            if (TextUtils.isEmpty(address) && TextUtils.isEmpty(displayName)) {
                continue;
            }
            ReadCapsule capsule = new ReadCapsule(activity, Constant.READ_MAIL_SCENE);
            capsule.setContactId("");
            capsule.setEmailAddress(address);
            String shown = address;
            int at = address.indexOf('@');
            if (at >= 0) {
                shown = address.substring(0, at);
                capsule.setValid(true);
                capsule.setBackgroundResource(R.drawable.write_mail_validate_capsule_bg);
            } else {
                capsule.setValid(false);
                capsule.setBackgroundResource(R.drawable.write_mail_invalidate_capsule_bg);
            }
            // A display name overrides the shown text but not the validity, which depends only on
            // the address.
            if (!TextUtils.isEmpty(displayName)) {
                shown = displayName;
            }
            capsule.setDisplayName(shown);
            capsule.setText(shown, TextView.BufferType.SPANNABLE);
            capsule.setTextColor(activity.getResources().getColor(R.color.white));
            capsule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A new Widget is built on every tap. A JSONException from building the
                        // card is only logged, and the tap then does nothing visible.
                        new Widget(activity).showCardPopupWindow(person);
                    } catch (JSONException e) {
                        L.logWithLevel(1, "ReadCapsuleContainer -> showCardPopupWindow JSONException happened");
                    }
                }
            });
            addView(capsule);
        }
    }
}
