package au.com.dranedex.Pdr.Batcher.Transport;

/**
 * <p>
 * Title: pdrConnectionFactoryNull
 * </p>
 * <p>
 * Description: Connections that list nothing and drop what is put (mode NULL); otherwise as the LOCAL factory
 * </p>
 */
public class pdrConnectionFactoryNull extends pdrConnectionFactoryLocal {

	private static class SingletonHolder {
		private static pdrConnectionFactoryNull instance = new pdrConnectionFactoryNull();
	}

	public static pdrConnectionFactoryNull getInstance() {
		return SingletonHolder.instance;
	}

	@Override
	public String getName() {
		return "NULL";
	}

	@Override
	public pdrConnectionInt getConnection(String DataSourceId) {
		return new pdrConnectionNull(DataSourceId);
	}
}
