package com.huawei.anyoffice.mail.service;

/**
 * 
 * 通知回调接口
 *
 */
public interface PushServiceCallback {
	/**
	 * @param action
	 * @param did
	 * @param fid
	 */
	void onPushEvent(int action, Object did, Object fid);
}
