/*
 * Batcher handler that collects directory listings during a poll cycle and hands them all to
 * pdrBatcherHandlerAseXMLHandler at the end. startPollCycle empties the listing maps, and
 * startPollCycleDirectory remembers which source directory is the INBOX and which the OUTBOX.
 * processSingleFileAction files each source entry into the matching map and returns false.
 * completePollCycle lists the source STOPBOX and every destination INBOX and OUTBOX, runs
 * processSend and then processReceive, and clears the maps again. The maps filled per file are
 * read only in completePollCycle, so the hooks depend on being called in that order.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Processor.aseXML.Xml.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLHandler;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util_Logger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerAseXML extends pdrBatcherHandlerBase
{
	public static final String INBOX = "INBOX";
	public static final String OUTBOX = "OUTBOX";
	public static final String STOPBOX = "STOPBOX";
	
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXML.class);

	/**
	 * Source INBOX and OUTBOX entries keyed by file name, filled one file at a time, so a repeated
	 * name keeps the last entry seen.
	 */
	private Map<String, FtpFileInfo> itsAemoDirInboxListing = new HashMap<String, FtpFileInfo>();
	private Map<String, FtpFileInfo> itsAemoDirOutboxListing = new HashMap<String, FtpFileInfo>();
	/**
	 * Replaced wholesale by the STOPBOX listing in completePollCycle rather than added to.
	 */
	private Map<String, FtpFileInfo> itsAemoDirStopboxListing = new HashMap<String, FtpFileInfo>();

	/**
	 * Keyed by destination directory path; each value is that directory's listing as returned by
	 * listFiles.
	 */
	private Map<String, Map<String, FtpFileInfo>> itsLocalDirInboxListing = new HashMap<String, Map<String, FtpFileInfo>>();
	private Map<String, Map<String, FtpFileInfo>> itsLocalDirOutboxListing = new HashMap<String, Map<String, FtpFileInfo>>();

	/**
	 * Set in startPollCycleDirectory and not reset by clearDirectoryLists, so a value from an
	 * earlier cycle remains if a later cycle sees no matching directory.
	 */
	private String itsAemoDirInbox, itsAemoDirOutbox;
	
	public pdrBatcherHandlerAseXML(pdrBatcherHandlerConfig config) throws ApplicationException
	{
		super(config);
		// A failed parser factory is only logged; construction still completes.
		if (!BatcherDOMParserFactory.getInstance().getAllOK()) {
			Util_Logger.error(logger, "Error initialising BatcherDOMParserFactory");
		}
	}

	@Override
	protected void configOverride(pdrBatcherHandlerConfig config) {
		// Forces the source subdirectories to INBOX and OUTBOX without recursion, whatever the
		// configuration holds; STOPBOX is not in this list and is read separately in
		// completePollCycle.
		config.SubDirList = INBOX + "," + OUTBOX;
		config.SubDirListDest = false;
		config.DirectoryRecurse = false;
	}
	
	@Override
	protected boolean requiresDestinationDirectoryListing() {
		return false;
	}

	@Override
	protected boolean logDirectoryEntry() {
		return false;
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
		return false;
	}

	@Override
	protected void startPollCycle() {
		// Each cycle starts with empty maps, so entries from a previous cycle cannot carry into
		// this one.
		clearDirectoryLists();
	}
	
	private void clearDirectoryLists() {
		itsAemoDirInboxListing.clear();
		itsAemoDirOutboxListing.clear();
		itsAemoDirStopboxListing.clear();
		itsLocalDirInboxListing.clear();
		itsLocalDirOutboxListing.clear();		
	}
	
	@Override
	protected void completePollCycle() {
		pdrConnectionInt conn = null;
		pdrConnectionInt iconn = null;
		try {
			conn = this.getSourceConnection();
			iconn = getDestinationConnection();
			// AEMO STOPBOX - single directory
			itsAemoDirStopboxListing = conn.listFiles(getSourceDir(STOPBOX), null);
			
			// LOCAL INBOXs
			for (String inboxDirToUse : getDestinationDir(INBOX)) {
				// getDestinationDir can yield several directories; each gets its own listing, all
				// fetched through the same destination connection.
				itsLocalDirInboxListing.put(inboxDirToUse, iconn.listFiles(inboxDirToUse, null));
			}
			// LOCAL OUTBOXs
			for (String outboxDirToUse : getDestinationDir(OUTBOX)) {
				itsLocalDirOutboxListing.put(outboxDirToUse, iconn.listFiles(outboxDirToUse, null));
			}

			pdrBatcherHandlerAseXMLHandler aseXMLHandler = 
					new pdrBatcherHandlerAseXMLHandler(getId(), getFileTranslator(), getConfig().DataSource, itsAemoDirInbox, itsAemoDirInboxListing, 
														itsAemoDirOutbox, itsAemoDirOutboxListing, 
														itsAemoDirStopboxListing,
														itsLocalDirInboxListing, itsLocalDirOutboxListing);
			// Send runs before receive, and both use the same two connections and file translator.
			aseXMLHandler.processSend(conn, iconn, getFileTranslator());
			aseXMLHandler.processReceive(conn, iconn, getFileTranslator());
		} catch(Exception e) {
			// On failure each connection is disconnected with its own errors swallowed, before
			// being handed back in finally.
			if (conn != null)
				try { conn.disconnect(); }
				catch (Exception eignored) {}
			if (iconn != null)
				try { iconn.disconnect(); }
				catch (Exception eignored) {}
			Util_Logger.errorNoRaise(logger, "Detected exception processing aseXML files: " + e.getMessage(), e);
		} finally {
			// Runs on success and failure alike; conn or iconn may still be null if obtaining it
			// threw.
			freeSourceConnection(conn);
			freeDestinationConnection(iconn);
		}
		// Clearing after the handler has run means no listing is kept between cycles.
		clearDirectoryLists();
	}
	
	@Override
	protected void startPollCycleDirectory(String currentDir) {
		// Matching is by case-insensitive suffix, so /data/inbox and /DATA/INBOX both set
		// itsAemoDirInbox; OUTBOX does not end with INBOX, so the two checks never both match.
		if (currentDir.toUpperCase().endsWith(INBOX))
			itsAemoDirInbox = currentDir;
		if (currentDir.toUpperCase().endsWith(OUTBOX))
			itsAemoDirOutbox = currentDir;
	}
	
	@Override
	protected boolean processSingleFileAction(FtpFileInfo sourceFile, pdrConnectionInt conn,
			String targetDestinationDir, Map<String, FtpFileInfo> destinationFilesMSCache, boolean lastUse)
	{
		if (sourceFile.getDirectory().toUpperCase().endsWith(INBOX))
			itsAemoDirInboxListing.put(sourceFile.getFilename(), sourceFile);
		if (sourceFile.getDirectory().toUpperCase().endsWith(OUTBOX))
			itsAemoDirOutboxListing.put(sourceFile.getFilename(), sourceFile);
		// Returns false for every file; the entry is only recorded here, and the recorded maps are
		// consumed in completePollCycle.
		return false;
	}
}
