/*
 * Covers transport rules that need no server. A LOCAL putFile either copies or moves depending on
 * its last flag. The comparators from FtpFileComparatorManager sort by name, newest or oldest
 * first and always put directories last. fileDetailWeb keeps a read position made of file names
 * and a modified date, and isLater compares a candidate with that position.
 */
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportTest {

	@TempDir
	Path tmp;

	@Test
	void localPutCopiesUntilTheLastUseThenMoves() throws Exception {
		File hold = Files.createDirectories(tmp.resolve("hold")).toFile();
		File dst = Files.createDirectories(tmp.resolve("dst")).toFile();
		Files.writeString(hold.toPath().resolve("a.txt"), "a");
		pdrConnectionInt local = pdrConnectionFactoryLocal.getInstance().getConnection("in");
		// With the last flag false, the holding file is copied and stays for a later use; the
		// second call, with true, moves it away.
		local.putFile(hold.getPath(), "a.txt", dst.getPath(), null, false);
		assertTrue(new File(hold, "a.txt").exists());
		local.putFile(hold.getPath(), "a.txt", tmp.toString(), null, true);
		assertFalse(new File(hold, "a.txt").exists());
		assertEquals("a", Files.readString(dst.toPath().resolve("a.txt")));
	}

	static FtpFileInfo file(String name, long time, boolean dir) {
		FtpFileInfo f = new FtpFileInfo();
		f.setDirectory("/d");
		f.setFilename(name);
		// The date is set as exact, so the time-based orders can use it.
		f.setModifiedDate(new Date(time), true);
		f.setFileType(dir ? FtpFileTypeEnum.DIRECTORY : FtpFileTypeEnum.FILE);
		return f;
	}

	/**
	 * Sorts a copy of the given files with the comparator named by processOrder and returns only
	 * the names in their new order.
	 */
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
		// By name: a, b, c, then the directory sub last, even though sub sorts after them anyway.
		assertEquals(Arrays.asList("a", "b", "c", "sub"), order("NAME", files));
		// Newest first gives a (3000), c (2000), b (1000); sub comes last although its time is
		// 500, so files come before directories whatever their dates.
		assertEquals(Arrays.asList("a", "c", "b", "sub"), order("newest", files));
		// The process order name is matched without regard to case, as "newest" above and "OLDEST"
		// here both work.
		assertEquals(Arrays.asList("b", "c", "a", "sub"), order("OLDEST", files));
		assertFalse(FtpFileComparatorManager.getComparator("unknown").requiresTimestamp());
	}

	@Test
	void readOnlyPositionRules() {
		fileDetailWeb position = new fileDetailWeb();
		// The position is file b.txt at time 1000.
		position.filenamesFromStr("b.txt");
		position.modifiedDate = new Date(1000);
		// a.txt is later than the position because its time 2000 is newer, even though its name
		// sorts before b.txt.
		assertTrue(position.isLater("a.txt", new Date(2000)));
		assertFalse(position.isLater("z.txt", new Date(500)));
		assertFalse(position.isLater("b.txt", new Date(1000)));
		// At an equal time the name decides: c.txt sorts after b.txt, so it counts as later, while
		// b.txt itself does not.
		assertTrue(position.isLater("c.txt", new Date(1000)));
		position.updateCache("c.txt", new Date(1000));
		assertFalse(position.isLater("c.txt", new Date(1000)));
		// Moving the position to a.txt at 2000 puts c.txt at 1000 behind it, so the time is
		// compared before the name.
		position.updateCache("a.txt", new Date(2000));
		assertFalse(position.isLater("c.txt", new Date(1000)));

		fileDetailWeb byName = new fileDetailWeb();
		byName.filenamesFromStr("b.txt");
		// With no modified date on the position and a null time, only the name decides: a.txt is
		// before b.txt and c.txt is after it.
		assertFalse(byName.isLater("a.txt", null));
		assertTrue(byName.isLater("c.txt", null));
	}
}
