/*
 * Supplies the same SQL Server dialect pieces as DbHandlerSqlServer, but reads table metadata from
 * the INFORMATION_SCHEMA views instead of the sys tables: columns from COLUMNS, and keys from
 * TABLE_CONSTRAINTS joined with KEY_COLUMN_USAGE. Both lookups match only the upper-cased table
 * name, so dbCatalog is ignored there, and a view is not mapped to the table it depends on.
 * afterConnect sets the session date format under which getSqlDate literals are read. Each
 * metadata method opens and closes its own Statement, and on SQLException logs the error and
 * returns what it has collected.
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
 * A class which makes it easier for interacting with MS SQL Server Azure
 *
 */
public class DbHandlerSqlServerAzure extends DbHandler {

	private static Logger logger = LoggerFactory.getLogger(DbHandlerSqlServerAzure.class);

	public DbHandlerSqlServerAzure(DatabaseConfig dbConfig, String appName, String appVersion) throws ApplicationException {
		super(dbConfig,  appName,  appVersion);
	}

	/**
	 * Applies the base class's date format to the session. A failure is swallowed after the
	 * statement is closed, so the connection is still handed back.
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


		try {
			// Length comes from CHARACTER_MAXIMUM_LENGTH, or from NUMERIC_PRECISION when that is
			// null. For types where both are null, such as datetime, getInt turns the SQL NULL
			// into 0, and the same applies to a null NUMERIC_SCALE. Rows follow ORDINAL_POSITION.
			String sqlStr 	= "SELECT Col.COLUMN_NAME ," +
					"Col.DATA_TYPE ," +
					"ISNULL(Col.CHARACTER_MAXIMUM_LENGTH,Col.NUMERIC_PRECISION) as LENGTH ," +
					"Col.NUMERIC_SCALE as PRECISION " +
					"from " +
					" INFORMATION_SCHEMA.COLUMNS Col " +
					"where\t" +
					"upper(Col.Table_Name) = '" + dbTable.toUpperCase() + "' " +
					"ORDER BY " +
					"Col.ORDINAL_POSITION";

			stmt =  conn.createStatement();
			rs = stmt.executeQuery(sqlStr);

			while (rs.next()) {
				// Each column's index is the map size at insertion, so it counts 0, 1, 2… in
				// ordinal order. Lookups must use the upper-cased name.
				DbHandlerField column = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4), colList.size());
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

			// The error is logged and raised to the caller as an ApplicationException.
			Util_Logger.error(logger, "Detected error in getColumnList: " + e.getMessage(), e);
		}

		return colList;
	}

	/**
	 * Obtain the primary key (or key) as a List of String for this dbTable.
	 * Matches on the table name only, ignoring case and catalog.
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

		try {
			// Keeps only PRIMARY KEY constraints and orders the key columns by their position in
			// the key. A table with no primary key yields an empty list.
			String sqlStr 	= " SELECT" +
									" Col.COLUMN_NAME" +
			                  " from" +
									"\tINFORMATION_SCHEMA.TABLE_CONSTRAINTS Tab," +
									"\tINFORMATION_SCHEMA.KEY_COLUMN_USAGE Col" +
			                  " WHERE" +
									"\tCol.Constraint_Name = Tab.Constraint_Name" +
									"\tAND Col.Table_Name = Tab.Table_Name" +
									"\tAND Constraint_Type = 'PRIMARY KEY'" +
									"\tAND upper(Col.Table_Name) = '" + dbTable.toUpperCase() + "'" +
			                  " ORDER BY" +
									"\tCol.ORDINAL_POSITION";

			stmt =  conn.createStatement();
			rs = stmt.executeQuery(sqlStr);

			while (rs.next()) {
				// Names are upper-cased to match the keys used by getColumnList.
				refPKList.add(rs.getString(1).toUpperCase());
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
		// Returned as-is when no row comes back or the query fails.
		long sequence = -1;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt =  conn.createStatement();
			// Each call consumes one value of the sequence named by getTableReference.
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
		// The date is first rendered with the base class's Java pattern, so the literal must be in
		// a form the session DATEFORMAT set in afterConnect accepts.
		return getSqlDate(Util.dateToStr(date, getJavaDateFormat()));
	}

	// convert(datetime,'1995-02-27')
	public String getSqlDate(String dateStr) {
		return "convert(datetime,'" + dateStr + "')";
	}

	public boolean isDateField(DbHandlerField fieldMetadata) {
		// Only TIMESTAMP and DATETIME, in any letter case, are treated as dates.
		return (fieldMetadata.getFieldType().equalsIgnoreCase("TIMESTAMP")) || (fieldMetadata.getFieldType().equalsIgnoreCase("DATETIME"));
	}

	public String getSqlPreparedStatementFormat(DbHandlerField fieldMetadata) {
		// Returned when fieldMetadata is null or its type matches none of the checks below, which
		// run in the order date, CHAR, DECIMAL, NUMERIC.
		String retStatementFormat 		= "?";

		if (fieldMetadata != null) {
			if (isDateField(fieldMetadata)) {
					return "convert(datetime,?)";
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("CHAR")) {
				// For example, CHAR(12) becomes cast(? as char(12)).
				return rightPad("?", fieldMetadata.getDataLength());
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("DECIMAL")) {
				return "str(?," + fieldMetadata.getDataLength() + "," + fieldMetadata.getDataScale() + ")";
			}

			if (fieldMetadata.getFieldType().equalsIgnoreCase("NUMERIC")) {
				// NUMERIC is handled like DECIMAL. For example, length 8 and scale 3 give
				// str(?,8,3).
				return "str(?," + fieldMetadata.getDataLength() + "," + fieldMetadata.getDataScale() + ")";
			}
		}

		return retStatementFormat;
	}

	/**
	 * Returns true only after select getdate() succeeds. A null connection or any exception gives
	 * false, and the exception is logged as a warning.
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
		// There is no space between the count and the clause, so fromAndWhereClause must start
		// with one and include the selected columns.
		return "SELECT TOP " + records + fromAndWhereClause + " ORDER BY " + orderBy;
	}

	// (interval & 1)
	public String getBitOperator(String fieldName, String bitNumber) {
		// Builds a bitwise AND. For example, ("flags", "4") gives (flags & 4).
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
		// The result is positive when endDate is later. For example, 30 seconds apart gives 30.
		return "DATEDIFF(second," + startDate + "," + endDate + ")";
	}

	// DATEADD(day,129,'19000320')
	public String getSqlDateAdd(String theStartDate, int calendarFieldValue, int calenderField) throws Exception{
		// Maps SECOND, MINUTE, HOUR_OF_DAY and DAY_OF_MONTH to DATEADD units. For example, (d, -2,
		// Calendar.DAY_OF_MONTH) gives DATEADD(day,-2,d).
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
			// Any other Calendar field ends here with an exception, not with SQL text.
			throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + calenderField);
		}
	}
}
