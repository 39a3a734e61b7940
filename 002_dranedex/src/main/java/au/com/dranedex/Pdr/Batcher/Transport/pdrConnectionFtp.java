/*
 * Puts the pdrConnectionInt operations onto one FtpConnectionInt session. Each file call joins the
 * directory and file name with a slash and hands the resulting paths to the session, while
 * directory calls pass their names through unchanged. The constructor flag decides whether listed
 * timestamps count as exact. getSession and isDisconnected let code in the same package reuse the
 * session and see whether this wrapper has given it up.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpConnectionInt;
import au.com.dranedex.Util.FtpFileInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: pdrConnectionFtp
 * </p>
 * <p>
 * Description: Connection to an FTP, FTPS or SFTP data source over a pooled session
 * </p>
 */
public class pdrConnectionFtp implements pdrConnectionInt {

	private String itsDataSourceId;
	private FtpConnectionInt itsSession;
	private boolean itsExactTimestamps;
	private boolean itsDisconnected = false;

	public pdrConnectionFtp(String DataSourceId, FtpConnectionInt Session, boolean ExactTimestamps) {
		itsDataSourceId = DataSourceId;
		itsSession = Session;
		itsExactTimestamps = ExactTimestamps;
	}

	FtpConnectionInt getSession() {
		return itsSession;
	}

	boolean isDisconnected() {
		return itsDisconnected;
	}

	/**
	 * Always joins with a forward slash, whatever the platform, e.g. ("in", "a.csv") gives
	 * "in/a.csv"; a directory that already ends in a slash yields a double slash.
	 */
	private static String path(String Directory, String Filename) {
		return Directory + "/" + Filename;
	}

	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}

	@Override
	public boolean supportsFileTimestamps() {
		return itsExactTimestamps;
	}

	@Override
	public void makeDir(String Name) throws Exception {
		itsSession.mkdir(Name);
	}

	@Override
	public void changeDir(String Name) throws Exception {
		itsSession.chdir(Name);
	}

	@Override
	public Map<String, FtpFileInfo> listFiles(String Directory, String Pattern) throws Exception {
		Map<String, FtpFileInfo> fileList = new HashMap<String, FtpFileInfo>();
		FtpFileInfo[] files = itsSession.dir(Directory, Pattern);
		// A null listing becomes an empty map, and the dot entries are dropped so callers never
		// treat the current or parent directory as files; a repeated name keeps the last entry.
		if (files != null) {
			for (FtpFileInfo file : files) {
				if (!file.getFilename().equals(".") && !file.getFilename().equals("..")) {
					fileList.put(file.getFilename(), file);
				}
			}
		}
		return fileList;
	}

	@Override
	public Date getFile(String RemoteDirectory, String LocalDirectory, String Filename, Date ModifiedDate) throws Exception {
		itsSession.get(path(RemoteDirectory, Filename), path(LocalDirectory, Filename));
		// Returns the caller's date unchanged, normally the one from the listing, rather than
		// reading a date back from the downloaded file.
		return ModifiedDate;
	}

	@Override
	public void putFile(String LocalDirectory, String Filename, String RemoteDirectory, Date ModifiedDate, boolean LastUse) throws Exception {
		itsSession.put(path(LocalDirectory, Filename), path(RemoteDirectory, Filename));
	}

	@Override
	public void deleteFile(String Directory, String Filename) throws Exception {
		itsSession.delete(path(Directory, Filename));
	}

	@Override
	public void setBandwidthThrottle(int BytesPerSec) {
		itsSession.setBandwidthThrottle(BytesPerSec);
	}

	@Override
	public void setTransferBufferSize(int BufferSizeBytes) {
		itsSession.setTransferBufferSize(BufferSizeBytes);
	}

	@Override
	public void disconnect() throws Exception {
		// Set before the session call, so the flag reads true even when the session's disconnect
		// throws.
		itsDisconnected = true;
		itsSession.disconnect();
	}

	@Override
	public boolean exists(String Directory, String Filename) throws Exception {
		return itsSession.exists(Directory, Filename);
	}

	@Override
	public boolean exists(FtpFileInfo fileInfo) throws Exception {
		return itsSession.exists(fileInfo);
	}

	@Override
	public void renameFile(String FromDirectory, String FromFilename, String ToDirectory, String ToFilename) throws Exception {
		itsSession.rename(path(FromDirectory, FromFilename), path(ToDirectory, ToFilename));
	}

	@Override
	public boolean logOperations() {
		return true;
	}

	@Override
	public pdrFileLockInt lockFile(FtpFileInfo fileInfo) {
		// A fresh lock object that is always valid, so FTP files are never held back by locking.
		return new pdrFileLockNone();
	}

	@Override
	public void releaseFileLock(pdrFileLockInt fileLock) {
		if (fileLock != null) {
			fileLock.release();
		}
	}
}
