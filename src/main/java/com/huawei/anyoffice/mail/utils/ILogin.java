/*
 * Empty interface with no methods; it declares no behaviour.
 */
package com.huawei.anyoffice.mail.utils;

public interface ILogin {

}
