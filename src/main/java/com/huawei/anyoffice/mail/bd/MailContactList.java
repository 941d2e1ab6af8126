/*
 * Serializable holder for a list of PersonBD recipients, plus a count that is stored separately
 * from the list.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MailContactList implements Serializable
{
    private static final long serialVersionUID = 1357805605953566847L;
   
    /**
     * This count is independent of list.size(): setList does not update it, so callers must keep
     * the two in step themselves.
     */
    private int mailAddrListNum = 0;

    private List<PersonBD> list;

    public MailContactList()
    {
        // The list starts out empty, so getList returns a usable list unless setList(null) is
        // called.
        list = new ArrayList<PersonBD>();
    }

    public int getMailAddrListNum()
    {
        return mailAddrListNum;
    }

    public void setMailAddrListNum(int mailAddrListNum)
    {
        this.mailAddrListNum = mailAddrListNum;
    }

    public List<PersonBD> getList()
    {
        return list;
    }

    public void setList(List<PersonBD> list)
    {
        this.list = list;
    }

}
