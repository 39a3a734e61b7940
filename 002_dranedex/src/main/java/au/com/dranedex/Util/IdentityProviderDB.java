/*
 * Authenticates users against an in-memory copy of a user table and a grants table, both read
 * through DbManager. configure must run first: it sets authConfig, validates the optional hashing
 * key, loads both tables and, when CacheExpiryTimeMins is positive, starts a background reload at
 * that interval. Users are keyed by their upper-cased, trimmed id, so the id is case-insensitive
 * at login. A password matches when the hex SHA-256 digest of the key bytes followed by the
 * password bytes equals the stored value. updatePassword changes both the cached principal and its
 * database row.
 */
package au.com.dranedex.Util;

import java.security.MessageDigest;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderDB implements IdentityProviderInt
{ private static Logger            logger  = LoggerFactory.getLogger(IdentityProviderDB.class);
  private AuthenticationConfig     authConfig;
  /**
   * Current user set. It stays null until the first successful load, and each later successful
   * load replaces it as a whole.
   */
  private AuthIdentity             identities;
  
  @Override
  public void configure(AuthenticationConfig dbAuthConfig) throws Exception
  { 
   //-- validate configuration 
   this.authConfig = dbAuthConfig;
   // A blank key leaves the digest unkeyed. A non-blank key must be exactly 26 hex characters,
   // which decodeHex turns into 13 bytes.
   if(!Util.isBlank(this.authConfig.AuthenticationKey))     
   { if(this.authConfig.AuthenticationKey.length() != 26) throw new Exception("Invalid parameter AuthenticationKey, needs to be 26 digit hexadecimal key");
     if(!Util.isHex(this.authConfig.AuthenticationKey))   throw new Exception("Invalid parameter AuthenticationKey, needs to be 26 digit hexadecimal key");
   }
    
   //-- load user list
   this.loadData();
   
   //-- schedule cache refresh
   if(this.authConfig.CacheExpiryTimeMins > 0)
   { scheduleCacheRefresh(this); }
    else
   { Util_Logger.warning(logger,"Missing Authenticaton configuration parameter CacheExpiryTimeMins, user cache will never expire");  }
  }
  
  /**
   * Runs loadData on one daemon thread: first one minute after scheduling, then
   * CacheExpiryTimeMins minutes after each run ends. Being a daemon, the thread does not keep the
   * JVM alive. Each call creates its own executor, so two calls run two reload loops.
   */
  public void scheduleCacheRefresh(final IdentityProviderDB provider)
  { final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, 
                                                                                new ThreadFactory() 
                                                                                { @Override
                                                                                  public Thread newThread(Runnable runnable)
                                                                                   { Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                                                                                     thread.setName("IDENTITY_CACHE_MANAGER");
                                                                                     thread.setDaemon(true);
                                                                                     return thread;
                                                                                   } 
                                                                                });
    scheduler.scheduleWithFixedDelay(new Runnable() 
                                     { @Override
                                       public void run() 
                                        { provider.loadData(); }
                                     }, 1, provider.authConfig.CacheExpiryTimeMins, TimeUnit.MINUTES);
  }
  
  /**
   * Builds a complete new user set before swapping it in. Lookups keep using the previous set
   * while a load runs and after a load fails; the failure is logged, not thrown.
   */
  public void loadData()
  { Connection con = null;
    
    try
    { //- fetch user list
      con             = DbManager.getDbConnection();
      String  sql     = "select * from "+DbManager.getDbHandler().getTableReference(this.authConfig.DbSchema,this.authConfig.DbTableUsers);
      // Rows of the users table are mapped onto IdentityPrincipal objects, and rows of the grants
      // table onto AuthGrants.
      List    allUsers = DbManager.selectObjects(con,IdentityPrincipal.class,this.authConfig.DbSchema,this.authConfig.DbTableUsers,sql);
      
      //- fetch role assignments
      sql                  = "select * from "+DbManager.getDbHandler().getTableReference(this.authConfig.DbSchema,this.authConfig.DbTableUserGrants);
      List    allUserGrants = DbManager.selectObjects(con,AuthGrants.class,this.authConfig.DbSchema,this.authConfig.DbTableUserGrants,sql);
     
      //- create in-memory dataset
      AuthIdentity tmpIdentities = new AuthIdentity();
      IdentityPrincipal pr;
      AuthGrants   grant;
      // A later row with the same normalised id replaces an earlier one. A row with a null UserId
      // throws and aborts the whole load.
      for(Object a : allUsers) 
      { pr = (IdentityPrincipal) a; tmpIdentities.Users.put(pr.UserId.toUpperCase().trim(),pr); }
      for(Object a : allUserGrants)
      { grant     = (AuthGrants) a;
        pr        = tmpIdentities.Users.get(grant.UserId.toUpperCase().trim());
        // Grants whose user id matches no loaded user are dropped. Role ids are appended in table
        // order, and duplicates are kept.
        if(pr!=null) pr.Roles.add(grant.RoleId);  
      }
         
      //- replace dataset atomically 
      if(identities == null)
      { identities = tmpIdentities; }
       else
      { synchronized(identities)
        { identities  = tmpIdentities; }
      }
      
      Util_Logger.info(logger,"Loaded "+identities.Users.size()+" users from database");
    } 
    catch(Exception exp)
    { Util_Logger.errorNoRaise(logger,"Error loading user data from database: "+exp.getMessage(),exp);  }
    finally
    { DbManager.freeDbConnection(con); }
  }  
    
  @Override
  public void updatePassword(String userId,String newPassword) throws Exception
  { if(Util.isBlank(userId)) throw new Exception("Missing Username");
    if(Util.isBlank(newPassword)) throw new Exception("Missing Password");
    
    // Looks the id up in the same upper-cased, trimmed form that loadData uses as the key.
    IdentityPrincipal u = identities.Users.get(userId.toUpperCase().trim());
    if(u == null) throw new Exception("Unknown user "+userId);

    // The cached principal changes before the database write. If the write throws, logins accept
    // the new password until the next reload brings back the stored hash.
    u.Password = this.encyptPassword(newPassword);
    
    Connection con = null;
    try
    { con = DbManager.getDbConnection();
      
      DbManager.updateObject(con,
                             IdentityPrincipal.class, 
                             this.authConfig.DbSchema, 
                             this.authConfig.DbTableUsers, 
                             u);
      con.commit();
      Util_Logger.info(logger,"Successfully updated password for user "+userId);
    }
    finally
    { DbManager.freeDbConnection(con); }
  }
  
  /**
   * Returns the lowercase hex of SHA-256 over the decoded key bytes, when a key is set, followed
   * by the password bytes in the platform default charset; the result is always 64 characters.
   * Errors go to Util_Logger.error and leave the result null.
   */
  private String encyptPassword(String password) throws Exception
  { String securePassword = null;
    try
    {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
     
      if(!Util.isBlank(this.authConfig.AuthenticationKey)) sha.update(Hex.decodeHex(this.authConfig.AuthenticationKey.toCharArray())); 
      byte[] bytes    = sha.digest(password.getBytes());
      securePassword  = Hex.encodeHexString(bytes);
    }
    catch(Exception failed)
    { Util_Logger.error(logger,"Error encrypting password: "+failed.getMessage(),failed); }
       
    return securePassword;
  }
  
  /**
   * Returns the cached principal only when the digest of the given password equals its stored
   * Password. An unknown id, a mismatch or any exception, such as a null userId or no loaded data,
   * yields null.
   */
  @Override
  public IdentityPrincipal authenticateUser(String userId,String password)
  { IdentityPrincipal r   = null;
    IdentityPrincipal usr;

    try
    { usr            = identities.Users.get(userId.toUpperCase().trim());
      
      if(usr != null)
      { //-- compare passwords
        if(this.encyptPassword(password).equals(usr.Password)) r = usr;
      }  
      
    }
    catch(Exception exp)
    { Util_Logger.errorNoRaise(logger,"Error processing user login: "+exp.getMessage(),exp); }
    
    return r;
  }
}
