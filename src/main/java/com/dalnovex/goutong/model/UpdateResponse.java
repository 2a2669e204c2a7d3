package com.dalnovex.goutong.model;

/**
 * Version check result; is_resquire is an int flag rather than a boolean.
 */
public class UpdateResponse
{
	public String version_id;// 版本号
	public String download_path;// 更新包下载地址
	public String client_os;// 客户端类型
	public String upgrand_desc;// 升级版本说明
	public String client_desc;// 客户端包描述
	public int is_resquire;// 是否需要强制升级
	public int isupload;
}
