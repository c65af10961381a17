/*
 * Hashes text as UTF-8 with SHA-256 and returns the digest as lowercase hex.
 */
package com.mivolia.buzzapp.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptLib {

	/** Hex SHA-256 of text, cut to length characters. */
	public static String SHA256(String text, int length) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				text.getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		// The full hex is 64 characters, so any length of 64 or more returns all of it, while 10
		// returns the first 10.
		return length < hex.length() ? hex.substring(0, length) : hex.toString();
	}
}
