package au.com.dranedex.Pdr.Batcher;

import au.com.dranedex.Pdr.Batcher.API.WebAPIBatcherThreadConfiguration;
import au.com.dranedex.Pdr.Batcher.API.WebAPIBatcherThreadStatus;
import au.com.dranedex.Pdr.Batcher.API.WebAPIBatcherThreads;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerFactory;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerJob;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileCacheManager;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationFactory;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileWebManager;
import au.com.dranedex.Pdr.Common.pdrMonitorManager;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.ApplicationInt;
import au.com.dranedex.Util.FilePurgeThread;
import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.InstanceLockManager;
import au.com.dranedex.Util.JobSchedulerManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.WebServer;
import au.com.dranedex.Util.threadMonitor;
import au.com.dranedex.Util.threadMonitorCheckInt;
import au.com.dranedex.Util.threadMonitorStatusItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and starts every configured batcher handler from the properties file, then registers
 * itself with the threadMonitor as the inactivity check that switches BACKUP delivery threads on
 * and off.
 */
public class pdrBatcher implements threadMonitorCheckInt, ApplicationInt
{
	/** Logger */
	private static Logger logger = LoggerFactory.getLogger(pdrBatcher.class);
	
	//Application details
	public static final String PROPERTIES_FILE = System.getProperty("config", "pdrBatcher.properties");
	public static final String APP_NAME = "pdrBatcher";
	public static final String VERSION = "7.4.0";
	
	// Batcher thread modes
	public static final String THREAD_MODE_CONSUMER = "CONSUMER"; // read-write
	public static final String THREAD_MODE_CONSUMER_RO = "CONSUMER_RO"; // read-only
	public static final String THREAD_MODE_CONSUMER_CACHE = "CONSUMER_CACHE"; 
	public static final String THREAD_MODE_SYNCHRONISE = "SYNCHRONISE"; 
	public static final String THREAD_MODE_PURGE = "PURGE"; 
	public static final String THREAD_MODE_ASEXML = "ASEXML";
	
	// Batcher thread delivery
	public static final String THREAD_DELIVERY_PRIMARY = "PRIMARY";
	public static final String THREAD_DELIVERY_BACKUP = "BACKUP";
	
	// Data transport protocol
	public static final String PROTOCOL_FTP = "FTP";
	public static final String PROTOCOL_LOCAL = "LOCAL";
	public static final String PROTOCOL_WEB = "WEB";
	public static final String PROTOCOL_NULL = "NULL";
	
	//Whether batcher is ready to process messages
	private boolean itsIsReady = false;
	
	// Data
	private volatile Date itsLastBusyTime;
	private int itsInactivityTimeoutSecs;
	private int itsInactivityFailoverCount;
	
	private String itsLogDir;
	private String itsHeartbeatFile;
	
	/** Application configuration properties */
	private Properties itsConfiguration;
	
	/**
	 * Constructor
	 */
	public pdrBatcher() throws Exception
	{
		// Load the properties
		itsConfiguration = Util.getPropertiesObject(PROPERTIES_FILE);
		
		// Single-instance locking is on unless the property is set to something other than "true";
		// if the lock is held, the process exits with -1.
		if (Util.getProperty(itsConfiguration, "batcher_single_instance", "true").equalsIgnoreCase("true"))
		{
			// Acquire the instance lock, if it fails then exit
			InstanceLockManager lm = InstanceLockManager.getInstance();
			String lockFile = Util.getProperty(itsConfiguration, "batcher_holding_dir") + "/" + APP_NAME + ".lock";
			if (lm.setLock(lockFile) == false)
			{
				System.err.println("Unable to start PDR batcher, another instance is already running, lock file: " + lockFile);
				System.exit(-1);
			}
			
		}
		
		// reference to the singleton b/c we begin processing right away in the constructor.
		pdrBatcherHandlerManager manager = pdrBatcherHandlerManager.getInstance();
		
		// Configure the Monitor thread, other references use a cached object
		pdrMonitorManager mon = pdrMonitorManager.getInstance();
		mon.init(itsConfiguration);
		mon.setAppDetails(this);
		
		// Clear the holding directory
		clearHoldingDirectory();
		
		// Create the batcher threads
		List<Integer> threadIds = new ArrayList<Integer>();
		// A comma list such as "1,3,x" gives threads 1 and 3 and a warning for "x"; if blank,
		// batcher_threads (default 1) gives ids 1 to n.
		String threadIdList = Util.getProperty(itsConfiguration, "batcher_threads_active", null);
		if (Util.isBlank(threadIdList))
		{
			//use the legacy method if threads_active not configured
			int threadCount = Integer.parseInt(Util.getProperty(itsConfiguration, "batcher_threads", "1"));
			for (int ind = 1; ind <= threadCount; ind++)
			{
				threadIds.add(ind);
			}
			

		}
		else
		{

			//thread ids by delimited list
			for (String threadId : Util.getColumns(threadIdList, ','))
			{
				if (Util.isInteger(threadId))
				{
					threadIds.add(Integer.parseInt(threadId));
				}
				else
				{
					Util_Logger.warning(logger, "Ignoring invalid batcher thread '" + threadId + "', use integer");
				}
			}
			
		}

		
		pdrBatcherHandlerInt processor;
		threadMonitor tm = threadMonitor.getInstance();
		
		// configure the job scheduler
		JobSchedulerManager jsManager = JobSchedulerManager.getInstance();
		

		// start the processor handlers
		for (Integer threadId : threadIds)
		{
			// A null handler is skipped: it is not registered, started or scheduled, and no start
			// delay is taken for it.
			processor = createThread(threadId);
			
			if (processor != null)
			{
				// register the processor
				manager.registerHandler(processor);
				
				// start the thread
				String jobName = processor.getOperation() + "_" + processor.getId();
				
				// A blank cron schedule runs the handler as a plain daemon thread; otherwise it is
				// left to the job scheduler, which only starts after every job is scheduled.
				if (Util.isBlank(processor.getCronJobSchedule()))
				{
					// start normal pdrBatcher threads
					Thread thread = new Thread(processor);
					thread.setDaemon(true);
					thread.setName(jobName);
					thread.start();
					
					//register the thread with the thread monitor
					tm.addThread(thread);
					
				}
				else
				{
					// create and schedule a cron job for the batcher thread
					String groupName = "pdrBatcherThread";
					Map<String,String> dataMap = new HashMap<String,String>();
					// The scheduled job gets the handler id under the key "ID" and its name under "NAME".
					dataMap.put("ID", Integer.toString(processor.getId()));
					dataMap.put("NAME", jobName);
					
					jsManager.scheduleJob(groupName, jobName, processor.getCronJobSchedule(), new pdrBatcherHandlerJob(), dataMap);
				}
				
				// delay between starting each thread: wait for 1000ms
				Thread.sleep(1000);
			}
			
		}
		

		// This counts configured ids, including any for which no handler was created.
		Util_Logger.info(logger, "Started " + threadIds.size() + " batcher threads");
		
		// start the job scheduler
		jsManager.start();

		// configure inactivity timeout and failover tolerance
		itsLastBusyTime = new Date();
		String timeoutSecs = Util.getProperty(itsConfiguration, "batcher_inactivity_timeout", "");
		// The key is read exactly as spelled here; the warning below names the same key, so both
		// must change together.
		String failoverCount = Util.getProperty(itsConfiguration, "batcher_inactivity_failover_oount", "");
		
		int activityMonitors = 0; // number of processor threads with an activity monitor
		int backupThreads = 0;  // number of backup delivery threads
		
		// determine the number of activity-monitored threads and backup threads configured
		for (pdrBatcherHandlerInt pbhi : pdrBatcherHandlerManager.getInstance().getHandlers())
		{
			// createThread turns the activity monitor off on non-PRIMARY threads, so this counts
			// PRIMARY threads only.
			if (pbhi.getActivityMonitor() == true)
			{
				activityMonitors++;
			}
			if (pbhi.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP))
			{
				backupThreads++;
			}
		}
		
		// A value of -1 leaves the inactivity check unavailable, since getCheckIsAvailable needs a
		// timeout above zero, and makes resetThread skip failover.
		itsInactivityTimeoutSecs = -1;
		itsInactivityFailoverCount = -1;
		if (!Util.isBlank(timeoutSecs))
		{
			// check that at least one processor thread has an activity monitor enabled before parsing config
			if (activityMonitors > 0)
			{ 
				// A non-numeric timeout or failover count throws out of the constructor and stops
				// startup.
				itsInactivityTimeoutSecs = Integer.parseInt(timeoutSecs);
				
				// get the number of failover tolerance period, if configured
				if (!Util.isBlank(failoverCount))
				{
					itsInactivityFailoverCount = Integer.parseInt(failoverCount);
				}
			} else
			{
				Util_Logger.warning(logger, "Inactivity monitor is disabled, please enable at least 1 batcher thread for inactivity monitoring");
			}
		} else {
			if (activityMonitors > 0) 
			{
				Util_Logger.warning(logger, "Inactivity monitor is disabled, please specify batcher_inactivity_timeout parameter");
			}
		}
		
		// Issue a warning if activity failover count not defined but have backup threads defined
		if (Util.isBlank(failoverCount) && backupThreads > 0)
		{
			Util_Logger.warning(logger, "Inactivity failover is disabled, please specify batcher_inactivity_failover_oount parameter");
		}
		
		// Registered only after the timeout and failover fields are set, because the monitor reads
		// them through the check methods.
		tm.addCheck(this);
		
		// start the filesystem purge thread
		try
		{
			// A failure creating the purge thread is logged and startup carries on; without purge
			// configuration no thread is started.
			FilePurgeThread fpt = new FilePurgeThread(itsConfiguration);
			
			if (fpt.getHasConfiguration())
			{
				Thread t = new Thread(fpt);
				t.setDaemon(true);
				t.setName("filesystem_purge");
				t.start();
				
				//register the thread with the thread monitor
				tm.addThread(t);
			}
		} catch (Exception ex)
		{
			Util_Logger.errorNoRaise(logger, "Error creating filesystem purge thread: " + ex.getMessage(), ex);
		}
		
		// register the web API handlers
		WebServer.getInstance().addHandler(new WebAPIBatcherThreads());
		WebServer.getInstance().addHandler(new WebAPIBatcherThreadStatus());
		WebServer.getInstance().addHandler(new WebAPIBatcherThreadConfiguration());
		
		// signal batcher ready to process requests
		itsIsReady = true;
		
	}
	
	
	/** Whether application is ready to process requests */
	public boolean getIsReady()
	{
		return itsIsReady;
	}
	
	
	/**
	 *This method is called by the threadMonitor to see if it is enabled
	 * 
	 * @return boolean is enabled
	 */
	public boolean getCheckIsAvailable()
	{
		// whether inactivity timeout configured
		return (itsInactivityTimeoutSecs > 0);
	}

	/**
	 * This method is called by the threadMonitor to find out when the last check occurred
	 * 
	 * @return Date 
	 * the timestamp of the last successful check.  i.e. no errors
	 */
	public Date getCheckTimestamp()
	{
		return itsLastBusyTime;
	}

	/**
	 * The length of time between the last successful business cycle. 
	 * i.e. no errors.
	 * 
	 * @return int 
	 * the length in seconds of this threads business cycle
	 */
	public int getCheckBusinessCycleSeconds()
	{
		// The inactivity timeout doubles as the business cycle length; it is -1 when inactivity
		// monitoring is disabled.
		return itsInactivityTimeoutSecs;
	}

	/**
	 * This method is called by the threadMonitor to provide a long 
	 * description of the thread
	 * 
	 * @return String 
	 */
	public String getCheckDescription()
	{
		return "pdrBatcher";
	}
	/**
	 * This method is called by threadMonitor to determine if the
	 * application can continue
	 * 
	 * @return 
	 * True if the application should exit
	 * False if the application can continue
	 */
	public boolean getCheckIsFatal()
	{
		// Any failed inactivity check is reported as fatal to the application.
		return true;
	}

	/**
	 * This method is called by the threadMonitor to indicate that the
	 * methods return value should be reset for the next business cycle.  
	 * The meaning of the method is specific to the subclass init, but in
	 * general it should be used to 'reset' the applications state, both 
	 * in memory and otherwise.  It can also be used for both recovery from
	 * remote or connection issues and 
	 * re-initialisation.  
	 */
	public void resetThread()
	{
		//reset connection pool state
		pdrDataSourceFactory.getInstance().resetPool();
		
		// reset the activity status of inactivity failover threads
		if (itsInactivityFailoverCount > 0)
		{
			// Re-evaluates backup threads against the last busy time each time the monitor resets
			// this check.
			manageBackupDeliveryActiveStatus();
		}
	}


	/**
	 * This method is called by the threadMonitor to create and return 
	 * a status report for this thread.  
	 * 
	 * @return threadMonitorStatusItem the status report of this thread
	 */
	public threadMonitorStatusItem getStatusReport()
	{
		threadMonitorStatusItem result = new threadMonitorStatusItem("Threads");
		
		for (pdrBatcherHandlerInt pbhi : pdrBatcherHandlerManager.getInstance().getHandlers())
		{
			result.addItem(pbhi.getStatusReport());
		}

		return result;
	}
	
	
	/**
	 * Manage activity of backup delivery threads based on inactivity timeout. Synchronized with
	 * updateLastBusyTime, so the monitor's reset never acts on a busy time read before an update.
	 * 
	 */
	private synchronized void manageBackupDeliveryActiveStatus()
	{
		boolean primaryDownActive;
		boolean clearedDataState = false;
		// With no failover count configured, backup threads keep the inactive state set at
		// creation.
		if (itsInactivityFailoverCount > 0)
		{
			// The monitoring window is the failover count times the inactivity timeout; with a
			// count of 3 and a timeout of 300 seconds, start date is now minus 900 seconds.
			Date startDate = Util.dateOffset(new Date(), (itsInactivityFailoverCount * getCheckBusinessCycleSeconds() * -1), Calendar.SECOND);
			
			// determine whether PRIMARY may no longer be delivering (last thread activity before the monitoring window)
			primaryDownActive = getCheckTimestamp().before(startDate);
			
			for (pdrBatcherHandlerInt pbhi : pdrBatcherHandlerManager.getInstance().getHandlers())
			{
				if (pbhi.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP))
				{
					// Only threads whose active flag differs from the wanted state are changed, so
					// repeated calls with no change do nothing and log nothing.
					if (primaryDownActive != pbhi.getIsActive())
					{	
						// check if need to clear data state
						if (clearedDataState == false && primaryDownActive)
						{
							//clear the DataSource cached state
							pdrDataSourceFactory dataSourceFactory = pdrDataSourceFactory.getInstance();
							dataSourceFactory.clearDataState();
							clearedDataState = true;
						}
						
						pbhi.setIsActive(primaryDownActive);
						
						if (primaryDownActive == true)
						{
							Util_Logger.info(logger, "Enabling " + THREAD_DELIVERY_BACKUP + " delivery thread " + pbhi.getId() + " after " + itsInactivityFailoverCount + " consecutive inactivity timeout periods on " + THREAD_DELIVERY_PRIMARY + " delivery threads");
						} else {
							Util_Logger.info(logger, "Disabling " + THREAD_DELIVERY_BACKUP + " delivery thread " + pbhi.getId() + " after " + THREAD_DELIVERY_PRIMARY + " delivery recovery");
						}
					}
				}
			} 
		} 
	}

	
	/** Prepare Holding Directory Clean-up. */
	private void clearHoldingDirectory()
	{
		Util_Logger.info(logger, "Commencing clean-out of holding directory");

		try
		{
			// Reads the holding directory by properties file name rather than from the loaded
			// configuration.
			String holdingDir = Util.getProperty(PROPERTIES_FILE, "batcher_holding_dir");
			File dir = new File(holdingDir);
			// listFiles returns null when the directory is missing or unreadable, which is logged
			// as a warning and leaves nothing deleted.
			File[] files = dir.listFiles();
			
			if (files != null)
			{
				for (int ind = 0; ind < files.length; ind++)
				{
					// The single-instance lock file stays while the lock is held
					if (files[ind].exists() && !files[ind].getName().equals(APP_NAME + ".lock"))
					{
						// Only entries directly in the holding directory are removed; a non-empty
						// subdirectory is not deleted by File.delete.
						files[ind].delete();
						Util_Logger.info(logger, "Deleted file " + files[ind].getName() + " in holding directory clean-up");
					}
				}
			} else
			{
				Util_Logger.warning(logger, "Detected network problem accessing " + holdingDir + " in "
						+ "batcher", null);
			}
		} catch (Exception ex)
		{
			Util_Logger.warning(logger, "Error in holding directory clean-up: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Create an instance of the pdrBatcherHandlerInt
	 * 
	 * @param threadId Thread identifier
	 * 
	 * @return Instance of the pdrBatcherHandlerInt for the specified thread
	 * @throws IOException
	 */
	private pdrBatcherHandlerInt createThread(int threadId) throws IOException, ApplicationException
	{
		pdrBatcherHandlerInt result = null;
		pdrBatcherHandlerFactory factory;

		pdrBatcherHandlerConfig handlerConfig = new pdrBatcherHandlerConfig();
		
		String dirHolding = Util.getProperty(PROPERTIES_FILE, "batcher_holding_dir");
		String defaultTimeout = Util.getProperty(PROPERTIES_FILE, "batcher_timeout");
		String defaultPollingInterval = Util.getProperty(PROPERTIES_FILE, "batcher_polling_interval", "5");
		String defaultFailInterval = Util.getProperty(PROPERTIES_FILE, "batcher_fail_interval", "60");
		
		// Main heartbeat facility
		itsLogDir = Util.getProperty(PROPERTIES_FILE, "file_log_dir", "");
		// Reset on every createThread call; each call reads the same properties, so the last value
		// stands.
		itsHeartbeatFile = Util.getProperty(PROPERTIES_FILE, "batcher_heartbeat_file", "");
		
		// create an instance of file event handler, if configured
		pdrFileEventInt eventHandler = null;
		try
		{
			String eventHandlerClassName = Util.getProperty(PROPERTIES_FILE, "batcher_event_class", "");
			if (!Util.isBlank(eventHandlerClassName))
			{
				// A new event handler is created per thread; if the class cannot be loaded or
				// built, the error is raised and the batcher does not start.
				Class<?> clazz = Class.forName(eventHandlerClassName);
		        eventHandler = (pdrFileEventInt) clazz.newInstance();
			}
		} catch (Exception ex)
		{
			Util_Logger.error(logger, "Error instantiating file event handler class: " + ex.getMessage(), ex);
		}
		
		// Thread delivery mode
		String strThreadDelivery = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_delivery", THREAD_DELIVERY_PRIMARY);

		String includeFileMask = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_inc", null);
		String excludeFileMask = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_exc", null);
		int maxFileSize = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_max_size_kB", "-1"));
		int timeout = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_timeout", defaultTimeout));
		int trottle = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_throttle", "0"));
		// The polling interval is in seconds and may be fractional: "2.5" gives 2500 ms, the
		// default "5" gives 5000 ms.
		int pollingInterval = (int)(Double.parseDouble(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_polling_interval", defaultPollingInterval)) * 1000);
		int failInterval = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_fail_interval", defaultFailInterval));
		String cronJobSchedule = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_cron_job_schedule", null);
		int pauseInterval = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_pause_interval", "0"));
		int processLimitFiles = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_process_limit", "0"));
		String fileProcessOrder = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_process_order", "");
		boolean threadActivityMonitor = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_activity_monitor", "N").equalsIgnoreCase("Y");
		// Activity monitoring feeds the failover check, so it is kept only on PRIMARY delivery
		// threads.
		if (threadActivityMonitor && !strThreadDelivery.equalsIgnoreCase(THREAD_DELIVERY_PRIMARY))
		{
			Util_Logger.warning(logger, "Disabling thread activity monitor on non-" + THREAD_DELIVERY_PRIMARY + " batcher thread " + threadId);
			threadActivityMonitor = false;
		}
		boolean allowOverwrite = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_allow_overwrite", "N").equalsIgnoreCase("Y");
		
		// Data source config
		String defaultDataSource = "remote";
		String defaultDestination = "local";
		String strThreadDataSource = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_source", defaultDataSource);
		// The source protocol comes from batcher_<source>_mode, for example batcher_remote_mode
		// for the default "remote", with no default value.
		String strThreadDataSourceProtocol = Util.getProperty(PROPERTIES_FILE,
				"batcher_" + strThreadDataSource + "_mode");

		// Job config
		String strThreadMode = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_mode", THREAD_MODE_CONSUMER);
		
		// Data destination config
		String strThreadDataDest = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_dest", defaultDestination);
		String strThreadDataDestProtocol = Util.getProperty(PROPERTIES_FILE,
				"batcher_" + strThreadDataDest + "_mode", "LOCAL");
		String destDirListingFile = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_dest_dir_list_file", null);
		
		// File Translator
		String translatorListStr = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_file_translator", "NONE");
		List<pdrFileTranslationInt> listTranslation = new ArrayList<pdrFileTranslationInt>();
		if (!Util.isBlank(translatorListStr))
		{
			String[] translatorList = translatorListStr.split("\\|");
			if (translatorList != null)
			{
				for (String translator : translatorList)
				{
					if (!Util.isBlank(translator))
					{
						try
						{
							String translatorName = translator;
							String paramStr = null;
							int deliminatorPos = translator.indexOf(":");
							// A colon at position 0 is not treated as a delimiter, so the whole
							// entry is used as the name.
							if (deliminatorPos > 0)
							{
								translatorName = translator.substring(0, deliminatorPos);
								paramStr = translator.substring(deliminatorPos + 1);
							}
							
							pdrFileTranslationInt translationObject = pdrFileTranslationFactory.getInstance().getTranslator(translatorName);
							
							if (!Util.isBlank(paramStr))
							{
								String[] params = paramStr.split(",");
								for (String param : params)
								{
									if (!Util.isBlank(param))
									{
										String[] setting = param.split("=");
										// A parameter without exactly one "=" is skipped with a
										// warning, so a value that itself contains "=" is
										// rejected.
										if (setting.length == 2)
										{
											translationObject.setParam(setting[0], setting[1]);
										} else
										{
											Util_Logger.warning(logger, "Invalid parameter for translator " + translatorName + " in thread " + threadId);
										}
									}
								}
							}
							
							listTranslation.add(translationObject);
						} catch (Exception ex)
						{
							// A failing translator is logged and raised, so the batcher does not
							// start.
							Util_Logger.error(logger, "Error instantiating file translator handler class: " + ex.getMessage(), ex);
						}
					}
				}
			}
		}

		// A per-thread destination directory overrides the batcher_<dest>_dir default; the source
		// and archive directories below follow the same pattern.
		String strThreadDataDestDir = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_dest_dir", "");
		if (Util.isBlank(strThreadDataDestDir))
		{
			strThreadDataDestDir = Util.getProperty(PROPERTIES_FILE, "batcher_" + strThreadDataDest + "_dir");
		}

		// Source Data config
		String strThreadDataSourceDir = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_source_dir", "");
		if (Util.isBlank(strThreadDataSourceDir))
		{
			strThreadDataSourceDir = Util.getProperty(PROPERTIES_FILE, "batcher_" + strThreadDataSource + "_dir");
		}
		
		//Archive Source Data config
		String threadSourceArchiveDir = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_source_archive_dir", "");
		if (Util.isBlank(threadSourceArchiveDir))
		{
			threadSourceArchiveDir = Util.getProperty(PROPERTIES_FILE, "batcher_" + strThreadDataSource + "_archive_dir", "");
		}
		
		// File Directory config
		String subDirList;
		boolean directoryRecurse, directoryCreate, subDirListDest;
		
		subDirList = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_sub_dir", null);
		directoryRecurse = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_dir_recurse", "N").equalsIgnoreCase("Y");
		directoryCreate = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_dir_create", "N").equalsIgnoreCase("Y");
		subDirListDest = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_sub_dir_dest", "Y").equalsIgnoreCase("Y");
		String checkFileIntegrityStr = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_check_file_integrity", "Y");
		boolean checkFileIntegrity = checkFileIntegrityStr.equalsIgnoreCase("Y");
		
		
		// file cache config
		Integer fileCacheRetentionThreshold = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_retention_time_mins", "-1"));
		
		// transfer buffer size
		int transferBufferSize = Integer.parseInt(Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_transfer_buffer_size", "-1"));

		handlerConfig.ThreadId = threadId;
		handlerConfig.Name = "Thread " + threadId;
		handlerConfig.Description = Util.getProperty(PROPERTIES_FILE, "batcher_thread_" + threadId + "_description", handlerConfig.Name);
		handlerConfig.ThreadDelivery = strThreadDelivery;
		handlerConfig.DataSource = strThreadDataSource;
		handlerConfig.DataSourceProtocol = strThreadDataSourceProtocol;
		handlerConfig.DataDestination = strThreadDataDest;
		handlerConfig.DataDestinationProtocol = strThreadDataDestProtocol;
		handlerConfig.SourceDir = strThreadDataSourceDir;
		handlerConfig.DestinationDir = strThreadDataDestDir;
		handlerConfig.IncludeFileMask = includeFileMask;
		handlerConfig.ExcludeFileMask = excludeFileMask;
		handlerConfig.MaxFileSizeKB = maxFileSize;
		handlerConfig.HoldingDir = dirHolding;
		handlerConfig.PollingIntervalMilliSecs = pollingInterval;
		handlerConfig.PauseIntervalSecs = pauseInterval;
		handlerConfig.FailWaitIntervalSecs = failInterval;
		handlerConfig.CronJobSchedule = cronJobSchedule;
		handlerConfig.TimeoutSeconds = timeout;
		handlerConfig.TrottleBytesPerSecond = trottle;
		handlerConfig.ProcessLimitFiles = processLimitFiles;
		handlerConfig.FileProcessOrder = fileProcessOrder;
		handlerConfig.TransferBufferSize = transferBufferSize;
		handlerConfig.Parent = this;
		handlerConfig.ThreadActivityMonitor = threadActivityMonitor;
		handlerConfig.SubDirList = subDirList;
		handlerConfig.SubDirListDest = subDirListDest;
		handlerConfig.DirectoryRecurse = directoryRecurse;
		handlerConfig.DirectoryCreate = directoryCreate;
		handlerConfig.AllowOverwrite = allowOverwrite;
		handlerConfig.SourceArchiveDir = threadSourceArchiveDir;
		handlerConfig.DestinationDirListingFile = destDirListingFile;
		handlerConfig.FileTranslator = listTranslation;
		handlerConfig.FileEventHandler = eventHandler;
		handlerConfig.CheckFileIntegrity = checkFileIntegrity;
		
		// create an instance of transport, based on config
		factory = pdrBatcherHandlerFactory.getInstance();

		// instantiate the appropriate handler based on the thread mode
		try
		{
			// Any error building a handler ends the process with -1 instead of starting without
			// that thread.
			result = factory.getProcessor(strThreadMode, handlerConfig);
		} catch (Exception ex)
		{
			Util_Logger.error(logger, "Error creating batcher thread " + threadId + ": " + ex.getMessage(), ex);
			System.exit(-1);
		}
		
		if (result != null)
		{
			// Set whether the batcher is active when started, backup threads start as Inactive
			result.setIsActive(!strThreadDelivery.equalsIgnoreCase(THREAD_DELIVERY_BACKUP));
		}

		return result;
	}
	
	/**
	 * Updates the lastBusyIime variable.  All handlers submit updates with their Handler ID.
	 * @param iHandlerId the identifier of the handler
	 **/
	public synchronized void updateLastBusyTime(String iHandlerId)
	{
		// The busy time is updated before the backup check, so on any handler activity the check
		// sees the primary as up and disables active backup threads.
		itsLastBusyTime = new Date();
		
		// if handler is set to failover, then disable handler if it's active, otherwise enable handler if not already
		manageBackupDeliveryActiveStatus();
		
		// Update the main heartbeat facility
		if (!Util.isBlank(itsHeartbeatFile))
		{
			File fileHeartbeat = null;
			// With a log directory set, the heartbeat file name is resolved inside it; otherwise
			// it is used as given.
			if (Util.isBlank(itsLogDir))
			{
				fileHeartbeat = new File(itsHeartbeatFile);
			} else
			{
				fileHeartbeat = new File(itsLogDir, itsHeartbeatFile);
			}
			try
			{
				FileUtilities.touch(fileHeartbeat);
			} catch (Exception ex)
			{
				// A heartbeat touch failure is only logged; the busy time is already updated.
				Util_Logger.warning(logger, "Error updating heartbeat file: " + ex.getMessage(), ex);
			}
		}
	}
	
	
	/**
	 * Returns the Application Name 
	 * @return String
	 *  
	 */
	public String getAppName()
	{
		return APP_NAME;
	}

	/**
	 * Gets the AppVersion
	 * @return String AppVersion
	 */
	public String getAppVersion()
	{
		return VERSION;
	}
	
	/**
	 * Gets the Application Configuration Properties
	 * @return Properties AppConfiguration
	 */
	public Properties getConfiguration()
	{
		return itsConfiguration;
	}
	
	/**
	 * Stops the application processors
	 */
	public void stop()
	{
		// Stop the batcher threads
		for (pdrBatcherHandlerInt pbhi : pdrBatcherHandlerManager.getInstance().getHandlers())
		{
			// Only signals each handler to stop; finaliseShutdown waits for them.
			pbhi.stop();
		}
	}

	/** Finalise shutdown of application */
	public void finaliseShutdown()
	{
		// Wait until all the processor threads are stopped
		boolean allStopped = false;
		// Polls every 500 ms until no handler reports ready. Caches are saved and the holding
		// directory is cleared only after that, so no handler is still writing.
		while (allStopped == false)
		{
			allStopped = true;
			for (pdrBatcherHandlerInt pbhi : pdrBatcherHandlerManager.getInstance().getHandlers())
			{
				// A single handler still ready keeps the loop going.
				allStopped = allStopped && !pbhi.getIsReady();
			}
			if (!allStopped)
			{
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException ex)
				{
					// ignore
				}
			}
		}
		
		// stop the monitor thread
		pdrMonitorManager.getInstance().stop();
		
		// save the web page cache
		pdrFileWebManager.getInstance().saveCacheToFile();
		
		// save file cache
		pdrFileCacheManager.getInstance().saveCacheToFile();

		// clear the holding directory
		clearHoldingDirectory();
	}
}
