/*
 * Supplies the rows of a calendar app widget's list, building one RemoteViews per item from a
 * shared schedules list. onCreate loads the list from MessageService. onDataSetChanged reloads it,
 * and when that yields nothing it falls back to the offline schedules from DateUtil, which
 * sortScheduleList sorts and trims in place. getViewAt fills each row from that list and uses
 * findGroupHeaderIndex to show a date header only on the first row of a run of equal dates. It
 * also attaches a fill-in intent carrying the schedule id for clicks, while positions without a
 * usable item get a placeholder built from resource strings.
 */
package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This outside calendar's remote view is used to transfer data
 * 
 */
class CalendarRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    
    private Context context;
    
    /**
     * Shared by every callback and replaced whole in onCreate and onDataSetChanged. It can be null
     * when MessageService returns null, a case getCount, getViewAt and findGroupHeaderIndex each
     * check.
     */
    private List<CalendarScheduleExtensionBD> schedules = new ArrayList<CalendarScheduleExtensionBD>();
    
    public CalendarRemoteViewsFactory(Context context, Intent intent)
    {
        super();
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> construct");
        this.context = context;
    }
    
    @Override
    public void onCreate()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> onCreate");
        schedules = MessageService.getScheduleList();
    }
    
    @Override
    public RemoteViews getViewAt(int position)
    {
        // A fresh RemoteViews is built for every position and handed to the widget host; nothing
        // is reused between rows.
        RemoteViews rv = new RemoteViews(context.getPackageName(),
            R.layout.calendar_appwidget_tag_item);
        CalendarScheduleExtensionBD schedule;
        // Only an in-range, non-null item gets a click fill-in intent. The host merges its extras
        // into the collection's pending intent template, so a click on this row carries
        // schedule_id.
        if (schedules != null && schedules.size() > 0
            && schedules.size() > position && schedules.get(position) != null)
        {
            schedule = schedules.get(position);
            final Intent fillInIntent = new Intent(); // carries the schedule
                                                      // id for the click
            fillInIntent.putExtra("schedule_id",
                schedule.getBd().getId());
            rv.setOnClickFillInIntent(R.id.widget_calendar_tag_item,
                fillInIntent);
        }
        else
        {
            schedule = createPlaceholderSchedule();
        }
        rv.setTextViewText(R.id.widget_calendar_tag_title,
            schedule.getSubject());
        // Month and day followed by the full weekday name, in the default locale. Rows on the same
        // day produce the same string, and that string is what the grouping compares.
        SimpleDateFormat dFormat = new SimpleDateFormat("MM.dd EEEE");
        String titleString = dFormat.format(schedule.getShowDate());
        int index = findGroupHeaderIndex(position, titleString);
        // The header is shown only when this row is the first of its run of equal date strings.
        if (position == index)
        {
            rv.setTextViewText(R.id.calendar_group_list_item_tag, titleString);
            rv.setViewVisibility(R.id.calendar_group_list_item_tag,
                View.VISIBLE);
        }
        else
        {
            rv.setViewVisibility(R.id.calendar_group_list_item_tag, View.GONE);
        }
        if (schedule.isAllDayEvent())
        {
            rv.setTextViewText(R.id.widget_calendar_tag_startTime,
                context.getResources().getString(R.string.allday)); // If "is full
                                                              // day", "the
                                                              // whole day" is
                                                              // displayed
            rv.setTextViewText(R.id.widget_calendar_tag_endTime, "");
        }
        else
        {
            // A display start of "0" shows the calendar_over string instead of a time.
            rv.setTextViewText(
                R.id.widget_calendar_tag_startTime,
                "0".equals(schedule.getDisplayStart()) ? context.getResources()
                    .getString(R.string.calendar_over) : schedule.getDisplayStart());
            rv.setTextViewText(R.id.widget_calendar_tag_endTime, schedule.getDisplayEnd());
        }
        rv.setTextViewText(R.id.widget_calendar_tag_location, schedule.getBd()
            .getLocation());
        return rv;
    }
    
    /**
     * Returns the first index whose formatted show date equals titleStr, or -1; the search starts
     * at position - 1, or at 0 for the first row. Because it begins one row back, the result
     * equals position exactly when the previous row has a different date. Example with dates A, A,
     * B: position 1 finds A at index 0, so no header is shown; position 2 skips index 1 (A) and
     * finds B at 2, so a header is shown.
     */
    private int findGroupHeaderIndex(int position, String titleStr)
    {
        if (schedules != null)
        {
            SimpleDateFormat dFormat = new SimpleDateFormat("MM.dd EEEE");
            int size = schedules.size();
            if (position == 0)
            {
                for (int i = 0; i < size; i++)
                {
                    String str = dFormat.format(schedules.get(i).getShowDate());
                    if (str.equals(titleStr))
                    {
                        return i;
                    }
                }
            }
            else
            {
                for (int i = position - 1; i < size; i++)
                {
                    String str = dFormat.format(schedules.get(i).getShowDate());
                    if (str.equals(titleStr))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Placeholder for out-of-range or null positions. Subject and location come from resource
     * strings, and start and end are both the current time in milliseconds written as text.
     */
    private CalendarScheduleExtensionBD createPlaceholderSchedule()
    {
        CalendarScheduleExtensionBD schedule = new CalendarScheduleExtensionBD();
        CalendarScheduleBD bd = new CalendarScheduleBD();
        bd.setLocation(context.getResources().getString(R.string.address));
        schedule.setSubject(context.getResources().getString(R.string.subject));
        schedule.setDisplayStart(System.currentTimeMillis() + "");
        schedule.setDisplayEnd(System.currentTimeMillis() + "");
        schedule.setBd(bd);
        return schedule;
    }
    
    @Override
    public int getCount()
    {
        int result = 0;
        // A null list counts as zero rows, so the host shows an empty list instead of failing.
        if (schedules == null)
        {
            L.infoWithTag("UI_WIDGET",
                "CalendarRemoteViewsService -> getCount list is null");
        }
        else
        {
            L.infoWithTag("UI_WIDGET",
                "CalendarRemoteViewsService -> getCount list size:"
                    + schedules.size());
            result = schedules.size();
        }
        return result;
    }
    
    @Override
    public RemoteViews getLoadingView()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> getLoadingView");
        return new RemoteViews(context.getPackageName(),
            R.layout.calendar_app_widget_loading_remoteviews);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public int getViewTypeCount()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> getViewTypeCount");
        return 1;
    }
    
    @Override
    public boolean hasStableIds()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> hasStableIds");
        return true;
    }
    
    /**
     * The host calls this when the data is marked changed, and heavy work may run here. Only the
     * offline fallback list passes through sortScheduleList; the MessageService list is used as
     * returned.
     */
    @Override
    public void onDataSetChanged()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> onDataSetChanged");
        schedules = MessageService.getScheduleList();
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService onDataSetChanged lists size = "
                + schedules);
        if (schedules == null || schedules.size() == 0)
        {
            schedules = DateUtil.getScheduleExtensionList(DateUtil
                .getOfflineScheduleList(context));
            sortScheduleList(schedules);
        }
    }
    
    /**
     * Sorts by the element type's natural order, then walks a copy and keeps each item that ends
     * no earlier than the reference date and is not the "0"/"00:00" pair. The reference date
     * starts at the current time and then becomes the show date of the last kept day. Each change
     * of show date counts as one more day. The kept items replace the list's contents in place, so
     * the caller's reference, here schedules, sees the filtered result.
     */
    private void sortScheduleList(List<CalendarScheduleExtensionBD> lists)
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService sortScheduleList -> sortList start");
        if (lists.size() > 0)
        {
            Collections.sort(lists);
            List<CalendarScheduleExtensionBD> sortedList = new ArrayList<CalendarScheduleExtensionBD>();
            Date preDate = new Date();
            int recentDay = 0;
            final int DISPLAY_DAYS_COUNT = 14; // will display 14 days recent
                                               // data
            List<CalendarScheduleExtensionBD> tem = new ArrayList<CalendarScheduleExtensionBD>();
            tem.addAll(lists);
            for (CalendarScheduleExtensionBD schedule : tem)
            {
                Date endDate;
                String dateString = DateUtil.formatDate(schedule.getShowDate(),
                    "yyyy-MM-dd");
                if (schedule.getDisplayEnd() != null
                    && !schedule.isAllDayEvent())
                {
                    // Timed item: its end is the show day at displayEnd, read as HH:mm.
                    endDate = DateUtil.parseDate(dateString + " "
                        + schedule.getDisplayEnd(), "yyyy-MM-dd HH:mm");
                }
                else
                {
                    // All-day item or no end time: the end is the show date plus 24 hours,
                    // 86,400,000 ms.
                    endDate = new Date(schedule.getShowDate().getTime()
                        + 60 * 60 * 24 * 1000);
                }
                if (endDate.before(preDate))
                {
                    // End time before the reference date, do not deal
                    continue;
                }
                if ("0".equals(schedule.getDisplayStart())
                    && "00:00".equals(schedule.getDisplayEnd()))
                {
                    
                    continue;
                }
                // Keep data of at most 14 distinct days
                if (!preDate.equals(schedule.getShowDate()))
                {
                    // Dates compare by exact milliseconds. Reaching the 15th distinct show date
                    // raises recentDay to 15, and the break below fires before that item is added,
                    // so at most 14 dates survive.
                    recentDay++;
                    preDate = schedule.getShowDate();
                }
                if (recentDay > DISPLAY_DAYS_COUNT)
                {
                    break;
                }
                sortedList.add(schedule);
            }
            lists.clear();
            lists.addAll(sortedList);
            L.infoWithTag("UI_WIDGET",
                "CalendarRemoteViewsService -> sortList end");
            
        }
    }
    
    @Override
    public void onDestroy()
    {
        L.infoWithTag("UI_WIDGET",
            "CalendarRemoteViewsService -> onDestroy");
    }
    
}
