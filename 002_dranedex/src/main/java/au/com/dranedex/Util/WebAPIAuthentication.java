/*
 * Public POST endpoint that parses JSON credentials from the request body and returns the
 * authentication manager's token as plain text.
 */
package au.com.dranedex.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/authentication")
public class WebAPIAuthentication {
	
	private static Logger logger = LoggerFactory.getLogger(WebAPIAuthentication.class);
	
	@WebPOST(Authentication=WebSecurityAuthenticationEnum.PUBLIC)
	@WebContent(WebContent.MediaType.TEXT_PLAIN)
	public String login(String postdata) throws Exception {

		if(Util.isBlank(postdata)) {
			throw new Exception("Detected empty POST data");
		}
		
		UserCredentials credentials = JsonUtilities.fromJson(postdata, UserCredentials.class);
		
	
		String ret = "";
		AuthenticationManager autm = AuthenticationManager.getInstance();
		// When the manager is disabled, any credentials pass and an empty string is returned; when
		// enabled, a blank token means rejection and raises an exception.
		if(autm.isEnabled()) {
			ret = autm.authenticateUser(credentials.Username, credentials.Password);
			if(Util.isBlank(ret)) {
				throw new Exception("Login failed");
			}
		}
		else {
			Util_Logger.warning(logger, "Authentication Manager is not configured, allowing guest login");
		}
		return ret;
	}
	
	
}
