/*
 * Describes a topic as a topData header plus a list of PostLists entries, each with its own
 * comments and content pieces, all as Serializable public fields. The nested classes repeat the
 * shapes of PingLunDetailBean but are separate types, so objects of one cannot be assigned to the
 * other. Because every inner class is non-static, serializing any nested object also writes the
 * objects that enclose it.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.List;

public class TopicDetailsBean implements Serializable {
	public PostLists PostLists = new PostLists();
	public topData topData = new topData();
	/**
	 * Starts null, as do the commentList and contentList fields inside each PostLists.
	 */
	public List<PostLists> postsList;

	public class PostLists implements Serializable {
		public String id;
		public String isad;
		public String time;
		/**
		 * P_tab and floorNum are strings here, while PingLunDetailBean holds them as ints.
		 */
		public String P_tab;
		public String content;
		public CommentLists CommentLists = new CommentLists();
		public ContentLists ContentLists = new ContentLists();
		public user user = new user();
		public List<CommentLists> commentList;
		public List<ContentLists> contentList;
		public String floorNum;
		public int commentListNum;

		public class user implements Serializable {
			public String UserLeve;
			public String Userhead;
			public String UserId;
			public String UserSex;
			public String Usernickname;

		}

		public class CommentLists implements Serializable {
			public String time;
			public String content;
			public int id;
			/**
			 * Resolves to CommentLists.user with int UserId and UserSex, not PostLists.user with
			 * string ones.
			 */
			public user user = new user();
			public parentUser parentUser = new parentUser();

			public class user implements Serializable {
				public String UserLeve;
				public String Userhead;
				public int UserId;
				public int UserSex;
				public String Usernickname;

			}

			public class parentUser implements Serializable {
				public String UserLeve;
				public String Userhead;
				public int UserId;
				public int UserSex;
				public String Usernickname;

			}
		}

		public class ContentLists implements Serializable {
			public String type;
			public String content;
			public imageList imageList = new imageList();

			public class imageList implements Serializable {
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

	public class topData implements Serializable {
		public String bad;
		public String collect;
		public String title;
		public String time;
		public String id;
		public String content;
		public String isad;
		public String num;
		public String good;
		public String type;
		/**
		 * Its element type ImageLists declares no fields.
		 */
		public List<ImageLists> imageList;
		/**
		 * This ContentLists is topData's own class, distinct from PostLists.ContentLists despite
		 * identical fields.
		 */
		public List<ContentLists> contentList;
		public ImageLists ImageLists = new ImageLists();
		public ContentLists ContentLists = new ContentLists();
		public user user = new user();
		/**
		 * totalPage is kept as a string, so any arithmetic on it needs parsing first.
		 */
		public String totalPage;

		public class user implements Serializable {
			public String UserLeve;
			public String Userhead;
			public String UserId;
			public String UserSex;
			public String Usernickname;

		}

		public class ImageLists implements Serializable {
		}

		public class ContentLists implements Serializable {
			public String type;
			public String content;
			public imageList imageList = new imageList();

			public class imageList implements Serializable {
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
}
