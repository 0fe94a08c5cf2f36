/*
 * Holds a response code and one List object that carries two lists of items with the same fields:
 * slides and news entries.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class NewBean {
	public String responseCode;
	
	public class List{
		
		public class SlideBean{
			public String id;
			public String title;
			public String keywords;
			public String description;
			public String thumb;
			public String url;
			public String SlideImages;
		}
		
		public class NewListBean{
			public String id;
			public String title;
			public String keywords;
			public String description;
			public String thumb;
			public String url;
			public String SlideImages;
			
		}
		/**
		 * The type arguments are written fully qualified, and both lists start empty rather than
		 * null.
		 */
		public ArrayList<SlideBean> slideList = new ArrayList<NewBean.List.SlideBean>();
		public ArrayList<NewListBean> newsList = new ArrayList<NewBean.List.NewListBean>();
	}
	public List List = new List();
}
