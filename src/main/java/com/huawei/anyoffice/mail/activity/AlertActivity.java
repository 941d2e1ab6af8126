/*
 * Shows a modal prompt whose title, message and up to three button labels come from intent extras.
 * onCreate binds the views, then each init method shows or hides its part, depending on whether
 * its text is blank after trimming. The prompt cannot be closed by a touch outside or the back
 * key, and only the right button acts, by exiting the app through AppUtil. A static flag set on
 * creation lets other code ask, through initScreenInfo, whether the prompt was shown.
 */
package com.huawei.anyoffice.mail.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.utils.AppUtil;

/**
 * 提示界面
 * 
 */

public class AlertActivity extends SuperActivity implements View.OnClickListener {

    private final String logTag = "AlertActivity -> ";

    private LinearLayout titleRootView = null;

    private TextView titleText = null;

    private TextView contentText = null;

    private Button leftButton = null;

    private Button centerButton = null;

    private Button rightButton = null;

    private View leftDivider = null;

    private View rightDivider = null;
    
    /**
     * Static, so it is shared by all instances and readable without a reference. It is assigned
     * only through setAlertVisible, which onCreate calls with true.
     */
    private static boolean visible = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.info("AlertActivity -> oncreate");
        super.onCreate(savedInstanceState);
        // Touches outside the window do not finish the activity.
        this.setFinishOnTouchOutside(false);
        setAlertVisible(true);
        setContentView(R.layout.calendar_button_dialog);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the views are never looked up or filled, so the layout keeps its default
        // content.
        if (bundle != null) {
            String title = bundle.getString("title");
            String content = bundle.getString("content");
            String leftBtnText = bundle.getString("leftButton");
            String rightBtnText = bundle.getString("rightButton");
            String centerBtnText = bundle.getString("centerButton");
            // Must run before bindDialog, which dereferences every view field this assigns.
            showProtocolChangedDialog();
            bindDialog(title, content, leftBtnText, rightBtnText, centerBtnText);
        }
    }

    private void showProtocolChangedDialog() {
        this.titleRootView = (LinearLayout)this.findViewById(R.id.button_title_root_view);
        this.titleText = (TextView)this.findViewById(R.id.calendar_button_dialog_title);
        this.contentText = (TextView)this.findViewById(R.id.dialog_content_text);
        this.leftButton = (Button)this.findViewById(R.id.leftBtn);
        this.centerButton = (Button)this.findViewById(R.id.centerBtn);
        this.rightButton = (Button)this.findViewById(R.id.rightBtn);
        this.leftDivider = this.findViewById(R.id.left_view);
        this.rightDivider = this.findViewById(R.id.right_view);
    }

    private void bindDialog(String title, String content, String leftText, String rightText, String centerText) {
        initHeaderTitle(title);
        initContent(content);
        initLeftText(leftText);
        initRightText(rightText);
        initCenterText(centerText);
    }

    /**
     * The header is hidden first and shown only for a title with non-whitespace text, so null or "
     * " keeps it hidden.
     */
    private void initHeaderTitle(String title) {
        this.titleRootView.setVisibility(View.GONE);
        if (title != null && !TextUtils.isEmpty(title.trim())) {
            this.titleRootView.setVisibility(View.VISIBLE);
            this.titleText.setText(title);
        }
    }

    private void initContent(String content) {
        this.contentText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.contentText.setText(content);
    }

    private void initLeftText(String leftText) {
        // The listener is attached even when the button is hidden next.
        this.leftButton.setOnClickListener(this);
        if (leftText != null && !TextUtils.isEmpty(leftText.trim())) {
            this.leftButton.setText(leftText);
        } else {
            // A blank label removes the button together with its divider.
            this.leftButton.setVisibility(View.GONE);
            this.leftDivider.setVisibility(View.GONE);
        }
    }

    private void initRightText(String rightText) {
        this.rightButton.setOnClickListener(this);
        if (rightText != null && !TextUtils.isEmpty(rightText.trim())) {
            this.rightButton.setText(rightText);
        } else {
            this.rightButton.setVisibility(View.GONE);
            this.rightDivider.setVisibility(View.GONE);
        }
    }

    private void initCenterText(String centerText) {
        this.centerButton.setOnClickListener(this);
        if (centerText != null && !TextUtils.isEmpty(centerText.trim())) {
            this.centerButton.setText(centerText);
        } else {
            // A blank centre label hides the centre button and the right divider.
            this.centerButton.setVisibility(View.GONE);
            this.rightDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the right button has an action; left and centre clicks fall to default and do
        // nothing.
        switch (v.getId()) {

        case R.id.rightBtn:
            AppUtil.getInstance().exitApp(AlertActivity.this);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Returns the static flag that setAlertVisible last stored.
     */
    public static boolean initScreenInfo() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public static void setAlertVisible(boolean visible) {
        AlertActivity.visible = visible;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it cannot close the prompt; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
