/*
 * Issues and checks login tokens through one shared instance. configure loads the identity
 * provider class named in the configuration and starts a background sweep. authenticateUser asks
 * that provider to check the credentials and, on success, stores a new random token in the
 * registry. validateToken looks a token up and refreshes its last-access time, and the sweep
 * removes tokens past their absolute lifetime or idle for too long. The token map is the state all
 * these paths share, and configure must run first because every provider call goes through the
 * field it sets.
 */
package au.com.dranedex.Util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Login & validate
public class AuthenticationManager {
  
  private static Logger logger = LoggerFactory.getLogger( AuthenticationManager.class );
  private static class SingletonHolder { 
    private static AuthenticationManager instance = new AuthenticationManager();
  }
  
  /**
   * Token registry keyed by the token's hex key; a concurrent map, so the sweep thread and request
   * threads can use it together.
   */
  private Map<String,AuthenticationToken> Tokens;
  private SecureRandom random;
  private int MaxTokenLifeMins = 1440; //absolute max 24 hour lifetime
  private int TokenExpiryMins = 60; //check this value for periods of inactivity
  /**
   * The sweep first runs one minute after configure and then every this many minutes after the
   * previous run ends.
   */
  private int TokenEvictionCycleMins = 5;
  private IdentityProviderInt IdentityProvider;
  
  private AuthenticationManager(){
    Tokens = new ConcurrentHashMap<String,AuthenticationToken>();
    random = new SecureRandom();
  }

  
  public static AuthenticationManager getInstance() {  
    return SingletonHolder.instance;
  }
  
  public void configure(AuthenticationConfig config) throws Exception {
    Util_Logger.info(logger,"Initialising authentication manager");
    // Identity Provider
    IdentityProvider = (IdentityProviderInt)Class.forName(config.IdentityProvider).newInstance();
    // Configure
    IdentityProvider.configure(config);
    // Token eviction
    Executors.newScheduledThreadPool(1, new ThreadFactory(){
      public Thread newThread(Runnable r) {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setName("AUTHENTICATION_TOKEN_MANAGER");
        t.setDaemon(true);
        return t;
      }
    }).scheduleWithFixedDelay(new Runnable(){
      public void run(){
        AuthenticationManager.getInstance().expireTokens();
      }
    }, 1, TokenEvictionCycleMins, TimeUnit.MINUTES);
  }
  
  public boolean isEnabled() {
    // True only once configure has set a provider.
    return (IdentityProvider != null);
  }

  private AuthenticationToken createToken(IdentityPrincipal user){
    AuthenticationToken token = new AuthenticationToken();
    token.IssuedTo = user;
    token.Created = new Date();
    token.LastAccessed = token.Created;
    // 128 random bits written as uppercase hex; BigInteger drops leading zeros, so a key can be
    // shorter than 32 characters.
    token.Key = new BigInteger(128, random).toString(16).toUpperCase();
    Tokens.put(token.Key, token);
    return token;
  }
  
 //Invoked by thread
  private void expireTokens(){
    // Example: a token created at minute 0 and last used at minute 30 is evicted for inactivity by
    // a sweep at minute 91, because 30 plus 60 is 90; a token older than 1440 minutes goes
    // whatever its use. The lifetime check comes first, so a token over both limits is logged as
    // exceeding maximum life.
    Util_Logger.info(logger,"Validating authentication token registry");
    List<AuthenticationToken> evictedTokens = new ArrayList<AuthenticationToken>();
    Date now = new Date();
    // Expired tokens are collected first and removed afterwards, rather than being removed while
    // the values are iterated.
    for (AuthenticationToken token : Tokens.values()){
      Date maxTokenExpiry = Util.dateOffset(token.Created, MaxTokenLifeMins, Calendar.MINUTE);
      Date lastAccessExpiry = Util.dateOffset(token.LastAccessed, TokenExpiryMins, Calendar.MINUTE);
      if (now.after(maxTokenExpiry)){
        Util_Logger.info(logger,"Expiring token [" + token.Key + "] issued to " + token.IssuedTo + ", maximum token life exceeded");
        evictedTokens.add(token);
      } else if (now.after(lastAccessExpiry)){
        Util_Logger.info(logger,"Expiring token [" + token.Key + "] issued to " + token.IssuedTo + ", token inactivity");       
        evictedTokens.add(token);
      }
    }
    //evict from registry
    synchronized(Tokens){
      for (AuthenticationToken token : evictedTokens){
        Tokens.remove(token.Key);
      }
    }
  }
  
  /**
   * Never returns false: an unknown key throws, and a known key gets LastAccessed set to now,
   * which restarts its inactivity window. A null token makes ConcurrentHashMap.get throw a
   * NullPointerException.
   */
  public boolean validateToken(String token) throws Exception {
    //Validate that we're logged in and update activity date
    AuthenticationToken authToken = Tokens.get(token);
    if (authToken != null){
      //update access date
      authToken.LastAccessed = new Date(); //new date directly updates registry object
      return true;
    } else {
      //not logged in or invalid token
      throw new Exception("Invalid token");
    }
  }
  
  public void updatePassword(String userId, String newPassword) throws Exception {
    // Goes straight to the provider, so it needs configure to have run first.
    IdentityProvider.updatePassword(userId, newPassword);  
  }
  
  //Authenticate user using current provider/Db connection
  public String authenticateUser(String userName, String passwd) throws Exception { 
    // Returns the new token key on success and null when the provider rejects the credentials;
    // provider exceptions are logged and rethrown.
    Util_Logger.info(logger,"Received login request for user " + userName);
    String newToken = null;
    try{
      IdentityPrincipal iPrinc = IdentityProvider.authenticateUser(userName, passwd);
      //Successful login, add to Hash with new token as key in response
      if (iPrinc != null){
        AuthenticationToken token = createToken(iPrinc);
        newToken = token.Key;
        Util_Logger.info(logger,"Successfully logged in user " + userName);
      } else {
        Util_Logger.warning(logger,"Failed login attempt for user " + userName);
      }
    } catch(Exception e){
      Util_Logger.warning(logger,"Error processing login attempt for user " + userName + ": " + e.getMessage(), e);
      throw e;
    }
    return newToken;
  }


}
