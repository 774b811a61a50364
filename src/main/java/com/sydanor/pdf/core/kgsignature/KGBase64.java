package com.sydanor.pdf.core.kgsignature;

import java.io.ByteArrayOutputStream;

/**
 * Base64 over a settable 65-character table: 64 symbols, then the pad character. The table is
 * shared: a new instance sets the standard one, setBase64Table replaces it, and encode/decode use
 * it whether they are called on an instance or on the class.
 */
public class KGBase64 {
	public static final String STANDARD_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	private static String table = STANDARD_TABLE;

	/**
	 * Each construction resets the shared table to standard, which undoes any earlier
	 * setBase64Table for all callers.
	 */
	public KGBase64() {
		table = STANDARD_TABLE;
	}

	/**
	 * The table needs at least 65 characters, because encode reads index 64 as the pad.
	 */
	public void setBase64Table(String base64Table) {
		table = base64Table;
	}

	public static String encode(byte[] data) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.length; i += 3) {
			// Example: bytes 'M','a' give n = 0x4D6100, which encodes as "TWE=" with the standard
			// table.
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length)
				n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length)
				n |= data[i + 2] & 0xff;
			out.append(table.charAt(n >> 18 & 63));
			out.append(table.charAt(n >> 12 & 63));
			// One leftover byte gives two pad characters, and two leftover bytes give one.
			out.append(i + 1 < data.length ? table.charAt(n >> 6 & 63) : table.charAt(64));
			out.append(i + 2 < data.length ? table.charAt(n & 63) : table.charAt(64));
		}
		return out.toString();
	}

	public static byte[] decode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		int bits = 0;
		for (int i = 0; i < data.length(); i++) {
			int v = table.indexOf(data.charAt(i));
			// Characters missing from the table, and the pad character, are skipped, so line
			// breaks are ignored and nothing throws.
			if (v < 0 || v == 64)
				continue;
			// Old bits shift out of the int. Only the low 14 bits matter, since bits stays below 8
			// after each write.
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}

	public static byte[] decode(byte[] data) {
		// Uses the platform default charset.
		return decode(new String(data));
	}
}
