/*
 * Orders ContactBD objects by their pinyin sort key, compared in upper case, for sorting contact
 * lists. A null argument is logged and gives -1. A null pinyin counts as empty, and an empty key
 * sorts before a non-empty one. Keys that start with a non-letter sort before keys that start with
 * A-Z, and keys in the same group use String order, so "#1" comes before "ANNA" and "LI" before
 * "ZHANG".
 */
package com.huawei.anyoffice.mail.bs.impl;

import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.ContactBD;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class ContactComparator implements Serializable, Comparator<ContactBD>
{
    private static final long serialVersionUID = -7694960412450275526L;

    @Override
    public int compare(ContactBD arg0, ContactBD arg1)
    {
        if (arg0 == null)
        {
            L.logWithLevel(1, "arg0 is null");
            return -1;
        }
        else if (arg1 == null)
        {
            L.logWithLevel(1, "arg1 is null");
            return -1;
        }

        String side1 = arg0.getPingyin() == null ? "" : arg0.getPingyin().toUpperCase(Locale.US);
        String side2 = arg1.getPingyin() == null ? "" : arg1.getPingyin().toUpperCase(Locale.US);

        // Equal keys return 0 here, so the empty-key branches below only ever see one empty side:
        // an empty side1 gives -1 and an empty side2 gives 1.
        if (side1.equals(side2))
        {
            return 0;
        }
        // 非字母开头的排在字母开头的前面
        else if (!TextUtils.isEmpty(side1))
        {
            if (!TextUtils.isEmpty(side2))
            {
                if (side1.substring(0, 1).toUpperCase(Locale.US).matches("[A-Z]"))
                {
                    if (side2.substring(0, 1).toUpperCase(Locale.US).matches("[A-Z]"))
                    {
                        return side1.compareTo(side2);
                    }
                    else
                    {
                        return 1;
                    }
                }
                else
                {
                    if (side2.substring(0, 1).toUpperCase(Locale.US).matches("[A-Z]"))
                    {
                        return -1;
                    }
                    else
                    {
                        return side1.compareTo(side2);
                    }
                }
            }
            return 1;
        }
        return -1;
    }

}
