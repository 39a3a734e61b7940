package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrFileTranslationFactory
 * </p>
 * <p>
 * Description: This class instantiates specific file translation implementation
 * objects when requested
 * </p>
 */
public class pdrFileTranslationFactory {

	private static Logger logger = LoggerFactory.getLogger(pdrDataSourceFactory.class);

	/** List of available translator types, keyed by ID */
	private Map<String, pdrFileTranslationInt> itsSources;

	private pdrFileTranslationFactory() {

		itsSources = new HashMap<String, pdrFileTranslationInt>();

		registorTranslator(new pdrFileTranslationNone());
		registorTranslator(new pdrFileTranslationZip());
		registorTranslator(new pdrFileTranslationUnzip());
		registorTranslator(new pdrFileTranslationFileRename());

	}

	private static class SingletonHolder {
		private static pdrFileTranslationFactory instance = new pdrFileTranslationFactory();
	}

	public static pdrFileTranslationFactory getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Add a file translation instance to the factory of available translators
	 */
	public void registorTranslator(pdrFileTranslationInt pfti) {
		itsSources.put(pfti.getId().toUpperCase(), pfti);
	}

	/**
	 * Get a new instance of a file translator based on an ID. Throws an
	 * exception if the ID is not known.
	 * 
	 * @return Translator object
	 */
	public pdrFileTranslationInt getTranslator(String Id) throws Exception {
		pdrFileTranslationInt translator = itsSources.get(Id.toUpperCase());
		if (translator == null) {
			throw new Exception("Invalid file translator ID " + Id);
		}

		// Create a new instance of the object based on the class instance
		return translator.getClass().newInstance();
	}

	/**
	 * Get an instance of the default translator
	 * 
	 * @return Translator object
	 */
	public pdrFileTranslationInt getTranslatorDefault() {

		return new pdrFileTranslationNone();
	}

}
