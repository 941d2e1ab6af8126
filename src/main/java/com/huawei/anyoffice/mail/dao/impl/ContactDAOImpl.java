/*
 * Implements ContactDAO with native methods only and keeps no fields, so one shared instance is
 * enough, and the implicit no-argument constructor lets DAOFactory build it. The native side is
 * bound by class, package, method name and signature, so renaming any of them makes the call throw
 * UnsatisfiedLinkError.
 */
package com.huawei.anyoffice.mail.dao.impl;

import com.huawei.anyoffice.mail.dao.ContactDAO;

/**
 * Native side of ContactDAO, in the anymail library.
 */
public class ContactDAOImpl implements ContactDAO {
    public native String addContact(String param);
    public native String editContact(String param);
    public native String delContact(String param);
    public native String getLocalContacts(String param);
    public native String getUnSyncContacts();
    public native String setContactSyncStatus(String param);
    public native String getNoDisplayNameContactList();
    public native String updateDisplayNameList(String param);
    public native String getLocalAndBufferContacts(String param);
    public native String getRemoteContacts(String param);
    public native String getRemoteContact(String param);
    public native String syncLocalContact();
    public native String getLocalOrBufferContact(String param);
    public native String clearUIDiplayName();
}
