/*
 * Writes usage and security-audit events to the log through one shared instance. The three
 * interface methods and the contact batching all end in record(), which picks the log tag and
 * flattens category, action, label and details into one line. Contact search results are split
 * into batches so that no single log line lists more than a fixed number of contacts. Each batch
 * carries its own GMT timestamp.
 */
package com.huawei.anyoffice.mail.utils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.ContactBD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Usage analytics. There is no analytics server: each event is written to the log (tag
 * "Tracker", or "SecTracker" for security-audit events) and goes nowhere else.
 */
public class TrackerSendUtil implements ITrackerSend {
    /** Contacts per logged batch of search results. */
    private static final int CONTACT_BATCH_SIZE = 20;

    /**
     * The field is volatile so that the double-checked lock in getInstance() never hands out an
     * instance that is not fully built. The second null check inside the lock keeps two racing
     * callers from creating two instances.
     */
    private static volatile TrackerSendUtil instance;

    public static TrackerSendUtil getInstance() {
        if (null == instance) {
            synchronized (TrackerSendUtil.class) {
                if (null == instance) {
                    instance = new TrackerSendUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendTracker(String category, String action, String label, Map<String, String> details) {
        record("Tracker", category, action, label, details);
    }

    @Override
    public void sendSecTracker(String category, String action, String label, Map<String, String> details) {
        record("SecTracker", category, action, label, details);
    }

    @Override
    public void sendEvent(String category, String action, String label, Map<String, String> details) {
        record("Tracker", category, action, label, details);
    }

    /**
     * Records which contacts a search showed, as security-audit events of at most
     * CONTACT_BATCH_SIZE contacts each; local says whether the local list or the server answered.
     */
    public void sendContactsInBatches(List<ContactBD> contacts, boolean local) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        String label = local ? "local search contact result" : "remote search contact result";
        // Example: 45 contacts give the ranges 0–20, 20–40 and 40–45, so three SecTracker events
        // are logged. The last one lists only 5 contacts.
        for (int start = 0; start < contacts.size(); start += CONTACT_BATCH_SIZE) {
            int end = Math.min(start + CONTACT_BATCH_SIZE, contacts.size());
            StringBuilder shown = new StringBuilder();
            for (ContactBD contact : contacts.subList(start, end)) {
                shown.append("[displayName:").append(contact.getDisplayName()).append(",email:")
                        .append(contact.getEmail()).append("]");
            }
            Map<String, String> details = new HashMap<String, String>();
            details.put("GMTTime", getGmtTime());
            details.put("contacts", shown.toString());
            record("SecTracker", "search contact", "show search result", label, details);
        }
    }

    /**
     * @return the current time in GMT, as "yyyy-MM-dd HH:mm:ss"
     */
    public String getGmtTime() {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // callers. The US locale keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private void record(String tag, String category, String action, String label, Map<String, String> details) {
        // A null details map leaves the details part out entirely. Otherwise the map prints in
        // HashMap's "{key=value, ...}" form, in no fixed key order.
        L.infoWithTag(tag, "category = " + category + " action = " + action + " label = " + label
                + (details == null ? "" : " details = " + details));
    }
}
