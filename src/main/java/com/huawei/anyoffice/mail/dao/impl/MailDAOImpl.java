/*
 * Implements MailDAO with native methods only. It keeps no fields, so a single instance serves
 * every caller, and the implicit no-argument constructor lets DAOFactory create it reflectively.
 * Each method is bound to native code by class, package, method name and signature, so renaming
 * the class, moving it or changing a method breaks that binding.
 */
package com.huawei.anyoffice.mail.dao.impl;

import com.huawei.anyoffice.mail.dao.MailDAO;

/**
 * Native side of MailDAO, in the anymail library.
 */
public class MailDAOImpl implements MailDAO {
    /**
     * The JVM links each native method on its first call, unless the library registered it when it
     * was loaded. Any call made before the library is loaded, or for a method that has no native
     * function, throws UnsatisfiedLinkError.
     */
    public native String getCachedMailList(String param);
    public native String getUidList(String param);
    public native String getSpecificMailList(String param);
    public native String getUpdateStatus(String param);
    public native String getElderMailList(String param);
    public native String getMailCount(String param);
    public native String getMailSummary(String param);
    public native String searchLocalMail(String param);
    public native String getMailDetail(String param);
    public native String getMailImage(String param);
    public native String enterEditMail(String param);
    public native String leaveEditMail(String param);
    public native String getAttachDownloadPolicy(String param);
    public native String getAttachment(String param);
    public native String cancelDownload(String param);
    public native String markRead(String param);
    public native String markStar(String param);
    public native String moveMail(String param);
    public native String deleteMail(String param);
    public native String sendMail(String param);
    public native String updateDraft(String param);
    public native String getMailboxInfo(String param);
    public native String getLocalFolderList(String param);
    public native String getRemoteFolderList(String param);
    public native String subscribeFolder(String param);
    public native String pushFolder(String param);
    public native String favouriteFolder(String param);
    public native String newFolder(String param);
    public native String deleteFolder(String param);
    public native String processCalendarMail(String param);
    public native String getMailAddresseeList(String param);
    public native String mailLogout(String param);
}
