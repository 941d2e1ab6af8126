/*
 * Stand-in for the SDK's base activity: a plain Activity that remembers the activity on top and,
 * when the SDK options ask for it, lays the watermark over its window.
 */
package com.huawei.anyoffice.sdk.ui;

import android.app.Activity;
import android.view.ViewGroup;

import com.huawei.anyoffice.sdk.SDKContext;
import com.huawei.anyoffice.sdk.SDKContextOption;

import java.lang.ref.WeakReference;

public class SDKBaseActivity extends Activity {

    private static final String WATERMARK_TAG = "sdk_watermark";

    private static volatile WeakReference<Activity> topActivity = new WeakReference<Activity>(null);

    private static volatile boolean notStartTimer;

    /**
     * @return the SDK activity last resumed and not yet destroyed, or null
     */
    public static Activity getmTopActivity() {
        return topActivity.get();
    }

    /**
     * Turns the SDK's idle timer off (true) or on; the stand-in only keeps the flag.
     */
    public static void setNotStartTimer(boolean notStart) {
        notStartTimer = notStart;
    }

    @Override
    protected void onResume() {
        super.onResume();
        topActivity = new WeakReference<Activity>(this);
        showWaterMark();
    }

    @Override
    protected void onDestroy() {
        if (topActivity.get() == this) {
            topActivity = new WeakReference<Activity>(null);
        }
        super.onDestroy();
    }

    private void showWaterMark() {
        SDKContextOption option = SDKContext.getInstance().getOption();
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        WaterMarkView shown = (WaterMarkView) decor.findViewWithTag(WATERMARK_TAG);
        boolean wanted = option != null && option.isEnableWaterMark() && option.getWaterMarkConfig() != null;
        if (!wanted) {
            if (shown != null) {
                decor.removeView(shown);
            }
        } else if (shown == null) {
            WaterMarkView view = new WaterMarkView(this, option.getWaterMarkConfig());
            view.setTag(WATERMARK_TAG);
            decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
