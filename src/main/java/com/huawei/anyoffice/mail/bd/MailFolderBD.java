/*
 * Serializable record describing one mail folder: its path, several string flags for favourite,
 * push, system and subscription, an int type, an unread count, and booleans for fixed-folder
 * status and interface selection.
 */
package com.huawei.anyoffice.mail.bd;

/**
 * 邮件模块：文件夹实体类
 */
public class MailFolderBD  extends BasicBD
{
    private static final long serialVersionUID = -5514066145844141221L;

    private String folderPath;//文件夹路径
    
    /**
     * favourite, pushFlag, isSystem and subscribeFlag are strings with no default, so each is null
     * until set; callers compare them as text rather than as booleans.
     */
    private String favourite;//是否是常用文件夹
    
    private String pushFlag;//新邮件推送标志
    
    private String isSystem;//是否是系统文件夹
    
    private String subscribeFlag;//同步标志
    
    /**
     * type is an int, so an unset folder reports 0.
     */
    private int type;//文件夹类型
    
    private boolean isFixedFolder;//是否是收件箱、草稿箱、已发送、垃圾箱
    
    /**
     * The unread count here is an int, unlike MailCountBD, which keeps its counts as strings.
     */
    private int unreadNum;//未读邮件个数

    /**
     * Selection is a plain boolean that starts false; nothing in this class resets it when other
     * folders are selected.
     */
    private boolean isSelectedFolder;//文件夹是否被选中
    
    public String getFolderPath()
    {
        return folderPath;
    }
    
    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }
    
    public String getFavourite()
    {
        return favourite;
    }
    
    public void setFavourite(String favourite)
    {
        this.favourite = favourite;
    }
    
    public String getPushFlag()
    {
        return pushFlag;
    }
    
    public void setPushFlag(String pushFlag)
    {
        this.pushFlag = pushFlag;
    }
    
    public String getIsSystem()
    {
        return isSystem;
    }
    
    public void setIsSystem(String isSystem)
    {
        this.isSystem = isSystem;
    }
    
    public String getSubscribeFlag()
    {
        return subscribeFlag;
    }
    
    public void setSubscribeFlag(String subscribeFlag)
    {
        this.subscribeFlag = subscribeFlag;
    }
    
    public int getType()
    {
        return type;
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public boolean isFixedFolder()
    {
        return isFixedFolder;
    }
    
    /**
     * The boolean accessors are named isFixedFolder and setFixedFolder, following the JavaBean
     * pattern for boolean properties that start with "is".
     */
    public void setFixedFolder(boolean isFixedFolder)
    {
        this.isFixedFolder = isFixedFolder;
    }
    
    public int getUnreadNum()
    {
        return unreadNum;
    }
    
    public void setUnreadNum(int unreadNum)
    {
        this.unreadNum = unreadNum;
    }

    
    public boolean isSelectedFolder() {
		return isSelectedFolder;
	}

	public void setSelectedFolder(boolean isSelectedFolder) {
		this.isSelectedFolder = isSelectedFolder;
	}

}
