package au.com.dranedex.Util;

//Application-level checked exception, raised by Util_Logger.error after the message is logged
public class ApplicationException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApplicationException(String message) {
    super(message);
  }

  public ApplicationException(String message, Throwable cause) {
    super(message, cause);
  }
}
