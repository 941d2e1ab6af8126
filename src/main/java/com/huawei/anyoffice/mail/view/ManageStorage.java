/*
 * Ring-shaped progress indicator: a full circle in the background colour, with an arc in the
 * progress colour whose sweep is value as a share of max. Colours and stroke width come from
 * styled attributes. setValue clamps the value and requests a redraw, which can be done from any
 * thread.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.anyoffice.mail.R;

public class ManageStorage extends View {
    private int max;
    private int value;
    private int backgroundColor;
    private int progressColor;

    private float strokeWidth;
    private float halfStrokeWidth;
    private int startAngle = 0;
    private Paint paint;

    public ManageStorage(Context context) {
        this(context, null);
    }

    public ManageStorage(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);
        // Attributes are read by index from the styleable array, and the stroke width falls back
        // to a dimension resource.
        backgroundColor = a.getColor(0, Color.WHITE);
        progressColor = a.getColor(1, Color.GRAY);
        strokeWidth = a.getDimension(4,
                this.getResources().getDimensionPixelSize(R.dimen.round_progress_border_width));
        halfStrokeWidth = strokeWidth * 0.5f;
        a.recycle();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public synchronized int getValue() {
        return value;
    }

    public synchronized void setValue(int value) {
        // Clamped to 0..max: with max 100, 150 becomes 100 and -5 becomes 0. postInvalidate lets
        // this run off the UI thread.
        value = Math.max(0, value);
        this.value = Math.min(max, value);
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int centralX = (int) (getWidth() * 0.5f);
        // The radius is inset by half the stroke so the ring's outer edge meets the view edge:
        // width 200 and stroke 10 give radius 95. The width sets the centre on both axes.
        int radius = (int) (centralX - halfStrokeWidth);

        // draw background
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(centralX, centralX, radius, paint);

        // percent%
        int percent = (int) (getValue() * 100.0f / max);
        if (getValue() > 0) {
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(progressColor);
            RectF oval = new RectF(centralX - radius, centralX - radius,
                    centralX + radius, centralX + radius);
            paint.setStyle(Paint.Style.STROKE);
            // Angle 0 starts the arc at three o'clock, and it runs clockwise.
            canvas.drawArc(oval, startAngle, (int) (percent * 360 / 100.0f), false, paint);
        }
    }

}
