/*
 * Pairs encrypt with decrypt on strings, each declaring its own exception type.
 */
package au.com.dranedex.Util;

//Symmetric crypt provider
public interface CryptProviderInt {
  public String encrypt(String clearText) throws ApplicationException;
  public String decrypt(String encrypted) throws Exception;
}
