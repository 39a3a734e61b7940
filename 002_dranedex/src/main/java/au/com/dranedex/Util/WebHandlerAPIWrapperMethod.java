/*
 * Holds one handler method with its authentication mode, roles and response content type.
 */
package au.com.dranedex.Util;

import java.lang.reflect.Method;

class WebHandlerAPIWrapperMethod {
	public Method method;
	public WebSecurityAuthenticationEnum auth;
	public String[] roles;
	public String contentType;
}
