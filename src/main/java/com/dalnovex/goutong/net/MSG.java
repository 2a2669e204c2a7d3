/*
 * Plain message value carrying an integer code and a text. routeCode stays 0 unless the
 * three-argument constructor or its setter sets it, and extraPara is filled only through its
 * setter.
 */
package com.dalnovex.goutong.net;

public class MSG {
	private int code;
	private Object extraPara;
	private String msg;
    private int routeCode = 0;

	public MSG(int code, String msg) {
		super();
		this.code = code;
		this.msg = msg;
	}

    public MSG(int code, String msg,int routeCode) {
        super();
        this.code = code;
        this.msg = msg;
        this.routeCode = routeCode;
    }

	public int getCode() {
		return code;
	}

	public Object getExtraPara() {
		return extraPara;
	}

	public String getMsg() {
		return msg;
	}

    public int getRouteCode() {
        return routeCode;
    }

    public void setCode(int code) {
		this.code = code;
	}

	public void setExtraPara(Object extraPara) {
		this.extraPara = extraPara;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

    public void setRouteCode(int routeCode) {
        this.routeCode = routeCode;
    }

    @Override
	public String toString() {
		// Only code and msg appear; routeCode and extraPara are left out.
		return "MSG [code=" + code + ", msg=" + msg + "]";
	}

}
