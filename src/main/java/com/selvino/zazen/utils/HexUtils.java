/*
 * Static helpers for hex strings: byte-order reversal, repeated SHA-256 and RIPEMD-160 hashing
 * with upper-case hex output, hex-to-text decoding and hex-to-number parsing. The hashing and
 * decoding helpers hex-decode their input with DatatypeConverter, which rejects odd-length or
 * non-hex strings.
 */
package com.selvino.zazen.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public final class HexUtils {
	private HexUtils() {

	}

	/**
	 * Reverses the order of two-character byte pairs and keeps each pair intact, e.g. "A1B2C3"
	 * becomes "C3B2A1"; an odd trailing character is dropped.
	 */
	public static String reverseHex(String hex) {
		String reversedHex = "";
		for (int i = hex.length() / 2; i > 0; i--) {
			reversedHex = reversedHex.concat(hex.substring(i * 2 - 2, i * 2 - 1)).concat(hex.substring(i * 2 - 1, i * 2));
		}

		return reversedHex;
	}

	/**
	 * Applies SHA-256 n times, each round hashing the previous digest (n = 2 gives double
	 * SHA-256), then formats 32 bytes as 64 upper-case hex characters; with n = 0 the raw input is
	 * formatted and must be at least 32 bytes long.
	 */
	public static String hashHex(String hex, int n) throws NoSuchAlgorithmException {
		MessageDigest hash = MessageDigest.getInstance("SHA-256");
		byte[] hashBytes = DatatypeConverter.parseHexBinary(hex);

		for (int i = 0; i < n; i++) {
			hashBytes = hash.digest(hashBytes);
		}
		String hexString = "";
		for (int i = 0; i < 32; i++) {
			String hex_tmp = Integer.toHexString(0xFF & hashBytes[i]);
			// Pads single-digit bytes: 0x0A gives "a" and is written as "0a", so every byte takes
			// two characters.
			if (hex_tmp.length() == 1) {
				hexString = hexString.concat("0");
			}
			hexString = hexString.concat(hex_tmp);
		}

		return hexString.toUpperCase();
	}

	/**
	 * Formats the 20-byte RIPEMD-160 output buffer as 40 upper-case hex characters.
	 */
	public static String hashRipemd160(String hex, int n) {
		RIPEMD160Digest r160 = new RIPEMD160Digest();
		byte[] bytes = DatatypeConverter.parseHexBinary(hex);
		byte[] out = new byte[r160.getDigestSize()];

		for (int i = 0; i < n; i++) {
			r160.update(bytes, 0, bytes.length);
			r160.doFinal(out, 0);
		}

		String hexString = "";

		for (int i = 0; i < 20; i++) {
			String hex_tmp = Integer.toHexString(0xFF & out[i]);
			if (hex_tmp.length() == 1) {
				hexString = hexString.concat("0");
			}
			hexString = hexString.concat(hex_tmp);
		}

		return hexString.toUpperCase();
	}

	/**
	 * Hex-decodes the input and reads the bytes as UTF-8, so "414243" yields "ABC".
	 */
	public static String toAscii(String hex) throws UnsupportedEncodingException {
		byte[] bytes = DatatypeConverter.parseHexBinary(hex);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Keeps only the low 32 bits of the parsed value, so "FFFFFFFF" returns -1; BigInteger does
	 * not accept a "0x" prefix.
	 */
	public static int parseInt(String hex) {
		BigInteger bigInt = new BigInteger(hex, 16);
		return bigInt.intValue();
	}

	/**
	 * Same as parseInt, but keeps the low 64 bits.
	 */
	public static long parseLong(String hex) {
		BigInteger bigInt = new BigInteger(hex, 16);
		return bigInt.longValue();
	}
}
