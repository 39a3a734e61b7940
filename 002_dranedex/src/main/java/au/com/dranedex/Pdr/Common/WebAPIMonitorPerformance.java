/*
 * Serves GET /api/monitor/performance with cached performance records as XML, else the oldest
 * overflow file, else null.
 */
package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

@WebPath("/api/monitor/performance")
public class WebAPIMonitorPerformance
{
    @WebGET
    @WebContent(WebContent.MediaType.TEXT_XML)
    public String getPerformanceData() 
        throws Exception
    {
        return pdrMonitorManager.getInstance().getLatestPerfRecs();
    }
}
