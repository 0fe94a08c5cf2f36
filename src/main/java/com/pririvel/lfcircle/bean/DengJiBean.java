/*
 * Holds a response code and a My list and an All list of rows that share one field layout: user
 * id, nickname, head, order id and two value strings.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class DengJiBean {
	public String responseCode;

	public class MyDengJiBean {
		public String rvalues1;
		public String Usr_id;
		public String Usr_nickname;
		public String Usr_head;
		public String orderid;
		public String rvalues;

	}

	public class AllDengJiBean {
		public String rvalues1;
		public String Usr_id;
		public String Usr_nickname;
		public String Usr_head;
		public String orderid;
		public String rvalues;

	}

	public ArrayList<MyDengJiBean> MyList = new ArrayList<MyDengJiBean>();
	public ArrayList<AllDengJiBean> AllList = new ArrayList<AllDengJiBean>();
	/**
	 * Inner classes need an enclosing DengJiBean, and these initializers supply it implicitly.
	 */
	public MyDengJiBean MyDengJiBean = new MyDengJiBean();
	public AllDengJiBean allDengJiBean = new AllDengJiBean();
}
