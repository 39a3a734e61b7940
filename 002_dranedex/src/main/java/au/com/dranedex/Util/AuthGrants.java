/*
 * Holds one user-to-role pairing as two public string fields.
 */
package au.com.dranedex.Util;

class AuthGrants {
  public String UserId;
  public String RoleId;
}
