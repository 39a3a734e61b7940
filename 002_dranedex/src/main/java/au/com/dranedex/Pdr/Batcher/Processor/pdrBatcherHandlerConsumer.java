/*
 * Batcher handler that uploads each source file to its destination. It answers true to
 * downloadSourceFile and removeSourceFileAfterProcessing, accepts every file in processFileCheck,
 * needs no destination listing and leaves the poll-cycle hooks empty. All transfer work happens in
 * processSingleFileAction, whose boolean result reports whether the put succeeded.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util_Logger;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumer extends pdrBatcherHandlerBase
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerConsumer.class);

	public pdrBatcherHandlerConsumer(pdrBatcherHandlerConfig config) throws ApplicationException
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

	@Override
	protected boolean processFileCheck(FtpFileInfo sourceFile, Map<String, FtpFileInfo> destinationFilesMSCache) {
		return true;
	}

	@Override
	protected boolean removeSourceFileAfterProcessing() {
		return true;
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
	protected boolean processSingleFileAction(FtpFileInfo sourceFile, pdrConnectionInt conn,
									String targetDestinationDir, Map<String, FtpFileInfo> destinationFilesMSCache,
									boolean lastUse)
	{
		boolean isOK = false;

		if (conn.logOperations())
			Util_Logger.info(logger, "Now putting " + sourceFile.getFilename() + " to " + targetDestinationDir + " in thread " + getId());

		try {
			// With AllowOverwrite an existing destination file of the same name is deleted first;
			// without it the put is attempted anyway, and the outcome depends on the connection.
			if (getConfig().AllowOverwrite && conn.exists(targetDestinationDir, sourceFile.getFilename())) {
				conn.deleteFile(targetDestinationDir, sourceFile.getFilename());
			}
			// Sends the named file from the holding directory and passes lastUse through to the
			// connection.
			conn.putFile(getHoldingDir(), sourceFile.getFilename(), targetDestinationDir, null, lastUse);
			isOK = true;
		}
		catch(Exception e) {
			// Any failure, including one from exists or deleteFile, is logged and turned into a
			// false return instead of propagating.
			Util_Logger.errorNoRaise(logger, "Detected FTP error: " + e.getMessage() + " in thread " + getId(), e);
		}

		return isOK;
	}
}
