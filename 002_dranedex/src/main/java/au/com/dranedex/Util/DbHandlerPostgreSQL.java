/*
 * Supplies PostgreSQL-specific behaviour for DbHandler. information_schema queries return a
 * table's columns and primary key, and a separate method fetches the next sequence value. Builders
 * return SQL text for dates, null defaults, row limits, bit tests and date arithmetic. Column and
 * key lookups compare table names case-insensitively and ignore owner, so same-named tables in any
 * visible schema all contribute rows. Type names are udt_name values upper-cased, such as INT4,
 * BPCHAR, NUMERIC and TIMESTAMP, and isDateField and getSqlPreparedStatementFormat compare against
 * those names. Query errors are logged and the empty or -1 default is returned.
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

public class DbHandlerPostgreSQL extends DbHandler {

	private static Logger logger = LoggerFactory.getLogger(DbHandlerPostgreSQL.class);

	public DbHandlerPostgreSQL(DatabaseConfig dbConfig, String appName, String appVersion) throws ApplicationException {
		super(dbConfig, appName, appVersion);
	}

	@Override
	public void afterConnect(Connection con) throws SQLException {
		// No session setup is needed for PostgreSQL
	}

	@Override
	public Map<String, DbHandlerField> getColumnList(Connection con, String owner, String tableName) throws ApplicationException {
		Map<String, DbHandlerField> result = new HashMap<String, DbHandlerField>();

		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = con.createStatement();
			// Name and type are upper-cased in SQL so the map keys and type tests match;
			// character_maximum_length and numeric_scale are null for columns without them, e.g.
			// the length of a numeric column, and getInt reads that as 0.
			String sql = "SELECT upper(column_name) as column_name,upper(udt_name) as data_type,character_maximum_length as data_length,numeric_scale ";
			sql += "FROM information_schema.columns  ";
			sql += " WHERE upper(table_name) = '" + tableName.toUpperCase() + "'";
			sql += " order by ordinal_position";
			rs = ps.executeQuery(sql);

			while (rs.next()) {
				DbHandlerField field = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4),
						result.size());
				// A later row with the same upper-cased name, e.g. from another schema, replaces
				// the earlier map entry.
				result.put(field.getFieldName().toUpperCase(), field);
			}

			rs.close();
			ps.close();
		}
		catch (SQLException se) {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e1) {
					// Void
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
					// Void
				}

			Util_Logger.error(logger, "Detected error in getColumnList: " + se.getMessage(), se);
		}

		return result;
	}

	@Override
	public List<String> getPkList(Connection con, String owner, String tableName) throws ApplicationException {
		List<String> result = new ArrayList<String>();

		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = con.createStatement();
			String sql = "select upper(ccc.column_name) as column_name from information_schema.table_constraints tc,information_schema.key_column_usage ccc ";

			// Constraints and key columns are joined by constraint_name alone; ordinal_position
			// orders the key columns, and a table without a primary key gives an empty list.
			sql += "WHERE upper(tc.table_name) = '" + tableName.toUpperCase() + "' and tc.constraint_type = 'PRIMARY KEY' and tc.constraint_name = ccc.constraint_name";
			sql += " order by ccc.ordinal_position";
			rs = ps.executeQuery(sql);

			while (rs.next()) {
				result.add(rs.getString(1));
			}

			rs.close();
			ps.close();
		}
		catch (SQLException se) {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e1) {
					// Void
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
					// Void
				}

			Util_Logger.error(logger, "Detected error in getPkList: " + se.getMessage(), se);
		}

		return result;
	}

	@Override
	public long getSequence(Connection con, String owner, String tableName) throws ApplicationException {

		long result = -1;
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = con.createStatement();
			// nextval takes the sequence name as text, hence the quotes around the reference; each
			// call consumes a value.
			String sql = "select nextval('" + getTableReference(owner, tableName) + "')";
			rs = ps.executeQuery(sql);
			while (rs.next()) {
				result = rs.getLong(1);
			}

			rs.close();
			ps.close();
		}
		catch (SQLException se) {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e1) {
					// Void
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
					// Void
				}

			Util_Logger.error(logger, "Detected error in getSequence: " + se.getMessage(), se);
		}

		return result;
	}

	@Override
	public String getCurrentDateTime() {
		return "now()";
	}

	@Override
	public String getCurrentUser() {
		return "CURRENT_USER";
	}

	@Override
	public String getNoTable() {
		// PostgreSQL accepts SELECT without FROM, so nothing needs adding.
		return "";
	}

	@Override
	public String getSqlDate(Date refDate) {
		return getSqlDate(Util.dateToStr(refDate, getJavaDateFormat()));
	}

	@Override
	public String getSqlDate(String DateStr) {
		return "to_timestamp('" + DateStr + "','" + getDbDateFormat() + "')";
	}

	@Override
	public boolean isDateField(DbHandlerField field) {
		// Only udt_name timestamp matches; timestamptz does not, and date has its own to_date
		// branch in getSqlPreparedStatementFormat.
		return field.getFieldType().equalsIgnoreCase("TIMESTAMP");
	}

	@Override
	public String getSqlPreparedStatementFormat(DbHandlerField field) {
		// Both numeric and int4 parameters are cast to NUMERIC, timestamps and dates are parsed
		// with the database mask, and bpchar values are space-padded to the declared length, e.g.
		// 'AB' for char(5) becomes 'AB   '. Any other type, such as int8 or varchar, keeps a bare
		// placeholder.
		if (field == null)
			return "?";
		else if (field.getFieldType().equalsIgnoreCase("NUMERIC"))
			return "cast(? as NUMERIC)";
		else if (isDateField(field))
			return "to_timestamp(?,'" + getDbDateFormat() + "')";
		else if (field.getFieldType().equalsIgnoreCase("INT4"))
			return "cast(? as NUMERIC)";
		else if (field.getFieldType().equalsIgnoreCase("DATE"))
			return "to_date(?,'" + getDbDateFormat() + "')";
		else if (field.getFieldType().equalsIgnoreCase("BPCHAR"))
			return rightPad("?", field.getDataLength());
		else
			return "?";
	}

	@Override
	public boolean isValid(Connection con) {
		boolean isvalid = false;

		if (con != null) {
			Statement stmt = null;

			try {
				stmt = con.createStatement();
				stmt.executeQuery("select 1");
				stmt.close();
				isvalid = true;
			}
			catch (Exception se) {
				Util_Logger.warning(logger, "Error on SQL connection: " + se.getMessage(), se);
				if (stmt != null)
					try {
						stmt.close();
					} catch (Exception ee) {
						// Void
					}
			}
		}

		return isvalid;
	}

	@Override
	public String ifNull(String field, String default_value) {
		return "COALESCE(" + field + "," + default_value + ")";
	}

	private String rightPad(String field, int length) {
		return "RPAD(" + field + "," + length + ")";
	}

	@Override
	public String getSqlRowLimited(String table, String fields, int recordCount) {
		// LIMIT applies after ORDER BY at the same level, so no nested query is needed; table is
		// the text after SELECT, including its FROM clause.
		return "SELECT " + table + " ORDER BY " + fields + " LIMIT " + recordCount;
	}

	@Override
	public String getBitOperator(String column, String pattern) {
		return "(" + column + " & " + pattern + ")";
	}

	/**
	 * Rounds the time of day up to the next slot boundary counted from midnight. For minutes=15,
	 * 10:07 becomes 10:15 while 10:15:00 stays 10:15; for minutes=60, 10:07 becomes 11:00. Slots
	 * of 1440 minutes or more throw.
	 */
	@Override
	public String getSqlDateRoundUp(String colName, int minutes) throws Exception {
		// Worked through: minutes=15 divides by 900 seconds, and 10:07 is 36420 seconds past
		// midnight, /900 = 40.47, ceil 41, times 15 minutes = 615 minutes = 10:15.
		if (minutes < 1440)
			return "(date_trunc('day', " + colName + ") + ceil(extract(epoch from " + colName + " - date_trunc('day', " + colName + ")) / "
					+ (minutes * 60) + ") * interval '" + minutes + " minute')";
		else
			throw new Exception("Unsupported function round date to " + minutes + " minutes");
	}

	@Override
	public String getSqlDateDiffInSecs(String startField, String endField) {
		// Subtracting timestamps gives an interval, and EPOCH gives its length in seconds with any
		// fraction kept, e.g. 90.5; no rounding is applied.
		return "EXTRACT(EPOCH FROM (" + endField + " - " + startField + "))";
	}

	@Override
	public String getSqlDateAdd(String srcDate, int addValue, int CalendarDiffField) throws Exception {
		// The interval literal holds an unsigned count, so the sign becomes the operator: addValue
		// -3 with Calendar.DATE gives col - INTERVAL '3 DAY'. Zero takes the minus branch and
		// still adds nothing; other Calendar fields throw.
		String signValue = (addValue > 0) ? "+" : "-";
		int adjustedValue = Math.abs(addValue);
		switch (CalendarDiffField) {
		case Calendar.DATE:
			return srcDate + " " + signValue + " INTERVAL '" + adjustedValue + " DAY'";
		case Calendar.HOUR_OF_DAY:
			return srcDate + " " + signValue + " INTERVAL '" + adjustedValue + " HOUR'";
		case Calendar.MINUTE:
			return srcDate + " " + signValue + " INTERVAL '" + adjustedValue + " MINUTE'";
		case Calendar.SECOND:
			return srcDate + " " + signValue + " INTERVAL '" + adjustedValue + " SECOND'";
		}
		throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + CalendarDiffField);
	}

}
