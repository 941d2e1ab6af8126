/*
 * Parses a mailto URL into a map of lower-cased header names and rebuilds a query-only URL from
 * that map. parse splits the query on "&" and "=", decoding names and values. It then merges the
 * address part before "?" into the "to" header, and the getters read from the same map.
 */
package com.huawei.anyoffice.mail.utils;

import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MailTo {

    /**
     * mail to header.
     */
    private static final String MAILTO_SCHEME = "mailto:";
    private static final String TO = "to";
    private static final String CC = "cc";
    private static final String BCC = "bcc";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";

    /**
     * Keys are lower-cased header names, and the value is null when a pair had no "=". A repeated
     * header overwrites the earlier one.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * Parse a mailTo link into its headers.
     *
     * @param url String The MailTo url.
     * @throws NullPointerException if url is null
     */
    public static MailTo parse(String url) throws ParseException {

        if (url == null) {
            throw new NullPointerException();
        }

        // Strip the leading "mailto:"
        String schemeSpecificPart = url.substring(MAILTO_SCHEME.length());

        MailTo mailTo = new MailTo();
        int queryStart = schemeSpecificPart.indexOf('?');

        if (!TextUtils.isEmpty(schemeSpecificPart)) {
            String[] headerPairs = ((queryStart >= 0)
                    ? schemeSpecificPart.substring(queryStart + 1) : schemeSpecificPart).split("&");

            for (String headerPair : headerPairs) {
                String[] pair = headerPair.split("=");
                if (pair.length != 0) {
                    String firstStr = "";
                    if (Uri.decode(pair[0]) != null) {
                        // Keys are lower-cased with Locale.US, so "Subject" and "SUBJECT" both
                        // become subject whatever the device locale is.
                        firstStr = Uri.decode(pair[0]).toLowerCase(Locale.US);
                    }
                    mailTo.headers.put(Uri.decode(firstStr),
                            (pair.length > 1) ? Uri.decode(pair[1]) : null);
                }
            }
        }

        int addressEnd = (queryStart >= 0) ? queryStart : schemeSpecificPart.indexOf("&");
        if (addressEnd >= 0) {
            String sToStr = Uri.decode(schemeSpecificPart.substring(0, addressEnd));
            if (sToStr.contains("@")) {

                String ato = mailTo.getTo();

                if (ato == null) {
                    mailTo.headers.put("to", sToStr);
                } else if (!TextUtils.isEmpty(ato)) {
                    // An address equal to the existing to value after trimming is not added twice.
                    if (!sToStr.trim().equals(ato.trim())) {
                        sToStr = sToStr + ", " + ato;
                        mailTo.headers.put("to", sToStr);
                    }
                }
            }
        } else {
            mailTo.headers.put("to", Uri.decode(schemeSpecificPart));
        }

        return mailTo;
    }

    /**
     * Returns the to.
     *
     * @return The to, or null if none.
     */
    public String getTo() {
        return headers.get(TO);
    }

    /**
     * Returns the cc.
     *
     * @return The cc, or null if none.
     */
    public String getCc() {
        return headers.get(CC);
    }

    /**
     * Returns the bcc.
     *
     * @return The bcc, or null if none.
     */
    public String getBcc() {
        return headers.get(BCC);
    }

    /**
     * Returns the subject.
     *
     * @return The subject, or null if none.
     */
    public String getSubject() {
        return headers.get(SUBJECT);
    }

    /**
     * Returns the body.
     *
     * @return The body, or null if none.
     */
    public String getBody() {
        return headers.get(BODY);
    }

    /**
     * Returns the MailTo URL of this MailTo.
     */
    @Override
    public String toString() {
        // The output always starts with "mailto:?" and ends with "&". The address only appears as
        // a to header, in HashMap order.
        StringBuilder sb = new StringBuilder(MAILTO_SCHEME);
        sb.append('?');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append(Uri.encode(header.getKey()));
            sb.append('=');
            sb.append(Uri.encode(header.getValue()));
            sb.append('&');
        }
        return sb.toString();
    }

    /**
     * Private constructor.
     */
    private MailTo() {
    }

}
