/*
 * Holds a message count, a title and a body, which start at zero and empty text.
 */
package com.huawei.anyoffice.mail.service;

public class InitialMessage {
	private int messageCount = 0;
	
	private String title = "";
	
	private String body = "";

}
