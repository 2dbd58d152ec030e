/*
 * Wraps android.util.LruCache for bitmaps keyed by String and measures each entry in bytes, so
 * maxSize is a byte budget.
 */
package com.valtaza.comehere.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存缓存：按图片占用字节数计算大小的 LRU 缓存
 * 
 */
public class ImgMemCache implements ICache<String, Bitmap> {

	private LruCache<String, Bitmap> lruCache;

	public ImgMemCache(int maxSize) {
		lruCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times rows: a 100x100 ARGB_8888 bitmap has 400 row bytes, so it
				// counts as 40000 toward maxSize.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	@Override
	public void putCache(String key, Bitmap value) {
		lruCache.put(key, value);
	}

	@Override
	public Bitmap getCache(String key) {
		return lruCache.get(key);
	}

	@Override
	public void remove(String key) {
		lruCache.remove(key);
	}

	@Override
	public List<String> getAllKey() {
		// snapshot returns a copy ordered from least to most recently accessed.
		return new ArrayList<String>(lruCache.snapshot().keySet());
	}

	@Override
	public void clear() {
		lruCache.evictAll();
	}

	@Override
	public long size() {
		return lruCache.size();
	}

	@Override
	public long maxSize() {
		return lruCache.maxSize();
	}
}
