/*
 * Stand-in for the SDK's NoRecommendedAppException: thrown when no app is installed that opens the document.
 */
package com.huawei.anyoffice.sdk.exception;

public class NoRecommendedAppException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoRecommendedAppException(String message) {
        super(message);
    }
}
