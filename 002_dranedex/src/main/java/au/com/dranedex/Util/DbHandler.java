/*
 * Forms the base of a database dialect: subclasses supply connection setup, metadata lookups and
 * SQL fragments, while the base opens JDBC connections and binds prepared-statement parameters.
 * The config, application name and version are stored once by the constructor and read by later
 * calls. getConnection builds driver properties from DbProps, adds credentials, loads the driver
 * and connects, then turns auto-commit off, calls the subclass's afterConnect and runs the
 * configured init SQL. setSqlPreparedStatementFormat turns a string into the JDBC type recorded on
 * a DbHandlerField, and checkTableExists counts matches in INFORMATION_SCHEMA.TABLES.
 */
package au.com.dranedex.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbHandler {
  private static Logger logger = LoggerFactory.getLogger(DbHandler.class);
  private DatabaseConfig itsConfig;
  private String itsAppName;
  private String itsAppVersion;
  
  /**
   * Runs on each new connection after auto-commit is turned off and before the init SQL; if it
   * throws, getConnection closes the connection and rethrows.
   */
  public abstract void afterConnect(Connection cn) throws SQLException;
  public abstract boolean isValid(Connection cn);
  public abstract Map<String,DbHandlerField> getColumnList(Connection cn, String dbOwner, String tableName) throws ApplicationException;
  public abstract List<String> getPkList(Connection cn, String dbOwner, String tableName) throws ApplicationException;
  public abstract long getSequence(Connection cn, String dbOwner, String sequenceName) throws ApplicationException;
  public abstract String getCurrentDateTime();
  public abstract String getNoTable();
  public abstract String getCurrentUser();
  public abstract String getSqlDate(Date d);
  public abstract String getSqlDate(String dateString);
  public abstract String ifNull(String field1, String field2);
  public abstract String getSqlPreparedStatementFormat(DbHandlerField dbField);
  public abstract String getSqlRowLimited(String fieldList, String orderBy, int maxRows);
  public abstract String getBitOperator(String arg1, String arg2);
  public abstract String getSqlDateRoundUp(String dateField, int mins) throws Exception;
  public abstract String getSqlDateDiffInSecs(String start, String end) throws Exception;
  public abstract String getSqlDateAdd(String dateField, int mod, int calendarField) throws Exception;
  public abstract boolean isDateField(DbHandlerField f);
  
 public DbHandler(DatabaseConfig config, String name, String version) throws ApplicationException {
	  itsAppName = name;
	  itsAppVersion = version;
	  this.itsConfig =  config;
	 }
 
 public final Connection getConnection() throws Exception  {
	 return getConnection(itsConfig.URL, itsConfig.User, itsConfig.Password, itsConfig.PasswordEncrypted, itsConfig.Driver);
 }

 
 public final Connection getConnection(String url, String userName, String password, boolean encryptedPassword, String driverClass)   throws Exception {

   Connection _cn = null;
   Crypt _crypt = null;
   // Properties from DbProps are filled in first, so the user and password put below replace any
   // DbProps entries with those keys.
   Properties _props = getProperties();
   // If either value is blank, neither user nor password is put, so only DbProps and the URL
   // decide how the driver identifies the session.
   if (Util.isBlank(userName) || Util.isBlank(password)) {
	  // Use external identification
      Util_Logger.info(logger, "Using external identified user for DB connection");
   } else {
	  _crypt = Crypt.getInstance(); 
	   
	  _props.put("user", userName);
	  if (encryptedPassword) {
		  // The password is decrypted on each connect; the config itself keeps the encrypted form.
		  _props.put("password",_crypt.decrypt(password));
	  } else {
		  _props.put("password",password);
	  }
   }
   // Set on every connection, with or without credentials; the value joins the application name
   // and version with one space.
   _props.put("v$session.program",itsAppName+" "+itsAppVersion);
   // Loading the driver class lets it register with DriverManager before the connect call.
   Class.forName(driverClass);
   _cn = DriverManager.getConnection(url, _props);
   // Auto-commit is off, so callers must commit or roll back. afterConnect and the init SQL run on
   // every new connection; if either fails, the connection is closed.
   try {
   _cn.setAutoCommit(false);
   afterConnect(_cn);
   // Run the configured initialisation statements
   if (itsConfig != null && !Util.isBlank(itsConfig.DbConnInitSQL)) {
	   // DbConnInitSQL is split on ';' and the parts run in order on one Statement, then are
	   // committed so that a pool's rollback keeps them. The Statement is closed even when one
	   // fails, and the failure propagates to the caller.
	   String[] _sql = Util.getColumns(itsConfig.DbConnInitSQL, ';');
	   Statement stmt = null;
	   try {
	      stmt = _cn.createStatement();
		  for (String s : _sql) {
			  stmt.execute(s);
		  }
		  _cn.commit();
	   } finally {
		  if (stmt != null) { stmt.close(); }
	   }
   }
   } catch (Exception e) {
	   // Closing here keeps a half-initialised connection from being handed out; the original
	   // exception is rethrown unchanged.
	   _cn.close();
	   throw e;
   }
   return _cn;
 }
 
 
  
  public final String getDbDateFormat() {
	  return itsConfig.DbDateFormat;
  }
  
  public final String getJavaDateFormat() {
	  return itsConfig.JavaDateFormat;
  }
  
  /**
   * Any non-null value other than "safe", in any letter case, turns safe mode off.
   */
  public final boolean safeInsertMode() {
	  if (itsConfig.InsertMode == null) { return true;}
	  if (itsConfig.InsertMode.equalsIgnoreCase("safe")) {
		  return true;
	  } else {
		  return false;
	  }
  }
   
   // Driver properties given in DbProps as comma-separated key=value pairs
  public final Properties getProperties() throws ApplicationException  {

    Properties _props = new Properties();
    // A null config or blank DbProps yields an empty Properties object.
    if (itsConfig == null || Util.isBlank(itsConfig.DbProps)) { 
       return _props; 
    } else {
	   String[] _pairs = Util.getColumns(itsConfig.DbProps, ',');
	   String[] _pair;
	   if (_pairs == null) {} 
	   	else {
		// k=v
		for (int i=0;i<_pairs.length;i++) {
   		  Util_Logger.debug(logger, "Adding DB property " + _pairs[i]);
   		  // Each pair is split on '=' into key and value; for example "a=1,b=2" adds key a with
   		  // value 1 and key b with value 2.
   		  _pair = Util.getColumns(_pairs[i],'=');
   		  _props.put(_pair[0], _pair[1]);
        }
      }
       return _props;
    }
  }
  
  public boolean getPreferExistsStatement() {
	  return true;
  }
  
  /**
   * Every type name maps to VARCHAR here, so unless a subclass overrides this, fields bind through
   * setString or, when blank, as VARCHAR nulls.
   */
  public int maptoFieldTypeId(String type) {
	  return Types.VARCHAR;
  }
   
  public final String escapeString(String arg) {
    // Doubles each single quote so the text can sit inside a quoted SQL literal, e.g. it's becomes
    // it''s.
    return Util.replaceAll(arg, "'", "''");
  }
  
  public void setSqlPreparedStatementFormat(PreparedStatement pstmt, int i, String dataValue, DbHandlerField dbf) throws ApplicationException {
    try {
    	// Blank values are bound as SQL NULL typed with the field's type id; non-blank values are
    	// parsed according to that id.
    	if (!Util.isBlank(dataValue)) {
	    	switch (dbf.getFieldTypeId()) {
	    	case Types.TINYINT: pstmt.setInt(i, Integer.parseInt(dataValue)); break;
	    	case Types.SMALLINT: pstmt.setInt(i, Integer.parseInt(dataValue)); break;
	    	case Types.CHAR: pstmt.setString(i,dataValue); break;
	    	case Types.DECIMAL: pstmt.setDouble(i,Double.parseDouble(dataValue)); break;
	    	case Types.REAL: pstmt.setDouble(i,Double.parseDouble(dataValue)); break;
	    	case Types.FLOAT: pstmt.setFloat(i,Float.parseFloat(dataValue)); break;
	    	case Types.INTEGER: pstmt.setInt(i,Integer.parseInt(dataValue)); break;
	    	case Types.NUMERIC: pstmt.setDouble(i,Double.parseDouble(dataValue)); break;
	    	// Timestamp text is parsed with the configured JavaDateFormat, so it must match that
	    	// pattern.
	    	case Types.TIMESTAMP: pstmt.setTimestamp(i, new Timestamp(Util.strToDate(dataValue,getJavaDateFormat()).getTime()));break;
	    	case Types.VARCHAR: pstmt.setString(i, dataValue); break;
	    	default: pstmt.setString(i,dataValue); 
	    	}
        } else {
        	pstmt.setNull(i, dbf.getFieldTypeId());
        }
    } catch (Exception e) {
   	  // Parse and bind failures are passed to Util_Logger.error with the parameter index and
   	  // value.
   	  Util_Logger.error(logger,"Error setting prepared statement parameter " + i + " to " + dataValue + ": " + e.getMessage(), e);
    }
   }

  
  
  
  /**
   * Gives owner.table, or the bare table name when the owner is blank.
   */
  public String getTableReference(String dbOwner, String tableName) {
	  if (Util.isBlank(dbOwner)) {
		  return tableName;
	  } else {
	      return dbOwner + "." + tableName;
	  }
  }
  
  /**
   * Table and schema names are upper-cased before matching INFORMATION_SCHEMA. An SQL error is
   * logged and raised as an ApplicationException.
   */
  public boolean checkTableExists(Connection cn, String dbOwner, String tableName) throws ApplicationException {
	    boolean aResult = false;
	    PreparedStatement stat = null;
	    ResultSet results = null;
	    try{
	      	String aSql = "SELECT count(1) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?";
	      	if (!Util.isBlank(dbOwner)) {
	      		aSql += " AND TABLE_SCHEMA = ?";
	      	}
	      	stat = cn.prepareStatement(aSql);
	      	stat.setString(1, tableName.toUpperCase());
	      	if (!Util.isBlank(dbOwner)) {
	      		stat.setString(2, dbOwner.toUpperCase());
	      	}
	      	results = stat.executeQuery();
	      	// count(1) returns one row, so the flag is true only when at least one matching table
	      	// exists.
	      	while(results.next()){
	      		aResult = (results.getInt(1)>0)?true:false;
	      	}
	      	results.close();
	      	stat.close();
	    } catch(SQLException se){
	      	if (results != null) {
	      		try { results.close(); } catch (Exception x) {}
	      		}
	      	if (stat != null) {
	      		try {stat.close();	} catch (Exception x) {}
	      	}
	      	Util_Logger.error(logger,"Detected error in checkTableExists: " + se.getMessage(), se);
		}
	    return aResult;
 }
}
