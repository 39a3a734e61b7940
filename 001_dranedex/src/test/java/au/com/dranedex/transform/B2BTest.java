/*
 * Starts one batcher with two threads from a properties file written for the test, then checks
 * what lands in each delivery or exception folder. The file is named by the config system
 * property, which the static block sets when the class loads, before start runs. start builds the
 * file and registers the batcher. The first two tests drop files into the LOCAL source folders and
 * poll for output. The rest call each translator directly through translate, in a work folder. All
 * tests share one temporary root, so each uses its own file names.
 */
package au.com.dranedex.transform;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Batcher.AppPdrBatcher;
import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in loaded by the batcher from its properties, and the rules of its two translators. */
class B2BTest {
	/**
	 * Temporary folder created once in start; every folder that dir names is resolved under it, so
	 * files from all tests accumulate here.
	 */
	static Path root;

	static {
		// Must match the file name that start writes into the classes folder.
		System.setProperty("config", "b2b-test.properties");
	}

	/**
	 * Builds an r36 document sent by DNSP1 to RETAILER1, with one SORD-style response transaction;
	 * the fragment is placed inside NotificationData.
	 */
	static String inbound(String market, String group, String notification) {
		return "<ase:aseXML xmlns:ase=\"urn:aseXML:r36\"><Header><From>DNSP1</From><To>RETAILER1</To><TransactionGroup>" + group
				+ "</TransactionGroup><Market>" + market + "</Market></Header><Transactions><Transaction transactionID=\"T1\">"
				+ "<ServiceOrderResponse><ServiceOrder><ServiceOrderType>Special Read</ServiceOrderType></ServiceOrder>"
				+ "<NotificationData>" + notification + "</NotificationData></ServiceOrderResponse></Transaction></Transactions></ase:aseXML>";
	}

	/**
	 * Builds an r32 service order request from RETAILER1 to DNSP1; the comment becomes the single
	 * CommentLine under SpecialInstructions.
	 */
	static String outbound(String comment) {
		return "<ase:aseXML xmlns:ase=\"urn:aseXML:r32\"><Header><From>RETAILER1</From><To>DNSP1</To><TransactionGroup>SORD</TransactionGroup></Header>"
				+ "<Transactions><Transaction transactionID=\"SO1\"><ServiceOrderRequest actionType=\"New\">"
				+ "<ServiceOrder><ServiceOrderType><WorkType workSubType=\"Check Read\">Special Read</WorkType></ServiceOrderType></ServiceOrder>"
				+ "<ContactDetail><PersonName>Jo</PersonName><PhoneNumber>0400000000</PhoneNumber></ContactDetail>"
				+ "<RequestData><SpecialInstructions><CommentLine>" + comment + "</CommentLine></SpecialInstructions></RequestData>"
				+ "</ServiceOrderRequest></Transaction></Transactions></ase:aseXML>";
	}

	/**
	 * mkdirs also creates parents, as for exception/SORD, and does nothing when the folder exists.
	 */
	static File dir(String name) {
		File f = root.resolve(name).toFile();
		f.mkdirs();
		return f;
	}

	static void put(String dirName, String name, String content) throws Exception {
		Files.writeString(dir(dirName).toPath().resolve(name), content);
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then reports whether the file appeared.
	 */
	static boolean waitFor(File f) throws InterruptedException {
		for (int i = 0; i < 100 && !f.exists(); i++) Thread.sleep(100);
		return f.exists();
	}

	/**
	 * The source folder name also serves as the data source id, so batcher_in_mode and
	 * batcher_in_dir belong to thread 1; every thread shares the one exception folder.
	 */
	static void thread(Properties p, int n, String translator, String source, String dest) {
		p.setProperty("batcher_thread_" + n + "_source", source);
		p.setProperty("batcher_thread_" + n + "_dest", dest);
		p.setProperty("batcher_thread_" + n + "_file_translator", translator);
		p.setProperty("batcher_thread_" + n + "_exception_dir", dir("exception").getPath());
		p.setProperty("batcher_" + source + "_mode", "LOCAL");
		p.setProperty("batcher_" + source + "_dir", dir(source).getPath());
		p.setProperty("batcher_" + dest + "_dir", dir(dest).getPath());
	}

	@BeforeAll
	static void start() throws Exception {
		root = Files.createTempDirectory("b2b");
		Properties p = new Properties();
		p.setProperty("batcher_single_instance", "false");
		p.setProperty("batcher_holding_dir", dir("holding").getPath());
		p.setProperty("batcher_timeout", "60");
		p.setProperty("batcher_polling_interval", "0.5");
		p.setProperty("batcher_file_manager_cache", root.resolve("cache.txt").toString());
		p.setProperty("application_extension_class", B2BExtension.class.getName());
		p.setProperty("pocTransitionTool_resources_dir", new File("resources").getAbsolutePath());
		p.setProperty("batcher_threads", "2");
		// Thread 1 reads folder in and writes r32; thread 2 reads out and writes r36.
		thread(p, 1, "B2B_TRANSFORM_INBOUND_R36R32", "in", "r32");
		thread(p, 2, "B2B_TRANSFORM_OUTBOUND_R32R36", "out", "r36");
		// The properties file is written into the folder the test classes load from, so it is
		// found by name on the classpath; it must exist before init below.
		File classes = Paths.get(B2BTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
		try (OutputStream out = new FileOutputStream(new File(classes, "b2b-test.properties"))) {
			p.store(out, null);
		}
		// Order matters: init loads the properties, the data source factory is configured from the
		// same file, and the batcher is registered last.
		ApplicationManager m = ApplicationManager.getInstance();
		m.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", "7.4.0", AppPdrBatcher.class, false, true);
		pdrDataSourceFactory.setConfiguration(Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE));
		m.register(new pdrBatcher());
	}

	@Test
	void inboundThreadDeliversR32AndSetsGasAside() throws Exception {
		// Same content except the market: the test expects the NEM file to be delivered and the
		// GAS file to be set aside.
		put("in", "SORD_0001.xml", inbound("NEM", "SORD", "<ResponseCode>Initiator Cancellation</ResponseCode>"));
		put("in", "SORD_0002.xml", inbound("GAS", "SORD", "<ResponseCode>Initiator Cancellation</ResponseCode>"));
		File delivered = new File(dir("r32"), "SORD_0001.xml");
		assertTrue(waitFor(delivered));
		String r32 = Files.readString(delivered.toPath());
		// Expects the r32 namespace, Initiator Cancellation mapped to Retailer Cancellation, and
		// ServiceOrderType removed.
		assertTrue(r32.contains("xmlns:ase=\"urn:aseXML:r32\""), r32);
		assertTrue(r32.contains("<ResponseCode>Retailer Cancellation</ResponseCode>"), r32);
		assertFalse(r32.contains("ServiceOrderType"), r32);
		// The GAS file must reach the exception folder and never appear in the r32 folder.
		assertTrue(waitFor(new File(dir("exception"), "SORD_0002.xml")));
		assertFalse(new File(dir("r32"), "SORD_0002.xml").exists());
	}

	@Test
	void outboundThreadDeliversR36WithLifeSupport() throws Exception {
		// Only the first comment carries the $LS:Y$ marker; the second is expected in the
		// exception folder.
		put("out", "SORD_1001.xml", outbound("$LS:Y$ call first"));
		put("out", "SORD_1002.xml", outbound("call first"));
		File delivered = new File(dir("r36"), "SORD_1001.xml");
		assertTrue(waitFor(delivered));
		String r36 = Files.readString(delivered.toPath());
		assertTrue(r36.contains("xmlns:ase=\"urn:aseXML:r36\""), r36);
		assertTrue(r36.contains("<LifeSupport>Yes</LifeSupport>"), r36);
		// The marker becomes LifeSupport Yes and is cut from the comment, leaving its leading
		// space.
		assertTrue(r36.contains("<CommentLine> call first</CommentLine>"), r36);
		assertTrue(waitFor(new File(dir("exception"), "SORD_1002.xml")));
	}

	/** Runs one translator as batcher thread 1 would, on a file in a work folder */
	static String translate(String id, String name, String content) throws Exception {
		// The translator is looked up by the same id the properties give to thread 1 or 2.
		pdrFileTranslationInt translator = pdrFileTranslationFactory.getInstance().getTranslator(id);
		File work = dir("work");
		Files.writeString(work.toPath().resolve(name), content);
		FtpFileInfo file = new FtpFileInfo();
		file.setDirectory(work.getPath());
		file.setFilename(name);
		assertTrue(translator.acceptFile(file));
		List<FtpFileInfo> result = translator.translateFile(file, work.getPath(), 1);
		// An empty result means the translator set the file aside, returned as null; otherwise the
		// output is read back under the same name in the work folder.
		return result.isEmpty() ? null : Files.readString(work.toPath().resolve(name));
	}

	@Test
	void inboundResponseCodesAndProductCodesAreMapped() throws Exception {
		// Expects No Comms mapped to Other, codes A to C kept, and D and E moved into a new
		// CommentLine PC=D,E.
		String other = translate("B2B_TRANSFORM_INBOUND_R36R32", "SORD_2001.xml",
				inbound("NEM", "SORD", "<ResponseCode>No Comms</ResponseCode><Product><Code>A</Code><Code>B</Code><Code>C</Code><Code>D</Code><Code>E</Code></Product>"));
		assertTrue(other.contains("<ResponseCode>Other</ResponseCode>"), other);
		assertTrue(other.contains("<NotificationData><SpecialNotes><CommentLine>PC=D,E</CommentLine></SpecialNotes>"), other);
		assertTrue(other.contains("<Code>C</Code>") && !other.contains("<Code>D</Code>"), other);
		String emptyNotes = translate("B2B_TRANSFORM_INBOUND_R36R32", "SORD_2002.xml",
				inbound("NEM", "SORD", "<SpecialNotes></SpecialNotes><Product><Code>A</Code><Code>B</Code><Code>C</Code><Code>D</Code></Product>"));
		// An empty SpecialNotes element receives the PC= line itself.
		assertTrue(emptyNotes.contains("<SpecialNotes><CommentLine>PC=D</CommentLine></SpecialNotes>"), emptyNotes);
	}

	@Test
	void eachOutboundRequestIsCheckedOnItsOwnCommentLine() throws Exception {
		String first = outbound("$LS:Y$ call first");
		// Copies the single transaction, renames SO1 to SO2 and drops its SpecialInstructions, so
		// the second request has no comment and no marker.
		String second = first.substring(first.indexOf("<Transaction "), first.indexOf("</Transactions>")).replace("SO1", "SO2")
				.replaceAll("<SpecialInstructions>.*</SpecialInstructions>", "");
		// The whole file is expected to be rejected because the second request lacks its own
		// marker, though the first has one.
		assertNull(translate("B2B_TRANSFORM_OUTBOUND_R32R36", "SORD_4001.xml", first.replace("</Transactions>", second + "</Transactions>")));
	}

	@Test
	void rejectedDocumentsGoToTheirExceptionFolder() throws Exception {
		// Rejections are expected in a subfolder named after the TransactionGroup, after the
		// sender, or at the exception root.
		File group = dir("exception/SORD");
		File participant = dir("exception/DNSP1");
		String threeLines = "<SpecialNotes><CommentLine>1</CommentLine><CommentLine>2</CommentLine><CommentLine>3</CommentLine></SpecialNotes>"
				+ "<Product><Code>A</Code><Code>B</Code><Code>C</Code><Code>D</Code></Product>";
		// Three existing CommentLines plus a fourth code is expected to be refused and filed under
		// SORD.
		assertNull(translate("B2B_TRANSFORM_INBOUND_R36R32", "SORD_3001.xml", inbound("NEM", "SORD", threeLines)));
		assertTrue(new File(group, "SORD_3001.xml").exists());
		// An NMID document is expected under the sender DNSP1.
		assertNull(translate("B2B_TRANSFORM_INBOUND_R36R32", "NMID_3002.xml", inbound("NEM", "NMID", "")));
		assertTrue(new File(participant, "NMID_3002.xml").exists());
		// An unknown r99 namespace is expected at the exception root.
		assertNull(translate("B2B_TRANSFORM_INBOUND_R36R32", "XXXX_3003.xml", inbound("NEM", "SORD", "").replace("r36", "r99")));
		assertTrue(new File(dir("exception"), "XXXX_3003.xml").exists());
	}
}
