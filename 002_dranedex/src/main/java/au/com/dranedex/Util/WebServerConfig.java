/*
 * Plain holder for web server settings, filled by WebServer.loadConfigFromProperties; the XStream
 * alias names its XML element WebServer.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("WebServer")
public class WebServerConfig {
    public int Port;
    public String API_KEY;
    public Integer TimeDriftToleranceSeconds;
    public String WWW_Root;
    public boolean EnableCache;
    public boolean EnableSSI;
    public Integer NoThreads;
    /**
     * Starts empty rather than null so host rules can be appended directly.
     */
    public List<WebServerConfigIPAddress> Hosts = new ArrayList<WebServerConfigIPAddress>();
    
    public WebServerConfig(){}    
}
