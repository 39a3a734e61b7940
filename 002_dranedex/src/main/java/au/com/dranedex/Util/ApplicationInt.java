/*
 * Managed application contract: identity, configuration, readiness flag and two shutdown steps,
 * stop and finaliseShutdown.
 */
package au.com.dranedex.Util;

import java.util.Properties;

//Application registered with the ApplicationManager
public interface ApplicationInt {
  public String getAppName();
  public String getAppVersion();
  public Properties getConfiguration();
  public boolean getIsReady();
  public void stop();
  public void finaliseShutdown();
}
