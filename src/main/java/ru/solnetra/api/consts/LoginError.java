/*
 * Integer codes that tell a successful login (zero) from a failed one.
 */
package ru.solnetra.api.consts;

public class LoginError {
	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_ERROR = 1;
}
