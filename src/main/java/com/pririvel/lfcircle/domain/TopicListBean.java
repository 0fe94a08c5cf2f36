/*
 * Nested Serializable classes mirror a topic list down to each post's image addresses. They are
 * non-static inner classes, so serializing a dataList also serializes its enclosing topicList and
 * TopicListBean.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 帖子列表；dataList是一条帖子，整条经Intent（"dlist"）传给看图页
 */
public class TopicListBean implements Serializable {
	public topicList topicList = new topicList();

	public class topicList implements Serializable {
		public List<dataList> dataList;

		public class dataList implements Serializable {
			public List<imageList> imageList;

			public class imageList implements Serializable {
				// 原图地址
				public String bigImage;
			}
		}
	}
}
