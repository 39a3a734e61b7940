/*
 * Holds database connection, SQL-dialect and connection-pool settings as public fields; the
 * XStream alias maps the class to an XML element named Database.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Database")
public class DatabaseConfig {
	   public String User;
	   public String Password;
	   /**
	    * When true, DbHandler passes Password through Crypt.decrypt before connecting.
	    */
	   public boolean PasswordEncrypted = true;
	   public String Driver;
	   public String URL;
	   public String DbHandler;
	   public String DbDateFormat;
	   public String JavaDateFormat = "yyyy/MM/dd HH:mm:ss";
	   /**
	    * A null InsertMode or "safe" in any letter case makes safeInsertMode return true.
	    */
	   public String InsertMode = "safe";
	   public String DbProps;
	   public String DbConnInitSQL;
	   public int DbPoolMaxWaitForConnectionSecs = 60;
	   public int DbPoolMinEvictableIdleTimeSecs = 1800;         //  30 mins
	   public int DbPoolMinConnections = 3;
	   public int DbPoolMaxConnections = 15;
	   public int DbPoolTimeBetweenEvictionRunsSecs = 120;       //  2 mins
	   
}
