/*
 * Describes one item with its floor number, text, author, a list of comments and a list of content
 * pieces, as Serializable public fields. Each inner class is non-static, so Java serialization of
 * an inner object also writes the object that encloses it.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.List;

public class PingLunDetailBean implements Serializable {
	public int floorNum;
	public int commentListNum;
	public String time;
	public String content;
	public int id;
	public int P_tab;
	public ContentLists ContentLists = new ContentLists();
	public user user = new user();
	public CommentLists CommentLists = new CommentLists();;
	/**
	 * Both lists start null, while the single CommentLists and ContentLists fields above start as
	 * fresh objects.
	 */
	public List<CommentLists> commentList;
	public List<ContentLists> contentList;

	public class user implements Serializable{
		public String UserLeve;
		public String Userhead;
		public String UserId;
		public String UserSex;
		public String Usernickname;

	}

	public class CommentLists implements Serializable{
		public String time;
		public String content;
		public int id;
		/**
		 * This user resolves to CommentLists.user, whose UserId and UserSex are ints, not the
		 * strings of the outer user class.
		 */
		public user user = new user();
		public parentUser parentUser = new parentUser();

		public class user implements Serializable{
			public String UserLeve;
			public String Userhead;
			public int UserId;
			public int UserSex;
			public String Usernickname;

		}

		public class parentUser implements Serializable{
			public String UserLeve;
			public String Userhead;
			public int UserId;
			public int UserSex;
			public String Usernickname;

		}
	}

	public class ContentLists implements Serializable{
		public String type;
		public String content;
		public imageList imageList = new imageList();

		public class imageList implements Serializable{
			public String smailImage;
			// 小图地址
			public String bigImage;
			// 原图地址
			public String ImageWidth;
			// 图片宽度
			public String ImageHeight;
			// 图片高度
		}

	}
}
