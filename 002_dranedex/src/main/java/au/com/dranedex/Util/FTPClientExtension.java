package au.com.dranedex.Util;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.BufferedInputStream;
import java.io.IOException;

//edtFTPj 1.5.3 client with the members FtpConnectionIntEDT needs that 1.5.3 lacks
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

	//Limits downloads to the given rate; 0 or less means no limit
	public void setBandwidthThrottle(int bytesPerSecond) {
		itsBytesPerSecond = bytesPerSecond;
		itsWindowStart = System.currentTimeMillis();
		itsWindowBytes = 0;
	}

	public void resetBandwidthThrottle() {
		setBandwidthThrottle(0);
	}

	@Override
	protected int readChunk(BufferedInputStream in, byte[] chunk, int chunkSize) throws IOException {
		int count = super.readChunk(in, chunk, chunkSize);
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
