/*
 * Declares the contact calls. Methods without a parameter send no request, and ContactDAOImpl
 * supplies the native bodies, so callers can hold the interface without naming the native class.
 */
package com.huawei.anyoffice.mail.dao;

/**
 * contact calls into the native engine: each takes and returns one JSON string.
 */
public interface ContactDAO {
    String addContact(String param);
    String editContact(String param);
    String delContact(String param);
    String getLocalContacts(String param);
    String getUnSyncContacts();
    String setContactSyncStatus(String param);
    String getNoDisplayNameContactList();
    String updateDisplayNameList(String param);
    String getLocalAndBufferContacts(String param);
    String getRemoteContacts(String param);
    String getRemoteContact(String param);
    String syncLocalContact();
    String getLocalOrBufferContact(String param);
    String clearUIDiplayName();
}
