/*
 * Holds a response code and two lists, List and List1, whose row types share fields for level,
 * order ids, user id, nickname, head, full head and P_CountP.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class DengJiFRBean {

	public String responseCode;

	public class MyDengJiFRBean {
		public String Ul_level;
		public String forderid;
		public String Usr_nickname;
		public String Usr_id;
		public String P_CountP;
		public String Usr_head;
		public String orderid;
		public String Usr_fullhead;


	}
	public class FriendDengJiFRBean {
		public String Ul_level;
		public String forderid;
		public String Usr_nickname;
		public String Usr_id;
		public String P_CountP;
		public String Usr_head;
		public String orderid;
		public String Usr_fullhead;

	}

	public ArrayList<MyDengJiFRBean> List = new ArrayList<MyDengJiFRBean>();
	public ArrayList<FriendDengJiFRBean> List1 = new ArrayList<FriendDengJiFRBean>();
	/**
	 * Despite their names, these two fields hold the FR row types, one instance each, built
	 * against this enclosing object.
	 */
	public MyDengJiFRBean MyDengJiBean = new MyDengJiFRBean();
	public FriendDengJiFRBean FriendDengJiBean = new FriendDengJiFRBean();
}
