/*
 * Adapts the generic DbHandler to the Sybase dialect. It sets the session date format after each
 * connect, reads column and primary-key metadata from the system tables, runs a stored procedure
 * to fetch a sequence value, and returns SQL fragments for dates, null handling, row limits and
 * bit tests. The metadata queries take both the catalog prefix (getSysRef) and the full table name
 * (getFullTable) from one DbHandler3PartTable, so both refer to the same table. Query errors go to
 * Util_Logger.error, after which the method returns whatever it had collected: the map, the list,
 * or -1.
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

public class DbHandlerSybase extends DbHandler
{
	private static Logger logger = LoggerFactory.getLogger(DbHandlerSybase.class);
	
	public DbHandlerSybase(DatabaseConfig config, String appName, String appVersion)
            throws ApplicationException
    {
        super(config, appName, appVersion);        
    }
	
	/**
	 * Sets DATEFORMAT so that date literals built by getSqlDate are read in the getDbDateFormat
	 * order. Any failure is swallowed once the statement is closed, and the connection then keeps
	 * the server's default date format.
	 */
	public void afterConnect(Connection conn)
	throws SQLException
	{
    	Statement stmt = null;      
        try
        {            
            stmt = conn.createStatement();
            stmt.execute("SET DATEFORMAT " + getDbDateFormat());            
            stmt.close();
        }
        catch (Exception e)
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e1) {}
            }
        }
	}
	
	public boolean getPreferExistsStatement()
	{
		return false;
	}

    /**
     * Matches the type_name text from the datatype catalog, ignoring case, so "INT" and "int" both
     * give INTEGER. Any name not listed, such as "varchar" or "text", falls through to VARCHAR. A
     * null argument throws NullPointerException at the first equalsIgnoreCase call.
     */
    public int maptoFieldTypeId(String sFieldType)
    {
        if (sFieldType.equalsIgnoreCase("decimal"))
            return Types.DECIMAL;
        if (sFieldType.equalsIgnoreCase("datetime"))
            return Types.TIMESTAMP;
        if (sFieldType.equalsIgnoreCase("float"))
            return Types.FLOAT;
        if (sFieldType.equalsIgnoreCase("int"))
            return Types.INTEGER;
        if (sFieldType.equalsIgnoreCase("numeric"))
            return Types.NUMERIC;
        if (sFieldType.equalsIgnoreCase("real"))
            return Types.REAL;
        if (sFieldType.equalsIgnoreCase("smallint"))
            return Types.SMALLINT;
        if (sFieldType.equalsIgnoreCase("tinyint"))
            return Types.TINYINT;
        if (sFieldType.equalsIgnoreCase("char"))
            return Types.CHAR;

        return Types.VARCHAR; // default
    }
    
    public Map<String, DbHandlerField> getColumnList(Connection conn,
            String sDefaultSchema, String sTable)
            throws ApplicationException
    {
        // Keyed by the upper-cased column name, so callers look columns up without regard to case;
        // two names differing only in case would keep just the later one.
        Map<String, DbHandlerField> columns = new HashMap();
        Statement stmt = null;
        ResultSet rs = null;
        DbHandler3PartTable tblName = new DbHandler3PartTable(sDefaultSchema,
                sTable);
        try
        {
            stmt = conn.createStatement();
            // Joins the object, column and type catalogs with the datatype info table, keeps only
            // user tables (type 'U') whose id is that of the named table, and orders by colid so
            // rows arrive in column order.
            rs = stmt
                    .executeQuery("select col.name as columnname, d.type_name, col.length, col.scale as precision from "
                            + tblName.getSysRef() + "sysobjects tbl,"
                            + tblName.getSysRef() + "syscolumns col,"
                            + tblName.getSysRef()
                            + "systypes typ, sybsystemprocs.dbo.spt_datatype_info d  "
                            + "WHERE tbl.id = col.id and "
                            + " tbl.type  = 'U' and typ.type = d.ss_dtype and tbl.id = OBJECT_ID('"
                            + tblName.getFullTable()
                            + "') "
                            + "and col.usertype = typ.usertype and col.number = 0 ORDER by col.colid");
            DbHandlerField fld;
            while (rs.next())
            {
                // columns.size() is read before the put, so positions run 0, 1, 2… in colid order.
                // The fourth argument comes from col.scale, which the query labels precision.
                fld = new DbHandlerField(rs.getString(1), rs.getString(2),
                        maptoFieldTypeId(rs.getString(2)), rs.getInt(3),
                        rs.getInt(4), columns.size());
                // keys are upper case
                columns.put(fld.getFieldName().toUpperCase(), fld);
            }

            rs.close();
            stmt.close();
        }
        catch (SQLException e)
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e1) {}
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e1) {}
            }
            // The error is logged here; if that call returns, the map holds every row read before
            // the failure.
            Util_Logger.error(logger,
                    "Detected error in getColumnList: " + e.getMessage(), e);
        }

        return columns;
    }
    public List<String> getPkList(Connection conn, String sDefaultSchema, String sTable)
    throws ApplicationException
    {
        List<String> PkList = new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        DbHandler3PartTable tblName = new DbHandler3PartTable(sDefaultSchema, sTable);
        try
        {
            stmt = conn.createStatement();
            // Because rows are ordered by index name and the loop below keeps overwriting indid,
            // the matching index whose name sorts last is the one used. If no row matches, indid
            // stays -1 and no key columns are read.
            String query = "Select idx.name as index_name,idx.indid, idx.status FROM "
                           +tblName.getSysRef()+"sysindexes idx WHERE idx.id = OBJECT_ID('"+tblName.getFullTable()+"') "
                            +"and idx.status & 2 = 2 and idx.indid < 255 order by idx.name";            
            int indid=-1;
            rs = stmt.executeQuery(query);
            while (rs.next())
            {
                indid=rs.getInt("INDID");
            }
            rs.close();                  
            String sLastCol="?";
            // Each pass asks index_col for key position PkList.size()+1. For a key (A, B): pass 1
            // adds "A", pass 2 adds "B", and pass 3 gets null, which stops the loop. The "?" seed
            // only exists to make the first pass run.
            while (!Util.isBlank(sLastCol) && indid >= 0)
            {
                rs = stmt.executeQuery("select index_col ('"+tblName.getFullTable()+"',"+indid+","+(PkList.size()+1)+")");
                sLastCol = null;
                while (rs.next())
                {                    
                    sLastCol = rs.getString(1);
                }                
                rs.close();        
                if (sLastCol != null)
                    PkList.add(sLastCol.toUpperCase());
            }                                   
            
            stmt.close();
        }
        catch (SQLException e)
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e1) {}
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e1) {}
            }
            Util_Logger.error(logger, "Detected error in getPkList: " + e.getMessage(), e);
        }

        return PkList;
    }
    
    /**
     * Runs the table reference as a stored procedure. The first column of the last row returned is
     * the sequence; with no rows, or after a logged error, the result is -1.
     */
    public long getSequence(Connection conn, String schema, String tableName)
    throws ApplicationException
    {
        long sequence = -1;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("exec " + this.getTableReference(schema, tableName));
            while (rs.next())
                sequence = rs.getLong(1);
            rs.close();
            stmt.close();
        }
        catch (SQLException e)
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e1) {}
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e1) {}
            }
            Util_Logger.error(logger, "Detected error in getSequence: " + e.getMessage(), e);
        }
        return sequence;
    }
    
    public String getCurrentDateTime()
    {
        return "GETDATE()";
    }
    
    public String getCurrentUser()
    {
        return "SUSER_NAME()";
    }
    
    public String getNoTable()
    {
        return "";
    }
    
    /**
     * Formats the date with the handler's Java pattern and wraps it in convert(datetime,…), so
     * that pattern has to agree with the DATEFORMAT set in afterConnect.
     */
    public String getSqlDate(Date date)
    {
        return this.getSqlDate(Util.dateToStr(date, this.getJavaDateFormat()));
    }
    
    public String getSqlDate(String dateStr)
    {
        return "convert(datetime," + "'" + dateStr + "'" + ")";
    }

    public boolean isDateField(DbHandlerField field)
    {
        return false; // we use a new java date class to hold all sybase date value the driver will handle conversion
    }
    
    /**
     * Every field gets a plain "?" placeholder, so DbManager's insert and update always bind
     * values rather than inline literals.
     */
    public String getSqlPreparedStatementFormat(DbHandlerField field)
    {
        return "?";
    }
    
    /**
     * Returns true only when the trivial select succeeds; a null connection gives false without
     * touching the server. Failures are logged as warnings, not errors.
     */
    public boolean isValid(Connection conn)
    {
        Statement stmt = null;
        boolean ok = false;

        if (conn != null)
        {
            try
            {

                stmt = conn.createStatement();
                stmt.executeQuery("select getdate()");
                stmt.close();
                stmt = null;
                ok = true;
            }
            catch (Exception e)
            {
                Util_Logger.warning(logger, "Error on SQL connection: " + e.getMessage(), e);
                if (stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch (Exception e1) {}
                }
            }
        }

        return ok;
    }

    public String ifNull(String check, String returnVal)
    {        
        return "ISNULL("+check+","+returnVal+")";
    }
    
    /**
     * The caller's text is appended directly after the limit, so it must begin with a space. For
     * example, rowLimit 10, sql " * from t" and ordering "id" give "SELECT TOP 10 * from t ORDER
     * BY id".
     */
    public String getSqlRowLimited(String sql, String pkFieldOrdering, int rowLimit)
    {
        return "SELECT TOP "+rowLimit+ sql + " ORDER BY " + pkFieldOrdering;        
    }
    
    public String getBitOperator(String col, String bitFlag)
    {
        return "("+col+" & "+bitFlag+")";
    }
    
    public String getSqlDateRoundUp(String colExpr, int toMins)
    throws Exception
    {
        throw new Exception("Unsupported function round date to "+toMins+" minutes");
    }
    
    public String getSqlDateDiffInSecs(String fromDate, String toDate)
    throws Exception
    {
        throw new Exception("Unsupported function date difference in seconds");
    }
        
    /**
     * The switch has no cases, so every calendar field reaches the throw, the same way the two
     * helpers above always throw.
     */
    public String getSqlDateAdd (String colExpr, int nDateDiffValue, int nCalendarField)
    throws Exception
    {
        switch (nCalendarField)
        {
        //TODO: need to implement
        }

        throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID "+nCalendarField);
    }
    
}
