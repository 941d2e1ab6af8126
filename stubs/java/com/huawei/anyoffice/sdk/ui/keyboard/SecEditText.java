/*
 * Stand-in for the SDK's secure-keyboard password field: there is no secure keyboard here, so
 * it holds a plain password EditText and hands its text out as a String.
 */
package com.huawei.anyoffice.sdk.ui.keyboard;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SecEditText extends LinearLayout {

    private final EditText editText;

    public SecEditText(Context context) {
        this(context, null);
    }

    public SecEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setSingleLine(true);
        editText.setBackground(null);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }
}
