/*
 * Stand-in for the maker's registration server, which checks a registration key against the
 * account and device it was issued for. This stand-in refuses every key.
 */
package com.briravex.registration;

public class RegistrationServer {
	public static boolean isKeyValid(String account, String key, String deviceIdentifier) {
		return false;
	}
}
