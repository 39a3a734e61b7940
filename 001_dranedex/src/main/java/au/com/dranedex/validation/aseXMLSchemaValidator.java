/*
 * Validates an XML document against an XSD chosen by a resource directory and a schema version.
 * isValid buffers the whole input as a string, then builds a schema validator. It plugs in a
 * SimpleErrorHandler backed by two fresh lists, so problems are collected rather than thrown.
 * Warnings are only logged; collected errors are joined and raised as one exception, so the method
 * either returns true or throws.
 */
package au.com.dranedex.validation;

import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

public class aseXMLSchemaValidator {
	private static Logger logger = LoggerFactory.getLogger(aseXMLSchemaValidator.class);
	
	private String ResourceDir;
	private String SchemaVersion;
	
	public aseXMLSchemaValidator(String resourceDir, String schemaVersion) {
		super();
		
		ResourceDir   = resourceDir;
		SchemaVersion = schemaVersion;
	}
	
	public boolean isValid(BufferedReader reader) throws Exception {
		StringBuilder   sb = new StringBuilder();
		String line = null;
		String newLine = System.getProperty("line.separator");

		try {
			// Lines are rejoined with the platform separator, so line endings in the validated
			// text may differ from the input; the reader is not closed here.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append(newLine);
			}
		} catch(Exception ex) {
			throw new Exception("Error reading XML document: " + ex.getMessage(), ex);
		}

		// Validate the aseXML document against its respective schema
		String   schemaValidationError = null;
		
		try {
			StringReader xmlReader = new StringReader(sb.toString());
			try {
	
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setValidating(false);
				factory.setNamespaceAware(true);
				SchemaFactory  schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				// validate the document against aseXML_<version>.xsd
				String schemaDefPath = ResourceDir + "/aseXML/" + SchemaVersion + "/aseXML_" + SchemaVersion + ".xsd";
				
				// For resource directory "res" and version "v1", the schema is read from
				// res/aseXML/v1/aseXML_v1.xsd.
				Validator validator = schemaFactory.newSchema( new File(schemaDefPath) ).newValidator();
				// do not resolve external DTDs or schemas referenced by the validated document
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				List<SAXParseException> exceptions = new LinkedList<SAXParseException>();
				List<SAXParseException> warnings   = new LinkedList<SAXParseException>();
				SimpleErrorHandler handler = new SimpleErrorHandler();
				handler.setExceptions(exceptions);
				handler.setWarnings(warnings);
				
				validator.setErrorHandler(handler);			
				validator.validate( new StreamSource(xmlReader) );			
				if ( !exceptions.isEmpty() ) {
					for (SAXParseException ex : exceptions) {
						// Messages are joined with no separator, and the null start lets the first
						// message begin the string: errors "A" then "B" give "AB".
						schemaValidationError = (schemaValidationError == null ? "" : schemaValidationError) + ex.getMessage();
					}
				}

				if ( !warnings.isEmpty() ) {
					for (SAXParseException w : warnings) {
						Util_Logger.warning(logger, "Schema " + SchemaVersion + " validation warning: " + w.getLocalizedMessage());
					}
				}
			} finally {
				if(xmlReader != null) { xmlReader.close(); }
			}
		} catch(Exception ex) {
			// Failures inside the block, such as an unreadable schema file, are wrapped here; the
			// blank check below sits outside, so its exception is not wrapped again.
			throw new Exception("Error validating aseXML document: " + ex.getMessage(), ex);
		}
		
		if ( !Util.isBlank(schemaValidationError) ) {
			throw new Exception("Detected schema validation error: " + schemaValidationError);			
		}
		
		return(true);
	}
}
