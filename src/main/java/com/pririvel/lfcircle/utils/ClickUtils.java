/*
 * Process-wide click throttle shared by all callers through one static timestamp.
 */
package com.pririvel.lfcircle.utils;

public class ClickUtils {
	
	 private static long lastClickTime; 
	   
	    public static synchronized boolean isFastClick() { 
	        long time = System.currentTimeMillis();  
	        boolean isfastS=false;
	        // A rejected call leaves lastClickTime unchanged, so calls at 0 s, 9 s and 11 s return
	        // false, true, false.
	        if ( time - lastClickTime < 10000) {  
	           isfastS=true;
	        }else{
		        lastClickTime = time;  
		        isfastS=false;
	        }
	        return isfastS; 
	    } 
	    
	    


}
