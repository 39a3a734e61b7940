/*
 * Gives FTP session classes a shared id and a flag for extracting modified dates, and passes chdir
 * on to the chdirImp that each subclass supplies.
 */
package au.com.dranedex.Util;

import java.io.IOException;

//Id, last-modified flag and directory change shared by the FTP providers
public abstract class FtpConnectionIntBase implements FtpConnectionInt {
	private String itsId;
	private boolean itsExtractLastModifiedDate;

	public String getId() {
		return itsId;
	}

	public void setId(String id) {
		itsId = id;
	}

	public boolean getExtractLastModifiedDate() {
		return itsExtractLastModifiedDate;
	}

	public void setExtractLastModifiedDate(boolean extractLastModifiedDate) {
		itsExtractLastModifiedDate = extractLastModifiedDate;
	}

	/**
	 * Every directory change reaches the subclass through chdirImp.
	 */
	public void chdir(String path) throws FtpException, IOException {
		chdirImp(path);
	}

	public abstract void chdirImp(String path) throws FtpException, IOException;
}
