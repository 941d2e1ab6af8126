package com.huawei.anyoffice.mail.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;

/**
 * Head pictures of contacts and accounts: loads them from their icon path and draws them round,
 * and picks a coloured background for people who have no picture.
 */
public class HeadImageUtil {
    private static final String TAG = "HeadImageUtil";

    private static final String FILE_PREFIX = "file://";

    /** Pixel budget side of a decoded head picture. */
    private static final int HEAD_DECODE_SIZE = 300;

    private static final int[] HEAD_BACKGROUNDS = {
        R.drawable.main_head_bg_one, R.drawable.main_head_bg_two, R.drawable.main_head_bg_three,
        R.drawable.main_head_bg_four, R.drawable.main_head_bg_five, R.drawable.main_head_bg_six,
        R.drawable.main_head_bg_seven, R.drawable.main_head_bg_eight, R.drawable.main_head_bg_nine,
        R.drawable.main_head_bg_ten
    };

    private static volatile HeadImageUtil instance;

    public static HeadImageUtil getInstance() {
        if (null == instance) {
            synchronized (HeadImageUtil.class) {
                if (null == instance) {
                    instance = new HeadImageUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The background for a name without picture. The same name always gets the same one of the
     * ten main_head_bg drawables; a missing name gets the first.
     */
    public int getRandomDrawable(String name) {
        if (TextUtils.isEmpty(name)) {
            return HEAD_BACKGROUNDS[0];
        }
        return HEAD_BACKGROUNDS[(name.hashCode() & Integer.MAX_VALUE) % HEAD_BACKGROUNDS.length];
    }

    /**
     * Same choice as getRandomDrawable, so a person keeps one colour in the list and the detail.
     */
    public int getHeadBackground(String name) {
        return getRandomDrawable(name);
    }

    /**
     * @return the picture at the icon path, round; null when there is none
     */
    public Bitmap loadCircleBitmap(String icon) {
        return toCircleBitmap(decodeIcon(icon));
    }

    /**
     * @return the picture at the icon path as it is; null when there is none
     */
    public Bitmap loadHeadBitmap(String icon) {
        return decodeIcon(icon);
    }

    /**
     * @return the picture at the icon path as it is; null when there is none
     */
    public Bitmap getHeadBitmap(String icon) {
        return decodeIcon(icon);
    }

    /**
     * @return the largest centred circle of the picture, transparent outside; null for null
     */
    public Bitmap toCircleBitmap(Bitmap source) {
        return drawRound(source, -1, 0);
    }

    /**
     * @return the round picture with a white ring, as the head on the contact edit page
     */
    public Bitmap toHeadBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        return drawRound(source, -1, Math.max(2, size / 24));
    }

    /**
     * @return the centred square of the picture with rounded corners and no ring
     */
    public Bitmap toPlainHeadBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        return drawRound(source, size / 8f, 0);
    }

    /**
     * Crops the centred square of source and masks it: a circle when cornerRadius is negative,
     * else a rounded square. A positive ringWidth adds a white ring inside the edge.
     */
    private Bitmap drawRound(Bitmap source, float cornerRadius, int ringWidth) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        if (size <= 0) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF bounds = new RectF(0, 0, size, size);
        if (cornerRadius < 0) {
            canvas.drawOval(bounds, paint);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        if (ringWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(ringWidth);
            ring.setColor(Color.WHITE);
            float inset = ringWidth / 2f;
            canvas.drawOval(new RectF(inset, inset, size - inset, size - inset), ring);
        }
        return output;
    }

    /**
     * The icon is a file path, with or without "file://".
     */
    private Bitmap decodeIcon(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        String path = icon.startsWith(FILE_PREFIX) ? icon.substring(FILE_PREFIX.length()) : icon;
        Bitmap bitmap = BitmapUtil.loadSampledBitmap(path, HEAD_DECODE_SIZE, HEAD_DECODE_SIZE);
        if (bitmap == null) {
            L.infoWithTag(TAG, "HeadImageUtil -> decodeIcon no picture at the icon path");
        }
        return bitmap;
    }
}
