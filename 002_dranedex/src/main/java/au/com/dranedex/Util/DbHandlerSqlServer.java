/*
 * Supplies SQL Server dialect pieces to the DbHandler base: column metadata read from the sys
 * catalog tables, primary-key discovery, sequence values, and SQL text for dates, nulls, row
 * limits and bit tests. afterConnect sets the session date format under which the date literals
 * built by getSqlDate are parsed. getPkList first resolves a view to an object it depends on, then
 * hands that name to getPkListTable, which walks a unique index column by column. Each metadata
 * method opens its own Statement on the caller's Connection, closes it before returning, and on
 * SQLException logs the error and returns its default or partly filled result.
 */
package au.com.dranedex.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which makes it easier for interacting with MS SQL Server.
 */
public class DbHandlerSqlServer extends DbHandler {

	private static Logger logger = LoggerFactory.getLogger(DbHandlerSqlServer.class);

	public DbHandlerSqlServer(DatabaseConfig dbConfig, String appName, String appVersion) throws ApplicationException {
		super(dbConfig,  appName,  appVersion);
	}

	/**
	 * Runs SET DATEFORMAT with the base class's format on a fresh connection. Any exception is
	 * caught here: the statement is closed and nothing is rethrown, so the caller still gets the
	 * connection.
	 */
	public void afterConnect(Connection conn) throws SQLException {
		Statement stmt = null;

		try {
			stmt =  conn.createStatement();
			stmt.execute("SET DATEFORMAT " + getDbDateFormat());
			stmt.close();
		} catch (Exception e) {
			if (stmt != null) {
				try { stmt.close(); } catch (Exception e1) { }
				stmt = null;
			}
		}

	}
	/**
	 * Retrieve a column metadata pull of the table field name, data type and the like
	 *
	 * @param conn
	 * @param dbCatalog
	 * @param dbTable
	 * @return Map of DbHandlerField keyed by field name
	 * @throws ApplicationException
	 */
	public Map<String, DbHandlerField> getColumnList(Connection conn, String dbCatalog, String dbTable) throws ApplicationException {
		Map<String, DbHandlerField> colList = new HashMap<String, DbHandlerField>();
		Statement stmt = null;
		ResultSet rs = null;
		// Supplies the prefix placed before each system table name and the object name passed to
		// OBJECT_ID, so the query can look into another catalog.
		DbHandler3PartTable dbTable3Part = new DbHandler3PartTable(dbCatalog, dbTable);

		try {
			stmt =  conn.createStatement();
			// systypes is joined twice: utyp matches the column's user type, and typ maps
			// utyp.xtype back to its base type, so a user-defined type reports the base type's
			// name. xtype U or V accepts both tables and views, and rows come back in colid order.
			rs = stmt.executeQuery("select col.name as columnname, typ.name ,col.prec as length, col.scale as precision " +
					"from " + dbTable3Part.getSysRef() + "sysobjects tbl," +
					          dbTable3Part.getSysRef() + "syscolumns col," +
					          dbTable3Part.getSysRef() + "systypes utyp," +
					          dbTable3Part.getSysRef() + "systypes typ " +
					" WHERE tbl.id = col.id and  tbl.xtype in ('U','V') and  tbl.id = OBJECT_ID('" + dbTable3Part.getFullTable() + "') " +
					"and col.number = 0 and utyp.xusertype = col.xusertype and typ.xusertype = utyp.xtype" +
					" ORDER by tbl.xtype desc, col.colid" );

			while (rs.next()) {
				// The ordinal is colList.size() at insertion, so the columns get 0, 1, 2… in colid
				// order. The HashMap does not keep that order, so this index is the only record of
				// it.
				DbHandlerField column = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4), colList.size());
				// Keys are upper-cased, so callers must look up with upper-case names.
				colList.put(column.getFieldName().toUpperCase(), column);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			if (rs != null) {
				try {rs.close();} catch (Exception e1) {}
				rs = null;
			}

			if (stmt != null) {
				try { stmt.close(); } catch (Exception e1) { }
				stmt = null;
			}

			// The error is logged and raised as an ApplicationException.
			Util_Logger.error(logger, "Detected error in getColumnList: " + e.getMessage(), e);
		}

		return colList;
	}

	/**
	 * Reads the key columns of the table's unique index through sysindexes,
	 * then fetches them one by one with index_col.
	 *
	 * @param conn
	 * @param dbCatalog
	 * @param dbTable
	 * @return
	 * @throws ApplicationException
	 */
	private List<String> getPkListTable(Connection conn, String dbCatalog, String dbTable) throws ApplicationException {
		List<String> pkList = new ArrayList<String>();
		Statement stmt = null;
		ResultSet rs = null;
		DbHandler3PartTable dbTable3Part = new DbHandler3PartTable(dbCatalog, dbTable);

		try {
			stmt =  conn.createStatement();
			// Selects indexes on the object whose status has bit 2 set, which marks them unique,
			// and that have indid below 255.
			String sqlStr = "Select idx.name as index_name,idx.indid, idx.status " +
					"FROM "  + dbTable3Part.getSysRef() + "sysindexes idx " +
					"WHERE idx.ID = OBJECT_ID('" + dbTable3Part.getFullTable() + "') " +
					"and idx.STATUS & 2 = 2 " +
					"and idx.indid < 255 " +
					"order by idx.name";
			int indID = -1;
			rs = stmt.executeQuery(sqlStr);

			// Only the last row survives, so with several unique indexes the one whose name sorts
			// last is used. If there are none, indID stays -1 and the column loop below never
			// runs.
			while (rs.next()) {
				indID = rs.getInt("INDID");
			}

			rs.close();
			rs = null;

			// A non-blank seed lets the loop run at least once. After that, it continues only
			// while isBlank reports the last name read as non-blank.
			String cmpStr = "?";
			while (!Util.isBlank( cmpStr) && indID >= 0) {
				// index_col positions are 1-based, so the next position is size()+1. For a key
				// (ID, SEQ), the calls ask for positions 1, 2 and then 3; the third returns NULL
				// and ends the loop.
				sqlStr = "select index_col ('" + dbTable3Part.getFullTable() + "'," + indID + "," + (pkList.size() + 1) + ")";
				rs = stmt.executeQuery(sqlStr);
				cmpStr = null;
				while (rs.next()) {
					 cmpStr = rs.getString(1);
				}
				rs.close();
				rs = null;
				// A NULL from index_col leaves cmpStr null, so nothing is added for it.
				if (cmpStr != null) {
					pkList.add(cmpStr.toUpperCase());
				}
			}

			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			if (rs != null) {
				try {rs.close();} catch (Exception e1) {}
				rs = null;
			}

			if (stmt != null) {
				try { stmt.close(); } catch (Exception e1) { }
				stmt = null;
			}

			Util_Logger.error(logger, "Detected error in getPkList: " + e.getMessage(), e);
		}

		return pkList;
	}

	/**
	 * Obtain the primary key (or key) as a List of String for this dbTable.
	 * For a view, the key columns are taken from the table it depends on.
	 *
	 * @param conn
	 * @param dbCatalog
	 * @param dbTable
	 * @return
	 * @throws ApplicationException
	 */
	public List<String> getPkList(Connection conn, String dbCatalog, String dbTable) throws ApplicationException {
		List<String> refPKList = new ArrayList<String>();
		Statement stmt = null;
		ResultSet rs = null;
		DbHandler3PartTable dbTable3Part = new DbHandler3PartTable(dbCatalog, dbTable);

		try {
			stmt =  conn.createStatement();
			// sysdepends rows with depnumber 1 link the object to the objects it references. A
			// view yields its underlying tables, sorted by name.
			String sqlStr 	= " select tbl2.name" +
					" from "  + dbTable3Part.getSysRef() + "sysobjects tbl," +
						         dbTable3Part.getSysRef() + "sysdepends v," +
						         dbTable3Part.getSysRef() + "sysobjects tbl2" +
						" where tbl.id = OBJECT_ID('" + dbTable3Part.getFullTable() + "')" +
						" and tbl.xtype in ('U','V')" +
						" and tbl.id = v.id" +
						" and v.depid = tbl2.id" +
						" and v.depnumber = 1" +
						" order by tbl.xtype desc, tbl2.name";
			// Defaults to the requested name, so an object with no dependency rows is searched for
			// its own keys. When there are several dependencies, the last name in sort order wins.
			String obj = dbTable;
			rs = stmt.executeQuery(sqlStr);
			while (rs.next()) {
				obj = rs.getString("name");
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			if (logger.isDebugEnabled()) Util_Logger.debug(logger, "Extracting PK columns for " + dbTable3Part.getFullTable() + " from " + obj);
			// Only the bare dependency name is passed, together with the original catalog, and the
			// inner call opens its own Statement because this one is already closed.
			refPKList = getPkListTable(conn, dbCatalog, obj);
		} catch (SQLException e) {
			if (rs != null) {
				try {rs.close();} catch (Exception e1) {}
				rs = null;
			}

			if (stmt != null) {
				try { stmt.close(); } catch (Exception e1) { }
				stmt = null;
			}

			Util_Logger.error(logger, "Detected error in getPkList: " + e.getMessage(), e);
		}

		return refPKList;
	}

	/**
	 * Fetches the next value of the sequence named by dbCatalog and dbTable.
	 * If no value can be read, then just return -1.
	 *
	 * @param conn
	 * @param dbCatalog
	 * @param dbTable
	 * @return
	 * @throws ApplicationException
	 */
	public long getSequence(Connection conn, String dbCatalog, String dbTable) throws ApplicationException {
		// Stays -1 when the query returns no row or throws.
		long sequence = -1;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt =  conn.createStatement();
			// getTableReference builds the sequence name from the catalog and table arguments. SQL
			// Server advances the sequence on each call, even if the caller discards the value.
			rs = stmt.executeQuery("SELECT NEXT VALUE FOR " + getTableReference(dbCatalog,dbTable));
			while (rs.next()) {
				sequence = rs.getLong(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			if (rs != null) {
				try {rs.close();} catch (Exception e1) {}
				rs = null;
			}

			if (stmt != null) {
				try { stmt.close(); } catch (Exception e1) { }
				stmt = null;
			}

			Util_Logger.error(logger, "Detected error in getSequence: " + e.getMessage(), e);
		}
		return sequence;
	}

	// GETDATE
	public String getCurrentDateTime() {
		return "GETDATE()";
	}

	// SUSER_SNAME
	public String getCurrentUser() {
		return "SUSER_SNAME()";
	}

	// Remove the use of "FROM dual"
	public String getNoTable() {
		return "";
	}

	// convert(datetime,'1995-02-27')
	public String getSqlDate(java.util.Date date) {
		// Formats the date with the base class's Java pattern and wraps it. For ambiguous formats,
		// the server reads the resulting literal under the session DATEFORMAT set in afterConnect.
		return getSqlDate(Util.dateToStr(date, getJavaDateFormat()));
	}

	// convert(datetime,'1995-02-27')
	public String getSqlDate(String dateStr) {
		return "convert(datetime,'" + dateStr + "')";
	}

	public boolean isDateField(DbHandlerField fieldMetadata) {
		// Compares case-insensitively, so "datetime" and "DateTime" both count as date fields.
		return (fieldMetadata.getFieldType().equalsIgnoreCase("TIMESTAMP")) || (fieldMetadata.getFieldType().equalsIgnoreCase("DATETIME"));
	}

	public String getSqlPreparedStatementFormat(DbHandlerField fieldMetadata) {
		// Checks run in order: date, CHAR, DECIMAL, NUMERIC. A null field or any other type gets a
		// bare "?".
		String retStatementFormat 		= "?";

		if (fieldMetadata != null) {
			if (isDateField(fieldMetadata)) {
					return "convert(datetime,?)";
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("CHAR")) {
				// A CHAR of length 30 gives cast(? as char(30)), so the bound value is padded to
				// the column width.
				return rightPad("?", fieldMetadata.getDataLength());
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("DECIMAL")) {
				// A DECIMAL with length 10 and scale 2 gives str(?,10,2).
				return "str(?," + fieldMetadata.getDataLength() + "," + fieldMetadata.getDataScale() + ")";
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("NUMERIC")) {
				return "str(?," + fieldMetadata.getDataLength() + "," + fieldMetadata.getDataScale() + ")";
			}
		}

		return retStatementFormat;
	}

	/**
	 * A null connection returns false without querying. Otherwise a trivial query is run, and any
	 * exception is logged as a warning and reported as false.
	 */
	public boolean isValid(Connection conn) {
		boolean isValid = false;
		Statement statement;
		if (conn != null) {
			statement = null;
			try {
				statement = conn.createStatement();
				statement.executeQuery("select getdate()");
				statement.close();
				isValid = true;
			} catch (Exception e) {
				Util_Logger.warning(logger, "Error on SQL connection: " + e.getMessage(), e);
				if (statement != null) {
					try {statement.close();}catch (Exception e1) { }
					statement = null;
				}
			}
		}
		return isValid;
	}

	// ISNULL(x, y)
	@Override
	public String ifNull(String expression, String ifExpressionIsNull) {
		return "ISNULL(" + expression + "," + ifExpressionIsNull +")";
	}

	// cast(Name as char(30))
	private String rightPad(String fieldName, int len) {
		return "cast(" + fieldName + " as char(" + len + "))";
	}

	// SELECT TOP 10 ... ORDER BY [date] DESC?
	public String getSqlRowLimited(String fromAndWhereClause, String orderBy, int records) {
		// The clause is appended straight after the count with no space, so it must begin with a
		// space and carry the select list. For example, records 10 and " * FROM t" gives SELECT
		// TOP 10 * FROM t ORDER BY ….
		return "SELECT TOP " + records + fromAndWhereClause + " ORDER BY " + orderBy;
	}

	// (interval & 1)
	public String getBitOperator(String fieldName, String bitNumber) {
		// For example, ("interval", "1") gives (interval & 1), which is non-zero when the lowest
		// bit is set.
		return "(" + fieldName + " & "+ bitNumber + ")";
	}

	// see below
	@Override
	public String getSqlDateRoundUp(String fieldName, int roundUpToMinute) {
		//DATEADD(MINUTE, 15 + FLOOR(DATEDIFF(MINUTE, 0, DATEADD(SECOND, -1, [date])) / 15) * 15, 0)
		return "DATEADD(MINUTE, " + roundUpToMinute + " + FLOOR(DATEDIFF(MINUTE, 0, DATEADD(SECOND,-1," + fieldName + ")) / " + roundUpToMinute + ") * " + roundUpToMinute + ", 0)";
	}

	// DATEDIFF(second,dt1,dt2)
	public String getSqlDateDiffInSecs(String startDate, String endDate) throws Exception{
		// The result is endDate minus startDate in seconds. For example, a start of 10:00:00 and
		// an end of 10:01:30 yields 90.
		return "DATEDIFF(second," + startDate + "," + endDate + ")";
	}

	// DATEADD(day,129,'19000320')
	public String getSqlDateAdd(String theStartDate, int calendarFieldValue, int calenderField) throws Exception{
		// Only four Calendar fields map to DATEADD units. For example, (col, 15, Calendar.MINUTE)
		// gives DATEADD(minute,15,col).
		switch (calenderField) {
		case Calendar.SECOND:
			return "DATEADD(second," + calendarFieldValue + "," + theStartDate + ")";
		case Calendar.MINUTE:
			return "DATEADD(minute," + calendarFieldValue + "," + theStartDate + ")";
		case Calendar.HOUR_OF_DAY:
			return "DATEADD(hour," + calendarFieldValue + "," + theStartDate + ")";
		case Calendar.DAY_OF_MONTH:
			return "DATEADD(day," + calendarFieldValue + "," + theStartDate + ")";
		default:
			// Any other Calendar field, such as MONTH or YEAR, is rejected, and no SQL is
			// produced.
			throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + calenderField);
		}
	}
}
