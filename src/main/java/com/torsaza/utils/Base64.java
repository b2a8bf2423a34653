/*
 * Wraps java.util.Base64's basic encoder and decoder, converting to and from char arrays.
 */
package com.torsaza.utils;

/**
 * Base64 with the standard alphabet and '=' padding, as Utils.Base64EncodeURL and
 * Base64DecodeURL use it for the archive cache folder names.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Characters outside the alphabet make the decoder throw IllegalArgumentException.
	 */
	public static byte[] decode(char[] data) {
		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
