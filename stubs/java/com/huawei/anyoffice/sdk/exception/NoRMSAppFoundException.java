/*
 * Stand-in for the SDK's NoRMSAppFoundException: thrown when no rights-management app is installed to open the document.
 */
package com.huawei.anyoffice.sdk.exception;

public class NoRMSAppFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoRMSAppFoundException(String message) {
        super(message);
    }
}
