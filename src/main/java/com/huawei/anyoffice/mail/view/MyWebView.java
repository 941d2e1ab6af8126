/*
 * A WebView that reports itself as a text editor and wraps its input-method connection, so that
 * committed text, deleted surrounding text, delete-key presses and editor actions all set the
 * changed flag. Inside this class the flag is only set to true; reading and clearing it are left
 * to callers through isChanged and setChanged.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

import com.huawei.anyoffice.log.L;

public class MyWebView extends WebView {

    public MyWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean changed = false;

    /**
     * @return the changed
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * @param changed
     *            the changed to set
     */
    public void setChanged(final boolean changed) {
        this.changed = changed;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        L.logTagged("MyWebView", "onCreateInputConnection");
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the parent supplies a connection, a non-mutable wrapper around the parent's
        // connection is returned in its place; null is returned as it is.
        if (connection != null) {
            connection = new WebViewInputConnection(super.onCreateInputConnection(outAttrs), false);
        } else {
            L.logTagged("MyWebView", "return null");
        }
        return connection;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true makes the platform treat this view as a text editor, so the soft keyboard
        // can attach to it.
        return true;
    }

    class WebViewInputConnection extends InputConnectionWrapper {
        public WebViewInputConnection(final InputConnection target, final boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            L.logTagged("MyWebView", "deleteSurroundingText");
            setChanged(true);
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(final KeyEvent event) {
            L.logTagged("MyWebView", "sendKeyEvent");
            // Only the key-down of the delete key marks a change; other keys pass through without
            // setting the flag.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (KeyEvent.KEYCODE_DEL == event.getKeyCode()) {
                    setChanged(true);
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean commitText(final CharSequence text, final int newCursorPosition) {
            L.logTagged("MyWebView", "commitText");
            setChanged(true);
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean performEditorAction(final int editorAction) {
            L.logTagged("MyWebView", "performEditorAction");
            setChanged(true);
            return super.performEditorAction(editorAction);
        }
    }
}
