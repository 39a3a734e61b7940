/*
 * Serves GET /api/app/about as JSON holding the application name, version, start date and local
 * host name, taken from the ApplicationManager singleton.
 */
package au.com.dranedex.Util;

import java.net.InetAddress;

@WebPath("/api/app/about")
public class WebAPIAppAbout
{ @WebGET
  @WebContent(WebContent.MediaType.APPLICATION_JSON) 
  public String getStatus()
  {  appAboutWrapper app = new appAboutWrapper();
     
     app.App.Name      = ApplicationManager.getInstance().getApplication().getAppName();
     app.App.Version   = ApplicationManager.getInstance().getApplication().getAppVersion();
     app.App.StartDate = ApplicationManager.getInstance().getStartDate();
     // If the host name lookup fails, Hostname is left unset and the other fields are still
     // returned.
     try { app.App.Hostname = InetAddress.getLocalHost().getHostName(); }
     catch(Exception exp)
     { /* ignore */; }
     
     return JsonUtilities.toJson(app);
  }
}
