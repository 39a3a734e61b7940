/*
 * Registers one outbound and one inbound transformer with the shared pdrFileTranslationFactory
 * instance when initialise is called. start and stop only write a log line, and name and version
 * return fixed strings.
 */
package au.com.dranedex.transform;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationFactory;
import au.com.dranedex.Util.ApplicationExtensionInt;
import au.com.dranedex.Util.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of the Transition Tool mandatory extension. This class registers the
 * custom Transformer with the factory.
 */
public class B2BExtension implements ApplicationExtensionInt {
	private static Logger logger = LoggerFactory.getLogger(B2BExtension.class);


	@Override
	public void initialise() throws Exception {
		Util_Logger.info(logger, "Initialising B2BExtension");	
		pdrFileTranslationFactory inst = pdrFileTranslationFactory.getInstance();
		
		// Construction and registration happen together here. An exception from either constructor
		// or from registration propagates out of initialise, which declares throws Exception.
		B2BOutboundTransformer outboundTransform = new B2BOutboundTransformer();
		inst.registorTranslator(outboundTransform);
		
		B2BInboundTransformer inboundTransformer =new B2BInboundTransformer();
		inst.registorTranslator(inboundTransformer);
		
	}

	@Override
	public String name() {
		return "POCTransitionTool";
	}

	@Override
	public String version() {
		return "v1.0.0";
	}

	@Override
	public void start() {
		Util_Logger.info(logger, "Starting B2BExtension");		
	}

	@Override
	public void stop() {
		Util_Logger.info(logger, "Stopping B2BExtension");
		
	}
}
