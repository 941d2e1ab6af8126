/*
 * Serializable record of a mail folder's path together with its total, unread and flagged message
 * counts. All of them are held as strings, so callers must parse the counts before doing
 * arithmetic.
 */
package com.huawei.anyoffice.mail.bd;

public class MailCountBD extends BasicBD
{

    private static final long serialVersionUID = -5659555139174091584L;

    private String folderPath;//文件夹路径

    /**
     * The counts have no default and are strings, so each is null until set; parsing one before it
     * is set would fail.
     */
    private String maxCount;//报文总数
    
    private String unreadCount;//未读报文个数
    
    private String flagCount;//旗标报文个数
    
    public String getFolderPath()
    {
        return folderPath;
    }
    
    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    } 

    public String getMaxCount()
    {
        return maxCount;
    }
    
    public void setMaxCount(String maxCount)
    {
        this.maxCount = maxCount;
    }
    
    public String getUnreadCount()
    {
        return unreadCount;
    }
    
    public void setUnreadCount(String unreadCount)
    {
        this.unreadCount = unreadCount;
    }
    
    public String getFlagCount()
    {
        return flagCount;
    }
    
    public void setFlagCount(String flagCount)
    {
        this.flagCount = flagCount;
    }
}
