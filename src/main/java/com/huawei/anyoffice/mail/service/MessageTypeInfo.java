/*
 * Wraps a single integer message type behind a getter and setter; the value defaults to 0.
 */
package com.huawei.anyoffice.mail.service;

public class MessageTypeInfo {

	private int messageType;

	public int getMessageType() {
		return messageType;
	}


	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}



}
