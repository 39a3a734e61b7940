package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.Properties;

/**
 * <p>
 * Title: pdrConnectionFactoryNull
 * </p>
 * <p>
 * Description: Connections that list nothing and drop what is put (mode NULL)
 * </p>
 */
public class pdrConnectionFactoryNull implements pdrConnectionFactoryInt {

	private static Properties itsConfiguration;

	private static class SingletonHolder {
		private static pdrConnectionFactoryNull instance = new pdrConnectionFactoryNull();
	}

	public static pdrConnectionFactoryNull getInstance() {
		return SingletonHolder.instance;
	}

	public static void setConfiguration(Properties Configuration) {
		itsConfiguration = Configuration;
	}

	@Override
	public String getName() {
		return "NULL";
	}

	@Override
	public boolean getIsReady() {
		return true;
	}

	@Override
	public void resetPool() {
	}

	@Override
	public void clearDataState() {
	}

	@Override
	public pdrConnectionInt getConnection(String DataSourceId) {
		return new pdrConnectionNull(DataSourceId);
	}

	@Override
	public void freeConnection(pdrConnectionInt Connection) {
	}
}
