/*
 * Filters a contact list by a trimmed keyword. The constructor normalizes the inputs, and
 * searchLocalContact compares the lower-cased keyword, plus its pinyin from PinYinUtil, against
 * each contact's text fields and wraps the hits in a SearchContactBD.
 */
package com.huawei.anyoffice.mail.utils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.SearchContactBD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the local contact list for a keyword.
 */
public class SearchUtils {
    private final String searchKey;

    private final List<ContactBD> contacts;

    public SearchUtils(String searchKey, ArrayList<ContactBD> contacts) {
        this.searchKey = searchKey == null ? "" : searchKey.trim();
        // The list is kept by reference, so later changes by the caller show up in the next
        // search.
        this.contacts = contacts == null ? new ArrayList<ContactBD>() : contacts;
    }

    /**
     * A contact matches when its name, e-mail, pinyin or a phone number contains the keyword,
     * ignoring case. A Chinese keyword also matches by its pinyin, so "张" finds "zhangsan". The
     * result keeps the list order and is marked as a local search (localContact 1).
     */
    public SearchContactBD searchLocalContact() {
        SearchContactBD result = new SearchContactBD();
        result.setSearchKey(searchKey);
        result.setLocalContact(1);
        ArrayList<ContactBD> found = new ArrayList<ContactBD>();
        // An empty or blank keyword yields no contacts rather than all of them.
        if (searchKey.isEmpty()) {
            result.setContactBDList(found);
            return result;
        }
        String key = searchKey.toLowerCase(Locale.US);
        // Before Android 10 the pinyin holds only one letter per Chinese character, so it matches
        // more widely; for a Latin keyword it equals key.
        String pinyinKey = PinYinUtil.getInstance().toPinyin(searchKey).toLowerCase(Locale.US);
        for (ContactBD contact : contacts) {
            if (matches(contact.getName(), key) || matches(contact.getEmail(), key)
                    || matches(contact.getPingyin(), key) || matches(contact.getPingyin(), pinyinKey)
                    || matches(contact.getNumber(), key) || matches(contact.getMobilePhone(), key)
                    || matches(contact.getBusinessPhone(), key) || matches(contact.getHomePhone(), key)) {
                found.add(contact);
            }
        }
        L.infoWithTag("UI_CONTACT", "SearchUtils -> searchLocalContact found " + found.size() + " of " + contacts.size());
        result.setContactBDList(found);
        return result;
    }

    private static boolean matches(String field, String key) {
        // The empty-key test stops an empty pinyin key from matching every non-null field.
        return field != null && !key.isEmpty() && field.toLowerCase(Locale.US).contains(key);
    }
}
