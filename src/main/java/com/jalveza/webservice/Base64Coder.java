package com.jalveza.webservice;

import java.util.Base64;

/**
 * Standard base64; line breaks and other characters outside the alphabet are skipped.
 */
public class Base64Coder {

	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

}
