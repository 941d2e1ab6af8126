/*
 * Carries, along with BasicBD's error code, an attachment's uid and attachID and two paths,
 * filePath and asSavePath. All are plain strings, stored and returned without checks.
 */
package com.huawei.anyoffice.mail.bd;

public class AttachmentDownloadedBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private String uid;
    private String attachID;
    private String filePath;
    /**
     * Kept apart from filePath; nothing in this class relates the two.
     */
    private String asSavePath;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getAttachID()
    {
        return attachID;
    }

    public void setAttachID(String attachID)
    {
        this.attachID = attachID;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getAsSavePath()
    {
        return asSavePath;
    }

    public void setAsSavePath(String asSavePath)
    {
        this.asSavePath = asSavePath;
    }
}
