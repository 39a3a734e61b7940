package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: pdrFileTranslationBase
 * </p>
 * <p>
 * Description: Base class for file translation functions. A translation
 * function implements some logic which converts files and output filenames
 * before they are sent to an output data source. Typically these will include
 * unzip/zip of files and checking filenames before they are output.
 * </p>
 */
public class pdrFileTranslationBase {

	/** Collection of name/value pairs used by implementation */
	private Map<String, String> Params = new HashMap<String, String>();

	/**
	 * Determine whether any arguments have been added to the provider
	 * @return True if not empty
	 */
	public boolean hasParams() {
		return !Params.isEmpty();
	}
	
	/**
	 * Get one of the argument values
	 * @param Name Name of the argument
	 * @return Argument value (null if no value found)
	 */
	public String getParam(String Name) {
		String value = null;
		if (!Util.isBlank(Name)) {
			value = Params.get(Name.toUpperCase());
		}
		return value;
	}

	/**
	 * Set one of the argument values
	 * @param Name Name of the argument
	 * @param Value Value to be set
	 */
	public void setParam(String Name, String Value) {
		if (!Util.isBlank(Name)) {
			Params.put(Name.toUpperCase(), Value);
		}
	}

}
