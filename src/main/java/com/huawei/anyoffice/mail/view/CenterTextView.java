/*
 * Draws its text centred line by line through its own StaticLayout instead of TextView's normal
 * drawing. Each size change rebuilds that layout from the current text, text size and colour at
 * the new width. onDraw only paints the cached layout, so a change of text or colour without a
 * size change is not shown until the next rebuild.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CenterTextView extends TextView {

    private StaticLayout staticLayout;
    private TextPaint  textPaint;

    public CenterTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CenterTextView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rebuildLayout();
    }

    private void rebuildLayout() {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getCurrentTextColor());
        // The wrap width is the view width; a spacing multiplier of 1 with 0 extra keeps default
        // line spacing, and false omits font padding.
        staticLayout = new StaticLayout(getText(), textPaint, getWidth(),
            Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        staticLayout.draw(canvas);
    }
}
