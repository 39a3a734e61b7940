/*
 * Serves GET /api/monitor/logger with pending log records as XML, or null when none are cached or
 * left on disk.
 */
package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

@WebPath("/api/monitor/logger")
public class WebAPIMonitorLogger
{
    @WebGET
    @WebContent(WebContent.MediaType.TEXT_XML)
    public String getLoggerData() 
        throws Exception
    {
        return pdrMonitorManager.getInstance().getLatestLogRecs();
    }
}
