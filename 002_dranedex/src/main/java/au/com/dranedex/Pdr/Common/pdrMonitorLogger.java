package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.Util_LoggerListenerInt;

/**
 * Hands each logged warning and error to the monitor manager as a pdrLoggerRec.
 */
public class pdrMonitorLogger implements Util_LoggerListenerInt
{
    /** Set while a record is being added, so the manager's own logging is not fed back */
    private static final ThreadLocal<Boolean> itsInProgress = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Override
    public void logEvent(String level, String loggerName, String message, Throwable exception)
    {
        if ((Util_Logger.WARNING.equals(level) || Util_Logger.ERROR.equals(level)) && !itsInProgress.get())
        {
            itsInProgress.set(Boolean.TRUE);
            try
            {
                pdrLoggerRec rec = new pdrLoggerRec(level, loggerName, message);
                rec.setThreadId(Thread.currentThread().getName());
                pdrMonitorManager.getInstance().addRecord(rec);
            }
            finally
            {
                itsInProgress.set(Boolean.FALSE);
            }
        }
    }
}
