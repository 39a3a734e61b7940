/*
 * Monitor record for one log event, stamped with the time it is constructed and carrying the
 * level, logger name and message as given.
 */
package au.com.dranedex.Pdr.Common;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

/**
 * A warning or error logged by the application.
 */
@XStreamAlias("log")
public class pdrLoggerRec extends pdrMonitorRec
{
    private Date LogDate;
    private String Level;
    private String Logger;
    private String Message;

    public pdrLoggerRec(String level, String logger, String message)
    {
        LogDate = new Date();
        Level = level;
        Logger = logger;
        Message = message;
    }
}
