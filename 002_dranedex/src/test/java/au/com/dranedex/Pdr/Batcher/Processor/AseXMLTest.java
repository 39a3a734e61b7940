/*
 * Runs one ASEXML cycle against two LOCAL folder trees in a fresh temp directory, a hub with
 * INBOX, OUTBOX and STOPBOX and a local side with INBOX and OUTBOX, and checks where the files end
 * up. setUp builds the folders and writes the properties file named by the "config" system
 * property, which points the holding directory into the same tree. runCycle builds a handler
 * configuration with the hub as source and the local tree as destination, then runs a single
 * executeCycle. The tests check that inbound files move from the hub to the local side, and that
 * outbound files are held back when the recipient has a stop file or when the hub still has an
 * uncollected file of the same name.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.BatcherTestSupport;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ASEXML mode as the batcher builds it: the hub and the local boxes are LOCAL folders. */
class AseXMLTest {
	static {
		// Set in the static initializer so the property is in place when the class loads, before
		// any test runs; setUp then writes the file it names.
		System.setProperty("config", "asexml-test.properties");
	}

	Path root;

	/**
	 * Builds a minimal aseXML document in which only the To participant varies, which is what the
	 * stop-file rule is tested against.
	 */
	static String aseXML(String to) {
		return "<ase:aseXML xmlns:ase=\"urn:aseXML:r36\"><Header><From>RETAILER1</From><To>" + to
				+ "</To><TransactionGroup>SORD</TransactionGroup></Header><Transactions/></ase:aseXML>";
	}

	/**
	 * createDirectories succeeds on an existing folder, so box both creates a folder and returns
	 * it on every call.
	 */
	File box(String path) throws Exception {
		return Files.createDirectories(root.resolve(path)).toFile();
	}

	void put(String path, String name, String content) throws Exception {
		Files.writeString(box(path).toPath().resolve(name), content);
	}

	List<String> list(String path) throws Exception {
		// File.list gives no fixed order, so the names are sorted to make the list comparisons
		// exact.
		List<String> names = new ArrayList<>(Arrays.asList(box(path).list()));
		names.sort(null);
		return names;
	}

	@BeforeEach
	void setUp() throws Exception {
		root = Files.createTempDirectory("asexml");
		for (String b : new String[] { "hub/INBOX", "hub/OUTBOX", "hub/STOPBOX", "local/INBOX", "local/OUTBOX", "holding" }) {
			box(b);
		}
		Properties p = new Properties();
		p.setProperty("batcher_holding_dir", root.resolve("holding").toString());
		BatcherTestSupport.writeConfig("asexml-test.properties", p);
	}

	void runCycle() throws Exception {
		pdrBatcherHandlerConfig config = new pdrBatcherHandlerConfig();
		config.ThreadId = 1;
		config.Name = "Thread 1";
		config.ThreadDelivery = "PRIMARY";
		config.DataSource = "hub";
		config.DataSourceProtocol = "LOCAL";
		config.DataDestination = "local";
		config.DataDestinationProtocol = "LOCAL";
		config.SourceDir = root.resolve("hub").toString();
		config.DestinationDir = root.resolve("local").toString();
		config.HoldingDir = root.resolve("holding").toString();
		// Integrity checking is on and MaxFileSizeKB is -1, and the translator list holds only the
		// NONE translator, so the files should arrive byte for byte as written.
		config.CheckFileIntegrity = true;
		config.MaxFileSizeKB = -1;
		List<pdrFileTranslationInt> translators = new ArrayList<>();
		translators.add(pdrFileTranslationFactory.getInstance().getTranslator("NONE"));
		config.FileTranslator = translators;
		new pdrBatcherHandlerAseXML(config).executeCycle();
	}

	@Test
	void hubInboxFilesReachLocalInboxAndLeaveTheHub() throws Exception {
		put("hub/INBOX", "m1.xml", aseXML("RETAILER1"));
		put("hub/INBOX", "m2.xml", aseXML("RETAILER1"));
		runCycle();
		assertEquals(Arrays.asList("m1.xml", "m2.xml"), list("local/INBOX"));
		assertEquals(Arrays.asList(), list("hub/INBOX"));
		assertEquals(aseXML("RETAILER1"), Files.readString(root.resolve("local/INBOX/m1.xml")));
	}

	@Test
	void localOutboxFilesAreLodgedUnlessTheRecipientIsStopped() throws Exception {
		// Each message is addressed to a different recipient, so each outbound rule can be seen on
		// its own file.
		put("local/OUTBOX", "s1.xml", aseXML("DNSP1"));
		put("local/OUTBOX", "s2.xml", aseXML("DNSP2"));
		put("local/OUTBOX", "s3.xml", aseXML("DNSP3"));
		// The stop file dnsp2.stp matches the recipient DNSP2 of s2.xml, so s2.xml has to stay in
		// local/OUTBOX.
		put("hub/STOPBOX", "dnsp2.stp", "");
		// A file of the same name already waiting in hub/OUTBOX has to keep s3.xml back in
		// local/OUTBOX rather than overwrite it.
		put("hub/OUTBOX", "s3.xml", "previous, not yet collected");
		runCycle();
		assertEquals(Arrays.asList("s1.xml", "s3.xml"), list("hub/OUTBOX"));
		assertEquals(aseXML("DNSP1"), Files.readString(root.resolve("hub/OUTBOX/s1.xml")));
		assertEquals(Arrays.asList("s2.xml", "s3.xml"), list("local/OUTBOX"));
		// An empty holding folder shows that no file is left half-processed there once the cycle
		// ends.
		assertEquals(Arrays.asList(), list("holding"));
	}
}
