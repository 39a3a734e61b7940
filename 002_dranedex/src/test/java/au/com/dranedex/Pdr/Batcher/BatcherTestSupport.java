/*
 * Helpers shared by the batcher and web tests: one writes a Properties file beside the compiled
 * test classes so code that loads it by name finds it as a classpath resource, one asks the OS for
 * a free port, one polls a condition until a deadline, and one sends an HTTP request to the local
 * web server carrying a timestamp header and an HMAC authorization header that covers the same
 * timestamp.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dranedex.Util.WebHelper;
import au.com.dranedex.Util.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Test helpers: configuration files on the test classpath, waits and signed API calls. */
public class BatcherTestSupport {

	/** Writes the properties as a resource of the test classpath */
	public static void writeConfig(String name, Properties props) throws Exception {
		// The code-source location of this class is the test-classes directory, so a file written
		// there can be loaded by name from the classpath.
		File dir = Paths.get(BatcherTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
		try (OutputStream out = new FileOutputStream(new File(dir, name))) {
			props.store(out, null);
		}
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed before the port number is
		// returned, so the caller can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 100 ms; the final check after the loop lets a condition that turns true near
		// the deadline still count, and with millis 0 the condition is checked once.
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** Response code and body of an HMAC-signed request */
	public static String[] call(String method, int port, String path, String apiKey, String body) throws Exception {
		URL url = new URL("http://127.0.0.1:" + port + path);
		// The same timestamp goes into the header and into the signature, so the two always match.
		long now = System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty(WebServer.HTTP_HEADER_TIMESTAMP, Long.toString(now));
		conn.setRequestProperty(WebServer.HTTP_HEADER_AUTHORIZATION, "HMAC " + WebHelper.signRequest(apiKey, url, body, now));
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes());
		}
		int code = conn.getResponseCode();
		// HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
		// are read from the error stream instead.
		byte[] data = (code < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
		return new String[] { Integer.toString(code), new String(data) };
	}
}
