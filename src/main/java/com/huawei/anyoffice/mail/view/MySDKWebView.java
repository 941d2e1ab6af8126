/*
 * Defers WebView size changes that arrive within 200 ms of the last dispatched one, handing them
 * to a Throttle on the main handler that later calls applyDeferredResize. onSizeChanged always
 * stores the newest size, and dispatchSizeChanged forwards it to the parent class and stamps the
 * time. resizeDeferred marks a throttled dispatch, so the next change arriving within 200 ms after
 * it is dropped.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.Throttle;
import com.huawei.anyoffice.sdk.ui.SDKWebview;

/**
 * 修复webview复原放大/缩小.
 */
public class MySDKWebView extends SDKWebview {

    private boolean resizeDeferred;

    private int viewWidth;

    private int viewHeight;

    private final Throttle sizeThrottle = new Throttle(getClass().getName(), new Runnable() {

        @Override
        public void run() {
            applyDeferredResize();
        }

    }, MailUtil.getMainHandler(), 200, 300);

    /**
     * With -1, the very first size change is never throttled.
     */
    private long lastSizeChangeTime = -1;

    public MySDKWebView(final Context context) {
        super(context);
    }

    public MySDKWebView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MySDKWebView(final Context context, final AttributeSet attributeSet,
            final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    // 200ms内的连续尺寸变化交由节流器延迟处理
    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        viewWidth = w;
        viewHeight = h;

        final boolean throttled = System.currentTimeMillis() - lastSizeChangeTime < 200;
        if (resizeDeferred) {
            resizeDeferred = false;
            if (throttled) {
                return;
            }
        }

        if (throttled) {
            sizeThrottle.trigger();
        } else {
            dispatchSizeChanged(ow, oh);
        }
    }

    private void dispatchSizeChanged(final int w, final int h) {
        super.onSizeChanged(viewWidth, viewHeight, w, h);
        lastSizeChangeTime = System.currentTimeMillis();
    }

    private void applyDeferredResize() {
        resizeDeferred = true;
        // The current width and height are passed as the old-size arguments.
        dispatchSizeChanged(getWidth(), getHeight());
    }
}
