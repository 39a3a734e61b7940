package au.com.dranedex.Util;

import java.io.IOException;
import java.text.ParseException;

//Session with an FTP, FTPS or SFTP server, chosen by the ftp_provider property
public interface FtpConnectionInt {
	public void connect(String host, String username, String password, String account, String proxyAddress, String proxyPort,
			int timeoutSecs, String mode, String id, String hostId, boolean extractLastModifiedDate) throws Exception;
	public void disconnect() throws FtpException, IOException;
	public boolean isConnected();
	public String getId();
	public void setBandwidthThrottle(int bytesPerSecond);
	public void resetBandwidthThrottle();
	public void setTransferBufferSize(int size);
	public void chdir(String path) throws FtpException, IOException;
	public void mkdir(String dir) throws FtpException, IOException;
	public void setType(String mode) throws FtpException, IOException;
	public void put(String localFilePath, String remoteFilePath) throws FtpException, IOException;
	public void get(String remoteFilePath, String localFilePath) throws FtpException, IOException;
	//Entries of the path matching the optional wildcard; may be null
	public FtpFileInfo[] dir(String path, String wildcard) throws FtpException, IOException, ParseException;
	public void delete(String filename) throws FtpException, IOException;
	public boolean exists(String path, String filename) throws FtpException, IOException;
	//Also sets the exact modified date of the file when it exists
	public boolean exists(FtpFileInfo fileInfo) throws FtpException, IOException;
	public void rename(String oldPath, String newPath) throws FtpException, IOException;
}
