/*
 * Mutable record pairing a key with its principal and two timestamps.
 */
package au.com.dranedex.Util;

import java.util.Date;

class AuthenticationToken {
  public String Key;
  public IdentityPrincipal IssuedTo;
  public Date Created;
  public Date LastAccessed;
}
