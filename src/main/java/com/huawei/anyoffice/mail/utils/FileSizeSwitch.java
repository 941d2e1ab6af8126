package com.huawei.anyoffice.mail.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Turns byte counts into short size texts such as "512B", "1.5KB" or "2.25MB".
 */
public class FileSizeSwitch {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static volatile FileSizeSwitch instance;

    public static FileSizeSwitch getInstance() {
        if (null == instance) {
            synchronized (FileSizeSwitch.class) {
                if (null == instance) {
                    instance = new FileSizeSwitch();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the largest unit that keeps the number at 1 or above. With wholeNumber the value is
     * rounded up to a whole number (1.2KB gives "2KB"); otherwise up to two decimals are kept.
     * Negative sizes count as 0.
     */
    public String formatSize(long size, boolean wholeNumber) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (wholeNumber) {
            return (long) Math.ceil(value) + UNITS[unit];
        }
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + UNITS[unit];
    }
}
