/*
 * Holds the application's name, version, start date and host name in a nested AppDetails.
 */
package au.com.dranedex.Util;

import java.util.Date;

public class appAboutWrapper {
	public static class AppDetails {
		public String Name;
		public String Version;
		public Date StartDate;
		public String Hostname;
	}

	public AppDetails App = new AppDetails();
}
