/*
 * Lists every handler held by pdrBatcherHandlerManager as JSON, one appThread entry per handler
 * carrying its configured ThreadId and Name.
 */
package au.com.dranedex.Pdr.Batcher.API;

import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

@WebPath("/api/app/threads")
public class WebAPIBatcherThreads
{
	@WebGET
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		appThreads batcherThreads = new appThreads();
		for (pdrBatcherHandlerInt batcher : pdrBatcherHandlerManager.getInstance().getHandlers()) {
			appThread batcherThread = new appThread();
			// Taken from the config's ThreadId, not from getId(), which is what the per-thread
			// endpoints match against.
			batcherThread.Id = batcher.getConfig().ThreadId;
			batcherThread.Name = batcher.getConfig().Name;
			batcherThreads.threads.add(batcherThread);
		}
		String json = JsonUtilities.toJson(batcherThreads);
		return json;
	}
}
