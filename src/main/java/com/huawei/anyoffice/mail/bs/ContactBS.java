package com.huawei.anyoffice.mail.bs;

import com.huawei.anyoffice.mail.bd.ListBD;

/**
 * 功能简述:联系人业务接口
 */
public interface ContactBS {

    /**
     * 查询联系人组
     * @param json 请求字符串
     * @return ListBD联系人组信息
     */
    public ListBD queryContactGroups(String json);

    /**
     * 查询联系人
     *
     * @param json 请求字符串
     * @return ListBD 联系人信息
     */
    public ListBD queryContacts(String json);
}
