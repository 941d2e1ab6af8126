/*
 * Reply bean that carries a list of id strings alongside BasicBD's error code.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class CalendarUIDListBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private List<String> idList;

    public List<String> getIdList()
    {
        return idList;
    }

    public void setIdList(List<String> idList)
    {
        this.idList = idList;
    }
}
