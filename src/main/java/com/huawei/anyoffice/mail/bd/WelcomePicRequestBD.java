/*
 * Holds the four string parameters of a welcome-picture request: picture info, language type, app
 * bundle ID and screen orientation, each defaulting to "" and set independently in any order.
 */
package com.huawei.anyoffice.mail.bd;

public class WelcomePicRequestBD
{
    
    /**
     * picInfo
     */
    private String picInfo = "";
    
    /**
     * languageType
     */
    private String languageType = "";
    
    /**
     * appBundleId
     */
    private String appBundleId = "";
    
    /**
     * orientation
     */
    private String orientation = "";
    
    public String getPicInfo()
    {
        return picInfo;
    }
    
    public void setPicInfo(String picInfo)
    {
        this.picInfo = picInfo;
    }
    
    public String getLanguageType()
    {
        return languageType;
    }
    
    public void setLanguageType(String languageType)
    {
        this.languageType = languageType;
    }
    
    public String getAppBundleId()
    {
        return appBundleId;
    }
    
    public void setAppBundleId(String appBundleId)
    {
        this.appBundleId = appBundleId;
    }
    
    /**
     * Orientation is free text; nothing here restricts it to particular values, and the setter
     * also accepts null.
     */
    public String getOrientation()
    {
        return orientation;
    }
    
    public void setOrientation(String orientation)
    {
        this.orientation = orientation;
    }
    
}
