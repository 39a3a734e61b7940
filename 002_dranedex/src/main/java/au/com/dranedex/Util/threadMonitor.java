/*
 * Watches registered worker threads and activity checks from one singleton loop that runs every
 * 5000 ms until stop is called. Each pass logs dead or null threads and releases a dead thread's
 * locks once. It also flags checks whose last activity is older than their business cycle and logs
 * an OK line when nothing failed. It then touches the instance lock file and now and then logs a
 * status report that getStatus builds and formatStatusReport renders as an indented tree.
 */
package au.com.dranedex.Util;

import au.com.dranedex.Pdr.Common.pdrLockManager;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensure that the threads maintain a pulse
 * 
 */
public class threadMonitor implements Runnable
{
	private static Logger logger = LoggerFactory.getLogger(threadMonitor.class);
	private List<Thread> itsThreads = null;
	private List<String> itsDeadThreads = null;
	private List<threadMonitorCheckInt> itsChecks = null;
	
	private int itsSleep = 5000;
	
	/**
	 * Volatile so a stop() call from another thread is seen by the loop in checkThreads.
	 */
	private volatile boolean itsIsRunning = true;

	private String itsAppName;
	private String itsAppVersion;
	private Class itsAppClass = null;
	/**
	 * Milliseconds between status reports; the default is one hour, and setAppDetails replaces it
	 * with a value given in seconds.
	 */
	private int itsStatusReportInterval = 3600000;
	
	
	private threadMonitor()
	{ 
		itsThreads = new ArrayList<Thread>();
		itsDeadThreads = new ArrayList<String>();
		itsChecks = new ArrayList<threadMonitorCheckInt>();
	}
	
	private static class SingletonHolder {
		private static threadMonitor instance = new threadMonitor();
	}
	
	public static threadMonitor getInstance() {
		return SingletonHolder.instance;
	}
	
	protected void setAppDetails(AppConfiguration configuration) {
		itsAppName = configuration.AppName;
		itsAppVersion = configuration.AppVersion;
		itsAppClass = configuration.AppClass;
		itsStatusReportInterval = (configuration.ThreadStatusReportingInterval * 1000);
		
	}
	
	public void addThread(Thread thread) {
		itsThreads.add(thread);
	}
	
	public void addCheck(threadMonitorCheckInt check) {
		itsChecks.add(check);
	}
	
	
	public threadMonitorStatusItem getStatus() {
		
		threadMonitorStatusItem status = new threadMonitorStatusItem("Status Report");
		
		status.addItem("Application", itsAppName + " v" + itsAppVersion);
		
		// Any failure here, such as a missing application class or code source, only leaves the
		// location and timestamp items out of the report.
		try {
			// Where is this running from?
			URL location = itsAppClass.getProtectionDomain().getCodeSource().getLocation();
			
			status.addItem("Installed at", location.toString());
			
	        URLConnection urlConnection = location.openConnection();
	        Date lastCompiledDate = new Date(urlConnection.getLastModified());
	        status.addItem("Executable timestamp", Util.dateToStr(lastCompiledDate, Util.FORMAT_DATETIME));
	        urlConnection.getInputStream().close();
	            
		} catch (Exception e) {
			
		}
		
		List<ApplicationExtensionInt> extensions = ApplicationManager.getInstance().getExtensions();
		if (extensions != null && extensions.isEmpty() == false) {
			
			threadMonitorStatusItem extensionStatus = new threadMonitorStatusItem ("Extensions");
			
			for (ApplicationExtensionInt aei : extensions) {
				
				String name = aei.name();
				String version = aei.version();
				
				extensionStatus.addItem(name, version);
			}
			
			status.addItem(extensionStatus);
		}
		
		status.addItem("Start time", Util.dateToStr(ApplicationManager.getInstance().getStartDate(), Util.FORMAT_DATETIME));
		
		status.addItem("Java", System.getProperty("java.vendor") + " v" + System.getProperty("java.version"));
		status.addItem("Operating System", System.getProperty("os.name") + " v" + System.getProperty("os.version")
					 + " " + System.getProperty("os.arch"));
		// Integer division truncates to whole megabytes, e.g. 1,572,864 free bytes shows as 1; %,d
		// adds grouping separators.
		status.addItem("Free memory (Mb)", String.format("%,d", Runtime.getRuntime().freeMemory() / (1024 * 1024)));
		status.addItem("Total memory (Mb)", String.format("%,d", Runtime.getRuntime().totalMemory() / (1024 * 1024)));
		
		try {
			status.addItem("Hostname", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {}
		
		try {
			status.addItem("Process ID", ManagementFactory.getRuntimeMXBean().getName());
		} catch (Exception e) {}
		
		for (threadMonitorCheckInt tmci : itsChecks) {

			status.addItem(tmci.getStatusReport());
		}
		
		return status;
	}
	
	private String getStatusReportPrePend(int level) {
		
		String prePend = "";
		
		for (int i = 0; i < level; i++) {
			prePend += "\t";
		}
		
		return prePend;
	}
	
	private int getMaxColumnWidth() {
		return 35;
	}
	
	/**
	 * Writes one line per item after one tab per level. An item with a value gets its padded name
	 * and ': value'. An item holding a list gets only its name, and its children are written
	 * recursively one level deeper.
	 */
	private String formatStatusReport(List<threadMonitorStatusItem> status, int level) {
		
		StringBuilder sb = new StringBuilder();
		String prePend = this.getStatusReportPrePend(level);
		
		for (threadMonitorStatusItem statusItem : status) {
			
			sb.append(prePend);
			
			// Pads to 35 characters but never cuts, so a longer name pushes its value to the
			// right.
			sb.append(String.format("%1$-" + this.getMaxColumnWidth() + "s", Util.noNull(statusItem.getName()).trim()));
			
			if (statusItem.getStatusList() == null) {
				sb.append(": ");
				sb.append(Util.noNull(statusItem.getValue()).trim());
				sb.append("\r\n");
			} else {
				sb.append("\r\n");
				sb.append(this.formatStatusReport(statusItem.getStatusList(), level + 1));
			}
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Frames the top item's children, indented one tab, between two rule lines; the top item's own
	 * name is not written and no line break follows the closing rule.
	 */
	public String formatStatusReport(threadMonitorStatusItem status) {
		
		String lineBreak = "=============================================================================";
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(lineBreak);
		sb.append("\r\n");

		if (status.getStatusList().isEmpty() == false)
			sb.append(this.formatStatusReport(status.getStatusList(), 1));
		
		sb.append(lineBreak);
		
		return sb.toString();
	}
	
	/**
	 * Periodically check that the threads are still alive
	 */
	public void checkThreads()
	{
		pdrLockManager manager = pdrLockManager.getInstance();
		
		// Starts the counter 300000 ms short so the first report comes early. With the one-hour
		// default it starts at 3,300,000 and first exceeds 3,600,000 after 61 passes, about five
		// minutes in, then after every 721 further passes. The interval is read once here, so
		// setAppDetails must run first.
		int statusInterval = itsStatusReportInterval - 300000;
		
		while(itsIsRunning)
		{
			// Any dead or null thread, or a fatal inactivity, clears this so the OK message is
			// skipped for the pass.
			boolean displayStatusMessage = true;
			
			for(Thread thread : itsThreads)
			{
				if(thread != null){
	
					if(thread.isAlive() == false) {
						
						displayStatusMessage = false;
						Util_Logger.errorNoRaise(logger, "Detected that thread " + thread.getName() + " is dead");
						
						// Dead threads are logged on every pass, but locks are cleaned only once
						// per thread name.
						if(itsDeadThreads.contains(thread.getName()) == false) {
							// clean up any locks that the thread might hold
							manager.cleanQueue(thread);
							itsDeadThreads.add(thread.getName());
						}									
					}												
				} else {
					displayStatusMessage = false;
					Util_Logger.errorNoRaise(logger, "Detected that a monitored thread is null");										
				}
			}
			
			// Check for inactivity on the registered checks
			for (threadMonitorCheckInt tmci : itsChecks) {
				
				if (tmci.getCheckIsAvailable()) {
					
					Date now = new Date();
					// With a 60 second cycle at 10:00:00 the cutoff is 09:59:00, so last activity
					// at 09:58:30 counts as a timeout.
					Date offSet = Util.dateOffset(now, -tmci.getCheckBusinessCycleSeconds(), Calendar.SECOND);
					
					if (tmci.getCheckTimestamp().before(offSet)) {
						
						// Fatal checks are logged as errors and reset their thread; others only
						// warn and leave the OK message in place.
						if (tmci.getCheckIsFatal()) {
							
							Util_Logger.errorNoRaise(logger, "Detected inactivity timeout on " + tmci.getCheckDescription() + ", last activity was at " + Util.dateToStr(tmci.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss")); 
							
							displayStatusMessage = false;
							
							tmci.resetThread();
						} else {
							Util_Logger.warning(logger, "Detected inactivity timeout on " + tmci.getCheckDescription() + ", last activity was at " + Util.dateToStr(tmci.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss")); 						
						}
					}
				}
			}
			
			if(displayStatusMessage)
				Util_Logger.info(logger, itsThreads.size() + " threads running OK");
			
			// Update the application lock file
			InstanceLockManager.getInstance().touchLockFile();
			
			if (statusInterval > itsStatusReportInterval) {
				
				if (Util.isBlank(itsAppName) == false) {
					
					// Write out the status report
					threadMonitorStatusItem status = this.getStatus();
					
					StringBuilder sb = new StringBuilder("Status Report");
					sb.append("\r\n");
					sb.append(this.formatStatusReport(status));
					
					Util_Logger.info(logger, sb.toString());
				}
				
				// The counter resets even when a blank application name means no report was
				// written.
				statusInterval = 0;
			} else {
				statusInterval += itsSleep;
			}
			
			// An interrupted sleep is ignored, and the next pass simply starts early.
			try {
				// Snooze
				Thread.sleep(itsSleep);
			} catch (Exception ae) {};
		}
	}

	@Override
	public void run()
	{
		this.checkThreads();
	}
	
	/**
	 * Only clears the flag; the loop ends after its current pass and sleep.
	 */
	public void stop()
	{
		itsIsRunning = false;
	}
	
	public boolean getIsRunning()
	{
		return itsIsRunning;
	}
	
	// Wake up worker threads that are in a timed wait
	public void wakeUpThreads() {
		
		for(Thread thread : itsThreads)
		{
			if(thread != null && thread.isAlive()) {
				// Only a timed wait, such as a sleep or a wait with a timeout, is interrupted;
				// threads waiting without a timeout or blocked are left alone.
				if (thread.getState() == Thread.State.TIMED_WAITING)
					thread.interrupt();
			}
		}
	}
}
