/*
 * Checked exception carrying a code string and a user-facing message, with the int constructor
 * choosing the message from the code constants.
 */
package com.dalnovex.goutong.net;

public class MyHttpException extends Exception {

	public static final int TIME_OUT = 10005;
	public static final int IO_EXCEPTION = 10006;
	public static final int PROTOCOL_EXCEPTION = 10007;
	public static final int NETWORK_ERROR = 10008;
	private static final long serialVersionUID = 329342837482379L;
	private String code;
	private String msg;

	/**
	 * Stores the code in decimal, e.g. 10006 becomes "10006". NETWORK_ERROR and unknown codes
	 * share the default message, and the Exception's own message stays null.
	 */
	public MyHttpException(int code) {
		super();
		this.code = code + "";
		switch (code) {
		case TIME_OUT:
			this.msg = "链接超时，请稍后再试";
			break;
		case IO_EXCEPTION:
			this.msg = "网络状况不稳定，请稍后再试";
			break;
		case PROTOCOL_EXCEPTION:
			this.msg = "无响应";
			break;
		default:
			this.msg = "network_error";
			break;
		}
	}

	public MyHttpException(String msg, String code) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

}
