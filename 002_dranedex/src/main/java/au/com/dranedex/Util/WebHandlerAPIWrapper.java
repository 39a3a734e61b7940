/*
 * Wraps one handler object whose class carries a WebPath template. The constructor splits the
 * template into segments and records the "${name}" placeholders in order. It maps one WebGET and
 * one WebPOST method by verb and finds fields named URL and Params for injection. A GET method is
 * registered only when its parameter count equals the placeholder count. matches compares a split
 * request path with the template and captures the placeholder values. Without a WebPath
 * annotation, an error is logged and the wrapper's fields stay null.
 */
package au.com.dranedex.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandlerAPIWrapper {
	private static Logger logger = LoggerFactory.getLogger(WebHandlerAPIWrapper.class);
	
	public Object Handler;
	public Field fieldURL;
	public Field fieldParams;
	public String Path;
	public String[] URIParts;
	public List<String> ParamNames = new ArrayList<String>();
	
	/**
	 * Keyed by HTTP verb, so each verb has one method; if several methods carry the same
	 * annotation, the one scanned last wins.
	 */
	private Map<String, WebHandlerAPIWrapperMethod> Details = new HashMap<String, WebHandlerAPIWrapperMethod>();

	public WebHandlerAPIWrapper(Object handler) {
		if(handler.getClass().isAnnotationPresent(WebPath.class)) {
		
			Path = handler.getClass().getAnnotation(WebPath.class).value();
			URIParts = Path.split("/");
			for(String p : URIParts) {
				if(isParameter(p)) {
					ParamNames.add(getParameterName(p));
				}
			}
			
			Method[] methods = handler.getClass().getDeclaredMethods();
			for(Method m : methods) {
				if(m.getParameterCount() == ParamNames.size()) {
					if(m.isAnnotationPresent(WebGET.class)) {	
						WebGET gattr = m.getAnnotation(WebGET.class);					
						WebHandlerAPIWrapperMethod wmdet = new WebHandlerAPIWrapperMethod();
						wmdet.auth = gattr.Authentication();
						wmdet.roles = gattr.Roles();
						wmdet.method = m;
						
						if(m.isAnnotationPresent(WebContent.class)) {
							WebContent mediat = m.getAnnotation(WebContent.class);
							wmdet.contentType = mediat.value().toString();
						}
						
						Details.put(WebServer.GET, wmdet);
					}
				}
				
			
				if(m.isAnnotationPresent(WebPOST.class)) {
					WebPOST gattr = m.getAnnotation(WebPOST.class);					
					WebHandlerAPIWrapperMethod wmdet = new WebHandlerAPIWrapperMethod();
					wmdet.auth = gattr.Authentication();
					wmdet.roles = gattr.Roles();
					wmdet.method = m;
					
					if(m.isAnnotationPresent(WebContent.class)) {
						WebContent mediat = m.getAnnotation(WebContent.class);
						wmdet.contentType = mediat.value().toString();
					}
					
					Details.put(WebServer.POST, wmdet);
				}
			}
			
			Field[] fields = handler.getClass().getDeclaredFields();
			for(Field f : fields) {
			
				// Field names match case-insensitively; URL must be exactly String and Params
				// exactly Map, or injection is skipped with a warning.
				if(f.getName().equalsIgnoreCase("URL")) {
					if(f.getType().equals(String.class))
					{
						fieldURL = f;
					}
					else
					{
						Util_Logger.warning(logger, "Detected field URL is class "+ f.getType().getName() + " is not assignable from String, skipping URL variable injection");
					}
				}
				else if(f.getName().equalsIgnoreCase("Params")) {
					if(f.getType().equals(Map.class))
					{
						fieldParams = f;
					}
					else
					{
						Util_Logger.warning(logger, "Detected field Params is class "+ f.getType().getName() + " is not assignable from String, skipping URL variable injection");
					}
				}
			}
				
			
			
			Handler = handler;
		}
		else {
			Util_Logger.errorNoRaise(logger, "Error registering handler " +handler.getClass().getName()+", no path defined");
		}
		
	}
	

	
	/**
	 * For example, "${id}" is a parameter and getParameterName gives "id".
	 */
	private boolean isParameter(String part) {
		return (part.startsWith("${") && part.endsWith("}"));
	}
	
	private String getParameterName(String part) {
		//Strips the surrounding "${" and "}"
		return part.substring(2, part.length()-1);
	}
	
	/**
	 * Extra request segments beyond the template are ignored; literal segments compare
	 * case-insensitively. For example, "/API/item/42" against "/api/item/${id}" matches with
	 * id=42.
	 */
	public WebExecutionParams matches(String[] pathparts) {
		WebExecutionParams ret = new WebExecutionParams();
		ret.Matches = false;
		
		if(pathparts.length >= URIParts.length) {
			ret.Matches = true;
			for(int i = 0; i < URIParts.length; i++) { 
				
				if(isParameter(URIParts[i])) {
					ret.Params.put(getParameterName(URIParts[i]), pathparts[i]);
				}
				else if(!(URIParts[i].equalsIgnoreCase(pathparts[i]))) 
				{
					ret.Matches = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null for an unregistered verb, and resolveRequest then skips this wrapper.
	 */
	public WebHandlerAPIWrapperMethod getMethod(String httpType) {
		
		return Details.get(httpType);
	}
}
