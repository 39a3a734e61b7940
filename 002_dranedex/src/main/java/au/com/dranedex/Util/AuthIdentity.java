/*
 * Holds identity principals in a map keyed by string, created empty.
 */
package au.com.dranedex.Util;

import java.util.HashMap;
import java.util.Map;

class AuthIdentity {
  public Map<String,IdentityPrincipal> Users;
  public AuthIdentity(){
    Users = new HashMap<String,IdentityPrincipal>();
  }
}
