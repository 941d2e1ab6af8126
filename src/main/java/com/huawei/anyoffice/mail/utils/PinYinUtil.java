/*
 * Turns names into Latin keys for sorting and search. toPinyin splits the text into runs of Han
 * and non-Han code points and passes each run to hanRun or otherRun. Both use transliterators held
 * in static fields, which the constructor fills once on Android 10 and later. Before that the
 * fields stay null: hanRun then falls back to a collator lookup that gives one initial per
 * character, and otherRun returns the run unchanged. getInstance hands out one shared instance,
 * but any instance uses the same transliterators.
 */
package com.huawei.anyoffice.mail.utils;

import android.icu.text.Transliterator;
import android.os.Build;

import java.text.Collator;
import java.util.Locale;

/**
 * Makes a Latin sort key of a name: Chinese characters become their pinyin (without tones, in
 * lower case, no blanks between syllables), letters with accents lose them, everything else is
 * kept. "张三 Smith" gives "zhangsan Smith", so the first letter picks the name's A–Z section.
 */
public class PinYinUtil {
    /**
     * Boundary characters for the pinyin initials, in pinyin collation order: a Chinese character
     * takes the initial of the last boundary that does not sort after it. Used only where the
     * transliterator is not available (before Android 10).
     */
    private static final String BOUNDARIES = "阿芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";

    /**
     * Index-matched to BOUNDARIES, so both strings must stay 23 characters long; a boundary found
     * at index 7 yields the letter at index 7, 'h'.
     */
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a half-built object.
     */
    private static volatile PinYinUtil instance;

    private static Transliterator hanToLatin;

    private static Transliterator latinToAscii;

    public static PinYinUtil getInstance() {
        if (null == instance) {
            synchronized (PinYinUtil.class) {
                if (null == instance) {
                    instance = new PinYinUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The transliterators are made once and shared by every instance.
     */
    public PinYinUtil() {
        synchronized (PinYinUtil.class) {
            // The null test makes later constructor calls reuse the existing pair; below Android
            // 10 both stay null and the fallbacks run.
            if (hanToLatin == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                latinToAscii = Transliterator.getInstance("Latin-ASCII");
            }
        }
    }

    /**
     * @return the sort key of text; "" for null
     */
    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() * 3);
        int start = 0;
        int length = text.length();
        // The text is cut into runs of Chinese and of other characters, so that each Chinese run
        // is transliterated as a whole (which picks the reading of a word) and the blanks the
        // transliterator puts between syllables can be dropped without touching the user's own.
        while (start < length) {
            // Code points, not chars, are tested so a Han character outside the basic plane stays
            // whole; the inner loop always advances at least once, since the first code point
            // matches han.
            boolean han = isHan(text.codePointAt(start));
            int end = start;
            while (end < length && isHan(text.codePointAt(end)) == han) {
                end += Character.charCount(text.codePointAt(end));
            }
            String run = text.substring(start, end);
            out.append(han ? hanRun(run) : otherRun(run));
            start = end;
        }
        return out.toString();
    }

    private static boolean isHan(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    private String hanRun(String run) {
        if (hanToLatin != null) {
            synchronized (hanToLatin) {
                // Example: "张三" becomes "zhang san", then "zhangsan"; the US locale keeps
                // lower-casing independent of the device language.
                return hanToLatin.transliterate(run).replace(" ", "").toLowerCase(Locale.US);
            }
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < run.length(); i++) {
            String c = run.substring(i, i + 1);
            int index = -1;
            for (int b = 0; b < BOUNDARIES.length(); b++) {
                // The boundaries ascend, so index ends as the last one not after c; a character
                // before the first boundary keeps index -1 and is copied unchanged.
                if (collator.compare(c, BOUNDARIES.substring(b, b + 1)) >= 0) {
                    index = b;
                }
            }
            initials.append(index < 0 ? c : INITIALS.substring(index, index + 1));
        }
        return initials.toString();
    }

    private String otherRun(String run) {
        if (latinToAscii != null) {
            synchronized (latinToAscii) {
                return latinToAscii.transliterate(run);
            }
        }
        return run;
    }
}
