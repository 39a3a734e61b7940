/*
 * Keeps one DocumentBuilderFactory for the process, created on the first getInstance through the
 * holder class. It is namespace aware, refuses any DOCTYPE and turns off external entities.
 * getParser hands out a new DocumentBuilder on each call, since builders are not meant to be
 * shared between threads.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML.Xml;

import au.com.dranedex.Util.Util_Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands out namespace-aware DOM parsers that resolve no external entities.
 */
public class BatcherDOMParserFactory
{
	private static Logger logger = LoggerFactory.getLogger(BatcherDOMParserFactory.class);

	private DocumentBuilderFactory itsFactory;
	private boolean itsAllOK;

	private BatcherDOMParserFactory()
	{
		try
		{
			itsFactory = DocumentBuilderFactory.newInstance();
			itsFactory.setNamespaceAware(true);
			itsFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			itsFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			itsFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			itsFactory.setExpandEntityReferences(false);
			// A trial build makes a feature this parser does not support fail here, so itsAllOK
			// stays false.
			itsFactory.newDocumentBuilder();
			itsAllOK = true;
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error initialising XML parser factory: " + e.getMessage(), e);
		}
	}

	private static class SingletonHolder
	{
		private static BatcherDOMParserFactory instance = new BatcherDOMParserFactory();
	}

	public static BatcherDOMParserFactory getInstance()
	{
		return SingletonHolder.instance;
	}

	/** True when the parsers could be set up */
	public boolean getAllOK()
	{
		return itsAllOK;
	}

	public DocumentBuilder getParser() throws Exception
	{
		DocumentBuilder parser = itsFactory.newDocumentBuilder();
		// Fatal errors are thrown, nothing is printed
		parser.setErrorHandler(new DefaultHandler());
		return parser;
	}
}
