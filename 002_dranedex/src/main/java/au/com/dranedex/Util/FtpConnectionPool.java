/*
 * Wraps a commons-pool2 GenericObjectPool of FTP sessions built by FtpConnectionPoolFactory for
 * one id. Callers borrow a session with getConnection and give it back with returnConnection, or
 * with invalidateConnection when it has failed.
 */
package au.com.dranedex.Util;

import java.util.Properties;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

//Pool of the FTP sessions of one data source
public class FtpConnectionPool {
	private GenericObjectPool<FtpConnectionInt> itsPool;

	public FtpConnectionPool(String id, Properties configuration, String applicationId) {
		GenericObjectPoolConfig<FtpConnectionInt> config = new GenericObjectPoolConfig<FtpConnectionInt>();
		// With testOnBorrow set, the pool checks each session through the factory before lending
		// it out.
		config.setTestOnBorrow(true);
		itsPool = new GenericObjectPool<FtpConnectionInt>(new FtpConnectionPoolFactory(id, configuration, applicationId), config);
	}

	public FtpConnectionInt getConnection() throws Exception {
		return itsPool.borrowObject();
	}

	public void returnConnection(FtpConnectionInt connection) {
		itsPool.returnObject(connection);
	}

	//Drops a broken session
	public void invalidateConnection(FtpConnectionInt connection) {
		try {
			itsPool.invalidateObject(connection);
		} catch (Exception e) {
			//already destroyed
		}
	}

	public void clear() {
		itsPool.clear();
	}
}
