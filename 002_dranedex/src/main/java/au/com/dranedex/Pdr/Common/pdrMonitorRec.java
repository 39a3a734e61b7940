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

    public String getAppName() { return AppName; }
    public void setAppName(String appName) { AppName = appName; }
    public String getAppVersion() { return AppVersion; }
    public void setAppVersion(String appVersion) { AppVersion = appVersion; }
    public String getAppInstanceId() { return AppInstanceId; }
    public void setAppInstanceId(String appInstanceId) { AppInstanceId = appInstanceId; }
    public String getHostName() { return HostName; }
    public void setHostName(String hostName) { HostName = hostName; }
    public String getThreadId() { return ThreadId; }
    public void setThreadId(String threadId) { ThreadId = threadId; }
}
