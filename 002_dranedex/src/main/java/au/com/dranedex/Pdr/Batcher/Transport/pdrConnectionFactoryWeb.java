package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

/**
 * <p>
 * Title: pdrConnectionFactoryWeb
 * </p>
 * <p>
 * Description: Connections to web servers (mode WEB). Keys per data source id:
 * batcher_&lt;id&gt;_host (base URL), _proxy_address, _proxy_port, _ftp_timeout (seconds)
 * and _ftp_extract_last_modified_date; otherwise as the LOCAL factory
 * </p>
 */
public class pdrConnectionFactoryWeb extends pdrConnectionFactoryLocal {

	private static Properties itsConfiguration;

	private static class SingletonHolder {
		private static pdrConnectionFactoryWeb instance = new pdrConnectionFactoryWeb();
	}

	public static pdrConnectionFactoryWeb getInstance() {
		return SingletonHolder.instance;
	}

	public static void setConfiguration(Properties Configuration) {
		itsConfiguration = Configuration;
	}

	@Override
	public String getName() {
		return "WEB";
	}

	/** BACKUP positions restart when backup threads are switched on */
	@Override
	public void clearDataState() {
		pdrFileWebManager.getInstance().clearCache();
	}

	@Override
	public pdrConnectionInt getConnection(String DataSourceId) {
		String prefix = "batcher_" + DataSourceId + "_";
		String proxyAddress = Util.getProperty(itsConfiguration, prefix + "proxy_address", null);
		Proxy proxy = null;
		if (!Util.isBlank(proxyAddress)) {
			int proxyPort = Integer.parseInt(Util.getProperty(itsConfiguration, prefix + "proxy_port", "80"));
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
		}
		int timeoutSecs = Integer.parseInt(Util.getProperty(itsConfiguration, prefix + "ftp_timeout", "200"));
		boolean modifiedTime = Util.getProperty(itsConfiguration, prefix + "ftp_extract_last_modified_date", "false").equalsIgnoreCase("true");
		return new pdrConnectionWeb(DataSourceId, Util.getProperty(itsConfiguration, prefix + "host", null), proxy,
				timeoutSecs, timeoutSecs, modifiedTime);
	}
}
