/*
 * Orders FTP file entries with plain files ahead of directories and, within each group, by
 * ascending modified date, so the oldest comes first.
 */
package au.com.dranedex.Util;

/**
 * sorts the collection by modified date - oldest first
 * 
 */
class ftpOldestComparator implements FtpFileComparatorInt {

	@Override
	public int compare(Object o1, Object o2) {
		
		int value = 0;
		
		FtpFileInfo file1 = (FtpFileInfo) o1;
		FtpFileInfo file2 = (FtpFileInfo) o2;
		
		Boolean d1 = new Boolean(file1.isDirectory());
		Boolean d2 = new Boolean(file2.isDirectory());
		
		// Boolean ordering puts false before true, so a non-directory sorts ahead of a directory.
		value = d1.compareTo(d2);
		
		if (value == 0)
			value = file1.getModifiedDate().compareTo(file2.getModifiedDate());
				
		return value;
	}

	@Override
	public boolean requiresTimestamp() {
		return true;
	}
}
