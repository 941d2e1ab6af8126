/*
 * A two-state switch drawn from three bitmaps: an on background, an off background and a handle
 * that slides across them. onTouch records the finger position and decides the new state, and
 * onDraw paints from that state: while touching, the background and handle follow currentX, and
 * otherwise they follow checked. A tap shorter than 500 ms toggles, while a longer press settles
 * on the side where the finger is lifted. The OnChangedListener hears each change made by touch,
 * whereas setState changes checked and redraws without calling it.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.anyoffice.mail.R;

public class SlidButton extends View implements View.OnTouchListener {

    private Bitmap switchOnBitmap;

    private Bitmap switchOffBitmap;

    private Bitmap handleBitmap;

    /**
     * Handle positions at rest: offRect sits at the left edge and onRect sits flush with the right
     * edge of the off background.
     */
    private Rect onRect, offRect;

    public boolean checked = false;

    private boolean touching = false;

    private float downX;

    private float currentX;

    private long downTime;

    private long upTime;

    private OnChangedListener onChangedListener;

    private boolean hasListener = false;

    public SlidButton(Context context) {
        super(context);
        initBitmaps();
    }

    public SlidButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public void initBitmaps() {
        switchOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchon_bg);
        switchOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchoff_bg);
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_handle);
        offRect = new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
        // For example, with a 100-pixel background and a 40-pixel handle, onRect.left is 60.
        onRect = new Rect(switchOffBitmap.getWidth() - handleBitmap.getWidth(), 0,
                switchOffBitmap.getWidth(), handleBitmap.getHeight());
        this.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        float x = 0;

        // The background switches at the midpoint: with a 100-pixel background, a currentX of 49
        // shows off and 50 shows on.
        if (currentX < (switchOnBitmap.getWidth() / 2.0f)) {
            canvas.drawBitmap(switchOffBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(switchOnBitmap, matrix, paint);
        }

        if (touching) {
            if (currentX >= switchOnBitmap.getWidth()) {
                x = (switchOnBitmap.getWidth() - (handleBitmap.getWidth() / 2.0f));
            } else {
                // The handle is centred under the finger. Past the right edge it is held at the
                // width minus half a handle, which the clamp below pulls back further.
                x = currentX - (handleBitmap.getWidth() / 2.0f);
            }
        } else {
            if (checked) {
                x = onRect.left;
                canvas.drawBitmap(switchOnBitmap, matrix, paint);
            } else {
                x = offRect.left;
                canvas.drawBitmap(switchOffBitmap, matrix, paint);
            }
        }

        // Keeps the handle fully inside the background: with a 100-pixel background and a 40-pixel
        // handle, x ends up between 0 and 60.
        if (x < 0) {
            x = 0;
        } else if (x > switchOnBitmap.getWidth() - handleBitmap.getWidth()) {
            x = switchOnBitmap.getWidth() - handleBitmap.getWidth();
        }

        canvas.drawBitmap(handleBitmap, x, 0, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                // downTime is updated before this check, so even a press that lands below the
                // bitmap and is not taken resets the tap timer.
                if (event.getY() > switchOnBitmap.getHeight()) {
                    return false;
                }
                touching = true;
                downX = event.getX();
                currentX = downX;
                break;

            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                upTime = System.currentTimeMillis();
                // The time is measured from the last ACTION_DOWN. A release under 500 ms toggles
                // wherever the finger is and notifies the listener when one is set.
                if (upTime - downTime < 500) {
                    checked = !checked;
                    if (hasListener) {
                        onChangedListener.onChanged(checked);
                    }
                    touching = false;
                } else {
                    touching = false;
                    boolean lastChecked = checked;
                    // On a long press, the state follows the lift position, and the listener hears
                    // only a real change. With a 100-pixel background, lifting at an x of 50 or
                    // more means on.
                    if (event.getX() >= (switchOnBitmap.getWidth() / 2.0f)) {
                        checked = true;
                    } else {
                        checked = false;
                    }

                    if (hasListener && lastChecked != checked) {
                        onChangedListener.onChanged(checked);
                    }
                }
                break;
        }
        // The view redraws after every action that reaches here, so the handle tracks ACTION_MOVE.
        this.invalidate(); 
        return true;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        hasListener = true;
        this.onChangedListener = listener;
    }

    public void setState(boolean checked) {
        this.checked = checked;
        this.invalidate();
    }

    public interface OnChangedListener {
        public void onChanged(boolean checkState);
    }
}
