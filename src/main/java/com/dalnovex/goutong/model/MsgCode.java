/*
 * Holds four public string fields, with no methods or logic.
 */
package com.dalnovex.goutong.model;

public class MsgCode {
   public String CLIENT_ID;
   public String PHONE_NUM;
   public String 	VALID	 ;
   public String 	BUSINESS_TYPE	 ;
}
