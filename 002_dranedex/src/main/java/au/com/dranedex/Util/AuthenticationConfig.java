/*
 * Authentication settings from the XML Authentication element; IdentityProvider is a class name
 * that is loaded by reflection.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Authentication")
public class AuthenticationConfig {
  public String IdentityProvider;
  public String AdminRole;
  public String DbSchema;
  
  public String DbTableUsers;
  public String DbTableUserGrants;
  
  public int CacheExpiryTimeMins;
  
  public String AuthenticationKey;
}
