/*
 * Pairs a kind code, RESULT or EXCEPTION, in what with a payload in obj.
 */
package com.valtaza.comehere.bean;

public class Result {
	public static final int RESULT = 0;
	public static final int EXCEPTION = 1;

	public int what;
	public Object obj;

	public Result() {
	};

	public Result(int what, Object obj) {
		this.what = what;
		this.obj = obj;
	}
}
