/*
 * Gives out FTP connections, with one session pool per data source id, created on first use.
 * getConnection borrows a session, sets binary transfer and wraps it. freeConnection gives the
 * session back to its pool, or drops it when the connection reports a disconnect. setConfiguration
 * must run before the first getConnection, since each new pool is built from the static
 * configuration of that moment.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.FtpConnectionInt;
import au.com.dranedex.Util.FtpConnectionPool;
import au.com.dranedex.Util.Util;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;


/**
 * <p>
 * Title: pdrConnectionFactoryFtp
 * </p>
 * <p>
 * Description: Connections to FTP, FTPS and SFTP servers (mode FTP), one session pool per data source id
 * </p>
 */
public class pdrConnectionFactoryFtp implements pdrConnectionFactoryInt {

	private static Properties itsConfiguration;

	/**
	 * computeIfAbsent on a ConcurrentHashMap creates only one pool per id when threads race.
	 */
	private Map<String, FtpConnectionPool> itsPools = new ConcurrentHashMap<String, FtpConnectionPool>();

	private static class SingletonHolder {
		private static pdrConnectionFactoryFtp instance = new pdrConnectionFactoryFtp();
	}

	public static pdrConnectionFactoryFtp getInstance() {
		return SingletonHolder.instance;
	}

	public static void setConfiguration(Properties Configuration) {
		itsConfiguration = Configuration;
	}

	@Override
	public String getName() {
		return "FTP";
	}

	@Override
	public boolean getIsReady() {
		return true;
	}

	@Override
	public void resetPool() {
		// Empties each pool but keeps it in the map for later borrowing.
		for (FtpConnectionPool pool : itsPools.values()) {
			pool.clear();
		}
	}

	@Override
	public void clearDataState() {
	}

	/**
	 * @return a connection over a pooled session; throws unchecked when no session can be opened
	 */
	@Override
	public pdrConnectionInt getConnection(String DataSourceId) {
		FtpConnectionPool pool = itsPools.computeIfAbsent(DataSourceId,
				id -> new FtpConnectionPool(id, itsConfiguration, Util.getProperty(itsConfiguration, "instance_identifier", pdrBatcher.APP_NAME)));
		FtpConnectionInt session = null;
		try {
			session = pool.getConnection();
			session.setType("binary");
			// Only a value of true, in any case, turns on last-modified extraction; it defaults to
			// false.
			return new pdrConnectionFtp(DataSourceId, session,
					Util.getProperty(itsConfiguration, "batcher_" + DataSourceId + "_ftp_extract_last_modified_date", "false").equalsIgnoreCase("true"));
		} catch (Exception e) {
			// session is still null when borrowing itself failed, so there is nothing to
			// invalidate.
			if (session != null) {
				pool.invalidateConnection(session);
			}
			throw new IllegalStateException("Unable to connect to data source " + DataSourceId + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void freeConnection(pdrConnectionInt Connection) {
		// instanceof is false for null and for other connection types, so those are ignored.
		if (Connection instanceof pdrConnectionFtp) {
			pdrConnectionFtp connection = (pdrConnectionFtp) Connection;
			FtpConnectionPool pool = itsPools.get(connection.getDataSourceId());
			FtpConnectionInt session = connection.getSession();
			// A disconnected session is discarded rather than pooled again.
			if (connection.isDisconnected()) {
				pool.invalidateConnection(session);
			} else {
				// The throttle is reset before return so the next borrower starts unthrottled.
				session.resetBandwidthThrottle();
				pool.returnConnection(session);
			}
		}
	}
}
