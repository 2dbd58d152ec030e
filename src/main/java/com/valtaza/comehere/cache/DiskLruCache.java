/*
 * Keeps an in-memory index of entries and stores each entry's values as files in one directory.
 * open rebuilds the index from the files. edit returns an Editor that writes temporary files, and
 * commit renames them into place, records the entry size and trims the cache. get opens one stream
 * per value. The index, the set of open editors and the byte total are guarded by the instance
 * lock.
 */
package com.valtaza.comehere.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 简单的磁盘 LRU 缓存。每个条目有 valueCount 个值，值 i 保存在目录下的文件 "key.i" 中；
 * 编辑时先写入 "key.i.tmp"，提交后才可读取。超过最大字节数时删除最久未使用的条目。
 * 目录中的其它文件不受影响。
 */
public final class DiskLruCache {

	/**
	 * For example, "img_01" passes, while "Img" or a 65-character key is rejected.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,64}");
	private static final Pattern VALUE_FILE = Pattern.compile("([a-z0-9_-]{1,64})\\.(\\d+)");

	private final File directory;
	private final int valueCount;
	private final long maxSize;
	/** 访问顺序的条目表：key -> 条目字节数 */
	private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
	/**
	 * Holds at most one open Editor per key, from edit until commit or abort.
	 */
	private final Map<String, Editor> editing = new LinkedHashMap<String, Editor>();
	private long size;
	private boolean closed;

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		this.directory = directory;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	/**
	 * 打开 directory 中的缓存，不存在时创建目录
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
			throws IOException {
		if (maxSize <= 0 || valueCount <= 0) {
			throw new IllegalArgumentException("maxSize and valueCount must be > 0");
		}
		directory.mkdirs();
		if (!directory.isDirectory()) {
			throw new IOException("Cannot create cache directory " + directory);
		}
		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		cache.readEntries();
		return cache;
	}

	/**
	 * Files are sorted oldest first so the newest entries end up last and are evicted last.
	 * Leftover .tmp files are deleted. With valueCount 2, "a.0" and "a.1" add to entry a, while
	 * "a.2" is ignored.
	 */
	private void readEntries() {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : files) {
			if (f.getName().endsWith(".tmp")) {
				f.delete();
				continue;
			}
			Matcher m = VALUE_FILE.matcher(f.getName());
			if (m.matches() && Integer.parseInt(m.group(2)) < valueCount) {
				String key = m.group(1);
				Long old = entries.get(key);
				entries.put(key, (old == null ? 0 : old) + f.length());
				size += f.length();
			}
		}
	}

	/**
	 * 返回条目的快照，条目不存在时返回 null
	 */
	public synchronized Snapshot get(String key) throws IOException {
		// Also returns null when any value file is missing, and the entry stays indexed. The
		// caller must close every returned stream, since Snapshot has no close.
		checkNotClosed();
		validateKey(key);
		if (!entries.containsKey(key)) {
			return null;
		}
		InputStream[] ins = new InputStream[valueCount];
		try {
			for (int i = 0; i < valueCount; i++) {
				ins[i] = new FileInputStream(getCleanFile(key, i));
			}
		} catch (FileNotFoundException e) {
			for (InputStream in : ins) {
				if (in != null) {
					in.close();
				}
			}
			return null;
		}
		return new Snapshot(ins);
	}

	/**
	 * 开始编辑条目；同一条目正在编辑时返回 null
	 */
	public synchronized Editor edit(String key) throws IOException {
		// Nothing visible changes until commit, so get keeps returning the previous value, if any,
		// while the edit is open.
		checkNotClosed();
		validateKey(key);
		if (editing.containsKey(key)) {
			return null;
		}
		Editor editor = new Editor(key);
		editing.put(key, editor);
		return editor;
	}

	/**
	 * 删除条目，返回是否删除了
	 */
	public synchronized boolean remove(String key) throws IOException {
		checkNotClosed();
		validateKey(key);
		Long entrySize = entries.remove(key);
		if (entrySize == null) {
			return false;
		}
		for (int i = 0; i < valueCount; i++) {
			File f = getCleanFile(key, i);
			if (f.exists() && !f.delete()) {
				throw new IOException("Failed to delete " + f);
			}
		}
		size -= entrySize;
		return true;
	}

	public synchronized List<String> getAllKey() {
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized long size() {
		return size;
	}

	public long maxSize() {
		return maxSize;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * 写入都直接落到文件，此处只需按大小清理
	 */
	public synchronized void flush() throws IOException {
		checkNotClosed();
		trimToSize();
	}

	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		// Iterates over a copy because abort removes the editor from editing; aborting first lets
		// trimToSize consider every entry.
		for (Editor editor : new ArrayList<Editor>(editing.values())) {
			editor.abort();
		}
		trimToSize();
		closed = true;
	}

	/**
	 * 关闭缓存并删除它的所有条目文件
	 */
	public void delete() throws IOException {
		close();
		synchronized (this) {
			for (String key : entries.keySet()) {
				for (int i = 0; i < valueCount; i++) {
					getCleanFile(key, i).delete();
				}
			}
			entries.clear();
			size = 0;
		}
	}

	/**
	 * Evicts from the least recently used end and skips keys under edit. Example: maxSize 100,
	 * size 130, entries a 50, b 40, c 40; removing a leaves 80 and the loop stops.
	 */
	private void trimToSize() throws IOException {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			if (editing.containsKey(eldest.getKey())) {
				continue;
			}
			for (int i = 0; i < valueCount; i++) {
				getCleanFile(eldest.getKey(), i).delete();
			}
			size -= eldest.getValue();
			it.remove();
		}
	}

	private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
		if (editing.get(editor.key) != editor) {
			throw new IllegalStateException("Edit already completed");
		}
		editing.remove(editor.key);
		// A commit counts only if every index was written; otherwise it acts as an abort and the
		// old value stays.
		if (success) {
			for (int i = 0; i < valueCount; i++) {
				if (!getDirtyFile(editor.key, i).exists()) {
					success = false;
					break;
				}
			}
		}
		if (!success || closed) {
			for (int i = 0; i < valueCount; i++) {
				getDirtyFile(editor.key, i).delete();
			}
			return;
		}
		Long old = entries.remove(editor.key);
		if (old != null) {
			size -= old;
		}
		long entrySize = 0;
		for (int i = 0; i < valueCount; i++) {
			File clean = getCleanFile(editor.key, i);
			// The old file is deleted first because File.renameTo may fail on some platforms when
			// the target already exists.
			clean.delete();
			if (!getDirtyFile(editor.key, i).renameTo(clean)) {
				throw new IOException("Failed to commit " + clean);
			}
			entrySize += clean.length();
		}
		entries.put(editor.key, entrySize);
		size += entrySize;
		// An entry larger than maxSize evicts everything older and then itself: a 150-byte entry
		// with maxSize 100 leaves the cache empty.
		trimToSize();
	}

	private File getCleanFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	private File getDirtyFile(String key, int index) {
		return new File(directory, key + "." + index + ".tmp");
	}

	private void checkNotClosed() {
		if (closed) {
			throw new IllegalStateException("cache is closed");
		}
	}

	private void validateKey(String key) {
		// A null key makes the matcher throw NullPointerException instead of
		// IllegalArgumentException.
		if (!KEY_PATTERN.matcher(key).matches()) {
			throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,64}: \"" + key + "\"");
		}
	}

	/**
	 * 条目值的快照
	 */
	public final class Snapshot {
		private final InputStream[] ins;

		private Snapshot(InputStream[] ins) {
			this.ins = ins;
		}

		public InputStream getInputStream(int index) {
			return ins[index];
		}
	}

	/**
	 * 条目的编辑器：写入 newOutputStream 后 commit 或 abort
	 */
	public final class Editor {
		private final String key;

		private Editor(String key) {
			this.key = key;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			// Creates or truncates the .tmp file for this index. Close the stream before commit,
			// which only checks that the file exists and renames it.
			return new FileOutputStream(getDirtyFile(key, index));
		}

		public void commit() throws IOException {
			completeEdit(this, true);
		}

		public void abort() throws IOException {
			completeEdit(this, false);
		}
	}
}
