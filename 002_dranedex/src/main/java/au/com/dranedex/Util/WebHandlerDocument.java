/*
 * Serves static files from the configured WWW_Root for requests that passed the host check in the
 * base class. The URI path is appended to the root and canonicalised. The request then gets a 403
 * if the root is blank or the path escapes it, and a 404 if it is not a regular file. Otherwise
 * the bytes come from the WebServerCache singleton, with a Content-Type picked by extension.
 */
package au.com.dranedex.Util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandlerDocument extends WebHandlerBase {
    private static Logger logger = LoggerFactory.getLogger(WebHandlerDocument.class);
    
    @Override
    public void processRequest(HttpExchange t, String requestBody) throws IOException {        
        final WebServerConfig webServerConfig = WebServer.getInstance().getConfig();
        final String wwwRoot = webServerConfig.WWW_Root;
        final URI uri = t.getRequestURI();        
        final File requestedFile = new File(wwwRoot + uri.getPath()).getCanonicalFile();
        
        if (Util.isBlank(wwwRoot)) {
            outputResponse(t, 403, "403 (Forbidden)");
        }else if (!requestedFile.toPath().startsWith(new File(wwwRoot).getCanonicalFile().toPath())) {
            //Make sure that the requested file is within the WWW_Root folder to prevent 
            //directory traversal attacks.
            outputResponse(t, 403, "403 (Forbidden)");
            Util_Logger.errorNoRaise(logger, "Detected suspected directory traversal attack, requested directory is " + requestedFile.getPath() + " from " + t.getRemoteAddress().getHostString());
        }else if (!requestedFile.isFile()) {
            //Check that the file exists, and is not a directory.
            outputResponse(t, 404, "404 (Not Found)");
        }else {
            //Set the content type.  This is required by some browsers as sometimes they 
            //assume the file is text/html.
            final Headers h = t.getResponseHeaders();
            // Matching is on the lowercased name, so INDEX.HTML is served as text/html; extensions
            // other than these four get no Content-Type header.
            final String lowerCaseFilename = requestedFile.getName().toLowerCase();
            
            //Just set the types we know about
            if (lowerCaseFilename.endsWith(".html")) {
                h.add("Content-Type", "text/html");
            }else if (lowerCaseFilename.endsWith(".css")) {
                h.add("Content-Type", "text/css");
            }else if (lowerCaseFilename.endsWith(".js")) {
                h.add("Content-Type", "application/javascript");
            }else if (lowerCaseFilename.endsWith(".svg")) {
                h.add("Content-Type", "image/svg+xml");
            }
            
            byte[] response = null;
            int httpStatusCode=200;
            try {
                response = WebServerCache.getInstance().getContent(requestedFile);
            }catch(Exception ee) {
                Util_Logger.errorNoRaise(logger, "Error reading content from server: " + ee.getMessage(), ee); 
                response = "Error reading content from server".getBytes();                
                // A failed read is reported as 503 with a short text body instead of propagating
                // the exception.
                httpStatusCode=503;
            }
                          
            // The length passed is the byte count of the array, so the declared length matches
            // what is written.
            t.sendResponseHeaders(httpStatusCode, response.length);
            try (OutputStream os = t.getResponseBody()) {
                os.write(response);
            }
        }
        
    }
   
}
