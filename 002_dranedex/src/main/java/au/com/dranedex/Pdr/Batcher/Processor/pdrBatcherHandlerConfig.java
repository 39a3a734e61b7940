/*
 * Configuration bean for one batcher thread, mapped by XStream under the element name
 * configuration. Handlers read its public fields directly and may rewrite some, as the aseXML
 * handler does in configOverride.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Pdr.Batcher.pdrFileEventInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("configuration")
public class pdrBatcherHandlerConfig
{
	/**
	 * Reported as Id by the threads listing endpoint.
	 */
	public int ThreadId;
	public String Name;
	public String Description;

	public String Operation;
	public String ThreadDelivery;
	public String DataSource;
	public String DataSourceProtocol;
	public String DataDestination;
	public String DataDestinationProtocol;
	public String SourceDir;
	public String DestinationDir;

	public String IncludeFileMask;
	public String ExcludeFileMask;

	public int MaxFileSizeKB;
	public String HoldingDir;
	public int PollingIntervalMilliSecs;
	public int PauseIntervalSecs;
	public int FailWaitIntervalSecs;
	public String CronJobSchedule;
	public int TimeoutSeconds;

	public int TrottleBytesPerSecond;
	public int ProcessLimitFiles;
	public String FileProcessOrder;
	public int TransferBufferSize;
	/**
	 * Transient, so XStream does not serialise it and the configuration endpoint leaves it out.
	 */
	public transient pdrBatcher Parent;
	public boolean ThreadActivityMonitor;
	/**
	 * Comma-separated subdirectory names, in the form the aseXML handler writes: INBOX,OUTBOX.
	 */
	public String SubDirList;
	public boolean SubDirListDest;
	public boolean DirectoryRecurse;
	public boolean DirectoryCreate;
	public boolean AllowOverwrite;
	public String SourceArchiveDir;
	public String DestinationDirListingFile;
	/**
	 * Handlers read this through getFileTranslator; the aseXML handler passes it to both
	 * processSend and processReceive.
	 */
	public List<pdrFileTranslationInt> FileTranslator;
	public pdrFileEventInt FileEventHandler;
	public boolean CheckFileIntegrity;
}
