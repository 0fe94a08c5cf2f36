/*
 * Two public strings, message and responseCode, with no behavior.
 */
package com.pririvel.lfcircle.bean;

/**
 * 删除消息
 */
public class MessageDeleteBean {
    public String message;
    public String responseCode;
}
