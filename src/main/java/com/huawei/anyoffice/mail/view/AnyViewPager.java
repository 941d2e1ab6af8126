/*
 * Swallows any exception thrown by ViewPager's own touch handling and logs a fixed message at
 * level 1, so a failing touch is reported as consumed instead of propagating.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.huawei.anyoffice.log.L;

/**
 * @功能描述:定制的ViewPager，触摸处理中抛出的异常被捕获并记录日志
 */
public class AnyViewPager extends ViewPager
{
    /**
     * 构造方法
     * 
     * @param context
     * @param attrs
     */
    public AnyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * 构造方法
     * 
     * @param context
     */
    public AnyViewPager(Context context)
    {
        super(context);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Starts at true so that, when the super call throws, the event still counts as handled.
        boolean onTouchEvent = true;
        try
        {
            onTouchEvent = super.onTouchEvent(event);
        }
        catch (Exception e)
        {
            // Only the fixed text is logged; the exception object itself is not passed on.
            L.logWithLevel(1, "AnyViewPager"
                    + "onTouchEvent Exception");
        }
        
        return onTouchEvent;
    }
    
}
