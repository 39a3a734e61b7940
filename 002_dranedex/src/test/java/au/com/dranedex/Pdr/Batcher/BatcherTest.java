/*
 * Runs the whole batcher in-process against temp folders and a small local HTTP server, and checks
 * each kind of job by dropping in files and waiting for the results. start writes a properties
 * file with ten numbered batcher threads plus purge, heartbeat, monitor and web API settings. It
 * then initialises ApplicationManager, registers the batcher and runs threadMonitor. All tests
 * share this one running batcher, so each test uses its own thread's folders. Only the shutdown
 * test carries an order, which puts it last.
 */
package au.com.dranedex.Pdr.Batcher;

import static au.com.dranedex.Pdr.Batcher.BatcherTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.threadMonitor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The batcher as AppPdrBatcher starts it, one thread per job. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BatcherTest {
	static final String CONFIG = "batcher-test.properties";
	static final String API_KEY = "test-api-key";
	static Path root;
	static int apiPort;
	static HttpServer web;

	static {
		System.setProperty("config", CONFIG);
	}

	static File dir(String name) {
		File f = root.resolve(name).toFile();
		f.mkdirs();
		return f;
	}

	static File put(String dirName, String file, String content) throws Exception {
		return Files.writeString(dir(dirName).toPath().resolve(file), content).toFile();
	}

	/**
	 * Sets the mode, source and destination for thread n and points each endpoint at a LOCAL
	 * folder of the same name, so in1 gets batcher_in1_dir set to root/in1. A source named web is
	 * skipped, so a later call such as thread 8's cannot replace the WEB settings with LOCAL ones.
	 */
	static void thread(Properties p, int n, String mode, String source, String dest) {
		p.setProperty("batcher_thread_" + n + "_mode", mode);
		p.setProperty("batcher_thread_" + n + "_source", source);
		p.setProperty("batcher_thread_" + n + "_dest", dest);
		if (!source.equals("web")) {
			p.setProperty("batcher_" + source + "_mode", "LOCAL");
			p.setProperty("batcher_" + source + "_dir", dir(source).getPath());
		}
		p.setProperty("batcher_" + dest + "_mode", "LOCAL");
		p.setProperty("batcher_" + dest + "_dir", dir(dest).getPath());
	}

	@BeforeAll
	static void start() throws Exception {
		root = Files.createTempDirectory("batcher");
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A request for /files itself returns an HTML page linking a.txt and b.txt. Any deeper
		// path returns the text content of followed by that path.
		web.createContext("/files", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/files")
					? "<html><body>\n<a href=\"/files/a.txt\">a.txt</a>\n<a href=\"/files/b.txt\">b.txt</a>\n</body></html>".getBytes()
					: ("content of " + path).getBytes();
			exchange.getResponseHeaders().add("Content-Type", path.equals("/files") ? "text/html" : "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		apiPort = freePort();

		Properties p = new Properties();
		// Single-instance mode is what makes the second process refuse to start, and the shutdown
		// test expects its pdrBatcher.lock file in the holding folder.
		p.setProperty("batcher_single_instance", "true");
		p.setProperty("batcher_holding_dir", dir("holding").getPath());
		p.setProperty("batcher_timeout", "60");
		p.setProperty("batcher_polling_interval", "0.5");
		p.setProperty("batcher_threads", "10");
		p.setProperty("batcher_file_manager_cache", root.resolve("file_cache.txt").toString());
		p.setProperty("batcher_web_manager_cache", root.resolve("web_cache.txt").toString());
		p.setProperty("performance_overflow_dir", dir("monitor").getPath());
		p.setProperty("web_server_port", Integer.toString(apiPort));
		p.setProperty("web_server_api_key", API_KEY);
		p.setProperty("batcher_remote_password", "secret-value");
		thread(p, 1, "CONSUMER", "in1", "out1");
		// Thread 1 includes both *.txt and *.tmp but also excludes *.tmp. The first test expects
		// c.tmp to stay behind, so the exclusion must win.
		p.setProperty("batcher_thread_1_inc", "*.txt,*.tmp");
		p.setProperty("batcher_thread_1_exc", "*.tmp");
		thread(p, 2, "consumer", "in2", "out2");
		p.setProperty("batcher_thread_2_source_archive_dir", dir("archive2").getPath());
		thread(p, 3, "CONSUMER_CACHE", "in3", "out3");
		// Thread 4 reads from the web source; its WEB mode, host and folder are set just below,
		// because thread() skips the settings for web.
		thread(p, 4, "CONSUMER_RO", "web", "out4");
		p.setProperty("batcher_web_mode", "WEB");
		p.setProperty("batcher_web_host", "http://127.0.0.1:" + web.getAddress().getPort());
		p.setProperty("batcher_web_dir", "files");
		thread(p, 5, "CONSUMER", "in5", "out5");
		// A six-field Quartz cron expression that fires every second.
		p.setProperty("batcher_thread_5_cron_job_schedule", "* * * * * ?");
		thread(p, 6, "CONSUMER", "in6", "out6");
		// Thread 6 is the monitored primary. Thread 7, marked BACKUP, is expected to take over
		// after the 2-second inactivity timeout and to go inactive once thread 6 delivers.
		p.setProperty("batcher_thread_6_activity_monitor", "Y");
		thread(p, 7, "CONSUMER", "in7", "out7");
		p.setProperty("batcher_thread_7_delivery", "BACKUP");
		thread(p, 8, "CONSUMER_CACHE", "web", "out8");
		thread(p, 9, "CONSUMER", "in9", "out9");
		// Threads 9 and 10 pass files through translators: z.txt should arrive as z.zip with a
		// z.txt entry inside, and r.txt should arrive renamed to x_r.txt.
		p.setProperty("batcher_thread_9_file_translator", "ZIP");
		thread(p, 10, "CONSUMER", "in10", "out10");
		p.setProperty("batcher_thread_10_file_translator", "RENAME:NAME=x_{name}.{ext}");
		p.setProperty("batcher_inactivity_timeout", "2");
		p.setProperty("batcher_inactivity_failover_oount", "1");
		p.setProperty("batcher_heartbeat_file", root.resolve("heartbeat").toString());
		p.setProperty("file_purge_1_dir", dir("purge").getPath());
		p.setProperty("file_purge_1_retention_days", "1");
		p.setProperty("file_purge_1_mask", "*.log, *.tmp");
		writeConfig(CONFIG, p);
		// Without web_server_port, the second process gets no API port of its own, so its refusal
		// to start must come from the single-instance lock.
		p.remove("web_server_port");
		writeConfig("batcher-second.properties", p);
		// Backdated three days, past the one-day retention. old.log matches a mask and should be
		// purged, while old.txt matches no mask and new.log is too recent, so both should stay.
		put("purge", "old.log", "x").setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		put("purge", "old.txt", "x").setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		put("purge", "new.log", "x");

		ApplicationManager m = ApplicationManager.getInstance();
		m.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", "7.4.0", AppPdrBatcher.class, false, true);
		pdrDataSourceFactory.setConfiguration(Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE));
		m.register(new pdrBatcher());
		// A daemon thread cannot keep the JVM alive after the tests end.
		Thread monitor = new Thread(threadMonitor.getInstance());
		monitor.setDaemon(true);
		monitor.start();
	}

	@AfterAll
	static void stopWeb() {
		web.stop(0);
	}

	@Test
	void consumerMovesFilesAndLeavesExcludedOnes() throws Exception {
		put("in1", "a.txt", "a");
		put("in1", "b.txt", "b");
		put("in1", "c.tmp", "c");
		assertTrue(waitFor(() -> new File(dir("out1"), "a.txt").exists() && new File(dir("out1"), "b.txt").exists(), 10000));
		// Once both files reach out1, the source should hold only c.tmp.
		assertTrue(waitFor(() -> dir("in1").list().length == 1, 5000));
		assertTrue(new File(dir("in1"), "c.tmp").exists());
		assertFalse(new File(dir("out1"), "c.tmp").exists());
	}

	@Test
	void consumerArchivesTheSource() throws Exception {
		put("in2", "a.txt", "a");
		assertTrue(waitFor(() -> new File(dir("archive2"), "a.txt").exists(), 10000));
		assertTrue(new File(dir("out2"), "a.txt").exists());
		assertFalse(new File(dir("in2"), "a.txt").exists());
	}

	@Test
	void cacheConsumerCopiesNewAndChangedFilesOnly() throws Exception {
		File x = put("in3", "x.txt", "x1");
		put("in3", "y.txt", "y1");
		File outX = new File(dir("out3"), "x.txt");
		assertTrue(waitFor(() -> outX.exists() && new File(dir("out3"), "y.txt").exists(), 10000));
		assertTrue(x.exists());
		// After the copy is deleted, an unchanged source file must not be copied again.
		outX.delete();
		Thread.sleep(1500);
		assertFalse(outX.exists());
		Files.writeString(x.toPath(), "x2");
		// Moving the modified time five seconds ahead makes the change newer than the first copy
		// even if the rewrite happens within the same timestamp.
		x.setLastModified(System.currentTimeMillis() + 5000);
		assertTrue(waitFor(outX::exists, 10000));
		assertEquals("x2", Files.readString(outX.toPath()));
	}

	@Test
	void readOnlyConsumerCopiesWebFilesOnce() throws Exception {
		File a = new File(dir("out4"), "a.txt");
		File b = new File(dir("out4"), "b.txt");
		assertTrue(waitFor(() -> a.exists() && b.exists(), 10000));
		assertEquals("content of /files/a.txt", Files.readString(a.toPath()));
		// Read-only mode remembers what it copied, so deleted copies must not come back.
		a.delete();
		b.delete();
		Thread.sleep(1500);
		assertFalse(a.exists() || b.exists());
	}

	@Test
	void cacheConsumerCopiesUndatedWebFilesOnce() throws Exception {
		File a = new File(dir("out8"), "a.txt");
		File b = new File(dir("out8"), "b.txt");
		assertTrue(waitFor(() -> a.exists() && b.exists(), 10000));
		a.delete();
		b.delete();
		Thread.sleep(1500);
		assertFalse(a.exists() || b.exists());
	}

	@Test
	void translatorsZipAndRenameOnTheWay() throws Exception {
		put("in9", "z.txt", "zipped");
		put("in10", "r.txt", "renamed");
		assertTrue(waitFor(() -> dir("in9").list().length == 0 && dir("in10").list().length == 0, 10000));
		try (ZipFile zip = new ZipFile(new File(dir("out9"), "z.zip"))) {
			assertEquals("zipped", new String(zip.getInputStream(zip.getEntry("z.txt")).readAllBytes()));
		}
		assertEquals("renamed", Files.readString(new File(dir("out10"), "x_r.txt").toPath()));
	}

	@Test
	void cronScheduledThreadRuns() throws Exception {
		put("in5", "a.txt", "a");
		assertTrue(waitFor(() -> new File(dir("out5"), "a.txt").exists(), 10000));
	}

	@Test
	void backupTakesOverAfterInactivityAndStopsWhenPrimaryDelivers() throws Exception {
		put("in7", "backup.txt", "b");
		// Thread 6 has had no input yet, so the backup thread should deliver; the longer wait
		// allows for the inactivity timeout.
		assertTrue(waitFor(() -> new File(dir("out7"), "backup.txt").exists(), 20000));
		put("in6", "primary.txt", "p");
		assertTrue(waitFor(() -> new File(dir("out6"), "primary.txt").exists(), 10000));
		assertTrue(waitFor(() -> !pdrBatcherHandlerManager.getInstance().getHandler(7).getIsActive(), 1000));
		assertTrue(root.resolve("heartbeat").toFile().exists());
	}

	@Test
	void purgeDeletesOldMatchingFiles() throws Exception {
		// Only old.log should go; the other two files test the mask and the retention rules.
		assertTrue(waitFor(() -> !new File(dir("purge"), "old.log").exists(), 10000));
		assertTrue(new File(dir("purge"), "new.log").exists());
		assertTrue(new File(dir("purge"), "old.txt").exists());
	}

	@Test
	void secondInstanceRefusesToStart() throws Exception {
		// Starts a second JVM with the same class path and the second config, so it finds the lock
		// held by this instance.
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dconfig=batcher-second.properties", AppPdrBatcher.class.getName()).redirectErrorStream(true).start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		String output = new String(second.getInputStream().readAllBytes());
		assertNotEquals(0, second.exitValue(), output);
		assertTrue(output.contains("another instance is already running"), output);
	}

	@Test
	void webApiAnswers() throws Exception {
		// call returns the status code at index 0 and the body at index 1.
		assertTrue(call("GET", apiPort, "/api/app/threads", API_KEY, null)[1].contains("\"Name\": \"Thread 1\""));
		assertEquals("200", call("GET", apiPort, "/api/app/threads/1/status", API_KEY, null)[0]);
		assertTrue(call("GET", apiPort, "/api/app/threads/1/configuration", API_KEY, null)[1].contains("\"Value\": \"CONSUMER\""));
		assertTrue(call("GET", apiPort, "/api/app/status", API_KEY, null)[1].contains("Status Report"));
		assertTrue(call("GET", apiPort, "/api/app/about", API_KEY, null)[1].contains("pdrBatcher"));
		String configuration = call("GET", apiPort, "/api/app/configuration", API_KEY, null)[1];
		// The configuration listing shows batcher_remote_password as stars and never its value.
		assertTrue(configuration.contains("********") && !configuration.contains("secret-value"));
		assertNotEquals("200", call("GET", apiPort, "/api/app/threads/99/status", API_KEY, null)[0]);
		assertEquals("403", call("GET", apiPort, "/api/app/threads", "wrong-key", null)[0]);
	}

	@Test
	void performanceRecordsAreServedAndDeletedOnReceipt() throws Exception {
		put("in1", "perf.txt", "p");
		assertTrue(waitFor(() -> new File(dir("out1"), "perf.txt").exists(), 10000));
		Thread.sleep(500);
		String xml = call("GET", apiPort, "/api/monitor/performance", API_KEY, null)[1];
		Matcher id = Pattern.compile("<TransactionId>(.*?)</TransactionId>").matcher(xml);
		assertTrue(id.find(), xml);
		assertTrue(xml.contains("perf"));
		// Each batch of records is kept as <TransactionId>.xml in the monitor folder until a
		// receipt for that id is posted.
		File batch = new File(dir("monitor"), id.group(1) + ".xml");
		assertTrue(batch.exists());
		assertEquals("200", call("POST", apiPort, "/api/monitor/receipt", API_KEY, id.group(1))[0]);
		assertFalse(batch.exists());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void shutdownCompletesWithCronThreads() {
		// assertTimeoutPreemptively runs shutdown on another thread and fails the test if it takes
		// longer than 30 seconds, even with the cron-scheduled thread 5 registered.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ApplicationManager.getInstance().shutdown());
		assertTrue(new File(dir("holding"), "pdrBatcher.lock").exists());
	}
}
