/*
 * Serializable pair of relative paths returned after an image upload, one to the thumbnail and one
 * to the full-size image, held with plain getters and setters.
 */
package com.valtaza.comehere.bean.json;

import java.io.Serializable;

/**
 * 上传图片的返回结果
 */
public class ImageJson implements Serializable {

	private static final long serialVersionUID = 1L;

	private String thumbUrl;	// 缩略图相对路径
	private String imageUrl;	// 原图相对路径

	public ImageJson() {
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
