// Stand-in for edtFTPj/PRO's com.enterprisedt.net.ftp.ssh.SSHFTPClient (SFTP client), which no registry serves.
// It hands the protocol on to JSch (com.github.mwiede:jsch).
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.StandInTransfer;
import com.enterprisedt.util.proxy.ProxySettings;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SSHFTPClient {

	/** Whether the server's host key must be known */
	public class HostValidator {
		public void setHostValidationEnabled(boolean enabled) {
			itsHostValidation = enabled;
		}
	}

	/**
	 * This stub always connects on port 22 and has no port setter, unlike edtFTPj/PRO, whose
	 * client lets setRemotePort choose the port.
	 */
	private static final int PORT = 22;
	private Session itsSession;
	private ChannelSftp itsChannel;
	private String itsHost;
	private String itsUser;
	private String itsPassword;
	private boolean itsHostValidation = true;
	private ProxySettings itsProxySettings = new ProxySettings();
	private int itsTimeout;
	private int itsMaxTransferRate = -1;
	private int itsBufferSize;
	private String itsId;

	public void setRemoteHost(String host) {
		itsHost = host;
	}

	public HostValidator getValidator() {
		return new HostValidator();
	}

	public ProxySettings getProxySettings() {
		return itsProxySettings;
	}

	public void setTimeout(int millis) {
		itsTimeout = millis;
	}

	public void setAuthentication(String user, String password) {
		itsUser = user;
		itsPassword = password;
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

	/** SFTP transfers are always binary */
	public void setType(FTPTransferType type) {
	}

	private static FTPException fail(SftpException e) {
		return new FTPException(e.getMessage(), e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ? "550" : "451");
	}

	public void connect() throws IOException, FTPException {
		try {
			itsSession = new JSch().getSession(itsUser, itsHost, PORT);
			itsSession.setPassword(itsPassword);
			if (!itsHostValidation) {
				itsSession.setConfig("StrictHostKeyChecking", "no");
			}
			if (itsProxySettings.getProxyAddress() != null) {
				itsSession.setProxy(new ProxyHTTP(itsProxySettings.getProxyAddress(), itsProxySettings.getProxyPort()));
			}
			itsSession.setTimeout(itsTimeout);
			itsSession.connect(itsTimeout);
			itsChannel = (ChannelSftp) itsSession.openChannel("sftp");
			itsChannel.connect(itsTimeout);
		} catch (JSchException e) {
			throw new FTPException(e.getMessage(), "530");
		}
	}

	public void quit() throws IOException, FTPException {
		if (itsChannel != null) itsChannel.exit();
		if (itsSession != null) itsSession.disconnect();
	}

	public void keepAlive() throws Exception {
		itsSession.sendKeepAliveMsg();
	}

	public boolean connected() {
		return itsSession != null && itsSession.isConnected() && itsChannel.isConnected();
	}

	public void chdir(String dir) throws IOException, FTPException {
		try {
			itsChannel.cd(dir);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public void mkdir(String dir) throws IOException, FTPException {
		try {
			itsChannel.mkdir(dir);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public void put(String localPath, String remoteFile) throws IOException, FTPException {
		try (InputStream in = new FileInputStream(localPath); OutputStream out = itsChannel.put(remoteFile)) {
			StandInTransfer.copy(in, out, itsBufferSize, itsMaxTransferRate);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public void get(String localPath, String remoteFile) throws IOException, FTPException {
		try (InputStream in = itsChannel.get(remoteFile); OutputStream out = new FileOutputStream(localPath)) {
			StandInTransfer.copy(in, out, itsBufferSize, itsMaxTransferRate);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public FTPFile[] dirDetails(String path) throws IOException, FTPException {
		try {
			List<FTPFile> files = new ArrayList<FTPFile>();
			for (Object o : itsChannel.ls(path)) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
				if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
					files.add(new FTPFile(entry.getLongname(), entry.getFilename(), entry.getAttrs().getSize(), entry.getAttrs().isDir(),
							new Date(entry.getAttrs().getMTime() * 1000L)));
				}
			}
			return files.toArray(new FTPFile[0]);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public Date modtime(String path) throws IOException, FTPException {
		try {
			return new Date(itsChannel.stat(path).getMTime() * 1000L);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public boolean exists(String remoteFile) throws IOException, FTPException {
		try {
			itsChannel.stat(remoteFile);
			return true;
		} catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return false;
			throw fail(e);
		}
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		try {
			itsChannel.rm(remoteFile);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public void rename(String from, String to) throws IOException, FTPException {
		try {
			itsChannel.rename(from, to);
		} catch (SftpException e) {
			throw fail(e);
		}
	}

	public String toString() {
		return "SFTP " + itsId + "@" + itsHost;
	}
}
