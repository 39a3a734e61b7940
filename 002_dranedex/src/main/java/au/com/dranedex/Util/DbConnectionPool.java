package au.com.dranedex.Util;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide access to a GenericObjectPool from which Database
 * Connections can be promptly retrieved rather than (re)created from
 * the JDBC DriverManager.
 */
public class DbConnectionPool {

	private static Logger logger = LoggerFactory.getLogger(DbConnectionPool.class);
	/**
	 * volatile so that a pool replaced by clearCache is seen by threads calling getConnection
	 * without locking.
	 */
	private volatile GenericObjectPool<Connection> itsPool;
	private Date itsPoolLastCleared;
	private int itsPoolTimeoutMins;
	private DatabaseConfig itsConfig;
	private DbConnectionPoolFactory itsFactory;
	private DbHandler itsDb;

	/**
	 * 
	 * @param config db.config
	 * @param name      application name
	 * @param version   application version
	 * @throws ApplicationException
	 */
	public DbConnectionPool(DatabaseConfig config, String name, String version)
			throws ApplicationException {

		this.itsConfig = config;

		// The handler class is named in config and must have a public (DatabaseConfig, String,
		// String) constructor. Any failure goes to Util_Logger.error.
		try {
			itsDb = (DbHandler) Class.forName(itsConfig.DbHandler)
					.getConstructor(DatabaseConfig.class, String.class, String.class).newInstance(itsConfig, name, version);
		} catch (Exception e) {
			Util_Logger.error(logger,"Error setting up database connection pool manager " + e.getMessage(), e);
		}
		
		
		// This subclass only adds logging. A new connection is logged with +1 because the pool
		// does not count it as active until makeObject returns.
		itsFactory = new DbConnectionPoolFactory (itsDb, name, version) {
			@Override
			public synchronized PooledObject<Connection> makeObject() throws Exception {
				PooledObject<Connection> _pooledObject = super.makeObject();
				logConnectionPoolState(1);
				return _pooledObject;
			}

			@Override
			public void destroyObject(PooledObject<Connection> pooledObject) throws Exception {
				super.destroyObject(pooledObject);
				logConnectionPoolState(0);
			}
		};
		createDatabaseConnectionPool();

	}

	public DbHandler getDbHandler() {
		return itsDb;
	}
	/**
	 * Also rebuilds the pool. An existing pool is cleared and closed first, with errors ignored,
	 * so its connections are released before the replacement.
	 */
	private void createDatabaseConnectionPool() {
		if (itsPool != null) {
			try {
				itsPool.clear();
				itsPool.close();
			} catch (Exception e) {
			}
		}
		GenericObjectPoolConfig _config = new GenericObjectPoolConfig();
		// Borrowers block while all DbPoolMaxConnections are in use, for at most
		// DbPoolMaxWaitForConnectionSecs; the default of 60 gives 60000 ms.
		_config.setBlockWhenExhausted(true);
		_config.setMinIdle(itsConfig.DbPoolMinConnections);  // minimum number of connections
		_config.setMaxTotal(itsConfig.DbPoolMaxConnections); // maximum number of connections

		_config.setTestWhileIdle(true); // Validate idle connections during eviction runs
		// The defaults run eviction every 120000 ms and evict connections idle for more than
		// 1800000 ms.
		_config.setTimeBetweenEvictionRunsMillis(itsConfig.DbPoolTimeBetweenEvictionRunsSecs * 1000);
		_config.setMinEvictableIdleTimeMillis(itsConfig.DbPoolMinEvictableIdleTimeSecs * 1000);
		// Connections are validated idle, on borrow and on return, so a dead connection is dropped
		// rather than handed out.
		_config.setTestOnBorrow(true);
		_config.setTestOnReturn(true);
		_config.setLifo(true);  // LIFO queue
		_config.setMaxWaitMillis(itsConfig.DbPoolMaxWaitForConnectionSecs * 1000);
		itsPool = new GenericObjectPool<Connection>(itsFactory);
		itsPool.setConfig(_config);
		itsPoolLastCleared = new Date();
	}
	
	/**
	 * Any borrow failure, including a wait timeout, is rethrown unchecked. Callers must give the
	 * connection back through returnConnection.
	 */
	public Connection getConnection() {
	  Connection _cn = null; 
	  try {
		_cn = itsPool.borrowObject();
		Util_Logger.debug(logger, "Borrowed Database connection [" + _cn.toString() + "]");
	  } catch (Exception e) {
		throw new RuntimeException("Unable to borrow Database connection from object pool: " + e.getMessage(), e);
	  }
	  return _cn;
	}
	/**
	 * A null connection is ignored. A connection borrowed from a pool that clearCache has since
	 * replaced is closed. Other return failures are rethrown unchecked.
	 */
	public void returnConnection(Connection cn) {
	  try {
		  if (cn != null) {
			Util_Logger.debug(logger, "Returned Database connection [" + cn.toString() + "]");
			itsPool.returnObject(cn);
		  }
	  } catch (IllegalStateException e) {
		try { cn.close(); } catch (Exception ce) { }
	  } catch (Exception e) {
		 throw new RuntimeException("Unable to return Database connection to object pool: " + e.getMessage(), e);
	  }
	}

	private void logConnectionPoolState(int delta) {
		if (itsPool != null) {
			Util_Logger.info(logger, "Database Connection pool now has a total of "
					+ (itsPool.getNumActive()+delta) + " active connections, "
					+ itsPool.getNumIdle() + " idle connections");
		}
	}

	/**
	 * Closing the database connection pool will also close any connections in the
	 * cache.
	 */
	public void closePool() {
		itsPool.close();
	}

	/**
	 * Recreate the pool if it was last cleared longer ago than the pool timeout.
	 */
	public synchronized void clearCache() {
		// itsPoolLastCleared is reset on every rebuild. Errors are logged and not thrown.
		try {
			Date _d = Util.dateOffset(new Date(), -itsPoolTimeoutMins, Calendar.MINUTE);
			if (itsPoolLastCleared.before(_d)) {
				createDatabaseConnectionPool();
				Util_Logger.warning(logger, "Flushed Database connection pool");
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger,"Error clearing object pool cache for DatabaseConnectionPool:" + e.getMessage(), e);
		}
	}

}
