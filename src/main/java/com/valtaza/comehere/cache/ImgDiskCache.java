/*
 * Persists bitmaps in a DiskLruCache, one JPEG per key. getDiskLruCache opens that cache lazily
 * and reopens it whenever it is null or closed, so put, get and clear can be called in any order.
 * Each method handles its own IOException and reports failure by returning early, returning null
 * or printing a stack trace.
 */
package com.valtaza.comehere.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 磁盘缓存
 * 
 */
public class ImgDiskCache implements ICache<String, Bitmap> {

	private static final int BUFFER_SIZE = 8 * 1024;

	private File cacheDir;
	private int maxSize;
	private DiskLruCache diskLruCache;

	public ImgDiskCache(File cacheDir, int maxSize) {
		this.cacheDir = cacheDir;
		this.maxSize = maxSize;
	}

	@Override
	public void putCache(String key, Bitmap bm) {
		OutputStream out = null;
		DiskLruCache.Editor editor = null;
		try {
			// edit returns null while another edit of the same key is open, and in that case the
			// bitmap is simply not stored.
			editor = getDiskLruCache().edit(key);
			if (editor == null) {
				return;
			}
			out = editor.newOutputStream(0);
			// A false result aborts the edit, so no partly written file is committed.
			boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 100,
					new BufferedOutputStream(out, BUFFER_SIZE));
			if (!success) {
				editor.abort();
				return;
			}
			getDiskLruCache().flush();
			// Only a committed edit becomes visible to get; an IOException before this line aborts
			// the edit, so the key is not left locked.
			editor.commit();
		} catch (IOException e) {
			if (editor != null) {
				try {
					editor.abort();
				} catch (IOException | IllegalStateException e1) {
					// IllegalStateException: a failed commit has already ended the edit
				}
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public Bitmap getCache(String key) {
		InputStream in = null;
		try {
			// A null snapshot means there is no committed entry for the key, so the method falls
			// through and returns null.
			DiskLruCache.Snapshot snapShot = getDiskLruCache().get(key);
			if (snapShot != null) {
				in = snapShot.getInputStream(0);
				if (in != null) {
					return BitmapFactory.decodeStream(new BufferedInputStream(
							in, BUFFER_SIZE));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	@Override
	public void remove(String key) {
		try {
			getDiskLruCache().remove(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<String> getAllKey() {
		return getDiskLruCache().getAllKey();
	}

	@Override
	public void clear() {
		try {
			getDiskLruCache().delete();
		} catch (IOException e) {
			// Clearing the field makes the next call to getDiskLruCache open the cache again.
			diskLruCache = null;
			e.printStackTrace();
		}
	}

	@Override
	public long size() {
		return getDiskLruCache().size();
	}

	@Override
	public long maxSize() {
		return getDiskLruCache().maxSize();
	}

	private DiskLruCache getDiskLruCache() {
		if (diskLruCache == null || diskLruCache.isClosed()) {
			try {
				// appVersion 0 and one value per entry, which is why reads and writes use index 0;
				// if open throws, the field keeps its previous value, either null or a closed
				// cache.
				diskLruCache = DiskLruCache.open(cacheDir, 0, 1, maxSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return diskLruCache;
	}
}
