/*
 * Gives the object pool its life cycle for JDBC connections: the pool calls create and wrap to add
 * a connection taken from the DbHandler, validateObject to test one through the handler, and
 * destroyObject to close one it evicts or rejects.
 */
package au.com.dranedex.Util;

import java.sql.Connection;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

//Creates, validates and closes the JDBC connections of the DbConnectionPool through the DbHandler
public class DbConnectionPoolFactory extends BasePooledObjectFactory<Connection> {
	private DbHandler itsDb;

	public DbConnectionPoolFactory(DbHandler db, String appName, String appVersion) {
		itsDb = db;
	}

	@Override
	public Connection create() throws Exception {
		return itsDb.getConnection();
	}

	@Override
	public PooledObject<Connection> wrap(Connection conn) {
		return new DefaultPooledObject<Connection>(conn);
	}

	@Override
	public boolean validateObject(PooledObject<Connection> pooledObject) {
		return itsDb.isValid(pooledObject.getObject());
	}

	@Override
	public void destroyObject(PooledObject<Connection> pooledObject) throws Exception {
		pooledObject.getObject().close();
	}
}
