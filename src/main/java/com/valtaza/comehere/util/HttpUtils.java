/*
 * Sends HTTP requests with HttpURLConnection and returns the body as UTF-8 text, as a decoded
 * Bitmap or as a saved file. Every call opens its connection through open, which sets the 10 s
 * connect and 30 s read timeouts. It then reads through readResponse, which fails on any status
 * other than 200 and buffers the whole body in memory. The connection is disconnected in a finally
 * block.
 */
package com.valtaza.comehere.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 工具：表单 POST（UTF-8 URL 编码）、GET、图片及文件下载。
 * 响应码不是 200 时抛出 IOException。
 */
public class HttpUtils {

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * 以 application/x-www-form-urlencoded 提交参数，返回响应文本
	 */
	public static String post(String url, Map<String, Object> params) throws IOException {
		// Builds key=value pairs joined by '&'; iterating name="a b" then age=3 gives
		// "name=a+b&age=3", and a null value gives "key=" with nothing after it. The map's
		// iteration order decides the pair order.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), CHARSET));
			body.append('=');
			if (entry.getValue() != null) {
				body.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		}
		byte[] data = body.toString().getBytes(CHARSET);

		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			// The length is the byte count of the encoded body, which is pure ASCII after URL
			// encoding, so the request streams with an exact Content-Length.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				// The body is fully written and closed before readResponse asks for the status
				// code.
				out.close();
			}
			return new String(readResponse(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GET 请求，返回响应文本
	 */
	public static String get(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			return new String(readResponse(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 下载图片，无法解码时抛出 IOException
	 */
	public static Bitmap getBitmap(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			byte[] data = readResponse(conn);
			// A null from decodeByteArray, for bytes that are not a decodable image, is the one
			// case turned into the IOException below.
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null) {
				throw new IOException("Cannot decode image: " + url);
			}
			return bm;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 下载文件保存到 file
	 */
	public static void saveFile(String url, File file) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			byte[] data = readResponse(conn);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static byte[] readResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any code other than 200, including other 2xx codes such as 204, throws before the body
		// is read.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + ": " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
