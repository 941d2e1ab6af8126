/*
 * Stand-in for the SDK's UserNotAuthenticatedException: thrown when no user has signed in to the gateway.
 */
package com.huawei.anyoffice.sdk.exception;

public class UserNotAuthenticatedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotAuthenticatedException(String message) {
        super(message);
    }
}
