/*
 * Adds or strips the leading "0x" of an address string: prefixApi removes it when present,
 * prefixGeth adds it when missing.
 */
package com.selvino.zazen.utils;

public class ApiValidation {
	public static String prefixApi(String address) {
		return address.startsWith("0x") ? address.substring(2) : address;
	}

	public static String prefixGeth(String address) {
		String addPrefix;
		if (address.startsWith("0x")) {
			addPrefix = address;
		} else {
			addPrefix = "0x" + address;
		}
		return addPrefix;
	}
}
