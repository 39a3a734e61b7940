package au.com.dranedex.Pdr.Batcher.Transport;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Util.FtpFileComparatorManager;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.FtpFileTypeEnum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportTest {

	@TempDir
	Path tmp;

	@Test
	void localConnectionListsGetsPutsAndRenames() throws Exception {
		File src = Files.createDirectories(tmp.resolve("src")).toFile();
		File hold = Files.createDirectories(tmp.resolve("hold")).toFile();
		File dst = Files.createDirectories(tmp.resolve("dst")).toFile();
		Files.writeString(src.toPath().resolve("a.txt"), "a");
		Files.writeString(src.toPath().resolve("b.csv"), "b");
		pdrConnectionInt local = pdrConnectionFactoryLocal.getInstance().getConnection("in");

		Map<String, FtpFileInfo> listing = local.listFiles(src.getPath(), "*.TXT");
		assertEquals(Arrays.asList("a.txt"), new ArrayList<>(listing.keySet()));
		assertTrue(listing.get("a.txt").getModifiedDateExact());
		assertEquals(2, local.listFiles(src.getPath(), null).size());
		assertThrows(Exception.class, () -> local.changeDir(tmp.resolve("missing").toString()));

		pdrFileLockInt lock = local.lockFile(listing.get("a.txt"));
		assertTrue(lock.isValid());
		local.releaseFileLock(lock);
		local.releaseFileLock(lock);

		local.getFile(src.getPath(), hold.getPath(), "a.txt", null);
		local.putFile(hold.getPath(), "a.txt", dst.getPath(), null, false);
		assertTrue(new File(hold, "a.txt").exists());
		local.putFile(hold.getPath(), "a.txt", tmp.toString(), null, true);
		assertFalse(new File(hold, "a.txt").exists());
		assertEquals("a", Files.readString(dst.toPath().resolve("a.txt")));

		local.renameFile(src.getPath(), "b.csv", dst.getPath(), "c.csv");
		assertTrue(local.exists(dst.getPath(), "c.csv"));
		assertFalse(local.exists(src.getPath(), "b.csv"));
	}

	@Test
	void nullConnectionListsNothingAndSwallowsPuts() throws Exception {
		pdrConnectionInt sink = pdrConnectionFactoryNull.getInstance().getConnection("nowhere");
		sink.putFile(tmp.toString(), "missing.txt", "/nowhere", null, true);
		assertTrue(sink.listFiles("/nowhere", null).isEmpty());
		pdrConnectionFactoryNull.getInstance().freeConnection(null);
	}

	static FtpFileInfo file(String name, long time, boolean dir) {
		FtpFileInfo f = new FtpFileInfo();
		f.setDirectory("/d");
		f.setFilename(name);
		f.setModifiedDate(new Date(time), true);
		f.setFileType(dir ? FtpFileTypeEnum.DIRECTORY : FtpFileTypeEnum.FILE);
		return f;
	}

	static List<String> order(String processOrder, FtpFileInfo... files) {
		List<FtpFileInfo> list = new ArrayList<>(Arrays.asList(files));
		Collections.sort(list, FtpFileComparatorManager.getComparator(processOrder));
		List<String> names = new ArrayList<>();
		for (FtpFileInfo f : list) names.add(f.getFilename());
		return names;
	}

	@Test
	void processOrdersPutFilesBeforeDirectories() {
		FtpFileInfo[] files = { file("b", 1000, false), file("sub", 500, true), file("a", 3000, false), file("c", 2000, false) };
		assertEquals(Arrays.asList("a", "b", "c", "sub"), order("NAME", files));
		assertEquals(Arrays.asList("a", "b", "c", "sub"), order("", files));
		assertEquals(Arrays.asList("a", "c", "b", "sub"), order("newest", files));
		assertEquals(Arrays.asList("b", "c", "a", "sub"), order("OLDEST", files));
		assertFalse(FtpFileComparatorManager.getComparator("unknown").requiresTimestamp());
	}

	@Test
	void fileNameParts() {
		FtpFileInfo f = file("data.2024.zip", 0, false);
		assertEquals("data.2024", f.getName());
		assertEquals("zip", f.getExtension());
		assertEquals("/d/data.2024.zip", f.getPath());
		FtpFileInfo plain = file("README", 0, false);
		assertEquals("README", plain.getName());
		assertEquals("", plain.getExtension());
		plain.setSize(null);
		assertEquals(0, plain.getSize());
	}

	@Test
	void readOnlyPositionRules() {
		fileDetailWeb position = new fileDetailWeb();
		position.filenamesFromStr("b.txt");
		position.modifiedDate = new Date(1000);
		assertTrue(position.isLater("a.txt", new Date(2000)));
		assertFalse(position.isLater("z.txt", new Date(500)));
		assertFalse(position.isLater("b.txt", new Date(1000)));
		assertTrue(position.isLater("c.txt", new Date(1000)));
		position.updateCache("c.txt", new Date(1000));
		assertFalse(position.isLater("c.txt", new Date(1000)));
		position.updateCache("a.txt", new Date(2000));
		assertFalse(position.isLater("c.txt", new Date(1000)));

		fileDetailWeb byName = new fileDetailWeb();
		byName.filenamesFromStr("b.txt");
		assertFalse(byName.isLater("a.txt", null));
		assertTrue(byName.isLater("c.txt", null));
	}
}
