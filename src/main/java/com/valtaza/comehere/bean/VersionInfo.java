/*
 * Serializable description of an app release: an integer version code, a display name and a
 * download location string. The integer code allows releases to be compared numerically, while the
 * name is free text.
 */
package com.valtaza.comehere.bean;

import java.io.Serializable;

/**
 * 版本信息
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int versionCode;	// 版本号
	private String versionName;	// 版本名
	private String url;	// 下载地址

	public VersionInfo() {
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
