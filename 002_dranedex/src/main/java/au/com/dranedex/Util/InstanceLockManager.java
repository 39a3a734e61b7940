/*
 * Singleton that owns a file lock for the running process. The lazily created instance registers a
 * JVM shutdown hook that releases the lock, so a normal exit frees it. setLock must be called
 * before touchLockFile or releaseLock has any effect.
 */
package au.com.dranedex.Util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceLockManager 
{
 private static Logger   logger = LoggerFactory.getLogger(InstanceLockManager.class); 
 /**
  * Null until setLock is called; each setLock call replaces it with a new wrapper.
  */
 private FileLockWrapper itsLockFile;

 private InstanceLockManager()
 { Runtime.getRuntime().addShutdownHook(new Thread()
                                         {  public void run()
                                            { InstanceLockManager.releaseLock(); }
                                         });  }

 //-- singleton facility
 private static class SingletonHolder
 { private static InstanceLockManager instance = new InstanceLockManager(); }

 public static InstanceLockManager getInstance() 
 { return SingletonHolder.instance; }
 
 public boolean setLock(String lockFile)
 { itsLockFile  = new FileLockWrapper();
   return itsLockFile.setFileLock(lockFile,false);  }
 
 public void touchLockFile()
 { if(itsLockFile != null) itsLockFile.updateLockFile(Util.dateToStr(new Date(),Util.FORMAT_DATETIME)); }

 public static void  releaseLock() 
 { InstanceLockManager.getInstance().releaseFileLock(); }

 private void releaseFileLock() 
 { if(this.itsLockFile != null) this.itsLockFile.releaseFileLock(); }
 
 @Override
 protected void finalize() throws Throwable 
 { this.releaseFileLock(); 
   super.finalize(); 
 }
}
