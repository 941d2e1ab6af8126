/*
 * Draws a month as a 6-row, 7-column panel starting on Sunday, with tap selection, day stepping,
 * week labels and dots for days listed in pointList. computeDayGrid fills 42 day numbers for
 * curDate (the previous-month tail, the month, then the next-month head) and records the boundary
 * indices and the first and last cell dates. A cell's full date is rebuilt by setting the shared
 * calendar field to curDate, moving it one month for outside cells and setting the day number, so
 * each method resets that calendar before use. onMeasure and onLayout size the cells, onDraw
 * recomputes the grid and paints, and onTouch turns a short tap into a selection passed to the
 * listener.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.bd.CalendarDisplay;
import com.huawei.anyoffice.mail.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 
 * @功能描述: 日历控件
 */
public class CalendarDateView extends View implements View.OnTouchListener
{
    /**
     * 判断两个时间是否为同一天的误差范围(半天)
     */
    private static long halfDayMillis = 12 * 60 * 60 * 1000;
    
    /**
     * 当前页面显示的月份
     */
    private Date curDate;
    
    /**
     * 当前日期
     */
    private Date today;
    
    /**
     * 选中的日期,选中默认是当前日期
     */
    private Date selectedStartDate, selectedEndDate;
    
    /**
     * 点击所在的日期
     */
    private Date downDate;
    
    /**
     * 面板第一格的日期
     */
    private Date firstCellDate;
    
    /**
     * 面板最后一格的日期
     */
    private Date lastCellDate;
    
    /**
     * 按下手指的X坐标
     */
    private float downX;
    
    /**
     * 按下手指的Y坐标
     */
    private float downY;
    
    /**
     * 点击所在日期的下标
     */
    private int downIndex;
    
    /**
     * 初始化时今天的下标
     */
    private int initialIndex;
    
    /**
     * 当天下标
     */
    private int todayIndex;
    
    /**
     * 本月第1天在面板上的下标
     */
    private int firstDayIndex;
    
    /**
     * 面板上本月第一天之前属于上个月的格数
     */
    private int leadingBlankCount;
    
    /**
     * 是否可以移动
     */
    private boolean canMove;
    
    /**
     * 将要显示的日期的集合
     */
    private int[] dayNumbers = new int[42];
    
    /**
     * 星期名称
     */
    private String[] weekdayNames = new String[] {
            getResources().getString(R.string.sunday),
            getResources().getString(R.string.monday),
            getResources().getString(R.string.tuesday),
            getResources().getString(R.string.wednesday),
            getResources().getString(R.string.thursday),
            getResources().getString(R.string.friday),
            getResources().getString(R.string.saturday) };
    
    /**
     * 创建一个可对时间操作的日历类
     */
    private Calendar calendar;
    
    /**
     * 绘制
     */
    private Surface surface;
    
    /**
     * 点击日历到指定日期的接口
     */
    private OnItemClickListener itemClickListener = new OnItemClickListenerImplementation();
    
    /**
     * 每个月结束日下标
     */
    private int curEndIndex;
    
    /**
     * 点击选中日期默认用本周来显示
     */
    private boolean isWeek = false;
    
    /**
     * 有日程的日期集合(yyyy-MM-dd)
     */
    private List<String> pointList = new ArrayList<String>();
    
    /**
     * 点击选中日期处理接口
     */
    public static interface OnItemClickListener
    {
        /**
         * Called from onTouch after both selected dates have been set to the tapped day, which is
         * passed as the argument.
         */
        void onItemClick(Date date);
    }
    
    /**
     * 默认的空实现
     */
    private static class OnItemClickListenerImplementation implements
            OnItemClickListener
    {
        /**
         * @see com.huawei.anyoffice.mail.view.CalendarDateView.OnItemClickListener#onItemClick(java.util.Date)
         * @param date
         */
        @Override
        public void onItemClick(Date date)
        {
            
        }
    }
    
    /**
     * 设置选中的日期
     * 
     * @param date 日期
     */
    public void setSelectedStartDate(Date date)
    {
        // Start and end get separate copies of one day, so a single-day range is selected and
        // later changes to the caller's Date do not reach the view.
        this.selectedStartDate = (Date) date.clone();
        this.selectedEndDate = (Date) date.clone();
    }
    
    /**
     * @return curDate 当前显示的月份
     */
    public Date getCurDate()
    {
        // Returns a copy, so callers cannot move the displayed month by mutating it.
        return (Date) this.curDate.clone();
    }
    
    /**
     * @param curDate 当前显示的月份
     */
    public void setCurDate(Date curDate)
    {
        this.curDate = (Date) curDate.clone();
    }
    
    /**
     * @return downDate 点击所在的日期
     */
    public Date getDownDate()
    {
        return (Date) this.downDate.clone();
    }
    
    /**
     * 设置当前显示的月份和选中的日期
     * 
     * @param downDate 日期
     */
    public void setDownDate(Date downDate)
    {
        // The panel indices are refreshed only by the next computeDayGrid, which onDraw runs.
        this.curDate = (Date) downDate.clone();
        this.selectedStartDate = (Date) downDate.clone();
        this.selectedEndDate = (Date) downDate.clone();
    }
    
    /**
     * @构造函数
     * @param context
     * @param today
     */
    public CalendarDateView(Context context, Date today)
    {
        super(context);
        // Field initialisers such as weekdayNames run right after super(context), so they can
        // already read resources.
        init(today);
    }
    
    /**
     * 获取当前日期对用的下标
     * 
     * @return selectedStartDate 返回时间下标
     */
    public int getDownIndex()
    {
        // Recomputes the index from the selected start date on each call, overwriting downIndex.
        // It uses the grid from the last computeDayGrid and falls back to the month's first-day
        // cell when the date is not on the panel.
        downIndex = indexOfDate(selectedStartDate);
        return downIndex;
    }
    
    /**
     * @param downIndex 返回时间下标
     */
    public void setDownIndex(int downIndex)
    {
        this.downIndex = downIndex;
    }
    
    /**
     * @功能描述: 点击选中日期默认用本周来显示
     */
    public void setIsWeek(boolean isWeek)
    {
        this.isWeek = isWeek;
    }
    
    /**
     * 获取今天在面板上的下标
     * 
     * @return 所在下标
     */
    public int getTodayTag()
    {
        // The grid is recomputed first so that leadingBlankCount matches curDate.
        computeDayGrid(); // 计算面板上所有字符的执行函数
        calendar.setTime(curDate);
        String curDatestr = "" + calendar.get(Calendar.YEAR)
                + calendar.get(Calendar.MONTH);
        int focusIndex = -1;
        calendar.setTime(today);
        String todayStr = "" + calendar.get(Calendar.YEAR)
                + calendar.get(Calendar.MONTH);
        if (curDatestr.equals(todayStr))
        { // 日历的那一天和当前的日期是否一样,是否同月
          // 是:当日表格中的日期的下标就是当前日历的那一天
            focusIndex = leadingBlankCount + calendar.get(Calendar.DATE) - 1;
        }
        // When today is not in the displayed month, todayIndex keeps its previous value (0 until
        // something sets it).
        for (int i = 0; i < 42; i++)
        {
            // 重置到是当日的下标号
            if (focusIndex != -1 && i == focusIndex)
            {
                todayIndex = i;
            }
        }
        
        return todayIndex;
    }
    
    /**
     * 设置有日程的日期集合
     */
    public void setPointList(List<String> pointList)
    {
        this.pointList = pointList;
    }
    
    /**
     * @return curEndIndex 每月结束日下标
     */
    public int getCurEndIndex()
    {
        return this.curEndIndex;
    }
    
    /**
     * 初始化
     * 
     * @param today
     */
    private void init(Date today)
    {
        // today, both selected dates and curDate begin as the same Date object that the caller
        // passed in.
        this.today = today; // 当前日期
        selectedEndDate = today;
        selectedStartDate = today;
        this.curDate = today;
        this.calendar = Calendar.getInstance(); // 实例对象
        calendar.setTime(this.curDate);
        // Surface must exist before its background color and month names are read; its cell sizes
        // stay 0 until the first layout.
        this.surface = new Surface(); // 绘制view
        setBackgroundColor(surface.backgroundColor); // 设置背景颜色
        setOnTouchListener(this);
        // Today's cell for the starting month, kept in initialIndex for resetToToday; getTodayTag
        // also runs the first computeDayGrid.
        this.initialIndex = downIndex = getTodayTag();
    }
    
    /**
     * 可实现自定义View大小，即view的宽和高
     * 
     * @param widthMeasureSpec 宽
     * @param heightMeasureSpec 高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the spec sizes are kept; onLayout turns them into cell sizes, so drawing needs a
        // measure followed by a layout.
        surface.width = MeasureSpec.getSize(widthMeasureSpec);
        surface.height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * 大小变化时重新初始化绘制参数
     * 
     * @param changed
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        // Cell sizes and paints are rebuilt only when the bounds change; textPaint and circlePaint
        // are null until the first such layout.
        if (changed)
        {
            surface.initPaints();
        }
        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     * @功能描述: 绘图
     * @param canvas 绘图
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Same pattern as the entries in pointList, which hasPoint matches as strings.
        String format = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Recomputed on every draw, so changes to curDate made elsewhere show after invalidate().
        computeDayGrid(); // 计算面板上所有字符的执行函数
        for (int i = 0; i < 42; i++)
        {
            int color = surface.textColor;
            // 第一列和最后一列置灰
            if (i % 7 == 0 || (i % 6) == (i / 6) - 1)
            {
                color = Color.GRAY;
            }
            // 非周视图时，不属于当前月的日期
            if (!isWeek)
            {
                // Later checks overwrite earlier ones: other-month color beats grey and today's
                // color beats both. In week mode, days outside the month keep the normal color.
                if (isPrevMonthCell(i) || isNextMonthCell(i))
                {
                    color = surface.otherMonthColor;
                }
            }
            // 如果为今天,则使用今天的颜色
            if (isToday(i))
            {
                color = surface.todayColor;
                // todayIndex is refreshed as a side effect of drawing.
                todayIndex = i;
            }
            
            // Phones draw bare numbers, dots and then the selection circles; other devices draw
            // number, day suffix and weekday name (column 0 is Sunday) and no selection.
            if (CalendarMonthActivity.isPhone())
            {
                drawDayText(canvas, i, "" + dayNumbers[i], color);
                if (hasPoint(i, dateFormat))
                {
                    drawDayMarker(canvas, i);
                }
            }
            else
            {
                drawDayText(canvas,
                        i,
                        dayNumbers[i] + getResources().getString(R.string.calendar_day)
                                + weekdayNames[i % 7],
                        color);
            }
            
        }
        if (CalendarMonthActivity.isPhone())
        {
            // Drawn after the numbers, so the filled circles and their white numbers cover the
            // plain ones.
            drawSelectionRange(canvas); // 选择日子的画面处理
        }
        super.onDraw(canvas);
    }
    
    /**
     * 通过指定的月份的日期处理每天时间格式
     */
    private void computeDayGrid()
    {
        calendar.setTime(this.curDate); // 时间
        // 月份范围
        calendar.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; minus 1, it is the count of
        // previous-month cells. E.g. a 1st on Wednesday (4) gives 3 cells, indices 0 to 2.
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        // 月份第一天为周日时，前面留出一整周
        if (dow == 1)
        {
            // Turning 1 into 8 puts a full week of 7 previous-month cells before a month that
            // starts on Sunday.
            dow = 8;
        }
        leadingBlankCount = dow - 1; // 前面空白次数
        dayNumbers[leadingBlankCount] = 1;
        // 表格上的每月的第一天的下标
        firstDayIndex = leadingBlankCount;
        if (leadingBlankCount > 0)
        {
            // 设置每个月的日为空白处的值
            calendar.set(Calendar.DATE, 0);
            // 取得上一个月最后一天的数字
            int day = calendar.get(Calendar.DATE);
            // Day 0, set above, resolves leniently to the last day of the previous month; e.g.
            // with 31 and 3 blanks, cells 2, 1 and 0 get 31, 30 and 29.
            for (int i = leadingBlankCount - 1; i >= 0; i--)
            {
                // 给上个月填写上日子值
                dayNumbers[i] = day;
                day--;
            }
            // 时间设为面板第一格的日期
            calendar.set(Calendar.DATE, dayNumbers[0]);
        }
        // Only date fields were changed, so firstCellDate keeps curDate's time of day.
        firstCellDate = calendar.getTime(); // 这个月占面板的第一天的时间格式
        // 取得当月的天数
        calendar.setTime(this.curDate);
        // Adding a month and then setting day 0 lands on the last day of curDate's month, so
        // numDays is its length, e.g. 30.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 0);
        int numDays = calendar.get(Calendar.DATE);
        // 给表格面板上对应的值，填上日子数
        for (int i = 1; i < numDays; i++)
        {
            // Cell leadingBlankCount already holds 1, so this loop fills the month from the 2nd.
            dayNumbers[leadingBlankCount + i] = i + 1;
        }
        // First cell after the month; e.g. 3 blanks plus 30 days give 33, and cells 33 to 41 get 1
        // to 9.
        curEndIndex = leadingBlankCount + numDays;
        // 给下个月设置日子值，填充到面板上
        for (int i = leadingBlankCount + numDays; i < 42; i++)
        {
            dayNumbers[i] = i - (leadingBlankCount + numDays) + 1;
        }
        if (curEndIndex < 42)
        {
            // The calendar sits on the month's last day; one day more moves it into the next
            // month, so setting the last cell's number lands there, e.g. on the 9th.
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.DATE, dayNumbers[41]); // 最后一天
        lastCellDate = calendar.getTime(); // 算出面板最后一格的时间格式
    }
    
    /**
     * 在月份面板上填上每天的数字
     * 
     * @param canvas
     * @param index ：集合的下标
     * @param text ： 显示的文字
     * @param textColor 字颜色
     */
    private void drawDayText(Canvas canvas, int index, String text,
            int textColor)
    {
        // Columns and rows are 1-based, hence the −1 when converting them to pixels.
        int col = columnOf(index);
        int row = rowOf(index);
        surface.textPaint.setColor(textColor);
        // The measured width of "N" approximates the text height, placing the baseline about half
        // a glyph below the cell's middle.
        float y = (row - 1) * surface.cellHeight
                + (surface.cellHeight + surface.textPaint.measureText("N")) / 2;
        // Centres the text horizontally: cell left plus half the space left over after the text
        // width.
        float x = (col - 1) * surface.cellWidth
                + (surface.cellWidth - surface.textPaint.measureText(text)) / 2;
        canvas.drawText(text, x, y, surface.textPaint);
    }
    
    /**
     * @功能描述: 在有日程的日期下方画圆点
     */
    private void drawDayMarker(Canvas canvas, int index)
    {
        int col = columnOf(index);
        int row = rowOf(index);
        float left = (col - 1) * surface.cellWidth + surface.padding;
        float top = (row - 1) * surface.cellHeight + surface.padding;
        float right = left + surface.cellWidth - surface.padding;
        float bottom = top + surface.cellHeight - surface.padding;
        // The dot sits 0.44 of a cell height below the cell centre, near its bottom; its radius is
        // 0.95 × the date text size ÷ 10.
        float centerY = (top + bottom) / 2 + surface.cellHeight * 0.44f;
        float centerX = (left + right) / 2;
        // Today's dot is orange. In week mode every other dot uses the selected color; in month
        // mode dots outside the month are grey.
        if (isToday(index))
        {
            surface.circlePaint.setColor(surface.todayColor);
        }
        else
        {
            if (isWeek)
            {
                surface.circlePaint.setColor(surface.selectedColor);
            }
            else
            {
                if (isPrevMonthCell(index) || isNextMonthCell(index))
                {
                    surface.circlePaint.setColor(surface.otherMonthColor);
                }
                else
                {
                    surface.circlePaint.setColor(surface.selectedColor);
                }
                
            }
        }
        canvas.drawCircle(centerX,
                centerY,
                getResources().getDimension(R.dimen.calendar_date_text_size)
                        * 0.95f / 10,
                surface.circlePaint);
    }
    
    /**
     * 在月份面板上画圆
     * 
     * @功能描述: 在月份面板上画圆
     * @param canvas
     * @param index
     * @param color
     */
    private void drawDayCell(Canvas canvas, int index, int color)
    {
        int col = columnOf(index);
        int row = rowOf(index);
        // For today the given color is replaced, so a selected today still shows in today's color.
        surface.circlePaint.setColor(color);
        float left = (col - 1) * surface.cellWidth + surface.padding;
        float top = (row - 1) * surface.cellHeight + surface.padding;
        float right = left + surface.cellWidth - surface.padding;
        float bottom = top + surface.cellHeight - surface.padding;
        float centerY = (top + bottom) / 2;
        float centerX = (left + right) / 2;
        
        if (isToday(index))
        {
            surface.circlePaint.setColor(surface.todayColor);
            // Radius is 0.95 × the date text size ÷ 1.4; e.g. 28 px text gives 19 px.
            canvas.drawCircle(centerX,
                    centerY,
                    getResources().getDimension(R.dimen.calendar_date_text_size)
                            * 0.95f / 1.4f,
                    surface.circlePaint);
        }
        else
        {
            canvas.drawCircle(centerX,
                    centerY,
                    getResources().getDimension(R.dimen.calendar_date_text_size)
                            * 0.95f / 1.4f,
                    surface.circlePaint);
        }
        // 为日期挂上相应元素
        drawDayText(canvas, index, "" + dayNumbers[index], Color.WHITE);
        
    }
    
    /**
     * 在月份面板对选中的范围一个画面处理
     * 
     * @功能描述:在月份面板对选中的范围一个画面处理
     */
    private void drawSelectionRange(Canvas canvas)
    {
        // Nothing is drawn when the selection lies wholly before the first cell or wholly after
        // the last cell.
        if (!selectedEndDate.before(firstCellDate)
                && !selectedStartDate.after(lastCellDate))
        {
            // Holds the start and end cell indices; −1 means not found yet.
            int[] selectionBounds = { -1, -1 };
            // 在上个月的部分查找
            calendar.setTime(curDate);
            // Previous-month cells need the calendar one month back, so that setting their day
            // numbers yields the right dates.
            calendar.add(Calendar.MONTH, -1);
            findSelectionRange(0,
                    leadingBlankCount,
                    calendar,
                    selectionBounds);
            // 处理当前月
            if (selectionBounds[1] == -1)
            {
                // The current and next month are searched only while the end is still missing; a
                // start found earlier is kept.
                calendar.setTime(curDate);
                findSelectionRange(leadingBlankCount,
                        curEndIndex,
                        calendar,
                        selectionBounds);
            }
            // 处理下个月
            if (selectionBounds[1] == -1)
            {
                calendar.setTime(curDate);
                calendar.add(Calendar.MONTH, 1);
                findSelectionRange(curEndIndex,
                        42,
                        calendar,
                        selectionBounds);
            }
            // A selection that begins before the panel is drawn from cell 0.
            if (selectionBounds[0] == -1)
            {
                // 从面板第一格开始
                selectionBounds[0] = 0;
            }
            if (selectionBounds[1] == -1)
            {
                // A selection that ends after the panel runs to the last cell, 41.
                selectionBounds[1] = 42 - 1;
            }
            
            // 画选中那一天的圆圈画面
            for (int i = selectionBounds[0]; i <= selectionBounds[1]; i++)
            {
                drawDayCell(canvas, i, surface.selectedColor);
            }
        }
    }
    
    /**
     * @功能描述: 在指定下标范围内查找选中区间的起止下标
     */
    private void findSelectionRange(int startBound, int endBound,
            Calendar calendar, int[] selectionBounds)
    {
        // Uses the month already set on the passed calendar and changes only its day.
        for (int i = startBound; i < endBound; i++)
        {
            calendar.set(Calendar.DATE, dayNumbers[i]);
            Date indexDate = calendar.getTime();
            // Instants within 12 hours (halfDayMillis) count as the same day, rather than
            // comparing calendar fields, since a cell date carries curDate's time of day.
            long ms = indexDate.getTime();
            // 现在的最小时间和指定时间的时间差
            if (Math.abs(ms - selectedStartDate.getTime()) < halfDayMillis)
            {
                selectionBounds[0] = i;
            }
            if (Math.abs(ms - selectedEndDate.getTime()) < halfDayMillis)
            {
                selectionBounds[1] = i;
                // Returns as soon as the end is found, so callers can test selectionBounds[1] to
                // skip the later months.
                return;
            }
            
        }
    }
    
    /**
     * 
     * 返回选定的开始日期
     * 
     * @return 选定的开始日期
     */
    public Date getSelectedStartDate()
    {
        return (Date) this.selectedStartDate.clone();
    }
    
    /**
     * @功能描述: 获取选定的结束日期
     * @return Date
     */
    public Date getSelectedEndDate()
    {
        return (Date) this.selectedEndDate.clone();
    }
    
    /**
     * 判断所选的日期是否在当前星期
     * 
     * @功能描述:判断所选的日期是否在当前星期
     * @param index 所点日期在面板的下标
     * @return boolean
     */
    public boolean isInCurrentWeek(int index)
    {
        // Row bounds of downIndex; e.g. 17 gives cells 14 to 20.
        return downIndex / 7 * 7 <= index
                && index <= downIndex / 7 * 7 + 6;
    }
    
    /**
     * 是否是当前日期的上个月
     * 
     * @功能描述:是否是当前日期的上个月
     * @param cellIndex 所点日期在面板的下标
     * @return 布尔值
     */
    public boolean isPrevMonthCell(int cellIndex)
    {
        // Both boundary checks use the values from the last computeDayGrid.
        return cellIndex < leadingBlankCount;
    }
    
    /**
     * 是否是当前日期的下个月
     * 
     * @功能描述:是否是当前日期的下个月
     * @param cellIndex 所点日期在面板的下标
     * @return 布尔值
     */
    public boolean isNextMonthCell(int cellIndex)
    {
        // curEndIndex is the first cell after the month.
        return cellIndex >= curEndIndex;
    }
    
    /**
     * 判断这一天是否是真正的今天
     * 
     * @功能描述: 判断这一天是否是真正的今天
     * @param index 当日日期的下标
     * @return boolean
     */
    private boolean isToday(int index)
    {
        // Rebuilds the cell's date the same way as dateAt, then matches today within half a day.
        calendar.setTime(curDate);
        // 上个月和下个月的日期特殊转化
        if (isPrevMonthCell(index))
        {
            calendar.add(Calendar.MONTH, -1);
        }
        else if (isNextMonthCell(index))
        {
            calendar.add(Calendar.MONTH, 1);
        }
        calendar.set(Calendar.DATE, dayNumbers[index]);
        // 获取所点日子的时间
        Date indexDate = calendar.getTime();
        long ms = indexDate.getTime();
        // 现在的时间和指定时间的最小时间差
        if (Math.abs(ms - today.getTime()) < halfDayMillis)
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断这一天是否是日程所在的某天
     * 
     * @param index 当日日期的下标
     * @return boolean
     */
    private boolean hasPoint(int index, SimpleDateFormat dateFormat)
    {
        // Same date rebuild as dateAt, then an exact string lookup, so pointList entries must use
        // the formatter's yyyy-MM-dd form.
        calendar.setTime(curDate);
        // 上个月和下个月的日期特殊转化
        if (isPrevMonthCell(index))
        {
            calendar.add(Calendar.MONTH, -1);
        }
        else if (isNextMonthCell(index))
        {
            calendar.add(Calendar.MONTH, 1);
        }
        calendar.set(Calendar.DATE, dayNumbers[index]);
        // 获取所点日子的时间
        Date indexDate = calendar.getTime();
        String date = dateFormat.format(indexDate);
        if (pointList.contains(date))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 获取列号(从1开始)
     * 
     * @param index 所点日期在面板的下标
     * @return 列号
     */
    private int columnOf(int index)
    {
        // E.g. index 16 gives column 3; rowOf gives row 3.
        return index % 7 + 1;
    }
    
    /**
     * 获取行号(从1开始)
     * 
     * @param index 所点日期在面板的下标
     * @return 行号
     */
    private int rowOf(int index)
    {
        return index / 7 + 1;
    }
    
    /**
     * 返回该日期在日历的Index
     * 
     * @param day
     * @return 索引
     */
    public int indexOfDay(int day)
    {
        for (int i = 0; i < 42; i++)
        {
            if (day == dayNumbers[i])
            {
                // Only cells inside the month count, so 5 matches the month's 5th, not a
                // next-month 5 at the panel's end.
                if (!isPrevMonthCell(i) && !isNextMonthCell(i))
                {
                    return i;
                }
            }
        }
        // A number that is not in the month, e.g. 31 in a 30-day month, falls back to the month's
        // first-day cell.
        return firstDayIndex;
    }
    
    /**
     * 返回对应是的日期
     * 
     * @param cellIndex 面板上的格的下标
     * @return 日期
     */
    private Date dateAt(int cellIndex)
    {
        calendar.setTime(curDate);
        // Cells before leadingBlankCount belong to the previous month and those from curEndIndex
        // on to the next, so the month is moved before the day is set.
        if (isPrevMonthCell(cellIndex))
        {
            calendar.add(Calendar.MONTH, -1);
        }
        else if (isNextMonthCell(cellIndex))
        {
            calendar.add(Calendar.MONTH, 1);
        }
        calendar.set(Calendar.DATE, dayNumbers[cellIndex]);
        // 获取所点日子的时间
        Date indexedDate = calendar.getTime();
        return indexedDate;
    }
    
    /**
     * 返回该日期在日历的索引
     * 
     * @param day 指定的日期
     * @return 下标
     */
    public int indexOfDate(Date day)
    {
        // Scans the cells in order and returns the first whose rebuilt date is within 12 hours of
        // day.
        for (int i = 0; i < dayNumbers.length; i++)
        {
            calendar.setTime(curDate);
            if (isPrevMonthCell(i))
            {
                calendar.add(Calendar.MONTH, -1);
            }
            else if (isNextMonthCell(i))
            {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DATE, dayNumbers[i]);
            Date indexDate = calendar.getTime();
            long ms = indexDate.getTime();
            // 现在的最小时间和指定时间的时间差
            if (Math.abs(ms - day.getTime()) < halfDayMillis)
            {
                return i;
            }
        }
        
        // Dates not on the panel fall back to the cell of the month's 1st.
        return firstDayIndex;
    }
    
    /**
     * @功能描述: 获取当前显示月份的年月标题
     * @return String
     */
    public String getYearAndmonth()
    {
        String yearOfCurrentMonth;
        calendar.setTime(curDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // The calendar_title string is filled with the year and the month name.
        yearOfCurrentMonth = String.format(getResources().getString(R.string.calendar_title),
                year,
                surface.monthNames[month]);
        return yearOfCurrentMonth;
    }
    
    /**
     * @功能描述: 标题显示年/月/日
     * @return String 标题
     */
    public String getYearAndmonthAndDay()
    {
        // Phones title with the selected day; other devices use the month title.
        if (CalendarMonthActivity.isPhone())
        {
            calendar.setTime(selectedStartDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            return String.format(getResources().getString(R.string.calendar_title_day),
                    year,
                    surface.monthNames[month],
                    day);
        }
        
        return getYearAndmonth();
    }
    
    /**
     * 获取当前日期,上一个月,下一个月
     * 
     * @param delta 变化率
     * @return 字符串
     */
    public String monthNameOffset(int delta)
    {
        calendar.setTime(curDate);
        // Calendar.add rolls the year, so delta −1 from January gives December's name.
        calendar.add(Calendar.MONTH, delta);
        int month = calendar.get(Calendar.MONTH);
        return surface.monthNames[month];
    }
    
    /**
     * 构建每周显示的效果在日历面板上
     * 
     * @功能描述:构建每周显示的效果在日历面板上
     * @param weekNumber 第几行
     * @return CalendarDisplay
     */
    public CalendarDisplay buildWeekDisplay(int weekNumber)
    {
        CalendarDisplay display = new CalendarDisplay();
        // Status is 2 unless changed below: 0 when all seven cells lie outside the displayed
        // month, and 1 when today falls in the row, which is checked last and wins.
        display.setTimeStatus(2);
        calendar.setTime(curDate);
        int month = calendar.get(Calendar.MONTH);
        if (isPrevMonthCell(weekNumber * 7))
        {
            // The month index wraps by hand, January (0) to 11 here and December (11) to 0 below,
            // because no year is involved.
            if (month < 1)
            {
                month = 11;
            }
            else
            {
                month--;
            }
            // Checking the row's last cell as well separates a row fully in the other month from
            // one reaching into this month.
            if (isPrevMonthCell(weekNumber * 7 + 6))
            {
                display.setTimeStatus(0);
            }
        }
        else if (isNextMonthCell(weekNumber * 7))
        {
            if (month > 10)
            {
                month = 0;
            }
            else
            {
                month++;
            }
            if (isNextMonthCell(weekNumber * 7 + 6))
            {
                display.setTimeStatus(0);
            }
        }
        
        // Compared with rebuilt cell instants, which carry curDate's time of day.
        if (!today.before(dateAt(weekNumber * 7))
                && !today.after(dateAt(weekNumber * 7 + 6)))
        {
            display.setTimeStatus(1);
        }
        // The label uses the month of the row's first cell, even when the row ends in the next
        // month.
        display.setDisplayTime(surface.monthNames[month]
                + getResources().getString(R.string.calendar_point)
                + dayNumbers[weekNumber * 7]
                + getResources().getString(R.string.calendar_day)
                + "-" + dayNumbers[weekNumber * 7 + 6]
                + getResources().getString(R.string.calendar_day));
        // Only the start date decides whether the row is marked selected.
        if (!selectedStartDate.before(dateAt(weekNumber * 7))
                && !selectedStartDate.after(dateAt(weekNumber * 7 + 6)))
        {
            display.setSelected(true);
        }
        else
        {
            display.setSelected(false);
        }
        
        return display;
    }
    
    /**
     * @功能描述: 按月份偏移量切换显示的月份
     * @return CalendarDateView
     */
    public View shiftMonth(int amount)
    {
        calendar.setTime(curDate);
        // An amount of 0 only redraws and keeps the selection.
        if (amount != 0)
        {
            // Calendar.add clamps the day; e.g. 31 January plus one month gives the last day of
            // February.
            calendar.add(Calendar.MONTH, amount);
            curDate = calendar.getTime(); // 改变当前显示的月份
            // 回到本月时选中今天，否则选中当月第一天
            String curDateStr = DateUtil.formatDate(curDate, "yyyy-MM");
            String todayDateStr = DateUtil.formatDate(today, "yyyy-MM");
            // Week mode always moves the selection to the month's 1st; month mode returns to today
            // when the new month is today's month.
            if (isWeek || !curDateStr.equals(todayDateStr))
            {
                resetToMonthStart();
            }
            else
            {
                resetToToday();
            }
        }
        invalidate();
        return CalendarDateView.this;
    }
    
    /**
     * 重置日期到当前的日子
     * 
     * @功能描述:重置日期到当前的日子
     */
    public void resetToToday()
    {
        // initialIndex is today's cell as computed at construction.
        downIndex = initialIndex;
        selectedStartDate = selectedEndDate = curDate = today;
        invalidate();
    }
    
    /**
     * 选中指定时间所在的日期
     * 
     * @param newSelectedDate 指定的时间
     * @return 当前的时间
     */
    public long selectDate(long newSelectedDate)
    {
        // Forces week mode, so a month change inside shiftMonth selects the new month's 1st.
        isWeek = true;
        selectedStartDate = selectedEndDate = curDate = new Date(
                newSelectedDate);
        // downIndex is not recomputed here; its existing value is tested against the new grid.
        computeDayGrid();
        // 选中位置不在当前月时切换月份
        if (isNextMonthCell(downIndex))
        {
            shiftMonth(+1);
        }
        else if (isPrevMonthCell(downIndex))
        {
            shiftMonth(-1);
        }
        else
        {
            invalidate();
        }
        // After a shift, curDate is the requested date moved by one month, and that is what is
        // returned.
        return curDate.getTime();
    }
    
    /**
     * @功能描述: 滑动日历调用的函数
     */
    public void scrollMonth(int amount)
    {
        // Month mode lets shiftMonth reselect today when it reaches today's month.
        isWeek = false;
        shiftMonth(amount);
    }
    
    /**
     * @功能描述:[用来判断在Move的时候：如果在同一周则进行，如果是超过该周就不进行Move]
     * @return boolean 是否可以移动
     */
    private boolean canMoveTo(int downIndex1)
    {
        // 是否同一周
        if (isWeek)
        {
            // In week mode the target must lie in downIndex's row; in month mode it must lie
            // inside the month. canMove stores the result for getCanMove.
            canMove = isInCurrentWeek(downIndex1);
        }
        else
        {// 是否同一月
            canMove = !(isPrevMonthCell(downIndex1) || isNextMonthCell(downIndex1));
        }
        return canMove;
    }
    
    /**
     * @return 是否可以移动
     */
    public boolean getCanMove()
    {
        return canMove;
    }
    
    /**
     * 移动到下一天
     */
    public void nextDay()
    {
        // E.g. in week mode, downIndex 20 (Saturday of row 14 to 20) makes 21 fail, so the
        // selection stays.
        if (canMoveTo(downIndex + 1))
        {
            calendar.setTime(selectedStartDate);
            calendar.add(Calendar.DATE, 1);
            Date dateNew = calendar.getTime();
            // The new cell is found on the current grid; setSelectedStartDate then makes a one-day
            // range.
            downIndex = indexOfDate(dateNew);
            setSelectedStartDate(dateNew);
            invalidate();
        }
    }
    
    /**
     * 移动到上一天
     */
    public void previousDay()
    {
        if (canMoveTo(downIndex - 1))
        {
            calendar.setTime(selectedStartDate);
            calendar.add(Calendar.DATE, -1);
            Date dateNew = calendar.getTime();
            downIndex = indexOfDate(dateNew);
            setSelectedStartDate(dateNew);
            invalidate();// 采用新绘制画面
        }
    }
    
    /**
     * 选中当前显示月份的第一天
     */
    public void resetToMonthStart()
    {
        // A fresh grid gives the current firstDayIndex; there is no invalidate here, so callers
        // redraw.
        computeDayGrid();
        downIndex = firstDayIndex; // 当前日历上得到的下标
        calendar.setTime(curDate);
        calendar.set(Calendar.DATE, 1);
        selectedStartDate = selectedEndDate = calendar.getTime();
    }
    
    /**
     * 选定下标的日期
     * 
     * @功能描述: 根据点击的坐标计算所在格子的下标和日期
     * @param x x坐标
     * @param y y坐标
     */
    private void selectAt(float x, float y)
    {
        // The index is row × 7 + column (0-based); e.g. 100 × 80 px cells and a tap at (250, 170)
        // give column 2, row 2, index 16.
        downIndex = (int) (Math.floor(x / surface.cellWidth) + 1)
                + ((int) (Math.floor(y / surface.cellHeight) + 1) - 1) * 7 - 1;
        // Taps just outside the panel are moved one row back onto it.
        if (downIndex < 0)
        {
            downIndex += 7;
        }
        else if (downIndex > 41)
        {
            downIndex -= 7;
        }
        calendar.setTime(curDate);
        // 不为当前月的日期转换
        if (isPrevMonthCell(downIndex))
        {
            calendar.add(Calendar.MONTH, -1);
        }
        else if (isNextMonthCell(downIndex))
        {
            calendar.add(Calendar.MONTH, 1);
        }
        // downDate is the tapped date; onTouch consumes it on ACTION_UP.
        calendar.set(Calendar.DATE, dayNumbers[downIndex]); // 给当月的年设置日期
        downDate = calendar.getTime();
    }
    
    /**
     * 触摸事件处理
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // While isAnimating returns true, touches are consumed and ignored.
        if (CalendarMonthActivity.isAnimating())
        {
            return true;
        }
        
        switch (event.getAction())
        {
        // 按下时记录坐标
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY(); // 获取按下的坐标值
                break;
            
            // 抬起手指
            case MotionEvent.ACTION_UP:
                // 移动距离很小时视为点击，计算点击的日期
                if (Math.abs(event.getX() - downX) < 10
                        && Math.abs(event.getY() - downY) < 10)
                {
                    selectAt(event.getX(), event.getY());
                }
                // 判定点击所在的日子
                if (downDate != null)
                {
                    // downDate is set only by a tap, so a swipe leaves the selection unchanged;
                    // clearing it keeps a later up event from reusing it.
                    selectedEndDate = downDate;
                    selectedStartDate = downDate;
                    itemClickListener.onItemClick(selectedStartDate);
                    downDate = null;
                    invalidate();// 重新绘制view
                }
                break;
            default:
                // Moves, cancels and other actions are only logged.
                L.infoWithTag("UI_CALENDAR",
                        "CalendarDateView -> onTouch default");
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
    
    /**
     * 点击某日子的处理函数
     * 
     * @param itemClickListener Date时间
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        // Replaces the no-op default listener.
        this.itemClickListener = itemClickListener;
    }
    
    /**
     * 日历绘制参数
     */
    private class Surface
    {
        /**
         * Set from the measure specs; initPaints divides them into 6 rows and 7 columns.
         */
        private int width, height; // 宽和高
        
        private int backgroundColor = Color.parseColor("#F7F7F7");
        
        private int textColor = Color.BLACK;
        
        private int otherMonthColor = Color.parseColor("#CCCCCC");
        
        /**
         * padding is not assigned in this class, so it keeps its default 0.
         */
        private float cellWidth, cellHeight, padding;
        
        private Paint textPaint;// 绘制文字的画笔
        
        private Paint circlePaint;// 绘制圆的画笔
        
        private int todayColor = Color.parseColor("#ff8416"); // 当前日期的颜色
        
        private int selectedColor = Color.parseColor("#157efb"); // 选择日期的颜色
                                                                       
        /*
         * 初始化画笔
         */
        private void initPaints()
        {
            // E.g. 420 × 360 px gives 60 × 60 px cells.
            cellHeight = height / 6.0f; // 每个格子的高度
            cellWidth = width / 7.0f; // 每个格子的宽度
            textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(CalendarDateView.this.getResources().getDimension(R.dimen.calendar_date_text_size) * 0.95f);
            
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(selectedColor);
            
        }
        /**
         * Built when init creates the Surface, reading resources through the outer view.
         */
        private String[] monthNames = new String[] {
                getResources().getString(R.string.calendar_january),
                getResources().getString(R.string.calendar_february),
                getResources().getString(R.string.calendar_march),
                getResources().getString(R.string.calendar_april),
                getResources().getString(R.string.calendar_may),
                getResources().getString(R.string.calendar_june),
                getResources().getString(R.string.calendar_july),
                getResources().getString(R.string.calendar_august),
                getResources().getString(R.string.calendar_september),
                getResources().getString(R.string.calendar_october),
                getResources().getString(R.string.calendar_november),
                getResources().getString(R.string.calendar_december) };
    }
    
}
