/*
 * Batcher handler that uploads source files without removing them, using pdrFileWebManager, keyed
 * by data source, delivery and directory, to decide per file whether to process it and to record
 * each success. pollSource sorts the listing oldest first when the connection reports timestamps
 * and by name otherwise. For backup delivery it also seeds the cache position with the
 * second-to-last entry of that sorted list. processFileCheck consults the cache,
 * processSingleFileAction uploads, and fileProcessSuccess updates the cache after each upload.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileWebManager;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileComparatorManager;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util_Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerReadOnly extends pdrBatcherHandlerBase
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerConsumerReadOnly.class);

	public pdrBatcherHandlerConsumerReadOnly(pdrBatcherHandlerConfig config) throws ApplicationException
	{
		super(config);
	}
	
	@Override
	protected boolean requiresDestinationDirectoryListing() {
		return false;
	}
	
	@Override
	protected boolean logDirectoryEntry() {
		return true;
	}

	/**
	 * With recursion the key is the configured source directory, so files from every subdirectory
	 * share one cache entry; without recursion it is the file's own directory.
	 */
	private String getSourceDirCacheEntry(FtpFileInfo sourceFile) {
		if (getDirectoryRecurse()) {
			return getSourceDir(null);
		} else {
			return sourceFile.getDirectory();
		}
	}
	
	@Override
	protected boolean processFileCheck(FtpFileInfo sourceFile, Map<String, FtpFileInfo> destinationFilesMSCache) {
		// The manager's answer, given the file name and modified date, decides whether the file is
		// processed at all.
		return pdrFileWebManager.getInstance().processFile(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(sourceFile), sourceFile.getFilename(), sourceFile.getModifiedDate());
	}

	@Override
	protected boolean removeSourceFileAfterProcessing() {
		return false;
	}
	
	@Override
	protected boolean downloadSourceFile() {
		return true;
	}
	
	@Override
	protected void startPollCycle() {
	}
	
	@Override
	protected void completePollCycle() {
	}

	@Override
	protected void startPollCycleDirectory(String currentDir) {
	}

	@Override
	protected List<FtpFileInfo> pollSource(pdrConnectionInt conn, String sourceDir) throws Exception
	{
		List<FtpFileInfo> fileList = super.pollSource(conn, sourceDir);
		// The order matters because the backup branch below picks a position in this sorted list.
		if (conn.supportsFileTimestamps()) {
			Collections.sort(fileList, FtpFileComparatorManager.getComparator("OLDEST"));
		} else {
			Collections.sort(fileList, FtpFileComparatorManager.getComparator("NAME"));
		}
		// getDelivery must be non-null here, since equalsIgnoreCase is called on it.
		if (getDelivery().equalsIgnoreCase(pdrBatcher.THREAD_DELIVERY_BACKUP)) {
			FtpFileInfo linkFileInfo = null;
			// Needs at least two files: with five sorted files the entry at index 3 is used; with
			// zero or one nothing is set.
			if (fileList.size() > 1) {
				linkFileInfo = fileList.get(fileList.size()-2);
			}
			if (linkFileInfo != null) {
				pdrFileWebManager.getInstance().setDefaultCachePosition(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(linkFileInfo), linkFileInfo.getFilename(), linkFileInfo.getModifiedDate());
			}
		}
		return fileList;
	}

	@Override
	protected void fileProcessSuccess(FtpFileInfo sourceFile)
	{
		// Records this file's name and date in the cache before the base success handling.
		pdrFileWebManager.getInstance().updateCache(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(sourceFile), sourceFile.getFilename(), sourceFile.getModifiedDate());
		super.fileProcessSuccess(sourceFile);
	}

	@Override
	protected boolean processSingleFileAction(FtpFileInfo sourceFile, pdrConnectionInt conn,
									String targetDestinationDir, Map<String, FtpFileInfo> destinationFilesMSCache,
									boolean lastUse)
	{
		boolean isOK = false;

		if (conn.logOperations())
			Util_Logger.info(logger, "Now putting " + sourceFile.getFilename() + " to " + targetDestinationDir + " in thread " + getId());

		try {
			// Upload as in the other consumers; errors are logged and reported as false.
			if (getConfig().AllowOverwrite && conn.exists(targetDestinationDir, sourceFile.getFilename())) {
				conn.deleteFile(targetDestinationDir, sourceFile.getFilename());
			}
			conn.putFile(getHoldingDir(), sourceFile.getFilename(), targetDestinationDir, null, lastUse);
			isOK = true;
		}
		catch(Exception e) {
			Util_Logger.errorNoRaise(logger, "Detected FTP error: " + e.getMessage() + " in thread " + getId(), e);
		}

		return isOK;
	}
}
