package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;

import java.util.Date;
import java.util.Map;

/**
 * <p>
 * Title: pdrConnectionInt
 * </p>
 * <p>
 * Description: Connection to a data source (source or destination of files)
 * </p>
 */
public interface pdrConnectionInt {

	/** Name of the data source this connection belongs to */
	String getDataSourceId();

	/** True when listed modified dates are exact */
	boolean supportsFileTimestamps();

	void makeDir(String Name) throws Exception;

	/** Throws when the directory does not exist */
	void changeDir(String Name) throws Exception;

	/** Files of the directory matching the optional mask, keyed by file name */
	Map<String, FtpFileInfo> listFiles(String Directory, String Pattern) throws Exception;

	/** Copies RemoteDirectory/Filename to LocalDirectory/Filename, returns the modified date */
	Date getFile(String RemoteDirectory, String LocalDirectory, String Filename, Date ModifiedDate) throws Exception;

	/** Copies LocalDirectory/Filename to RemoteDirectory; LastUse is true at the last destination of the local file */
	void putFile(String LocalDirectory, String Filename, String RemoteDirectory, Date ModifiedDate, boolean LastUse) throws Exception;

	void deleteFile(String Directory, String Filename) throws Exception;

	void setBandwidthThrottle(int BytesPerSec);

	void setTransferBufferSize(int BufferSizeBytes);

	void disconnect() throws Exception;

	boolean exists(String Directory, String Filename) throws Exception;

	boolean exists(FtpFileInfo fileInfo) throws Exception;

	void renameFile(String FromDirectory, String FromFilename, String ToDirectory, String ToFilename) throws Exception;

	/** True when each operation is logged */
	boolean logOperations();

	pdrFileLockInt lockFile(FtpFileInfo fileInfo);

	/** Safe with null and when called twice */
	void releaseFileLock(pdrFileLockInt fileLock);
}
