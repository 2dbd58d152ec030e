/*
 * Maps [faceN] tokens in text to entries of FACES. replace lays an image span over each valid
 * token, and replaceText swaps each valid token for a given string. A token is valid only when
 * faceIndex turns N into an index below FACES.length; other tokens stay as plain text. The emojis
 * table splits FACES into pages for a picker.
 */
package com.valtaza.comehere.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.valtaza.comehere.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：文本中的 [faceN] 对应第 N 个表情图片
 */
public class EmojiUtil {

	/** 每页的表情数，每页最后一格（下标 20）是删除键 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Group 1 holds only the digits, so N never carries a sign.
	 */
	private static final Pattern FACE = Pattern.compile("\\[face(\\d+)\\]");

	/** 全部表情，下标即 [faceN] 中的 N */
	private static final int[] FACES = {
			R.drawable.smiley_0, R.drawable.smiley_1, R.drawable.smiley_2, R.drawable.smiley_3, R.drawable.smiley_4,
			R.drawable.smiley_5, R.drawable.smiley_6, R.drawable.smiley_7, R.drawable.smiley_8, R.drawable.smiley_9,
			R.drawable.smiley_10, R.drawable.smiley_11, R.drawable.smiley_12, R.drawable.smiley_13, R.drawable.smiley_14,
			R.drawable.smiley_15, R.drawable.smiley_16, R.drawable.smiley_17, R.drawable.smiley_18, R.drawable.smiley_19,
			R.drawable.smiley_20, R.drawable.smiley_21, R.drawable.smiley_22, R.drawable.smiley_23, R.drawable.smiley_24,
			R.drawable.smiley_25, R.drawable.smiley_26, R.drawable.smiley_27, R.drawable.smiley_28, R.drawable.smiley_29,
			R.drawable.smiley_30, R.drawable.smiley_31, R.drawable.smiley_32, R.drawable.smiley_33, R.drawable.smiley_34,
			R.drawable.smiley_35, R.drawable.smiley_36, R.drawable.smiley_37, R.drawable.smiley_38, R.drawable.smiley_39,
			R.drawable.smiley_40, R.drawable.smiley_41, R.drawable.smiley_42, R.drawable.smiley_43, R.drawable.smiley_44,
			R.drawable.smiley_45, R.drawable.smiley_46, R.drawable.smiley_47, R.drawable.smiley_48, R.drawable.smiley_49,
			R.drawable.smiley_50, R.drawable.smiley_51, R.drawable.smiley_52, R.drawable.smiley_53, R.drawable.smiley_54,
			R.drawable.smiley_55, R.drawable.smiley_56, R.drawable.smiley_57, R.drawable.smiley_58, R.drawable.smiley_59,
			R.drawable.smiley_60, R.drawable.smiley_61, R.drawable.smiley_62, R.drawable.smiley_63, R.drawable.smiley_64,
			R.drawable.smiley_65, R.drawable.smiley_66, R.drawable.smiley_67, R.drawable.smiley_68, R.drawable.smiley_69,
			R.drawable.smiley_70, R.drawable.smiley_71, R.drawable.smiley_72, R.drawable.smiley_73, R.drawable.smiley_74,
			R.drawable.smiley_75, R.drawable.smiley_76, R.drawable.smiley_77, R.drawable.smiley_78, R.drawable.smiley_79,
			R.drawable.smiley_80, R.drawable.smiley_81, R.drawable.smiley_82, R.drawable.smiley_83, R.drawable.smiley_84,
			R.drawable.smiley_85, R.drawable.smiley_86, R.drawable.smiley_87, R.drawable.smiley_88, R.drawable.smiley_89,
			R.drawable.smiley_90, R.drawable.smiley_91, R.drawable.smiley_92, R.drawable.smiley_93, R.drawable.smiley_94,
			R.drawable.smiley_95, R.drawable.smiley_96, R.drawable.smiley_97, R.drawable.smiley_98, R.drawable.smiley_99
	};

	/** 表情页：每页 20 个表情加一个删除键 */
	public static final int[][] emojis = new int[FACES.length / PAGE_SIZE][];

	static {
		// 100 / 20 gives 5 pages. Page 2, for example, copies FACES[40] through FACES[59] into
		// slots 0 to 19.
		for (int page = 0; page < emojis.length; page++) {
			int[] ids = new int[PAGE_SIZE + 1];
			System.arraycopy(FACES, page * PAGE_SIZE, ids, 0, PAGE_SIZE);
			ids[PAGE_SIZE] = R.drawable.del_btn_nor;
			emojis[page] = ids;
		}
	}

	/**
	 * 把文本中的 [faceN] 显示为表情图片
	 */
	public static SpannableString replace(Context context, CharSequence text) {
		// The token characters stay in place under the image.
		SpannableString spannable = new SpannableString(text);
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			int index = faceIndex(m.group(1));
			if (index >= 0) {
				// Each image covers exactly the token's characters, from m.start() to m.end().
				spannable.setSpan(new ImageSpan(context, FACES[index], ImageSpan.ALIGN_BOTTOM),
						m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/**
	 * 把文本中的 [faceN] 换成 replacement（如通知里的 "[表情]"）
	 */
	public static String replaceText(String text, String replacement) {
		// appendReplacement and appendTail, as called here, take a StringBuffer.
		StringBuffer buf = new StringBuffer();
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			// An out-of-range token such as [face100] is written back unchanged.
			String face = faceIndex(m.group(1)) >= 0 ? replacement : m.group();
			// quoteReplacement stops any $ or backslash in the replacement from being read as a
			// group reference.
			m.appendReplacement(buf, Matcher.quoteReplacement(face));
		}
		// Copies the text that follows the last match.
		m.appendTail(buf);
		return buf.toString();
	}

	private static int faceIndex(String number) {
		try {
			int index = Integer.parseInt(number);
			// Example: "7" gives 7, and "100" gives -1 because FACES has 100 entries. Digits too
			// long for an int throw NumberFormatException and also give -1.
			return index < FACES.length ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
