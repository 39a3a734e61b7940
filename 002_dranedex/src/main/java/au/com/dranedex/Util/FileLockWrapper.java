/*
 * Holds an exclusive lock on a file and reads or rewrites its contents through the channel that
 * owns the lock. setFileLock opens the file and tries the lock once without waiting; on success
 * the file, channel and lock stay in fields that readFile and updateLockFile use. releaseFileLock
 * closes them and clears all three, after which updateLockFile does nothing and readFile cannot be
 * used.
 */
package au.com.dranedex.Util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Exclusive lock on a file; its contents are read and written through the locked channel
public class FileLockWrapper {
  private static Logger logger = LoggerFactory.getLogger(FileLockWrapper.class);
  private RandomAccessFile itsFile;
  private FileChannel itsChannel;
  private FileLock itsLock;

  //Returns false when another holder has the lock; keepContent false empties the file
  public boolean setFileLock(String filename, boolean keepContent) {
    try {
      itsFile = new RandomAccessFile(filename, "rw");
      itsChannel = itsFile.getChannel();
      // tryLock returns null rather than waiting when another process holds the lock;
      // OverlappingFileLockException means this JVM already holds one.
      itsLock = itsChannel.tryLock();
    } catch (OverlappingFileLockException | IOException e) {
      itsLock = null;
    }
    // Going through releaseFileLock also closes the file opened above, so a failed attempt leaves
    // no handle open.
    if (itsLock == null) {
      releaseFileLock();
      return false;
    }
    if (!keepContent) {
      try {
        itsChannel.truncate(0);
      } catch (IOException e) {
        Util_Logger.warning(logger, "Unable to reset lock file " + filename + ": " + e.getMessage());
      }
    }
    return true;
  }

  public String readFile() throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate((int) itsChannel.size());
    itsChannel.read(buffer, 0);
    return new String(buffer.array(), StandardCharsets.UTF_8);
  }

  public void updateLockFile(String content) {
    if (itsChannel == null) return;
    try {
      itsChannel.truncate(0);
      itsChannel.write(ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)), 0);
      itsChannel.force(true);
    } catch (IOException e) {
      Util_Logger.errorNoRaise(logger, "Error updating lock file: " + e.getMessage(), e);
    }
  }

  public void releaseFileLock() {
    try {
      if (itsLock != null) itsLock.release();
      if (itsFile != null) itsFile.close();
    } catch (IOException e) {
      Util_Logger.warning(logger, "Error releasing lock file: " + e.getMessage());
    }
    itsLock = null;
    itsChannel = null;
    itsFile = null;
  }
}
