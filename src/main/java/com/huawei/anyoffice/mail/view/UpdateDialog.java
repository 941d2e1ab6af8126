/*
 * An AlertDialog that shows a new version's name and description with two actions, update now or
 * remind later (or exit), and sizes itself from the screen. onCreate sets the layout, finds the
 * views and wires both buttons to one click listener. It then scales the bottom margins of three
 * views by fixed fractions of a base width of 568 and fills the texts from UpdateManager.
 * showVersionDialog shows a dialog unless it is already showing or its Activity is finishing, and
 * then resizes the window to a square half the long screen side minus the status bar. The caller's
 * OnDialogClickListener receives onUpdate or onNextRemind.
 */
package com.huawei.anyoffice.mail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.utils.UpdateManager;

public class UpdateDialog extends AlertDialog {

    /**
     * Receives clicks on the update dialog's buttons.
     */
    public interface OnDialogClickListener {
        public void onUpdate();

        public void onNextRemind();
    }

    /**
     * Reference width for the margin fractions below. Each margin is used only as margin /
     * baseWidth.
     */
    private int baseWidth = 568;

    private int topMargin = 36;

    private int versionMargin = 130;

    private int descriptionMargin = 415;

    private LinearLayout versionInfoLayout;

    private LinearLayout nextRemindLayout;

    private TextView nextRemindView;

    private TextView updateView;

    private TextView findNewVersionView;

    private TextView newVersionNameView;

    private TextView descriptionView;

    private OnDialogClickListener dialogClickListener;

    private DisplayMetrics displayMetrics;

    private String remindFlag = "";

    /**
     * A remindFlag of "1" turns the remind-later button into an exit button. Any other value,
     * including null, keeps the remind label.
     */
    public UpdateDialog(Context context, int theme, String remindFlag) {
        super(context, theme);
        this.remindFlag = remindFlag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run right after setContentView and before adjustLayout and setTexts,
        // which use the views it fills.
        this.setContentView(R.layout.updata);
        findViews();
        adjustLayout();
        setTexts();
    }

    private void adjustLayout() {
        displayMetrics = getContext().getResources().getDisplayMetrics();

        // In portrait, the reference height is the screen height minus the status bar. In
        // landscape, it is the screen width, with no status bar removed.
        float height = displayMetrics.heightPixels
                - getStatusBarHeight(getContext());
        if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
            height = displayMetrics.widthPixels;
        }

        // Example with a height of 1280: 36 / 568 gives 0.0634, and setViewMargin makes the bottom
        // margin (int)(0.5 + 1280 * 0.0634 * 0.5) = 41 pixels.
        float ratio = (float) (topMargin * 1.0 / baseWidth);
        setViewMargin(nextRemindLayout, ratio, height);

        // With the same height of 1280, 130 / 568 of it, halved and rounded, gives 146.
        ratio = (float) (versionMargin * 1.0 / baseWidth);
        setViewMargin(updateView, ratio, height);

        final float tmpH = height;
        final float descriptionRatio = (float) (descriptionMargin * 1.0 / baseWidth);
        // With a height of 1280, 415 / 568 gives a 468-pixel margin. The pre-draw listener reuses
        // tmpH and this ratio for the description.
        setViewMargin(versionInfoLayout, descriptionRatio, height);

        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descriptionView
                .getLayoutParams();

        // The description is 40% of the reference height wide and at most four lines tall. Longer
        // text scrolls through the movement method set below.
        lp.width = (int) (height * 0.4);
        descriptionView.setMaxLines(4);
        ViewTreeObserver observer = descriptionView.getViewTreeObserver();
        // The description's height is known only after measuring, so its margin is recomputed
        // before each draw as the versionInfoLayout margin minus the measured height. For example,
        // 468 minus a 120-pixel text gives 348. The result turns negative when the text is taller
        // than the margin.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                int bottom = (int) (0.5 + (tmpH * descriptionRatio * 0.5))
                                - descriptionView.getMeasuredHeight();
                // a new layout only when the margin changes, or every frame lays out again
                if (lp.bottomMargin != bottom) {
                    lp.setMargins(0, 0, 0, bottom);
                    descriptionView.setLayoutParams(lp);
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });

        // Turning off horizontal scrolling lets the text wrap, so ScrollingMovementMethod scrolls
        // it vertically within the four lines.
        descriptionView.setHorizontallyScrolling(false);
        descriptionView.setMovementMethod(ScrollingMovementMethod
                .getInstance());
    }

    private void findViews() {
        versionInfoLayout = (LinearLayout) findViewById(R.id.ll_versionInfo);

        nextRemindLayout = (LinearLayout) findViewById(R.id.ll_nextRemind);
        nextRemindView = (TextView) findViewById(R.id.tv_nextRemind);
        updateView = (TextView) findViewById(R.id.tv_update);
        findNewVersionView = (TextView) findViewById(R.id.tv_findNewVersion);
        newVersionNameView = (TextView) findViewById(R.id.tv_newVersionName);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        nextRemindView.setOnClickListener(clickListener);
        updateView.setOnClickListener(clickListener);
    }

    public void setViewMargin(View view, float ratio, float height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        // Only the bottom margin is replaced, with half of height * ratio, rounded by adding 0.5
        // before the cast. The view must sit in a RelativeLayout, because its params are cast to
        // RelativeLayout.LayoutParams.
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin,
                (int) (0.5 + height * ratio * 0.5));
        view.setLayoutParams(lp);
    }

    public void setTexts() {

        // Both values are read from the UpdateManager singleton when this runs, so a later change
        // shows only after setTexts is called again.
        String description = UpdateManager.getInstance()
                .getNewVersionDescription();
        String verName = UpdateManager.getInstance().getNewVersionName();
        if ("1".equals(remindFlag)) {
            nextRemindView.setText(R.string.exit);
        } else {
            nextRemindView.setText(R.string.label_remind_next_time);
        }
        findNewVersionView.setText(R.string.label_experience_new_version);
        updateView.setText(R.string.label_update_now);
        newVersionNameView.setText(verName);

        // An empty or null description falls back to a centred default string.
        if (TextUtils.isEmpty(description)) {
            descriptionView.setGravity(Gravity.CENTER);
            descriptionView.setText(R.string.description);
        } else {
            descriptionView.setText(description);
        }
    }

    /**
     * One listener serves both buttons, chosen by view id. Clicks that come before
     * setOnDialogClickListener is called are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_nextRemind: {
                    if (dialogClickListener != null) {
                        dialogClickListener.onNextRemind();
                    }
                    break;
                }

                case R.id.tv_update: {
                    if (dialogClickListener != null) {
                        dialogClickListener.onUpdate();
                    }
                    break;
                }
            }
        }
    };

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        dialogClickListener = listener;
    }

    /**
     * Works on the dialog passed in, which need not be this instance. A null dialog, or one that
     * is already showing, is left alone.
     */
    public void showVersionDialog(UpdateDialog dialog, Context context) {
        L.logWithTag(3, "UI_START", "UpdateDialog -> showVersionDialog start");
        if ((dialog != null) && !dialog.isShowing()) {
            L.logWithTag(3, "UI_START", "UpdateDialog -> showVersionDialog");
            // With an Activity context, the dialog is shown only while the Activity is not
            // finishing. Any other Context shows it directly.
            if (context instanceof Activity) {
                boolean isFinishing = ((Activity) context).isFinishing();
                L.logWithTag(3, "UI_START", "UpdateDialog -> showVersionDialog isFinishing = " + isFinishing);
                if (!isFinishing) {
                    showDialogWindow(dialog, context);
                }
            } else {
                showDialogWindow(dialog, context);
            }
        }
        L.logWithTag(3, "UI_START", "UpdateDialog -> showVersionDialog end");
    }
    
    private void showDialogWindow(UpdateDialog dialog, Context context) {
        // show() comes first. The first show runs onCreate, which fills the shown dialog's
        // displayMetrics.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Uses the longer screen side. On 720 x 1280 with a 50-pixel status bar, size becomes 1230
        // and the window is 615 pixels square.
        int size = dialog.displayMetrics.heightPixels;
        int sizeW = dialog.displayMetrics.widthPixels;
        if (size < sizeW) {
            size = sizeW;
        }

        size -= getStatusBarHeight(context);
        layoutParams.height = (int) (size * 0.5);
        layoutParams.width = layoutParams.height ;
        window.setAttributes(layoutParams);
        }

    /**
     * Reads the internal status_bar_height dimen id by reflection and resolves it in pixels. On
     * the caught reflection errors it logs and returns 0, so callers then subtract nothing for the
     * status bar.
     */
    public static int getStatusBarHeight(Context context) {
        int statusHeight = 0;
        try {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimenInstance = dimenClass.newInstance();
            int dimenId = Integer.parseInt(dimenClass
                    .getField("status_bar_height").get(dimenInstance).toString());
            statusHeight = context.getResources().getDimensionPixelSize(dimenId);
        } catch (ClassNotFoundException e) {
            L.logWithLevel(1, "UpdateDialog -> getStatusBarHeight ClassNotFoundException");
        } catch (InstantiationException e) {
            L.logWithLevel(1, "UpdateD ialog -> getStatusBarHeight InstantiationException");
        } catch (IllegalAccessException e) {
            L.logWithLevel(1, "UpdateD ialog -> getStatusBarHeight IllegalAccessException");
        } catch (NoSuchFieldException e) {
            L.logWithLevel(1, "UpdateD ialog -> getStatusBarHeight NoSuchFieldException");
        }
        return statusHeight;
    }

}
