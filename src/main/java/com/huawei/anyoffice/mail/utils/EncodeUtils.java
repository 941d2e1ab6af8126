package com.huawei.anyoffice.mail.utils;

import android.util.Base64;

import com.huawei.anyoffice.log.L;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes RFC 2047 encoded words ("=?charset?B|Q?text?=") in mail header text.
 */
public class EncodeUtils {
    private static final String TAG = "EncodeDecode";

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    private static volatile EncodeUtils instance;

    public static EncodeUtils getInstance() {
        if (null == instance) {
            synchronized (EncodeUtils.class) {
                if (null == instance) {
                    instance = new EncodeUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Each encoded word is replaced by its decoded text. Blanks between two encoded words are
     * dropped, as RFC 2047 says; a word that cannot be decoded is kept as it was.
     * Example: "=?UTF-8?B?5L2g5aW9?= =?UTF-8?Q?_world?=" gives "你好 world".
     */
    public String decodeMimeHeader(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = ENCODED_WORD.matcher(text);
        int last = 0;
        boolean lastWasEncoded = false;
        while (matcher.find()) {
            String between = text.substring(last, matcher.start());
            if (!(lastWasEncoded && between.trim().isEmpty())) {
                out.append(between);
            }
            String decoded = decodeWord(matcher.group(1), matcher.group(2), matcher.group(3));
            out.append(decoded == null ? matcher.group() : decoded);
            lastWasEncoded = decoded != null;
            last = matcher.end();
        }
        out.append(text.substring(last));
        return out.toString();
    }

    private String decodeWord(String charset, String encoding, String encodedText) {
        // A language suffix ("UTF-8*en") is not part of the charset name.
        int star = charset.indexOf('*');
        String charsetName = star >= 0 ? charset.substring(0, star) : charset;
        try {
            byte[] bytes;
            if ("B".equalsIgnoreCase(encoding)) {
                bytes = Base64.decode(encodedText, Base64.DEFAULT);
            } else {
                bytes = decodeQ(encodedText);
            }
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            L.logWithTag(1, TAG, "EncodeUtils -> decodeMimeHeader cannot decode charset " + charsetName);
            return null;
        }
    }

    private byte[] decodeQ(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '_') {
                bytes.write(' ');
            } else if (c == '=' && i + 2 < length) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return bytes.toByteArray();
    }
}
