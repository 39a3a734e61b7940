package au.com.dranedex.Pdr.Common;

/**
 * Details shared by every monitor record: the application and the thread that wrote it.
 */
public abstract class pdrMonitorRec
{
    private String AppName;
    private String AppVersion;
    private String AppInstanceId;
    private String HostName;
    private String ThreadId;

    public void setAppName(String appName) { AppName = appName; }
    public void setAppVersion(String appVersion) { AppVersion = appVersion; }
    public void setAppInstanceId(String appInstanceId) { AppInstanceId = appInstanceId; }
    public void setHostName(String hostName) { HostName = hostName; }
    public void setThreadId(String threadId) { ThreadId = threadId; }
}
