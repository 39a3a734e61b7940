/*
 * Sends each message to the given SLF4J logger and then to every registered listener, together
 * with a level string and the logger's name. warning and errorNoRaise accept an optional
 * Throwable. error logs the same way as errorNoRaise and then throws ApplicationException with the
 * same message and cause.
 */
package au.com.dranedex.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

//Logging facade: error() logs and then raises an ApplicationException, errorNoRaise() only logs
public class Util_Logger {
  public static final String DEBUG   = "DEBUG";
  public static final String INFO    = "INFO";
  public static final String WARNING = "WARNING";
  public static final String ERROR   = "ERROR";

  /**
   * A copy-on-write list lets listeners be added while messages are being sent, without any
   * locking.
   */
  private static List<Util_LoggerListenerInt> itsListeners = new CopyOnWriteArrayList<Util_LoggerListenerInt>();

  public static void addListener(Util_LoggerListenerInt listener) {
    itsListeners.add(listener);
  }

  private static void notifyListeners(String level, Logger logger, String message, Throwable exp) {
    for (Util_LoggerListenerInt listener : itsListeners) {
      try {
        listener.logEvent(level, logger.getName(), message, exp);
      } catch (Exception e) {
        // A failing listener is reported only at debug level, and straight to SLF4J, so the
        // failure is not passed back to the listeners and does not stop the ones after it.
        logger.debug("Log listener failed: " + e.getMessage());
      }
    }
  }

  public static void debug(Logger logger, String message) {
    logger.debug(message);
    notifyListeners(DEBUG, logger, message, null);
  }

  public static void info(Logger logger, String message) {
    logger.info(message);
    notifyListeners(INFO, logger, message, null);
  }

  public static void warning(Logger logger, String message) {
    warning(logger, message, null);
  }

  public static void warning(Logger logger, String message, Throwable exp) {
    logger.warn(message, exp);
    notifyListeners(WARNING, logger, message, exp);
  }

  public static void errorNoRaise(Logger logger, String message) {
    errorNoRaise(logger, message, null);
  }

  public static void errorNoRaise(Logger logger, String message, Throwable exp) {
    logger.error(message, exp);
    notifyListeners(ERROR, logger, message, exp);
  }

  public static void error(Logger logger, String message) throws ApplicationException {
    error(logger, message, null);
  }

  public static void error(Logger logger, String message, Throwable exp) throws ApplicationException {
    errorNoRaise(logger, message, exp);
    throw new ApplicationException(message, exp);
  }
}
