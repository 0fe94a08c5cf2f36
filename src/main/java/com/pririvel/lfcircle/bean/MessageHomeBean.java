/*
 * Holds a response code and one List object that groups three message lists: circle groups, friend
 * messages with unread counts, and system messages.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class MessageHomeBean {
	public String responseCode;
	/**
	 * Inside this class the name List means this nested type, not java.util.List, because the
	 * member type shadows that name.
	 */
	public class List{
		public class GroupBean{
			public String GroupName;//圈子名字
			public String online;//在线人数
			public String GroupImg;//圈子图片
		}
		public class FriendBean{
			public String Lb_content;//消息内容
			public String Lb_timeord;//消息收到的时间
			public String Usr_head;//发来人的头像
			public String msgcount;//总共有多少消息
			public String Lb_sender;//发来人的id
			public String noreadnum;//未读消息数
			public String Lb_mark;
			public String Usr_nickname;//发来人的名字
		}
		public class SystemBean{
			public String Lb_title;
			public String Lb_sender;
			public String Lb_timeord;
			public String Lb_content;
			public String Msg_state;
			public String Usr_head;
		}
		public ArrayList<GroupBean> GroupMsg;
		public ArrayList<FriendBean> FriendMsg;
		public ArrayList<SystemBean> SystemMsg;

		
		
	}
	public List List = new List();
}
