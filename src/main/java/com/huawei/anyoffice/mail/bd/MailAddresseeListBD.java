/*
 * Reply bean that holds MailAddresseeItemBD entries along with an error code.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

/**
 * Recipient lists of a set of mails; index and srcFolder are set by the caller, not the engine.
 */
public class MailAddresseeListBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    /**
     * index and srcFolder have setters only, so nothing in this class reads them back.
     */
    private int index;
    private String srcFolder;
    private List<MailAddresseeItemBD> items;

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setSrcFolder(String srcFolder)
    {
        this.srcFolder = srcFolder;
    }

    public List<MailAddresseeItemBD> getItems()
    {
        return items;
    }

    public void setItems(List<MailAddresseeItemBD> items)
    {
        this.items = items;
    }
}
