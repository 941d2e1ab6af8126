/*
 * Gives every reply bean a single errorCode string and makes it Serializable; the code stays null
 * until it is set.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;

/**
 * Root of the reply beans: every engine reply carries an errorCode ("0" is success).
 */
public class BasicBD implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String errorCode;

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }
}
