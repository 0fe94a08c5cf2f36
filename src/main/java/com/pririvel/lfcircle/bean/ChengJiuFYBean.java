/*
 * Holds a response code and two lists, List and List1, of rows with the same fields: order ids,
 * user id, nickname, head and full head, plus the GValue and GCount strings.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class ChengJiuFYBean {

	public String responseCode;

	public class MyChengJiuBean {
		public String GValue;
		public String forderid;
		public String Usr_nickname;
		public String Usr_id;
		public String Usr_head;
		public String orderid;
		public String GCount;
		public String Usr_fullhead;


	}
	public class FrendChengJiuBean {
		public String GValue;
		public String forderid;
		public String Usr_nickname;
		public String Usr_id;
		public String Usr_head;
		public String orderid;
		public String GCount;
		public String Usr_fullhead;

	}

	public ArrayList<MyChengJiuBean> List = new ArrayList<MyChengJiuBean>();
	public ArrayList<FrendChengJiuBean> List1 = new ArrayList<FrendChengJiuBean>();
	/**
	 * This field reuses the inner class's name, but Java keeps field names and type names apart,
	 * so both still resolve.
	 */
	public MyChengJiuBean MyChengJiuBean = new MyChengJiuBean();
	public FrendChengJiuBean FrendChengJiuBean = new FrendChengJiuBean();
}
