/*
 * Top-level configuration, read from the XML element Config, holding the app's identity and one
 * sub-configuration per subsystem.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Config")
public class AppConfiguration {
  public String AppName;
  public String AppVersion;
  public Class AppClass;
  public int ThreadStatusReportingInterval = 3600;
  public AlertConfig Alert;
  public DatabaseConfig Database;
  public WebServerConfig WebServer;
  public AuthenticationConfig Authentication;
  public String AppExtensionClass;
  
  /**
   * ApplicationManager.loadConfig calls this after unmarshalling; it is empty here, so a subclass
   * can override it to fill fields the file left unset.
   */
  public void applyDefaults(){
  }
}
