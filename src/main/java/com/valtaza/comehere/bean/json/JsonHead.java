/*
 * Serializable header of a server reply with a success flag and a message; a new instance reads as
 * unsuccessful because status defaults to false.
 */
package com.valtaza.comehere.bean.json;

import java.io.Serializable;

/**
 * 返回结果的头部
 */
public class JsonHead implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean status;	// 是否成功
	private String msg;	// 提示信息

	public JsonHead() {
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
