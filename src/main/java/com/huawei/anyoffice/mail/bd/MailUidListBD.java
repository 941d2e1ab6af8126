/*
 * Holds a folder path and a count as text, plus a list of uids stored as given and not copied.
 * onUidList treats a null uid list as a failed sync.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class MailUidListBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private String folderPath;
    private String maxCount;
    private List<String> uids;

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

    public List<String> getUids()
    {
        return uids;
    }

    public void setUids(List<String> uids)
    {
        this.uids = uids;
    }
}
