/*
 * Carries a result string and a response code, both public and mutable.
 */
package com.pririvel.lfcircle.bean;

public class FindSignBean {
   public String result;
   public String responseCode;
}
