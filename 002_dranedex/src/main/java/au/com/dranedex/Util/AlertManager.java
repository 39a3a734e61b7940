/*
 * Static store of alert configuration: configureAlert keeps the Alert member of an
 * AppConfiguration, and getConfig returns it, null before configuring.
 */
package au.com.dranedex.Util;

import java.util.Properties;

//Keeps the alert configuration of the application
public class AlertManager {
  private static AlertConfig itsConfig;

  public static AlertConfig loadConfigFromProperties(Properties properties) {
    return new AlertConfig();
  }

  public static void configureAlert(AppConfiguration config) {
    itsConfig = config.Alert;
  }

  public static AlertConfig getConfig() {
    return itsConfig;
  }
}
