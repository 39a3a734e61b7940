/*
 * Batcher handler that uploads source files like the plain consumer but leaves them at the source,
 * using pdrFileCacheManager to track what has been sent. pollSource passes each listing through
 * the cache manager, returns what it gives back, and records which source and directory the
 * listing came from. fileProcessSuccess then marks a file as processed under that same source and
 * directory. Both methods share CurrentSource and CurrentDirectory, so fileProcessSuccess relies
 * on pollSource having run for the file's directory first.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileCacheManager;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerCache extends pdrBatcherHandlerBase
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerConsumerCache.class);

	/**
	 * Set by each pollSource call and read by fileProcessSuccess; null until the first poll.
	 */
	private String CurrentSource;
	private String CurrentDirectory;
	private boolean DoesCompleteDirectoryList;
			
	public pdrBatcherHandlerConsumerCache(pdrBatcherHandlerConfig config) throws ApplicationException
	{
		super(config);
		// True only when both masks are blank; for example an IncludeFileMask of *.xml makes it
		// false. It is passed to processDirectoryList on every poll.
		DoesCompleteDirectoryList = Util.isBlank(config.IncludeFileMask) && Util.isBlank(config.ExcludeFileMask);
	}
	
	@Override
	protected boolean requiresDestinationDirectoryListing() {
		return false;
	}
	
	@Override
	protected boolean logDirectoryEntry() {
		return true;
	}

	@Override
	protected boolean processFileCheck(FtpFileInfo sourceFile, Map<String, FtpFileInfo> destinationFilesMSCache) {
		return true;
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
		CurrentSource = conn.getDataSourceId();
		CurrentDirectory = sourceDir;
		// The list the cache manager returns, not the raw listing, becomes this method's result.
		return pdrFileCacheManager.getInstance().processDirectoryList(CurrentSource, CurrentDirectory, fileList, DoesCompleteDirectoryList);
	}
	
	@Override
	protected void fileProcessSuccess(FtpFileInfo sourceFile)
	{
		// The cache is updated before the base success handling runs.
		pdrFileCacheManager.getInstance().processedFile(CurrentSource, CurrentDirectory, sourceFile);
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
			// Same upload step as the plain consumer: delete first only with AllowOverwrite, then
			// put from the holding directory, with any exception logged and returned as false.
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
