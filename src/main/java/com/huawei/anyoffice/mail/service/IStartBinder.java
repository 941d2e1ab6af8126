/*
 * Empty interface that declares no methods, so implementers take on no obligations.
 */
package com.huawei.anyoffice.mail.service;

public interface IStartBinder {
}
