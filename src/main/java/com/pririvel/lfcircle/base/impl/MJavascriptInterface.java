/*
 * Declares popShare, taking an image URL, content text and title value.
 */
package com.pririvel.lfcircle.base.impl;

public interface MJavascriptInterface {
	void popShare(String imgUrl,String content,String titleValue);
}
