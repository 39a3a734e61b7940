// Stand-in for edtFTPj/PRO's com.enterprisedt.net.ftp.ssl.SSLFTPClient (FTPS client), which no registry serves.
// It hands the protocol on to commons-net's FTPSClient; with setValidateServer(true) after
// importDefaultKeyStore() the server certificate is checked against the JVM's default trust store.
// An HTTP proxy carries the control and passive data connections (CONNECT tunnels).
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.StandInTransfer;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Setters only store values until connect() builds a new FTPSClient from them, so proxy,
 * validation, listener and timeout changes made after connect() do not reach the open connection,
 * except setTimeout, which also updates a live client. Connect mode is read in login(), which also
 * sends PBSZ 0 and PROT P after logging in. Methods other than the setters, connected() and
 * toString() need connect() first, since they use itsClient. Most calls hand commons-net's success
 * flag or reply code to check(), which turns the last reply into an FTPException.
 */
public class SSLFTPClient {

	/** The root certificates the server certificate is checked against */
	public class CertificateStore {
		public void importDefaultKeyStore() {
			itsDefaultTrustStore = true;
		}
	}

	private FTPSClient itsClient;
	private String itsHost;
	private boolean itsImplicit;
	private boolean itsValidateServer;
	private boolean itsDefaultTrustStore;
	private ProxySettings itsProxySettings = new ProxySettings();
	private FTPMessageListener itsListener;
	private FTPConnectMode itsConnectMode = FTPConnectMode.PASV;
	private int itsTimeout;
	private int itsMaxTransferRate = -1;
	private int itsBufferSize;
	private String itsId;

	public void setRemoteHost(String host) {
		itsHost = host;
	}

	public void setImplicitFTPS(boolean implicit) {
		itsImplicit = implicit;
	}

	public CertificateStore getRootCertificateStore() {
		return new CertificateStore();
	}

	public void setValidateServer(boolean validate) {
		itsValidateServer = validate;
	}

	public ProxySettings getProxySettings() {
		return itsProxySettings;
	}

	public void setConnectMode(FTPConnectMode mode) {
		itsConnectMode = mode;
	}

	public void setMessageListener(FTPMessageListener listener) {
		itsListener = listener;
	}

	public void setTimeout(int millis) {
		itsTimeout = millis;
		if (itsClient != null) itsClient.setDefaultTimeout(millis);
	}

	public void setId(String id) {
		itsId = id;
	}

	public void setMaxTransferRate(int bytesPerSecond) {
		itsMaxTransferRate = bytesPerSecond;
	}

	public void setTransferBufferSize(int size) {
		itsBufferSize = size;
	}

	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw new FTPException(itsClient.getReplyString().trim(), Integer.toString(itsClient.getReplyCode()));
		}
	}

	public void connect() throws IOException, FTPException {
		itsClient = new FTPSClient(itsImplicit);
		if (itsProxySettings.getProxyAddress() != null) {
			itsClient.setProxy(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(itsProxySettings.getProxyAddress(), itsProxySettings.getProxyPort())));
		}
		if (itsValidateServer) {
			try {
				itsClient.setTrustManager(itsDefaultTrustStore ? TrustManagerUtils.getDefaultTrustManager(null)
						: TrustManagerUtils.getValidateServerCertificateTrustManager());
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException("Unable to read the default trust store: " + e.getMessage(), e);
			}
		} else {
			itsClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
		}
		if (itsListener != null) {
			itsClient.addProtocolCommandListener(new ProtocolCommandListener() {
				public void protocolCommandSent(ProtocolCommandEvent event) {
					itsListener.logCommand(event.getMessage().trim());
				}

				public void protocolReplyReceived(ProtocolCommandEvent event) {
					itsListener.logReply(event.getMessage().trim());
				}
			});
		}
		itsClient.setConnectTimeout(itsTimeout);
		itsClient.setDefaultTimeout(itsTimeout);
		try {
			itsClient.connect(itsHost);
		} catch (javax.net.ssl.SSLException e) {
			throw new IOException("Server certificate not accepted: " + e.getMessage(), e);
		}
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(itsClient.getReplyCode()));
	}

	public void login(String user, String password) throws IOException, FTPException {
		check(itsClient.login(user, password));
		itsClient.execPBSZ(0);
		itsClient.execPROT("P");
		if (itsConnectMode == FTPConnectMode.ACTIVE) {
			itsClient.enterLocalActiveMode();
		} else {
			itsClient.enterLocalPassiveMode();
		}
	}

	public void quit() throws IOException, FTPException {
		try {
			itsClient.logout();
		} finally {
			itsClient.disconnect();
		}
	}

	public void keepAlive() throws IOException, FTPException {
		check(itsClient.sendNoOp());
	}

	public boolean connected() {
		return itsClient != null && itsClient.isConnected();
	}

	public void chdir(String dir) throws IOException, FTPException {
		check(itsClient.changeWorkingDirectory(dir));
	}

	public void mkdir(String dir) throws IOException, FTPException {
		check(itsClient.makeDirectory(dir));
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		check(itsClient.setFileType(type == FTPTransferType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
	}

	public void put(String localPath, String remoteFile) throws IOException, FTPException {
		try (InputStream in = new FileInputStream(localPath)) {
			OutputStream out = itsClient.storeFileStream(remoteFile);
			check(out != null);
			try (out) {
				StandInTransfer.copy(in, out, itsBufferSize, itsMaxTransferRate);
			}
			check(itsClient.completePendingCommand());
		}
	}

	public void get(String localPath, String remoteFile) throws IOException, FTPException {
		InputStream in = itsClient.retrieveFileStream(remoteFile);
		check(in != null);
		try (in; OutputStream out = new FileOutputStream(localPath)) {
			StandInTransfer.copy(in, out, itsBufferSize, itsMaxTransferRate);
		}
		check(itsClient.completePendingCommand());
	}

	public FTPFile[] dirDetails(String path) throws IOException, FTPException, ParseException {
		org.apache.commons.net.ftp.FTPFile[] files = itsClient.listFiles(path);
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(itsClient.getReplyCode()));
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new FTPFile(files[i].getRawListing(), files[i].getName(), files[i].getSize(), files[i].isDirectory(),
					files[i].getTimestamp() == null ? null : files[i].getTimestamp().getTime());
		}
		return result;
	}

	public Date modtime(String path) throws IOException, FTPException {
		String time = itsClient.getModificationTime(path);
		check(time != null);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(time.substring(time.lastIndexOf(' ') + 1));
		} catch (ParseException e) {
			throw new IOException("Invalid modification time " + time);
		}
	}

	public boolean exists(String remoteFile) throws IOException, FTPException {
		String[] names = itsClient.listNames(remoteFile);
		return names != null && names.length > 0;
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		check(itsClient.deleteFile(remoteFile));
	}

	public void rename(String from, String to) throws IOException, FTPException {
		check(itsClient.rename(from, to));
	}

	public String toString() {
		return "FTPS " + itsId + "@" + itsHost;
	}
}
