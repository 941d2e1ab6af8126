/*
 * A LinearLayout that takes a touch gesture away from its children once the finger has moved more
 * than 20 pixels vertically from where it went down. Smaller moves and all other actions stay with
 * the children.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ViewPagerLayout extends LinearLayout {
    private float moveY;

    private float downY;

    public ViewPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                this.moveY = event.getY();
                final float distance = moveY - downY;
                // Example: after a down at a y of 100, a move to 121 or 79 intercepts, but a move
                // to 115 does not.
                if (distance < -20 || distance > 20) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                this.downY = event.getY();
                break;
            default:
                break;
        }
        return false;
    }

}
