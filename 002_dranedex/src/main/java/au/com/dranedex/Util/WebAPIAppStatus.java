/*
 * Serves a GET endpoint returning the thread monitor's status as JSON, or null when the monitor
 * isn't running.
 */
package au.com.dranedex.Util;

@WebPath("/api/app/status")
public class WebAPIAppStatus {
	
	@WebGET
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus() {
		String ret = null;
		threadMonitor tm = threadMonitor.getInstance();
		if(tm.getIsRunning()) {
			ret = JsonUtilities.toJson(tm.getStatus());
		}
		return ret;
	}

	

}
