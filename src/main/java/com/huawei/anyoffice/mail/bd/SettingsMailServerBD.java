/*
 * Describes one mail account's server configuration: account identity, EAS, sending and receiving
 * server addresses, ports and security settings, and the password. The password is held encrypted
 * in passwordEnc through EncryptTool, while a separate plaintext field is filled only on demand by
 * decryptPassWord; getPassword always answers by decrypting passwordEnc, first encrypting a lone
 * plaintext if no ciphertext exists. Instances are flattened as an Android Parcelable, where the
 * password travels as the decrypted string and is re-encrypted on arrival. equals and hashCode
 * build on the same fields and on the password, and clone gives a shallow copy.
 */
package com.huawei.anyoffice.mail.bd;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.anyoffice.sdk.sandbox.EncryptTool;

public class SettingsMailServerBD implements Parcelable, Cloneable
{
    /**
     * 邮件域名
     */
    private String mailDomain = "";
    
    /**
     * 邮箱账号
     */
    private String userName = "";
    
    /**
     * 邮箱地址
     */
    private String mailAddress = "";
    
    /**
     * 邮箱密码明文
     */
    private String password;
    
    /**
     * 邮箱密码加密的密文
     */
    private String passwordEnc;
    
    /**
     * 邮件服务类型
     */
    private String serverType = "0";
    
    /**
     * EAS服务器地址
     */
    private String easServerAddress = "";
    
    /**
     * EAS是否使用SSL
     */
    private String easTransSecurityCfg = "0";
    
    /**
     * EAS服务器端口
     */
    private String easServerPort = "80";
    
    /**
     * 发送服务器地址
     */
    private String sendServerAddress;
    
    /**
     * 发送服务器端口
     */
    private String sendServerPort = "25";
    
    /**
     * 收邮件服务器地址
     */
    private String receiveServerAddress = "";
    
    /**
     * 收邮件连接方式
     */
    private String receiveTransSecurityCfg = "0";
    
    /**
     * 收邮件服务器端口
     */
    private String receiveServerPort = "143";
    
    /**
     * 是否记住密码
     */
    private String rememberPwdFlag;
    
    /**
     * 网关用户名
     */
    private String gatewayUserName = "";
    
    /**
     * 设备ID
     */
    private String deviceID = "";
    
    /**
     * EAS的Traveler后缀
     */
    private String easTraveler = "/servlet/traveler";
    
    public String getEasTraveler()
    {
        return easTraveler;
    }
    
    public void setEasTraveler(String easTraveler)
    {
        this.easTraveler = easTraveler;
    }
    
    public String getGatewayUserName()
    {
        return gatewayUserName;
    }
    
    public void setGatewayUserName(String gatewayUserName)
    {
        this.gatewayUserName = gatewayUserName;
    }
    
    public String getDeviceID()
    {
        return deviceID;
    }
    
    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }
    
    public String getRememberPwdFlag()
    {
        return rememberPwdFlag;
    }
    
    public void setRememberPwdFlag(String rememberPwdFlag)
    {
        this.rememberPwdFlag = rememberPwdFlag;
    }
    
    public String getMailDomain()
    {
        return mailDomain;
    }
    
    public void setMailDomain(String mailDomain)
    {
        this.mailDomain = mailDomain;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public String getMailAddress()
    {
        return mailAddress;
    }
    
    public void setMailAddress(String mailAddress)
    {
        this.mailAddress = mailAddress;
    }
    
    /**
     * 清空密码
     */
    public void clearPassWord()
    {
        // String.replace of the whole value by "" always yields an empty string, so a non-null
        // plaintext becomes "" rather than null; passwordEnc is not touched, so getPassword still
        // returns the previous password afterwards.
        if (this.password != null)
        {
            this.password = this.password.replace(this.password, "");
        }
    }
    
    /**
     * 解密出明文密码
     */
    public void decryptPassWord()
    {
        // Fills only the plaintext field from passwordEnc; no other accessor reads that field
        // except getPassword's check for a missing ciphertext and clearPassWord.
        this.password = EncryptTool.decryption(this.passwordEnc);
    }
    
    /**
     * 返回密码
     * 
     * @return 解密后的明文密码
     */
    public String getPassword()
    {
        // This branch runs when the plaintext field is non-null but passwordEnc is null, for
        // example after clearPassWord left "" behind; setPassword then stores the ciphertext, or
        // keeps the empty string as is, so even this getter can change the object.
        if (password != null && passwordEnc == null)
        {
            // 只有明文而没有密文时，先把明文加密保存
            setPassword(password);
        }
        // The returned value always comes from decrypting passwordEnc, never from the plaintext
        // field directly.
        return EncryptTool.decryption(this.passwordEnc);
    }
    
    /**
     * 加密明文为密文存储
     * 
     * @param password 明文密码
     */
    public void setPassword(String password)
    {
        // Null and "" skip encryption and are stored as they are, so passwordEnc stays null for no
        // password and "" for an empty one; any other value is replaced by its EncryptTool
        // ciphertext, and the plaintext field is left untouched.
        if (TextUtils.isEmpty(password))
        {
            this.passwordEnc = password;
        }
        else
        {
            this.passwordEnc = EncryptTool.encryption(password);
        }
    }
    
    public String getServerType()
    {
        return serverType;
    }
    
    public void setServerType(String serverType)
    {
        this.serverType = serverType;
    }
    
    public String getEasServerAddress()
    {
        return easServerAddress;
    }
    
    public void setEasServerAddress(String easServerAddress)
    {
        this.easServerAddress = easServerAddress;
    }
    
    public String getEasTransSecurityCfg()
    {
        return easTransSecurityCfg;
    }
    
    public void setEasTransSecurityCfg(String easTransSecurityCfg)
    {
        this.easTransSecurityCfg = easTransSecurityCfg;
    }
    
    public String getEasServerPort()
    {
        return easServerPort;
    }
    
    public void setEasServerPort(String easServerPort)
    {
        this.easServerPort = easServerPort;
    }
    
    public String getSendServerAddress()
    {
        return sendServerAddress;
    }
    
    public void setSendServerAddress(String sendServerAddress)
    {
        this.sendServerAddress = sendServerAddress;
    }
    
    public String getSendServerPort()
    {
        return sendServerPort;
    }
    
    public void setSendServerPort(String sendServerPort)
    {
        this.sendServerPort = sendServerPort;
    }
    
    public String getReceiveServerAddress()
    {
        return receiveServerAddress;
    }
    
    public void setReceiveServerAddress(String receiveServerAddress)
    {
        this.receiveServerAddress = receiveServerAddress;
    }
    
    public String getReceiveTransSecurityCfg()
    {
        return receiveTransSecurityCfg;
    }
    
    public void setReceiveTransSecurityCfg(String receiveTransSecurityCfg)
    {
        this.receiveTransSecurityCfg = receiveTransSecurityCfg;
    }
    
    public String getReceiveServerPort()
    {
        return receiveServerPort;
    }
    
    public void setReceiveServerPort(String receiveServerPort)
    {
        this.receiveServerPort = receiveServerPort;
    }
    
    /** {@inheritDoc} */
    public int describeContents()
    {
        // Only strings are written, with no file descriptors or other special objects, so the
        // content flags are 0.
        return 0;
    }
    
    /** {@inheritDoc} */
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match createFromParcel exactly: seventeen strings in the same
        // sequence, or every later field shifts.
        dest.writeString(this.mailDomain);
        dest.writeString(this.userName);
        dest.writeString(this.mailAddress);
        // The password is written as the decrypted value from getPassword, which may first encrypt
        // a lone plaintext; neither the passwordEnc ciphertext nor the plaintext field is written
        // as such.
        dest.writeString(this.getPassword());
        dest.writeString(this.serverType);
        dest.writeString(this.easServerAddress);
        dest.writeString(this.easTransSecurityCfg);
        dest.writeString(this.easServerPort);
        dest.writeString(this.sendServerAddress);
        dest.writeString(this.sendServerPort);
        dest.writeString(this.receiveServerAddress);
        dest.writeString(this.receiveTransSecurityCfg);
        dest.writeString(this.receiveServerPort);
        dest.writeString(this.rememberPwdFlag);
        dest.writeString(this.deviceID);
        dest.writeString(this.gatewayUserName);
        dest.writeString(this.easTraveler);
    }
    
    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel; it
     * reads the strings back in the exact order writeToParcel emits them.
     */
    public static final Parcelable.Creator<SettingsMailServerBD> CREATOR = new Parcelable.Creator<SettingsMailServerBD>()
    {
        
        /** {@inheritDoc} */
        public SettingsMailServerBD createFromParcel(Parcel source)
        {
            // The no-arg constructor applies the field defaults, but every parceled field is then
            // overwritten, so a null that was sent arrives as null rather than as its default; the
            // plaintext password field stays null.
            SettingsMailServerBD mailServerInfo = new SettingsMailServerBD();
            mailServerInfo.mailDomain = source.readString();
            mailServerInfo.userName = source.readString();
            mailServerInfo.mailAddress = source.readString();
            // setPassword re-encrypts the received plaintext into passwordEnc, or keeps null or ""
            // as they are.
            mailServerInfo.setPassword(source.readString());
            mailServerInfo.serverType = source.readString();
            mailServerInfo.easServerAddress = source.readString();
            mailServerInfo.easTransSecurityCfg = source.readString();
            mailServerInfo.easServerPort = source.readString();
            mailServerInfo.sendServerAddress = source.readString();
            mailServerInfo.sendServerPort = source.readString();
            mailServerInfo.receiveServerAddress = source.readString();
            mailServerInfo.receiveTransSecurityCfg = source.readString();
            mailServerInfo.receiveServerPort = source.readString();
            mailServerInfo.rememberPwdFlag = source.readString();
            mailServerInfo.deviceID = source.readString();
            mailServerInfo.gatewayUserName = source.readString();
            mailServerInfo.easTraveler = source.readString();
            return mailServerInfo;
        }
        
        /** {@inheritDoc} */
        public SettingsMailServerBD[] newArray(int size)
        {
            // Required by Parcelable.Creator; returns an array whose elements are all null.
            return new SettingsMailServerBD[size];
        }
    };
    
    public String getString(String password)
    {
        return null;
    }
    
    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone makes a field-by-field shallow copy; since every field is an immutable
        // String, the copy shares no mutable state, and implementing Cloneable keeps the exception
        // from being thrown.
        return super.clone();
    }
    
    /** {@inheritDoc} */
    public boolean equals(Object obj)
    {
        boolean result = false;
        // super.equals is Object identity, used below as a fallback after the field comparison.
        boolean isSame = super.equals(obj);
        if (obj instanceof SettingsMailServerBD)
        {
            SettingsMailServerBD server = (SettingsMailServerBD)obj;
            // 没有密码密文的对象一律视为不相等
            if (server.passwordEnc != null)
            {
                // && binds tighter than ||, so this reads as (all listed fields equal) || same
                // reference; that fallback is reached only when the other object has a ciphertext,
                // so an object with null passwordEnc is unequal even to itself. Passwords are
                // compared as ciphertext, easTraveler and gatewayUserName are not compared, and
                // only rememberPwdFlag and sendServerAddress go through null-tolerant
                // TextUtils.equals; the other fields are dereferenced on the other object and must
                // be non-null there.
                result =
                        server.deviceID.equals(this.deviceID) && server.easServerAddress.equals(this.easServerAddress)
                                && server.easServerPort.equals(this.easServerPort)
                                && server.easTransSecurityCfg.equals(this.easTransSecurityCfg)
                                && server.mailAddress.equals(this.mailAddress)
                                && server.mailDomain.equals(this.mailDomain)
                                && server.passwordEnc.equals(this.passwordEnc)
                                && server.receiveServerAddress.equals(this.receiveServerAddress)
                                && server.receiveServerPort.equals(this.receiveServerPort)
                                && server.receiveTransSecurityCfg.equals(this.receiveTransSecurityCfg)
                                && TextUtils.equals(server.rememberPwdFlag, this.rememberPwdFlag)
                                && TextUtils.equals(server.sendServerAddress, this.sendServerAddress)
                                && server.sendServerPort.equals(this.sendServerPort)
                                && server.serverType.equals(this.serverType) && server.userName.equals(this.userName)
                                || isSame;
            }
        }
        return result;
    }
    
    /** {@inheritDoc} */
    public int hashCode()
    {
        // Adds each field's hash onto a base of 100 with int arithmetic that wraps on overflow, so
        // field order does not matter; if every hashed string were "" or null the result would be
        // exactly 100, since "".hashCode() is 0. Only easTraveler, the password, rememberPwdFlag
        // and sendServerAddress are null-guarded; the other fields must be non-null.
        int c = 100;
        c += this.deviceID.hashCode();
        c += this.easServerAddress.hashCode();
        c += this.easServerPort.hashCode();
        c += this.easTransSecurityCfg.hashCode();
        c += this.easTraveler == null ? 0 : this.easTraveler.hashCode();
        c += this.mailAddress.hashCode();
        c += this.mailDomain.hashCode();
        // Hashes the decrypted password rather than passwordEnc, and going through getPassword can
        // store a ciphertext into passwordEnc as a side effect.
        String pwd = this.getPassword();
        c += pwd == null ? 0 : pwd.hashCode();
        c += this.receiveServerAddress.hashCode();
        c += this.receiveServerPort.hashCode();
        c += this.receiveTransSecurityCfg.hashCode();
        c += this.rememberPwdFlag == null ? 0 : this.rememberPwdFlag.hashCode();
        c += this.sendServerAddress == null ? 0 : this.sendServerAddress.hashCode();
        c += this.sendServerPort.hashCode();
        c += this.serverType.hashCode();
        c += this.userName.hashCode();
        return c;
    }
}
