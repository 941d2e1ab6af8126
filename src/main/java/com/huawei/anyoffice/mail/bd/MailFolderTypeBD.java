/*
 * Serializable pair of folderPath and type strings; unlike the reply beans, it does not extend
 * BasicBD and carries no error code.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;

/**
 * One default folder of the mailbox: its path and its type.
 */
public class MailFolderTypeBD implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String folderPath;
    private String type;

    public String getFolderPath()
    {
        return folderPath;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
