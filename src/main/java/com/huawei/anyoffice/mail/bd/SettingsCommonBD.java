/*
 * Holds a user's general client settings as one mutable bean that extends BasicBD: display and
 * paging options, mail and calendar sync windows, reminder modes, retention, push, login mode and
 * the mail signature. Every setting is kept as a String and given a default at field
 * initialisation, so a freshly constructed instance already carries a complete default
 * configuration. The accessors are independent of each other and may be called in any order, and
 * none of them parses or validates. The one accessor with logic is getMailSignature, which turns a
 * stored line-break marker back into newlines when the signature is read.
 */
package com.huawei.anyoffice.mail.bd;

public class SettingsCommonBD extends BasicBD
{
    
    /**
     * Serialization version identifier, read only by Java serialization; changing it makes
     * instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1375827422468689453L;
    
    /**
     * 设置图标
     */
    private String icon = "";
    
    /**
     * 设置日志级别
     */
    private String logLevelEn = "";
    
    /**
     * 正文图片显示
     */
    private String showPicture = "1";
    
    /**
     * 查看头像
     */
    private String showPortrait = "1";
    
    /**
     * 每页显示份数
     */
    private String mailNumPerPage = "20";
    
    /**
     * 邮件通讯录的显示样式
     */
    private String mailSummaryRowsNum = "2";
    
    /**
     * 邮件的数目小于这个值时，下载邮件摘要时同时下载邮件正文和附件
     */
    private String mailAutoDownloadNum = "50";
    
    /**
     * 同步的邮件天数
     */
    private String mailSyncDays = "7";
    
    /**
     * 手机和服务器的邮件同步模式
     */
    private String mailDownloadMode = "2";
    
    /**
     * 日历同步天数
     */
    private String calendarSyncDays = "30";
    
    /**
     * 新邮件到来提醒
     */
    private String mailArrivalRmdMode = "0";
    
    /**
     * 邮件发送提醒
     */
    private String mailSendRmdMode = "0";
    
    /**
     * 日程、会议和任务等的处理提醒
     */
    private String dateRmdMode = "0";
    
    /**
     * 勿扰时间
     */
    private String doNotDisturbMode = "0";
    
    /**
     * 邮件签名
     */
    private String mailSignature = "";
    
    /**
     * 推送开启
     */
    private String isPushEnable = "1";
    
    /**
     * 邮件保留天数
     */
    private String mailSaveDays = "0";
    
    /**
     * 标记邮件一直保留
     */
    private String alwaysSaveMarkedMail = "1";
    
    /**
     * 默认保存的文件夹
     */
    private String defaultFldPath = "";
    
    /**
     * 在微特应用中查看邮件联系人
     */
    private String showMailContacts = "0";
    
    /**
     * 在微特应用中查看日历联系人
     */
    private String showCalendarContacts = "0";
    
    /**
     * easTraveler
     */
    private String easTraveler = "";
    
    /**
     * 显示名
     */
    private String displayName = "";
    
    /**
     * 快捷密码使能开关
     */
    private String isSimplePWDEnable = "0";
    
    /**
     * 邮件抓取间隔
     */
    private String fetchMailInterval = "0";
    
    /**
     * 登录模式的选择
     */
    private String loginModeType = "0";
    
    /**
     * 发送成功提示音开关
     */
    private String sendSucSoundEn = "1";
    
    /**
     * Returns the login mode exactly as stored, default "0"; no mapping from code to mode happens
     * here, so callers compare the string themselves.
     */
    public String getLoginModeType()
    {
        return loginModeType;
    }
    
    /**
     * Like every setter in this class, stores the argument as given: null or an unexpected code is
     * accepted and later returned unchanged by the getter.
     */
    public void setLoginModeType(String loginModeType)
    {
        this.loginModeType = loginModeType;
    }
    
    public String getIsSimplePWDEnable()
    {
        return isSimplePWDEnable;
    }
    
    public void setIsSimplePWDEnable(String isSimplePWDEnable)
    {
        this.isSimplePWDEnable = isSimplePWDEnable;
    }
    
    /**
     * Returns the fetch interval as text, default "0"; a caller that needs a number must parse it
     * and handle a non-numeric value set through the setter.
     */
    public String getFetchMailInterval()
    {
        return fetchMailInterval;
    }
    
    public void setFetchMailInterval(String fetchMailInterval)
    {
        this.fetchMailInterval = fetchMailInterval;
    }
    
    public String getIcon()
    {
        return icon;
    }
    
    public void setIcon(String icon)
    {
        this.icon = icon;
    }
    
    public String getLogLevelEn()
    {
        return logLevelEn;
    }
    
    public void setLogLevelEn(String logLevelEn)
    {
        this.logLevelEn = logLevelEn;
    }
    
    /**
     * Display options such as this one are string codes rather than booleans: showPicture and
     * showPortrait default to "1", while showMailContacts and showCalendarContacts default to "0",
     * so tests must use string equality.
     */
    public String getShowPicture()
    {
        return showPicture;
    }
    
    public void setShowPicture(String showPicture)
    {
        this.showPicture = showPicture;
    }
    
    public String getShowPortrait()
    {
        return showPortrait;
    }
    
    public void setShowPortrait(String showPortrait)
    {
        this.showPortrait = showPortrait;
    }
    
    /**
     * Page size kept as text with default "20"; the caller has to parse it to an integer, and
     * nothing here bounds the value.
     */
    public String getMailNumPerPage()
    {
        return mailNumPerPage;
    }
    
    public void setMailNumPerPage(String mailNumPerPage)
    {
        this.mailNumPerPage = mailNumPerPage;
    }
    
    public String getMailSummaryRowsNum()
    {
        return mailSummaryRowsNum;
    }
    
    public void setMailSummaryRowsNum(String mailSummaryRowsNum)
    {
        this.mailSummaryRowsNum = mailSummaryRowsNum;
    }
    
    /**
     * Per the field's own comment this count is a threshold, default "50"; it is returned as text
     * and compared by callers, not here.
     */
    public String getMailAutoDownloadNum()
    {
        return mailAutoDownloadNum;
    }
    
    public void setMailAutoDownloadNum(String mailAutoDownloadNum)
    {
        this.mailAutoDownloadNum = mailAutoDownloadNum;
    }
    
    /**
     * Mail sync window in days as text, default "7"; the calendar counterpart defaults to "30" and
     * is held separately, so changing one leaves the other as it is.
     */
    public String getMailSyncDays()
    {
        return mailSyncDays;
    }
    
    public void setMailSyncDays(String mailSyncDays)
    {
        this.mailSyncDays = mailSyncDays;
    }
    
    public String getMailDownloadMode()
    {
        return mailDownloadMode;
    }
    
    public void setMailDownloadMode(String mailDownloadMode)
    {
        this.mailDownloadMode = mailDownloadMode;
    }
    
    public String getCalendarSyncDays()
    {
        return calendarSyncDays;
    }
    
    public void setCalendarSyncDays(String calendarSyncDays)
    {
        this.calendarSyncDays = calendarSyncDays;
    }
    
    public String getMailArrivalRmdMode()
    {
        return mailArrivalRmdMode;
    }
    
    public void setMailArrivalRmdMode(String mailArrivalRmdMode)
    {
        this.mailArrivalRmdMode = mailArrivalRmdMode;
    }
    
    public String getMailSendRmdMode()
    {
        return mailSendRmdMode;
    }
    
    public void setMailSendRmdMode(String mailSendRmdMode)
    {
        this.mailSendRmdMode = mailSendRmdMode;
    }
    
    public String getDateRmdMode()
    {
        return dateRmdMode;
    }
    
    public void setDateRmdMode(String dateRmdMode)
    {
        this.dateRmdMode = dateRmdMode;
    }
    
    public String getDoNotDisturbMode()
    {
        return doNotDisturbMode;
    }
    
    public void setDoNotDisturbMode(String doNotDisturbMode)
    {
        this.doNotDisturbMode = doNotDisturbMode;
    }
    
    /**
     * The converted text is written back into the field before it is returned, so the conversion
     * happens on read rather than in the setter: a stored "Regards&hwamp;Team" comes back as
     * "Regards\nTeam", and the field then keeps that form. Because replaceAll is called on the
     * field itself, the setter must be given a non-null value, or this getter throws
     * NullPointerException.
     */
    public String getMailSignature()
    {
        mailSignature = mailSignature.replaceAll("(&hwamp;){1,1}", "\n");// 正则表达式匹配&hwamp;，转义成"\n"
        return mailSignature;
    }
    
    /**
     * Stores the raw text with its markers; converting markers to newlines is left to
     * getMailSignature.
     */
    public void setMailSignature(String mailSignature)
    {
        this.mailSignature = mailSignature;
    }
    
    public String getIsPushEnable()
    {
        return isPushEnable;
    }
    
    public void setIsPushEnable(String isPushEnable)
    {
        this.isPushEnable = isPushEnable;
    }
    
    /**
     * Retention days as text, default "0"; alwaysSaveMarkedMail, default "1", is a separate field,
     * and this getter does not consult it.
     */
    public String getMailSaveDays()
    {
        return mailSaveDays;
    }
    
    public void setMailSaveDays(String mailSaveDays)
    {
        this.mailSaveDays = mailSaveDays;
    }
    
    public String getAlwaysSaveMarkedMail()
    {
        return alwaysSaveMarkedMail;
    }
    
    public void setAlwaysSaveMarkedMail(String alwaysSaveMarkedMail)
    {
        this.alwaysSaveMarkedMail = alwaysSaveMarkedMail;
    }
    
    public String getDefaultFldPath()
    {
        return defaultFldPath;
    }
    
    public void setDefaultFldPath(String defaultFldPath)
    {
        this.defaultFldPath = defaultFldPath;
    }
    
    public String getShowMailContacts()
    {
        return showMailContacts;
    }
    
    public void setShowMailContacts(String showMailContacts)
    {
        this.showMailContacts = showMailContacts;
    }
    
    public String getShowCalendarContacts()
    {
        return showCalendarContacts;
    }
    
    public void setShowCalendarContacts(String showCalendarContacts)
    {
        this.showCalendarContacts = showCalendarContacts;
    }
    
    /**
     * Defaults to an empty string here, whereas SettingsMailServerBD has its own easTraveler field
     * defaulting to "/servlet/traveler"; nothing in either class copies one into the other.
     */
    public String getEasTraveler()
    {
        return easTraveler;
    }
    
    public void setEasTraveler(String easTraveler)
    {
        this.easTraveler = easTraveler;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
    
    public String getSendSucSoundEn()
    {
        return sendSucSoundEn;
    }
    
    public void setSendSucSoundEn(String sendSucSoundEn)
    {
        this.sendSucSoundEn = sendSucSoundEn;
    }
}
