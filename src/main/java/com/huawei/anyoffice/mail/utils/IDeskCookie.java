package com.huawei.anyoffice.mail.utils;

/**
 * One cookie of the single sign-on session: name, value and domain.
 */
public class IDeskCookie {
    private String name;

    private String value;

    private String domain;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
