/*
 * Serializable record of one mail's status: uid, flag, star flag, logical delete flag, reply state
 * and icon code, all strings. Unlike MailListItemBD, none of them has a default, so each field is
 * null until set.
 */
package com.huawei.anyoffice.mail.bd;

public class MailStatusBD extends BasicBD
{
    private static final long serialVersionUID = 6144987615191937337L;

    /**
     * None of these fields is initialised, so every getter returns null until its setter is
     * called.
     */
    private String uid;
    
    /**
     * The flag is kept as an unvalidated string and is separate from starFlag.
     */
    private String flag;
    //是否是旗标
    private String starFlag;
    
    /**
     * deleted is a string, so callers compare it as text; null means it was never set.
     */
    private String deleted;// 逻辑删除标志
    
    private String mailReplyState;// 邮件回复标记
    //电子邮件状态:未阅读/未回复 icon：01、未阅读/已回复 icon：10、已阅读/已回复 icon：11、待办 icon：02
    private String icon;
    
    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }
    
    public String getFlag()
    {
        return flag;
    }

    public void setFlag(String flag)
    {
        this.flag = flag;
    }
    
    public String getStarFlag()
    {
        return starFlag;
    }

    public void setStarFlag(String starFlag)
    {
        this.starFlag = starFlag;
    }
    
    public String getDeleted()
    {
        return deleted;
    }

    public void setDeleted(String deleted)
    {
        this.deleted = deleted;
    }

    
    /**
     * @return 返回 mailReplyState
     * @see #mailReplyState
     */
    public String getMailReplyState()
    {
        return mailReplyState;
    }

    
    /**
     * @param 将mailReplyState 设置为
     * @see #mailReplyState
     */
    public void setMailReplyState(String mailReplyState)
    {
        this.mailReplyState = mailReplyState;
    }

    
    /**
     * The icon is returned as a raw string code; nothing here checks that it is one of the listed
     * values.
     */
    public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
    
}
