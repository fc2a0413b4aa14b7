/*
 * Sends a form-encoded POST and returns the response body decoded as UTF-8. Parameters are
 * URL-encoded into a key=value&... body and written with a fixed length. The body is read only for
 * HTTP 200; other codes return null, and I/O failures propagate as exceptions. The connection is
 * disconnected in finally on every path.
 */
package com.example.yuewuyou.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 以表单方式POST数据，返回服务器的应答文本
 */
public class UrlPost {

	private static final String ENCODING = "UTF-8";
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * @return 应答内容；应答码不是200时返回null
	 * @throws Exception 网络读写失败
	 */
	public static String urlpost(String url, Map<String, String> params)
			throws Exception {
		// 拼接表单参数
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The ampersand goes only between pairs: entries a=1 and b=2 give "a=1&b=2", in
				// the map's iteration order.
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Null values are sent as an empty value, for example "k=".
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING))
						.append('=')
						.append(URLEncoder.encode(value, ENCODING));
			}
		}
		// A null or empty map yields a zero-length body.
		byte[] body = sb.toString().getBytes(ENCODING);

		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The declared length has to equal the bytes written, so it is taken from the same
			// encoded array.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
			// Any non-200 code returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				// Reads to the end of the stream into memory, so the whole response is held before
				// it is decoded.
				while ((len = in.read(buf)) != -1) {
					bao.write(buf, 0, len);
				}
				return new String(bao.toByteArray(), ENCODING);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
