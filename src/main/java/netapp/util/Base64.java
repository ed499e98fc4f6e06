/*
 * Encodes a byte array as Base64 text, packing each three bytes into four six-bit digits and
 * padding a short last group with '='.
 */
package netapp.util;

/**
 * Base64 encoding (RFC 1521), as an HTTP Basic authorization line needs.
 */
public class Base64 {
	private static final String digits =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte b[]) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i += 3) {
			int n = (b[i] & 0xff) << 16;
			if (i + 1 < b.length) n |= (b[i + 1] & 0xff) << 8;
			if (i + 2 < b.length) n |= b[i + 2] & 0xff;
			sb.append(digits.charAt((n >> 18) & 63));
			sb.append(digits.charAt((n >> 12) & 63));
			// A last group of one byte ends in two '=', and one of two bytes ends in one '='; an
			// empty array gives an empty string.
			sb.append(i + 1 < b.length ? digits.charAt((n >> 6) & 63) : '=');
			sb.append(i + 2 < b.length ? digits.charAt(n & 63) : '=');
		}
		return sb.toString();
	}
}
