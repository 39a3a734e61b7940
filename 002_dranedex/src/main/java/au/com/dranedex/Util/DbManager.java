/*
 * Static front end over one shared DbConnectionPool. It builds a DatabaseConfig from properties,
 * creates the pool once, lends connections with autocommit off, and rolls each one back before
 * returning it to the pool. On top of that it maps Java objects to table rows by reflection:
 * DbHandlerMetadataManager supplies a DbTableMapper of columns plus the table's primary keys, and
 * the pool's DbHandler decides placeholders and value binding. initDbPool must run before
 * getDbConnection, getDbHandler or freeDbConnection, since these dereference the pool. Errors in
 * the data methods go to Util_Logger.error, and any rows or counts gathered by then are returned.
 */
package au.com.dranedex.Util;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbManager {

	private static Logger logger = LoggerFactory.getLogger(DbManager.class);
	
	/**
	 * Shared by every caller and null until initDbPool succeeds. closeDbPool does not set it back
	 * to null, so a later initDbPool will not build a new pool.
	 */
	private static DbConnectionPool myBroker = null;
	
	/**
	 * Defaults when a key is missing: insert mode "safe", a max wait of 60 s, 3 to 15 connections,
	 * and an eviction cycle of 120 s. PasswordEncrypted is true when the key is missing or reads
	 * "true" in any case. A non-numeric pool value makes parseInt throw NumberFormatException.
	 */
	public static DatabaseConfig loadConfigFromProperties (Properties props)
	throws ApplicationException
	{
		DatabaseConfig config = new DatabaseConfig();
		
		config.User = Util.getProperty(props, "db_user");
		config.Password = Util.getProperty(props, "db_password");
		config.Driver = Util.getProperty(props, "db_driver");
		config.URL = Util.getProperty(props, "db_url");
		config.DbHandler = Util.getProperty(props, "db_handler");
		config.DbDateFormat = Util.getProperty(props, "db_date_format");
		config.JavaDateFormat = Util.getProperty(props, "java_date_format");
		config.InsertMode = Util.getProperty(props, "db_insert_mode", "safe");
		config.DbProps = Util.getProperty(props, "db_properties", null);
		config.DbConnInitSQL = Util.getProperty(props, "db_conn_init_sql", null);
		
		config.PasswordEncrypted = (Util.getProperty(props, "db_password_encrypted", "true").equalsIgnoreCase("true"));

		config.DbPoolMaxWaitForConnectionSecs = Integer.parseInt(Util.getProperty(props, "db_pool_connection_max_wait", "60"));		
		config.DbPoolMinConnections = Integer.parseInt(Util.getProperty(props, "db_pool_min_connections", "3"));
		config.DbPoolMaxConnections = Integer.parseInt(Util.getProperty(props, "db_pool_max_connections", "15"));
		config.DbPoolTimeBetweenEvictionRunsSecs = Integer.parseInt(Util.getProperty(props, "db_pool_eviction_cycle", "120"));
		return config;
	}
	
	public static void initDbPool(AppConfiguration appConfig)
	throws ApplicationException
	{

		try {
			// Only the first call builds the pool; later calls ignore the configuration they pass
			// in.
			if (myBroker == null)
				myBroker = new DbConnectionPool(appConfig.Database, appConfig.AppName, appConfig.AppVersion);
		}
		catch (Exception e) {		
			Util_Logger.error(logger,"Failed to initiate DB pool : " + e.getMessage(), e);
		}
	}
	
	public static void freeDbConnection(Connection conn)
	{
		if (conn != null) {
			// All scripts should return in a stable stage with all database work either failed or committed
			try {
				conn.rollback(); // Just in case, one should not rely on blackbox to do the actual roll back
			}
			catch (SQLException sqle) {} // ignore failure on roll back
			
			// The connection goes back to the pool even if the rollback failed.
			myBroker.returnConnection(conn);
		}
	}
	
	/**
	 * Close failures are ignored, so the connection is always handed back. The three-argument form
	 * closes the result set, then the statement, then the connection.
	 */
	public static void freeDbConnection(Connection conn, Statement stmt)
	{
		try {
			if (stmt != null)
				stmt.close();
		} 
		catch (Exception e) {}
		
		DbManager.freeDbConnection(conn);				
	}

	public static void freeDbConnection(Connection conn, Statement stmt, ResultSet rs)
	{
		try {
			if (rs != null)
				rs.close();			
		} 
		catch (Exception e) {}
			
		DbManager.freeDbConnection(conn, stmt);				
	}


	// Make sure you call freeDbConnection after finished. 	
	// Otherwise, the connection will be leaked. 	
	public static Connection getDbConnection()
	throws ApplicationException
	{
	  	Connection conn = null;
	  	
		try {
			conn = myBroker.getConnection();
		  
			// Autocommit is off, so nothing is kept unless the caller commits. The rollback clears
			// any transaction left open by a previous borrower.
			conn.setAutoCommit(false);
			conn.rollback(); // pre-empty any transaction
		}
		catch (SQLException sqle) {
			// The failure is logged and raised as an ApplicationException.
			Util_Logger.error(logger,"Failed to get DB connection : " + sqle.getMessage(), sqle);
		}
		return conn;
	}

	public static void closeDbPool()
	{
		try {
			if (myBroker != null) {
				myBroker.closePool();
				Util_Logger.info(logger, "Closed db pool");
			}
		}
		catch (Exception e) {}
	}
	
	public static DbHandler getDbHandler()
	{
		return myBroker.getDbHandler();
	}
	
	private static void setPreparedStatementValue(PreparedStatement stmt, DbTableMapperColumn column, int parameterIndex, DbHandler dbHandler, Object obj)
	throws Exception
	{
		// The field is read by reflection and passed on as text. Null stays null, a Date is
		// formatted with the handler's Java date format, and anything else uses toString. The
		// handler then binds the string according to the column Definition.
		Object value = column.objectProperty.get(obj);
		String sValue = (value==null) ? null : value.toString(); // In case we somehow have object but not string
		
		if (value instanceof Date) // if object is date, use the date format as specified in the database handler
			sValue = Util.dateToStr((Date)value,dbHandler.getJavaDateFormat());
			
		dbHandler.setSqlPreparedStatementFormat(
				stmt, 
				parameterIndex, 
				sValue, 
				column.Definition);
		
	}
	
	public static<T  extends Object> void insertObject(Connection conn, Class<T> clazz, String SchemaName, String TableName, T obj)
	throws ApplicationException
	{
		// Wraps the object in a one-element list so a single insert takes the same batch path.
		insertObjects(conn, clazz, SchemaName, TableName, new ArrayList<T>(Arrays.asList(obj)));
	}
		
	public static<T  extends Object> void insertObjects(Connection conn, Class<T> clazz, String SchemaName, String TableName, List<T> list)
	throws ApplicationException
	{
		DbHandlerMetadataManager dbHandlerMgr = DbHandlerMetadataManager.getInstance();
		
		DbHandler dbHandler = DbManager.getDbHandler();
		
		DbTableMapper tableMap = dbHandlerMgr.getMapper(conn, clazz, SchemaName, TableName);
		
		StringBuilder sqlStatement = new StringBuilder();
		
		String sComma;
		
		sqlStatement.append("insert into ");
		// Only TableName goes into the SQL; SchemaName is used only to look up the mapping.
		sqlStatement.append(TableName);
		sqlStatement.append(" (");
		sComma = "";
		
		// Columns.values() is walked three times (names, placeholders, binding), each time
		// skipping transient fields, so placeholder N receives column N's value. For columns A, B
		// (transient) and C this gives "insert into T (A,C) values (?,?)", with A bound at 1 and C
		// at 2.
		for (DbTableMapperColumn column : tableMap.Columns.values())
		{
			if (Modifier.isTransient(column.objectProperty.getModifiers())) // skip fields marked transient
				continue;
			
			sqlStatement.append(sComma);
			sqlStatement.append(column.ColumnName);
			sComma = ",";			
		}
		
		sqlStatement.append(") values (");
		sComma = "";
		
		for (DbTableMapperColumn column : tableMap.Columns.values())
		{
			if (Modifier.isTransient(column.objectProperty.getModifiers())) // skip fields marked transient
				continue;
		
			sqlStatement.append(sComma);
			sqlStatement.append(dbHandler.getSqlPreparedStatementFormat(column.Definition));
			sComma = ",";
		}
		sqlStatement.append(")");
		
		
		try
		{			
			try (PreparedStatement stmt = conn.prepareStatement(sqlStatement.toString())) {
				
				for (T obj : list)
				{				
					int index =1;
					for (DbTableMapperColumn column : tableMap.Columns.values())
					{										
						if (Modifier.isTransient(column.objectProperty.getModifiers())) // skip fields marked transient
							continue;
						
						setPreparedStatementValue(
								stmt, 
								column, 
								index, 
								dbHandler, 
								obj);
						index++;
					}
					
					stmt.addBatch();
				}		
				
				// All objects go to the server in one batch. Nothing here commits, so with a
				// connection from getDbConnection the caller must commit.
				stmt.executeBatch();
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error inserting records into database: " + e.getMessage(), e);
		}
	}
	
	public static<T  extends Object> int updateObject(Connection conn, Class<T> clazz, String SchemaName, String TableName, T obj)
	throws ApplicationException
	{
		// Reads slot 0 of a one-element batch. A failed update is logged and raised.
		return (updateObjects(conn, clazz, SchemaName, TableName, new ArrayList<T>(Arrays.asList(obj)))[0]);
	}
	
	public static<T  extends Object> int[] updateObjects(Connection conn, Class<T> clazz, String SchemaName, String TableName, List<T> list)
	throws ApplicationException
	{
		// Zero-filled, one slot per object, until the batch returns its counts. A failure while
		// building or running the batch is logged and raised.
		int[] stats = new int[list.size()]; 
		
		DbHandlerMetadataManager dbHandlerMgr = DbHandlerMetadataManager.getInstance();
		
		DbHandler dbHandler = DbManager.getDbHandler();
		
		DbHandlerMetadata metaData = dbHandlerMgr.getMetadata(conn, dbHandler, SchemaName, TableName);
		
		DbTableMapper tableMap = dbHandlerMgr.getMapper(conn, clazz, SchemaName, TableName);
		
		StringBuilder sqlStatement = new StringBuilder();
		
		String sComma;
		
		sqlStatement.append("update ");
		sqlStatement.append(TableName);
		sqlStatement.append(" set ");
		sComma = "";
		
		// SET lists every non-transient mapped column, key columns included, in the same order the
		// binding loop below uses.
		for (DbTableMapperColumn column : tableMap.Columns.values())
		{
			if (Modifier.isTransient(column.objectProperty.getModifiers())) // skip fields marked transient
				continue;
			
			sqlStatement.append(sComma);
			sqlStatement.append(column.ColumnName);
			sqlStatement.append(" = ?");
			sComma = ",";			
		}
		// Rows are found by their primary key. A table without one is refused, since an update
		// without a WHERE clause would overwrite every row of the table.
		if (metaData.getPkList().size() == 0)
			Util_Logger.error(logger, "Unable to update table " + TableName + " as it has no primary key");
		// For mapped columns A, B and keys ID, SEQ the statement reads "update T set A = ?,B = ?
		// where ID = ? and SEQ = ?". For each object A and B bind at 1 and 2, then ID and SEQ at 3
		// and 4.
		if (metaData.getPkList().size() > 0)
		{
			sqlStatement.append(" where ");
			sComma="";
			for (String pKey : metaData.getPkList())
			{
				sqlStatement.append(sComma);
				sqlStatement.append(pKey);
				sqlStatement.append(" = ?");
				sComma = " and ";
			}
		}
		try
		{			
			try (PreparedStatement stmt = conn.prepareStatement(sqlStatement.toString())) {

				for (T obj : list)
				{				
					int index =1;
					for (DbTableMapperColumn column : tableMap.Columns.values())
					{
						if (Modifier.isTransient(column.objectProperty.getModifiers())) // skip fields marked transient
							continue;
						
						setPreparedStatementValue(
								stmt, 
								column, 
								index, 
								dbHandler, 
								obj);
						index++;
					}
					
					if (metaData.getPkList().size() > 0)
					{
						for (String pKey : metaData.getPkList())
						{
							// Key names come back from getPkList upper-cased, so the mapper's keys
							// must use that same case. A key with no mapped field throws, and
							// because the throw comes before executeBatch, no row is updated.
							DbTableMapperColumn pkcolumn = tableMap.Columns.get(pKey);
							if (pkcolumn != null)
							{
								setPreparedStatementValue(
										stmt, 
										pkcolumn, 
										index, 
										dbHandler, 
										obj);								
								
								index++;
							}
							else
								throw new Exception("Unable to map primary key column " + pKey + " for table " + TableName);
						}
					}
					
					stmt.addBatch();
				}		
				
				// Replaces the zero-filled array with the driver's per-object counts.
				stats = stmt.executeBatch();
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error updating records into database: " + e.getMessage(), e);
		}
		
		return stats;
	}
	/**
	 * filter is a complete query, not a WHERE clause. Each result column whose name matches a
	 * mapped column (ignoring case) and has a backing field is collected once, before any row is
	 * read; other result columns are ignored.
	 */
	public static<T  extends Object> List<T> selectObjects (Connection conn, Class<T> clazz, String SchemaName, String TableName, String filter)
	throws ApplicationException
	{
		List<T> queryResult = new ArrayList<T> ();		

		DbHandlerMetadataManager dbHandlerMgr = DbHandlerMetadataManager.getInstance();
		
		DbTableMapper tableMap = dbHandlerMgr.getMapper(conn, clazz, SchemaName, TableName);
		
		try
		{			
			try (Statement stmt = conn.createStatement();)
			{			
					try (ResultSet rset = stmt.executeQuery(filter);)
					{
						ResultSetMetaData mdata = rset.getMetaData();
						List<DbTableMapperColumn> cols = new ArrayList<DbTableMapperColumn>() ;

						for (int icol= 1; icol <=mdata.getColumnCount(); icol++)
						{
							String colname = mdata.getColumnName(icol);
							
							for (DbTableMapperColumn column : tableMap.Columns.values())
							{
								if (colname.equalsIgnoreCase(column.ColumnName))
								{
									if (column.objectProperty != null)
										cols.add(column);
								}
							}
						}
						
						while (rset.next())
						{
							// newInstance needs an accessible no-argument constructor on clazz.
							T obj = clazz.newInstance();
							
							for (DbTableMapperColumn col : cols)
							{
								// Values are set by the field's declared type. A null Date or
								// Integer leaves the field untouched, while int and long fields
								// receive 0 for SQL NULL. Enums are looked up by their stored
								// name, and any other type takes getObject as returned.
								if (col.objectProperty.getType() == String.class)
									col.objectProperty.set(obj, rset.getString(col.ColumnName));
								else if (col.objectProperty.getType() == java.util.Date.class)
								{
									java.sql.Timestamp ts = rset.getTimestamp(col.ColumnName);
									
									if (ts != null)
										col.objectProperty.set(obj, new java.util.Date(ts.getTime()));
								}									
								else if (col.objectProperty.getType() == int.class)
									col.objectProperty.setInt(obj, rset.getInt(col.ColumnName));
								else if (col.objectProperty.getType() == Integer.class)
								{
									int i = rset.getInt(col.ColumnName);
										
									if (!rset.wasNull())
										col.objectProperty.set(obj, new Integer (i));
								}									
								else if (col.objectProperty.getType() == long.class)
									col.objectProperty.setLong(obj, rset.getLong(col.ColumnName));
								else if (col.objectProperty.getType().isEnum())
								{
									// A null or unknown name makes Enum.valueOf throw. The error
									// is logged and raised as an ApplicationException.
									String enumVal = rset.getString(col.ColumnName);
									col.objectProperty.set(obj, Enum.valueOf((Class) col.objectProperty.getType(), enumVal));
								}
								else
									col.objectProperty.set(obj, rset.getObject(col.ColumnName));	
							}
							queryResult.add(obj);
						}
						rset.close();
						stmt.close();
					}				
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "error selecting data from database: " + e.getMessage(), e);
		}

		return queryResult;
		
	}
	
	/**
	 * The reader converts the current row on each step, and the list keeps the query's row order.
	 */
	public static <T extends Object> List<T> selectObjects (Connection conn, String queryStatement, DbTableReader<T> reader)
	throws ApplicationException
	{
		List<T> queryResult = new ArrayList<T> ();		
		
		try
		{
			try (Statement stmt = conn.createStatement();)
			{			
					try (ResultSet rset = stmt.executeQuery(queryStatement);)
					{
						while (rset.next())
						{
							queryResult.add(reader.loadFromRset(rset));
						}
						rset.close();
						stmt.close();
					}
				
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "error selecting data from database: " + e.getMessage(), e);
		}
		

		return queryResult;
	}
	
	public static Date readDate(ResultSet rset, String strField)
	throws SQLException
	{
		Date date = null;
		
		// getTimestamp has to be called before wasNull, because wasNull reports on the last value
		// read. SQL NULL gives a null Date.
		java.sql.Timestamp ts = rset.getTimestamp(strField);
		if (rset.wasNull())
			date = null;
		else
			date = new Date(ts.getTime());
		
		return date;
	}
	
	/**
	 * Writes CSV. First comes a header line of "I", an empty field, the table name and the column
	 * names; then one line per row with "D", an empty field, the table name and the values. Date,
	 * time and timestamp columns use Util.FORMAT_DATETIME. The count includes the header, so a
	 * table with 5 matching rows returns 6.
	 */
	public static int tableExport(Connection conn, String tabName, String sFilter, String sOrderBy, PrintWriter out)
	throws ApplicationException
	{
		int nExported = 0;
		ResultSet rs = null;
		Statement stmt = null;		
		CsvWriter cwr = null;

		try
		{
			String sDynSQL = "select * from " + tabName;
			if (!Util.isBlank(sFilter))
				sDynSQL += " where " + sFilter;
				
			if (!Util.isBlank(sOrderBy))					
				sDynSQL += " order by " + sOrderBy;
	
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sDynSQL);
			cwr = new CsvWriter(out);
			ResultSetMetaData md = rs.getMetaData();
			cwr.put("I");
			cwr.put("");
			cwr.put(tabName);
			for (int c = 1; c <= md.getColumnCount(); c++)
				cwr.put(md.getColumnName(c));
			cwr.nl();
			nExported++;
	
			while (rs.next())
			{
				cwr.put("D");
				cwr.put("");
				cwr.put(tabName);
	
				for (int c = 1; c <= md.getColumnCount(); c++)
					if ((md.getColumnType(c) == Types.DATE) || (md.getColumnType(c) == Types.TIME) || (md.getColumnType(c) == Types.TIMESTAMP))
						cwr.put(Util.dateToStr(rs.getTimestamp(c), Util.FORMAT_DATETIME));
					else
						cwr.put(rs.getString(c));
						
				cwr.nl();
	
				nExported++;
			}
			// On success the writer is flushed but not closed; only the error path below closes
			// it.
			cwr.flush();

			rs.close();
			stmt.close();

			rs = null;
			stmt = null;
		}
		catch (Exception e)
		{
			if (rs != null)
			{
				try {
					rs.close();
				}
				catch (Exception e1) {}
			}
			if (stmt != null)
			{
				try {
					stmt.close();
				}
				catch (Exception e1) {}
			}
			if (cwr != null)
			{
				try {
					cwr.close();
				}
				catch (Exception e1) {}
			}
			Util_Logger.error(logger, "Error exporting " + tabName + ": " + e.getMessage(), e);
		}

		return nExported;
	}
	
	/**
	 * Same export with no filter, so every row is written.
	 */
	public static int tableExport(Connection conn, String tableName, String orderBy, PrintWriter out)
	throws ApplicationException
	{
		return tableExport(conn, tableName, null, orderBy, out);
	}
	
	
}
