/*
 * Pluggable extension reporting its name and version, with initialise, start and stop steps.
 */
package au.com.dranedex.Util;

//Extension library loaded through application_extension_class
public interface ApplicationExtensionInt {
  public String name();
  public String version();
  public void initialise() throws Exception;
  public void start() throws Exception;
  public void stop() throws Exception;
}
