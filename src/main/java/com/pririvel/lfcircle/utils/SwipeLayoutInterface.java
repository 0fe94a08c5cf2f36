/*
 * Contract for views that can be opened, closed and asked for their SwipeLayout.Status.
 */
package com.pririvel.lfcircle.utils;

public interface SwipeLayoutInterface {
	void open();
	
	void close();
	
	SwipeLayout.Status getCurrentStatus();
}
