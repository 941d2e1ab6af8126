/*
 * ScrollView that takes a touch gesture from its children only when its own interception logic
 * wants it and the gesture detector also agrees, so mostly horizontal drags stay with the
 * children; fading edges are turned off in every constructor.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ReadMailScrollView extends ScrollView {

    private MyGestureListener gestureListener;

    private GestureDetector gestureDetector;

    public ReadMailScrollView(Context context) {
        super(context);
        gestureListener = new MyGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        this.setFadingEdgeLength(0);
    }

    public ReadMailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureListener = new MyGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        this.setFadingEdgeLength(0);
    }

    public ReadMailScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureListener = new MyGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        this.setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The superclass is called on every event so its drag tracking stays current, and the
        // detector sees every event too.
        boolean isScrollUpDown = super.onInterceptTouchEvent(ev);
        boolean result2 = gestureDetector.onTouchEvent(ev);
        return (isScrollUpDown && result2) ? true : false;
    }

    /**
     * onDown and onFling return true, leaving those cases to the ScrollView's own result; onScroll
     * returns true when dy is at least dx.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (Math.abs(distanceY) >= Math.abs(distanceX)) ? true : false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

}
