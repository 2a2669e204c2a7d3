package com.dalnovex.goutong.model;

/**
 * Describe 聊天对象数据结构
 */
public class FriendVo {

    public  String  username;       // 通信Id
    public  String  nikename;       // 昵称
    public  String	headurl; 	    // 头像
    public  int		unReadMsgNum;   // 未读消息
    public  long  	lastChatTime;	// 最近聊天时间
    public  String  mood;           // 签名

    public FriendVo(String username) {
        this.username = username;
    }

}
