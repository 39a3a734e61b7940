/*
 * Gates every HTTP request by the caller's IP before handing it to a subclass. The final handle
 * method reads the host rules from the WebServer singleton's config, so WebServer.init must have
 * run first. An allowed request has its body read into one string and passed to processRequest,
 * while a refused one gets a 403 from outputResponse. Subclasses supply processRequest and can
 * reuse outputResponse and getSourceAddress.
 */
package au.com.dranedex.Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebHandlerBase implements HttpHandler {
    private static Logger logger = LoggerFactory.getLogger(WebHandlerBase.class);
    
    public abstract void processRequest(HttpExchange t, String requestBody) throws IOException;
    
    /**
     * Returns the textual IP address of the remote peer, which is the value the host rules are
     * matched against.
     */
    public String getSourceAddress(HttpExchange t) {
        return t.getRemoteAddress().getAddress().getHostAddress();
    }
    
    protected void outputResponse(HttpExchange t, int httpStatusCode, String s) throws IOException {
        t.sendResponseHeaders(httpStatusCode, s.length());
        try (OutputStream os = t.getResponseBody()) {
            os.write(s.getBytes());
        }
    }

    private String readRequestBody(HttpExchange t) {
        String requestBody = null;
        if (t.getRequestBody() != null) {
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                isr = new InputStreamReader(t.getRequestBody());
                br = new BufferedReader(isr);
                // Lines are joined with no separator, so line breaks in the body are dropped; an
                // empty body gives an empty string.
                requestBody = br.lines().collect(Collectors.joining(""));
            }finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch(Exception ee) {}
                }
                if (isr != null) {
                    try {
                        isr.close();
                    }
                    catch(Exception ee) {}
                }
            }            
        }
        return requestBody;
    }
    
    @Override
    public final void handle(HttpExchange t) throws IOException {
        final String sourceAddress = getSourceAddress(t);
        final WebServerConfig webServerConfig = WebServer.getInstance().getConfig();
        boolean accessAllowed=true;
        
        //Are there access controls on hosts?
        if (webServerConfig.Hosts!=null && webServerConfig.Hosts.size()>0) {
            // Once any rule exists the default flips to deny, so an address that matches no rule
            // is refused. Every matching rule overwrites the result, so the last match decides:
            // with rules [ALLOW A, DENY B] where both patterns match an address, it ends up
            // denied.
            accessAllowed = false;
            for (WebServerConfigIPAddress ip : webServerConfig.Hosts) {    
                if (Util.wildCardMatch(ip.Address, sourceAddress)) {
                    if (ip.Access==WebAccessEnum.ALLOW) {
                        accessAllowed = true;
                    }else if (ip.Access==WebAccessEnum.DENY) {
                        accessAllowed = false;
                    }
                }
            }
        }
        
        if (accessAllowed==false) {
            Util_Logger.warning(logger, "Rejected web request from unauthorised host IP " + sourceAddress);
        }
        
        if (accessAllowed) {
            processRequest(t, readRequestBody(t));
        }else {
            
            outputResponse(t, 403, "403 (Forbidden)");            
        }
    }
}
