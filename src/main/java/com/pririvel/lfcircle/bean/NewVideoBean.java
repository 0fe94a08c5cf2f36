/*
 * Holds a response code and a list, null until assigned, of items with an id, title, keywords,
 * description and content.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class NewVideoBean {
	public String responseCode;
	
	public class New{
		public String id;
		public String title;
		public String keywords;
		public String description;
		public String content;
	}
	
	public ArrayList<New> List;

}
