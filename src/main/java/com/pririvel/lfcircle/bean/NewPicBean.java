/*
 * Holds a response code and a list of picture items, each with a thumb, title, id, content,
 * description and image count.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class NewPicBean {
	public String responseCode;
	public class PicBean{
		public String thumb;
		public String title;
		public String id;
		public String content;
		public String description;
		public String imgcount;
		
	}
	public ArrayList<PicBean> List;
}
