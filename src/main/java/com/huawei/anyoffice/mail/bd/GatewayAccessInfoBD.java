/*
 * Holds a user name, a password and two address and port pairs, one for the internet side and one
 * for the intranet side, and carries them between Android components as a Parcelable.
 * writeToParcel flattens the six fields in a fixed order, and CREATOR.createFromParcel reads them
 * back in that same order into a new instance through the setters. toString gives a log-friendly
 * summary that reports only whether the password is empty, never its text.
 */
package com.huawei.anyoffice.mail.bd;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class GatewayAccessInfoBD implements Parcelable
{
    /**
     * userName:userName
     */
    private String userName;
    
    /**
     * token:password
     */
    private String password;
    
    /**
     * 外网地址
     */
    private String internetAddress;
    
    /**
     * 内网地址
     */
    private String intranetAddress;
    
    /**
     * 外网端口号
     */
    private int internetPort;
    
    /**
     * 内网端口号
     */
    private int intranetPort;
    
    public int getInternetPort()
    {
        return internetPort;
    }
    
    public void setInternetPort(int internetPort)
    {
        this.internetPort = internetPort;
    }
    
    public int getIntranetPort()
    {
        return intranetPort;
    }
    
    public void setIntranetPort(int intranetPort)
    {
        this.intranetPort = intranetPort;
    }
    
    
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
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    /**
     * Parcel looks up this public static final field by the exact name CREATOR when it rebuilds an
     * instance, so renaming it or making it non-static breaks unparcelling.
     */
    public static final Parcelable.Creator<GatewayAccessInfoBD> CREATOR = new Parcelable.Creator<GatewayAccessInfoBD>()
    {
        
        @Override
        public GatewayAccessInfoBD createFromParcel(Parcel source)
        {
            // The reads here must match writeToParcel one for one: four strings, then two ints.
            // Adding, removing or reordering a field in only one of the two methods shifts every
            // later value into the wrong field.
            GatewayAccessInfoBD bean = new GatewayAccessInfoBD();
            bean.setUserName(source.readString());
            bean.setPassword(source.readString());
            bean.setInternetAddress(source.readString());
            bean.setIntranetAddress(source.readString());
            bean.setInternetPort(source.readInt());
            bean.setIntranetPort(source.readInt());
            return bean;
        }
        
        @Override
        public GatewayAccessInfoBD[] newArray(int size)
        {
            return new GatewayAccessInfoBD[size];
        }
    };
    
    @Override
    public int describeContents()
    {
        // Returns 0 because writeToParcel writes only strings and ints and no file descriptors.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order is user name, password, internet address, intranet address, internet
        // port, intranet port, which is the order createFromParcel reads back.
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(internetAddress);
        dest.writeString(intranetAddress);
        dest.writeInt(internetPort);
        dest.writeInt(intranetPort);
    }
    
    @Override
    public String toString()
    {
        // For example, user "u1", password "abc", internet "addr" port 443 and intranet "lan" port
        // 80 give
        // "userInfo[userName:u1,passwordEmpty:false,internetAddress:addr:443,intranetAddress:lan:80]".
        // A null or "" password shows passwordEmpty:true.
        return "userInfo[userName:" + userName + ",passwordEmpty:" + TextUtils.isEmpty(password) + ","
                + "internetAddress:" + internetAddress + ":" + internetPort
                + ",intranetAddress:" + intranetAddress + ":" + intranetPort + "]";
    }
}
