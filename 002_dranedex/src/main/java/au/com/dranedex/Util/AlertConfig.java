/*
 * Empty XStream-mapped holder whose XML element is named Alert.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

//Alert configuration holder
@XStreamAlias("Alert")
public class AlertConfig {
  public AlertConfig() {}
}
