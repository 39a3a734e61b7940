/*
 * Moves files between the hub folders and the local folders in one cycle, over listings taken
 * before the cycle begins. processSend collects the stopped recipients and the names still waiting
 * in the hub OUTBOX. It then lodges each local OUTBOX file in name order: download to the holding
 * folder, read the recipient, translate, put, then delete the source. processReceive copies each
 * hub INBOX file the same way into each local INBOX, and removes it from the hub last. Holding
 * copies are deleted in finally blocks, so a failed step leaves the source in place for the next
 * cycle.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dranedex.Pdr.Batcher.Processor.Util.pdrBatcherHandlerDownloadFile;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.Xml.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * One cycle of the exchange with the AEMO B2B hub: the hub delivers files for us into our INBOX,
 * we lodge files for others into our OUTBOX, and STOPBOX holds &lt;participantId&gt;.stp files
 * naming recipients that must not be sent to now.
 */
public class pdrBatcherHandlerAseXMLHandler
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLHandler.class);
	/**
	 * Compared without regard to case against each STOPBOX file extension.
	 */
	private static final String STOP_EXTENSION = "STP";

	private int itsThreadId;
	private String itsDataSourceName;
	private String itsAemoInboxDir;
	private Map<String, FtpFileInfo> itsAemoInboxListing;
	private String itsAemoOutboxDir;
	private Map<String, FtpFileInfo> itsAemoOutboxListing;
	private Map<String, FtpFileInfo> itsAemoStopboxListing;
	/**
	 * Local listings are keyed by folder; the inner maps are keyed by filename, as processReceive
	 * looks names up there.
	 */
	private Map<String, Map<String, FtpFileInfo>> itsLocalInboxListings;
	private Map<String, Map<String, FtpFileInfo>> itsLocalOutboxListings;
	private String itsHoldingDir;
	private pdrBatcherHandlerDownloadFile itsDownloader;

	public pdrBatcherHandlerAseXMLHandler(int threadId, List<pdrFileTranslationInt> translators, String dataSourceName,
			String aemoInboxDir, Map<String, FtpFileInfo> aemoInboxListing,
			String aemoOutboxDir, Map<String, FtpFileInfo> aemoOutboxListing,
			Map<String, FtpFileInfo> aemoStopboxListing,
			Map<String, Map<String, FtpFileInfo>> localInboxListings,
			Map<String, Map<String, FtpFileInfo>> localOutboxListings) throws Exception
	{
		itsThreadId = threadId;
		itsDataSourceName = dataSourceName;
		itsAemoInboxDir = aemoInboxDir;
		itsAemoInboxListing = aemoInboxListing;
		itsAemoOutboxDir = aemoOutboxDir;
		itsAemoOutboxListing = aemoOutboxListing;
		itsAemoStopboxListing = aemoStopboxListing;
		itsLocalInboxListings = localInboxListings;
		itsLocalOutboxListings = localOutboxListings;
		itsHoldingDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_holding_dir");
		// Defaults to Y; any other value turns off the size and validator checks.
		boolean checkIntegrity = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_thread_" + threadId + "_check_file_integrity", "Y").equalsIgnoreCase("Y");
		itsDownloader = new pdrBatcherHandlerDownloadFile(itsHoldingDir, checkIntegrity);
	}

	/**
	 * Lodges each local OUTBOX file into the hub OUTBOX, unless its recipient is stopped or a file
	 * of the same name still waits there; a lodged file leaves the local OUTBOX.
	 */
	public void processSend(pdrConnectionInt aemo, pdrConnectionInt local, List<pdrFileTranslationInt> translators) throws Exception
	{
		Set<String> stopped = new HashSet<String>();
		for (FtpFileInfo stopFile : itsAemoStopboxListing.values())
		{
			if (stopFile.getExtension().equalsIgnoreCase(STOP_EXTENSION))
			{
				// Both sides are upper-cased, so recipients match regardless of case.
				stopped.add(stopFile.getName().toUpperCase());
			}
		}
		Set<String> waiting = new HashSet<String>();
		for (FtpFileInfo waitingFile : itsAemoOutboxListing.values())
		{
			// Unlike stopped names, waiting names are compared with exact case.
			waiting.add(waitingFile.getName());
		}

		for (Map.Entry<String, Map<String, FtpFileInfo>> outbox : itsLocalOutboxListings.entrySet())
		{
			// The TreeMap copy processes files in ascending key order.
			for (FtpFileInfo file : new TreeMap<String, FtpFileInfo>(outbox.getValue()).values())
			{
				if (file.isDirectory())
				{
					continue;
				}
				if (waiting.contains(file.getName()))
				{
					Util_Logger.info(logger, "Holding " + file.getFilename() + " until the hub collects the previous file of that name in thread " + itsThreadId);
					continue;
				}
				FtpFileInfo localCopy = itsDownloader.getSourceFile(local, outbox.getKey(), file, translators, itsThreadId);
				if (localCopy == null)
				{
					// A failed check leaves the file in the local OUTBOX for a later poll.
					continue;
				}
				try
				{
					// An unreadable recipient is null and is never treated as stopped.
					String recipient = getRecipient(new File(localCopy.getPath()));
					if (recipient != null && stopped.contains(recipient.toUpperCase()))
					{
						Util_Logger.info(logger, "Holding " + file.getFilename() + " as recipient " + recipient + " is stopped in thread " + itsThreadId);
						// continue still runs the finally block, so the holding copy goes while
						// the source stays.
						continue;
					}
					// null means a translator failed and the source is kept; an empty list sends
					// nothing, yet the source is still deleted below.
					List<FtpFileInfo> toSend = itsDownloader.transformSourceFile(localCopy, translators, itsThreadId);
					if (toSend == null)
					{
						continue;
					}
					for (FtpFileInfo sendFile : toSend)
					{
						// Translated files are sent from the holding folder under their own names.
						aemo.putFile(itsHoldingDir, sendFile.getFilename(), itsAemoOutboxDir, null, true);
						Util_Logger.info(logger, "Sent " + sendFile.getFilename() + " to " + itsDataSourceName + " " + itsAemoOutboxDir + " in thread " + itsThreadId);
					}
					// Reached only after every put succeeded; an exception leaves the source for
					// the next cycle.
					local.deleteFile(outbox.getKey(), file.getFilename());
				}
				finally
				{
					FileUtilities.deleteFile(localCopy.getPath());
				}
			}
		}
	}

	/**
	 * Delivers each hub INBOX file into every local INBOX that does not hold it yet; the file leaves
	 * the hub when every local INBOX has it.
	 */
	public void processReceive(pdrConnectionInt aemo, pdrConnectionInt local, List<pdrFileTranslationInt> translators) throws Exception
	{
		for (FtpFileInfo file : new TreeMap<String, FtpFileInfo>(itsAemoInboxListing).values())
		{
			FtpFileInfo localCopy = itsDownloader.getSourceFile(aemo, itsAemoInboxDir, file, translators, itsThreadId);
			if (localCopy == null)
			{
				continue;
			}
			List<FtpFileInfo> received = itsDownloader.transformSourceFile(localCopy, translators, itsThreadId);
			if (received == null)
			{
				FileUtilities.deleteFile(localCopy.getPath());
				continue;
			}
			try
			{
				for (Map.Entry<String, Map<String, FtpFileInfo>> inbox : itsLocalInboxListings.entrySet())
				{
					for (FtpFileInfo receivedFile : received)
					{
						// Skipping names already present keeps a retry after a partial delivery
						// from copying twice.
						if (!inbox.getValue().containsKey(receivedFile.getFilename()))
						{
							local.putFile(itsHoldingDir, receivedFile.getFilename(), inbox.getKey(), null, false);
							Util_Logger.info(logger, "Received " + receivedFile.getFilename() + " from " + itsDataSourceName + " into " + inbox.getKey() + " in thread " + itsThreadId);
						}
					}
				}
				// The hub copy is removed only after all local INBOXes were fed.
				aemo.deleteFile(itsAemoInboxDir, file.getFilename());
			}
			finally
			{
				FileUtilities.deleteFile(localCopy.getPath());
				for (FtpFileInfo receivedFile : received)
				{
					// Translated outputs in the holding folder are removed along with the
					// downloaded copy.
					FileUtilities.deleteFile(receivedFile.getPath());
				}
			}
		}
	}

	/**
	 * @return the aseXML Header/To of the file (of its XML entry for a zip), or null when unreadable
	 */
	private String getRecipient(File file)
	{
		try
		{
			Document doc = null;
			if (file.getName().toLowerCase().endsWith(".zip"))
			{
				try (ZipFile zip = new ZipFile(file))
				{
					Enumeration<? extends ZipEntry> entries = zip.entries();
					// For a zip, the first entry ending in .xml, in the zip's own order, is
					// parsed.
					while (doc == null && entries.hasMoreElements())
					{
						ZipEntry entry = entries.nextElement();
						if (entry.getName().toLowerCase().endsWith(".xml"))
						{
							try (InputStream in = zip.getInputStream(entry))
							{
								doc = BatcherDOMParserFactory.getInstance().getParser().parse(in);
							}
						}
					}
				}
			}
			else
			{
				doc = BatcherDOMParserFactory.getInstance().getParser().parse(file);
			}
			// Matches elements with the qualified name To; the first in document order is taken.
			NodeList to = (doc == null) ? null : doc.getElementsByTagName("To");
			return (to == null || to.getLength() == 0) ? null : to.item(0).getTextContent().trim();
		}
		catch (Exception e)
		{
			// Any read or parse error yields null, so the file is sent as if its recipient were
			// not stopped.
			Util_Logger.warning(logger, "Unable to read the recipient of " + file.getName() + ": " + e.getMessage());
			return null;
		}
	}
}
