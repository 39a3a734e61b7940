/*
 * Checks handler rules using throwaway LOCAL folders: a per-poll file limit must not stop a
 * CONSUMER cycle from moving every file, the factory gives null for a mode with no handler and
 * matches mode names in any case, and the shared lock manager keeps serving add and delete
 * requests while another thread keeps cleaning its queue. config builds a fresh source,
 * destination and holding folder under the JUnit temp directory for each test.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Common.pdrLockManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlerRulesTest {

	@TempDir
	Path root;

	pdrBatcherHandlerConfig config() throws Exception {
		pdrBatcherHandlerConfig c = new pdrBatcherHandlerConfig();
		c.ThreadId = 3;
		c.ThreadDelivery = "PRIMARY";
		c.DataSource = "in";
		c.DataSourceProtocol = "LOCAL";
		c.SourceDir = Files.createDirectories(root.resolve("in")).toString();
		c.DataDestination = "out";
		c.DataDestinationProtocol = "LOCAL";
		c.DestinationDir = Files.createDirectories(root.resolve("out")).toString();
		// No translators and MaxFileSizeKB -1, so the files under test are only moved.
		c.HoldingDir = Files.createDirectories(root.resolve("holding")).toString();
		c.MaxFileSizeKB = -1;
		c.FileTranslator = new ArrayList<pdrFileTranslationInt>();
		return c;
	}

	@Test
	void processLimitRepollsUntilEveryFileIsMoved() throws Exception {
		pdrBatcherHandlerConfig c = config();
		// With a limit of 1 file per poll and 3 files, one executeCycle must poll again until all
		// 3 are moved, not stop after the first.
		c.ProcessLimitFiles = 1;
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			Files.writeString(root.resolve("in").resolve(name), name);
		}
		pdrBatcherHandlerFactory.getInstance().getProcessor("CONSUMER", c).executeCycle();
		assertEquals(3, root.resolve("out").toFile().list().length);
		assertEquals(0, root.resolve("in").toFile().list().length);
	}

	@Test
	void modesWithoutHandlerGiveNoThreadAndModesNameTheOperation() throws Exception {
		assertNull(pdrBatcherHandlerFactory.getInstance().getProcessor("SYNCHRONISE", config()));
		// The mode is given in lower case, yet the handler it returns reports CONSUMER_CACHE as
		// its operation.
		pdrBatcherHandlerInt handler = pdrBatcherHandlerFactory.getInstance().getProcessor("consumer_cache", config());
		assertTrue(handler instanceof pdrBatcherHandlerConsumerCache);
		assertEquals("CONSUMER_CACHE", handler.getOperation());
	}

	@Test
	void lockManagerCleanUpRunsBesideLockRequests() throws Exception {
		pdrLockManager locks = pdrLockManager.getInstance();
		Thread worker = new Thread(() -> {
			// The worker adds a task on entity (i % 5) and deletes one on entity ((i + 2) % 5), so
			// with i = 0 it adds entity0 and deletes entity2; this churns all five keys while the
			// cleaner works on the same queue.
			for (int i = 0; i < 200000; i++) {
				locks.addTask("entity" + (i % 5), Thread.currentThread());
				locks.deleteTask("entity" + ((i + 2) % 5));
			}
		}, "lock-worker");
		Thread cleaner = new Thread(() -> {
			// The cleaner calls cleanQueue in a loop, with no pause, for as long as the worker
			// lives, so the two keep running side by side.
			while (worker.isAlive()) {
				locks.cleanQueue(worker);
			}
		});
		// Daemon threads keep a hung worker or cleaner from holding the JVM open once the test has
		// failed.
		worker.setDaemon(true);
		cleaner.setDaemon(true);
		worker.start();
		cleaner.start();
		// join waits at most 30 s, so a worker that is still alive afterwards means the lock calls
		// got stuck.
		worker.join(30000);
		assertFalse(worker.isAlive(), "lock requests hang");
	}
}
