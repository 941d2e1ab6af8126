/*
 * Holds one search type string, null until set.
 */
package com.huawei.anyoffice.mail.bd;

public class SearchBD
{
    private String type;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
