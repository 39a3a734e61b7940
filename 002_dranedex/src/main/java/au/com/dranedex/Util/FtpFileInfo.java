/*
 * Holds one entry of a data-source listing: its folder, name, an optional size, a modified date
 * with a flag saying whether that date is exact, and whether it is a file or a folder. The name is
 * split at its last dot, so report.tar.gz gives report.tar and gz. A name with no dot gives the
 * whole name and a blank extension.
 */
package au.com.dranedex.Util;

import java.util.Date;

//A file or directory entry of a data source listing
public class FtpFileInfo implements Cloneable {
	private String itsDirectory;
	private String itsFilename;
	private Long itsSize;
	private Date itsModifiedDate;
	private boolean itsModifiedDateExact;
	private FtpFileTypeEnum itsFileType = FtpFileTypeEnum.FILE;

	public String getDirectory() {
		return itsDirectory;
	}

	public void setDirectory(String directory) {
		itsDirectory = directory;
	}

	public String getFilename() {
		return itsFilename;
	}

	public void setFilename(String filename) {
		itsFilename = filename;
	}

	//Filename without its extension
	public String getName() {
		int dot = itsFilename.lastIndexOf('.');
		return (dot < 0) ? itsFilename : itsFilename.substring(0, dot);
	}

	//Extension without the dot, blank when there is none
	public String getExtension() {
		int dot = itsFilename.lastIndexOf('.');
		return (dot < 0) ? "" : itsFilename.substring(dot + 1);
	}

	public String getPath() {
		// Joins the parts with a slash, so folder /in and file a.txt give /in/a.txt.
		return itsDirectory + "/" + itsFilename;
	}

	//Size in bytes, 0 when unknown
	public long getSize() {
		return (itsSize == null) ? 0 : itsSize;
	}

	public void setSize(Long size) {
		itsSize = size;
	}

	public Date getModifiedDate() {
		return itsModifiedDate;
	}

	public boolean getModifiedDateExact() {
		return itsModifiedDateExact;
	}

	public void setModifiedDate(Date modifiedDate, boolean exact) {
		itsModifiedDate = modifiedDate;
		itsModifiedDateExact = exact;
	}

	public void setFileType(FtpFileTypeEnum fileType) {
		itsFileType = fileType;
	}

	public boolean isDirectory() {
		return itsFileType == FtpFileTypeEnum.DIRECTORY;
	}

	@Override
	public FtpFileInfo clone() {
		try {
			// The copy is shallow, so the clone and the original share the same Date object.
			return (FtpFileInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
