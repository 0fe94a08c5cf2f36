/*
 * Carries a message, a response code and MsgNum, all as strings.
 */
package com.pririvel.lfcircle.bean;

public class NoReadBean {
	public String message;
	public String responseCode;
	public String MsgNum;
}
