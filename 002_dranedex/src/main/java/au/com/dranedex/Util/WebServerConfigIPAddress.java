/*
 * An address with allow or deny access, read and written by XStream as a Host element.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Host")
public class WebServerConfigIPAddress {
	public String Address;
	public WebAccessEnum Access;
}
