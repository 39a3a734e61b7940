/*
 * Whether access needs no login or an authenticated user.
 */
package au.com.dranedex.Util;

public enum WebSecurityAuthenticationEnum {
	PUBLIC,
	AUTHENTICATED
}
