/*
 * Serializable request record that pairs a mail uid with an index identifying which image request
 * from the interface it belongs to.
 */
package com.huawei.anyoffice.mail.bd;

public class ImageDownloadBD extends BasicBD
{
    private static final long serialVersionUID = -7892883656968483840L;

    /**
     * Starts as "" rather than null, so getMailUid returns an empty string until setMailUid is
     * called.
     */
    private String uid = "";

    /**
     * 获取邮件图片请求索引，表明界面的图片请求
     */
    private int mailImageRequestIndex;

    public String getMailUid()
    {
        return uid;
    }

    public void setMailUid(String uid)
    {
        this.uid = uid;
    }

    
    /**
     * @return 返回 mailImageRequestIndex
     * @see #mailImageRequestIndex
     */
    public int getMailImageRequestIndex()
    {
        return mailImageRequestIndex;
    }

    
    /**
     * @param 将mailImageRequestIndex 设置为
     * @see #mailImageRequestIndex
     */
    public void setMailImageRequestIndex(int mailImageRequestIndex)
    {
        this.mailImageRequestIndex = mailImageRequestIndex;
    }

}
