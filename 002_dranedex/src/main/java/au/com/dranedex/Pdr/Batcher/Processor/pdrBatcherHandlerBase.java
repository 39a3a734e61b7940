package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Processor.Util.pdrBatcherHandlerDownloadFile;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionFactoryInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionLocal;
import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileLockInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Pdr.Batcher.pdrFileEventInt;
import au.com.dranedex.Pdr.Common.pdrLockManager;
import au.com.dranedex.Pdr.Common.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.pdrPerformanceRec;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.FtpException;
import au.com.dranedex.Util.FtpFileComparatorInt;
import au.com.dranedex.Util.FtpFileComparatorManager;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.threadMonitorCPU;
import au.com.dranedex.Util.threadMonitorStatusItem;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>pdrBatcherHandlerInt</code> Base interface. Provides the base logic that handles polling between
 * two datasources (as defined by the <code>pdrConnectionBase</code> class). In addition to transferring files between datasources,
 * this class also executes any file translations between formats via implementations of the <code>pdrFileTranslationInt</code> Interface.
 * Once a file is successfully processed, the optional <code>pdrFileEventHandler</code> to perform post-processing.
 *
 */
abstract public class pdrBatcherHandlerBase implements pdrBatcherHandlerInt {

    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerBase.class);

    /**
     * Most settings are copied from the config once in the constructor; only getConfig() and the
     * status report read itsConfig afterwards.
     */
    private pdrBatcherHandlerConfig itsConfig;
    private int itsId;
    private String itsDelivery;
    private String itsOperation;
    private String[] itsIncludeFileMask;
    private String[] itsExcludeFileMask;
    /**
     * A negative value disables the file size limit.
     */
    private int itsMaxFileSizeKB;
    private int itsPollingInterval;
    private String itsCronJobSchedule;
    /**
     * Held in milliseconds after construction, as is the fail wait interval.
     */
    private int itsPauseInterval;
    private int itsFailWaitInterval;
    private String itsDestinationDir;
    private String itsSourceDir;
    private String itsHoldingDir;
    private String itsSourceArchiveDir;
    /**
     * These flags are volatile, so a change made from another thread is seen by the polling loop.
     */
    private volatile boolean itsIsRunning = true;
    private volatile boolean itsIsActive = true;
    private volatile boolean itsIsReady = true;
    /** Set once run() starts; a cron-scheduled handler has no poll thread */
    private volatile boolean itsHasPollThread = false;
    private pdrBatcher itsParent;
    private boolean itsActivityMonitor;
    private String[] itsSubDirList;
    private boolean itsSubDirListDest;
    private char itsSourceSeparator;
    private char itsDestinationSeparator;
    private boolean itsDirectoryRecurse;
    private boolean itsDirectoryCreate;
    private int itsTrottleBytesPerSecond;
    private int itsTransferBufferSize;
    /**
     * Zero or less means no limit on files per pass.
     */
    private int itsProcessLimitFiles;
    private String itsProcessOrder;
    private pdrConnectionFactoryInt itsDataSource;
    private pdrConnectionFactoryInt itsDataDestination;
    private String itsDataSourceId;
    private String itsDataDestinationId;
    private pdrFileEventInt itsFileEventHandler;
    /**
     * Statistics are volatile, so getStatusReport() sees recent values.
     */
    private volatile long itsTotalFilesProcessed;
    private volatile double itsSourceTotalKiloBytesTransferred;
    private volatile double itsDestinationTotalKiloBytesTransferred;
    private volatile Date itsLastProcessTime;
    private volatile threadMonitorCPU itsCpuProcessStats;
    private String itsDestinationDirListingFile;
    private List<pdrFileTranslationInt> itsFileTranslator;
    private boolean itsCheckFileIntegrity;

    /**
     * Creates a new Batcher base.
     * @param theConfig the batcher configuration
     * @throws ApplicationException
     */
    public pdrBatcherHandlerBase(pdrBatcherHandlerConfig theConfig)
        throws ApplicationException {

        // Allow concrete classes to override the configuration...
        configOverride(theConfig);

        // Set the basic properties...
        itsConfig = theConfig;
        // configOverride has already run, so every value below comes from the possibly changed
        // config. It runs before any field here is set, and before a subclass's own fields are
        // initialised, so an override should only touch theConfig.
        itsId = theConfig.ThreadId;
        itsDelivery = theConfig.ThreadDelivery;
        itsOperation = theConfig.Operation;
        itsPollingInterval = theConfig.PollingIntervalMilliSecs;
        // Seconds become milliseconds for Thread.sleep, so 5 gives 5000. The polling interval is
        // already in milliseconds.
        itsPauseInterval = theConfig.PauseIntervalSecs * 1000;
        itsFailWaitInterval = theConfig.FailWaitIntervalSecs * 1000;
        itsCronJobSchedule = theConfig.CronJobSchedule;
        itsTrottleBytesPerSecond = theConfig.TrottleBytesPerSecond;
        itsTransferBufferSize = theConfig.TransferBufferSize;
        itsProcessLimitFiles = theConfig.ProcessLimitFiles;
        itsProcessOrder = theConfig.FileProcessOrder;
        itsHoldingDir = theConfig.HoldingDir;
        itsParent = theConfig.Parent;
        itsActivityMonitor = theConfig.ThreadActivityMonitor;
        itsFileEventHandler = theConfig.FileEventHandler;
        itsCheckFileIntegrity = theConfig.CheckFileIntegrity;

        // Get the optional sub-directory list...
        if (theConfig.SubDirList != null) {
            // Entries are split on commas without trimming; a blank entry polls the source root
            // (see executeCycle).
            itsSubDirList = theConfig.SubDirList.split(",");
        }

        // Do we map the supplied sub-directory to destination folder?
        itsSubDirListDest = theConfig.SubDirListDest;

        // Handle recurse, if enabled...
        itsDirectoryRecurse = theConfig.DirectoryRecurse;

        // create destination dir..
        itsDirectoryCreate = theConfig.DirectoryCreate;

        // Get include & exclude file filters...
        if (theConfig.IncludeFileMask != null) {
            // Masks are split on commas without trimming, so spaces around a comma become part of
            // a mask.
            itsIncludeFileMask = theConfig.IncludeFileMask.split(",");
        }
        if (theConfig.ExcludeFileMask != null) {
            itsExcludeFileMask = theConfig.ExcludeFileMask.split(",");
        }
        itsMaxFileSizeKB = theConfig.MaxFileSizeKB;

        pdrDataSourceFactory aFactory = pdrDataSourceFactory.getInstance();

        // Get the data source and destination key names...
        itsDataSourceId = theConfig.DataSource;
        itsDataDestinationId = theConfig.DataDestination;

        // Get the data source and destination connection factories...
        itsDataSource = aFactory.getFactory(Util.isBlank(
            theConfig.DataSourceProtocol, "LOCAL"));
        // An unknown protocol is logged and raised, so the handler is not built.
        if (itsDataSource == null) {
            Util_Logger.error(logger,
                              "Invalid data source in thread " + itsId);
        }
        itsDataDestination = aFactory.getFactory(
            Util.isBlank(theConfig.DataDestinationProtocol, "LOCAL"));
        if (itsDataDestination == null) {
            Util_Logger.error(logger,
                              "Invalid data destination in thread " + itsId);
        }

        // Remember source and destination directory names...
        itsSourceDir = theConfig.SourceDir;
        itsDestinationDir = theConfig.DestinationDir;

        // By default, use forward slash as source & destination separator character...
        itsSourceSeparator = '/';
        // Both sides join a folder and a subfolder with '/' in getSourceDir and getDestinationDir.
        itsDestinationSeparator = itsSourceSeparator;

        // If enabled remember archive directory name...
        itsSourceArchiveDir = theConfig.SourceArchiveDir;

        // As required, the destination folder listing filename File details
        itsDestinationDirListingFile = theConfig.DestinationDirListingFile;

        // The file translators to use
        itsFileTranslator = theConfig.FileTranslator;

        // Statistics data...
        itsTotalFilesProcessed = 0;
        itsSourceTotalKiloBytesTransferred = 0.0d;
        itsDestinationTotalKiloBytesTransferred = 0.0d;
        // A placeholder until the first completed cycle. Its zero time keeps CPU time out of the
        // status report.
        itsCpuProcessStats = new threadMonitorCPU(0, "N/A");

        itsIsReady = true;
    }

    /**
     * Override configuration items as required...
     * @param theConfig the configuration to update as required
     */
    protected void configOverride(pdrBatcherHandlerConfig theConfig) {
    }

    /**
     * Determines if the destination directory listing is to be read at runtime
     * @return true if the destination directory listing is to be read
     */
    abstract protected boolean requiresDestinationDirectoryListing();

    /**
     * This method overrides the default file processing logic
     * @param theFile the source data file to process
     * @param theFileList the list of files in the destination directory (if applicable)
     * @return true if the file is to be processed, false otherwise
     */
    abstract protected boolean processFileCheck(FtpFileInfo theFile,
                                                Map<String, FtpFileInfo> theFileList);

    /**
     * Return true if the source file is to be deleted after processing
     * @return true to remove the processed file else false
     */
    abstract protected boolean removeSourceFileAfterProcessing();

    /**
     * True to download source files
     * @return true to download source files
     */
    abstract protected boolean downloadSourceFile();

    /**
     * Process an individual file on the remote system
     * @param theSourceFile the file to process
     * @param theDataDest the destination data source
     * @param theDestDir the destination directory
     * @param theCompareFileList the compare file list
     * @param theLast true if this is the last record in the list to process
     * @return true if the file was successfully processed
     */
    abstract protected boolean processSingleFileAction(FtpFileInfo theSourceFile,
                                                       pdrConnectionInt theDataDest,
                                                       String theDestDir,
                                                       Map<String, FtpFileInfo> theCompareFileList,
                                                       boolean theLast);
    /**
     * Return true if each directory should be logged
     * @return true if each directory poll should be logged
     */
    abstract protected boolean logDirectoryEntry();

    /**
     * Lifecycle callback executed prior to the commencing of the polling cycle
     */
    abstract protected void startPollCycle();

    /**
     * Lifecycle callback executed on completion of the polling cycle
     */
    abstract protected void completePollCycle();

    /**
     * Lifecycle callback executed prior to processing a directory listing
     * @param theSourceDir the source directory prior to file processing
     */
    abstract protected void startPollCycleDirectory(String theSourceDir);

    /**
     * Logs information re the set of files to process and their destination.
     *
     * @param theSourceDir the source folder for the files, ending in a '/'
     * @param theDestDirs the list of destination directories, ending in a '/'
     */
    private void logStart(String theSourceDir,
                          List<String> theDestDirs) {

        StringBuffer aBuffer = new StringBuffer("Getting ");
        // With no include mask, the log shows "*".
        if (itsIncludeFileMask == null) {
            aBuffer.append("*");
        } else {
            for (int i=0;i < itsIncludeFileMask.length;i++) {
                if (i > 0) {
                    aBuffer.append(",");
                }
                aBuffer.append(itsIncludeFileMask[i]);
            }
        }

        if (itsExcludeFileMask != null) {
            aBuffer.append(" excluding ");
            for (int i=0;i < itsExcludeFileMask.length;i++) {
                if (i > 0) {
                    aBuffer.append(",");
                }
                aBuffer.append(itsExcludeFileMask[i]);
            }
        }
        aBuffer.append(" from directory " + theSourceDir);

        aBuffer.append(" to");
        for (String aDestDir : theDestDirs) {
            aBuffer.append(" ");
            aBuffer.append(aDestDir);
        }

        aBuffer.append(" in thread ID " + getId());

        Util_Logger.info(logger,
                         aBuffer.toString());
    }

    /**
     * @return the thread ID for this batch...
     */
    public int getId() {
        return itsId;
    }

    /**
     * @return the configured operation (such as PULL or PUSH etc)
     */
    public String getOperation() {
        return itsOperation;
    }

    /**
     * @return the configuration element for this handler
     */
    public pdrBatcherHandlerConfig getConfig() {
        return itsConfig;
    }

    /** @return whether the current thread is running as expected... */
    public boolean getIsRunning() {
        return itsIsRunning;
    }

    /** @return the delivery channel for this thread... */
    public String getDelivery() {
        return itsDelivery;
    }

    /** @return whether the current thread requires monitoring... */
    public boolean getActivityMonitor() {
        return itsActivityMonitor;
    }

    /**
     * Update the process statistics . this should only be updated at the end of each processing cycle to ensure accurate metrics.
     */
    private void updateProcessStats() {

        long aCpuTime = 0;
        String aCpuTimeValue = "N/A";

        // This is the total CPU time of the current thread since it started, not per cycle, so the
        // figure only grows.
        ThreadMXBean aBean = ManagementFactory.getThreadMXBean();
        if ( aBean.isCurrentThreadCpuTimeSupported() ) {
            long anNSCount = aBean.getCurrentThreadCpuTime();
            // The value is scaled to the largest unit with more than 1000 of it, truncating at
            // each step. 2,500,000,000 ns gives 2 seconds, and 750,000 ns gives 750 microseconds.
            if (anNSCount > 1000) {
                long anUSCount = anNSCount / 1000;
                if (anUSCount > 1000) {
                    long aMSCount = anUSCount / 1000;
                    if (aMSCount > 1000) {
                        aCpuTime = aMSCount / 1000;
                        aCpuTimeValue = "seconds";
                    } else {
                        aCpuTime = aMSCount;
                        aCpuTimeValue = "milliseconds";
                    }
                } else {
                    aCpuTime = anUSCount;
                    aCpuTimeValue = "microseconds";
                }
            } else {
                aCpuTime = anNSCount;
                aCpuTimeValue = "nanoSeconds";
            }
        }

        // A new object replaces the old one rather than being updated, so each object pairs a
        // value with its own unit.
        itsCpuProcessStats = new threadMonitorCPU(aCpuTime, aCpuTimeValue);
    }

    /**
     * Return string info re file size
     * @param theKiloBytes the value to convert
     * @return the converted value...
     */
    private String getDataTransferred(double theKiloBytes) {
        StringBuilder aBuffer = new StringBuilder();

        // The cast applies before the division, so whole numbers are shown and the rest truncated.
        // 1,536.7 kB gives "1 MB", and 3,000,000 kB gives "2 GB".
        if (theKiloBytes < 1024) {
            aBuffer.append(String.format("%,d", (long)theKiloBytes));
            aBuffer.append(" kB");
        } else if (theKiloBytes < 1024 * 1024) {
            aBuffer.append(String.format("%,d", (long)theKiloBytes / 1024));
            aBuffer.append(" MB");
        } else {
            aBuffer.append(String.format("%,d", (long)theKiloBytes / (1024 * 1024)));
            aBuffer.append(" GB");
        }

        return aBuffer.toString();
    }

    /**
     * Generate the default status report...
     * @return the default status report
     */
    public threadMonitorStatusItem getStatusReport() {

        threadMonitorStatusItem aStatus = new threadMonitorStatusItem(itsConfig.Name);

        // Add all of the items from this batcher...
        aStatus.addItem("Description", itsConfig.Description);
        aStatus.addItem("Files processed", itsTotalFilesProcessed);
        aStatus.addItem("Data transferred (from source)", getDataTransferred(itsSourceTotalKiloBytesTransferred));
        aStatus.addItem("Data transferred (to destination)", getDataTransferred(itsDestinationTotalKiloBytesTransferred));

        // Add last active time...
        if (itsLastProcessTime != null) {
            // Shown only after the first successful file.
            aStatus.addItem("Last Active", Util.dateToStr(itsLastProcessTime, Util.FORMAT_DATETIME));
        }

        // Add CPU time usage, if known...
        if (itsCpuProcessStats != null) {
            synchronized (itsCpuProcessStats) {
                // A zero CPU time, as in the initial placeholder or when unsupported, is left out
                // rather than shown.
                if (itsCpuProcessStats.getCPUTime() > 0) {
                    aStatus.addItem("CPU time", Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
                }
            }
        }

        aStatus.addItem("Delivery", itsDelivery);
        // Add current thread status...
        aStatus.addItem("Status", getIsActive()?"ACTIVE":"INACTIVE");

        return aStatus;
    }

    /**
     * @return the configured polling interval
     */
    private int getPollingInterval() {
        return itsPollingInterval;
    }

    /**
     * @return the crontab settings
     */
    public String getCronJobSchedule() {
        return itsCronJobSchedule;
    }

    /**
     * @return the configured fail wait interval
     */
    public int getFailWaitInterval() {
        return itsFailWaitInterval;
    }

    /**
     * @return the configured interval to pause between different directory processing
     */
    private int getPauseInterval() {
        return itsPauseInterval;
    }

    /**
     * @return the trotle speed
     */
    private int getTrottleBytesPerSecond() {
        return itsTrottleBytesPerSecond;
    }

    /**
     * @return if set, the limit of files to process before polling again...
     */
    private int getProcessLimitFiles() {
        return itsProcessLimitFiles;
    }

    /**
     * @return the configured interval order of files to process
     */
    private String getProcessOrder() {
        return itsProcessOrder;
    }

    /**
     * @return the directory recurse setting
     */
    protected boolean getDirectoryRecurse() {
        return itsDirectoryRecurse;
    }

    /**
     * @return the holding directory...
     */
    protected String getHoldingDir() {
        return itsHoldingDir;
    }

    /**
     * @return the checkFileIntegrity setting
     */
    protected boolean getCheckFileIntegrity() {
        return itsCheckFileIntegrity;
    }

    /**
     * Get the destination directory for the supplied sub directory, if applicable
     * @param theSubDir the sub-directory
     * @return the destination directory
     * @throws ApplicationException if errors generating directory list
     */
    protected List<String> getDestinationDir(String theSubDir)
        throws ApplicationException {

        List<String> aList = new ArrayList<String>();

        String[] aDirList = Util.getColumns(itsDestinationDir, ',');
        for (String aDir : aDirList) {
            String aRet = aDir;
            // A separator is added only when the folder does not already end in one, so "/out" or
            // "/out/" with sub "x" both give "/out/x". Every destination entry is handled this
            // way, in order.
            if (!Util.isBlank(theSubDir)) {
                if (aDir.endsWith(Character.toString(itsDestinationSeparator))) {
                    aRet = aDir + theSubDir;
                } else {
                    aRet = aDir + itsDestinationSeparator + theSubDir;
                }
            }
            aList.add(aRet);
        }

        return aList;
    }

    /**
     * Get the source directory for the supplied sub directory, if applicable
     * @param theSubDir the sub-directory
     * @return the source directory
     */
    protected String getSourceDir(String theSubDir) {

        // A blank sub-folder returns the configured folder unchanged. Otherwise it is joined as in
        // getDestinationDir, so "/in" with "x" gives "/in/x".
        if (Util.isBlank(theSubDir)) {
            return itsSourceDir;
        } else {
            if (itsSourceDir.endsWith(Character.toString(itsSourceSeparator))) {
                return itsSourceDir + theSubDir;
            } else {
                return itsSourceDir + itsSourceSeparator + theSubDir;
            }
        }
    }

    /**
     * Return true when the batch control is ready for processing...
     * @return true when the batch control is ready for processing
     */
    public boolean getIsReady() {
        return itsIsReady && (itsIsRunning || itsHasPollThread);
    }

    /**
     * When called, will stop polling and close up the thread...
     */
    public void stop() {
        itsIsRunning = false;
    }

    /** @return whether the current thread is currently active... */
    public boolean getIsActive() {
        return itsIsActive;
    }

    /**
     * Sets whether the thread is currently active...
     * @param theIsActive true if the thread should be set as active
     */
    public void setIsActive(boolean theIsActive) {

        itsIsActive = theIsActive;
    }

    /**
     * @return the configured data translator
     */
    public List<pdrFileTranslationInt> getFileTranslator() {
        return itsFileTranslator;
    }

    /**
     * Gets a copy of the source file
     * @param theDataSrc handle for the source data
     * @param theRemoteDir the source data directory
     * @param theSourceFile the source file to transform
     * @return the downloaded file, if downloaded
     * @throws ApplicationException if errors processing the file
     */
    private FtpFileInfo getSourceFile(pdrConnectionInt theDataSrc,
                                      String theRemoteDir,
                                      FtpFileInfo theSourceFile)
        throws ApplicationException {

        pdrBatcherHandlerDownloadFile aHandler = new pdrBatcherHandlerDownloadFile(getHoldingDir(), itsCheckFileIntegrity);

        return aHandler.getSourceFile(theDataSrc,
                                      theRemoteDir,
                                      theSourceFile,
                                      itsFileTranslator,
                                      itsId);
    }

    /**
     * Transforms the source file into a destination format
     * @param theSourceFile the source file to transform
     * @return the list of transformed files
     * @throws ApplicationException if errors processing the file
     */
    private List<FtpFileInfo> transformSourceFile(FtpFileInfo theSourceFile)
        throws ApplicationException {

        pdrBatcherHandlerDownloadFile aHandler = new pdrBatcherHandlerDownloadFile(getHoldingDir(), itsCheckFileIntegrity);

        return aHandler.transformSourceFile(theSourceFile,
                                            itsFileTranslator,
                                            itsId);
    }

    /**
     * Poll the data source for a list of files to process, returning them as a Map...
     * @param theDataSrc handle for the source data
     * @param theRemoteDir the source data directory
     * @return a list of files to process...
     * @throws Exception if errors processing the file
     */
    private Map<String, FtpFileInfo> pollSourceMap(pdrConnectionInt theDataSrc,
                                                   String theRemoteDir)
        throws Exception {

        Map<String, FtpFileInfo> aFilteredList = new HashMap<String, FtpFileInfo>();

        // Optimisation to handle a single filter and no recursion. In this case, we send the mask
        // to the data source connection (e.g.  FTP) to optimise the returned list. The name format
        // must be supported by the data source...
        String aFileMask = null;
        // The mask is handed to the source listing only when there is no recursion, no exclude
        // mask and exactly one include mask. Several masks cannot be sent as one, and recursion
        // needs the directory entries. The client-side mask check below still runs on every file.
        if (!itsDirectoryRecurse) {
            boolean aIsMaskEmpty = false;
            if (itsExcludeFileMask != null) {
                aIsMaskEmpty = (itsExcludeFileMask.length == 0);
            } else {
                aIsMaskEmpty = true;
            }

            boolean aIncludeMaskSet = false;
            if (itsIncludeFileMask != null) {
                aIncludeMaskSet = (itsIncludeFileMask.length == 1);
            }

            if (aIsMaskEmpty && aIncludeMaskSet) {
                aFileMask = itsIncludeFileMask[0];
            }
        }

        // LIST DIRECTORY START
        Map<String, FtpFileInfo> anAllFiles = theDataSrc.listFiles(theRemoteDir, aFileMask);

        if (anAllFiles != null) {
            // Entries are keyed by file name in a HashMap, so a repeated name keeps only the last
            // entry seen.
            for (FtpFileInfo aFile : anAllFiles.values()) {
                // Directories bypass the masks and the size limit. They are kept only when
                // recursing and are otherwise dropped.
                if (aFile.isDirectory()) {
                    if (itsDirectoryRecurse) {
                        aFilteredList.put(aFile.getFilename(), aFile);
                    }
                    continue;
                }

                // copy the filename which matches the filemask, and meets the file size requirements...
                if (Util.checkFileMask(aFile.getFilename(),
                                       itsIncludeFileMask,
                                       itsExcludeFileMask)) {
                    // Ensure the file is below the maximum filesize...
                    if (itsMaxFileSizeKB < 0) {
                        aFilteredList.put(aFile.getFilename(), aFile);
                    } else {
                        // A negative limit disables the check. Otherwise a limit in kB is compared
                        // with a size in bytes, so 500 kB allows up to 512,000 bytes and 0 allows
                        // only empty files.
                        if (aFile.getSize() <= (itsMaxFileSizeKB * 1024)) {
                            aFilteredList.put(aFile.getFilename(), aFile);
                        } else {
                            Util_Logger.debug(logger,"Skipping file "+aFile.getFilename()+", size = "+aFile.getSize()+" bytes, maximum size = "+itsMaxFileSizeKB+" kB");
                        }
                    }
                }
            }
        }

        return aFilteredList;
    }

    /**
     * Poll the data source for a list of files to process...
     * @param theDataSrc handle for the source data
     * @param theRemoteDir the source data directory
     * @return a list of files to process...
     * @throws Exception if errors processing the file
     */
    protected List<FtpFileInfo> pollSource(pdrConnectionInt theDataSrc,
                                           String theRemoteDir)
        throws Exception {

        Map<String,FtpFileInfo> anAllFiles = pollSourceMap(theDataSrc, theRemoteDir);

        // Generate the sorted file list...
        ArrayList<FtpFileInfo> aFileList = new ArrayList<FtpFileInfo>(anAllFiles.values());

        FtpFileComparatorInt aCompare = FtpFileComparatorManager.getComparator(getProcessOrder());

        // Timestamp-based orders sort only when the source reports exact file times. Otherwise a
        // warning is logged and the list stays in HashMap order, which is unspecified.
        if (aCompare.requiresTimestamp()) {
            // As required, only sort those items where time stamp is an exact value...
            if (theDataSrc.supportsFileTimestamps()) {
                Collections.sort(aFileList,
                                 aCompare);
            } else {
                Util_Logger.warning(logger,"Sort order of "+getProcessOrder()+" not supported in source "+theDataSrc.getDataSourceId());
            }
        } else {
            Collections.sort(aFileList,
                             aCompare);
        }
        return aFileList;
    }

    /**
     * Calls the optional <code>pdrFileEventInt</code> handlers if present
     * @param theSourceFile the source file to process
     */
    protected void fileProcessSuccess(FtpFileInfo theSourceFile) {

        // Optionally exit and signal that this thread is now busy...
        if (itsActivityMonitor) {
            // Marks this source as busy in the parent only when activity monitoring is on.
            itsParent.updateLastBusyTime(getDataSourceId());
        }

        itsLastProcessTime = new Date();

        if (itsFileEventHandler != null) {
            // Handler errors are logged and swallowed, because the file has already been delivered
            // and must not look unprocessed.
            try {
                itsFileEventHandler.fileProcess(theSourceFile.getFilename());
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger,
                                         "Error calling batcher event handler: " + e.getMessage(),
                                         e);
            }
        }
    }

    /**
     * Calls the optional <code>pdrFileEventInt</code> handlers if present
     * @param theSourceFile the source file to process
     * @param theTargetDir the destination directory
     */
    private void fileProcessTargetSuccess(String theSourceFile, String theTargetDir) {
        if (itsFileEventHandler != null) {
            // Called once per destination that succeeded, with the source file name, not the
            // transformed names.
            try {
                itsFileEventHandler.fileProcessToTarget(theSourceFile, theTargetDir);
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger,
                                         "Error calling batcher targetted event handler: " + e.getMessage(),
                                         e);
            }
        }
    }

    /**
     * Process each nested directory
     * @param theDataSrc datasource to use to list files
     * @param theRemoteDir the remote directory to list
     * @param theSourceFile the source directory details
     * @throws ApplicationException for errors processing the file source
     */
    private void processSingleDirectory(pdrConnectionInt theDataSrc,
                                        String theRemoteDir,
                                        FtpFileInfo theSourceFile,
                                        List<String> theDestDirList) throws ApplicationException {

        // Optionally process the directory recursively (creating destination folder as required)..
        if (theSourceFile.isDirectory()) {
            // We only process the directory if recurse is turned on...
            if (getDirectoryRecurse()) {
                List<String> aDestDirs = new ArrayList<String>();
                // Nested paths are joined with '/'. The subfolder name is added to each
                // destination only when itsSubDirListDest is set; otherwise nested files land in
                // the same destination folders as their parent's files.
                String aRecurseSrc = theRemoteDir + "/" + theSourceFile.getFilename();
                for (String aDestDir : theDestDirList) {
                    if (itsSubDirListDest) {
                        aDestDir = aDestDir + "/" + theSourceFile.getFilename();
                    }
                    aDestDirs.add(aDestDir);
                }
                // Recursion reuses the caller's source connection, so nested folders are processed
                // depth first within the same pass.
                pollAndProcessDirectory(aRecurseSrc, aDestDirs, theDataSrc);
            }
        }
    }

    /**
     * Process a single individual file on the remote system
     * @param theSourceFile the file to process
     * @param theDataDest the destination data source
     * @param theRemoteDir the remote directory to list
     * @param theDestFileLists the destination file listings
     * @param theDestDirs the destination directories to process
     * @throws ApplicationException in case of any errors
     */
    private void processSingleFile(pdrConnectionInt theDataSrc,
                                   String theRemoteDir,
                                   FtpFileInfo theSourceFile,
                                   pdrConnectionInt theDataDest,
                                   List<String> theDestDirs,
                                   List<Map<String, FtpFileInfo>> theDestFileLists) throws ApplicationException {

        pdrLockManager aLockManager = pdrLockManager.getInstance();

        try {
            // The lock manager keys tasks by file name across handler threads. If the name is
            // already claimed, the file is skipped for this pass with no pause, and the finally
            // block removes the task again.
            if (aLockManager.addTask(theSourceFile.getName(), Thread.currentThread())) {
                pdrFileLockInt aSrceFileLock = null;
                try {
                    // Incremental check as we don't want to process if the file is deleted in the
                    // polling phase...
                    // LIST DIRECTORY END
                    if (theDataSrc.exists(theSourceFile)) {

                        // Check that the file can be locked...
                        aSrceFileLock = theDataSrc.lockFile(theSourceFile);

                        // Processing starts only under a valid lock. Otherwise the file is left
                        // for a later poll.
                        if (aSrceFileLock.isValid()) {
                            // START PROCESS FILE
                            Date aStartTime = new Date();
                            boolean aTransferRequired = false;
                            FtpFileInfo anActualSrceFile = null;
                            List<FtpFileInfo> aTransformList = null;

                            // One download and one transformation serve every destination.
                            // anActualSrceFile and aTransformList are filled at the first
                            // destination that passes processFileCheck and reused for the rest, so
                            // theDestDirs and theDestFileLists must share the same index order.
                            for (int aDestDirCtr=0;aDestDirCtr < theDestDirs.size();aDestDirCtr++) {
                                String aDestDir = theDestDirs.get(aDestDirCtr);
                                Map<String, FtpFileInfo> aCompareList = null;
                                if (requiresDestinationDirectoryListing()) {
                                    aCompareList = theDestFileLists.get(aDestDirCtr);
                                }

                                // If any of the destinations require processing, we should download/transform...
                                boolean aFileToProcess = processFileCheck(theSourceFile,
                                                                          aCompareList);
                                if (aFileToProcess) {
                                    if (downloadSourceFile()) {
                                        // We download the file as required...
                                        if (anActualSrceFile == null) {
                                            anActualSrceFile = getSourceFile(theDataSrc,
                                                                             theRemoteDir,
                                                                             theSourceFile);
                                        }
                                    } else {
                                        // use the source file...
                                        anActualSrceFile = theSourceFile;
                                    }

                                    // Actual file as downloaded or source file as provided...
                                    if (anActualSrceFile != null) {
                                        // aLastCall is true only at the final destination index,
                                        // whether or not earlier destinations were skipped by
                                        // processFileCheck.
                                        boolean aLastCall = (aDestDirCtr == (theDestDirs.size() - 1));
                                        if (aTransformList == null) {
                                            // Next we transform the file as required...
                                            aTransformList = transformSourceFile(anActualSrceFile);
                                        }

                                        // Now transfer all transformed files to this destination...
                                        boolean aTransferSuccess = false;
                                        if (aTransformList != null) {
                                            aTransferSuccess = true;
                                            for (FtpFileInfo aTransformedFile : aTransformList) {
                                                // The && short-circuits, so once one transformed
                                                // file fails, the remaining ones are not sent to
                                                // this destination and it counts as failed. An empty
                                                // transform list counts as success.
                                                aTransferSuccess = (aTransferSuccess
                                                                 && processSingleFileAction(aTransformedFile,
                                                                                            theDataDest,
                                                                                            theDestDirs.get(aDestDirCtr),
                                                                                            aCompareList,
                                                                                            aLastCall));
                                            }
                                        }
                                        if (aTransferSuccess) {
                                            // One successful destination is enough for the source
                                            // to be counted, archived or deleted and reported,
                                            // even if other destinations failed.
                                            aTransferRequired = true;
                                            fileProcessTargetSuccess(anActualSrceFile.getFilename(), theDestDirs.get(aDestDirCtr));
                                        }
                                    }
                                }
                            }
                            // Remove any downloaded file from local storage..
                            FileUtilities.deleteFile(getHoldingDir() + "/" + theSourceFile.getFilename());

                            // If files downloaded, export data received...
                            if (aTransferRequired) {
                                itsTotalFilesProcessed++;
                                // Sizes are bytes turned into kilobytes for the totals, so a 3,072
                                // byte file adds 3.0. The destination total uses anActualSrceFile.
                                // That is the downloaded copy when downloading, otherwise the
                                // listed source entry itself.
                                double aSrceSize = (double)theSourceFile.getSize() / 1024;
                                itsSourceTotalKiloBytesTransferred += aSrceSize;
                                double aDestinationSize = (double)anActualSrceFile.getSize() / 1024;
                                itsDestinationTotalKiloBytesTransferred += aDestinationSize;

                                // archive the file...
                                if (!Util.isBlank(itsSourceArchiveDir)) {
                                    try {
                                        String anArchiveDir = itsSourceArchiveDir;
                                        // If in recurse mode, calculate current archive dir based on source & dest..
                                        if (theRemoteDir.length() > itsSourceDir.length()) {
                                            int aSrceDirLen = itsSourceDir.length();
                                            String aPartial = theRemoteDir.substring(aSrceDirLen);
                                            anArchiveDir = anArchiveDir + aPartial;
                                        }
                                        // Create the archive directory if not present and either
                                        // we create destination directory as required or not recursing,
                                        // create the destination structure as required...
                                        if (itsDirectoryRecurse) {
                                            // Only in recurse mode is the archive folder made
                                            // here. Without recursion, the configured archive
                                            // folder is not created by this code.
                                            theDataSrc.makeDir(anArchiveDir);
                                        }

                                        // Check if file already exists in source archive - if so, remove before rename...
                                        if (theDataSrc.exists(anArchiveDir,theSourceFile.getFilename()))  {
                                            theDataSrc.deleteFile(anArchiveDir,theSourceFile.getFilename());
                                        }
                                        theDataSrc.renameFile(theRemoteDir, theSourceFile.getFilename(), anArchiveDir, theSourceFile.getFilename());
                                    } catch (FtpException e) {
                                        // Catch and warning generated in the case of multiple processes attempting to acces one file...
                                        if (e.getReplyCode() == 550) {
                                            Util_Logger.debug(logger, "Detected FTP get file contention error: "+e.getReplyCode()+", "+e.getMessage() + " in thread " + getId());
                                        } else {
                                            Util_Logger.warning(logger, "Detected problem with archive of " + theSourceFile.getFilename() + " in thread ID " + getId() + ": " + e.getMessage(), e);
                                        }
                                    } catch (Exception e) {
                                        Util_Logger.warning(logger, "Detected problem with archive of " + theSourceFile.getFilename() + " in thread ID " + getId() + ": " + e.getMessage(), e);
                                    }
                                } else if (removeSourceFileAfterProcessing()) {
                                    if (theDataSrc.logOperations()) {
                                        Util_Logger.info(logger, "Now deleting " + theSourceFile.getFilename() + " in thread " + getId());
                                    }
                                    try {
                                        theDataSrc.deleteFile(theRemoteDir, theSourceFile.getFilename());
                                    } catch (FtpException e) {
                                        // Catch and warning generated in the case of multiple processes attempting to acces one file...
                                        if (e.getReplyCode() == 550)  {
                                            Util_Logger.debug(logger, "Detected FTP get file contention error: "+e.getReplyCode()+", "+e.getMessage() + " in thread " + getId());
                                        } else {
                                            Util_Logger.warning(logger, "Detected problem with delete of " + theSourceFile.getFilename() + " in thread ID " + getId() + ": " + e.getMessage(), e);
                                        }
                                    } catch (Exception e) {
                                        Util_Logger.warning(logger, "Detected problem with delete of " + theSourceFile.getFilename() + " in thread ID " + getId() + ": " + e.getMessage(), e);
                                    }
                                }

                                Util_Logger.info(logger, "Completed processing of " + theSourceFile.getFilename() + " [" + theSourceFile.getSize() + " bytes] in thread " + getId());
                                fileProcessSuccess(theSourceFile);

                                // Now handle the statistics log, if enabled...
                                pdrPerformanceRec aPerformanceRec = new pdrPerformanceRec();
                                aPerformanceRec.setDataSource(getDataSourceId());
                                aPerformanceRec.setThreadId(Integer.toString(getId()));
                                aPerformanceRec.setStartDate(aStartTime);
                                aPerformanceRec.setEndDate(new Date());
                                if (!Util.isBlank(theSourceFile.getExtension())) {
                                    // Strip extension (e.g. .zip) and set
                                    String aFilename = theSourceFile.getFilename().substring(0,theSourceFile.getFilename().length()-(theSourceFile.getExtension().length()+1));
                                    aPerformanceRec.setFilename(aFilename);
                                    aPerformanceRec.setFileExtension(theSourceFile.getExtension());
                                } else {
                                    aPerformanceRec.setFilename(theSourceFile.getFilename());
                                }
                                // Use the first section after the datestamp...
                                String[] aFormatFields = aPerformanceRec.getFilename().split("_");
                                if (aFormatFields.length > 1) {
                                    StringBuilder aFileIdVal = new StringBuilder();
                                    for (int i=1;i < aFormatFields.length;i++) {
                                        // stop processing non alpha fields...
                                        if (Util.isInteger(aFormatFields[i])) {
                                            break;
                                        }
                                        if (aFileIdVal.length() > 0) {
                                            aFileIdVal.append("_");
                                        }
                                        aFileIdVal.append(aFormatFields[i]);
                                    }
                                    if (aFileIdVal.length() > 0) {
                                        aPerformanceRec.setFileId(aFileIdVal.toString());
                                    }
                                }
                                // A local source connection means files are pushed out, so the job
                                // is recorded as an upload. Any other source is recorded as a
                                // download.
                                if (theDataSrc instanceof pdrConnectionLocal) {
                                    aPerformanceRec.setJobType("UPLOAD");
                                } else {
                                    aPerformanceRec.setJobType("DOWNLOAD");
                                }
                                aPerformanceRec.setJobSize(theSourceFile.getSize());
                                aPerformanceRec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
                                // As time stamp extracted from FTP LIST requires current system date, do not record...
                                if (theSourceFile.getModifiedDateExact()) {
                                    aPerformanceRec.setContentCreationDate(theSourceFile.getModifiedDate());
                                }
                                pdrMonitorManager.getInstance().addRecord(aPerformanceRec);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Release the file lock as required...
                    theDataSrc.releaseFileLock(aSrceFileLock);
                    aLockManager.deleteTask(theSourceFile.getName());

                    Util_Logger.error(logger, "Detected error processing file " + theSourceFile.getFilename() + " in thread ID " + getId(), e);
                } finally {
                    // Release the file lock as required...
                    theDataSrc.releaseFileLock(aSrceFileLock);
                    aLockManager.deleteTask(theSourceFile.getName());
                }
                // If enabled, pause thread before the next loop...
                try {
                    // The pause follows every file this thread claimed, whether it succeeded or
                    // not. An interrupt only cuts it short.
                    Thread.sleep(getPauseInterval());
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Detected problem consuming files from " + theRemoteDir + " in thread ID " + getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Write out the listing file to the configured destination folder
     * @param theDataDest the destination handle
     * @param theDestDirs the destination folders
     * @throws Exception For any transfer errors
     */
    private void writeDirectoryListingFile(pdrConnectionInt theDataDest,
                                           List<String> theDestDirs) throws Exception {

        // If enabled, write out the destination directory listing to a file...
        if (!Util.isBlank(itsDestinationDirListingFile)) {

            for (String anOutDestDir : theDestDirs) {
                // Now write out the destination listing to the supplied file...
                Map<String, FtpFileInfo> aList = theDataDest.listFiles(anOutDestDir, null);

                // The listing is built in a per-thread folder under the holding folder, so
                // handlers sharing a holding folder do not overwrite each other's file.
                File aDirList = new File(getHoldingDir() + "/" + getId() + "/");
                aDirList.mkdirs();

                FileWriter aWriter = null;
                PrintWriter aPrinter = null;
                try {
                    File aListFile = new File(aDirList, itsDestinationDirListingFile);
                    FileUtilities.deleteFile(aListFile);

                    // Write to a file in the default character set.
                    aWriter = new FileWriter(aListFile);
                    aPrinter = new PrintWriter(aWriter);

                    if (itsDestinationDirListingFile.toLowerCase().endsWith(".xml")) {
                        // The pattern writes a numeric zone offset such as +1000, so the times can
                        // be compared across zones.
                        SimpleDateFormat aFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        aPrinter.print("<FILES modified='");
                        aPrinter.print(aFormatter.format(new Date()));
                        aPrinter.println("'>");
                        for (FtpFileInfo aRemoteFileInfo : aList.values()) {
                            // Only files are listed; directories are left out in both formats.
                            if (!aRemoteFileInfo.isDirectory()) {
                                aPrinter.print("<FILE name='");
                                aPrinter.print(aRemoteFileInfo.getFilename());
                                aPrinter.print("' modified='");
                                aPrinter.print(aFormatter.format(aRemoteFileInfo.getModifiedDate()));
                                aPrinter.println("'/>");
                            }
                        }
                        aPrinter.println("</FILES>");
                    } else {
                        for (FtpFileInfo aRemoteFileInfo : aList.values()) {
                            if (!aRemoteFileInfo.isDirectory()) {
                                aPrinter.println(aRemoteFileInfo.getFilename());
                            }
                        }
                    }
                    // The writers are closed and nulled before the upload, so the whole file is on
                    // disk and the finally block does not close them a second time.
                    aPrinter.flush();
                    aWriter.flush();
                    aPrinter.close();
                    aPrinter = null;
                    aWriter.close();
                    aWriter = null;

                    // Copy the file listing to teh destination folder...
                    theDataDest.putFile(aListFile.getParent(),
                                        aListFile.getName(),
                                        anOutDestDir,
                                        null,
                                        true);
                } catch (Exception e) {
                    // A failure for one destination is logged, and the loop moves on to the next.
                    Util_Logger.errorNoRaise(logger, "Detected problem wirting directory listing file for " + anOutDestDir + " in thread ID " + getId() + ": " + e.getMessage(), e);
                } finally {
                    try {
                        if (aPrinter != null) {
                            aPrinter.close();
                        }
                    } catch (Exception e) {}
                    try {
                        if (aWriter != null) {
                            aWriter.close();
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }
    /**
     * Poll the specified directory and process remaining files...
     * @param theSourceDir the source directory to poll
     * @param theDestDirs the destination directories to process
     * @param theDataSrc active source connection
     * @throws ApplicationException if unexpected errors processing remaining files
     */
    private void pollAndProcessDirectory(String theSourceDir,
                                         List<String> theDestDirs,
                                         pdrConnectionInt theDataSrc) throws ApplicationException {
        try {
            Util_Logger.debug(logger, "Commencing poll cycle in thread " + getId());
            startPollCycleDirectory(theSourceDir);
            boolean aMoreFiles = true;

            // Handle source files until all are processed, or the process limit files is exceeded...
            while (aMoreFiles && getIsRunning()) {
                aMoreFiles = false;
                // LIST DIRECTORY START
                List<FtpFileInfo> aSourceList = pollSource(theDataSrc, theSourceDir);

                // *** DIRECTOR LISTING ***

                if (aSourceList != null) {
                    Util_Logger.debug(logger, "Processing directory listing in thread " + getId());
                    // With a positive process limit, only the first entries of the sorted list are
                    // handled in this pass: 120 files and a limit of 50 handle the first 50. A
                    // limit of zero or less handles them all.
                    int aRecsToProcess = aSourceList.size();
                    if (aSourceList.size() > 0) {
                        if (logDirectoryEntry()) {
                            logStart(theSourceDir, theDestDirs);
                        }

                        // If processing limit set, ensure we don't process too many files concurrently...
                        if (getProcessLimitFiles() > 0) {
                            if (aRecsToProcess > getProcessLimitFiles()) {
                                aRecsToProcess = getProcessLimitFiles();
                                aMoreFiles = true;
                            }
                        }

                        // Process the actual files
                        if (aRecsToProcess > 0) {
                            pdrConnectionInt aDataDest = null;
                            try {

                                // Process each file in the list...
                                Util_Logger.debug(logger, "Waiting for data source connection from pool in thread " + getId());
                                // One destination connection is borrowed per pass over this
                                // directory and returned in the finally block, even after an
                                // error.
                                aDataDest = getDestinationConnection();
                                Util_Logger.debug(logger, "Got data connection from pool in thread " + getId());

                                // MAKE DIRECTORY START
                                theDataSrc.changeDir(theSourceDir);

                                List<String> aDestDirs = new ArrayList<String>();
                                if (theDestDirs != null) {
                                    for (String aDestDir : theDestDirs) {
                                        boolean aDestDirSet = false;
                                        try {
                                            // Changing into each destination proves it exists.
                                            // With DirectoryCreate a missing folder is made;
                                            // otherwise it is dropped from this pass. Only folders
                                            // that could be entered are passed on, so one missing
                                            // destination does not stop delivery to the others.
                                            aDataDest.changeDir(aDestDir);
                                            aDestDirSet = true;
                                        } catch (Exception x) {
                                            if (itsDirectoryCreate) {
                                                try {
                                                    aDataDest.makeDir(aDestDir);
                                                    aDataDest.changeDir(aDestDir);
                                                    aDestDirSet = true;
                                                } catch (Exception y) {
                                                    // catch and wrap the original message...
                                                    Util_Logger.warning(logger, "Error creating destination directory: " + y.getMessage(), y);
                                                }
                                            } else {
                                                if (itsDirectoryRecurse) {
                                                    Util_Logger.warning(logger, "Skipping processing of directory " + theDestDirs + " as not present in destination");
                                                } else {
                                                    Util_Logger.error(logger, "Error destination directory " + theDestDirs + " does not exist: " + x.getMessage(), x);
                                                }
                                            }
                                        }
                                        // Only add the directory if it actually exists...
                                        if (aDestDirSet) {
                                            aDestDirs.add(aDestDir);
                                        }
                                    }
                                    // MAKE DIRECTORY END
                                }

                                // We only need to process the files if there exists 1 or more output directories..
                                if (aDestDirs.size() > 0) {
                                    // As required, poll all of the destinations for file listings.. only do this
                                    // once per thread...
                                    List<Map<String, FtpFileInfo>> aDestFiles = new ArrayList<Map<String, FtpFileInfo>>();
                                    // Destination listings are read once, before any file is sent,
                                    // and stored at the same index as aDestDirs. Files written
                                    // during this pass do not appear in them.
                                    if (requiresDestinationDirectoryListing()) {
                                        for (String anOutDestDir : aDestDirs) {
                                            aDestFiles.add(aDataDest.listFiles(anOutDestDir, null));
                                        }
                                    }

                                    // Now we process each record...
                                    for (int i=0;((i < aRecsToProcess)&&(getIsRunning()));i++) {
                                        FtpFileInfo aSourceFile = aSourceList.get(i);

                                        if (aSourceFile.isDirectory()) {
                                            processSingleDirectory(theDataSrc,
                                                                   theSourceDir,
                                                                   aSourceFile,
                                                                   aDestDirs);
                                        } else {
                                            processSingleFile(theDataSrc,
                                                              theSourceDir,
                                                              aSourceFile,
                                                              aDataDest,
                                                              aDestDirs,
                                                              aDestFiles);
                                        }
                                    }

                                    try {
                                        // The listing file is written after every file of this
                                        // pass. Its failure is logged and does not fail the pass.
                                        writeDirectoryListingFile(aDataDest, aDestDirs);
                                    } catch (Exception e) {
                                        Util_Logger.errorNoRaise(logger,"Detected problem writing directory listing file in thread ID " + getId() + ": " + e.getMessage(), e);
                                    }
                                }
                            } catch (Exception x) {
                                // may have an invalid connection..
                                try {
                                    aDataDest.disconnect();
                                } catch (Exception y) { }

                                Util_Logger.error(logger, "Detected problem processing files from " + theSourceDir + " in thread ID " + getId() + ": " + x.getMessage(), x);
                            } finally {
                                // Return the data connection to the pool; assume the connection is still valid.
                                freeDestinationConnection(aDataDest);
                            }
                        }
                    }
                } else {
                    // A null listing is treated as a network fault, and the directory is skipped
                    // for this pass.
                    Util_Logger.error(logger, "Detected network problem accessing " + theSourceDir + " in thread ID " + getId(), null);
                }
            }

            // If limit reached, we continue to poll and process files...
            if (aMoreFiles) {
                Util_Logger.info(logger, "Reached file process limit of " + getProcessLimitFiles() + " files in thread " + getId() + ", repolling source directory");
            } else {
                Util_Logger.debug(logger, "Successfully completed file process in thread ID " + getId());
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Detected problem processing files from " + theSourceDir + " in thread ID " + getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the data source for this manager
     */
    protected String getDataSourceId() {
        return itsDataSourceId;
    }

    /**
     * @return the active datasource for the source location...
     */
    protected pdrConnectionInt getSourceConnection() {

        pdrConnectionInt aDataSrc = itsDataSource.getConnection(itsDataSourceId);

        // Throttle and buffer size are applied only when positive; zero leaves the connection's
        // own setting.
        if (getTrottleBytesPerSecond() > 0) {
            aDataSrc.setBandwidthThrottle(getTrottleBytesPerSecond());
        }

        if (itsTransferBufferSize > 0) {
            aDataSrc.setTransferBufferSize(itsTransferBufferSize);
        }

        return aDataSrc;
    }

    /**
     * Return the active data connection
     * @param theDataSrc the source connection to release for integrety
     */
    protected void freeSourceConnection(pdrConnectionInt theDataSrc) {
        itsDataSource.freeConnection(theDataSrc);
    }

    /**
     * @return the active datasource for the destination location...
     */
    protected pdrConnectionInt getDestinationConnection() {
        pdrConnectionInt aDataDest = itsDataDestination.getConnection(itsDataDestinationId);

        if (getTrottleBytesPerSecond() > 0) {
            aDataDest.setBandwidthThrottle(getTrottleBytesPerSecond());
        }

        if (itsTransferBufferSize > 0) {
            aDataDest.setTransferBufferSize(itsTransferBufferSize);
        }

        return aDataDest;
    }

    /**
     * Return the active destination data connection
     * @param theDataDest the destination connection to release for integrity
     */
    protected void freeDestinationConnection(pdrConnectionInt theDataDest) {

        itsDataDestination.freeConnection(theDataDest);
    }

    /**
     * Poll the specified directory and process remaining files...
     * @param theSubDir the sub-directory to poll and process
     * @throws ApplicationException if unexpected errors processing remaining files
     */
    private void pollAndProcessDirectory(String theSubDir)
        throws ApplicationException {

        pdrConnectionInt aDataSrc = null;

        try {
            // Process each file in the list...
            aDataSrc = getSourceConnection();

            // If enabled, map the sub directory to destination...
            if (itsSubDirListDest) {
                // With itsSubDirListDest the sub-folder is appended to each destination as well.
                // Otherwise every sub-folder delivers into the same destination roots.
                pollAndProcessDirectory(getSourceDir(theSubDir), getDestinationDir(theSubDir), aDataSrc);
            } else {
                pollAndProcessDirectory(getSourceDir(theSubDir), getDestinationDir(null), aDataSrc);
            }
        } catch (Exception x) {
            // may have an invalid connection..
            try {
                aDataSrc.disconnect();
            } catch (Exception y) { }

            Util_Logger.error(logger,
                              "Detected problem processing files from " + getSourceDir(theSubDir) + " in thread ID " + getId() + ": " + x.getMessage(),
                              x);
        } finally {
            // One source connection is borrowed per listed sub-folder and handed back in the
            // finally block, also after a failure.
            freeSourceConnection(aDataSrc);
        }
    }

    /**
     * Called once during each poll process.
     */
    public void executeCycle() throws ApplicationException {

        // While inactive the whole cycle is skipped, but run() still waits a full polling interval
        // before checking again.
        try {
            // Only poll while the thread is flagged as active...
            if (itsIsActive) {
                // The cycle start and end lines are logged only when per-directory logging is off,
                // so each cycle is logged once either way.
                if (!logDirectoryEntry()) {
                    Util_Logger.info(logger, "Commencing poll cycle of " + getSourceDir(null) + " in thread " + getId());
                }
                startPollCycle();

                if (itsSubDirList == null) {
                    pollAndProcessDirectory(null);
                } else {
                    for (int i=0;i < itsSubDirList.length;i++) {
                        String aSubDir = itsSubDirList[i];

                        // A blank entry in the sub-folder list polls the source folder itself.
                        if (Util.isBlank(aSubDir)) {
                            pollAndProcessDirectory(null);
                        } else {
                            pollAndProcessDirectory(aSubDir);
                        }
                    }
                }

                completePollCycle();
                if (!logDirectoryEntry()) {
                    Util_Logger.info(logger, "Completed poll cycle of " + getSourceDir(null) + " in thread " + getId());
                }
                // Update process statistics - do this at the end of each directory to ensure accuracy of metrics...
                updateProcessStats();
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Detected file download error: " + e.getMessage(), e);
        }
    }

    /**
     * Handles the main thread executionn thread
     *
     */
    public void run() {
        itsHasPollThread = true;

        Util_Logger.info(logger, "Initiated thread " + getId() + " from source directory: " + itsSourceDir +
                         " via " + itsDataSource.getName() + " to destination diectory: " + itsDestinationDir + " via " +
                         itsDataDestination.getName());

        // stop() is seen only between cycles or between files. Once it is seen, the sleep is
        // skipped so the thread ends promptly.
        while (getIsRunning()) {
            // Set up the default polling interval, if a failure occurs, reduce the polling overhead...
            int aWaitInterval = getPollingInterval();

            try {
                executeCycle();
            } catch (Exception e) {
                // Clear the LockManager queue so we don't suffer problems when polling next...
                pdrLockManager.getInstance().cleanQueue(Thread.currentThread());

                // Sleep for the error condition...
                aWaitInterval = getFailWaitInterval();
            }

            // If enabled, pause thread before the next loop...
            if (getIsRunning()) {
                try {
                    // An interrupt only shortens the wait; the loop then checks getIsRunning()
                    // again.
                    Thread.sleep(aWaitInterval);
                } catch (Exception e) { }
            }
        }
        Util_Logger.info(logger, "Batcher thread " + getId() +" stopped");
        // Ready turns false only after the loop ends, so getIsReady() going false signals that the
        // thread has finished.
        itsIsReady = false;
    }
}
