package com.huawei.anyoffice.mail.adapter;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This class is used to transfer data. Another view has a list view to receive
 * the data
 * 
 */
public class CalendarRemoteViewsService extends RemoteViewsService
{
    
    /**
     * Each call builds a new factory on the application context; the factory does not read the
     * intent.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new CalendarRemoteViewsFactory(this.getApplicationContext(),
            intent);
    }
}
