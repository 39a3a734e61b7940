/*
 * Owns the single embedded HTTP server and the configuration that the request handlers read.
 * Callers build a WebServerConfig with loadConfigFromProperties, pass it to init, then call start.
 * init keeps the config only when it is non-null with a positive port; otherwise start only logs
 * that the server is disabled. Handlers fetch getInstance().getConfig() on every request, so this
 * config is state shared by all of them. stop releases the server and any fixed thread pool.
 */
package au.com.dranedex.Util;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {   
    public static final String GET                    = "GET";
    public static final String POST                   = "POST";
    public static final String API_KEY_HEADER_NAME    = "API_KEY";
    public static final String HTTP_HEADER_TIMESTAMP  = "X-TIMESTAMP";
    public static final String HTTP_HEADER_AUTHORIZATION  = "AUTHORIZATION";
    
    private static Logger logger = LoggerFactory.getLogger(WebServer.class);
    private HttpServer server;
    private ExecutorService itsExecutor;
    public List<WebHandlerAPIWrapper> itsHandlers = new ArrayList<WebHandlerAPIWrapper>();
    private boolean itsIsEnabled=false;
    private WebServerConfig itsConfig;
    
    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and the JVM's class initialisation makes that thread-safe.
     */
    private static class SingletonHolder { 
        private static WebServer instance = new WebServer();
    }
    
    public static WebServer getInstance() {
        return SingletonHolder.instance;
    }
    
    private WebServer() {}
    
    public void addHandler(Object o) {       
        itsHandlers.add(new WebHandlerAPIWrapper(o));
    }
    
    public WebServerConfig getConfig() {
        return itsConfig;
    }
    
    public static WebServerConfig loadConfigFromProperties(Properties properties) {
        WebServerConfig webServerConfig = new WebServerConfig();
        
        String webServerPort = Util.getProperty(properties, "web_server_port", null);
        // A missing or non-numeric port leaves Port at 0, which makes init refuse the config and
        // keeps the server disabled.
        if (Util.isInteger(webServerPort)) {
            webServerConfig.Port = Integer.parseInt(webServerPort);
        }else {
            Util_Logger.warning(logger, "Missing or invalid parameter web_server_port for API access web server");
        }
        
        // The key falls back to the hash property of pdr_key.properties, and then to the literal
        // placeholder if that is absent too.
        webServerConfig.API_KEY = Util.getProperty(properties, "web_server_api_key",Util.getProperty("pdr_key.properties", "hash","YOUR_API_KEY"));        
        webServerConfig.WWW_Root = Util.getProperty(properties, "web_server_root_dir",null);    
        // Both flags default to true; any value other than true, ignoring case, turns them off.
        webServerConfig.EnableCache = Util.getProperty(properties, "web_server_enable_cache","true").equalsIgnoreCase("true")?true:false;   
        webServerConfig.EnableSSI = Util.getProperty(properties, "web_server_enable_SSI","true").equalsIgnoreCase("true")?true:false;
        
        final String noThreads = Util.getProperty(properties, "web_server_no_threads",null);
        if (Util.isBlank(noThreads)==false) {
            // A non-blank value that is not an integer throws NumberFormatException here; a blank
            // one leaves NoThreads null, which makes start use the default executor.
            webServerConfig.NoThreads = new Integer(noThreads);
        }
        
        final String hostsAllow = Util.getProperty(properties, "web_server_host_allow",null);
        if (Util.isBlank(hostsAllow)==false) {
            // Entries are split on commas and not trimmed, so blank ones are skipped but 'a, b'
            // keeps the leading space on the second entry.
            final String[] ips = hostsAllow.split(",");
            if (ips != null) {
                for (String ip : ips) {
                    if (Util.isBlank(ip)==false) {
                        WebServerConfigIPAddress ipa = new WebServerConfigIPAddress();
                        ipa.Address = ip;
                        ipa.Access = WebAccessEnum.ALLOW;
                        webServerConfig.Hosts.add(ipa);
                    }
                }
            }
        }
        
        // Deny rules are appended after every allow rule, and handle lets the last matching rule
        // win, so an address matched by both an allow and a deny pattern is refused.
        final String hostsDeny = Util.getProperty(properties, "web_server_host_deny",null);
        if (Util.isBlank(hostsDeny)==false) {
            final String[] ips = hostsDeny.split(",");
            if (ips != null) {
                for (String ip : ips) {
                    if (Util.isBlank(ip)==false) {
                        WebServerConfigIPAddress ipa = new WebServerConfigIPAddress();
                        ipa.Address = ip;
                        ipa.Access = WebAccessEnum.DENY;
                        webServerConfig.Hosts.add(ipa);
                    }
                }
            }
        }
        
        return webServerConfig;
    }
    
    public void init(WebServerConfig config) {
        if (config!=null && config.Port>0) {
            itsConfig = config;
            itsIsEnabled = true;            
        }
    }
        
    public void start() throws ApplicationException {
        try {
            if (itsIsEnabled) {                
                Util_Logger.info(logger, "Starting web server for API access");
            
                // A backlog of 0 lets the system pick its default. HttpServer routes each request
                // to the context with the longest matching path prefix, so /api paths go to
                // WebHandlerAPI and all other paths go to WebHandlerDocument.
                server = HttpServer.create(new InetSocketAddress(itsConfig.Port), 0);
                server.createContext("/api", new WebHandlerAPI());
                server.createContext("/", new WebHandlerDocument());           
                if (itsConfig.NoThreads!=null) {
                    itsExecutor = Executors.newFixedThreadPool(itsConfig.NoThreads);
                    server.setExecutor(itsExecutor);
                }else {
                    server.setExecutor(null); // creates a default executor
                }
                
                server.start();             
                
                Util_Logger.info(logger, "Started web server on URI http://" + getHostName() + ":" + itsConfig.Port);
                if (Util.isBlank(itsConfig.API_KEY)) {
                    Util_Logger.warning(logger, "Web Server API key is not defined, access is insecure");
                }else {
                    Util_Logger.info(logger, "Web Server API key is defined");
                }
            }else {
                Util_Logger.warning(logger, "Web server for API access is disabled");
            }
        }catch(Exception ee) {
            // Any failure while creating or starting the server is caught here and passed to the
            // logger instead of propagating out of this block.
            Util_Logger.error(logger, "Error starting web server: " + ee.getMessage(), ee);
        }
    }
    
    public void stop() {
        if (server != null) {
            // Waits up to one second for exchanges in progress to finish before closing.
            server.stop(1);
        }
        // The pool's threads would otherwise keep the JVM alive; start() makes a new one
        if (itsExecutor != null) {
            itsExecutor.shutdown();
        }
    }
    
    private String getHostName() {
        // Used only for the startup log line; localhost is kept when the local name cannot be
        // resolved.
        String hostName = "localhost";
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        }catch(Exception ee) {
            //Return default name
        }
        return hostName;
    }
}
