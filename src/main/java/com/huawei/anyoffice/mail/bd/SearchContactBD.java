package com.huawei.anyoffice.mail.bd;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索联系人，可以搜索本地通讯录和企业通讯录
 * 
 */
public class SearchContactBD
{
    private List<ContactBD> contactBDList;

    private String searchKey;

    /**
     * int value that defaults to 0 and is stored as given.
     */
    private int localContact;

    /**
     * The result list starts empty, so getContactBDList is non-null unless setContactBDList is
     * given null.
     */
    public SearchContactBD()
    {
        contactBDList = new ArrayList<ContactBD>();
    }

    /**
     * @return 返回 contactBDList
     * @see #contactBDList
     */
    public List<ContactBD> getContactBDList()
    {
        return contactBDList;
    }

    /**
     * @param 将contactBDList 设置为
     * @see #contactBDList
     */
    public void setContactBDList(List<ContactBD> contactBDList)
    {
        this.contactBDList = contactBDList;
    }

    /**
     * @return 返回 searchKey
     * @see #searchKey
     */
    public String getSearchKey()
    {
        return searchKey;
    }

    /**
     * @param 将searchKey 设置为
     * @see #searchKey
     */
    public void setSearchKey(String searchKey)
    {
        this.searchKey = searchKey;
    }

    /**
     * @return 返回 localContact
     * @see #localContact
     */
    public int getLocalContact()
    {
        return localContact;
    }

    /**
     * @param 将localContact 设置为
     * @see #localContact
     */
    public void setLocalContact(int localContact)
    {
        this.localContact = localContact;
    }

}
