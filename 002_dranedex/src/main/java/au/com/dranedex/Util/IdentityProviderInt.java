/*
 * Contract for an identity store: configuration from an AuthenticationConfig, credential checks
 * that return a principal, and password changes.
 */
package au.com.dranedex.Util;

public interface IdentityProviderInt 
{ public IdentityPrincipal authenticateUser(String userId,String password);
  public void              updatePassword(String userId,String newPassword) throws Exception;
  public void              configure(AuthenticationConfig config) throws Exception;
}
