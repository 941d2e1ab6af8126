/*
 * Describes one changed schedule: a change type, an id, a previous id and a list of exceptionStart
 * values.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class CalendarSyncBD
{
    /**
     * changeType and oldId have getters but no setters, so they stay null unless something fills
     * the fields directly.
     */
    private String changeType;
    private String id;
    private String oldId;
    private List<String> exceptionStart;

    public String getChangeType()
    {
        return changeType;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getOldId()
    {
        return oldId;
    }

    public List<String> getExceptionStart()
    {
        return exceptionStart;
    }

    public void setExceptionStart(List<String> exceptionStart)
    {
        this.exceptionStart = exceptionStart;
    }
}
