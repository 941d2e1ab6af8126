/*
 * Declares the mail engine calls. Every method takes one request string and returns the engine's
 * reply string. MailDAOImpl answers each one with a native method of the same name and signature,
 * so a change here must be matched there and in the native code. The request and reply formats are
 * defined on the native side.
 */
package com.huawei.anyoffice.mail.dao;

/**
 * mail calls into the native engine: each takes and returns one JSON string.
 */
public interface MailDAO {
    String getCachedMailList(String param);
    String getUidList(String param);
    String getSpecificMailList(String param);
    String getUpdateStatus(String param);
    String getElderMailList(String param);
    String getMailCount(String param);
    String getMailSummary(String param);
    String searchLocalMail(String param);
    String getMailDetail(String param);
    String getMailImage(String param);
    String enterEditMail(String param);
    String leaveEditMail(String param);
    String getAttachDownloadPolicy(String param);
    String getAttachment(String param);
    String cancelDownload(String param);
    String markRead(String param);
    String markStar(String param);
    String moveMail(String param);
    String deleteMail(String param);
    String sendMail(String param);
    String updateDraft(String param);
    String getMailboxInfo(String param);
    String getLocalFolderList(String param);
    String getRemoteFolderList(String param);
    String subscribeFolder(String param);
    String pushFolder(String param);
    String favouriteFolder(String param);
    String newFolder(String param);
    String deleteFolder(String param);
    String processCalendarMail(String param);
    String getMailAddresseeList(String param);
    String mailLogout(String param);
}
