/*
 * Computes an integer downsampling factor for an image from how many whole screen widths and
 * heights it spans, never below 1.
 */
package com.pririvel.lfcircle.utils;

import android.view.Display;
import android.view.WindowManager;

public class GetBmpScare {
	int width,height;
	
	@SuppressWarnings("deprecation")
	public  int getImageWHScale(WindowManager wm,int imagewidth,int imageheight){
		 
		Display display = wm.getDefaultDisplay();
		 int screenWidth = display.getWidth();
		 int screenHeight = display.getHeight();

		 int scare=1;
		 
		 int widthScare=imagewidth/screenWidth;
		 int heightScare=imageheight/screenHeight;
		 
		 
		 
		 // Takes the smaller truncated ratio; e.g. 3000x1000 on a 1080x1920 screen gives 2 and 0,
		 // so 0, raised to 1 below.
		 if(widthScare>=heightScare&&widthScare>=1){
			 scare=heightScare;
		 }else if(widthScare<heightScare&&heightScare>=1){
			 scare=widthScare;
		 }
		 
		 if(scare<1){
			 scare=1;
		 }
		 
		 return scare;
	}
	
	

}
