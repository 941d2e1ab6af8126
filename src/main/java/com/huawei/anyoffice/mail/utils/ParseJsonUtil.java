/*
 * Holds one process-wide map from string keys to bitmaps; WeakHashMap drops an entry once its key
 * is no longer referenced elsewhere.
 */
package com.huawei.anyoffice.mail.utils;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gets cache picture
 *
 */
public class ParseJsonUtil {
    private static Map<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();

    /**
     * get cache
     * 
     * @return cache
     */
    public static Map<String, Bitmap> getCache() {
        return cache;
    }
}
