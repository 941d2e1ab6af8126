/*
 * Draws one row of seven weekday labels, Sunday first, each centred in an equal-width column. The
 * inner Surface holds all sizing and paint state. onMeasure records the measured size into it, and
 * onLayout recomputes the text height, column width and paint from that size when the layout
 * changed. onDraw then reads those values, so it depends on layout having run at least once,
 * because the paint is only created there. Saturday and Sunday are drawn in gray and every other
 * day in black.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.anyoffice.mail.R;

public class CalendarWeekView extends View {

    /**
     * Shared measurement and paint state, created once by either constructor.
     */
    private Surface surface;

    public CalendarWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public CalendarWeekView(Context context) {
        super(context);
        initSurface();
    }

    private void initSurface() {
        surface = new Surface();
        setBackgroundColor(surface.backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        surface.width = MeasureSpec.getSize(widthMeasureSpec);
        surface.height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            surface.layout();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // textY is already 0.91 of the height (1.3 × 0.7), so the baseline lands at about 0.68 of
        // it: a 100 px height gives textY 91 and y 68.25.
        final float y = surface.textY * 3.0f / 4.0f;

        for (int i = 0; i < surface.weekDays.length; i++) {
            // Column start plus half the leftover width centres the label: with dayWidth 100 and a
            // label 40 wide, day 2 starts at 200 + 30 = 230.
            float textX = surface.dayWidth * i
                + (surface.dayWidth - surface.paint.measureText(surface.weekDays[i])) / 2;

            // Weekends are found by comparing the label with the localized Saturday and Sunday
            // strings, so the check follows the same resources that built the labels.
            if (getResources().getString(R.string.sunday).equals(surface.weekDays[i]) || getResources()
                .getString(R.string.saturday)
                .equals(surface.weekDays[i])) {
                Paint paint = surface.paint;
                paint.setColor(Color.GRAY);
                canvas.drawText(surface.weekDays[i], textX, y, surface.paint);
            } else {
                Paint paint = surface.paint;
                paint.setColor(Color.BLACK);
                canvas.drawText(surface.weekDays[i], textX, y, surface.paint);
            }
        }

        super.onDraw(canvas);
    }

    private class Surface {

        public int width;
        public int height;
        public int backgroundColor = Color.parseColor("#f7f7f7");
        public float textY;
        private Paint paint;
        public float dayWidth;
        private int textColor = Color.BLACK;
        /**
         * Array order is column order, with index 0 drawn leftmost; the strings are read from
         * resources when Surface is constructed.
         */
        public String[] weekDays = {getResources().getString(R.string.sunday),
                getResources().getString(R.string.monday), getResources().getString(R.string.tuesday),
                getResources().getString(R.string.wednesday), getResources().getString(R.string.thursday),
                getResources().getString(R.string.friday), getResources().getString(R.string.saturday)};

        public void layout() {
            textY = (float) ((height + height * 0.3f) * 0.7);
            // One seventh of the width per day: a 700 px view gives 100 px columns.
            dayWidth = width / 7F;
            // A new paint is made on each layout; onDraw overwrites its colour for every label
            // anyway.
            paint = new Paint();
            paint.setColor(textColor);
            paint.setAntiAlias(true);
            float textSize = getResources().getDimension(R.dimen.calendar_date_text_size) * 0.7f;
            paint.setTextSize(textSize);
        }
    }
}
