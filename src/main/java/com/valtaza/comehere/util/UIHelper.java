/*
 * Shows short toasts from text or a string resource id, and creates a CustomProgressDialog for a
 * context.
 */
package com.valtaza.comehere.util;

import android.content.Context;
import android.widget.Toast;

import com.valtaza.comehere.dialog.CustomProgressDialog;

public class UIHelper {

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * The int is passed as a string resource id, not shown as a number.
	 */
	public static void toast(Context context, int text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static CustomProgressDialog getDialog(Context mContext) {
		return new CustomProgressDialog(mContext);
	}
}
