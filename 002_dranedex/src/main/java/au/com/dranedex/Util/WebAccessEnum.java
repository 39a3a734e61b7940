/*
 * Whether an address entry allows or denies web access.
 */
package au.com.dranedex.Util;

public enum WebAccessEnum {
	ALLOW,
	DENY
}
