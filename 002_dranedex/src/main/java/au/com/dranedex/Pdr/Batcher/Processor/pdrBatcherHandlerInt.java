/*
 * Contract for a batcher thread that the web endpoints and the Quartz job look up through
 * pdrBatcherHandlerManager. It covers identity, config, running state, status report, activity
 * flags, scheduling values, and executeCycle for one pass alongside run and stop.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.threadMonitorStatusItem;

public interface pdrBatcherHandlerInt extends Runnable
{
	int getId();

	pdrBatcherHandlerConfig getConfig();

	boolean getIsRunning();

	boolean getIsReady();

	String getOperation();
	
	String getDelivery();
	
	threadMonitorStatusItem getStatusReport();
	
	void setIsActive(boolean active);

	boolean getIsActive();
	
	boolean getActivityMonitor();

	String getCronJobSchedule();

	int getFailWaitInterval();

	void executeCycle() throws ApplicationException;

	public void run();

	public void stop();
}
