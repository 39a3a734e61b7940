package au.com.dranedex.Util;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.net.InetAddress;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class implements the FTPMessageListener Interface and is used for logging FTP Commands and Replies
 * 
 */
public class FtpConnectionIntEDT extends FtpConnectionIntBase implements FTPMessageListener {
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT.class);

	// Declare the FTP connection
	private FTPClientExtension itsFtp;

	// This boolean is used to indicate added licence details to the EnterpriseDT module.
	private static boolean licenceDetailsAdded = false;

	// Methods used by FTPMessageListener interface for logging FTP commands and replies
	public void logCommand(String a_command) {
		Util_Logger.debug(logger, "FTP COMMAND [" + this.getId() + "] - " + a_command);
	}

	public void logReply(String a_reply) {
		Util_Logger.debug(logger, "FTP REPLY [" + this.getId() + "] - " + a_reply);
	}

	/**
	 * Add licence details to the EnterpriseDT FTP component.
	 */
	private synchronized void setLicenceDetails() {
		if (!licenceDetailsAdded) {
			License.setLicenseDetails("<licence-owner>", "<licence-key>");
			licenceDetailsAdded = true;
			Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
		}
	}

	/**
	 * Get Id for this connection
	 * 
	 * @return String - connection Id
	 */
	public String toString() {
		return this.getId();
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dranedex.Util.FtpConnectionInt#connect(java.lang.String, java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String,
	 * boolean)
	 */
	public void connect(String a_host, String a_username, String a_password, String a_account, String a_proxyAddress,
			String a_proxyPort, int a_timeout, String a_mode, String a_id, String a_hostId, boolean a_extractLastModifiedDate) throws Exception {
		// Add licence details to the EnterpriseDT FTP component
		setLicenceDetails();
		
		// Set Id
		this.setId(a_id);

		// Set flag indicating if the last modified date is to be extracted for each file when doing a dir.
		this.setExtractLastModifiedDate(a_extractLastModifiedDate);

		// Create a new FTP connection
		itsFtp = new FTPClientExtension();

		// Set the host to connect to
		itsFtp.setRemoteHost(a_host);

		// Set the port to connect to
		itsFtp.setRemotePort(FTPControlSocket.CONTROL_PORT);

		// Set whether to connect using active or passive mode
		if (a_mode.equalsIgnoreCase("active")) {
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		}
		else if (a_mode.equalsIgnoreCase("passive")) {
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		}
		else {
			throw new Exception("Unknown FTP connect mode " + a_mode);
		}

		// Set message listener
		if (logger.isDebugEnabled()) {
			itsFtp.setMessageListener(this);
		}

		// Set the timeout to use for the connection.
		// Convert timeout to milliseconds as it is supplied in seconds.
		itsFtp.setTimeout(a_timeout * 1000);

		// Set proxy details if supplied
		if (!Util.isBlank(a_proxyAddress)) {
			itsFtp.getProxySettings().setProxyAddress(a_proxyAddress);
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(a_proxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}
		
		// Connect to the FTP server
		itsFtp.connect();

		// Login to the FTP server as the user given account if supplied.
		if (Util.isBlank(a_account)) {
			itsFtp.login(a_username, a_password);
		}
		else {
			itsFtp.login(a_username, a_password, a_account);
		}
		
		// Send the application Id and local host name to the server; any failure is ignored.
		try {
			String site = "App: " + a_hostId;
			try {
				String hostName = InetAddress.getLocalHost().getHostName();
				site += "; Host:" + hostName;
			} catch (Exception e) { }
			itsFtp.quote(site);
		} catch (Exception e) { }
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dranedex.Util.FtpConnectionInt#disconnect()
	 */
	public void disconnect() throws FtpException, java.io.IOException {
			try {
				itsFtp.quit();
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}		
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dranedex.Util.FtpConnectionInt#isConnected()
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		try {
			// Send a NOOP to the server to test the connection
			Util_Logger.debug(logger, "Testing FTP connection [" + this.getId() + "]: " + itsFtp.toString());
			itsFtp.keepAlive();
			isConnected = itsFtp.connected();
		} catch (Exception e) { }
		return isConnected;
	}
	
	public void setBandwidthThrottle(int bytesPerSecond) {
		itsFtp.setBandwidthThrottle(bytesPerSecond);
	}
	public void resetBandwidthThrottle() {
		itsFtp.resetBandwidthThrottle();
	}
	public void setTransferBufferSize(int a_size) {
		itsFtp.setTransferBufferSize(a_size);
	}
	
	public void chdirImp(String a_path) throws FtpException, java.io.IOException {
			try {
				itsFtp.chdir(a_path);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
	}

	public void mkdir(String a_dir) throws FtpException, java.io.IOException {
			try {
				itsFtp.mkdir(a_dir);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
		
	}

	public void setType(String a_mode) throws FtpException, java.io.IOException {
		try {
			if (a_mode.equalsIgnoreCase("binary")) {
				itsFtp.setType(FTPTransferType.BINARY);
			}
			else {
				throw new FtpException("Unknown FTP transfer mode " + a_mode);
			}
		} catch (FTPException ex) {
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	public void put(String a_localFilePath, String a_remoteFilePath) throws FtpException, java.io.IOException {
			try {
				itsFtp.put(a_localFilePath, a_remoteFilePath);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dranedex.Util.FtpConnectionInt#dir(java.lang.String, java.lang.String)
	 */
	public FtpFileInfo[] dir(String a_path, String a_wc) throws FtpException, java.io.IOException, java.text.ParseException {
		FtpFileInfo[] fileInfo = null;
		try {
			// Combine path and wildcard
			String path = a_path;
			if (!Util.isBlank(a_wc)) {
				path += "/" + a_wc;
			}
			// Get the directory details from the FTP server
			FTPFile[] ftpFiles = itsFtp.dirDetails(path);

			// dirDetails may return null, in which case null is returned.
			if (ftpFiles != null)
			{
				// Create a FtpFileInfo Array with the same size as the returned FTPFile Array.
				fileInfo = new FtpFileInfo[ftpFiles.length];

				// Add all files, directories, and symbolic links from the dir list to the FtpFileInfo Array.
				for (int i = 0; i < ftpFiles.length; i++) {
					// Create new FtpFileInfo object and add information to it from the dir entry.
					FtpFileInfo ftpFileInfo = new FtpFileInfo();
					ftpFileInfo.setDirectory(a_path);
					ftpFileInfo.setFilename(ftpFiles[i].getName());
					ftpFileInfo.setSize(ftpFiles[i].size());
					ftpFileInfo.setModifiedDate(ftpFiles[i].lastModified(), false);
					if (ftpFiles[i].isDir()) {
						ftpFileInfo.setFileType(FtpFileTypeEnum.DIRECTORY);
					}
					else {
						ftpFileInfo.setFileType(FtpFileTypeEnum.FILE);
						// Query the server for the file's last modified date if required.
						if (this.getExtractLastModifiedDate()) {
							ftpFileInfo.setModifiedDate(itsFtp.modtime(a_path + "/" + ftpFiles[i].getName()), true);
						}
					}

					// Add ftpFileInfo object to the FtpFileInfo Array.
					fileInfo[i] = ftpFileInfo;
				}// end for (int i = 0; i < ftpFiles.length; i++)
			}// end if (ftpFiles != null)
		} catch (FTPException ex) {
			throw new FtpException(ex, ex.getReplyCode());
		}
		return fileInfo;
	}

	public void delete(String a_filename) throws FtpException, java.io.IOException {
			try {
				itsFtp.delete(a_filename);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
	}

	public void get(String a_remoteFilePath, String a_localFilePath) throws FtpException, java.io.IOException {
			try {
				itsFtp.get(a_localFilePath, a_remoteFilePath);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
		
	}

	public boolean exists(String a_path, String a_filename) throws FtpException, java.io.IOException {
		boolean exists = false;
			try {
				itsFtp.chdir(a_path);
				exists = itsFtp.exists(a_filename);
			}
		catch (FTPException ex) {
			throw new FtpException(ex, ex.getReplyCode());
		}
		return exists;
	}

	public boolean exists(FtpFileInfo a_fileInfo) throws FtpException, java.io.IOException {
		boolean exists = false;
		// Existence is checked by requesting the modification time; a 550 reply means the file does not exist.
		try {
			itsFtp.chdir(a_fileInfo.getDirectory());
			Date modifiedDate = itsFtp.modtime(a_fileInfo.getFilename());
			if (modifiedDate != null) {
				a_fileInfo.setModifiedDate(modifiedDate, true);
				exists = true;
			}
		}
		catch (FTPException ex) {
			if (ex.getReplyCode() != 550) {
				throw new FtpException(ex, ex.getReplyCode());
			}
		}
		return exists;
	}

	public void rename(String a_oldPath, String a_newPath) throws FtpException, java.io.IOException {
			try {
				itsFtp.rename(a_oldPath, a_newPath);
			} catch (FTPException ex) {
				throw new FtpException(ex, ex.getReplyCode());
			}
		
	}
}
