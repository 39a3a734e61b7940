/*
 * Dispatches incoming HTTP requests to handler classes registered with the WebServer singleton.
 * resolveRequest picks the registered wrapper whose path template best matches the request and has
 * a method for the HTTP verb. validateRequest then applies the method's authentication mode:
 * public, bearer token, or HMAC signature with timestamp. processRequest creates a fresh handler
 * instance, injects the path and query map into it, and invokes the method reflectively with the
 * captured path parameters. It then writes the returned string with a status code. The API key,
 * drift tolerance and handler list come from the shared WebServer configuration.
 */
package au.com.dranedex.Util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandlerAPI extends WebHandlerBase {


	
	private static Logger logger = LoggerFactory.getLogger(WebHandlerAPI.class);
	
	
	/**
	 * Holds one routing result: the matched wrapper, the values captured from the path, and the
	 * method chosen for the verb.
	 */
	class WebRequest {
		public WebHandlerAPIWrapper wrapper = null;
		public WebExecutionParams execParams = null;
		public WebHandlerAPIWrapperMethod exec = null;
		/**
		 * Index i follows the placeholder order in the path template, so the i-th handler argument
		 * is the i-th "${...}" segment.
		 */
		public String getParam(int i) {
			String paramName = wrapper.ParamNames.get(i);
			return this.execParams.Params.get(paramName);
		}
		public int getNoParams() {
			return this.wrapper.ParamNames.size();
		}
	}
	
	private WebRequest resolveRequest(HttpExchange httpExchange) {
		
		WebRequest request = null;
		String method = httpExchange.getRequestMethod();
		String path = httpExchange.getRequestURI().getPath();
		// A leading "/" yields an empty first element, e.g. "/api/app/status" gives ["", "api",
		// "app", "status"]; templates are split the same way, so indices line up.
		String[] uriparts = path.split("/");
		
		Util_Logger.info(logger, "Received " + method + " request at " + path + " from " + httpExchange.getRemoteAddress().getHostString());
		for(WebHandlerAPIWrapper h : WebServer.getInstance().itsHandlers) {
			WebHandlerAPIWrapper hit = null;
			WebExecutionParams hitParams = null;
			
			WebHandlerAPIWrapperMethod m = h.getMethod(method);
			if(m != null) {
				WebExecutionParams params = h.matches(uriparts);
				if(params.Matches) {
					hit = h;
					hitParams = params;
				}
			}
			
			// A longer template beats a shorter one; at equal length, the template with fewer
			// parameters wins; otherwise the first registered match is kept. For example,
			// "/api/item/list" is chosen over "/api/item/${id}" for that path.
			if(hit != null) {
				//No other matches yet
				if(request == null) {
					request = new WebRequest();
					request.exec = m;
					request.wrapper = hit;
					request.execParams = hitParams;
				}
				else if(hit.URIParts.length > request.wrapper.URIParts.length) {
					request.exec = m;
					request.wrapper = hit;
					request.execParams = hitParams;
				}
				else if(hit.URIParts.length == request.wrapper.URIParts.length) {
					if(hit.ParamNames.size() < request.wrapper.ParamNames.size()) {
						request.exec = m;
						request.wrapper = hit;
						request.execParams = hitParams;
					}
				}
			}
		}
		
		return request;
	}
	
	/**
	 * Returns false, after logging, for every rejection or error, so the caller has a single 403
	 * branch.
	 */
	private boolean validateRequest(HttpExchange httpExchange, String postData, WebRequest wreq) {
		
		boolean ret = false;
		try {

			if(wreq.exec.auth == WebSecurityAuthenticationEnum.PUBLIC) {
				ret = true;
			}
			else {
			
				String authString = httpExchange.getRequestHeaders().getFirst(WebServer.HTTP_HEADER_AUTHORIZATION);
	
	
				String authtype = null;
				String authcode = null;
				
				if(!Util.isBlank(authString)) {
					// The header must be exactly "Type code" with one space; any other shape
					// leaves both parts null and fails the missing-detail check below.
					String[] parts = authString.split(" ");
					if(parts != null && parts.length == 2) {
						authtype = parts[0];
						authcode = parts[1];
					}
				}
	
		
				String apiKey = WebServer.getInstance().getConfig().API_KEY;
				AuthenticationManager autm = AuthenticationManager.getInstance();
				// With the authentication manager disabled and no API key configured, every
				// non-public request is accepted.
				if((!autm.isEnabled()) && Util.isBlank(apiKey)) {
					ret = true;//No authentication!
				}
				else {
		
					if(Util.isBlank(authcode)) {
						throw new Exception("Missing authentication detail in request header");
					}
					
					if(Util.isBlank(authtype)) {
						throw new Exception("Missing authentication type in request header");
					}
					
					if(authtype.equalsIgnoreCase("BEARER")) {
						ret = autm.validateToken(authcode);
					}
					else if(authtype.equalsIgnoreCase("HMAC")) {
				
						Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
						SecretKeySpec secret_key = new SecretKeySpec(apiKey.getBytes(), "HmacSHA256");
						sha256_HMAC.init(secret_key);
						Long requesttime = -1L;
	
						String reqTime = httpExchange.getRequestHeaders().getFirst(WebServer.HTTP_HEADER_TIMESTAMP);
						
						if(Util.isBlank(reqTime)) {
							throw new Exception("Missing request header X-TIMESTAMP");
						}
						if(Util.isInteger(reqTime)) {
							requesttime = Long.parseLong(reqTime);
						}
						else {
							throw new Exception("Invalid request header value for X-TIMESTAMP");
						}
		
						if(Util.isBlank(reqTime)) {
							throw new Exception("Missing request header X-TIMESTAMP");
						}
						
						String ownsignature = WebHelper.signRequest(apiKey, new URL("http://" + httpExchange.getRequestHeaders().getFirst("Host") + httpExchange.getRequestURI()), postData, requesttime);
							
						// MessageDigest.isEqual compares the two signatures in time independent of
						// where they first differ.
						if(ownsignature == null || !MessageDigest.isEqual(authcode.getBytes(StandardCharsets.UTF_8), ownsignature.getBytes(StandardCharsets.UTF_8))) {
							throw new Exception("Invalid request signature");
						}
						
						// A null tolerance disables the drift check.
						Integer tolerance = WebServer.getInstance().getConfig().TimeDriftToleranceSeconds;
		
						if(tolerance != null) {
							long now = (new Date()).getTime();
							// Drift is in whole seconds, e.g. now 1,000,000 ms and request 940,000
							// ms gives 60, which a tolerance of 30 rejects.
							double drift = Math.abs((now - requesttime)/1000L);
							if(drift > tolerance) {
								throw new Exception("Invalid timestamp exceeds drift threshold of " + tolerance.toString() + " seconds");
							}
						}
						
						ret = true;
					}
					else {
						throw new Exception("Unknown authentication type ["+authtype+"] in request header");
					}
				}
			}
		}
		catch(Exception ex)
		{
			ret = false;
			Util_Logger.errorNoRaise(logger, "Error validating web request: " + ex.getMessage(), ex);
		}
		
		return ret;
	}
	
	@Override
	public void processRequest(HttpExchange httpExchange, String postData) throws IOException {

		WebRequest req = resolveRequest(httpExchange);
		String method = httpExchange.getRequestMethod();
		String path = httpExchange.getRequestURI().getPath();
		

		
		// Stays 503 whenever the handler or the reflection call fails; only a completed invocation
		// sets 200.
		int responseCode = 503;
		String responseBody = "Internal server error";
		String contentType = null;

		Object handler = null;
		if(req == null) {
			responseCode = 404;
			contentType = WebContent.MediaType.TEXT_PLAIN.toString();
			responseBody = "Invalid URL for " + method + " at " + path ;
			Util_Logger.errorNoRaise(logger, responseBody + " requested by " + httpExchange.getRemoteAddress().getHostString());
		}
		else {
		
			if(!validateRequest(httpExchange, postData, req)) {
				responseCode = 403;
				contentType = WebContent.MediaType.TEXT_PLAIN.toString();
				responseBody = "403 (Forbidden)";
			}
			else {
				
				try {
					// A new instance per request, made through the no-argument constructor, keeps
					// the injected URL and Params fields separate between requests.
					handler =  req.wrapper.Handler.getClass().newInstance();
					
					if(req.wrapper.fieldURL != null) {
						req.wrapper.fieldURL.setAccessible(true);
						// Only the decoded path is injected, without the query string.
						req.wrapper.fieldURL.set(handler, path);
					}
					
					if(req.wrapper.fieldParams != null) {
						Map<String, String> paramMap = WebHelper.queryStringToMap(httpExchange.getRequestURI().getQuery());
						req.wrapper.fieldParams.setAccessible(true);
						req.wrapper.fieldParams.set(handler, paramMap);
					}
			
					// Null when the method lacks WebContent, in which case no Content-Type header
					// is sent.
					contentType = req.exec.contentType;

					
					// GET methods receive only the path parameters; all other verbs receive the
					// request body first, followed by the path parameters.
					if(method.equalsIgnoreCase(WebServer.GET)) {
						if(req.getNoParams() == 0) {
							responseBody = (String) req.exec.method.invoke(handler);
						}
						else if(req.getNoParams() == 1) {
							responseBody = (String) req.exec.method.invoke(handler, req.getParam(0));
						}
						else if(req.getNoParams() == 2) {
							responseBody = (String) req.exec.method.invoke(handler, req.getParam(0), req.getParam(1));
						}
						else if(req.getNoParams() == 3) {
							responseBody = (String) req.exec.method.invoke(handler, req.getParam(0), req.getParam(1), req.getParam(2));
						}
						else if(req.getNoParams() == 4) {
							responseBody = (String) req.exec.method.invoke(handler, req.getParam(0), req.getParam(1), req.getParam(2), req.getParam(3));
						}
						else if(req.getNoParams() == 5) {
							responseBody = (String) req.exec.method.invoke(handler, req.getParam(0), req.getParam(1), req.getParam(2), req.getParam(3), req.getParam(4));
						}
						else {
							// Arguments are spread by hand, so five path parameters is the
							// ceiling.
							throw new Exception("Internal error, unable to invoke handler with > 5 arguments");
						}
						
					}
					else {
						if(req.getNoParams() == 0) {
							responseBody = (String) req.exec.method.invoke(handler, postData);
						}
						else if(req.getNoParams() == 1) {
							responseBody = (String) req.exec.method.invoke(handler, postData, req.getParam(0));
						}
						else if(req.getNoParams() == 2) {
							responseBody = (String) req.exec.method.invoke(handler, postData, req.getParam(0), req.getParam(1));
						}
						else if(req.getNoParams() == 3) {
							responseBody = (String) req.exec.method.invoke(handler, postData, req.getParam(0), req.getParam(1), req.getParam(2));
						}
						else if(req.getNoParams() == 4) {
							responseBody = (String) req.exec.method.invoke(handler, postData, req.getParam(0), req.getParam(1), req.getParam(2), req.getParam(3));
						}
						else if(req.getNoParams() == 5) {
							responseBody = (String) req.exec.method.invoke(handler, postData, req.getParam(0), req.getParam(1), req.getParam(2), req.getParam(3), req.getParam(4));
						}
						else {
							throw new Exception("Internal error, unable to invoke handler with > 5 arguments");
						}	
					}

					responseCode = 200;
				}catch(InvocationTargetException e) {				
					Util_Logger.errorNoRaise(logger, "Error in Web Handler: " + e.getCause().getMessage(), new Exception(e.getCause()));
					contentType = WebContent.MediaType.TEXT_PLAIN.toString();
					String prefix = "Error processing request: ";
					String message = e.getCause().getMessage();
					if(message != null && message.startsWith(prefix)) 
						responseBody = message;
					else
						responseBody = prefix + message;
				}catch(Exception e) {			
					Util_Logger.errorNoRaise(logger, "Error in Web Handler: " + e.getMessage(), e);
					contentType = WebContent.MediaType.TEXT_PLAIN.toString();
					responseBody = "Internal server error: " + e.getMessage();
				}
			}	
		}
		
		try {
			Headers responseHeaders = httpExchange.getResponseHeaders();
			if(!Util.isBlank(contentType)) {
				contentType = contentType.replace('_', '/');
				responseHeaders.add("Content-Type", contentType);
			}
			
			if(responseBody == null) 
				responseBody = "";
			// The Content-Length sent to the client is the byte count of the encoded body, not its
			// character count.
			byte[] responseBytes = responseBody.getBytes();
			httpExchange.sendResponseHeaders(responseCode, responseBytes.length);
			OutputStream os = httpExchange.getResponseBody();
			os.write(responseBytes);
			os.close();
		}catch(Exception e) {			
			Util_Logger.errorNoRaise(logger, "Error writing HTTP response: " + e.getMessage(), e);
		}
	}
}
