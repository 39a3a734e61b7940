/*
 * Process-wide list of running handlers. Iteration works on a snapshot, so registering during a
 * scan does not throw. getHandlers returns the live list. getHandler scans in order and returns
 * the first handler with the id, so a later duplicate is never found.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the running handlers, in registration order.
 */
public class pdrBatcherHandlerManager
{
	private List<pdrBatcherHandlerInt> itsHandlers = new CopyOnWriteArrayList<pdrBatcherHandlerInt>();

	private static class SingletonHolder
	{
		private static pdrBatcherHandlerManager instance = new pdrBatcherHandlerManager();
	}

	public static pdrBatcherHandlerManager getInstance()
	{
		return SingletonHolder.instance;
	}

	public void registerHandler(pdrBatcherHandlerInt handler)
	{
		itsHandlers.add(handler);
	}

	public List<pdrBatcherHandlerInt> getHandlers()
	{
		return itsHandlers;
	}

	/**
	 * @return the handler of the thread id, or null
	 */
	public pdrBatcherHandlerInt getHandler(int threadId)
	{
		for (pdrBatcherHandlerInt handler : itsHandlers)
		{
			if (handler.getId() == threadId)
			{
				return handler;
			}
		}
		return null;
	}
}
