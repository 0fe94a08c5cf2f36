/*
 * Holds a response code and two lists of ranking rows, My and All, whose row types have identical
 * fields.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class ChengJiuBean {
   public String responseCode;
   
   public class MyChengJiuBean{
	   public String rvalues1;
	   public String Usr_id ;
       public String Usr_nickname;
       public String Usr_head;
       public String orderid;
       public String rvalues;
	   
   }
   
   public class AllChengJiuBean{
	   public String rvalues1;
	   public String Usr_id ;
       public String Usr_nickname;
       public String Usr_head;
       public String orderid;
       public String rvalues;
	   
   }
   
   public ArrayList<MyChengJiuBean> MyList = new ArrayList<MyChengJiuBean>();
   public ArrayList<AllChengJiuBean> AllList = new ArrayList<AllChengJiuBean>();
   /**
    * The nested classes are inner, not static, so each instance, like this one, is built from an
    * enclosing ChengJiuBean.
    */
   public MyChengJiuBean MyChengJiuBean = new MyChengJiuBean();
   public AllChengJiuBean allChengJiuBean = new AllChengJiuBean();
}
