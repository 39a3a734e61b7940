/*
 * Returns the status report of one batcher thread as JSON, found by matching the parsed thread
 * path value against each handler's getId.
 */
package au.com.dranedex.Pdr.Batcher.API;

import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

@WebPath("/api/app/threads/${thread}/status")
public class WebAPIBatcherThreadStatus
{
	@WebGET
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(String thread) throws Exception {
		int threadId = Integer.parseInt(thread);
		pdrBatcherHandlerInt batcherHandler = null;
		for (pdrBatcherHandlerInt batcher : pdrBatcherHandlerManager.getInstance().getHandlers()) {
			if (batcher.getId() == threadId) {
				batcherHandler = batcher;
				break;
			}
		}
		if (batcherHandler != null) {
			return JsonUtilities.toJson(batcherHandler.getStatusReport());
		} else {
			// Unlike the configuration endpoint, an unknown id is reported by throwing rather than
			// by returning null.
			throw new Exception("Invalid batcher thread " + thread);
		}
	}
}
