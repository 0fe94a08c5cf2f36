/*
 * Holds result, resultCode and point, where point is an int.
 */
package com.pririvel.lfcircle.bean;

public class TiShiBean {
   public String result;
   public String resultCode;
   public int point;
}
