/*
 * Checks mobile numbers, six-digit codes and ID card numbers against precompiled regular
 * expressions; a null input gives false. Only 18-digit ID numbers get a further checksum test.
 */
package com.valtaza.comehere.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验：手机号、短信验证码、身份证号
 */
public class PatternUtils {

	/** 11位手机号：1开头，第二位3-9 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 6位数字验证码 */
	private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{6}$");

	/** 15位身份证：6位地区码 + yyMMdd + 3位顺序码 */
	private static final Pattern ID_CARD_15 = Pattern
			.compile("^[1-9]\\d{5}\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$");

	/** 18位身份证：6位地区码 + yyyyMMdd + 3位顺序码 + 校验位(数字或X) */
	private static final Pattern ID_CARD_18 = Pattern
			.compile("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$");

	/** 18位身份证前17位的加权因子 */
	private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6,
			3, 7, 9, 10, 5, 8, 4, 2 };

	/** 加权和模11对应的校验位 */
	private static final char[] ID_CARD_CHECK = { '1', '0', 'X', '9', '8', '7',
			'6', '5', '4', '3', '2' };

	/**
	 * 是否为11位手机号
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/**
	 * 是否为6位数字验证码
	 */
	public static boolean isVerifyCode(String code) {
		return code != null && VERIFY_CODE.matcher(code).matches();
	}

	/**
	 * 是否为15位或18位身份证号，18位的校验位(可为X)须正确
	 */
	public static boolean isIdCardNo(String idCard) {
		if (idCard == null) {
			return false;
		}
		// A 15-digit number passes on format alone, since it has no check character to test.
		if (ID_CARD_15.matcher(idCard).matches()) {
			return true;
		}
		if (!ID_CARD_18.matcher(idCard).matches()) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// The regex has already guaranteed that the first 17 characters are digits, so
			// charAt(i) - '0' gives 0 to 9.
			sum += (idCard.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		// The remainder picks the check character: a weighted sum of 167 gives 167 % 11 = 2 and so
		// 'X'. toUpperCase lets a lowercase x match too.
		return Character.toUpperCase(idCard.charAt(17)) == ID_CARD_CHECK[sum % 11];
	}
}
