package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Position reached in one area by a read-only consumer: the modified date of the last file
 * processed and the names processed at that date. Without dates the position is the last name.
 */
public class fileDetailWeb {
	public Date modifiedDate;
	public List<String> filenames = new ArrayList<String>();

	/** Sets the names from a comma-separated list */
	public void filenamesFromStr(String names) {
		filenames = new ArrayList<String>(Arrays.asList(names.split(",")));
	}

	private String lastFilename() {
		String last = null;
		for (String name : filenames) {
			if (last == null || name.compareTo(last) > 0) last = name;
		}
		return last;
	}

	/** True when the file comes after the position */
	public boolean isLater(String filename, Date date) {
		if (date == null || modifiedDate == null) {
			String last = lastFilename();
			return last == null || filename.compareTo(last) > 0;
		}
		if (date.after(modifiedDate)) return true;
		return date.equals(modifiedDate) && !filenames.contains(filename);
	}

	/** Moves the position to the file when it is later */
	public void updateCache(String filename, Date date) {
		if (!isLater(filename, date)) return;
		if (date != null && date.equals(modifiedDate)) {
			filenames.add(filename);
		} else {
			modifiedDate = date;
			filenames = new ArrayList<String>(Arrays.asList(filename));
		}
	}
}
