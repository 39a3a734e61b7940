package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the handler of a thread mode (batcher_thread_N_mode).
 */
public class pdrBatcherHandlerFactory
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerFactory.class);

	private static class SingletonHolder
	{
		private static pdrBatcherHandlerFactory instance = new pdrBatcherHandlerFactory();
	}

	public static pdrBatcherHandlerFactory getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * @return the handler, or null for a mode without a handler
	 */
	public pdrBatcherHandlerInt getProcessor(String mode, pdrBatcherHandlerConfig config) throws Exception
	{
		String operation = mode.toUpperCase();
		// The operation names the thread and the Quartz job
		config.Operation = operation;
		switch (operation)
		{
			case pdrBatcher.THREAD_MODE_CONSUMER:
				return new pdrBatcherHandlerConsumer(config);
			case pdrBatcher.THREAD_MODE_CONSUMER_RO:
				return new pdrBatcherHandlerConsumerReadOnly(config);
			case pdrBatcher.THREAD_MODE_CONSUMER_CACHE:
				return new pdrBatcherHandlerConsumerCache(config);
			case pdrBatcher.THREAD_MODE_ASEXML:
				return new pdrBatcherHandlerAseXML(config);
			default:
				Util_Logger.warning(logger, "Unsupported mode " + mode + " for batcher thread " + config.ThreadId + ", thread not started");
				return null;
		}
	}
}
