/*
 * Quartz job that runs one cycle of a batcher thread. It reads ID and NAME from the job data and
 * claims a lock task named THREAD_ plus the id, so overlapping firings are skipped. It then calls
 * executeCycle on the matching handler and releases the lock. On any exception it releases the
 * lock, waits the fail interval and asks Quartz to refire.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Common.pdrLockManager;
import au.com.dranedex.Util.Util_Logger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerJob implements Job
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerJob.class);

	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		pdrLockManager lockManager = pdrLockManager.getInstance();
		// A 60000 ms default, used when failure comes before a handler is found; the value goes to
		// Thread.sleep, so the handler's getFailWaitInterval is also taken as milliseconds.
		int failWaitInterval = 60 * 1000;
		String taskName = null;
		
		try {
			JobDataMap jdata = context.getJobDetail().getJobDataMap();
			int threadId = jdata.getInt("ID");
			String threadName = jdata.getString("NAME");

			taskName = "THREAD_" + threadId;
			
			// A false result means the task is already held, for example by a run still in
			// progress, so this firing is skipped without touching the lock.
			if (lockManager.addTask(taskName, Thread.currentThread())) {
				Util_Logger.info(logger, "Detected quartz job for thread " + threadName);

				pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();
				pdrBatcherHandlerInt pdrHandler = handlerManager.getHandler(threadId);
				
				if (pdrHandler != null) {
					failWaitInterval = pdrHandler.getFailWaitInterval();
					pdrHandler.executeCycle();
					Util_Logger.info(logger, "Completed quartz job for thread " + threadName);
				} else {
					Util_Logger.errorNoRaise(logger, "Internal application error with quartz job scheduling system, batcher thread ID " + threadId + " not found in handler manager");
				}
				// Reached only when executeCycle returns normally; if it throws, the catch
				// releases the lock instead.
				lockManager.deleteTask(taskName);
			} else {
				Util_Logger.info(logger, "Skipping scheduled execution of batcher thread " + threadId + " as previous job is still in progress");
			}
		} catch(Exception e) {
			Util_Logger.warning(logger, "Detected error: " + e.getMessage(), e);
			lockManager.deleteTask(taskName);
			// Sleeping inside the job delays the refire by the fail interval; an interrupt just
			// ends the wait early.
			try { Thread.sleep(failWaitInterval); } catch(Exception esleep) {}
			JobExecutionException jee = new JobExecutionException(e);
			// Quartz runs the job again straight after this exception, so a persistent failure
			// repeats once per fail interval.
			jee.refireImmediately();
			throw jee;
		}
	}
}
