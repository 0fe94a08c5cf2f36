/*
 * Holds a response code and a data object with the user's SPI, the max SPI and points, plus a list
 * of game entries.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

/**
 * 娱乐 中的数据
 */
public class YuLeBean {
	public String responseCode;

	public class data {
		public String UserSPI;// 用户的SPI
		public String MaxSPI;// 最多游戏卡SPI
		public String UserPoint;

		public class YouXiBean {
			public String Sg_clicknum;// 単击数
			public String Sg_name;// 游戏名字
			public String sg_rules;// 游戏规则
			public String Sg_spi;// 当前游戏中SPI数量
			public String orderid;// 排序
			public String Sg_link;// 游戏连接地址
			public String Sg_instruction;// 游戏说明
			public String Sg_image;// 游戏图片
			public String Sg_id;// 游戏ID
			public String viewstate;// 游戏状态

		}

		public YouXiBean YouXiBean = new YouXiBean();
		/**
		 * In this type argument YuLeBean.data names the nested class, not the field of the same
		 * name.
		 */
		public ArrayList<YouXiBean> List = new ArrayList<YuLeBean.data.YouXiBean>();

	}
	
	
	public data data = new data();
}
