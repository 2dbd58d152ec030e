/*
 * Hashes strings to MD5 hex keys, converts between byte arrays and hex text, and encrypts or
 * decrypts text with DES in CBC mode with PKCS5 padding, wrapping ciphertext in Base64. Both DES
 * directions go through desProcessBytes, which builds the key from the key string's bytes and
 * always uses the fixed IV, so text only decrypts with the same key it was encrypted with.
 */
package com.valtaza.comehere.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecurityUtils {

	/**
	 * CBC initialization vector shared by every encrypt and decrypt call; changing it makes
	 * earlier ciphertext undecodable.
	 */
	private final static byte[] IV = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1 };

	public static String getHashKey(String key) {
		MessageDigest mDigest;
		String hashKey = null;
		try {
			mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			byte[] bytes = mDigest.digest();
			hashKey = bytesToHexString(bytes);
		} catch (NoSuchAlgorithmException e) {
			// Falls back to the decimal String.hashCode, so keys are not always 32 hex digits.
			hashKey = String.valueOf(key.hashCode());
		}
		return hashKey;
	}
	
	public static String bytesToHexString(byte[] target) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, count = target.length; i < count; i++) {
			// Masking with 255 reads the byte as unsigned: -1 gives "ff", 10 gives "a", which is
			// padded to "0a".
			String hexHalf = Integer.toHexString(target[i] & 255);
			if (hexHalf.length() == 1) {
				sb.append('0');
			}
			sb.append(hexHalf);
		}
		return sb.toString();
	}
	
	public static byte[] hexStringToBytes(String hexStr) {
		byte[] tmp = hexStr.getBytes();
		byte[] ret = new byte[tmp.length / 2];
		// Two characters per byte, e.g. "0aff" gives {10, -1}; with odd length the last character
		// is ignored.
		for (int i = 0; i + 1 < tmp.length; i += 2) {
			String hexValue = new String(tmp, i, 2);
			ret[i / 2] = (byte) (Integer.parseInt(hexValue, 16));
		}
		return ret;
	}
	
	public static String desEncrypt(String source, String key) {
		String ret = null;
		if(source == null || key == null){
			return ret;
		}
		
		byte[] cryp = null;
		try {
			// DESKeySpec uses the first 8 key bytes and throws for shorter keys, which ends here
			// as a null result.
			cryp = desProcessBytes(source.getBytes(), key.getBytes(), Cipher.ENCRYPT_MODE);
		} catch (Exception e) {
			return ret;
		}
		ret = Base64.encodeToString(cryp, Base64.DEFAULT);
		return ret;
	}

	public static String desDecrypt(String source, String key) {
		String ret = null;
		if(source == null || key == null){
			return ret;
		}
		
		byte[] plain = null;
		try {
			byte[] hex = Base64.decode(source, Base64.DEFAULT);
			plain = desProcessBytes(hex, key.getBytes(), Cipher.DECRYPT_MODE);
		} catch (Exception e) {
			return ret;
		}

		// Uses the platform default charset, matching source.getBytes() in desEncrypt.
		ret = new String(plain);
		return ret;
	}

	public static String desEncrypt(String source) {
		return desEncrypt(source, "changeme");
	}

	public static String desDecrypt(String source) {
        return desDecrypt(source, "changeme");
    }

	private static byte[] desProcessBytes(byte[] src, byte[] key, int mode)
			throws Exception {
		IvParameterSpec ivps = new IvParameterSpec(IV);

		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		SecretKey sk = skf.generateSecret(dks);

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, sk, ivps);
		return cipher.doFinal(src);
	}
}
