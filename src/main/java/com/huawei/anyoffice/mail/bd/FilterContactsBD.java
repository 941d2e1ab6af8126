/*
 * Pairs a filter string with the beans it matched.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class FilterContactsBD
{
    private String filterStr;
    /**
     * Typed as BasicBD so the list can hold any reply bean subclass; callers cast elements to the
     * type they expect.
     */
    private List<BasicBD> filterContacts;

    public String getFilterStr()
    {
        return filterStr;
    }

    public void setFilterStr(String filterStr)
    {
        this.filterStr = filterStr;
    }

    public List<BasicBD> getFilterContacts()
    {
        return filterContacts;
    }

    public void setFilterContacts(List<BasicBD> filterContacts)
    {
        this.filterContacts = filterContacts;
    }
}
