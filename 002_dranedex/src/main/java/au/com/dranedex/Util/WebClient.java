/*
 * Sends outbound HTTP GET and POST requests, optionally through an HTTP proxy and with
 * per-instance timeouts set in seconds. Each call opens a connection with getHttpURLConnection,
 * optionally signs it with signRequest, sends the request and converts the reply with
 * readResponse. When an API key is given, signRequest adds an HMAC signature and a millisecond
 * timestamp header. The server side recomputes the signature over the same URL, body and
 * timestamp. Transfer failures are logged and yield an empty WebHttpResponse instead of an
 * exception.
 */
package au.com.dranedex.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient {
	/**
	 * A blank proxy address means requests bypass any proxy; the port is only read when an address
	 * is set.
	 */
	private String itsProxyAddress;
	private Integer itsProxyPort;
	/**
	 * Timeouts are in seconds; null leaves the JDK's default timeout in place.
	 */
	private Integer itsTimeoutConnectionSecs;
	private Integer itsTimeoutTransferSecs;

	
	public WebClient(String proxyAddress, Integer proxyPort
			, Integer timeoutConnectionSecs, Integer timeoutTransferSecs) {
		itsProxyAddress = proxyAddress;
		itsProxyPort = proxyPort;
		itsTimeoutConnectionSecs = timeoutConnectionSecs;
		itsTimeoutTransferSecs = timeoutTransferSecs;
	}
	
	
	private static Logger logger = LoggerFactory.getLogger(WebClient.class);
	
	/**
	 * Builds and configures the connection without connecting it, and returns null after logging
	 * if any step fails.
	 */
	private HttpURLConnection getHttpURLConnection(String method, URL url) throws ApplicationException {
		
		HttpURLConnection ret = null;
		try {
		
			Proxy proxy  = null;
			if(!Util.isBlank(itsProxyAddress)) {
				SocketAddress addr = new InetSocketAddress(itsProxyAddress, itsProxyPort);
				proxy = new Proxy(Proxy.Type.HTTP, addr);
			}
            
            if(proxy == null) {
            	// Proxy.NO_PROXY makes the connection ignore system-wide proxy settings as well.
            	ret = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            }
            else {
            	ret = (HttpURLConnection) url.openConnection(proxy);
            }
        
            ret.setRequestMethod(method);
			ret.setAllowUserInteraction(false);
			ret.setDoInput(true);
			// Only POST writes a body, so output is enabled for that method alone.
			ret.setDoOutput(method.equalsIgnoreCase(WebServer.POST));
			if(itsTimeoutConnectionSecs != null)
				ret.setConnectTimeout(itsTimeoutConnectionSecs*1000);
			if(itsTimeoutTransferSecs != null)
				ret.setReadTimeout(itsTimeoutTransferSecs*1000);		
			ret.setUseCaches(false);
		} catch(Exception ex) {
			if(ret != null) ret.disconnect();
			ret = null;
			Util_Logger.error(logger, "Error connecting to HTTP URL " + url.toString() + ": " + ex.getMessage(), ex);
		}
		return ret;
	}
	
	/**
	 * Builds the response from the status code, content type and body text.
	 */
	private WebHttpResponse readResponse(HttpURLConnection connection) throws IOException {
		
		WebHttpResponse ret = new WebHttpResponse();
		ret.ReturnCode = connection.getResponseCode();
		if(!Util.isBlank(connection.getContentType())){
			ret.ContentType = connection.getContentType();	
		}
		// HttpURLConnection throws from getInputStream for status 400 and above, so such replies
		// are read from the error stream instead.
		if(connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
			try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// Lines are rejoined with "\n", so CRLF endings become LF and any trailing newline
				// is dropped.
				ret.Body = br.lines().collect(Collectors.joining("\n"));
			}
		}
		else {
			// An error without a body has no error stream
			if(connection.getErrorStream() != null) {
				try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
					ret.Body = br.lines().collect(Collectors.joining("\n"));
				}
			}
			if(Util.isBlank(ret.Body)) {
				// Falls back to the status line's reason text, e.g. "Not Found" for a 404 with no
				// body.
				ret.Body = connection.getResponseMessage();
			}
		}
		return ret;
	}
	
	/**
	 * A blank key leaves the request unsigned.
	 */
	private void signRequest(HttpURLConnection connection, String key, URL url, String body) throws Exception {
		if(!Util.isBlank(key)) {
			// The same millisecond timestamp is both signed and sent, so the receiver can rebuild
			// the signature and check clock drift.
			long requesttime = (new Date()).getTime();
			String signature = WebHelper.signRequest(key, url, body, requesttime);
			connection.setRequestProperty(WebServer.HTTP_HEADER_AUTHORIZATION, "HMAC " + signature);
			connection.setRequestProperty(WebServer.HTTP_HEADER_TIMESTAMP, Long.toString(requesttime));		
		}
	}
	

	
	/**
	 * Returns an empty response object, not an exception, when the transfer fails.
	 */
	public WebHttpResponse doGet(URL targetURL, String apiKey) throws ApplicationException {
		WebHttpResponse ret = new WebHttpResponse();
		HttpURLConnection connection = null;
		try {
			connection = getHttpURLConnection(WebServer.GET, targetURL);
			signRequest(connection, apiKey, targetURL, null);
			connection.connect();
			ret = readResponse(connection);
			connection.disconnect();
		} catch(Exception e) {
			try {connection.disconnect();} catch (Exception dce) {}
			Util_Logger.error(logger, "Error transferring HTTP request from " + targetURL + ": " + e.getMessage(), e);
		}
		return ret;
	}
	
	public WebHttpResponse doPost(URL targetURL, String apiKey, WebContent.MediaType postDataType, String postData) throws ApplicationException {
		WebHttpResponse ret = new WebHttpResponse();
		HttpURLConnection connection = null;
		try {
			connection = getHttpURLConnection(WebServer.POST, targetURL);
			// Signing happens before the body is written, because the body is part of the
			// signature.
			signRequest(connection, apiKey, targetURL, postData);

			// Media type constants become header values by replacing underscores, e.g.
			// APPLICATION_JSON becomes "APPLICATION/JSON".
			connection.setRequestProperty("Content-Type", postDataType.toString().replace('_', '/'));
			connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
			 
			// Opening the output stream implicitly connects, so the later connect() call has no
			// further effect.
			OutputStream os = connection.getOutputStream();
			os.write(postData.getBytes());

			
			connection.connect();
			ret = readResponse(connection);
			connection.disconnect();
		} catch(Exception e) {
			try {connection.disconnect();} catch (Exception dce) {}
			Util_Logger.error(logger, "Error transferring HTTP request from " + targetURL + ": " + e.getMessage(), e);
		}
		return ret;
	}

	
}
