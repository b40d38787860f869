package com.selvino.zazen.utils;

public class ApiValidation {
	public static String prefixApi(String address) {
		// Removes every "0x" in the string, not only a leading one.
		String removePrefix = address.replace("0x", "");
		return removePrefix;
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
