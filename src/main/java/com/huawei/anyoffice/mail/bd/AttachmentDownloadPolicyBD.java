/*
 * Carries a single setting, the policy string for broken attachment downloads. It is null until
 * the setter stores a value.
 */
package com.huawei.anyoffice.mail.bd;

/** 附件下载策略 . <br> */
public class AttachmentDownloadPolicyBD extends BasicBD{
	
	private static final long serialVersionUID = 4908470391204951031L;

	/** 下载异常策略 */
	private String downloadBrokenPolicy;
	
	public String getDownloadBrokenPolicy() {
		return downloadBrokenPolicy;
	}
	
	public void setDownloadBrokenPolicy(String policy) {
		this.downloadBrokenPolicy = policy;
	}
}
