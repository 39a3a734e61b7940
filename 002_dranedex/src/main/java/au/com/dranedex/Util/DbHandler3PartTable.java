/*
 * Splits a dotted owner into database and owner parts and builds a qualified table name and a
 * system-object prefix from them.
 */
package au.com.dranedex.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbHandler3PartTable {

  private static Logger logger = LoggerFactory.getLogger(DbHandler3PartTable.class);
  private String itsDb = "";
  private String itsOwner = "";
  private String itsFullTable;
  private String itsSysRef;
  

  public  DbHandler3PartTable (String dbOwner, String tableName) {
	  // DB.OWNER.TABLENAME   
	  itsFullTable = tableName;
	  if (!Util.isBlank(dbOwner)) {
		  String[] _parts = Util.getColumns(dbOwner,'.');
		  // For table T, owner "dbo" gives "dbo.T"; "db.dbo" gives "db.dbo.T" and prefix
		  // "db.dbo."; parts past the second are ignored.
		  if (_parts.length == 1) {
			  itsOwner = _parts[0];
			  itsFullTable = itsOwner + "." +tableName;
		  } else if (_parts.length >= 2) {
			  itsDb = _parts[0];
			  itsOwner = _parts[1];
			  itsFullTable = itsDb + "." + itsOwner + "." +tableName;
		  }
	  } 
	  itsSysRef = itsDb;
	  if (!Util.isBlank(itsDb)) {
		  itsSysRef = itsDb + "." + itsOwner + ".";
	  }
  }

  public  String getDb() {
	  return itsDb;
  }

  public String getFullTable() {
	  return itsFullTable;
  }
  
  public String getSysRef() {
	  return itsSysRef;
  }
}
