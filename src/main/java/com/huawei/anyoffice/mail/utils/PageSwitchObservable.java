package com.huawei.anyoffice.mail.utils;

import java.util.Observable;

/**
 * An Observable subclass with no added members or behaviour.
 */
public class PageSwitchObservable extends Observable {

}
