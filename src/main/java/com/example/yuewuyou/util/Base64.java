/*
 * Encodes bytes as Base64 text. Each full 3-byte group becomes 4 characters, and a 1- or 2-byte
 * tail is zero-filled and padded with "==" or "=".
 */
package com.example.yuewuyou.util;

/**
 * Base64编码（标准字母表，带填充，不换行）
 */
public class Base64 {
	private static final char[] TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	public static String encode(byte[] data) {
		if (data == null) {
			return "";
		}
		int len = data.length;
		// The output is exactly 4 characters per started 3-byte group; for example, 5 bytes give 8
		// characters.
		StringBuilder sb = new StringBuilder((len + 2) / 3 * 4);
		int i = 0;
		// 每3个字节编为4个字符
		while (i + 2 < len) {
			// & 0xff undoes sign extension, so a negative byte adds only its own 8 bits.
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8)
					| (data[i + 2] & 0xff);
			sb.append(TABLE[(n >> 18) & 0x3f]).append(TABLE[(n >> 12) & 0x3f])
					.append(TABLE[(n >> 6) & 0x3f]).append(TABLE[n & 0x3f]);
			i += 3;
		}
		int rest = len - i;
		if (rest == 1) {
			int n = (data[i] & 0xff) << 16;
			sb.append(TABLE[(n >> 18) & 0x3f]).append(TABLE[(n >> 12) & 0x3f])
					.append("==");
		} else if (rest == 2) {
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
			sb.append(TABLE[(n >> 18) & 0x3f]).append(TABLE[(n >> 12) & 0x3f])
					.append(TABLE[(n >> 6) & 0x3f]).append('=');
		}
		return sb.toString();
	}
}
