package au.com.dranedex.Util;

//Receives every event logged through Util_Logger
public interface Util_LoggerListenerInt {
  public void logEvent(String level, String loggerName, String message, Throwable exception);
}
