/*
 * Starts the batcher as a service in a child JVM that runs the winrun4j ServiceHost class, waits
 * until it has moved a file from a LOCAL source folder to a LOCAL destination folder, then stops
 * the process. The output log is then checked for the batcher's own stop message and an exit code
 * of 0.
 */
package au.com.dranedex.Pdr.Batcher;

import static au.com.dranedex.Pdr.Batcher.BatcherTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Windows service start, run by the service host stand-in and stopped as the host stops it. */
class ServiceHostTest {

	@TempDir
	Path root;

	@Test
	void serviceStartsDeliversAndStopsCleanly() throws Exception {
		Properties p = new Properties();
		for (String d : new String[] { "holding", "in", "out" }) {
			Files.createDirectories(root.resolve(d));
		}
		p.setProperty("batcher_holding_dir", root.resolve("holding").toString());
		p.setProperty("batcher_timeout", "60");
		// A half-second polling interval lets the file arrive well inside the 30-second wait.
		p.setProperty("batcher_polling_interval", "0.5");
		p.setProperty("batcher_thread_1_source", "in");
		p.setProperty("batcher_thread_1_dest", "out");
		p.setProperty("batcher_in_mode", "LOCAL");
		p.setProperty("batcher_in_dir", root.resolve("in").toString());
		p.setProperty("batcher_out_dir", root.resolve("out").toString());
		p.setProperty("batcher_file_manager_cache", root.resolve("file_cache.txt").toString());
		writeConfig("service-test.properties", p);
		Files.writeString(root.resolve("in/a.txt"), "a");

		// The child JVM uses the same java executable and classpath as the test, and the -D option
		// sets the config file name that writeConfig wrote; stdout and stderr both go to
		// service.log, so it can be read after the process ends.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dconfig=service-test.properties", "org.boris.winrun4j.ServiceHost", AppPdrBatcherService.class.getName())
				.redirectErrorStream(true).redirectOutput(root.resolve("service.log").toFile()).start();
		try {
			// File.exists is polled every 100 ms for up to 30 s until a.txt appears in the out
			// folder.
			assertTrue(waitFor(() -> new File(root.toFile(), "out/a.txt").exists(), 30000));
		} finally {
			// destroy is in finally, so the child process is stopped even when the delivery check
			// fails.
			service.destroy();
		}
		// The process has to end within 30 s, which lets the log assertions below read a finished
		// file.
		assertTrue(service.waitFor(30, TimeUnit.SECONDS));
		String log = Files.readString(root.resolve("service.log"));
		// The log is passed as the failure message, so a failed run shows what the service
		// printed.
		assertTrue(log.contains("pdrBatcher stopped"), log);
		assertTrue(log.contains("Service stopped with exit code 0"), log);
	}
}
