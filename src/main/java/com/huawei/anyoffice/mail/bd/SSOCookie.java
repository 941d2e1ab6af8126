package com.huawei.anyoffice.mail.bd;

import java.util.List;

/**
 * 获取FUSIONSPHERE 的SSO Cookie接口对应的BD类
 */
public class SSOCookie
{

    /**
     * Reached through getList and setList; errorCode is reached through getErrcode and setErrcode.
     * Both are null until set.
     */
    private List<String> cookie;

    private String errorCode;

    /**
     * @return 返回 cookie
     * @see #cookie
     */
    public List<String> getList()
    {
        return cookie;
    }

    /**
     * @param 将cookie 设置为
     * @see #cookie
     */
    public void setList(List<String> cookie)
    {
        this.cookie = cookie;
    }

    public String getErrcode()
    {
        return errorCode;
    }

    public void setErrcode(String errorCode)
    {
        this.errorCode = errorCode;
    }
    
}
