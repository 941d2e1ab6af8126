/*
 * Plain mutable holder for gateway connection settings: external and internal addresses with their
 * ports, the gateway account name and an auto-login code. Unlike the other settings beans it
 * extends nothing and implements no interface, and all values are Strings with defaults applied at
 * initialisation.
 */
package com.huawei.anyoffice.mail.bd;

public class SettingsGatewayBD
{
    
    /**
     * 外网地址
     */
    private String internetAddress = "";
    
    /**
     * 内网地址
     */
    private String intranetAddress = "";
    
    /**
     * 网关登录时设置的用户名
     */
    private String gatewayAccount = "";
    
    /**
     * 用户名登录自动
     */
    private String gatewayAutoLogin = "0";
    
    /**
     * internetPort
     */
    private String internetPort = "443";
    /**
     * intranetPort
     */
    private String intranetPort = "443";
    
    public String getInternetAddress()
    {
        return internetAddress;
    }
    
    public void setInternetAddress(String internetAddress)
    {
        this.internetAddress = internetAddress;
    }
    
    public String getIntranetAddress()
    {
        return intranetAddress;
    }
    
    public void setIntranetAddress(String intranetAddress)
    {
        this.intranetAddress = intranetAddress;
    }
    
    public String getGatewayAccount()
    {
        return gatewayAccount;
    }
    
    public void setGatewayAccount(String gatewayAccount)
    {
        this.gatewayAccount = gatewayAccount;
    }
    
    /**
     * Auto-login is a string code defaulting to "0" and must be compared by string value.
     */
    public String getGatewayAutoLogin()
    {
        return gatewayAutoLogin;
    }
    
    public void setGatewayAutoLogin(String gatewayAutoLogin)
    {
        this.gatewayAutoLogin = gatewayAutoLogin;
    }
    
    /**
     * Both ports are strings defaulting to "443"; callers must parse them, and the setters accept
     * any text, including null.
     */
    public String getInternetPort()
    {
        return internetPort;
    }
    
    public void setInternetPort(String internetPort)
    {
        this.internetPort = internetPort;
    }
    
    public String getIntranetPort()
    {
        return intranetPort;
    }
    
    public void setIntranetPort(String intranetPort)
    {
        this.intranetPort = intranetPort;
    }
    
}
