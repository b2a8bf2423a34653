/*
 * Blocking and threaded GET helpers that return the whole response body as text.
 */
package com.torsaza.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	public interface CallBack {
		void onRequestComplete(String result);
	}

	/**
	 * Fetches url on a worker thread and hands the body to callBack there; null when the request
	 * fails or the answer is not 200.
	 */
	public static void doGetAsyn(final String url, final CallBack callBack) {
		// Each call starts its own thread.
		new Thread() {
			@Override
			public void run() {
				String result = doGet(url);
				if (callBack != null) {
					callBack.onRequestComplete(result);
				}
			}
		}.start();
	}

	public static String doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both connecting and reading give up after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever the response declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpUtils", e.toString());
			return null;
		} finally {
			// Disconnects on every path, including failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
