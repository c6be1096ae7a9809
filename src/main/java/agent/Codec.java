/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back. encode packs each
 * three bytes into 24 bits and emits four 6-bit alphabet characters. decode strips the padding and
 * rebuilds the bytes from the 6-bit groups.
 */
package agent;

/**
 * Base64, for stored accounts and authorization texts.
 */
public class Codec {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Bytes missing at the end stay zero in n, so a lone final byte gives two characters
			// plus "==".
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			sb.append(ALPHABET.charAt(n >> 18 & 63));
			sb.append(ALPHABET.charAt(n >> 12 & 63));
			sb.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String text) {
		int length = text.length();
		// Padding goes first, so length counts only data characters and sizes the output: 4 give 3
		// bytes, 3 give 2, 2 give 1.
		while (length > 0 && text.charAt(length - 1) == '=') {
			length--;
		}
		byte[] data = new byte[length * 3 / 4];
		int n = 0;
		int pos = 0;
		for (int i = 0; i < length; i++) {
			int value = ALPHABET.indexOf(text.charAt(i));
			if (value < 0) {
				throw new IllegalArgumentException("Base64: " + text.charAt(i));
			}
			n = n << 6 | value;
			if (i % 4 == 3) {
				data[pos++] = (byte) (n >> 16);
				data[pos++] = (byte) (n >> 8);
				data[pos++] = (byte) n;
			}
		}
		// A 3-character tail holds 18 bits, 16 of data above 2 fill bits, hence shifts 10 and 2. A
		// 2-character tail holds 12 bits, 8 of data above 4.
		if (length % 4 == 3) {
			data[pos++] = (byte) (n >> 10);
			data[pos] = (byte) (n >> 2);
		} else if (length % 4 == 2) {
			data[pos] = (byte) (n >> 4);
		}
		return data;
	}
}
