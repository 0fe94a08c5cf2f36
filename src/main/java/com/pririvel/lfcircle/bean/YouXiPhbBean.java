/*
 * Holds a response code and a data object with two lists: mytop rows that carry game and user ids
 * and points, and top rows with a nickname and points.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class YouXiPhbBean {
	
	public String responseCode;
	public class data{
		
		public class MytopPhb{
			public String orderid;
			public String updatetime;
			public String G_name;
			public String G_points;
			public String Gt_id;
			public String G_id;
			public String Usr_id;
		}
		
		public class topPhb{
			public String updatetime;
			public String g_points;
			public String usr_nickname;
		}
		public ArrayList<MytopPhb> mytop = new ArrayList<MytopPhb>();
		public ArrayList<topPhb> top = new ArrayList<topPhb>();
	}
	public data data = new data();
}
