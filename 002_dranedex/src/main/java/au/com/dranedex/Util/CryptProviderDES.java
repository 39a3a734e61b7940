/*
 * Encrypts strings with single DES in ECB mode, returning Base64 text, and reverses that. The key
 * is rebuilt on every call from the hex seed given to the constructor. The Cipher is created once
 * and shared, and encrypt and decrypt each re-initialise it to their own mode before using it.
 * Because the cipher adds no padding, encrypt pads the bytes with zeros to a multiple of 8 and
 * decrypt cuts the result at the first zero byte.
 */
package au.com.dranedex.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Java provider implementation of DES
public final class CryptProviderDES implements CryptProviderInt{

  /**
   * Uses Crypt's class, so entries from this provider appear under Crypt's logger.
   */
  private static Logger logger = LoggerFactory.getLogger( Crypt.class );
  private String seed;
  /**
   * One Cipher held for the instance and reused by encrypt and decrypt, which both call init on
   * it; calls on the same instance share this object.
   */
  private Cipher desCipher;
  
//Implementation specific constants
  private static final String CIPHER = "DES/ECB/NoPadding";
  private static final String ALGO = "DES";
  
  public CryptProviderDES(String newSeed){

    seed = newSeed;

  }
  
/**
 * Decodes the hex seed into bytes, and DESKeySpec takes the first 8 of them as the key; for
 * example, the seed 0123456789ABCDEF gives the bytes 01 23 45 67 89 AB CD EF. Each step logs its
 * own exception type and leaves its variable null.
 */
private SecretKey getKey(String seed) throws Exception {
  
  byte[] ks = new byte[0];
  DESKeySpec dks = null;
  SecretKeyFactory skf = null;
  SecretKey sk = null;
  
  try{
    Hex hex = new Hex();
    try{
      ks = (byte[]) hex.decode(seed);
    } catch(DecoderException de){
      Util_Logger.error(logger,"Error decoding key seed to Hex byte array: " + de.getMessage(), de);
    }  
    dks = new DESKeySpec(ks);
  } catch(InvalidKeyException ike){
    Util_Logger.error(logger,"Error getting key spec: " + ike.getMessage(), ike);
  } 
  try{
    skf = SecretKeyFactory.getInstance(ALGO);
  } catch(NoSuchAlgorithmException nsae){
    Util_Logger.error(logger,"Error getting key factory: " + nsae.getMessage(), nsae);
  }  
  try {
    sk = skf.generateSecret(dks);
  } catch(InvalidKeySpecException ikse){
    Util_Logger.error(logger,"Error generating key: " + ikse.getMessage(), ikse);
  }
  return sk;
} 

  private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException{
    // Created on the first call only; later calls return the same instance.
    if (desCipher == null){
      desCipher = Cipher.getInstance(CIPHER);
    }
    return desCipher;
  }
  
  public String encrypt(String clearTextP) throws ApplicationException {
    String encryptedP = null;  
    try {
      desCipher = getCipher();
      desCipher.init(Cipher.ENCRYPT_MODE, getKey(seed));
    } catch (Exception e) {
      Util_Logger.error(logger,"Error processing encrypt: " + e.getMessage(), e);      
    } 
    
    encryptedP = encrypt(desCipher, clearTextP);
    
    return encryptedP;
  }
  
  //Wrapper for encrypt giving a cipher
  
  private String encrypt(Cipher cipherP, String textToEncryptP) {

    byte[] encrypted;
    String encryptedP = null;

    // A null input skips encryption and returns null.
    if (textToEncryptP != null) {
         

        byte[] byteText;
        int encodedTextLength = 0;
        int remainderTextLength = 0;
        int textLength = 0;
        int requiredTextLength = 0;

        // getBytes uses the platform default charset, and decrypt rebuilds the string with the
        // same default, so a round trip relies on both sides sharing that charset.
        byteText = textToEncryptP.getBytes();
        
        // Pad the text with zero bytes up to a multiple of the 8 byte block size
        textLength = byteText.length;
        // Example: 11 bytes give 11 / 8 = 1 and 11 % 8 = 3, so the required length is 8 + 8 = 16
        // and five zero bytes follow the text. An empty string gives length 0.
        encodedTextLength = textLength / 8;
        remainderTextLength = textLength % 8;
        
        requiredTextLength = encodedTextLength * 8;
        
        if (remainderTextLength != 0) {
          requiredTextLength = requiredTextLength + 8;
        }
        
        byte[] bigTextByte = new byte[requiredTextLength];
        
        System.arraycopy(byteText, 0, bigTextByte, 0, textLength);
        
        try {
            // Any exception here is caught with nothing done, leaving encryptedP null, so a failed
            // encryption returns null.
            encrypted = cipherP.doFinal(bigTextByte);
            
            Base64 b = new Base64();
      
            encryptedP = new String(b.encode(encrypted));
        } catch (Exception e) {
        }
 
    }
    return encryptedP;
  }
  
  public String decrypt(String encryptedP) throws Exception {
    
    // The key is derived from the seed again on every call.
    return decrypt(getKey(seed), encryptedP);
    
  }    
  
    private String decrypt(SecretKey key, String encryptedP) throws Exception{
      
      try {
        desCipher = getCipher();
        desCipher.init(Cipher.DECRYPT_MODE, key);
      } catch (Exception e) {
        Util_Logger.error(logger,"Error processing decrypt: " + e.getMessage(), e);      
      } 
      
      return decrypt(desCipher, encryptedP);
    }
    
    //Wrapper for cipher
    
    private String decrypt(Cipher cipherP, String textToDecryptP) throws BadPaddingException, IllegalBlockSizeException {

        byte[] decrypted;
        String decryptedP = null;
        
        byte[] byteText = null;

        if (textToDecryptP != null) {            

             byteText = textToDecryptP.getBytes();

             Base64 b = new Base64();
      
             // The decoded ciphertext must be a whole number of 8-byte blocks, or doFinal throws
             // IllegalBlockSizeException to the caller.
             decrypted = cipherP.doFinal(b.decode(byteText));
             
             // Strip the zero byte padding
             int endAt = decrypted.length;
             // Example: 16 decrypted bytes holding an 11-byte text and then five zeros give endAt
             // = 11. Text that itself contains a zero byte is cut at that point too.
             for (int i=0; i<decrypted.length;i++){
              if (decrypted[i] == 0){
                endAt = i; 
                break;
              }
            }
             
            decryptedP = new String(decrypted, 0, endAt);

        }
        
        return decryptedP;
      }
}
