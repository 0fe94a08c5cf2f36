/*
 * Two public strings: the message text and the response code.
 */
package com.pririvel.lfcircle.bean;

/**
 * 发送消息的返回
 */
public class MessageChatSendBean {
   public String message;
   public String responseCode;
}
