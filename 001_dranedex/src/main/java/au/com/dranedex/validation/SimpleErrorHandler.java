/*
 * Collects SAX parse problems into lists supplied by the caller instead of throwing. Warnings go
 * to one list, while both recoverable and fatal errors go to the other.
 */
package au.com.dranedex.validation;

import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class SimpleErrorHandler implements ErrorHandler {
	private List<SAXParseException> Exceptions;
	
	/**
	 * Both lists must be set before the handler is used; until then they are null and any callback
	 * would throw NullPointerException.
	 */
	public void setExceptions(List<SAXParseException> exceptions) { Exceptions = exceptions; }
	public List<SAXParseException> getExceptions()                { return Exceptions; }
	
	private List<SAXParseException> Warnings;
	
	public void setWarnings(List<SAXParseException> warnings) { Warnings = warnings; }
	public List<SAXParseException> getWarnings()              { return Warnings; }
	
	public SimpleErrorHandler() {
		super();
	}
	
	@Override
	public void warning(SAXParseException e) { 
		Warnings.add(e); 
	}
	
	@Override
	public void error(SAXParseException e) { 
		Exceptions.add(e); 
	}
	
	@Override
	public void fatalError(SAXParseException e) { 
		Exceptions.add(e); 
	}
}
