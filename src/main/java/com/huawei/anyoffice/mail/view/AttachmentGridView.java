/*
 * Grid for embedding in a scroll view: it measures its height against a very large AT_MOST limit,
 * so every row is laid out and the grid's height covers all items, leaving scrolling to the
 * parent.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 附件GridView
 * 嵌入到scrollView中，onMeasure以极大的AT_MOST高度测量，使所有元素都能展开显示
 */
public class AttachmentGridView extends GridView
{
    /**
     * 构造方法
     */
    public AttachmentGridView(Context context)
    {
        super(context);
    }
    
    /**
     * 构造方法
     */
    public AttachmentGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * 构造方法
     */
    public AttachmentGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Integer.MAX_VALUE >> 2 fits in the size bits that MeasureSpec keeps beside its two mode
        // bits.
        int expandSpec = MeasureSpec
                .makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
