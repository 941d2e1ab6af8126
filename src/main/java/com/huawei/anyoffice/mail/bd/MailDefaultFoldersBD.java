/*
 * Pairs a server type string with an array of default folder descriptions.
 */
package com.huawei.anyoffice.mail.bd;

public class MailDefaultFoldersBD extends BasicBD
{
    private static final long serialVersionUID = -7657977819255973852L;
    
    private String serverType;

    private MailFolderTypeBD[] folders;

    public String getServerType()
    {
        return serverType;
    }

    public void setServerType(String serverType)
    {
        this.serverType = serverType;
    }

    public MailFolderTypeBD[] getFolders()
    {
        // Both the getter and the setter copy the array, so resizing or replacing slots in a
        // caller's array does not change this object. The MailFolderTypeBD elements themselves are
        // shared.
        return folders == null ? null : folders.clone();
    }

    public void setFolders(MailFolderTypeBD[] folders)
    {
        this.folders = folders == null ? null : folders.clone();
    }
}
