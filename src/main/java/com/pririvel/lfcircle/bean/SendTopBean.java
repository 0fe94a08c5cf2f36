/*
 * Holds result, resultCode and point, all as strings, whereas TiShiBean stores point as an int.
 */
package com.pririvel.lfcircle.bean;

/*
 * 发表立即顶的返回
 * 
 */
public class SendTopBean {
   public String result;
   public String resultCode;
   public String point;
}
