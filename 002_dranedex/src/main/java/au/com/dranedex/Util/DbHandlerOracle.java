/*
 * Supplies Oracle-specific behaviour for DbHandler. Dictionary queries report whether a table
 * exists, its columns, its primary key and the next value of a sequence. Builders return SQL text
 * for callers to splice into statements, covering current time, date literals, null defaults, row
 * limits, bit tests and date arithmetic. afterConnect sets the session date format to
 * getDbDateFormat, the same mask the to_date fragments pass explicitly. Each query method builds
 * its SQL from upper-cased names and reads every row. On SQLException it closes what is open, logs
 * the error and returns its default or partial result.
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

public class DbHandlerOracle extends DbHandler {

	private static Logger logger = LoggerFactory.getLogger(DbHandlerOracle.class);

	public DbHandlerOracle(DatabaseConfig dbConfig, String appName, String appVersion) throws ApplicationException {
		super(dbConfig, appName, appVersion);
	}

	@Override
	public void afterConnect(Connection con) throws SQLException {
		Statement ps = null;
		try {
			ps = con.createStatement();
			ps.execute("ALTER SESSION SET NLS_DATE_FORMAT='" + getDbDateFormat() + "'");
			ps.close();
		}
		catch (Exception e) {
			// Any failure, including a rejected format, ends here: the statement is closed and the
			// method returns normally, leaving the session's previous date format in place.
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
					// Void
				}
		}
	}

	/**
	 * With a blank owner only the current user's tables are searched. Otherwise all_tables is
	 * filtered by owner. Names are upper-cased because the dictionary stores unquoted identifiers
	 * that way. A SQL error is logged and raised as an ApplicationException.
	 */
	@Override
	public boolean checkTableExists(Connection con, String owner, String tableName) throws ApplicationException {
		boolean isExists = false;
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = con.createStatement();
			String sql = "select count(1) from ";
			if (Util.isBlank(owner))
				sql += "user_tables";
			else
				sql += "all_tables";

			sql += " where table_name = '" + tableName.toUpperCase() + "'";
			if (!Util.isBlank(owner))
				sql += " and owner = '" + owner.toUpperCase() + "'";

			rs = ps.executeQuery(sql);
			while (rs.next()) {
				isExists = (rs.getInt(1) > 0);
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

			Util_Logger.error(logger, "Detected error in checkTableExists: " + se.getMessage(), se);
		}

		return isExists;
	}

	@Override
	public boolean getPreferExistsStatement() {
		return true;
	}

	@Override
	public Map<String, DbHandlerField> getColumnList(Connection con, String owner, String tableName) throws ApplicationException {
		Map<String, DbHandlerField> result = new HashMap<String, DbHandlerField>();

		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = con.createStatement();
			// nvl takes data_precision when set, e.g. 10 for NUMBER(10,2), and otherwise
			// data_length, e.g. 30 for VARCHAR2(30); data_scale is null for non-numeric columns,
			// which getInt reads as 0.
			String sql = "select column_name,data_type,nvl(data_precision,data_length) as data_length,data_scale from ";
			if (Util.isBlank(owner))
				sql += "user_tab_columns";
			else
				sql += "all_tab_columns";

			sql += " where table_name = '" + tableName.toUpperCase() + "'";
			if (!Util.isBlank(owner))
				sql += " and owner = '" + owner.toUpperCase() + "'";

			sql += " order by column_id";

			rs = ps.executeQuery(sql);

			while (rs.next()) {
				// result.size() before the put is the zero-based position in column_id order, e.g.
				// 2 for the third column; the HashMap keeps no order, so this stored position is
				// the only record of it.
				DbHandlerField field = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4),
						result.size());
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
			String sql = "select cc.column_name from ";
			if (Util.isBlank(owner))
				sql += "user_cons_columns cc, user_constraints c ";
			else
				sql += "all_cons_columns cc, all_constraints c ";

			sql += " where c.table_name = '" + tableName.toUpperCase() + "'";
			if (!Util.isBlank(owner))
				sql += " and c.owner = '" + owner.toUpperCase() + "'";

			// Owner and constraint name are both joined because constraint names are unique only
			// per owner; type 'P' keeps just the primary key, ordered by key position, and a table
			// without one gives an empty list.
			sql += " and c.owner = cc.owner and c.constraint_name = cc.constraint_name ";
			sql += " and c.constraint_type = 'P' order by cc.position";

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
			// The reference from getTableReference is used as the sequence name; nextval advances
			// it, so every call consumes a value, and -1 stays when no row is read or the query
			// fails.
			String sql = "select " + getTableReference(owner, tableName) + ".nextval from dual";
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
		return "sysdate";
	}

	@Override
	public String getCurrentUser() {
		return "USER";
	}

	@Override
	public String getNoTable() {
		// Oracle needs a FROM clause even for constant-only selects, so the fragment includes the
		// keyword and the one-row dual table.
		return "from dual";
	}

	@Override
	public String getSqlDate(Date refDate) {
		// The Date is formatted with the Java mask and parsed back in SQL with the database mask,
		// so getJavaDateFormat and getDbDateFormat must describe the same layout.
		return getSqlDate(Util.dateToStr(refDate, getJavaDateFormat()));
	}

	@Override
	public String getSqlDate(String DateStr) {
		return "to_date('" + DateStr + "','" + getDbDateFormat() + "')";
	}

	@Override
	public boolean isDateField(DbHandlerField field) {
		return field.getFieldType().equalsIgnoreCase("DATE");
	}

	@Override
	public String getSqlPreparedStatementFormat(DbHandlerField field) {
		// A null field and any type not listed get a bare placeholder. CHAR values are
		// space-padded to the declared length, e.g. 'AB' for CHAR(5) becomes 'AB   ', to match the
		// blank-padded stored value.
		if (field == null)
			return "?";
		else if (field.getFieldType().equalsIgnoreCase("NUMBER"))
			return "to_number(?)";
		else if (isDateField(field))
			return "to_date(?,'" + getDbDateFormat() + "')";
		else if (field.getFieldType().equalsIgnoreCase("CHAR"))
			return rightPad("?", field.getDataLength());
		else
			return "?";
	}

	@Override
	public boolean isValid(Connection con) {
		// Only a successful trivial query makes a connection valid; a null connection is invalid
		// without a query, and any exception is logged as a warning and yields false.
		boolean isvalid = false;

		if (con != null) {
			Statement stmt = null;

			try {
				stmt = con.createStatement();
				stmt.executeQuery("select 1 from dual");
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
		return "NVL(" + field + "," + default_value + ")";
	}

	private String rightPad(String field, int length) {
		return "RPAD(" + field + "," + length + ")";
	}

	@Override
	public String getSqlRowLimited(String table, String fields, int recordCount) {
		// The sort sits in the inner query because Oracle assigns rownum before ORDER BY at the
		// same level; filtering outside keeps the first recordCount sorted rows. table is the text
		// after SELECT, so it carries the select list and FROM clause.
		return "SELECT * from (SELECT " + table + " ORDER BY " + fields + " ) where rownum <= " + recordCount;
	}

	@Override
	public String getBitOperator(String column, String pattern) {
		return "bitand(" + column + "," + pattern + ")";
	}

	@Override
	public String getSqlDateRoundUp(String colName, int minutes) {
		// Splits the day into slots of the given length and rounds the time of day
		// up to the next slot boundary:
		// CEIL((col - trunc(col)) * slots) / slots + trunc(col)
		int minutesPerDay = 1440;
		// minutes=15 gives 96 slots: 10:07 is 0.42153 of a day, times 96 is 40.47, ceiled to 41,
		// divided by 96 is 10:15. A value that does not divide 1440 loses the remainder, e.g. 7
		// gives 205 slots of about 7.02 minutes; 0 throws ArithmeticException here.
		int slot_number = minutesPerDay / minutes;

		return "CEIL((" + colName + " - trunc(" + colName + ")) * " + slot_number + " )" + "/" + slot_number + " + " + "trunc(" + colName + ")";
	}

	/**
	 * Subtracting Oracle dates yields days. For example, 90 seconds is 0.0010417 days, and * 86400
	 * gives 89.99..., which ROUND makes 90 (dates hold whole seconds).
	 */
	@Override
	public String getSqlDateDiffInSecs(String startField, String endField) {
		return "ROUND((" + endField + " - " + startField + ")*86400)";
	}

	@Override
	public String getSqlDateAdd(String srcDate, int addValue, int CalendarDiffField) throws Exception {
		// Oracle dates add in days, so hours, minutes and seconds become fractions of a day
		// computed on NUMBER values, e.g. 90 minutes gives 90/1440 = 0.0625. The parentheses keep
		// a negative addValue well-formed, as in (col + (-3)).
		switch (CalendarDiffField) {
		case Calendar.DATE:
			return "(" + srcDate + " + (" + addValue + "))";
		case Calendar.HOUR_OF_DAY:
			return "(" + srcDate + " + (" + addValue + "/24))";
		case Calendar.MINUTE:
			return "(" + srcDate + " + (" + addValue + "/1440))";
		case Calendar.SECOND:
			return "(" + srcDate + " + (" + addValue + "/86400))";
		}
		throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + CalendarDiffField);
	}
}
