/*
 * Adds a uid and a boolean flag to BasicBD's fields; the flag reads false until it is set.
 */
package com.huawei.anyoffice.mail.bd;

public class SaveDraftBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    private String uid;
    private boolean autoSaveDraft;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public boolean isAutoSaveDraft()
    {
        return autoSaveDraft;
    }

    public void setAutoSaveDraft(boolean autoSaveDraft)
    {
        this.autoSaveDraft = autoSaveDraft;
    }
}
