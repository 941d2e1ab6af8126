/*
 * Arranges its visible children in rows, like wrapped text: each child keeps its natural size and
 * is placed left to right with a fixed gap, moving to a new row when it would pass the right edge.
 * onMeasure measures every child, counts the row wraps and takes the tallest child plus spacing as
 * one shared row height, stored in lineHeight. onLayout reuses that stored value to step each row
 * down, so it relies on the framework measuring before layout. Children that are GONE take no
 * space.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.Constant;

/**
 * 泡泡、容器/自定义ViewGroup类
 */
public class BaseCapsuleContainer extends ViewGroup
{
    /**
     * Row height from the last onMeasure (tallest visible child plus DEFAULT_VERTICAL_SPACING); it
     * stays 0 until a measure pass runs.
     */
    private int lineHeight;
    
    /**
     * 构造方法
     * 
     * @param context
     */
    public BaseCapsuleContainer(Context context)
    {
        super(context);
    }
    
    /**
     * 构造方法
     */
    public BaseCapsuleContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * 构造方法
     */
    public BaseCapsuleContainer(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * 布局
     * 
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int count = getChildCount();
        
        // Width of this view; children are positioned relative to its own left edge.
        int width = r - l;
        
        // Each row starts after the left padding, one spacing gap and 3 dp (3 × screen density in
        // px); e.g. padding 10, spacing 8 and density 2 give x = 24. onMeasure computes the same
        // start.
        int left = getPaddingLeft()
                + Constant.DEFAULT_VERTICAL_SPACING
                + (int) (3.0f * MailMainActivity
                        .getSCREEN_DENSITY());
        int top = getPaddingTop() + Constant.DEFAULT_VERTICAL_INITSPACING;
        
        // 循环各个子View(泡泡信息)进行布局
        for (int i = 0; i < count; i++)
        {
            View chlidView = getChildAt(i);
            if (chlidView.getVisibility() != GONE)
            {
                int childw = chlidView.getMeasuredWidth();
                int childh = chlidView.getMeasuredHeight();
                
                // A child that does not fit in the rest of the row goes to the start of the next
                // row.
                if (left + childw > width)
                {
                    // 放不下时换行：回到行首，下移一行
                    left = getPaddingLeft()
                            + Constant.DEFAULT_VERTICAL_SPACING
                            + (int) (3.0f * MailMainActivity
                                    .getSCREEN_DENSITY());
                    top += lineHeight;
                }
                
                // Every child's top is aligned with its row's top; shorter children leave space
                // below them.
                chlidView.layout(left, top, left + childw, top + childh);
                // The horizontal gap between children reuses the vertical spacing constant.
                left += childw + Constant.DEFAULT_VERTICAL_SPACING;
            }
        }
    }
    
    /**
     * 测量
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 有效宽度
        int lineWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        // Height available inside the padding: it is the cap in AT_MOST mode and the result in
        // EXACTLY mode.
        int lineHeightMax = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft()
                + Constant.DEFAULT_VERTICAL_SPACING
                + (int) (3.0f * MailMainActivity
                        .getSCREEN_DENSITY());
        int top = getPaddingTop() + Constant.DEFAULT_VERTICAL_INITSPACING;
        // 测量child
        View childView;
        // 行高
        int rowMaxHeight = 0;
        int wraps = 0;
        int count = getChildCount();
        
        // 循环各个子View(泡泡信息)，测量大小和位置
        for (int i = 0; i < count; i++)
        {
            childView = getChildAt(i);
            if (childView.getVisibility() != GONE)
            {
                // 不限制大小测量子View
                childView.measure(
                        MeasureSpec.makeMeasureSpec(
                                LayoutParams.WRAP_CONTENT,
                                MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(
                                LayoutParams.WRAP_CONTENT,
                                MeasureSpec.UNSPECIFIED));
                
                // 得到行高
                rowMaxHeight = Math
                        .max(rowMaxHeight, childView.getMeasuredHeight()
                                + Constant.DEFAULT_VERTICAL_SPACING);
                
                int childWidth = childView.getMeasuredWidth();
                // 有效行宽(即减去两边的边距 )
                int partWidth = lineWidth - getPaddingLeft()
                        - getPaddingRight()
                        - (Constant.DEFAULT_HORIZONTAL_SPACING << 1);
                
                // 过宽时按有效行宽重新测量子view
                if (childWidth > partWidth)
                {
                    // Remeasures exactly at partWidth so the child fits in one row; its height
                    // stays unbounded.
                    childView.measure(
                            MeasureSpec.makeMeasureSpec(partWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    LayoutParams.WRAP_CONTENT,
                                    MeasureSpec.UNSPECIFIED));
                    childWidth = partWidth;
                }
                
                if (left + childWidth > lineWidth)
                {
                    left = getPaddingLeft()
                            + Constant.DEFAULT_VERTICAL_SPACING
                            + (int) (3.0f * MailMainActivity
                                    .getSCREEN_DENSITY());
                    // Counts the wrap; the shared row height is added once the tallest child is known.
                    wraps++;
                }
                
                left += childWidth + Constant.DEFAULT_VERTICAL_SPACING;
            }
        }
        
        lineHeight = rowMaxHeight;
        // E.g. 2 wraps with a row height of 40 add 80; with paddingTop 0 and INITSPACING 6, the
        // height below becomes 6 + 80 + 40 = 126.
        top += wraps * rowMaxHeight;
        
        // 自身高度
        int selfHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec);
        int selfHeight = top + rowMaxHeight;
        // 得出相对应的高度值
        if (selfHeightMeasureSpec == MeasureSpec.UNSPECIFIED)
        {
            selfHeight = top + rowMaxHeight;
        }
        else if (selfHeightMeasureSpec == MeasureSpec.AT_MOST)
        {
            if (top + rowMaxHeight < lineHeightMax)
            {
                selfHeight = top + rowMaxHeight;
            }
            else
            {
                selfHeight = lineHeightMax;
            }
        }
        else
        {
            // EXACTLY mode, and any other mode, takes the full height inside the padding.
            selfHeight = lineHeightMax;
        }
        
        // The width reported is the spec size minus horizontal padding.
        setMeasuredDimension(lineWidth, selfHeight);
    }
    
}
