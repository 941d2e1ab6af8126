/*
 * Holds three contact fields, id, type and clientDisplayName, which also appear in ContactBD. It
 * neither extends BasicBD nor is Serializable, so it carries no error code.
 */
package com.huawei.anyoffice.mail.bd;

public class DisplayContactBD
{
    private String id;
    private String type;
    private String clientDisplayName;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getClientDisplayName()
    {
        return clientDisplayName;
    }

    public void setClientDisplayName(String clientDisplayName)
    {
        this.clientDisplayName = clientDisplayName;
    }
}
