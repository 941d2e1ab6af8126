/*
 * Holds fields describing one mail notification, such as its message type, subject, sender and
 * folder path, behind getters and setters. Every field starts as 0 or null until it is set.
 */
package com.huawei.anyoffice.mail.service;

public class EmailMessageInfo {
    // 消息类型
    private int messageType = 0;
    // 邮件状态
    private int status = 0;
    // 邮件主题
    private String subject = null;
    // 发件人
    private String sender = null;
    // 收件人
    private String recipients = null;
    // 邮件所在文件夹路径
    private String folderPath = null;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
