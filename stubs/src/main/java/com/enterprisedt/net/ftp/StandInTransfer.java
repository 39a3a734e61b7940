// Shared by the SSLFTPClient and SSHFTPClient stand-ins (edtFTPj/PRO is served by no registry):
// copies a transfer stream with the client's buffer size, at most at its maximum transfer rate.
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StandInTransfer {
	public static void copy(InputStream in, OutputStream out, int bufferSize, int maxBytesPerSecond) throws IOException {
		byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 16384];
		long start = System.currentTimeMillis();
		long total = 0;
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
			total += count;
			if (maxBytesPerSecond > 0) {
				long wait = start + total * 1000 / maxBytesPerSecond - System.currentTimeMillis();
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("Transfer interrupted");
					}
				}
			}
		}
		out.flush();
	}
}
