/*
 * Forwards push events to one registered PushServiceCallback. setCallback stores the callback, and
 * notifyMessage passes action, did and fid to it unchanged.
 */
package com.huawei.anyoffice.mail.service;

import com.huawei.anyoffice.log.L;

/**
 * 回调消息API.
 */
public class PushServiceCallbackApi  {
	 /**
     * 消息回调接口
     */
    private PushServiceCallback callback = null;
    
    /**
     * A null argument is ignored, so any callback already stored is kept.
     */
    public void setCallback(PushServiceCallback callback) {
        if(null != callback) {
            this.callback = callback;
        }
    }

	public void notifyMessage(int action, Object did, Object fid) {
		L.infoWithTag("UI_NOTIFY", "PushServiceCallbackApi -> callbackImpl");
    	// setCallback must have stored a callback first; with none stored, this call throws
    	// NullPointerException.
    	callback.onPushEvent(action, did, fid);
	}

}
