/*
 * Serves pdrConnectionInt from the local file system, so both the "remote" and the "local"
 * directories are plain paths joined to file names with File. listFiles builds FtpFileInfo records
 * with exact modified dates, and getFile and putFile copy through NIO Files, with putFile moving
 * instead on the last use of a source file. lockFile opens a read channel and takes a shared lock
 * on the whole file; the returned lock must be released to close that channel. Throttling, buffer
 * size and disconnect do nothing here.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.FtpFileTypeEnum;
import au.com.dranedex.Util.Util;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: pdrConnectionLocal
 * </p>
 * <p>
 * Description: Connection to the local file system (or a mounted share)
 * </p>
 */
public class pdrConnectionLocal implements pdrConnectionInt {

	private String itsDataSourceId;

	public pdrConnectionLocal(String DataSourceId) {
		itsDataSourceId = DataSourceId;
	}

	/** Shared OS lock on a source file; not valid while another holder has it locked */
	private class pdrFileLockLocal implements pdrFileLockInt {
		private FileChannel itsChannel;
		private FileLock itsLock;

		/**
		 * tryLock returning null because another program holds an overlapping lock, or any
		 * exception, leaves the lock null so isValid is false; the channel may still be open and
		 * is closed only by release.
		 */
		pdrFileLockLocal(File file) {
			try {
				itsChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
				itsLock = itsChannel.tryLock(0, Long.MAX_VALUE, true);
			} catch (Exception e) {
				itsLock = null;
			}
		}

		@Override
		public boolean isValid() {
			return itsLock != null;
		}

		@Override
		public void release() {
			try {
				// Closing the channel also releases the lock. Errors are ignored and both fields
				// are cleared, so a second call does nothing.
				if (itsChannel != null) itsChannel.close();
			} catch (Exception e) {
			}
			itsChannel = null;
			itsLock = null;
		}
	}

	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}

	@Override
	public boolean supportsFileTimestamps() {
		return true;
	}

	@Override
	public void makeDir(String Name) throws Exception {
		Files.createDirectories(new File(Name).toPath());
	}

	@Override
	public void changeDir(String Name) throws Exception {
		// Only checks that the directory exists; no working directory is kept, because every other
		// call takes full paths.
		if (!new File(Name).isDirectory()) {
			throw new Exception("Directory " + Name + " not found");
		}
	}

	@Override
	public Map<String, FtpFileInfo> listFiles(String Directory, String Pattern) throws Exception {
		File[] files = new File(Directory).listFiles();
		// File.listFiles gives null when the path is not a readable directory, so that case fails
		// here instead of yielding an empty map.
		if (files == null) {
			throw new Exception("Unable to list directory " + Directory);
		}
		Map<String, FtpFileInfo> fileList = new HashMap<String, FtpFileInfo>();
		for (File file : files) {
			// A blank pattern lists every entry, subdirectories included, which are marked
			// DIRECTORY.
			if (Util.isBlank(Pattern) || Util.wildCardMatch(Pattern, file.getName())) {
				FtpFileInfo fileInfo = new FtpFileInfo();
				fileInfo.setDirectory(Directory);
				fileInfo.setFilename(file.getName());
				fileInfo.setSize(file.length());
				fileInfo.setModifiedDate(new Date(file.lastModified()), true);
				fileInfo.setFileType(file.isDirectory() ? FtpFileTypeEnum.DIRECTORY : FtpFileTypeEnum.FILE);
				fileList.put(fileInfo.getFilename(), fileInfo);
			}
		}
		return fileList;
	}

	@Override
	public Date getFile(String RemoteDirectory, String LocalDirectory, String Filename, Date ModifiedDate) throws Exception {
		File target = new File(LocalDirectory, Filename);
		Files.copy(new File(RemoteDirectory, Filename).toPath(), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		// Returns the copy's own timestamp, which COPY_ATTRIBUTES normally carries over from the
		// source; the ModifiedDate argument is not consulted.
		return new Date(target.lastModified());
	}

	@Override
	public void putFile(String LocalDirectory, String Filename, String RemoteDirectory, Date ModifiedDate, boolean LastUse) throws Exception {
		File source = new File(LocalDirectory, Filename);
		File target = new File(RemoteDirectory, Filename);
		// On the last destination the source is moved away; earlier destinations get copies, so
		// the file is still there for the next one.
		if (LastUse) {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		// Applied after the copy or move, so the target carries the given date instead of the
		// copied one; a null date keeps whatever the copy set.
		if (ModifiedDate != null) {
			target.setLastModified(ModifiedDate.getTime());
		}
	}

	@Override
	public void deleteFile(String Directory, String Filename) throws Exception {
		Files.delete(new File(Directory, Filename).toPath());
	}

	@Override
	public void setBandwidthThrottle(int BytesPerSec) {
	}

	@Override
	public void setTransferBufferSize(int BufferSizeBytes) {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean exists(String Directory, String Filename) {
		return new File(Directory, Filename).exists();
	}

	@Override
	public boolean exists(FtpFileInfo fileInfo) {
		return exists(fileInfo.getDirectory(), fileInfo.getFilename());
	}

	@Override
	public void renameFile(String FromDirectory, String FromFilename, String ToDirectory, String ToFilename) throws Exception {
		// No REPLACE_EXISTING option, so renaming onto a file that already exists throws.
		Files.move(new File(FromDirectory, FromFilename).toPath(), new File(ToDirectory, ToFilename).toPath());
	}

	@Override
	public boolean logOperations() {
		return true;
	}

	@Override
	public pdrFileLockInt lockFile(FtpFileInfo fileInfo) {
		// Uses the directory stored in the listing record, which listFiles fills from its
		// Directory argument.
		return new pdrFileLockLocal(new File(fileInfo.getDirectory(), fileInfo.getFilename()));
	}

	@Override
	public void releaseFileLock(pdrFileLockInt fileLock) {
		if (fileLock != null) {
			fileLock.release();
		}
	}
}
