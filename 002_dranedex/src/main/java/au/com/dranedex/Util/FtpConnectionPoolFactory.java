/*
 * Creates, checks and closes FTP sessions for an Apache Commons Pool object pool. The constructor
 * resolves the session class from the property ftp_provider, which defaults to
 * FtpConnectionIntEDT. makeObject reads the connection settings from the Properties under keys
 * made of "batcher_", the id and "_". It then instantiates that class, connects it and gives each
 * session a location built from the same infix and a running counter. validateObject reports
 * whether the session is connected, destroyObject disconnects it, and activation and passivation
 * only log.
 */
package au.com.dranedex.Util;

import java.util.Properties;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionPoolFactory implements PooledObjectFactory<FtpConnectionInt>
{ 
 private static Logger  logger  = LoggerFactory.getLogger(FtpConnectionPool.class);  
 /**
  * Session implementation class. It stays null if the ftp_provider class cannot be loaded, because
  * the constructor logs that error without raising it.
  */
 private Class      itsFtpProvider;
 private String     itsId;
 /**
  * Key infix built from the id. The id "ARCH" gives "ARCH_", so settings come from keys such as
  * "batcher_ARCH_host". A blank id leaves the infix empty, and the keys become "batcher_host".
  */
 private String     itsConfigId;
 private Properties itsConfiguration;
 /**
  * Counter appended to the infix to name each new session. It starts at 1 and rises once per
  * makeObject call.
  */
 private int        itsConnectionId;
 private String     itsApplicationId;

 public FtpConnectionPoolFactory(String id,
                                 Properties configuration,
                                 String applicationId)
 { 
  this.itsId               = id;
  this.itsConfigId         = "";
  this.itsConnectionId     = 1;
  
  if(!Util.isBlank(this.itsId)) this.itsConfigId = this.itsId+"_";
  this.itsConfiguration    = configuration;
  this.itsApplicationId    = applicationId;
  
  //-- Extract FTP provider 
  try
  { this.itsFtpProvider =  Class.forName(Util.getProperty(this.itsConfiguration,"ftp_provider","au.com.dranedex.Util.FtpConnectionIntEDT")); }
  catch(Exception e)
  { Util_Logger.errorNoRaise(logger,"Error extracting FTP provider: "+e.getMessage(),e); }
 }   
    
 //-- Pooled object factory ---
    
 @Override
 public synchronized PooledObject<FtpConnectionInt> makeObject() throws Exception 
 { 
  // Settings are re-read from the Properties on every call, so later changes to that object apply
  // to sessions created afterwards.
  String  host                   = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"host");
  String  username               = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"username");
  String  password               = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"password");
  // Only the value "true", in any case, means encrypted, and a missing key also counts as
  // encrypted. Encrypted values are passed through Crypt before use; any other value means the
  // password is plain.
  boolean passwordEncrypted      = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"password_encrypted","true").equalsIgnoreCase("true"); 
  if(passwordEncrypted) password = Crypt.getInstance().decrypt(password);
  String  accountInfo            = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"account_info",null);
  String  proxyUrl               = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"proxy_address",null);
  String  proxyPort              = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"proxy_port",null);
  String  ftpMode                = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"ftp_mode","passive");
  // The timeout defaults to 200. A non-numeric value makes parseInt throw, so no session is
  // created.
  int     ftpTimeout             = Integer.parseInt(Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"ftp_timeout","200"));   
  boolean extractLastModifiedAt  = Util.getProperty(this.itsConfiguration,"batcher_"+this.itsConfigId+"ftp_extract_last_modified_date","false").equalsIgnoreCase("true");
  
  //-- create FTP session
  if(this.itsFtpProvider == null) Util_Logger.error(logger,"Error extracting FTP provider, please check properties configuration file");   
  // newInstance needs a public no-argument constructor on the provider class, and the class must
  // implement FtpConnectionInt for the cast to succeed.
  FtpConnectionInt fci = (FtpConnectionInt) this.itsFtpProvider.newInstance(); 
  // makeObject is synchronized, so concurrent pool threads never get the same location. With the
  // infix "ARCH_", the first two sessions are named "ARCH_1" and "ARCH_2".
  String location      = this.itsConfigId+this.itsConnectionId;
  this.itsConnectionId++;
   
  //-- connect and configure FTP session 
  fci.connect(host,username,password,accountInfo,proxyUrl,proxyPort,ftpTimeout,ftpMode,location,this.itsApplicationId,extractLastModifiedAt);
  Util_Logger.debug(logger,"Created FTP session ["+fci.getId()+"]");
      
  //-- create pooled FTP session    
  return new DefaultPooledObject<FtpConnectionInt> (fci); 
 }
    
 //-- validate FTP session --
    
 @Override
 public boolean validateObject(PooledObject<FtpConnectionInt> pooledObject) 
 { boolean          validated = false; 
   FtpConnectionInt fci       = pooledObject.getObject();
   
   // A pooled wrapper without a session fails validation instead of throwing.
   if(fci == null) return false;
     
   //-- check connection status
   validated = fci.isConnected();
   Util_Logger.debug(logger,"Validated FTP session ["+fci.getId()+"], status="+validated);
   
   return validated;
 }
    
 //-- activate FTP session --
    
 @Override
 public void activateObject(PooledObject<FtpConnectionInt> pooledObject) 
 { try
   { FtpConnectionInt fci =  pooledObject.getObject(); 
     // Activation only logs, and any exception is swallowed, so borrowing never fails at this
     // step.
     Util_Logger.debug(logger,"Activating FTP session ["+fci.getId()+"]");   
   } 
   catch(Exception e)
   { /* ignore exception */ } 
 }
    
 //-- passivate FTP session --
    
 @Override
 public void passivateObject(PooledObject<FtpConnectionInt> pooledObject) throws Exception 
 { try
   { FtpConnectionInt fci =  pooledObject.getObject(); 
     if(fci != null) Util_Logger.debug(logger,"Passivating FTP session ["+fci.getId()+"]");   
   }
   catch(Exception e)
   { /* ignore exception */ }
 }
    
 //-- disconnect FTP session --
    
 @Override
 public void destroyObject(PooledObject<FtpConnectionInt> pooledObject) throws Exception 
 { try
   { FtpConnectionInt fci =  pooledObject.getObject();
     if(fci != null)
     { Util_Logger.debug(logger,"Destroying FTP session ["+fci.getId()+"]");
       // Disconnect errors are swallowed, so the pool can still discard the session.
       fci.disconnect(); 
     } 
   }
   catch(Exception e)
   { /* ignore exception */ }
 }
}
