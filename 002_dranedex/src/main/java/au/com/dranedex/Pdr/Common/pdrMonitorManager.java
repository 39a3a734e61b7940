package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.ApplicationInt;
import au.com.dranedex.Util.FileComparator;
import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.WebServer;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers log and performance records in memory, writes batches to XML files in the overflow
 * directory, and serves them to the monitor web API until each one is acknowledged.
 */
public class pdrMonitorManager
{
    /**
     * Set up the logging for this component
     */
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorManager.class);
    public static String TYPE_LOGGER = "logger";
    public static String TYPE_PERF = "perf";
    
    /**
     * Performance data that we want to capture
     */
    private volatile List<pdrMonitorRec> itsPerfRecords;
    /**
     * Logger data that we care about for external monitoring
     */
    private volatile List<pdrMonitorRec> itsLogRecords;
    
    //Application details attached to each monitor record
    private String itsAppName;
    private String itsAppVersion;
    private String itsAppInstanceId;
    private String itsHostname;
    private String itsOverflowDir;
    private boolean itsIsEnabled;
    private int itsMaxCacheRecords;
    /**
     * Transaction ids take the form <8 digits>_<6 digits>_<3 digits>_<type>, down to the
     * millisecond.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    private pdrMonitorManager()
    {
        itsPerfRecords = new ArrayList<pdrMonitorRec>();
        itsLogRecords = new ArrayList<pdrMonitorRec>();
        itsIsEnabled = false;
    }

    /**
     * Static holder class that controls access to the singleton instance of this class
     */
    private static class SingletonHolder
    {
        /**
         * Create an instance of the class on first reference
         */ 
        private static pdrMonitorManager instance = new pdrMonitorManager();
    }

    /**
     * Return the singleton instance of the Monitor Manager
     * @return singleton instance of the Monitor Manager
     */ 
    public static pdrMonitorManager getInstance()
    {
        return SingletonHolder.instance;
    }

    public void init(Properties config)
    {
        itsAppInstanceId = Util.getProperty(config, "instance_identifier", "");
        itsOverflowDir = Util.getProperty(config, "performance_overflow_dir", null);
        // Monitoring is on only when performance_overflow_dir is set; otherwise addRecord drops
        // every record and stop writes nothing.
        itsIsEnabled = !Util.isBlank(itsOverflowDir); 
        if (itsIsEnabled)
        {
            // Defaults to 100; a non-numeric value throws NumberFormatException out of init.
            itsMaxCacheRecords = Integer.parseInt(Util.getProperty(config, "performance_cache_max_queue_size", "100"));
            Util_Logger.addListener(new pdrMonitorLogger());
        }
        else
        {
            Util_Logger.warning(logger, "Disabling pdrMonitor as performance_overflow_dir is not defined");
        }
        // The endpoints are registered whether or not monitoring is enabled.
        WebServer.getInstance().addHandler(new WebAPIMonitorPerformance());
        WebServer.getInstance().addHandler(new WebAPIMonitorLogger());
        WebServer.getInstance().addHandler(new WebAPIMonitorReceipt());
    }

    public void setAppDetails(ApplicationInt app)
    {
        // The host name comes from the "hostname" system property and is null if that property is
        // not set.
        itsHostname = System.getProperty("hostname");
        itsAppName = app.getAppName();
        itsAppVersion = app.getAppVersion();
    }
    
    private void updateRec(pdrMonitorRec rec)
    {
        rec.setAppName(itsAppName);
        rec.setAppVersion(itsAppVersion);
        rec.setAppInstanceId(itsAppInstanceId);
        rec.setHostName(itsHostname);
    }
    
    // Records come from every handler thread and, through pdrMonitorLogger, from any thread that logs
    public synchronized void addRecord(pdrMonitorRec rec)
    {
        if (itsIsEnabled)
        {
            // Stamps the record with the application details current at the time it is added.
            updateRec(rec);
            List<pdrMonitorRec> recs = null;
            String recType = null;
            if (rec instanceof pdrLoggerRec)
            {
                recs = itsLogRecords;
                recType = TYPE_LOGGER;
            }
            else if (rec instanceof pdrPerformanceRec)
            {
                recs = itsPerfRecords;
                recType = TYPE_PERF;
            }
            
            if (recs!=null)
            {
                recs.add(rec);
    
                //Check every 2n records or so that we have not gone overboard
                if (recs.size()>2*itsMaxCacheRecords)
                {
                    try
                    {
                        flushList(recType, recs, itsMaxCacheRecords);
                    }
                    catch (Exception x)
                    {
                        Util_Logger.errorNoRaise(logger, "Error flushing " + recType + " data cache: " + x.getMessage(), x);
                    }
                }
            }
        }
    }

    private String persistToFile(pdrMonitorDataSet dataSet, String type)
        throws IOException
    {
        //Generate a transaction Id and a filename that it can be persisted to, this used to track that the recipient has been handed the data
        String transactionId = formatter.format(new Date()) + "_" + type;
        String filename = transactionId+ ".xml";
        dataSet.setTransactionId(transactionId);
        String path = itsOverflowDir + "/" + filename;

        XStream xstream = new XStream(new StaxDriver());
        // NO_REFERENCES writes repeated objects in full instead of as references, so each file can
        // be read on its own.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.processAnnotations(pdrMonitorDataSet.class);
        xstream.processAnnotations(pdrLoggerRec.class);
        xstream.processAnnotations(pdrPerformanceRec.class);
        String xml = xstream.toXML(dataSet);
    
        try (PrintWriter pw = new PrintWriter(path))
        {
            pw.println(xml);
        }
        return xml;
    }

    private String checkOverflow(String type)
        throws IOException
    {
        String xml = null;
        // Without an overflow dir (monitoring disabled) there are no files to serve
        File[] files = itsOverflowDir == null ? null : new File(itsOverflowDir).listFiles(new perfFileFilter(type));
        if (files!=null && files.length>0)
        {
            //Sort by age, use the oldest first
            Arrays.sort(files, FileComparator.getComparator("OLDEST"));
            //Get the data to pass to the retrieving code
            xml = new String(Files.readAllBytes(files[0].toPath()));
        }
        return xml;
    }

    private void stop(String type)
    {
    }
    
    public synchronized void stop()
    {
        if (itsIsEnabled)
        {
            try
            {
                // A limit of -1 means no cap: every cached record goes into a single file.
                flushList(TYPE_LOGGER, itsLogRecords, -1);
            }
            catch (Exception x) 
            {
                Util_Logger.errorNoRaise(logger, "Error flushing log data to disk: " + x.getMessage(), x);                
            }
            try
            {
                flushList(TYPE_PERF, itsPerfRecords, -1);
            }
            catch (Exception x) 
            {
                Util_Logger.errorNoRaise(logger, "Error flushing performance data to disk: " + x.getMessage(), x);                
            }
        }
    }
    
    private String flushList(String type, List<pdrMonitorRec> recs, int limit)
            throws Exception
    {
        /**
         * Get the top monitor records and write it to file, this data will need to be extracted and sent to the destination
         * Only persist the maximum number of records to ensure that we do not accidentally delete data, we need to extract each set of 
         * core data, then physically delete it 
         */
        pdrMonitorDataSet<pdrMonitorRec> dataSet = new pdrMonitorDataSet<pdrMonitorRec>();
        int cacheLimit = recs.size();
        if (limit > 0)
        {
            // Any positive limit caps the batch at itsMaxCacheRecords; zero or a negative limit
            // writes everything.
            cacheLimit = Math.min(recs.size(), itsMaxCacheRecords);
        }
        // Taken from the front of the list, so the oldest cached records go out first.
        dataSet.addData(recs.subList(0, cacheLimit));
        String xml = persistToFile(dataSet, type);
        //Remove the records from the cache, otherwise we have a memory leak in a system that keeps running
        for (pdrMonitorRec rec : dataSet.getMonitorRecs())
        {
            // Records are removed only after the file is written; if persisting throws, they stay
            // cached.
            recs.remove(rec);
        }
        Util_Logger.info(logger, "Flushed internal monitor cache for " + type + " records, cache now has " + recs.size() + " records");        
        return xml;
    }
    
    private synchronized String getLatestRecs(String type, List<pdrMonitorRec> recs)
        throws Exception
    {
        String xml = null;

        //If we have cached records, then we want to flush them out, the overflow files are handled independently
        if (recs.size()>0)
        {
            // Cached records take priority over overflow files. Each flush writes a new file that
            // remains until acknowledged, so older overflow files are served only once the cache
            // is empty.
            xml = flushList(type, recs, itsMaxCacheRecords);
        }
        else
        { // Check if there is an overflow file we should be transmitting, return the oldest existing file
            xml = checkOverflow(type);
        }
        return xml;
    }
    
    /**
     * Obtain the latest performance records held
     * @return the XML representation of the records
     */
    public String getLatestPerfRecs()
            throws Exception
    {
        return getLatestRecs(TYPE_PERF, itsPerfRecords);
    }
    
    /**
     * Obtain the latest log records held
     * @return the XML representation of the records
     */
    public String getLatestLogRecs()
            throws Exception
    {
        return getLatestRecs(TYPE_LOGGER, itsLogRecords);
    }

    public boolean acknowledgeReceipt(String transactionId) 
        throws Exception
    {
        boolean processed=false;
        //A valid transaction id starts with its timestamp and must not contain path separators
        if (transactionId.length() > 0 && Util.isInteger(transactionId.substring(0,1))
                && transactionId.indexOf('/') < 0 && transactionId.indexOf('\\') < 0)
        {
            String path = itsOverflowDir + "/" + transactionId + ".xml";
            //Delete the file from the overflow directory
            if (FileUtilities.fileExists(path))
            {
                // A failed delete throws, so the caller sees an error instead of an "already
                // acknowledged" reply.
                if (FileUtilities.deleteFile(path))
                {
                    Util_Logger.info(logger, "Processed acknowledgement receipt for TransactionId " + transactionId);
                    processed = true;
                }
                else
                {
                    throw new Exception("Detected error acknowledging TransactionId " + transactionId); 
                }
            }
            else
            {
                // A missing file counts as already acknowledged and returns false.
                Util_Logger.warning(logger, "Received acknowledgement receipt for TransactionId " + transactionId + " which has aready been acknowledged");
            }
        }
        else
        {
            Util_Logger.error(logger, "Invalid TransactionId detected: " + transactionId);
        }
        return processed;
    }
}
