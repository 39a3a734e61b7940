package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrDataSourceFactory
 * </p>
 * <p>
 * Description: Factory class which maintains a list of available data source
 * types which can be connected to (including destination data sources). Methods
 * are provided to reset connection pools and reset individual state information
 * objects for each connection type.
 * </p>
 */
public class pdrDataSourceFactory {

	private static Logger logger = LoggerFactory.getLogger(pdrDataSourceFactory.class);

	private static Properties itsConfiguration;

	/** List of available connection types, keyed by name */
	private Map<String, pdrConnectionFactoryInt> itsSources;
	/** All factories loaded without problems */
	private boolean isReady = false;
	/** All okay until one of the child objects reports otherwise */
	private boolean allOK = true;

	private pdrDataSourceFactory() {

		// Initialise any factories which we want to register for creating
		// connections. To extend this to more or different connection types,
		// for each new connection factory implement pdrConnectionFactoryInt then call 
		// registorFactory and provide an instance
		itsSources = new HashMap<String, pdrConnectionFactoryInt>();
		
		pdrConnectionFactoryFtp.setConfiguration(itsConfiguration);
		this.registorFactory(pdrConnectionFactoryFtp.getInstance());
		
		pdrConnectionFactoryLocal.setConfiguration(itsConfiguration);
		this.registorFactory(pdrConnectionFactoryLocal.getInstance());
		
		pdrConnectionFactoryWeb.setConfiguration(itsConfiguration);
		this.registorFactory(pdrConnectionFactoryWeb.getInstance());

		pdrConnectionFactoryNull.setConfiguration(itsConfiguration);
		this.registorFactory(pdrConnectionFactoryNull.getInstance());

		isReady = allOK;

	}

	private static class SingletonHolder {
		private static pdrDataSourceFactory instance = new pdrDataSourceFactory();
	}

	public static pdrDataSourceFactory getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Set properties which setup the default configuration of the connection and poll thread objects
	 * @param Configuration Default properties
	 */
	public static void setConfiguration(Properties Configuration) {
		
		itsConfiguration = Configuration;
	}
	
	/**
	 * Add a connection factory to the list of available connection helpers
	 * 
	 * @param pcfi Connection factory instance
	 */
	public void registorFactory(pdrConnectionFactoryInt pcfi) {
		itsSources.put(pcfi.getName().toUpperCase(), pcfi);
		allOK = allOK && pcfi.getIsReady();
	}

	public boolean getIsReady() {
		return isReady;
	}
	
	public pdrConnectionFactoryInt getFactory(String Name) {
		return itsSources.get(Name.toUpperCase());
	}
	
	public void resetPool() {
		// Reset connection pools of all factories
		for (pdrConnectionFactoryInt pcfi: itsSources.values()) {
			pcfi.resetPool();
		}
	}
	
	public void clearDataState() {
		// Clear data state of all factories
		for (pdrConnectionFactoryInt pcfi: itsSources.values()) {
			pcfi.clearDataState();
		}
	}

}
