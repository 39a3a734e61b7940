/*
 * Describes one monitored activity: whether it is available, its last time, its expected cycle in
 * seconds, its description, whether it is fatal, how to reset it, and its report.
 */
package au.com.dranedex.Util;

import java.util.Date;

//Activity check registered with the threadMonitor
public interface threadMonitorCheckInt {
  public boolean getCheckIsAvailable();
  public Date getCheckTimestamp();
  public int getCheckBusinessCycleSeconds();
  public String getCheckDescription();
  public boolean getCheckIsFatal();
  public void resetThread();
  public threadMonitorStatusItem getStatusReport();
}
