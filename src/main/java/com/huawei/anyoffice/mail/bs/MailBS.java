/*
 * Declares the mail service contract the app calls for mailbox work. It covers listing and
 * searching mail in folders, reading details, images, attachments and addressees, flagging, moving
 * and deleting mail, sending mail and saving drafts, and managing folders. Nearly every operation
 * returns void and takes a MailBSCallback plus an int requestCode, so results can reach the caller
 * only through that callback. getMailCount, getMailDetailBD, getMailImageBD and
 * getSingleMailAddresseeList instead return a BD object directly. Counts and flags such as
 * displayCount, count, maxCount, flag and starFlag are passed as Strings, not numbers.
 */
package com.huawei.anyoffice.mail.bs;

import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.MailAddresseeListBD;
import com.huawei.anyoffice.mail.bd.MailCountBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailSendBD;
import com.huawei.anyoffice.mail.listener.MailBSCallback;

import java.util.List;

/**
 * <br>
 * 功能简述: MailBS业务接口接口
 * <br>
 */
public interface MailBS {
    /**
     * Several list queries take an index and a startTime alongside the callback and requestCode.
     * getUidList, getSpecificMailList and getUpdateStatus also narrow the request with a list of
     * uids.
     */
    void getCachedMailList(String folderPath, String mailType, String displayCount, MailBSCallback callback,
            int requestCode, int index, long startTime);
    void getUidList(String folderPath, String mailType, List<String> uids, String displayCount,
            MailBSCallback callback, int requestCode, int index, long startTime);
    void getSpecificMailList(String folderPath, String mailType, List<String> uids, MailBSCallback callback,
            int requestCode, int index, long startTime);
    void getUpdateStatus(String folderPath, String mailType, List<String> uids, MailBSCallback callback,
            int requestCode, int index, long startTime);
    /**
     * Unlike the list queries above, this one takes no index or startTime, and minUid, count and
     * currentShowCount are all Strings.
     */
    void getElderMailList(String folderPath, String mailType, String minUid, String count, String currentShowCount,
            MailBSCallback callback, int requestCode);
    /**
     * getMailCountAsync and getMailCount take the same folderPath and uid; the first hands its
     * outcome to the callback, while the second returns a MailCountBD.
     */
    void getMailCountAsync(String folderPath, String uid, MailBSCallback callback, int requestCode, long startTime);
    MailCountBD getMailCount(String folderPath, String uid);
    void getMailSummary(String folderPath, String uid, MailBSCallback callback, int requestCode, long startTime);
    void searchLocalMail(String folder, String type, String searchType, List<String> searchKeys, String maxCount,
            MailBSCallback callback, int requestCode);
    /**
     * fastFetch and loadMIME are String switches; getMailDetailBD takes the same two, adds
     * requestIndex and startTime, and returns the detail instead of using a callback.
     */
    void getMailDetail(String folderPath, String uid, String fastFetch, String loadMIME, MailBSCallback callback,
            int requestCode);
    void getMailImage(String folderPath, String uid, MailBSCallback callback, int requestCode);
    void enterEditMail(String folderPath, String uid, MailBSCallback callback, int requestCode);
    void leaveEditMail(String folderPath, String uid, MailBSCallback callback, int requestCode);
    void getAttachDownloadPolicy(MailBSCallback callback, int requestCode, long startTime);
    void getAttachment(String folderPath, String uid, String fileName, String attachId, String fileNewName,
            String path, MailBSCallback callback, int requestCode);
    /**
     * This is the only callback method without a requestCode; it is keyed by attachId and carries
     * a boolean pdfFlag.
     */
    void cancelDownload(String attachId, MailBSCallback callback, boolean pdfFlag);
    void markRead(String folderPath, List<String> uids, String flag, MailBSCallback callback, int requestCode);
    void markStar(String folderPath, List<String> uids, String starFlag, MailBSCallback callback, int requestCode);
    void moveMail(String srcFolderPath, String dstFolderPath, List<String> uids, MailBSCallback callback,
            int requestCode);
    void deleteMail(String folderPath, List<String> uids, MailBSCallback callback, int requestCode);
    void sendMail(MailSendBD mailSend, MailBSCallback callback, int requestCode);
    /**
     * Takes the same MailSendBD input as sendMail, plus an autoSave flag.
     */
    void saveDraft(MailSendBD mailSend, MailBSCallback callback, int requestCode, boolean autoSave);
    void getMailboxInfo(MailBSCallback callback, int requestCode, long startTime);
    void getLocalFolderList(MailBSCallback callback, int requestCode, long startTime);
    void getRemoteFolderList(MailBSCallback callback, int requestCode, long startTime);
    void subscribeFolder(String folderPath, String flag, MailBSCallback callback, int requestCode);
    void pushFolder(String folderPath, String pushFlag, MailBSCallback callback, int requestCode);
    void favouriteFolder(List<String> folders, MailBSCallback callback, int requestCode);
    void newFolder(String folderPath, MailBSCallback callback, int requestCode);
    void deleteFolder(String folderPath, MailBSCallback callback, int requestCode);
    void processCalendarMail(String folderPath, String uid, String id, String dealType, MailBSCallback callback,
            int requestCode);
    MailDetailBD getMailDetailBD(String folderPath, String uid, String fastFetch, String loadMIME, int requestIndex,
            long startTime);
    /**
     * Returning counterpart of getMailImage, with the same requestIndex and startTime that
     * getMailDetailBD takes.
     */
    ImageDownloadBD getMailImageBD(String folderPath, String uid, int requestIndex, long startTime);
    /**
     * The callback form takes a srcFolder and an index that getSingleMailAddresseeList lacks; both
     * select mail by a uids list and a String packAddresseeListType.
     */
    void getMailAddresseeList(String folderPath, String srcFolder, String mailType, List<String> uids,
            MailBSCallback callback, int requestCode, int index, String packAddresseeListType);
    MailAddresseeListBD getSingleMailAddresseeList(String folderPath, String mailType, List<String> uids,
            String packAddresseeListType);
}
