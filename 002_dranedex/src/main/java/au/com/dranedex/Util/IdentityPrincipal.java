/*
 * Holds one user's id, password hash and role ids; the role list starts empty, never null.
 */
package au.com.dranedex.Util;

import java.util.ArrayList;
import java.util.List;

public class IdentityPrincipal 
{ 
 public String       UserId;
 public String       Password;
 public List<String> Roles;

 public IdentityPrincipal()
 { this.Roles = new ArrayList<String>();  }
}
