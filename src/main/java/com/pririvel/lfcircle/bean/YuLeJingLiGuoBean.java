/*
 * Has the same two-string shape as YuLeGouMaiDJBean: message and responseCode.
 */
package com.pririvel.lfcircle.bean;

public class YuLeJingLiGuoBean {
   public String message;
   public String responseCode;
}
