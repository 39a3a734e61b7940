package au.com.dranedex.Pdr.Batcher.Validator;

import au.com.dranedex.Pdr.Batcher.Processor.aseXML.Xml.BatcherDOMParserFactory;

import java.io.File;

/**
 * A downloaded XML file (also an aseXML acknowledgement) must be well-formed.
 */
public class pdrFileValidatorXml implements pdrFileValidatorInt
{
	@Override
	public String[] acceptFileTypes()
	{
		return new String[] { "XML", "ACK", "AC1" };
	}

	@Override
	public boolean validate(File file)
	{
		try
		{
			BatcherDOMParserFactory.getInstance().getParser().parse(file);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
