package com.huawei.anyoffice.mail;

public final class BuildConfig {

}
