/*
 * Serializable holder for a response code and Prop records with int category, count and id fields.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropStoreBean implements Serializable {
	/**
	 * Props here are grouped in nested lists, unlike the flat detail list.
	 */
	public List<ArrayList<Prop>> list = new ArrayList<ArrayList<Prop>>();
	public List<Prop> detail = new ArrayList<Prop>();
	public Prop Prop = new Prop();
	public String responseCode;

	public class Prop implements Serializable {
		public int P_category;
		public String P_img;
		public String P_name;
		public String P_effect;
		public int Up_count;
		public int P_id;

	}
}
