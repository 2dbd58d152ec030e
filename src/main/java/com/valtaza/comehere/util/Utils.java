/*
 * Stateless helpers: splitting JIDs, URLs and paths, network and external-storage checks, screen
 * size and dp conversion, Base64 encoding of files and bitmaps, resolving an image path from a
 * Uri, and joining member nicks into a room name. The random code combines the clock with a uid
 * and hashes it through SecurityUtils.
 */
package com.valtaza.comehere.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatroomMember;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Utils {
	
	public static boolean intToBoolean(int ival) {
		return ival != 0;
	}
	
	public static String getChatName(String jidOwner){
		// Keeps text before the first '@': "user@host/res" gives "user"; without '@' the whole
		// string is returned.
		int index = jidOwner.indexOf("@");
		if(index >= 0) {
			return jidOwner.substring(0, index);
		}
		return jidOwner;
	}
	
	public static String getMemberNameFromJid(String memberJid) {
		// Text after the last '/'; with no '/', lastIndexOf is -1, so the whole string comes back.
		// The three similar helpers below behave the same.
		return memberJid.substring(memberJid.lastIndexOf("/") + 1, memberJid.length());
	}
	
	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks only at the active network; null means none is active, giving false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
			return info.isAvailable();

		return false;
	}

	/**
	 * get the shortcut of the DisplayMetrics
	 * 
	 * @param context
	 * @return int[height*width]
	 */
	public static int[] getDisplayMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Height comes first, then width.
		return new int[] { dm.heightPixels, dm.widthPixels };
	}

	/**
	 * check if the external storage is accessible.
	 * 
	 * @return the state of the external storage.
	 */
	public static boolean checkExtStorage() {
		String state = Environment.getExternalStorageState();
		// Only the read-write mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static String getUniqueRandomeCode() {
		return getUniqueRandomeCode(App.getUid());
	}

	public static String getUniqueRandomeCode(String uid) {
		// 32 hex MD5 digits of millis concatenated with uid; two calls in the same millisecond
		// with the same uid give the same code.
		return SecurityUtils.getHashKey(System.currentTimeMillis() + uid);
	}
	
	
	public static String fileToBase64(File file) {
        DataInputStream in = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            in = new DataInputStream(new FileInputStream(file));
            byte[] b = new byte[1204];
            int n;
            // Copies chunk by chunk until read returns -1 at end of file.
            while ((n = in.read(b)) != -1) {
                outputStream.write(b, 0, n);
            }
            outputStream.flush();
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
        // whatever was read, even after an error, is encoded
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
	}
	
	public static String bitmapToBase64(Bitmap bm) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
	    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	public static String getImagePathFromAlbum(Context context, Uri uri) throws IOException {
        String path = null;
        String scheme = uri.getScheme();
        // Content Uris are resolved through the MediaStore DATA column, with null when the cursor
        // is empty; file Uris give their path; other schemes give null.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {            
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int colum_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(colum_index);
            }
            cursor.close();
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            path = uri.getPath();
        }
        return path;
	}
	
	public static String getFileNameFromUrl(String url) {
	    return url.substring(url.lastIndexOf("/") + 1, url.length());
	}
	
	public static String getUserNameFromRoomJid(String roomJid) {
	    return roomJid.substring(roomJid.lastIndexOf("/") + 1, roomJid.length());
	}
	
	public static String getFileNameFromPath(String path) {
	    return path.substring(path.lastIndexOf("/") + 1, path.length());
	}
	
	/**
	 * compress the bitmap as JPEG into the target file according to quality,
	 * by Bitmap.compress method. Nothing is written if the target file cannot
	 * be opened.
	 * 
	 * @param bm
	 * @param target
	 * @param quality
	 * @throws IOException
	 *             if the stream cannot be flushed or closed.
	 */
	public static void bitmapToFile(Bitmap bm, File target, int quality)
			throws IOException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(target);
			// write the bitmap as a JPEG file
			bm.compress(Bitmap.CompressFormat.JPEG, quality, os);
		} catch (Throwable e) {
			// os is still null only when opening the target failed, and then the method returns
			// without writing; failures after opening are rethrown once finally flushes and closes
			// the stream.
			if (os == null) {
				return;
			}
			throw e;
		} finally {
			if (os != null) {
				os.flush();
				os.close();
			}
		}
	}
	
	public static boolean isNetOK(Context context){
		ConnectivityManager mgr = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		         
	    // Unlike checkNetAvailable, true when any network, not just the active one, is CONNECTED.
	    NetworkInfo[] info = mgr.getAllNetworkInfo();
		     if (info != null) {
		         for (int i = 0; i < info.length; i++) {
		             if (info[i].getState() == NetworkInfo.State.CONNECTED) {
		                 return true;
		            }
		        }
		   }
		    return false;
	}

	public static String generateRoomNick(List<ChatroomMember> list) {
		StringBuffer buf = new StringBuffer();
		// At most the first four nicks, each followed by "、", the last separator then removed:
		// five members A..E give "A、B、C、D"; an empty list gives "".
		for (int i = 0; i < list.size() && i < 4; i++) {
			buf.append(list.get(i).getNick());
			buf.append("、");
		}
		return buf.length() > 0 ? buf.substring(0, buf.length() - 1) : "";
	}

	public static int dp2px(Context context, int dp) {
		// Scales by screen density and truncates, e.g. 10 dp at density 2.0 gives 20 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Empty body, so calls have no effect.
	 */
	public static void showLog(String tag, String msg) {
	}

}
