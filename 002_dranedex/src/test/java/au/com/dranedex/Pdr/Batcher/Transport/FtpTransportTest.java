/*
 * Runs the batcher's FTP, implicit FTPS and SFTP transports against servers started in this JVM on
 * 127.0.0.1. startServers creates a key and a truststore with keytool and makes the truststore the
 * JVM default. It then starts an Apache FtpServer with a plain listener and an implicit-TLS
 * listener, and an SSHD SFTP server, all serving the same folder. Last, it registers the named
 * data sources in one shared Properties handed to pdrDataSourceFactory. Each test picks a provider
 * class through the ftp_provider property and then either runs one CONSUMER cycle through consume
 * or opens connections directly from the factory. The file results are checked on disk under the
 * server folder. A small CONNECT proxy shows that FTP and FTPS traffic can be tunnelled through an
 * HTTP proxy.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerFactory;
import au.com.dranedex.Util.FtpException;
import au.com.dranedex.Util.FtpFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FTP, implicit FTPS and SFTP data sources against loopback servers on the ports the providers use. */
class FtpTransportTest {
	static Path root;
	/**
	 * Home folder of the FTP user and root of the SFTP virtual file system, so a remote path such
	 * as /pull is server/pull for every protocol.
	 */
	static Path server;
	static FtpServer ftpServer;
	static SshServer sftpServer;
	/**
	 * Shared by all tests and handed to pdrDataSourceFactory once; tests still change ftp_provider
	 * and add data sources to it later.
	 */
	static final Properties config = new Properties();
	static final String EDT = "au.com.dranedex.Util.FtpConnectionIntEDT";
	/**
	 * Upload rate in bytes per second passed to each consume call; 0 outside the throttle test.
	 */
	static int throttle;

	/** An HTTP proxy on loopback: answers CONNECT with 200, relays the bytes both ways and counts its tunnels */
	static class ConnectProxy extends Thread {
		/**
		 * Port 0 bound to loopback gives a free port, which the proxy tests read back to configure
		 * the data sources.
		 */
		final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Counted only once the proxy has connected to the target, so failed tunnels are not
		 * included.
		 */
		final AtomicInteger tunnels = new AtomicInteger();

		ConnectProxy() throws IOException {
			// Started from the constructor, so the proxy is already listening when new returns;
			// daemon so it cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			// The accept loop ends only when the listener is closed, at which point accept throws
			// and run returns; each client is served on its own thread.
			try {
				while (true) {
					Socket client = listener.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException closed) {
			}
		}

		void tunnel(Socket client) {
			try (client) {
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time and stops at the blank line that ends the request
				// headers, or at end of stream, so no byte that belongs to the tunnel is consumed.
				for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
					head.append((char) b);
				}
				String[] target = head.toString().split(" ")[1].split(":");
				try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
					tunnels.incrementAndGet();
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// A second thread copies from server to client while this thread copies from
					// client to server; join keeps the server socket open until both directions
					// finish.
					Thread back = new Thread(() -> relay(server, client));
					back.start();
					relay(client, server);
					back.join();
				}
			} catch (Exception e) {
			}
		}

		static void relay(Socket from, Socket to) {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				// Half-closing the output lets the peer see end of stream in this direction while
				// the other direction can still carry data.
				to.shutdownOutput();
			} catch (IOException e) {
			}
		}
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(Arrays.asList(args));
		// The JDK keytool runs with inherited IO, and any non-zero exit fails the setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/**
	 * Writes the batcher_<id>_* properties for one FTP data source with user pdr; the password is
	 * given in clear with the encrypted flag false, and exactDates sets whether modified dates are
	 * taken from the listing as exact.
	 */
	static void dataSource(String id, String password, boolean exactDates) {
		config.setProperty("batcher_" + id + "_mode", "FTP");
		config.setProperty("batcher_" + id + "_host", "127.0.0.1");
		config.setProperty("batcher_" + id + "_username", "pdr");
		config.setProperty("batcher_" + id + "_password", password);
		config.setProperty("batcher_" + id + "_password_encrypted", "false");
		config.setProperty("batcher_" + id + "_ftp_timeout", "10");
		config.setProperty("batcher_" + id + "_ftp_extract_last_modified_date", Boolean.toString(exactDates));
	}

	@BeforeAll
	static void startServers() throws Exception {
		root = Files.createTempDirectory("ftp");
		server = Files.createDirectories(root.resolve("server"));
		String keystore = root.resolve("server.jks").toString();
		String truststore = root.resolve("trust.jks").toString();
		keytool("-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit", "-storetype", "JKS");
		keytool("-exportcert", "-alias", "ftps", "-keystore", keystore, "-storepass", "changeit", "-file", root.resolve("server.cer").toString());
		keytool("-importcert", "-noprompt", "-alias", "ftps", "-file", root.resolve("server.cer").toString(), "-keystore", truststore,
				"-storepass", "changeit", "-storetype", "JKS");
		// A JVM-wide truststore holding only the exported server certificate, so FTPS clients in
		// this JVM trust the test server.
		System.setProperty("javax.net.ssl.trustStore", truststore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(21);
		factory.addListener("default", plain.createListener());
		ListenerFactory implicit = new ListenerFactory();
		implicit.setServerAddress("127.0.0.1");
		implicit.setPort(990);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(keystore));
		ssl.setKeystorePassword("changeit");
		implicit.setSslConfiguration(ssl.createSslConfiguration());
		// Implicit SSL means TLS begins as soon as the connection is made on port 990, with no
		// AUTH TLS command.
		implicit.setImplicitSsl(true);
		factory.addListener("ftps", implicit.createListener());
		BaseUser user = new BaseUser();
		user.setName("pdr");
		user.setPassword("secret");
		user.setHomeDirectory(server.toString());
		// WritePermission lets the user upload, delete and rename, which the pull, push and
		// archive tests need.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();

		sftpServer = SshServer.setUpDefaultServer();
		sftpServer.setHost("127.0.0.1");
		sftpServer.setPort(22);
		// The host key is generated into the temp folder the first time the key provider needs it.
		sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey.ser")));
		// Accepts only user pdr with password secret, the same account as on the FTP server.
		sftpServer.setPasswordAuthenticator((name, password, session) -> "pdr".equals(name) && "secret".equals(password));
		sftpServer.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
		sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(server));
		sftpServer.start();

		config.setProperty("batcher_holding_dir", Files.createDirectories(root.resolve("holding")).toString());
		dataSource("ftp", "secret", false);
		dataSource("ftpexact", "secret", true);
		dataSource("ftps", "secret", false);
		dataSource("sftp", "secret", false);
		// The wrong data source differs from the others only by its password, so the failed-login
		// test hits nothing else.
		dataSource("wrong", "not-the-password", false);
		pdrDataSourceFactory.setConfiguration(config);
	}

	@AfterAll
	static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
	}

	/**
	 * Each file holds "content of <name>", which lets tests check contents after a transfer.
	 */
	static Path dir(Path parent, String name, String... files) throws Exception {
		Path d = Files.createDirectories(parent.resolve(name));
		for (String f : files) {
			Files.writeString(d.resolve(f), "content of " + f);
		}
		return d;
	}

	static List<String> list(Path d) {
		List<String> names = new ArrayList<>(Arrays.asList(d.toFile().list()));
		names.sort(null);
		return names;
	}

	/** Runs one cycle of a CONSUMER thread as the batcher builds it */
	static void consume(String source, String sourceProtocol, String sourceDir, String dest, String destProtocol, String destDir,
			String archiveDir) throws Exception {
		// Mirrors a CONSUMER thread configuration with integrity checks, no size limit and no
		// translators; a null archiveDir means no source archive.
		pdrBatcherHandlerConfig c = new pdrBatcherHandlerConfig();
		c.ThreadId = 1;
		c.Name = "Thread 1";
		c.ThreadDelivery = "PRIMARY";
		c.DataSource = source;
		c.DataSourceProtocol = sourceProtocol;
		c.SourceDir = sourceDir;
		c.DataDestination = dest;
		c.DataDestinationProtocol = destProtocol;
		c.DestinationDir = destDir;
		c.SourceArchiveDir = archiveDir;
		c.HoldingDir = config.getProperty("batcher_holding_dir");
		c.MaxFileSizeKB = -1;
		c.CheckFileIntegrity = true;
		c.FileTranslator = new ArrayList<pdrFileTranslationInt>();
		c.TrottleBytesPerSecond = throttle;
		pdrBatcherHandlerFactory.getInstance().getProcessor("CONSUMER", c).executeCycle();
	}

	/**
	 * Two files are created under server/<folder>, pulled into <folder>-local, and must then be
	 * gone from the server, so the transfer moves rather than copies.
	 */
	void pullsWith(String provider, String source, String folder) throws Exception {
		config.setProperty("ftp_provider", provider);
		Path remote = dir(server, folder, "a.txt", "b.txt");
		Path local = dir(root, folder + "-local");
		consume(source, "FTP", "/" + folder, "local", "LOCAL", local.toString(), null);
		assertEquals(Arrays.asList("a.txt", "b.txt"), list(local));
		assertEquals("content of a.txt", Files.readString(local.resolve("a.txt")));
		assertEquals(Arrays.asList(), list(remote));
	}

	@Test
	void plainFtpPullsFilesAndDeletesThem() throws Exception {
		pullsWith(EDT, "ftp", "pull");
	}

	@Test
	void implicitFtpsPullsFilesFromATrustedServer() throws Exception {
		pullsWith(EDT + "_FTPS", "ftps", "pull-ftps");
	}

	@Test
	void sftpPullsFiles() throws Exception {
		pullsWith(EDT + "_SFTP", "sftp", "pull-sftp");
	}

	@Test
	void ftpAndFtpsPullThroughAnHttpProxy() throws Exception {
		ConnectProxy proxy = new ConnectProxy();
		for (String id : new String[] { "ftpproxy", "ftpsproxy" }) {
			// Each proxy data source is a normal FTP source plus the proxy address and the port of
			// the listener just opened.
			dataSource(id, "secret", false);
			config.setProperty("batcher_" + id + "_proxy_address", "127.0.0.1");
			config.setProperty("batcher_" + id + "_proxy_port", Integer.toString(proxy.listener.getLocalPort()));
		}
		// control, listing and one data connection per file
		pullsWith(EDT, "ftpproxy", "pull-proxy");
		// At least 4 and not exactly 4, since a client may open more connections than the minimum.
		assertTrue(proxy.tunnels.get() >= 4, "tunnels: " + proxy.tunnels);
		proxy.tunnels.set(0);
		pullsWith(EDT + "_FTPS", "ftpsproxy", "pull-proxy-ftps");
		assertTrue(proxy.tunnels.get() >= 4, "tunnels: " + proxy.tunnels);
		proxy.listener.close();
	}

	@Test
	void plainFtpThrottlesUploads() throws Exception {
		config.setProperty("ftp_provider", EDT);
		Path local = dir(root, "slow-local");
		// 3 × 16384 bytes at 16384 bytes per second should take at least 3 s; ratio is the elapsed
		// time over those 3 s, so 2.9 s gives about 0.967, which passes the 0.95 bound.
		Files.write(local.resolve("slow.bin"), new byte[3 * 16384]);
		Path remote = dir(server, "slow");
		throttle = 16384;
		long start = System.nanoTime();
		try {
			consume("local", "LOCAL", local.toString(), "ftp", "FTP", "/slow", null);
		} finally {
			// Reset in finally so a failed upload does not leave later tests throttled.
			throttle = 0;
		}
		double ratio = (System.nanoTime() - start) / 1e9 / 3;
		assertEquals(Arrays.asList("slow.bin"), list(remote));
		assertTrue(ratio >= 0.95, "took " + ratio + " of the time the rate allows");
	}

	@Test
	void plainFtpPushesLocalFiles() throws Exception {
		config.setProperty("ftp_provider", EDT);
		Path local = dir(root, "push-local", "c.txt", "d.txt");
		Path remote = dir(server, "push");
		consume("local", "LOCAL", local.toString(), "ftp", "FTP", "/push", null);
		assertEquals(Arrays.asList("c.txt", "d.txt"), list(remote));
		assertEquals(Arrays.asList(), list(local));
	}

	@Test
	void plainFtpArchivesTheSource() throws Exception {
		config.setProperty("ftp_provider", EDT);
		Path remote = dir(server, "arch", "e.txt");
		Path archive = dir(server, "archived");
		Path local = dir(root, "arch-local");
		// With an archive folder set, the pulled file moves on the server to /archived instead of
		// being deleted.
		consume("ftp", "FTP", "/arch", "local", "LOCAL", local.toString(), "/archived");
		assertEquals(Arrays.asList("e.txt"), list(local));
		assertEquals(Arrays.asList("e.txt"), list(archive));
		assertEquals(Arrays.asList(), list(remote));
	}

	@Test
	void wrongPasswordLeavesTheFiles() throws Exception {
		config.setProperty("ftp_provider", EDT);
		Path remote = dir(server, "locked", "f.txt");
		Path local = dir(root, "locked-local");
		// Any exception counts; the checks below then confirm that a failed login moved and
		// deleted nothing.
		assertThrows(Exception.class, () -> consume("wrong", "FTP", "/locked", "local", "LOCAL", local.toString(), null));
		assertEquals(Arrays.asList("f.txt"), list(remote));
		assertEquals(Arrays.asList(), list(local));
	}

	@Test
	void listingMaskMissingFilesAndModifiedDates() throws Exception {
		config.setProperty("ftp_provider", EDT);
		dir(server, "rules", "g.txt", "h.csv");
		// Connections taken from the factory must be handed back with freeConnection, which the
		// finally block does.
		pdrConnectionFactoryInt factory = pdrDataSourceFactory.getInstance().getFactory("FTP");
		pdrConnectionInt listed = factory.getConnection("ftp");
		pdrConnectionInt exact = factory.getConnection("ftpexact");
		try {
			// The mask *.txt keeps g.txt and drops h.csv from the listing.
			Map<String, FtpFileInfo> txt = listed.listFiles("/rules", "*.txt");
			assertEquals(Arrays.asList("g.txt"), new ArrayList<>(txt.keySet()));
			assertFalse(listed.supportsFileTimestamps());
			// Without the extract flag the listed date is not marked exact; the ftpexact source
			// sets the flag and its dates are.
			assertFalse(txt.get("g.txt").getModifiedDateExact());
			assertTrue(exact.supportsFileTimestamps());
			assertTrue(exact.listFiles("/rules", null).get("h.csv").getModifiedDateExact());

			// Working on a clone leaves the listed entry untouched while asking about a name that
			// does not exist.
			FtpFileInfo gone = txt.get("g.txt").clone();
			gone.setFilename("gone.txt");
			assertFalse(listed.exists(gone));
			FtpException missing = assertThrows(FtpException.class, () -> listed.changeDir("/rules/missing"));
			// 550 is the standard FTP reply for a file or folder that is not available, carried on
			// the exception.
			assertEquals(550, missing.getReplyCode());
		} finally {
			factory.freeConnection(listed);
			factory.freeConnection(exact);
		}
	}
}
