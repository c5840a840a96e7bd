package com.velbetec.auth;

/**
 * Stand-in for the application's sign-in service, which this module does not contain. The signed-in
 * user is whoever the system property "auth.user" names (null when it is unset).
 *
 */
public class AuthUser {

	/**
	 * 当前登录用户Id
	 */
	public static String getCurrentUser() {
		return System.getProperty("auth.user");
	}
}
