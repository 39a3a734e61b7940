/*
 * Keeps one Quartz scheduler for the whole process, created from StdSchedulerFactory on first use.
 * scheduleJob registers a job class with a cron trigger under a single group and name, and start
 * lets the scheduler fire its triggers. stop shuts the scheduler down without waiting for running
 * jobs and clears it, so the next use builds a fresh one. Scheduling and start failures are logged
 * and raised as ApplicationException through Util_Logger.error.
 */
package au.com.dranedex.Util;

import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Quartz scheduler of the application's cron jobs
public class JobSchedulerManager {
  private static Logger logger = LoggerFactory.getLogger(JobSchedulerManager.class);
  private Scheduler itsScheduler;

  /**
   * The holder class loads only on the first getInstance call, so the single instance is built
   * then, and only once.
   */
  private static class SingletonHolder {
    private static JobSchedulerManager instance = new JobSchedulerManager();
  }

  public static JobSchedulerManager getInstance() {
    return SingletonHolder.instance;
  }

  private JobSchedulerManager() {}

  private synchronized Scheduler getScheduler() throws Exception {
    if (itsScheduler == null) {
      itsScheduler = StdSchedulerFactory.getDefaultScheduler();
    }
    return itsScheduler;
  }

  //Schedules the job's class under (group, name) with a Quartz cron expression; data goes to the JobDataMap
  public void scheduleJob(String group, String name, String cronSchedule, Job job, Map<String,String> data) throws ApplicationException {
    try {
      // Only the job's class is passed on, because Quartz creates its own instance for each run.
      // Any state set on the job object passed in is not carried over.
      JobDetail jobDetail = JobBuilder.newJob(job.getClass()).withIdentity(name, group).build();
      if (data != null) {
        jobDetail.getJobDataMap().putAll(data);
      }
      Trigger trigger = TriggerBuilder.newTrigger().withIdentity(name, group)
          .withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule)).build();
      getScheduler().scheduleJob(jobDetail, trigger);
      Util_Logger.info(logger, "Scheduled job " + group + "." + name + " with schedule " + cronSchedule);
    } catch (Exception e) {
      Util_Logger.error(logger, "Error scheduling job " + group + "." + name + " with schedule " + cronSchedule + ": " + e.getMessage(), e);
    }
  }

  public void start() throws ApplicationException {
    try {
      getScheduler().start();
    } catch (Exception e) {
      Util_Logger.error(logger, "Error starting job scheduler: " + e.getMessage(), e);
    }
  }

  public synchronized void stop() {
    if (itsScheduler != null) {
      try {
        itsScheduler.shutdown(false);
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger, "Error stopping job scheduler: " + e.getMessage(), e);
      }
      itsScheduler = null;
    }
  }
}
