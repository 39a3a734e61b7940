package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrConnectionNull
 * </p>
 * <p>
 * Description: Null connection object which does not provide any real
 * functions. This is used as a "dummy" destination for cases where we need an
 * retrieval but no processing should take place. This object is also used where
 * the data source is not know or has not been set up, generating a null
 * connection allows processing of these files to progress
 * </p>
 */
public class pdrConnectionNull implements pdrConnectionInt {

	@SuppressWarnings("unused")
	private static Logger logger = LoggerFactory.getLogger(pdrConnectionNull.class);

	private String itsDataSourceId;

	public pdrConnectionNull(String DataSourceId) {
		itsDataSourceId = DataSourceId;
	}
	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}

	@Override
	public boolean supportsFileTimestamps() {
		return false;
	}

	@Override
	public void makeDir(String Name) throws Exception {
	}

	@Override
	public void changeDir(String Name) throws Exception {
	}

	@Override
	public Map<String, FtpFileInfo> listFiles(String Directory, String Pattern)
			throws Exception {
		return new HashMap<String, FtpFileInfo>();
	}

	@Override
	public Date getFile(String RemoteDirectory, String LocalDirectory, String Filename,
			Date ModifiedDate) throws Exception {
		return null;
	}

	@Override
	public void putFile(String LocalDirectory, String Filename, String RemoteDirectory,
			Date ModifiedDate, boolean LastUse) throws Exception {
	}

	@Override
	public void deleteFile(String Directory, String Filename) throws Exception {
	}

	@Override
	public void setBandwidthThrottle(int BytesPerSec) {
	}

	@Override
	public void setTransferBufferSize(int BufferSizeBytes) {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean exists(String Directory, String Filename) {
		return false;
	}

	@Override
	public boolean exists(FtpFileInfo fileInfo) throws Exception {
		return exists(fileInfo.getDirectory(), fileInfo.getFilename());
	}

	@Override
	public void renameFile(String FromDirectory, String FromFilename,
			String ToDirectory, String ToFilename) throws Exception {
	}

	@Override
	public boolean logOperations() {
		return false;
	}

	/**
	 * Implement a mock lock interface
	 */
	@Override
	public pdrFileLockInt lockFile(FtpFileInfo fileInfo) {
		pdrFileLockNone stubLock = new pdrFileLockNone();
		stubLock.lockFile(fileInfo);
		return stubLock;
	}

	@Override
	public void releaseFileLock(pdrFileLockInt fileLock) {
		if (fileLock != null) {
			fileLock.release();
		}
	}

}
