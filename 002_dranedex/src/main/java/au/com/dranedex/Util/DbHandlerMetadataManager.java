/*
 * Process-wide cache of table metadata and of class-to-table mappers, filled on first request
 * through the database handler and reused afterwards. getMapper reads its metadata through
 * getMetadata, so both caches share one metadata object per table. Nothing in this class removes
 * entries, so they last as long as the single instance.
 */
package au.com.dranedex.Util;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//Cache of table metadata and class mappers, read once per table
public class DbHandlerMetadataManager {
	private Map<String, DbHandlerMetadata> itsMetadata = new ConcurrentHashMap<String, DbHandlerMetadata>();
	private Map<String, DbTableMapper> itsMappers = new ConcurrentHashMap<String, DbTableMapper>();

	private static class SingletonHolder {
		private static DbHandlerMetadataManager instance = new DbHandlerMetadataManager();
	}

	public static DbHandlerMetadataManager getInstance() {
		return SingletonHolder.instance;
	}

	private DbHandlerMetadataManager() {}

	public DbHandlerMetadata getMetadata(Connection conn, DbHandler handler, String schemaName, String tableName) throws ApplicationException {
		// The key ignores case, e.g. schema pdr and table Jobs give PDR.JOBS; a null schema
		// becomes NULL.JOBS.
		String key = (schemaName + "." + tableName).toUpperCase();
		DbHandlerMetadata metadata = itsMetadata.get(key);
		if (metadata == null) {
			metadata = new DbHandlerMetadata(handler.getColumnList(conn, schemaName, tableName), handler.getPkList(conn, schemaName, tableName));
			itsMetadata.put(key, metadata);
		}
		return metadata;
	}

	public <T> DbTableMapper getMapper(Connection conn, Class<T> clazz, String schemaName, String tableName) throws ApplicationException {
		// The class name keeps mappers for different classes over the same table apart. Their
		// metadata comes from the handler that DbManager supplies, not from a handler passed in.
		String key = clazz.getName() + ":" + (schemaName + "." + tableName).toUpperCase();
		DbTableMapper mapper = itsMappers.get(key);
		if (mapper == null) {
			mapper = new DbTableMapper(clazz, getMetadata(conn, DbManager.getDbHandler(), schemaName, tableName));
			itsMappers.put(key, mapper);
		}
		return mapper;
	}
}
