/*
 * A username and password pair held in public fields.
 */
package au.com.dranedex.Util;

public class UserCredentials {
	public String Username;
	public String Password;
}
