/*
 * Resolves app-storage directories and files from relative paths under one root, creating
 * directories on demand, and renames or empties them. Every public method except rename goes
 * through getDir, so merely asking for a path or a file creates its directory.
 */
package com.valtaza.comehere.util;

import android.content.Context;

import com.valtaza.comehere.app.App;

import java.io.File;

/**
 * 文件工具。目录参数是应用存储根目录下的相对路径（见 Constant），
 * 根目录为应用的外部文件目录，不可用时为内部文件目录。
 */
public class FileUtils {

	private static File getRootDir() {
		Context context = App.getInstance();
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
		// to internal storage.
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		return root;
	}

	/**
	 * 取得目录，不存在时创建
	 */
	public static File getDir(String dir) {
		File file = new File(getRootDir(), dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 取得目录的绝对路径，以 "/" 结尾
	 */
	public static String getAbsolutePath(String dir) {
		// A dir of "img" yields "<root>/img/", so callers can append a file name directly.
		return getDir(dir).getAbsolutePath() + File.separator;
	}

	/**
	 * 取得目录下的文件（目录不存在时创建）
	 */
	public static File getFile(String dir, String fileName) {
		return new File(getDir(dir), fileName);
	}

	/**
	 * 在同一目录下重命名文件
	 */
	public static boolean rename(File file, String newName) {
		File newFile = new File(file.getParentFile(), newName);
		return file.renameTo(newFile);
	}

	/**
	 * 删除目录下的所有文件（包括子目录中的文件）
	 */
	public static void deleteAllFile(String dir) {
		deleteChildren(getDir(dir));
	}

	private static void deleteChildren(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Children are emptied before their own delete, since File.delete fails on a
				// non-empty directory; the directory passed to deleteAllFile itself is kept.
				deleteChildren(f);
			}
			f.delete();
		}
	}
}
