package au.com.dranedex.Util;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPDataSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPPassiveDataSocket;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

//edtFTPj 1.5.3 client with the members FtpConnectionIntEDT needs that 1.5.3 lacks:
//HTTP proxy (CONNECT tunnels for the control and passive data connections) and upload throttling
public class FTPClientExtension extends FTPClient {
	private ProxySettings itsProxySettings = new ProxySettings();
	private volatile int itsBytesPerSecond = 0;
	private long itsWindowStart;
	private long itsWindowBytes;

	public FTPClientExtension() {
		super();
	}

	public ProxySettings getProxySettings() {
		return itsProxySettings;
	}

	//Connects through the HTTP proxy when one is set; only passive data connections can pass it
	@Override
	public void connect() throws IOException, FTPException {
		if (Util.isBlank(itsProxySettings.getProxyAddress())) {
			super.connect();
			return;
		}
		checkConnection(false);
		initialize(new FTPControlSocket(remoteAddr, openThroughProxy(remoteHost, controlPort), timeout, controlEncoding,
				messageListener) {
			@Override
			protected FTPDataSocket newPassiveDataSocket(String host, int port) throws IOException {
				return new FTPPassiveDataSocket(openThroughProxy(host, port)) {};
			}
		});
	}

	private Socket openThroughProxy(String host, int port) throws IOException {
		Socket socket = new Socket(new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(itsProxySettings.getProxyAddress(), itsProxySettings.getProxyPort())));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	//Sends a NOOP
	public void keepAlive() throws IOException, FTPException {
		noOperation();
	}

	//True when the file exists in the current directory; a 550 reply means it does not
	public boolean exists(String filename) throws IOException, FTPException {
		try {
			size(filename);
			return true;
		} catch (FTPException ex) {
			if (ex.getReplyCode() == 550) return false;
			throw ex;
		}
	}

	public String quote(String command) throws IOException, FTPException {
		return quote(command, null);
	}

	//Limits downloads and uploads to the given rate; 0 or less means no limit
	public void setBandwidthThrottle(int bytesPerSecond) {
		itsBytesPerSecond = bytesPerSecond;
		itsWindowStart = System.currentTimeMillis();
		itsWindowBytes = 0;
	}

	public void resetBandwidthThrottle() {
		setBandwidthThrottle(0);
	}

	@Override
	public void put(String localPath, String remoteFile) throws IOException, FTPException {
		try (InputStream in = new FilterInputStream(new FileInputStream(localPath)) {
			@Override
			public int read(byte[] chunk, int offset, int length) throws IOException {
				return throttle(super.read(chunk, offset, length));
			}
		}) {
			put(in, remoteFile);
		}
	}

	@Override
	protected int readChunk(BufferedInputStream in, byte[] chunk, int chunkSize) throws IOException {
		return throttle(super.readChunk(in, chunk, chunkSize));
	}

	//Waits until count more bytes keep the transfer within the rate
	private int throttle(int count) {
		if (itsBytesPerSecond > 0 && count > 0) {
			itsWindowBytes += count;
			long due = itsWindowStart + (itsWindowBytes * 1000 / itsBytesPerSecond);
			long wait = due - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return count;
	}
}
