/*
 * Stand-in for the SDK's isolated clipboard: when the app goes to the background, text copied
 * in it is taken off the system clipboard and kept here; when it comes back, the text returns.
 */
package com.huawei.anyoffice.sdk.sandbox;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class SDKClipboard {

    private static final SDKClipboard INSTANCE = new SDKClipboard();

    private CharSequence kept;

    public static SDKClipboard getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether text is kept in the isolated clipboard
     */
    public synchronized boolean hasText() {
        return kept != null && kept.length() > 0;
    }

    public synchronized void onPause(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).coerceToText(activity);
            if (text != null && text.length() > 0) {
                kept = text;
                clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        }
    }

    public synchronized void onResume(Activity activity) {
        if (!hasText()) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, kept));
            kept = null;
        }
    }
}
