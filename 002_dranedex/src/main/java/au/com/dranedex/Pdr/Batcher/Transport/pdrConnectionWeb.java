package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.FtpFileTypeEnum;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrConnectionWeb
 * </p>
 * <p>
 * Description: Connection object which handles communication using HTTP
 * protocol to web server.
 * </p>
 */
public class pdrConnectionWeb implements pdrConnectionInt {

	private static Logger logger = LoggerFactory.getLogger(pdrConnectionWeb.class);

	/** Unique identifier of the connection */
	private String itsDataSourceId;
	/** Base URL for files retrieved from this connection */
	private String itsBaseURL;
	/** Proxy server for HTTP communications */
	private Proxy itsProxy;
	/** Current directory based on last call to changeDir */
	private String itsCurrentDir;
	/** Transfer buffer size for polling files from this connection */
	private int itsTransferBufferSize;
	/** Connection timeout in seconds */
	private int itsTimeoutConnectionSecs;
	/** Transfer timeout in seconds */
	private int itsTimeoutTransferSecs;
	/** Indicates how the web connection should track file changes */
	private boolean itsGetFileModifiedTime;

	/**
	 * Constructor to initialise a new HTTP connection.
	 * 
	 * @param ConnectionId
	 *            Unique identifier of the connection object instance
	 * @param BaseURL
	 *            Base URL of files to be extracted using this connection.
	 *            Relative directories are combined with this base URL.
	 * @param Proxy
	 *            Proxy server to connect through. If null is passed, a direct
	 *            connection is made.
	 * @param TimeoutConnectionSecs
	 *            Time to wait for a connection to be opened before a timeout
	 *            exception is raised
	 * @param TimeoutTransferSecs
	 *            Idle timeout on data transfers before an error is raised
	 * @param GetFileModifiedTime
	 *            If set, then HTTP web connection will try to retrieve the last
	 *            modified time of the file when parsing directory listings.
	 */
	public pdrConnectionWeb(String ConnectionId, String BaseURL, Proxy Proxy,
			int TimeoutConnectionSecs, int TimeoutTransferSecs,
			boolean GetFileModifiedTime) {
		itsDataSourceId = ConnectionId;
		itsBaseURL = BaseURL;
		itsProxy = Proxy;
		itsTransferBufferSize = 1024;
		itsTimeoutConnectionSecs = TimeoutConnectionSecs;
		itsTimeoutTransferSecs = TimeoutTransferSecs;
		itsGetFileModifiedTime = GetFileModifiedTime;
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
		throw new Exception(
				"Web connection does not support a directory create operation");
	}

	@Override
	public void changeDir(String Name) throws Exception {
		// HTTP connection does not support a remote dir, just set the dir then
		// if a polled resource returns an error, we will keep going from
		// there..
		itsCurrentDir = itsBaseURL + "/" + Name;
	}

	// Open an HTTP connection to a URL, returns null on failure
	private HttpURLConnection getHttpURLConnection(String HttpURL) {

		HttpURLConnection httpConnection = null;

		try {

			URL connURL = new URL(HttpURL);

			if (itsProxy == null) {
				// No proxy configured, connect directly
				httpConnection = (HttpURLConnection) connURL
						.openConnection(Proxy.NO_PROXY);
			} else {
				// Otherwise, connect through the configured proxy
				httpConnection = (HttpURLConnection) connURL
						.openConnection(itsProxy);
			}

			httpConnection.setRequestMethod("GET");
			httpConnection.setAllowUserInteraction(false);
			httpConnection.setDoInput(true);
			// Connection timeout
			httpConnection.setConnectTimeout(itsTimeoutConnectionSecs * 1000);
			// Read/transfer timeout
			httpConnection.setReadTimeout(itsTimeoutTransferSecs * 1000);

			httpConnection.setUseCaches(false);

			httpConnection.connect();

		}

		catch (Exception e) {

			if (httpConnection != null)
				httpConnection.disconnect();

			httpConnection = null;
			Util_Logger.errorNoRaise(logger, "Error connecting to HTTP URL "
					+ HttpURL + ": " + e.getMessage());
		}

		return httpConnection;

	}

	// Parse links from HTTP directory pages
	private void processHttpLine(String LineHtml, String Directory,
			Map<String, FtpFileInfo> FileList) {

		int strPos, strSepPos = 0;
		// Links are found on an upper-case copy and cut from the original line
		String line = LineHtml.toUpperCase();

		strPos = 0;

		do {

			// Look for links which start with the current directory
			strSepPos = line.indexOf(Directory.toUpperCase(), strSepPos);

			if (strSepPos > 0) {

				// Find next " character from the start of the URL
				strPos = line.indexOf("\"", strSepPos + 1);

				if (strPos > 0) {
					String fullURL = LineHtml.substring(strSepPos, strPos);

					FtpFileInfo fileInfo = new FtpFileInfo();
					fileInfo.setDirectory(Directory);
					fileInfo.setFilename(fullURL.substring(Directory.length()
							+ 1));
					fileInfo.setSize(null);

					if (itsGetFileModifiedTime) {
						fileInfo.setModifiedDate(getFileModifiedDate(
								fileInfo.getDirectory(),
								fileInfo.getFilename()), true);
					} else {
						fileInfo.setModifiedDate(null, false);
					}
					fileInfo.setFileType(FtpFileTypeEnum.FILE);

					FileList.put(fileInfo.getFilename(), fileInfo);
				}

				strSepPos++;

			}

		} while (strSepPos > 0);

	}

	// Get file information from a web server
	private Date getFileModifiedDate(String Directory, String Filename) {

		Date modifiedDate = null;
		HttpURLConnection httpConnection = null;

		try {
			httpConnection = getHttpURLConnection(itsBaseURL + "/" + Directory
					+ "/" + Filename);
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				modifiedDate = new Date(httpConnection.getLastModified());
			}
			httpConnection.disconnect();
		}

		catch (Exception e) {
			// Ignore exceptions where file details cannot be read, might have
			// been deleted or other cause, let caller assume nothing
			modifiedDate = null;
		}

		finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		return modifiedDate;

	}

	@Override
	public Map<String, FtpFileInfo> listFiles(String Directory, String Pattern)
			throws Exception {

		Map<String, FtpFileInfo> fileList = new HashMap<String, FtpFileInfo>();
		HttpURLConnection httpConnection = null;

		try {

			String httpPath = getURL(Directory, null);
			Util_Logger.debug(logger, "Polling directory: " + httpPath);

			httpConnection = getHttpURLConnection(httpPath);

			if (!Util.isBlank(httpConnection.getContentType())) {

				Util_Logger.debug(logger, "Detected content type: "
						+ httpConnection.getContentType());

				if (httpConnection.getContentType().toLowerCase()
						.startsWith("text/html")) {
					// Parse out the contents of the HTTP page and extract the
					// file links, these will be our source files.

					BufferedReader httpReader = new BufferedReader(
							new InputStreamReader(httpConnection
									.getInputStream()));

					String line = null;

					// Read the page line by line
					while ((line = httpReader.readLine()) != null) {
						processHttpLine(line, Directory, fileList);
					}

					httpReader.close();

				} else {

					// If connection is not to HTML page then we treat this as
					// being connected to a file, the Directory passed here
					// needs to actually be a file name to make this work.
					FtpFileInfo fileInfo = new FtpFileInfo();

					fileInfo.setDirectory(Directory.substring(0,
							Directory.lastIndexOf("/")));
					fileInfo.setFilename(Directory.substring(Directory
							.lastIndexOf("/") + 1));
					fileInfo.setSize(new Long(httpConnection.getContentLength()));
					fileInfo.setModifiedDate(new Date(httpConnection
							.getLastModified()), true);
					fileInfo.setFileType(FtpFileTypeEnum.FILE);

					fileList.put(fileInfo.getFilename(), fileInfo);
				}

			}

			Util_Logger.debug(logger, "Detected " + fileList.size()
					+ " files");

		} catch (Exception e) {
			try {
				httpConnection.disconnect();
			} catch (Exception ee) {
			}

			Util_Logger.error(logger, "Error listing directory " + Directory
					+ " from web: " + e.getMessage());
		}

		return fileList;

	}

	// Generate the full URL to the resource including the base URL and
	// directory/file names
	private String getURL(String Directory, String Filename) {
		String httpPath;

		if (Directory.toUpperCase().startsWith("HTTP://")) {
			httpPath = Directory;
		} else {
			httpPath = itsBaseURL + "/" + Directory;
		}

		if (!Util.isBlank(Filename)) {
			if (!Directory.endsWith(Filename)) {
				httpPath += "/" + Filename;
			}
		}

		return httpPath;

	}

	@Override
	public Date getFile(String Directory, String LocalDirectory,
			String Filename, Date ModifiedDate) throws Exception {

		HttpURLConnection httpConnection = null;
		OutputStream localFile = null;
		InputStream httpStream = null;
		File fileObj = null;

		try {

			httpConnection = getHttpURLConnection(getURL(Directory, Filename));

			fileObj = new File(LocalDirectory + "/" + Filename);
			localFile = new BufferedOutputStream(new FileOutputStream(fileObj));

			int bytesRead;

			httpStream = httpConnection.getInputStream();
			byte[] dataBuffer = new byte[itsTransferBufferSize];
			while ((bytesRead = httpStream.read(dataBuffer)) != -1) {
				localFile.write(dataBuffer, 0, bytesRead);
			}

			httpStream.close();
			localFile.flush();
			localFile.close();

			if (!itsGetFileModifiedTime) {
				
				// Not tracking file modified time from listings, so take the
				// last modified time from the transfer and apply it to the
				// local file
				long modifiedDate = httpConnection.getLastModified();
				if (modifiedDate > 0) {
					fileObj.setLastModified(modifiedDate);
					ModifiedDate = new Date(modifiedDate);
				}
			}
				
			httpConnection.disconnect();

		}

		catch (Exception e) {

			// Close the files if we have an exception; the HTTP stream is null if the request failed
			try {
				if (httpStream != null) httpStream.close();
				localFile.close();
			} catch (Exception ee) {
			}

			try {
				httpConnection.disconnect();
			} catch (Exception ee) {
			}

			// Delete the local file if we have a problem. This stops the batcher
			// thinking
			// it has the entire file and it actually gets the full file on the
			// next attempt.
			try {
				FileUtilities.deleteFile(fileObj);
			} catch (Exception ee) {
			}

			Util_Logger.error(logger, "Error transferring file " + Filename
					+ " from web: " + e.getMessage());
		}
		
		return ModifiedDate;

	}

	@Override
	public void putFile(String LocalDirectory, String Filename, String RemoteDirectory,
			Date ModifiedDate, boolean LastUse) throws Exception {

		throw new Exception(
				"Web connection does not support a file put operation");
	}

	@Override
	public void deleteFile(String Directory, String Filename) throws Exception {

		throw new Exception(
				"Web connection does not support a file delete operation");
	}

	@Override
	public void setBandwidthThrottle(int BytesPerSec) {
	}

	@Override
	public void setTransferBufferSize(int BufferSizeBytes) {

		itsTransferBufferSize = BufferSizeBytes;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean exists(String Directory, String Filename) {

		// We assume these are always ok
		return true;
	}

	@Override
	public boolean exists(FtpFileInfo fileInfo) throws Exception {
		return exists(fileInfo.getDirectory(), fileInfo.getFilename());
	}

	@Override
	public void renameFile(String FromDirectory, String FromFilename,
			String ToDirectory, String ToFilename) throws Exception {
		throw new Exception(
				"Web connection does not support a file rename operation");
	}

	@Override
	public boolean logOperations() {
		// Operations on web connections are always logged
		return true;
	}

	/**
	 * Implement a mock lock interface for web connections
	 */
	@Override
	public pdrFileLockInt lockFile(FtpFileInfo fileInfo) {
		return new pdrFileLockNone();
	}

	@Override
	public void releaseFileLock(pdrFileLockInt fileLock) {

	}


}
