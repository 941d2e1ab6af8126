/*
 * Holds the exception start times of a recurring calendar event as a list of strings.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.ArrayList;
import java.util.List;

/**
 * 例外日程集合bd类 <br>
 */
public class CalendarExceptionListBD extends BasicBD
{
    private static final long serialVersionUID = 1L;
    
    /**
     * 例外事件开始时间
     */
    private List<String> exceptionStart = new ArrayList<String>();

    /**  
     * @return exceptionStart  
     */
    public List<String> getExceptionStart()
    {
        // Returns the live list, so callers can add to it in place. It starts as an empty
        // ArrayList, not null.
        return exceptionStart;
    }

    /**  
     * @param exceptionStart the exceptionStart to set  
     */
    public void setExceptionStart(List<String> exceptionStart)
    {
        // Stores the reference without copying, so later changes to the caller's list show up
        // here. Passing null makes the getter return null.
        this.exceptionStart = exceptionStart;
    }
}
