/*
 * Decodes Base64 text in groups of four characters, each group giving up to three bytes. '=' sits
 * at index 64 of the table and marks padding. Input whose length is not a multiple of four, or
 * that has any character outside the table, raises Exception.
 */
package ru.solnetra.format;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Base64Decoder {
	public static byte[] decode(String data) throws Exception {
		if (data.length() % 4 != 0) {
			throw new Exception("invalid base64 data");
		}
		String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dataOS = new DataOutputStream(os);
		for (int k1 = 0; k1 < (data.length() + 3) / 4; k1++) {
			short buf[] = new short[4];
			short decoded[] = new short[3];
			for (int i = 0; i < 4; i++) {
				buf[i] = (short) table.indexOf(data.charAt(k1 * 4 + i));
				if (buf[i] < 0) throw new Exception("invalid base64 data");
			}
			// Example "TWFu": indexes 19,22,5,46 give (19<<2)+(22>>4)=77, then (352+1)&0xff=97,
			// then (320+46)&0xff=110.
			decoded[0] = (short) ((buf[0] << 2) + (buf[1] >> 4));
			// Padding in the third position leaves one byte and padding in the fourth leaves two;
			// a skipped byte is marked -1 and not written.
			if (buf[2] == 64) {
				decoded[1] = -1;
				decoded[2] = -1;
			} else if (buf[3] == 64) {
				decoded[1] = (short) ((((buf[1] << 4) + (buf[2] >> 2)) & 0xff));
				decoded[2] = -1;
			} else {
				decoded[1] = (short) ((((buf[1] << 4) + (buf[2] >> 2)) & 0xff));
				decoded[2] = (short) ((((buf[2] << 6) + buf[3]) & 0xff));
			}
			for (int j = 0; j < 3; j++) {
				if (decoded[j] >= 0) {
					dataOS.writeByte(decoded[j]);
				}
			}
		}
		return os.toByteArray();
	}
}
