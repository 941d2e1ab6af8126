/*
 * Adds a status, a full path and an extension, all text, to BasicBD's fields; each reads back null
 * until it holds a value.
 */
package com.huawei.anyoffice.mail.bd;

public class WelcomePicResponseBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private String status;
    private String fullPath;
    private String extension;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public String getExtension()
    {
        return extension;
    }
}
