/*
 * Gives one process-wide encryptor. The singleton builds its provider from CryptProviderFactory,
 * using the value that Util.getProperty returns for pdr_key.properties and hash. encrypt and
 * decrypt pass strings through to that provider and log any exception through Util_Logger.error.
 * main round-trips its first argument and prints each step.
 */
package au.com.dranedex.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Application-level crypt/decrypt singleton, holds key and passes to Java provider of symmetric app
public class Crypt {
  private static Logger logger = LoggerFactory.getLogger( Crypt.class );
  private static class SingletonHolder { 
    private static Crypt instance = new Crypt();
  }
  
  
  
  public static Crypt getInstance() {  
    return SingletonHolder.instance;
  }

  /**
   * Runs once, when the singleton is constructed, so the key value is read only once per process.
   */
  private CryptProviderInt secObject = CryptProviderFactory.getProvider(Util.getProperty("pdr_key.properties","hash", "0000000000000000")); 

  
  public String encrypt(String passwd) throws ApplicationException {
    String retval = null;
    try {
      // If the provider throws, retval stays null, so the method returns null unless the logging
      // call itself throws.
      retval = secObject.encrypt(passwd);
    } catch (Exception e) {
      Util_Logger.error(logger,"Error processing encrypt: " + e.getMessage(), e);
    } 
    return retval;    
  }
  
  public String decrypt(String passwd) throws ApplicationException {
    String retval = null;
    try {
      retval = secObject.decrypt(passwd);
    } catch (Exception e) {
      Util_Logger.error(logger,"Error processing decrypt: " + e.getMessage(), e);      
    } 
    return retval;    
  }
  

  
  /**
   * Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException, and the
   * catch logs it.
   */
  public static void main(String[] args) throws ApplicationException {
    
    try {
      Crypt c = Crypt.getInstance();
      
      System.out.println("Passwd - encrypting - " + args[0]);
      
      String encrypted = c.encrypt(args[0]);
      System.out.println("Returns - " + encrypted);
      
      String decrypted = c.decrypt(encrypted);
      System.out.println("Decrypting - " + decrypted);
      
    } catch (Exception e) {
      Util_Logger.error(logger,"Error processing encrypt: " + e.getMessage(), e);
    }
  }
      
  
}
