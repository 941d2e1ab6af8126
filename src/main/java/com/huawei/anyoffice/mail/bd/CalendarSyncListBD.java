/*
 * Groups CalendarSyncBD items with a count. The count is text and is not derived from the list, so
 * the two can disagree.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class CalendarSyncListBD
{
    private String count;
    private List<CalendarSyncBD> items;

    public String getCount()
    {
        return count;
    }

    public void setCount(String count)
    {
        this.count = count;
    }

    public List<CalendarSyncBD> getItems()
    {
        return items;
    }

    public void setItems(List<CalendarSyncBD> items)
    {
        this.items = items;
    }
}
