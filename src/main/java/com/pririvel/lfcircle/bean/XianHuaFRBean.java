/*
 * Holds a response code and two lists, List and List1, whose rows share fields for update time,
 * order ids, user id, nickname, head, full head, flowers and eggs.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class XianHuaFRBean {
	public String responseCode;
	
	public class MyXianHuaFRBean{
		public String Up_time;
		public String forderid;
		public String Usr_nickname;
		public String eggs;
		public String Usr_id;
		public String Usr_head;
		public String flowers;
		public String orderid;
		public String Usr_fullhead;
		
	}
	
	public class FriendXianHuaFRBean{
		public String Up_time;
		public String forderid;
		public String Usr_nickname;
		public String eggs;
		public String Usr_id;
		public String Usr_head;
		public String flowers;
		public String orderid;
		public String Usr_fullhead;
		
	}
	
	public ArrayList<MyXianHuaFRBean> List = new ArrayList<MyXianHuaFRBean>();
	public  ArrayList<FriendXianHuaFRBean> List1 = new ArrayList<FriendXianHuaFRBean>();
	/**
	 * These fields take the FR row types, and as inner classes they are built against this bean.
	 */
	public MyXianHuaFRBean MyXianHuaBean = new MyXianHuaFRBean();
	public FriendXianHuaFRBean FriendXianHuaBean = new FriendXianHuaFRBean();
}
