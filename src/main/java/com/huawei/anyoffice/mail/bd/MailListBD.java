/*
 * Extends ListBD with the parameters and results of a mail list or search request: search type and
 * key, list type, a continuation marker, the server's total count and the folder path. All of them
 * are strings with no defaults.
 */
package com.huawei.anyoffice.mail.bd;

public class MailListBD extends ListBD
{
    private static final long serialVersionUID = 801620206790380902L;

	private String searchType;//搜索类型
	
	private String searchKey;//搜索关键字
	
    //邮件列表类型，0：普通邮件,1：非同步邮件
    private String mailType;
    
    //连续加载标记，1：最后一封邮件，0：还有邮件
    private String isContinue;
    
    //服务端报文总数
    private String maxCount;
    
    /**
     * folderPath has no default and is null until setFolderPath is called.
     */
    private String folderPath;

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}
	
	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}
    
    public String getMailType()
    {
        return mailType;
    }

    public void setMailType(String mailType)
    {
        this.mailType = mailType;
    }
	
	public String getIsContinue()
	{
		return isContinue;
	}

	public void setIsContinue(String isContinue) 
	{
		this.isContinue = isContinue;
	}
	
	public String getMaxCount() 
	{
		return maxCount;
	}

	public void setMaxCount(String maxCount) 
	{
		this.maxCount = maxCount;
	}

    public String getFolderPath()
    {
        return folderPath;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }
}
