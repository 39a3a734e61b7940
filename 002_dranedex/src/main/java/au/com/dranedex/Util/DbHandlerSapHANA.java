/*
 * Implements DbHandler using system catalog tables such as sysobjects, syscolumns and sysindexes,
 * and server functions such as OBJECT_ID and index_col. Each metadata query builds a
 * DbHandler3PartTable from owner and table name. It takes from that object the catalog prefix and
 * the full name passed to those functions. maptoFieldTypeId turns catalog type names into
 * java.sql.Types codes. Date support is minimal: no column counts as a date, placeholders are
 * never wrapped, and date rounding, differences and additions all throw.
 */
package au.com.dranedex.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbHandlerSapHANA extends DbHandler {

	private static Logger logger = LoggerFactory.getLogger(DbHandlerSapHANA.class);

	public DbHandlerSapHANA(DatabaseConfig dbConfig, String appName, String appVersion) throws ApplicationException {
		super(dbConfig, appName, appVersion);
	}

	@Override
	public void afterConnect(Connection con) throws SQLException {
		Statement ps = null;

		try {
			ps = con.createStatement();
			// The session date format is set from getDbDateFormat; any failure is caught, the
			// statement closed, and the method returns normally.
			ps.execute("SET DATEFORMAT " + getDbDateFormat());
			ps.close();
		}
		catch (Exception e) {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e1) {
					// Void
				}
		}
	}

	@Override
	public boolean getPreferExistsStatement() {
		return false;
	}

	@Override
	public int maptoFieldTypeId(String fieldValue) {

		// Names match ignoring case and anything unlisted maps to VARCHAR, e.g. 'datetime' gives
		// Types.TIMESTAMP but 'date' or 'text' gives VARCHAR; a null name throws
		// NullPointerException.
		if (fieldValue.equalsIgnoreCase("decimal"))
			return Types.DECIMAL;
		else if (fieldValue.equalsIgnoreCase("datetime"))
			return Types.TIMESTAMP;
		else if (fieldValue.equalsIgnoreCase("float"))
			return Types.FLOAT;
		else if (fieldValue.equalsIgnoreCase("int"))
			return Types.INTEGER;
		else if (fieldValue.equalsIgnoreCase("numeric"))
			return Types.NUMERIC;
		else if (fieldValue.equalsIgnoreCase("real"))
			return Types.REAL;
		else if (fieldValue.equalsIgnoreCase("smallint"))
			return Types.SMALLINT;
		else if (fieldValue.equalsIgnoreCase("tinyint"))
			return Types.TINYINT;
		else if (fieldValue.equalsIgnoreCase("char"))
			return Types.CHAR;
		else // all other types
			return Types.VARCHAR;
	}

	@Override
	public Map<String, DbHandlerField> getColumnList(Connection con, String owner, String tableName) throws ApplicationException {

		Map<String, DbHandlerField> result = new HashMap<String, DbHandlerField>();

		Statement ps = null;
		ResultSet rs = null;

		DbHandler3PartTable tableRef = new DbHandler3PartTable(owner, tableName);

		try {
			ps = con.createStatement();
			// Columns join their table by id, their user type by usertype and a type-name row by
			// ss_dtype; tbl.type 'U' keeps user tables only. The fourth selected value is
			// col.scale, so DbHandlerField receives the scale there.
			String sql = "select col.name as columnname, d.type_name, col.length, col.scale as precision ";
			sql += "from " + tableRef.getSysRef() + "sysobjects tbl," + tableRef.getSysRef() + "syscolumns col," + tableRef.getSysRef();
			sql += "systypes typ, sybsystemprocs.dbo.spt_datatype_info d ";
			sql += " WHERE tbl.id = col.id";
			sql += " and  tbl.type  = 'U'";
			sql += " and typ.type = d.ss_dtype";
			sql += " and tbl.id = OBJECT_ID('" + tableRef.getFullTable() + "')";
			sql += " and col.usertype = typ.usertype";
			sql += " and col.number = 0";
			sql += " ORDER by col.colid";
			rs = ps.executeQuery(sql);

			while (rs.next()) {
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

		DbHandler3PartTable tableRef = new DbHandler3PartTable(owner, tableName);

		try {
			ps = con.createStatement();
			// -1 means no index qualified; the column loop then never runs and the list stays
			// empty.
			int indexId = -1;

			String sql = "Select idx.name as index_name,idx.indid, idx.status ";
			sql += "FROM " + tableRef.getSysRef() + "sysindexes idx WHERE idx.id = OBJECT_ID('" + tableRef.getFullTable() + "')";
			sql += " and idx.status & 2 = 2";
			sql += " and idx.indid < 255 order by idx.name";

			rs = ps.executeQuery(sql);

			// If several indexes qualify, the one whose name sorts last wins, since each row
			// overwrites indexId.
			while (rs.next()) {
				indexId = rs.getInt("INDID");
			}

			rs.close();

			// Fetch the key columns one position at a time until index_col returns none
			String colName = "?";
			// colName starts as '?' only to enter the loop. Each pass asks index_col for key
			// position result.size()+1, so for a key on (a, b) positions 1, 2 and 3 are requested,
			// returning a, b and then no name, which stops the loop with [A, B].
			while (!Util.isBlank(colName) && (indexId >= 0)) {
				rs = ps.executeQuery("select index_col ('" + tableRef.getFullTable() + "'," + indexId + "," + (result.size() + 1) + ")");

				colName = null;
				while (rs.next()) {
					colName = rs.getString(1);
				}
				rs.close();

				if (colName != null)
					result.add(colName.toUpperCase());
			}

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
			// Here getTableReference names a stored procedure run with exec; the first column of
			// its last row becomes the value, and -1 stays if nothing is read or the call fails.
			String sql = "exec " + getTableReference(owner, tableName);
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
		return "NOW()";
	}

	@Override
	public String getCurrentUser() {
		return "CURRENT_USER()";
	}

	@Override
	public String getNoTable() {
		// Unlike the Oracle handler's 'from dual', this returns the table name alone, without
		// FROM.
		return "DUMMY";
	}

	@Override
	public String getSqlDate(Date refDate) {
		return getSqlDate(Util.dateToStr(refDate, getJavaDateFormat()));
	}

	@Override
	public String getSqlDate(String DateStr) {
		// No format mask is passed, so the text made with getJavaDateFormat must be a form convert
		// accepts for datetime.
		return "convert(datetime,'" + DateStr + "')";
	}

	@Override
	public boolean isDateField(DbHandlerField field) {
		return false;
	}

	@Override
	public String getSqlPreparedStatementFormat(DbHandlerField field) {
		// Every parameter keeps a bare placeholder, so values are bound without any SQL-side
		// conversion or padding.
		return "?";
	}

	@Override
	public boolean isValid(Connection con) {
		boolean isvalid = false;

		if (con != null) {
			Statement stmt = null;

			try {
				stmt = con.createStatement();
				// getdate() is the probe query; success alone makes the connection valid, and
				// failures are logged as warnings.
				stmt.executeQuery("select getdate()");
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
		return "ISNULL(" + field + "," + default_value + ")";
	}

	@Override
	public String getSqlRowLimited(String table, String fields, int recordCount) {
		// TOP n limits the rows after sorting; table is the text after SELECT TOP n, including its
		// FROM clause.
		return "SELECT TOP " + recordCount + " " + table + " ORDER BY " + fields;
	}

	@Override
	public String getBitOperator(String column, String pattern) {
		return "(" + column + " & " + pattern + ")";
	}

	@Override
	public String getSqlDateRoundUp(String colName, int minutes) throws Exception {
		// Always throws, whatever minutes is; the date difference below throws the same way.
		throw new Exception("Unsupported function round date to " + minutes + " minutes");
	}

	@Override
	public String getSqlDateDiffInSecs(String startField, String endField) throws Exception {
		throw new Exception("Unsupported function date difference in seconds");
	}

	@Override
	public String getSqlDateAdd(String srcDate, int addValue, int CalendarDiffField) throws Exception {
		// The switch has no cases, so every Calendar field, DATE included, reaches the exception.
		switch (CalendarDiffField) {
		}
		throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + CalendarDiffField);
	}
}
