/*
 * Stand-in for the SDK's watermark: a see-through view that repeats a text slanted over the
 * window, in the configured colour. It takes no touches.
 */
package com.huawei.anyoffice.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;

public class WaterMarkView extends View {

    /**
     * What the watermark shows: its text (the gateway user by default) and colour.
     */
    public static class WatermarkConfig {
        private String text;

        private int textColor = Color.argb(0x30, 0x80, 0x80, 0x80);

        public WatermarkConfig(Activity activity) {
            LoginParam.UserInfo user = LoginAgent.getInstance().getUserInfo();
            text = user == null || user.userName == null ? "" : user.userName;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    private final WatermarkConfig config;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaterMarkView(Context context, WatermarkConfig config) {
        super(context);
        this.config = config;
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = config.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        paint.setColor(config.getTextColor());
        float step = paint.measureText(text) + paint.getTextSize() * 4;
        float lineHeight = paint.getTextSize() * 6;
        int size = Math.max(getWidth(), getHeight()) * 2;
        canvas.save();
        canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
        for (float y = -size / 2f; y < size; y += lineHeight) {
            for (float x = -size / 2f; x < size; x += step) {
                canvas.drawText(text, x, y, paint);
            }
        }
        canvas.restore();
    }
}
