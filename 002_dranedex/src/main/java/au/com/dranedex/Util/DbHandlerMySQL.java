/*
 * Implements the DbHandler dialect for MySQL. Column and primary-key metadata come from
 * information_schema.COLUMNS, with table and schema names bound in lower case and column names
 * returned in upper case. Sequence values come from calling a stored function named after the
 * sequence. The remaining methods return MySQL SQL text for dates, null handling, row limits, bit
 * tests and casts. SQL errors in the lookups are logged through Util_Logger.error and the method
 * returns whatever it had gathered.
 */
package au.com.dranedex.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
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

public class DbHandlerMySQL extends DbHandler {

  private static Logger logger = LoggerFactory.getLogger(DbHandlerMySQL.class);
  
  public DbHandlerMySQL(DatabaseConfig config, String name, String version) throws ApplicationException {
	super(config, name, version);
  }
  
  @Override
  public void afterConnect(Connection cn) throws SQLException {
   // Each new connection uses READ COMMITTED isolation.
   cn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
 }
 

 
  @Override
   public Map<String,DbHandlerField> getColumnList(Connection cn, String dbOwner, String tableName) throws ApplicationException {

    Map<String,DbHandlerField> _list = new HashMap<String,DbHandlerField>();
    PreparedStatement stat = null;
    ResultSet results = null;
    try{
      // length takes numeric_precision and falls back to character_maximum_length when precision
      // is null; rows come back in ordinal order.
      stat = cn.prepareStatement("SELECT column_name,data_type ,IFNULL(numeric_precision,character_maximum_length) as length ,numeric_scale FROM information_schema.COLUMNS C where table_name = ?" + 
          ((Util.isBlank(dbOwner)) ? "" : " and table_schema = ?") +
          " order by ordinal_position");
      stat.setString(1, tableName.toLowerCase());
      if (!Util.isBlank(dbOwner)) {
        stat.setString(2, dbOwner.toLowerCase());
      }
      results = stat.executeQuery();
      while(results.next()){
    	  // The column number is the map size before insertion, so positions start at 0: the first
    	  // column gets 0, the third gets 2; the type id comes from maptoFieldTypeId on the
    	  // data_type name.
    	  DbHandlerField dbf = new DbHandlerField(results.getString(1), results.getString(2), maptoFieldTypeId(results.getString(2)), results.getInt(3),results.getInt(4),_list.size());
    	  // Keys are upper-cased, so callers must look columns up in upper case.
    	  _list.put(dbf.getFieldName().toUpperCase(), dbf);
      }
      results.close();
      stat.close();
    } catch(SQLException se){
      if (results != null) {
        try {results.close();	}	catch (Exception x) {}
      }
      if (stat != null) {
        try {stat.close();	}	catch (Exception x) {}
      }
      Util_Logger.error(logger,"Detected error in getColumnList: " + se.getMessage(), se);
    }
    return _list;
           
   } 


   @Override
   public List<String> getPkList(Connection cn, String dbOwner, String tableName) throws ApplicationException {
	List<String> _list = new ArrayList<String>();
    PreparedStatement stat = null;
    ResultSet results = null;
    try{
      // column_key = 'PRI' keeps only primary-key columns, listed in ordinal order.
      stat = cn.prepareStatement("SELECT column_name,data_type ,IFNULL(numeric_precision,character_maximum_length) as length FROM information_schema.COLUMNS C where table_name = ?" + 
          ((Util.isBlank(dbOwner)) ? "" : " and table_schema = ?") +
          " and column_key = 'PRI' order by ordinal_position");
      stat.setString(1, tableName.toLowerCase());
      if (!Util.isBlank(dbOwner)) {
        stat.setString(2, dbOwner.toLowerCase());
      }
      results = stat.executeQuery();
      while(results.next()){
    	  String aColumnName = results.getString(1);
    	  if (aColumnName != null) {
    	      _list.add(aColumnName.toUpperCase());
    	    }
      }
      results.close();
      stat.close();
    } catch(SQLException se){
      if (results != null) {
        try {results.close();	}	catch (Exception x) {}
      }
      if (stat != null) {
        try {stat.close();	}	catch (Exception x) {}
      }
      Util_Logger.error(logger,"Detected error in getPkList: " + se.getMessage(), se);
 
    }
    return _list;
           
  }  
   
   @Override
   public long getSequence(Connection cn, String dbOwner, String sequenceName) throws ApplicationException {
 
     // -1 is returned when the query yields no row or fails.
     long aResult = -1;
     Statement stat = null;
     ResultSet results = null;
     try{
       stat = cn.createStatement();
       // Calls a function named after the sequence, e.g. owner app and name next_id run "select
       // app.next_id()"; the last row read sets the result.
       results = stat.executeQuery("select " + getTableReference(dbOwner, sequenceName) + "()");
       while(results.next()){
             aResult = results.getLong(1);
       }
       results.close();
       stat.close();
     } catch(SQLException se){
       if (results != null) {
         try {results.close();	}	catch (Exception x) {}
       }
       if (stat != null) {
         try {stat.close();	}	catch (Exception x) {}
       }
       Util_Logger.error(logger,"Detected error in getSequence: " + se.getMessage(), se);
     }
     return aResult;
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
	  // FROM DUAL is MySQL's placeholder for a SELECT that needs no table.
	  return "from dual"; 
   }
    
   @Override
   public String getSqlDate(Date d) {
	   // The date is written with JavaDateFormat and then parsed by str_to_date with DbDateFormat,
	   // so the two patterns must describe the same layout.
	   return getSqlDate(Util.dateToStr(d, getJavaDateFormat()));
   }
   
   @Override
   public String getSqlDate(String dateStr) {
	   return "str_to_date('" + dateStr + "','" + getDbDateFormat() + "')";
   }

   @Override
   public boolean isDateField(DbHandlerField f) {
	   // Only TIMESTAMP and DATETIME count as dates here; DATE columns do not.
	   return (f.getFieldType().equalsIgnoreCase("TIMESTAMP") || f.getFieldType().equalsIgnoreCase("DATETIME"));
   }

   @Override
   public String getSqlPreparedStatementFormat(DbHandlerField dbf) {
	 // A null field gets a bare placeholder.
	 if (dbf == null) {
		 return "?";
	 } 
	 if (isDateField(dbf)) {
	  	 return "str_to_date(?,'" + getDbDateFormat() + "')";
	 } else if (dbf.getFieldType().equalsIgnoreCase("DECIMAL")) {
		 // For example, length 10 and scale 2 give cast(? as DECIMAL(10,2)).
		 return "cast(? as DECIMAL("+dbf.getDataLength()+","+dbf.getDataScale()+"))";
	 } else if (dbf.getFieldType().equalsIgnoreCase("INT")) {
		 return "cast(? as SIGNED)";
	 } else if (dbf.getFieldType().equalsIgnoreCase("CHAR")) {
		 // Pads the bound value with spaces to the column width, e.g. length 5 gives RPAD(?,5,'
		 // ').
		 return rightPad("?",dbf.getDataLength());
	 }
	 else {
		 return "?";
	 }
   }
   @Override
   public boolean isValid(Connection cn) {
	   boolean _valid = false;
	   Statement stmt = null;
	   // A null connection, or any failure running select NOW(), makes the result false; failures
	   // are logged as warnings.
	   if (cn != null) {
		   try {
			 stmt = cn.createStatement();
			 stmt.executeQuery("select NOW()");
			 stmt.close();
			 _valid = true;
		   } catch (Exception e) {
			  Util_Logger.warning(logger,"Error on SQL connection: " + e.getMessage(), e);
			  if (stmt != null) {
			    try {stmt.close();	}	catch (Exception x) {}
			  }
		   }
	   }
	  return _valid;  
   }
   
   @Override
   public String ifNull(String field1, String field2) {
	   return "IFNULL(" + field1 + "," + field2 + ")";
   }
   private String rightPad(String s, int length) {
	  return "RPAD("+s+","+length+",' ')"; 
   }
   
   @Override
   public String getSqlRowLimited(String fieldList, String orderBy, int maxRows) {
	  // fieldList must carry the FROM clause and any filters, as ORDER BY is appended straight
	  // after it: "a FROM t", "a" and 10 give "SELECT a FROM t ORDER BY a LIMIT 0,10".
	  return "SELECT " + fieldList + " ORDER BY " + orderBy + " LIMIT 0," + maxRows; 
   }
   
   @Override
   public String getBitOperator(String arg1, String arg2) {
	  return "("+arg1+" & "+arg2+")"; 
   }
    
   @Override
   public String getSqlDateRoundUp(String dateField, int mins) throws Exception {
	  // Rounds up to the next multiple of mins minutes; subtracting one second keeps times already
	  // on a boundary. With mins 15, second 900 stays 900 and 901 becomes 1800.
	  return "from_unixtime((floor((unix_timestamp("+dateField+")-1)/(60*"+mins+"))+1)*(60*"+mins+"))"; 
   }
   
   @Override
   public String getSqlDateDiffInSecs(String start, String end) {
	  // Positive when end is later than start.
	  return "TIMESTAMPDIFF(SECOND," + start + "," + end + ")"; 
   }
   
   @Override
   public String getSqlDateAdd(String dateField, int value, int type) throws Exception {

	   // Only DATE (as DAY), HOUR_OF_DAY, MINUTE and SECOND are mapped; any other Calendar field,
	   // such as MONTH, reaches the throw below.
	   switch (type) {
	     case Calendar.DATE: return "DATE_ADD(" + dateField + ", INTERVAL " + value + " DAY)"; 
	     case Calendar.HOUR_OF_DAY: return "DATE_ADD(" + dateField + ", INTERVAL " + value + " HOUR)"; 
	     case Calendar.MINUTE: return "DATE_ADD(" + dateField + ", INTERVAL " + value + " MINUTE)"; 
	     case Calendar.SECOND: return "DATE_ADD(" + dateField + ", INTERVAL " + value + " SECOND)";
	     default:
	   }
       throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + type);
	   
   }
   
}
