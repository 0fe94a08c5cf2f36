/*
 * Holds a response code and a My list and an All list of rows, each with a user id, nickname,
 * head, order id and two value strings.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class XianHuaBean {
	public String responseCode;
	
	public class MyXianHuaBean{
		public String rvalues1;
		public String Usr_id ;
	    public String Usr_nickname;
	    public String Usr_head;
	    public String orderid;
	    public String rvalues;
	}
	
	public class AllXianHuaBean{
		 public String rvalues1;
		   public String Usr_id ;
	       public String Usr_nickname;
	       public String Usr_head;
	       public String orderid;
	       public String rvalues;
		
	}
	
	public ArrayList<MyXianHuaBean> MyList = new ArrayList<MyXianHuaBean>();
	public ArrayList<AllXianHuaBean> AllList = new ArrayList<AllXianHuaBean>();
	/**
	 * One preset instance of each row type, created through this enclosing bean.
	 */
	public  MyXianHuaBean myXianHuaBean = new MyXianHuaBean();
	public AllXianHuaBean allXianHuaBean = new AllXianHuaBean();
}
