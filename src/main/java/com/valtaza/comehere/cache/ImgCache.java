/*
 * Two-tier bitmap cache for Volley's ImageLoader: each URL becomes a hashed key, lookups try
 * memory before disk, and stores write to both tiers. The tiers are static, so everything reaching
 * INSTANCE shares them.
 */
package com.valtaza.comehere.cache;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.SecurityUtils;

import java.io.File;

public class ImgCache implements ImageLoader.ImageCache {

	private static final File CACHE_DIR = FileUtils.getDir(Constant.IMG_DIR);
	private static final ImgMemCache MEM_CACHE = new ImgMemCache(5 * 1024 * 1024); // 最大为5M
	/**
	 * Must stay after CACHE_DIR, since static fields initialize in text order; 1024 * 1024 * 1024
	 * = 1,073,741,824 still fits in the int parameter.
	 */
	private static final ImgDiskCache DISK_CACHE = new ImgDiskCache(CACHE_DIR, 1024 * 1024 * 1024); // 最大为1024M

	public static final ImgCache INSTANCE = new ImgCache();

	private ImgCache() {
	}

	@Override
	public Bitmap getBitmap(String url) {
		String key = getKey(url);
		// 先从内存中找
		Bitmap bm = MEM_CACHE.getCache(key);
		if (bm != null) {
			return bm;
		}
		// 没有命中再从磁盘中找
		return DISK_CACHE.getCache(key);
	}

	@Override
	public void putBitmap(String url, Bitmap bm) {
		String key = getKey(url);
		// 同时加入内存和磁盘中
		MEM_CACHE.putCache(key, bm);
		DISK_CACHE.putCache(key, bm);
	}

	// url太长，用其哈希值作为缓存键
	private String getKey(String url) {
		return SecurityUtils.getHashKey(url);
	}
}
