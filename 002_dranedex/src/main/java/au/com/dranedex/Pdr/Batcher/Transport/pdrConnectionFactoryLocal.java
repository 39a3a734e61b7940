package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.Properties;

/**
 * <p>
 * Title: pdrConnectionFactoryLocal
 * </p>
 * <p>
 * Description: Connections to the local file system (mode LOCAL)
 * </p>
 */
public class pdrConnectionFactoryLocal implements pdrConnectionFactoryInt {

	private static class SingletonHolder {
		private static pdrConnectionFactoryLocal instance = new pdrConnectionFactoryLocal();
	}

	public static pdrConnectionFactoryLocal getInstance() {
		return SingletonHolder.instance;
	}

	/** LOCAL connections read no configuration */
	public static void setConfiguration(Properties Configuration) {
	}

	@Override
	public String getName() {
		return "LOCAL";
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
		return new pdrConnectionLocal(DataSourceId);
	}

	@Override
	public void freeConnection(pdrConnectionInt Connection) {
	}
}
