package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;

/**
 * Lock for data sources without file locking: always valid
 */
public class pdrFileLockNone implements pdrFileLockInt {

	public void lockFile(FtpFileInfo fileInfo) {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void release() {
	}
}
